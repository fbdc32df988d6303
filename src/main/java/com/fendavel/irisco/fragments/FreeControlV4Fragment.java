package com.fendavel.irisco.fragments;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

/**
 * Shown when the server URL points to a private (not public cloud) server, which this app does
 * not serve. The user can go back to the login screen, where the server URL can be changed; the
 * stored session is dropped so the launch doesn't come back here.
 */
public class FreeControlV4Fragment extends MessageScreenFragment {

    public FreeControlV4Fragment() {
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.server_not_supported_title);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.server_not_supported_message, RGSystem.getInstance() != null ? RGSystem.getInstance().getElasURL() : "");
    }

    @Override
    protected String getPrimaryButtonText() {
        return getString(R.string.back_to_login);
    }

    @Override
    protected void onPrimaryButton() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (RGSystem.getInstance() != null) {
            RGSystem.getInstance().logout();
        }
        if (RGUser.getInstance() != null) {
            RGUser.getInstance().logout();
            RGUser.getInstance().removePassword();
        }
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }
}
