package com.fendavel.irisco.utils;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.INetSDK;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the camera SDK once per process and shares its single disconnect callback: every
 * camera or NVR connection attaches its own callback here while it is logged in, and each
 * disconnect the SDK reports is passed to all of them.
 */
public class DahuaSDK {

    private static final CopyOnWriteArrayList<CB_fDisConnect> sDisconnectionCallbacks = new CopyOnWriteArrayList<>();
    private static boolean sIsInitialized;

    private static final CB_fDisConnect sDisconnectionDispatcher = new CB_fDisConnect() {
        @Override
        public void invoke(long loginHandle, String deviceAddress, int devicePort) {
            for (CB_fDisConnect callback : sDisconnectionCallbacks) {
                callback.invoke(loginHandle, deviceAddress, devicePort);
            }
        }
    };

    public static synchronized void initSDK() {
        if (sIsInitialized) {
            return;
        }
        sIsInitialized = INetSDK.Init(sDisconnectionDispatcher);
        if (!sIsInitialized) {
            LogDebug.e("DahuaSDK", "camera SDK init failed");
        }
    }

    public static void attachDisconnectionCallback(CB_fDisConnect callback) {
        if (callback != null) {
            sDisconnectionCallbacks.addIfAbsent(callback);
        }
    }

    public static void deAttachDisconnectionCallback(CB_fDisConnect callback) {
        sDisconnectionCallbacks.remove(callback);
    }
}
