/*
 * Tracks whether the device screen is idle by listening for screen on, screen off and user present
 * broadcasts. One receiver instance is registered once and keeps isIdle current. A pending unlock
 * action runs at most once, when the screen turns on or the user unlocks a non-secure keyguard.
 */
package com.fendavel.irisco.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class DisplayModeIdleReceive extends BroadcastReceiver {
    private Context context;
    private boolean isIdle = false;
    private PowerManager pm;
    private static DisplayModeIdleReceive receiver;
    private Runnable unlock;
    private static final String TAG = DisplayModeIdleReceive.class.getSimpleName();

    /**
     * Registers only once; later calls ignore their context. isIdle is seeded from isInteractive
     * so it is correct before the first broadcast.
     */
    public static void init(Context context) {
        if (receiver == null) {
            receiver = new DisplayModeIdleReceive();
            receiver.context = context;
            receiver.pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            receiver.isIdle = !receiver.pm.isInteractive();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            // if we get a SCREEN_ON or USER_PRESENT, signal immediately
            isIdle = false;
            // Clearing unlock after running it ensures the action runs at most once.
            if (unlock != null) {
                unlock.run();
                unlock = null;
            }
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            // if we get a SCREEN_OFF... set the screen to idle
            isIdle = true;
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {

            // With a secure keyguard, USER_PRESENT leaves isIdle and unlock untouched.
            if (!((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure()) {
                isIdle = false;
                if (unlock != null) {
                    unlock.run();
                    unlock = null;
                }
            }
        }
    }

}
