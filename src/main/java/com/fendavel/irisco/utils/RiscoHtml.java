package com.fendavel.irisco.utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns the HTML markup of a string resource into styled text.
 */
public class RiscoHtml {

    /**
     * flags are Html's FROM_HTML flags; 0 is the legacy mode.
     */
    public static Spanned fromHtml(String html, int flags) {
        return Html.fromHtml(html == null ? "" : html, flags);
    }
}
