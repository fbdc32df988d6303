package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;

/**
 * Shows why the email address could not be confirmed, with the server's error text.
 */
public class DialogEmailVerificationFailed extends DialogMessageBase {

    private String mErrorText;

    public DialogEmailVerificationFailed() {
    }

    public DialogEmailVerificationFailed(String errorText) {
        mErrorText = errorText;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.email_verification_failed_title);
    }

    @Override
    protected String getMessage() {
        return mErrorText != null ? mErrorText : getString(R.string.general_error);
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.ok);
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
