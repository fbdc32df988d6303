/*
 * Toggles a door lock. It reads the first DOOR_LOCK property, builds a lock call from it, then
 * Utils sends the request with the given success, refresh and error callbacks.
 */
package com.fendavel.irisco.smarthome.v2.listeners;

import android.app.Activity;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnDoorLockClick extends AbstractOnListener {

    private final RiscoProtoBuffer.Device device;

    private final Runnable successEvent;

    private final Activity fragmentActivity;

    private final Runnable refreshRunnable;

    public OnDoorLockClick(RiscoProtoBuffer.Device device, Runnable successEvent, Activity fragmentActivity, Runnable refreshRunnable) {
        this.device = device;
        this.successEvent = successEvent;
        this.fragmentActivity = fragmentActivity;
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {
        Activity activity = ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();

        // Offline devices are still sent the request. The flag only decides whether a failure
        // shows the unavailable message or the server's own text.
        AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(activity, device));

        // A missing property defaults to DOOR_UNSECURED, which makes isDoorLock true. Only a
        // reported DOOR_SECURED gives false.
        boolean isDoorLock = !"DOOR_SECURED".equals(Utils.getPropertyValueAsString(device, EFunctionName.DOOR_LOCK, 1, "DOOR_UNSECURED"));

        Utils.makeSynchronousPostRequestUpdateDevice(
                Utils.createDoorLockCall(device.getUid(), isDoorLock),
                successEvent,
                new RemoteErrorEvent(alive, activity),
                fragmentActivity,
                refreshRunnable);
    }
}
