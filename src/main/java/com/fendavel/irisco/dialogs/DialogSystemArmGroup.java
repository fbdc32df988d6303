package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;

/**
 * Shown when arming groups failed because a partition of the group was not ready (it had no exit
 * delay to close its zones in).
 */
public class DialogSystemArmGroup extends DialogSystemReadyMoreInfo {

    public static DialogSystemArmGroup newINSTANCE() {
        return new DialogSystemArmGroup();
    }

    @Override
    protected String getMessage() {
        return getString(R.string.system_groups_not_ready);
    }

    @Override
    protected void buildLines() {
        mLines.clear();
    }
}
