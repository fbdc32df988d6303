package com.fendavel.irisco.pushnotifications;

import android.app.Activity;
import android.content.Context;

import com.fendavel.irisco.utils.LogDebug;

/**
 * A no-op stand-in for the JPush push service, which the app uses on devices without Google Play
 * services. That service is not part of this build, so these calls only log what they would do:
 * such devices get no push messages.
 */
public class JpushDummy {

    private static final String TAG = "JpushDummy";
    private static boolean sDebugMode;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void init(Context context) {
        log("init");
    }

    public static void configureJPush(Context context) {
        log("configureJPush");
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    private static void log(String call) {
        if (sDebugMode) {
            LogDebug.i(TAG, call + ": no push service in this build");
        }
    }
}
