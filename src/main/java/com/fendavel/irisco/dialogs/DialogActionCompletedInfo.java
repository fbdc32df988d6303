/*
 * Shows a frameless dialog with a message and an optional image button, and reports taps through a
 * DialogFragmentCallback or closes itself. onCreateView inflates the layout, fills the message and
 * image, and wires the message, image button and top-left button. Every tap and every cancel goes
 * through exitAction. exitAction forwards to the callback if one is set, and otherwise dismisses.
 * A non-default DesignController restyles the views, and the dialog always dismisses itself in
 * onPause.
 */
package com.fendavel.irisco.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * This class displays information about action completed
 */
public class DialogActionCompletedInfo extends DialogFragment {

    /**
     * Codes passed as the second argument of DialogFragmentCallback.onClick. A message tap sends
     * 0. The image button, the top-left button and a cancel all send 1, so the callback cannot
     * tell those three apart.
     */
    public static final int WHICH_BUTTON_TEXT = 0;
    public static final int WHICH_BUTTON_IMAGE = 1;

    public static final String TAG = "DialogActionCompletedInfo";

    /**
     * mMessage takes precedence over mSpannableStringBuilder. The spannable text is shown only
     * when mMessage is null. If both are null, the text view keeps its layout text.
     */
    private String mMessage;
    private SpannableStringBuilder mSpannableStringBuilder;

    private ImageButton mTopLeftButton;
    private ImageButton mImageButton;
    private TextView mTextViewMessage;
    /**
     * When false, only the image button is hidden (GONE). The top-left button stays visible and
     * still reports WHICH_BUTTON_IMAGE.
     */
    private boolean mIsButtonVisible;
    private DialogFragmentCallback mDialogFragmentCallback;
    /**
     * Applied only when greater than zero. Zero or a negative value leaves the layout's own image
     * on the button.
     */
    int mImageId;
    /**
     * The click listeners read the dialog through this reference and do nothing once it has been
     * cleared. It is created in the constructor, so it is final and never null.
     */
    final WeakReference<DialogActionCompletedInfo> weakDialog;

    public DialogActionCompletedInfo(int aImageId, String aMessage, SpannableStringBuilder aSpannableStringBuilder, boolean aIsButtonVisible) {
        super();

        mMessage = aMessage;
        mSpannableStringBuilder = aSpannableStringBuilder;
        mIsButtonVisible = aIsButtonVisible;
        mImageId = aImageId;
        weakDialog = new WeakReference<DialogActionCompletedInfo>(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run in onCreate, before the dialog is built, for the no-frame style and
        // theme to take effect.
        setStyle(STYLE_NO_FRAME, R.style.DialogChangePassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_action_complete_info, container, false);

        mTextViewMessage = rootView.findViewById(R.id.textViewMessageActionComplete);
        mImageButton = rootView.findViewById(R.id.imageButtonActionComplete);
        // For example, with mImageId 0 no drawable is loaded and the button shows its layout
        // image. Tinting later applies to whichever drawable is in place at that point.
        if (mImageId > 0) {
            Drawable d = getActivity().getDrawable(this.mImageId);
            mImageButton.setImageDrawable(d);
        }
        mTopLeftButton = rootView.findViewById(R.id.topLeftButton);

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        mTextViewMessage.setTypeface(typefaceLatoRegular);

        if (mMessage != null) {
            mTextViewMessage.setText(mMessage);
        } else if (mSpannableStringBuilder != null) {
            mTextViewMessage.setText(mSpannableStringBuilder);
            // LinkMovementMethod makes any ClickableSpan in the spannable text react to taps. The
            // plain String branch does not need it.
            mTextViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (!mIsButtonVisible) {
            mImageButton.setVisibility(View.GONE);
        }

        mTextViewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogActionCompletedInfo dialog = weakDialog.get();
                if (dialog == null) {
                    return;
                }
                exitAction(dialog, DialogActionCompletedInfo.WHICH_BUTTON_TEXT);
            }
        });

        mImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                DialogActionCompletedInfo dialog = weakDialog.get();
                if (dialog == null) {
                    return;
                }
                exitAction(dialog, DialogActionCompletedInfo.WHICH_BUTTON_IMAGE);
            }
        });

        // The top-left button reports the same code as the image button, so both lead to the same
        // callback branch.
        mTopLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogActionCompletedInfo dialog = weakDialog.get();
                if (dialog == null) {
                    return;
                }
                exitAction(dialog, DialogActionCompletedInfo.WHICH_BUTTON_IMAGE);
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // Only a non-default controller restyles the background, icon tints and text colour;
        // otherwise the layout's styling stays. The icon tint runs after the image drawable was
        // replaced at the top, so the new drawable is the one tinted.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            LinearLayout linearLayoutBackground = rootView.findViewById(R.id.linearLayoutBackgroundDialogActionCompleteInfo);
            designController.setScreenBackground(linearLayoutBackground);

            designController.setIconColor(mTopLeftButton.getDrawable());
            designController.setIconColor(mImageButton.getDrawable());

            designController.setGeneralTextColor(mTextViewMessage);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after the dialog exists, so getDialog returns it here. A null window
        // leaves the default title and background.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    public void setDialogFragmentCallback(DialogFragmentCallback aCallback) {
        mDialogFragmentCallback = aCallback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel, such as back or an outside touch, is reported as the image code. With a
        // callback set, exitAction itself does not call dismiss.
        exitAction(this, WHICH_BUTTON_IMAGE);
    }

    /**
     * Does not dismiss when a callback is set; the callback decides whether to close aDialog.
     * Without a callback it dismisses this fragment.
     */
    private void exitAction(DialogActionCompletedInfo aDialog, int aWhich) {
        if (mDialogFragmentCallback != null) {
            mDialogFragmentCallback.onClick(aDialog, aWhich);
        } else {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing on every pause means the dialog never survives the screen going to the
        // background.
        dismiss();
    }

}
