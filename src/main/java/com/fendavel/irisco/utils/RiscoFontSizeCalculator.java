package com.fendavel.irisco.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales a font size given for a 360 dp wide screen to the width of this screen, so long texts
 * keep their line breaks on narrow phones; e.g. 20 on a 320 dp screen gives about 17.8.
 */
public class RiscoFontSizeCalculator {

    private static final float BASE_WIDTH_DP = 360f;

    public static float calculateFont(float size) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        if (widthDp <= 0) {
            return size;
        }
        return size * Math.min(widthDp, BASE_WIDTH_DP) / BASE_WIDTH_DP;
    }
}
