/*
 * Broadcast receiver that works out whether an active network is connected or connecting. It
 * forwards that to MainScreen when MainScreen is the receiving context, and remembers the last
 * result for isConnected.
 */
package com.fendavel.irisco.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendavel.irisco.app.MainScreen;

public class ConnectivityActionReceiver extends BroadcastReceiver {
    private static final String TAG = "com.fendavel.irisco.utils.ConnectivityActionReceiver";

    /**
     * Starts true, so isConnected reports connected until the first broadcast arrives.
     */
    private boolean mIsConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (context instanceof MainScreen) {
            ((MainScreen) context).connectivityUpdate(isConnected);
        }
        // Both branches leave mIsConnected equal to the latest isConnected value.
        if (!isConnected) {
            mIsConnected = false;
        } else if (!mIsConnected) {
            mIsConnected = true;
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
