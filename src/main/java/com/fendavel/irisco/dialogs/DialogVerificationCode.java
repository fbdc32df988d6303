/*
 * Collects an activation code in a dialog that cannot be cancelled and starts the registration
 * flow with it. The message and the optional error text are set before showing and read once, when
 * the view is built, so setting them later has no effect until the view is rebuilt. Each button
 * press goes through report, which hands the choice to the callback or, when there is none, closes
 * the dialog, except for scan. Activate checks the field, shows the loading dialog and starts the
 * flow, then reports WHICH_ACTIVATE as soon as startFlow returns.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Takes the activation code of a new account, typed or scanned from its QR code. Activate sends
 * it as the registration key of the self-registration confirmation, whose flow reports the
 * result. The callback gets WHICH_SCAN (the caller starts the scanner; the host activity hands
 * the scan result back through onActivityResult), WHICH_ACTIVATE after the code was sent, or
 * WHICH_CLOSE.
 */
public class DialogVerificationCode extends DialogFragment {

    /**
     * The which values passed to the callback's onClick, one per button.
     */
    public static final int WHICH_SCAN = 0;
    public static final int WHICH_ACTIVATE = 1;
    public static final int WHICH_CLOSE = 2;

    /**
     * Registration flow type of a self-registration confirmation (see RegisterModule).
     */
    private static final String FLOW_SELF_REGISTRATION_CONFIRMATION = "12";

    private DialogFragmentCallback mDialogFragmentCallback;
    /**
     * When null, the layout's own message text stays.
     */
    private String mMessage;
    /**
     * When null, the error line is hidden; any non-null value shows it.
     */
    private String mErrorMessage;
    /**
     * Null until onCreateView runs, which is why onActivityResult checks it.
     */
    private EditText mEditTextCode;

    public DialogVerificationCode() {
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_verification_code, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogVerificationCode);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogVerificationCode);
        TextView textViewError = (TextView) view.findViewById(R.id.textViewErrorDialogVerificationCode);
        mEditTextCode = (EditText) view.findViewById(R.id.editTextCodeDialogVerificationCode);
        Button buttonScan = (Button) view.findViewById(R.id.buttonScanDialogVerificationCode);
        Button buttonActivate = (Button) view.findViewById(R.id.buttonActivateDialogVerificationCode);

        if (mMessage != null) {
            textViewMessage.setText(mMessage);
        }
        textViewError.setVisibility(mErrorMessage != null ? View.VISIBLE : View.GONE);
        textViewError.setText(mErrorMessage);

        buttonX.setOnClickListener(v -> report(WHICH_CLOSE));
        buttonScan.setOnClickListener(v -> report(WHICH_SCAN));
        buttonActivate.setOnClickListener(v -> activate());

        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));
        mEditTextCode.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleEditText(mEditTextCode);
            designController.styleMainButton(buttonScan);
            designController.styleMainButton(buttonActivate);
        }
        // Back and outside taps cannot close it, so the buttons are the only way out and each one
        // goes through report.
        setCancelable(false);
        return view;
    }

    /**
     * Without a callback, scan does nothing, because only the caller can start the scanner; close
     * and activate just dismiss.
     */
    private void report(int which) {
        if (mDialogFragmentCallback != null) {
            mDialogFragmentCallback.onClick(this, which);
        } else if (which != WHICH_SCAN) {
            dismissAllowingStateLoss();
        }
    }

    private void activate() {
        FragmentActivity activity = getActivity();
        // The text is trimmed, so input of only spaces counts as empty; for example, "  123 " is
        // sent as "123".
        String code = mEditTextCode.getText().toString().trim();
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            mEditTextCode.setError(getString(R.string.enter_activation_code));
            return;
        }
        // Initialises the manager here if nothing has done so yet, so the loading dialog can
        // always be shown.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));
        RegisterModule registerModule = RegisterModule.createInstance(activity);
        // The trimmed code is sent as the key for flow type "12". This method does nothing with
        // the flow's result: the callback hears WHICH_ACTIVATE right after startFlow.
        registerModule.registerToFlow(FLOW_SELF_REGISTRATION_CONFIRMATION, code);
        registerModule.startFlow();
        report(WHICH_ACTIVATE);
    }

    /**
     * The scanner's result, handed over by the host activity: the scanned code fills the field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or missing data leaves the field unchanged; the field is also null if
        // the result arrives before the view exists.
        if (resultCode == Activity.RESULT_OK && data != null && mEditTextCode != null) {
            String code = data.getStringExtra("ScannerActivity.QRCode");
            if (code != null) {
                mEditTextCode.setText(code);
                // Moves the cursor to the end of the scanned code, so typing continues after it.
                mEditTextCode.setSelection(code.length());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Together with the frameless style, only the layout's background is drawn.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
