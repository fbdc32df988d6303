/*
 * Confirms where the verification email went and offers to resend it or to return to login. The
 * address comes through the constructor and is kept in the saved state, because a recreated
 * fragment is built with the empty constructor. Resend calls
 * VerifyYourAccountEmailFragment.sendVerificationEmail with openSentScreen false, so a success
 * shows a dialog instead of opening this screen again.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.R;

/**
 * Tells the user that a verification email went to the given address. Resend sends it again
 * (as VerifyYourAccountEmailFragment does); Close goes back to the login screen.
 */
public class VerifyYourAccountEmailSentFragment extends MessageScreenFragment {

    private String mEmail;

    public VerifyYourAccountEmailSentFragment() {
    }

    public VerifyYourAccountEmailSentFragment(String email) {
        mEmail = email;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation uses the empty constructor, so the address comes back from the "email" entry.
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString("email");
        }
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", mEmail);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.verification_email_sent_title);
    }

    @Override
    protected String getMessageText() {
        // A null address shows as an empty string in the message.
        return getString(R.string.verification_email_sent_message, mEmail != null ? mEmail : "");
    }

    @Override
    protected String getPrimaryButtonText() {
        return getString(R.string.close);
    }

    @Override
    protected void onPrimaryButton() {
        if (getActivity() == null) {
            return;
        }
        // LoginFragment takes this screen's container without a back stack entry;
        // commitAllowingStateLoss lets Close work even after the state was saved.
        getActivity().getSupportFragmentManager().beginTransaction().replace(getId(), new LoginFragment()).commitAllowingStateLoss();
    }

    @Override
    protected String getSecondaryButtonText() {
        return getString(R.string.resend_email);
    }

    @Override
    protected void onSecondaryButton() {
        VerifyYourAccountEmailFragment.sendVerificationEmail(this, mEmail, false);
    }
}
