package com.fendavel.irisco.utils;

import android.util.Log;

import com.fendavel.irisco.system.RGSystem;

/**
 * Logging that follows the build type: info lines are written only in debug builds, warnings and
 * errors always. isDebug reads BuildConfig.DEBUG, and a build without that field counts as
 * release.
 */
public class LogDebug {

    private static Boolean sIsDebug;

    public static boolean isDebug() {
        if (sIsDebug == null) {
            Object value = RGSystem.getBuildConfigValue("DEBUG");
            sIsDebug = value instanceof Boolean && (Boolean) value;
        }
        return sIsDebug;
    }

    public static void i(String tag, String msg) {
        if (isDebug()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
