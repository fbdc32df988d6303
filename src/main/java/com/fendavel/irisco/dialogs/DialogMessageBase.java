/*
 * Base for one-button message dialogs. Subclasses supply the title, message and button text.
 * onCreateView inflates dialog_message, fills it from those three methods, wires the button, sets
 * the Lato fonts and applies a non-default DesignController's style. onViewCreated then makes the
 * window background transparent.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A title, a message and one button, which reports WHICH_BUTTON to the callback. Without a
 * callback the button only closes the dialog; with one, closing is left to the callback.
 * Back and outside taps are ignored.
 */
abstract class DialogMessageBase extends DialogFragment {

    /**
     * The only code this dialog passes as which.
     */
    public static final int WHICH_BUTTON = 0;

    /**
     * Read when the button is tapped, so it can be set any time before that.
     */
    protected DialogFragmentCallback mDialogFragmentCallback;

    /**
     * The three getters run inside onCreateView, while the fragment is attached, so they can call
     * getString.
     */
    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract String getButtonText();

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        // Replaces any earlier callback; passing null restores the plain close-on-tap behaviour.
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; DialogFragment adds the view to its dialog
        // itself.
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogMessage);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogMessage);
        Button button = (Button) view.findViewById(R.id.buttonDialogMessage);

        textViewTitle.setText(getTitle());
        textViewMessage.setText(getMessage());
        button.setText(getButtonText());
        button.setOnClickListener(v -> {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, WHICH_BUTTON);
            } else {
                dismissAllowingStateLoss();
            }
        });

        // Fonts come from the activity's assets; requireActivity throws IllegalStateException if
        // the fragment is no longer attached.
        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(requireActivity().getAssets()));
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));
        button.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        DesignController designController = DesignController.getInstance(getActivity());
        // Only a non-default design restyles the background, both texts and the button.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleMainButton(button);
        }
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The window exists only when the fragment is shown as a dialog; clearing its background
        // lets the layout's own background show.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
