package com.fendavel.irisco.utils;

/**
 * Short-hand log levels used by the playback screen; they go through LogDebug, so DEBUG lines
 * appear only in debug builds.
 */
public class RLog {

    public static void DEBUG(String tag, String msg) {
        LogDebug.i(tag, msg);
    }

    public static void ERROR(String tag, String msg) {
        LogDebug.e(tag, msg);
    }
}
