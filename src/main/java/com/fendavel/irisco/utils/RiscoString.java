/*
 * Builds a SpannableString over a fixed text by colouring or resizing the first occurrence of
 * given substrings. Each setter returns this for chaining, and build() returns the same spannable,
 * so later setters still change it.
 */
package com.fendavel.irisco.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.ColorInt;

public class RiscoString {

    private String TAG = "RiscoString";

    private String strMain;
    private SpannableString spannableString;

    public RiscoString(String strMain) {
        this.strMain = strMain;
        this.spannableString = new SpannableString(strMain);
    }

    /**
     * A missing substring colours the first character instead, e.g. "Hello" with "xyz" gives span
     * 0 to 1. right is then clamped to the text length.
     */
    public RiscoString setColor(String subStr, @ColorInt int color) {
        int left = strMain.indexOf(subStr);
        int right = left + subStr.length();
        //防止发生严重的闪退  如果匹配不到 就添加默认的
        if (left == -1) {
            left = 0;
            right = 1;
        }
        if (right > strMain.length()) {
            right = strMain.length();
        }

        Log.i(TAG, "setColor: left " + left);
        Log.i(TAG, "setColor: right " + right);

        spannableString.setSpan(new ForegroundColorSpan(color), left, right, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Returns the builder unchanged; no span is applied.
     */
    public RiscoString setFont(String subStr, int font) {
        return this;
    }

    /**
     * A missing substring is skipped. The size is in pixels, as AbsoluteSizeSpan(int) is
     * pixel-based.
     */
    public RiscoString setSize(String subStr, int size) {
        int left = strMain.indexOf(subStr);
        if (left == -1) return this;
        int right = left + subStr.length();


        Log.i(TAG, "setSize: left " + left);
        Log.i(TAG, "setSize: right " + right);

        spannableString.setSpan(new AbsoluteSizeSpan(size), left, right, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return this;
    }

    public SpannableString build() {
        return spannableString;
    }
}
