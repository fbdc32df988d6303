/*
 * Dialog for choosing the cloud server address. onCreate fills the field from RGSystem's current
 * URL and wires the four buttons. It also restyles the view when a non-default DesignController is
 * active. Save and Default both go through setServerUrl, which stores the URL in RGSystem,
 * confirms with a toast and closes the dialog; only Save validates its input.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.irisco.R;
import com.fendavel.irisco.managers.ScannerManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Sets the cloud server URL the app talks to. Save stores a typed http(s) URL through
 * RGSystem.setElasURL; Default goes back to the built-in server (R.string.elas_url); Scan closes
 * the dialog and lets the host scan the URL from a QR code.
 */
public class CustomizedURLDialog extends Dialog {

    /**
     * Called after the dialog has already been dismissed.
     */
    public interface onScanClickListener {
        void onScanButtonClick();
    }

    private final onScanClickListener mOnScanClickListener;

    public CustomizedURLDialog(Context context, onScanClickListener listener) {
        super(context);
        mOnScanClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content was added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_customized_url);
        Window window = getWindow();
        if (window != null) {
            // Replaces the default window background so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitleCustomizedUrl);
        final EditText editTextUrl = (EditText) findViewById(R.id.editTextUrlCustomizedUrl);
        Button buttonSave = (Button) findViewById(R.id.buttonSaveCustomizedUrl);
        Button buttonDefault = (Button) findViewById(R.id.buttonDefaultCustomizedUrl);
        Button buttonScan = (Button) findViewById(R.id.buttonScanCustomizedUrl);
        Button buttonCancel = (Button) findViewById(R.id.buttonCancelCustomizedUrl);

        RGSystem system = RGSystem.getInstance();
        // Without an RGSystem instance the field starts empty.
        if (system != null) {
            editTextUrl.setText(system.getElasURL());
        }

        buttonSave.setOnClickListener(v -> {
            String url = editTextUrl.getText().toString().trim();
            // An invalid URL marks the field with an error and keeps the dialog open; nothing is
            // stored.
            if (!ScannerManager.isQRCodeValid(url)) {
                editTextUrl.setError(getContext().getString(R.string.invalid_server_url));
                return;
            }
            setServerUrl(url);
        });
        // The built-in URL is stored without going through isQRCodeValid.
        buttonDefault.setOnClickListener(v -> setServerUrl(getContext().getString(R.string.elas_url)));
        buttonScan.setOnClickListener(v -> {
            // Closes the dialog first and then tells the host; with a null listener the button
            // only closes the dialog.
            dismiss();
            if (mOnScanClickListener != null) {
                mOnScanClickListener.onScanButtonClick();
            }
        });
        buttonCancel.setOnClickListener(v -> dismiss());

        DesignController designController = DesignController.getInstance(getContext());
        // The default design keeps the layout's own styling; any other design restyles the
        // background, the title, the field and the Save button.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(findViewById(R.id.linearLayoutCustomizedUrl));
            designController.setGeneralTextColor(textViewTitle);
            designController.styleEditText(editTextUrl);
            designController.styleMainButton(buttonSave);
        }
    }

    private void setServerUrl(String url) {
        RGSystem system = RGSystem.getInstance();
        // With no RGSystem instance nothing is stored and no toast is shown, but the dialog still
        // closes.
        if (system != null) {
            system.setElasURL(url);
            Toast.makeText(getContext(), R.string.server_url_was_set, Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }
}
