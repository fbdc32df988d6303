/*
 * Fills the owner details step from the invitation held by mRegisterModule, and decides from
 * whether that invitation is for a new user if the password fields are shown and checked.
 * setupScreen sets mIsNewUser, which validate and onNext then read. validate adds name and
 * password checks to those of the base form. onNext writes the name, the password and the contact
 * details into the enrollment before moving on.
 */
package com.fendavel.irisco.fragments;

import android.text.TextUtils;
import android.view.View;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;

/**
 * Owner-invitation step after the site location (CompleteRegistrationSiteFragment): the invited
 * owner's own name, address and phone, prefilled from the invitation, and for a new user the
 * password of the new account. Next stores them in the enrollment and moves the flow on.
 */
public class CompleteRegistrationUserFragment extends RegisterUserAddressFragment {
    public static final String TAG = "CompleteRegistrationUserFragment";

    private boolean mIsNewUser;

    public CompleteRegistrationUserFragment() {
    }

    @Override
    protected String getStepName() {
        return TAG;
    }

    @Override
    protected void setupScreen() {
        mTextViewTitle.setText(R.string.complete_registration);
        mTextViewSubTitle.setText(R.string.your_details);
        mLinearLayoutUserDetails.setVisibility(View.VISIBLE);
        UserInvitationInfo invitation = mRegisterModule.getInviteOwnerInfo();
        // A missing invitation counts as an existing user, so the password fields stay hidden and
        // unchecked.
        mIsNewUser = invitation != null && invitation.isNewUser();
        mEditTextPassword.setVisibility(mIsNewUser ? View.VISIBLE : View.GONE);
        mEditTextConfirmPassword.setVisibility(mIsNewUser ? View.VISIBLE : View.GONE);
        if (invitation == null) {
            return;
        }
        String name = invitation.getName() != null ? invitation.getName().trim() : "";
        // The trimmed name splits at its first space: "Ann Marie Lee" gives first "Ann" and last
        // "Marie Lee". A name without a space goes whole into the first name, with an empty last
        // name.
        int space = name.indexOf(' ');
        mEditTextFirstName.setText(space > 0 ? name.substring(0, space) : name);
        mEditTextLastName.setText(space > 0 ? name.substring(space + 1).trim() : "");
        fillAddress(invitation.getCountryId(), invitation.getCountryState(), invitation.getCity(), invitation.getAddress(),
                invitation.getZipCode(), invitation.getPhone1());
    }

    @Override
    protected boolean validate() {
        // Using &= keeps every check running even after one fails, so all empty fields get their
        // error at once.
        boolean isValid = super.validate();
        isValid &= checkNotEmpty(mEditTextFirstName);
        isValid &= checkNotEmpty(mEditTextLastName);
        if (mIsNewUser) {
            String password = mEditTextPassword.getText().toString();
            // The confirmation is compared only when a password was typed, so an empty password
            // shows one error, not two.
            if (TextUtils.isEmpty(password)) {
                mEditTextPassword.setError(getString(R.string.register_field_required));
                isValid = false;
            } else if (!password.equals(mEditTextConfirmPassword.getText().toString())) {
                mEditTextConfirmPassword.setError(getString(R.string.passwords_do_not_match));
                isValid = false;
            }
        }
        return isValid;
    }

    @Override
    protected void onNext() {
        Enroll enroll = mRegisterModule.getEnrollToSubmit();
        // The two trimmed parts are joined by one space, so an unedited prefilled name such as
        // "Ann Marie Lee" comes back in the same form.
        enroll.setName(mEditTextFirstName.getText().toString().trim() + " " + mEditTextLastName.getText().toString().trim());
        if (mIsNewUser) {
            enroll.setPassword(mEditTextPassword.getText().toString());
        }
        enroll.setUserContactDetails(gatherContactDetails());
        navNext();
    }
}
