/*
 * Base for the smart-home click actions: each subclass is a Runnable that checks whether its
 * device is alive, sends a device update request, and reports failures through RemoteErrorEvent.
 * The boolean that isDeviceAlive returns is wrapped in an AtomicBoolean and passed to
 * RemoteErrorEvent, which uses it to choose the error dialog text.
 */
package com.fendavel.irisco.smarthome.v2.listeners;

import android.app.Activity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractOnListener implements Runnable {

    /**
     * Returns false and shows the generic device-unavailable dialog when Utils.isDeviceAlive
     * rejects the device. It does not stop the caller from continuing.
     */
    protected boolean isDeviceAlive(Activity activity, RiscoProtoBuffer.Device device){
        if(!Utils.isDeviceAlive(device)) {
            DialogManager.getInstance().showErrorDialog(activity,
                    activity.getString(R.string.device_unavailable_message),
                    activity.getString(R.string.general_error));
            return false;
        }
        return true;
    }

    protected static class RemoteErrorEvent implements HAManager.OnPostRequestEvents.OnErrorEvent{

        private final AtomicBoolean alive;

        private final Activity activity;

        protected RemoteErrorEvent(AtomicBoolean alive, Activity activity){
            this.alive = alive;
            // A null activity falls back to the application's current activity, so callers may
            // pass null.
            this.activity = activity == null ? RiscoApplication.getCurrentInstance().getCurrentActivity() : activity;
        }

        @Override
        public void onError(int errorCode, String dialogTitle, String body) {
            // An offline device gets the fixed unavailable message in place of the server's title
            // and body.
            if(!alive.get()){
                DialogManager.getInstance().showErrorDialog(activity,
                        activity.getString(R.string.device_unavailable_message),
                        activity.getString(R.string.general_error));
            } else {
                DialogManager.getInstance().showErrorDialog(activity, body, dialogTitle);
            }

        }
    }

    @Override
    public abstract void run();

}
