/*
 * Shows a frameless dialog with a message and an optional image button. The message is a plain
 * string or, when none is given, a spannable whose links become clickable. Taps on the message and
 * on the button both go to the registered DialogFragmentCallback with WHICH_BUTTON_TEXT or
 * WHICH_BUTTON_IMAGE, or dismiss the dialog when no callback is set. The dialog dismisses itself
 * in onPause.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogOneImageButton extends DialogFragment
{
  /**
   * Values passed as the which argument to the callback to tell which view was tapped.
   */
  public static final int WHICH_BUTTON_TEXT = 0;
  public static final int WHICH_BUTTON_IMAGE = 1;
  public static final String TAG = "DialogOneImageButton";

  private DialogFragmentCallback mDialogFragmentCallback;
  private ImageButton mImageButton;
  private TextView mTextViewMessage;

  private String mMessage;
  private SpannableStringBuilder mSpannableStringBuilder;
  private boolean mIsButtonVisible;

  /**
   * The string message takes priority over the spannable; when both are null the text view keeps
   * its layout text. A false aIsButtonVisible hides the image button.
   */
  public DialogOneImageButton(String aMessage, SpannableStringBuilder aSpannableStringBuilder, boolean aIsButtonVisible)
  {
    mMessage = aMessage;
    mSpannableStringBuilder = aSpannableStringBuilder;
    mIsButtonVisible = aIsButtonVisible;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // No frame, using the dialog style from resources.
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.dialog_one_imagebutton, container, false);

    mTextViewMessage = rootView.findViewById(R.id.textViewMessageDialogOneImageButton);
    mImageButton = rootView.findViewById(R.id.imageButtonPositiveDialogOneImageButton);

    Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
    mTextViewMessage.setTypeface(typefaceRegular);

    if(mMessage != null)
      mTextViewMessage.setText(mMessage);
    else
    {
      if(mSpannableStringBuilder != null)
      {
       mTextViewMessage.setText(mSpannableStringBuilder);
       // LinkMovementMethod lets clickable spans inside the text respond to taps.
       mTextViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }

      if(!mIsButtonVisible)
        mImageButton.setVisibility(View.GONE);

    // Weak reference so the click listeners don't keep the fragment alive; they do nothing once it
    // has been collected.
    WeakReference<DialogOneImageButton> weakReference = new WeakReference<>(this);

    mTextViewMessage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DialogOneImageButton dialogOneImageButton = weakReference.get();

        if(dialogOneImageButton == null)
          return;

        // With a callback set, the callback decides whether to dismiss; without one, a tap simply
        // closes the dialog.
        if(dialogOneImageButton.mDialogFragmentCallback != null)
          dialogOneImageButton.mDialogFragmentCallback.onClick(dialogOneImageButton, WHICH_BUTTON_TEXT);
        else
          dialogOneImageButton.dismiss();
      }
    });

    mImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DialogOneImageButton dialogOneImageButton = weakReference.get();

        if(dialogOneImageButton == null)
          return;

        if(dialogOneImageButton.mDialogFragmentCallback != null)
          dialogOneImageButton.mDialogFragmentCallback.onClick(dialogOneImageButton, WHICH_BUTTON_IMAGE);
        else
          dialogOneImageButton.dismiss();
      }
    });

    // Apply the screen background from the DesignController.
    DesignController designController = DesignController.getInstance(getActivity());

    if(designController != null && !(designController instanceof DefaultDesignController))
      designController.setScreenBackground((ViewGroup) rootView.findViewById(R.id.linearLayoutBackgroundDialogOtherDevice));

    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Drops the window title and makes the window background transparent so only the layout's
    // background shows.
    Window window = getDialog().getWindow();

    if(window != null)
    {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback)
  {
    mDialogFragmentCallback = aDialogFragmentCallback;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Closes the dialog whenever the fragment is paused, so it does not remain when the screen
    // returns.
    dismiss();
  }
}
