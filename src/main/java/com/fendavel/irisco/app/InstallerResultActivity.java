/*
 * A screen with no UI, started from an installer push. It opens AppLaunchActivity with an extra
 * asking it to show the inbox, then finishes itself. The APP_TERMINATED_ON_PUSH extra (default
 * false) only picks the branch. Both branches build an intent with single-top and no-animation
 * flags and the inbox extra, and they differ only in their log line.
 */
package com.fendavel.irisco.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity for specialized push from installer to App
 *
 */

public class InstallerResultActivity extends Activity
{
    public static final String INSTALLER_PUSH = "INSTALLER_PUSH";
    public static final String APP_TERMINATED_ON_PUSH = "app_terminated";
    public static final String APP_SHOULD_SHOW_INBOX = "app_should_show_inbox";
    public final static String APP_On_BACKGROUND_ON_PUSH = "app_on_back_ground";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("RiscoMessagingService", "NEW INSTALL ");
        boolean appTerminated = getIntent().getBooleanExtra(APP_TERMINATED_ON_PUSH, false);
        if (appTerminated)
        {

            Intent appLaunchIntent = new Intent(this, AppLaunchActivity.class);

            // setFlags replaces any existing flags, so NO_ANIMATION is added afterwards with
            // addFlags rather than passed to setFlags again.
            appLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            appLaunchIntent.putExtra(APP_SHOULD_SHOW_INBOX, true);
            startActivity(appLaunchIntent);
            Log.d("RiscoMessagingService", "LAUNCH APPLICATION");
        } else
        {

            Intent installerPush = new Intent(this, AppLaunchActivity.class);
            installerPush.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            installerPush.putExtra(APP_SHOULD_SHOW_INBOX, true);

            startActivity(installerPush);
            Log.d("RiscoMessagingService", "LAUNCH ACTIVITY");


        }
        // Finishing here keeps this activity off the back stack, so pressing back on the launched
        // screen does not return to it.
        finish();
    }
}
