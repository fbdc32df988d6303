/*
 * Toggles a roller shutter between positions 0 and 100. It reads the first ROLLER_SHUTTER property
 * as an int, picks the opposite end, then Utils sends the request with the given success, refresh
 * and error callbacks.
 */
package com.fendavel.irisco.smarthome.v2.listeners;

import android.app.Activity;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnRollerShutterClick extends AbstractOnListener {

    private final RiscoProtoBuffer.Device device;

    private final Runnable successEvent;

    private final Activity fragmentActivity;

    private final Runnable refreshRunnable;

    public OnRollerShutterClick(RiscoProtoBuffer.Device device, Runnable successEvent, Activity fragmentActivity, Runnable refreshRunnable){
        this.device = device;
        this.successEvent = successEvent;
        this.fragmentActivity = fragmentActivity;
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {

        Activity activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();

        // The request is sent whether or not the device is alive. The flag only picks which error
        // dialog a failure shows.
        AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(activity, device));

        // A missing property reads as 0.
        int currentPosition = Utils.getPropertyValueAsInt(device, EFunctionName.ROLLER_SHUTTER, 1, 0);

        int newPosition;

        // Only an exact 0 moves to 100. Any other value is sent to 0, including a partial position
        // such as 40, and a missing property moves to 100.
        if(currentPosition == 0){
            newPosition = 100;
        } else {
            newPosition = 0;
        }

        Utils.makeSynchronousPostRequestUpdateDevice(
                Utils.createRollerShutterCall(device.getUid(), newPosition),
                successEvent,
                new RemoteErrorEvent(alive, activity),
                fragmentActivity,
                refreshRunnable);
    }
}
