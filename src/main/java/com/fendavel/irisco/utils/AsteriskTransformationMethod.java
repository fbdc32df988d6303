/*
 * Masks password or PIN fields with asterisks instead of dots. The transformation wraps the
 * field's text in a view that reports the same length but answers '*' at every index, so cursor
 * and selection positions still line up with the real text.
 */
package com.fendavel.irisco.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks a password or PIN field with one asterisk per character instead of dots.
 */
public class AsteriskTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    private static class AsteriskCharSequence implements CharSequence {
        private final CharSequence mSource;

        AsteriskCharSequence(CharSequence source) {
            mSource = source;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            // Length is read from the source on each call rather than stored.
            return mSource.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // A sub-range is wrapped again, so any part of the text stays masked.
            return new AsteriskCharSequence(mSource.subSequence(start, end));
        }

        @Override
        public String toString() {
            char[] chars = new char[length()];
            java.util.Arrays.fill(chars, '*');
            return new String(chars);
        }
    }
}
