package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;

/**
 * Tells the user that the email address was confirmed. Continue starts the verification steps.
 */
public class DialogEmailVerificationSucceeded extends DialogMessageBase {

    public DialogEmailVerificationSucceeded() {
    }

    @Override
    protected String getTitle() {
        return getString(R.string.email_verification_succeeded_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.email_verification_succeeded_message);
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.continue_button);
    }

    @Override
    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        // The caller's callback doesn't close the dialog, so it is closed here first.
        super.setDialogFragmentCallback(dialogFragmentCallback == null ? null : (dialog, which) -> {
            dialog.dismissAllowingStateLoss();
            dialogFragmentCallback.onClick(dialog, which);
        });
    }
}
