/*
 * Shows a dialog with a close button and one message. The message is the text given to setMessage,
 * or a default password-validation string when none was set. onCreateView reads the message once,
 * so it must be set before the view is built. The dialog closes itself when the close button is
 * pressed and whenever the fragment pauses.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogInfoPassword extends DialogFragment {
    /**
     * When null, the default string resource is shown.
     */
    private String mMessage;

    public DialogInfoPassword() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_info_password, container, false);
        ImageButton imageButtonX = (ImageButton) rootView.findViewById(R.id.buttonXDialogInfoPassword);
        TextView textViewMessage = (TextView) rootView.findViewById(R.id.textViewMessageDialogInfoPassword);
        // The font is loaded from the activity's assets, so the fragment must be attached at this
        // point.
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets()));

        //Filling
        if (mMessage == null)
            textViewMessage.setText(getString(R.string.password_new_validation));
        else
            textViewMessage.setText(mMessage);

        //Events
        final WeakReference<DialogInfoPassword> weakThis = new WeakReference<>(DialogInfoPassword.this);
        // The listener holds the fragment weakly and does nothing once it has been collected.
        imageButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogInfoPassword dialogInfoPassword = weakThis.get();
                if (dialogInfoPassword == null)
                    return;
                dialogInfoPassword.dismiss();
            }
        });

        //DESIGN
        DesignController designController = DesignController.getInstance(getActivity());
        // A default controller leaves the layout's own background, text colour and icon colour
        // unchanged.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView.findViewById(R.id.relativeLayoutDialogInfoPassword));
            designController.setGeneralTextColor(textViewMessage);
            designController.setIconColor(imageButtonX.getDrawable());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        // The window is checked for null before the title is removed and its background is made
        // transparent.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // Lets the back key cancel the dialog.
        setCancelable(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed on every pause, so it never survives the app going to the
        // background or being recreated. The message is not saved in state either.
        dismiss();
    }


    /**
     * Call before the view is created; later calls do not change a dialog that is already shown.
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }
}
