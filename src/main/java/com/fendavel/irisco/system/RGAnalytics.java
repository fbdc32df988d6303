/*
 * Keeps one Firebase Analytics instance for the process, created on the first initialize call.
 */
package com.fendavel.irisco.system;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics, started once with the application.
 */
public class RGAnalytics {

    private static FirebaseAnalytics sAnalytics;

    public static synchronized void initialize(Context context) {
        // Synchronized with this null check, so the instance is created only once, and later
        // contexts are ignored.
        if (sAnalytics == null) {
            sAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }
}
