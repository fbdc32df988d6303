/*
 * Toggles a binary switch by sending 100 when the first SWITCH_BINARY property reads 0 and 0
 * otherwise. Utils sends the request with the given success, refresh and error callbacks.
 */
package com.fendavel.irisco.smarthome.v2.listeners;

import android.app.Activity;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnSwitchBinaryClick extends AbstractOnListener {

    private final RiscoProtoBuffer.Device device;

    private final Runnable successEvent;

    private final Activity fragmentActivity;

    private final Runnable refreshRunnable;

    public OnSwitchBinaryClick(RiscoProtoBuffer.Device device, Runnable successEvent, Activity fragmentActivity, Runnable refreshRunnable) {
        this.device = device;
        this.successEvent = successEvent;
        this.fragmentActivity = fragmentActivity;
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {
        Activity activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();

        // Offline devices still get the request. The flag only selects the dialog RemoteErrorEvent
        // shows on failure.
        AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(activity, device));

        int currentAction = Utils.getPropertyValueAsInt(device, EFunctionName.SWITCH_BINARY, 1, 0);

        // Any non-zero state sends 0, and a state of 0 sends 100. A missing property reads as 0,
        // so it sends 100.
        int value = 0;

        if(currentAction == 0) { value = 100; }

        Utils.makeSynchronousPostRequestUpdateDevice(
                Utils.createSwitchBinaryCall(device.getUid(), value),
                successEvent,
                new RemoteErrorEvent(alive, activity),
                fragmentActivity,
                refreshRunnable);
    }
}
