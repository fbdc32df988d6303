/*
 * Text view that underlines any text it is given, from first to last character, so plain strings
 * render like links.
 */
package com.fendavel.irisco.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class RiscoLinkTextView extends AppCompatTextView {

    public RiscoLinkTextView(Context context) {
        this(context, null);
    }

    public RiscoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // null is passed to the base view unchanged, since there is nothing to span.
        if (text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        super.setText(spannableString, type);
    }
}
