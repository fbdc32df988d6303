package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;

/**
 * Shown when an operation failed with no reason or open zone to name: points the user to the
 * event history, where the panel logs why.
 */
public class DialogSystemEventHistory extends DialogSystemReadyMoreInfo {

    public static DialogSystemEventHistory newINSTANCE(String siteId) {
        DialogSystemEventHistory dialog = new DialogSystemEventHistory();
        dialog.mSiteId = siteId;
        return dialog;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.system_check_event_history);
    }

    @Override
    protected void buildLines() {
        mLines.clear();
    }
}
