package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;

/**
 * Confirms that a site was added to the user's account. Its OK button goes to the callback, which
 * finishes the job (forgets the retrieved panel, goes back) and closes the dialog.
 */
public class DialogSiteAdded extends DialogMessageBase {

    public DialogSiteAdded() {
    }

    @Override
    protected String getTitle() {
        return getString(R.string.site_added_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.site_added_message);
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.ok);
    }
}
