/*
 * Delegates to Apache Commons Text unescapeJava to turn Java escape sequences in text into
 * characters.
 */
package com.fendavel.irisco.smarthome.v2.utils;

import org.apache.commons.text.StringEscapeUtils;

public class UnicodeUtils {
    public static String unescape(String text) {
        return StringEscapeUtils.unescapeJava(text);
    }
}
