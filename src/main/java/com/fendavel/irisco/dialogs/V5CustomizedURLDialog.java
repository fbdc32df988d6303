package com.fendavel.irisco.dialogs;

import android.content.Context;

/**
 * The server URL dialog as opened from the login screen's menu. It works as CustomizedURLDialog;
 * its listener type is the one the login screen implements.
 */
public class V5CustomizedURLDialog extends CustomizedURLDialog {

    public interface OnScanClickListener extends CustomizedURLDialog.onScanClickListener {
    }

    public V5CustomizedURLDialog(Context context, OnScanClickListener listener) {
        super(context, listener);
    }
}
