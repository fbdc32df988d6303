package com.fendavel.irisco.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Reports which button of a dialog fragment was pressed. Each dialog names its own codes, by
 * convention 0 for the positive or first choice and 1 for cancel or the second one.
 */
public interface DialogFragmentCallback {
    void onClick(DialogFragment dialog, int which);
}
