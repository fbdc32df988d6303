/*
 * Toggles a barrier operator. It reads the reported BARRIER_OPERATOR state and builds a command
 * from it, then Utils sends the request with the given success, refresh and error callbacks.
 */
package com.fendavel.irisco.smarthome.v2.listeners;

import android.app.Activity;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnBarrierOperatorClick extends AbstractOnListener {

    private final RiscoProtoBuffer.Device device;

    private final Runnable successEvent;

    private final Activity fragmentActivity;

    private final Runnable refreshRunnable;

    public OnBarrierOperatorClick(RiscoProtoBuffer.Device device, Runnable successEvent, Activity fragmentActivity, Runnable refreshRunnable){
        this.device = device;
        this.successEvent = successEvent;
        this.fragmentActivity = fragmentActivity;
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {

        // Dialogs are hosted by the application's current activity, which may not be the activity
        // that was passed in.
        Activity activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();

        // The request is sent even when the device is offline. This flag only chooses the dialog
        // that RemoteErrorEvent shows on failure.
        AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(activity, device));

        // A missing property defaults to CLOSED, which makes isNotClosed false. Any other reported
        // string makes it true.
        boolean isNotClosed = !"CLOSED".equals(Utils.getPropertyValueAsString(device, EFunctionName.BARRIER_OPERATOR, 1, "CLOSED"));

        Utils.makeSynchronousPostRequestUpdateDevice(
                Utils.createBarrierOperatorCall(device.getUid(), isNotClosed),
                successEvent,
                new RemoteErrorEvent(alive, activity),
                fragmentActivity,
                refreshRunnable);
    }
}
