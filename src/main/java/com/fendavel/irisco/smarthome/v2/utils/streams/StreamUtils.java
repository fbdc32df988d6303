/*
 * Hands out one of two shared StreamUtilsApi instances by SDK level: V7 above Android M, otherwise
 * the StreamUtilsV6 instance.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

import android.os.Build;

public class StreamUtils {
    private static final StreamUtilsApi V6 = new StreamUtilsV6();
    private static final StreamUtilsApi V7 = new StreamUtilsV7();

    private StreamUtils() {
    }

    public static StreamUtilsApi getInstance() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return V7;
        } else {
            return V6;
        }
    }

}
