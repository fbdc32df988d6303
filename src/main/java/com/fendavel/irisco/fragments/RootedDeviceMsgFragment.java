package com.fendavel.irisco.fragments;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;

/**
 * Shown at launch on a rooted device, after the session was logged out: the app does not run
 * there. Close leaves the app.
 */
public class RootedDeviceMsgFragment extends MessageScreenFragment {

    public RootedDeviceMsgFragment() {
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.rooted_device_title);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.rooted_device_message);
    }

    @Override
    protected String getPrimaryButtonText() {
        return getString(R.string.close);
    }

    @Override
    protected void onPrimaryButton() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }
}
