package com.fendavel.irisco.dialogs;

/**
 * Told by the PIN dialogs whether the entered PIN matched the site's PIN, or the entry was
 * cancelled (close button, timeout, too many failures).
 */
public interface OnPINCodeEnterListener {
    void onCorrectPINCodeEntered();

    void onPINCodeCancel();
}
