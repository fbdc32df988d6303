/*
 * Initialises Firebase Analytics once per process and sets three user properties that Firebase
 * attaches to later events: the device build name, the display language of the default locale, and
 * the app's version name read from the package manager.
 */
package com.fendavel.irisco.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Handles global application configuration
 */
public class AnalyticsApplication extends Application
{

    private static final String DEVICE = "DEVICE";
    private static final String VERSION = "VERSION";
    private static final String LANGUAGE = "LANGUAGE";
    private static Hashtable<String, Bundle> logEvents = new Hashtable<>();
    private final static String TAG = "AnalyticsApplication";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setUserProperty(DEVICE, Build.DEVICE);
        mFirebaseAnalytics.setUserProperty(LANGUAGE, Locale.getDefault().getDisplayLanguage());

        PackageInfo pInfo = null;
        try
        {
            // Looks up the app's own package. If the lookup fails, the exception is printed and
            // VERSION is left unset, while DEVICE and LANGUAGE are already recorded.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            mFirebaseAnalytics.setUserProperty(VERSION, version);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "Analytics enabled");
    }
}
