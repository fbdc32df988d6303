/*
 * Offers two ways to continue activation and passes the chosen one to the callback as a which
 * value. The close button dismisses directly and never reaches the callback, so the caller is not
 * told about it. Because the dialog cannot be cancelled by back or an outside tap, the two choices
 * and close are the only ways out. The callback is kept only in a field, so a dialog recreated
 * through the no-argument constructor has none.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Welcomes a user whose email is known and asks where the activation code came from: from the
 * installer (WHICH_INSTALLER_CODE) or by email (WHICH_EMAIL_CODE). The close button only closes.
 */
public class DialogWelcome extends DialogFragment {

    /**
     * The which values the callback receives, one per choice button.
     */
    public static final int WHICH_INSTALLER_CODE = 0;
    public static final int WHICH_EMAIL_CODE = 1;

    /**
     * When null, both choices simply close the dialog.
     */
    private DialogFragmentCallback mDialogFragmentCallback;

    public DialogWelcome() {
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has no frame; onViewCreated also makes the window transparent, so only the
        // layout's background shows.
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_welcome, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogWelcome);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogWelcome);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogWelcome);
        Button buttonInstaller = (Button) view.findViewById(R.id.buttonInstallerDialogWelcome);
        Button buttonEmail = (Button) view.findViewById(R.id.buttonEmailDialogWelcome);

        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());
        buttonInstaller.setOnClickListener(v -> onChoice(WHICH_INSTALLER_CODE));
        buttonEmail.setOnClickListener(v -> onChoice(WHICH_EMAIL_CODE));

        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(requireActivity().getAssets()));
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        // Custom colours and background apply only for a non-default design; the default design
        // keeps the layout's styling.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleMainButton(buttonInstaller);
            designController.styleMainButton(buttonEmail);
        }
        setCancelable(false);
        return view;
    }

    /**
     * With a callback, the dialog stays open after the choice, and dismissing it is left to the
     * callback.
     */
    private void onChoice(int which) {
        if (mDialogFragmentCallback != null) {
            mDialogFragmentCallback.onClick(this, which);
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        // Without this the window's default background would show around the layout.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
