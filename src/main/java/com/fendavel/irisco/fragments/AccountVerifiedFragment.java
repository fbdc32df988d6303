package com.fendavel.irisco.fragments;

import com.fendavel.irisco.R;
import com.fendavel.irisco.flows.register.RegisterModule;

/**
 * The last step of the account verification flow: the account is verified. The button moves the
 * flow on, to the login screen.
 */
public class AccountVerifiedFragment extends MessageScreenFragment {

    public static final String TAG = "AccountVerifiedFragment";

    public AccountVerifiedFragment() {
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.account_verified_title);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.account_verified_message);
    }

    @Override
    protected String getPrimaryButtonText() {
        return getString(R.string.go_to_login);
    }

    @Override
    protected void onPrimaryButton() {
        if (getActivity() == null) {
            return;
        }
        RegisterModule.getInstance(getActivity()).navNext(TAG, null);
    }
}
