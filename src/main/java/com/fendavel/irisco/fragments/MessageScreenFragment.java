/*
 * Template for full-screen message pages. onCreateView inflates one layout, asks the subclass for
 * the title, message and button texts, and routes both button clicks to the subclass hooks.
 * setText shows or hides each view by whether its text is null. Lato typefaces, a hidden action
 * bar and the design controller's styling are applied last.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A full screen with a title, a message and up to two buttons, for the screens that only tell
 * the user something and offer a way on. A subclass gives the texts and what the buttons do; a
 * null text hides its view.
 */
abstract class MessageScreenFragment extends RiscoFragmentBase {

    /**
     * Protected so subclasses can change the views after onCreateView; they are null before it
     * runs.
     */
    protected TextView mTextViewTitle;
    protected TextView mTextViewMessage;
    protected Button mButtonPrimary;
    protected Button mButtonSecondary;

    protected abstract String getTitleText();

    protected abstract String getMessageText();

    protected abstract String getPrimaryButtonText();

    protected abstract void onPrimaryButton();

    /**
     * The secondary button is optional: the default null text hides it, and its default handler
     * does nothing.
     */
    protected String getSecondaryButtonText() {
        return null;
    }

    protected void onSecondaryButton() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_screen, container, false);
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleMessageScreen);
        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessageMessageScreen);
        mButtonPrimary = (Button) view.findViewById(R.id.buttonPrimaryMessageScreen);
        mButtonSecondary = (Button) view.findViewById(R.id.buttonSecondaryMessageScreen);

        // The text getters run during onCreateView, when the fragment is attached, so they can use
        // getString.
        setText(mTextViewTitle, getTitleText());
        setText(mTextViewMessage, getMessageText());
        setText(mButtonPrimary, getPrimaryButtonText());
        setText(mButtonSecondary, getSecondaryButtonText());
        mButtonPrimary.setOnClickListener(v -> onPrimaryButton());
        // Listeners are set even on hidden buttons; a gone button cannot be tapped.
        mButtonSecondary.setOnClickListener(v -> onSecondaryButton());

        mTextViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(requireActivity().getAssets()));
        mTextViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        // This is the activity's framework action bar; when the activity has none, nothing is
        // hidden.
        ActionBar actionBar = requireActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        DesignController designController = DesignController.getInstance(getActivity());
        // Styling is skipped for the default design, which leaves the layout's own look.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewMessage);
            designController.styleMainButton(mButtonPrimary);
            designController.styleMainButton(mButtonSecondary);
        }
        return view;
    }

    private static void setText(TextView textView, String text) {
        // An empty string still shows the view; only null hides it.
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        textView.setText(text);
    }
}
