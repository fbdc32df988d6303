/*
 * Runs one authenticated cloud request as a Runnable, with a loading dialog and error dialogs
 * around it. run shows the waiting dialog, authenticates with the stored user name and password,
 * then calls the subclass's getResponse and routes the result to onSuccess, onTimeout or onError.
 * onFinish always runs last, from the finally block. The dismissDialogAfterRun flag is shared
 * between these hooks and the finally block: any path that shows an error dialog clears it, so the
 * closing dismiss leaves that error on screen.
 */
package com.fendavel.irisco.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;

public abstract class AbstractICAPIRunnable implements Runnable {

    private static final String TAG = AbstractICAPIRunnable.class.getSimpleName();


    private final Activity activity;
    private final Fragment fragment;
    private final String waitingMessage;

    private boolean dismissDialogAfterRun = true;


    public AbstractICAPIRunnable(String waitingMessage, Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.waitingMessage = waitingMessage;
    }

    protected void onTimeout(ResponseProtoBuf responseProtoBuf) {
        // An error dialog is shown only when there is an activity to take strings from and
        // ICAPI.canReturnResponseToFragment or canReturnResponseToActivity allows it. Otherwise
        // the loading dialog stays up until the finally block in run dismisses it.
        if (activity != null && (ICAPI.canReturnResponseToFragment(fragment) || ICAPI.canReturnResponseToActivity())) {
            dismissDialogAfterRun = false;
            DialogManager.getInstance().dismissDialog();
            // The dialog is attached to the fragment's host activity when a fragment was given,
            // and otherwise to the constructor's activity. The strings always come from the
            // constructor's activity.
            DialogManager.getInstance().showErrorDialog(fragment != null ? fragment.getActivity() : activity, activity.getString(R.string.error_1037),activity.getString(R.string.general_error));
        }
    }

    protected void onError(ResponseProtoBuf responseProtoBuf) {
        if (activity != null && (ICAPI.canReturnResponseToFragment(fragment)  || ICAPI.canReturnResponseToActivity())) {
            dismissDialogAfterRun = false;
            String message = responseProtoBuf.getErrorResponse();
            DialogManager.getInstance().dismissDialog();
            DialogManager.getInstance().showErrorDialog(fragment != null ? fragment.getActivity() : activity, message, activity.getString(R.string.general_error));
        }
    }

    protected abstract ResponseProtoBuf getResponse();

    protected abstract void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception;

    protected void onFinish() {
        // Do nothing
    }

    @Override
    public void run() {
        if (activity != null && waitingMessage != null) {
            DialogManager.getInstance().showLoadingDialog(activity, waitingMessage);
        }

        try {
            RGUser rgUser = RGUser.getInstance();
            // If authentication fails, no hook runs: the finally block only dismisses the loading
            // dialog and calls onFinish.
            boolean isAuthenticated = new ICAPI().authenticate(activity, rgUser.getUserName(), rgUser.getPassword());

            if (isAuthenticated) {
                ResponseProtoBuf responseProtoBuf = getResponse();

                // A non-null response body counts as success even when the status code is outside
                // 200 to 299, so a 504 that carries a body still reaches onSuccess.
                if (Utils.between(responseProtoBuf.getStatusCode(), 200, 299) || responseProtoBuf.getResponse() != null) {
                    onSuccess(responseProtoBuf);
                } else {
                    // 504 - gateway timeout
                    if (responseProtoBuf.getStatusCode() == 504) {
                        onTimeout(responseProtoBuf);
                    } else {
                        onError(responseProtoBuf);
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable, including one from getResponse or onSuccess, is logged and shown as a
            // generic error instead of escaping run.
            LogDebug.e(TAG, t.getMessage(), t);
            DialogManager.getInstance().dismissDialog();
            if (activity != null) {
                dismissDialogAfterRun = false;
                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.general_error));
            }
        } finally {
            if (dismissDialogAfterRun) {
                DialogManager.getInstance().dismissDialog();
            }

            onFinish();
        }
    }

    /**
     * The cast throws ClassCastException if the constructor's activity is not a FragmentActivity;
     * a null activity is returned as null.
     */
    protected FragmentActivity getActivity(){
        return (FragmentActivity) activity;
    }
}
