/*
 * Shows a non-cancelable dialog where the user enters and confirms a new admin password for the
 * recorder whose id is held in mNvrId, then sends it to the cloud API. onCreateView wires the
 * views and listeners, and each listener reaches the dialog and its activity through weak
 * references. The confirm button checks the password with isValid, then compares it with the
 * confirmation, clears both fields and calls changePassword. changePassword runs the request off
 * the UI thread behind a loading dialog and posts a success or error dialog back on the UI thread.
 * mNvrId is saved in onSaveInstanceState and read back in onCreateView, so a re-created dialog
 * targets the same recorder.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.NvrChangeAdminPassword;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogNvrChangePassword extends DialogFragment
{
  /**
   * Bundle key under which mNvrId is kept across re-creation.
   */
  private static final String NVR_ID = "nvrid";

  /**
   * Eye icons for the show/hide toggle; the toggle reads the current state by comparing the
   * button's drawable with mDrawablePasswordHidden, so these exact instances must be the ones set
   * on the button.
   */
  private Drawable mDrawablePasswordShown, mDrawablePasswordHidden;
  private EditText mEditTextPassword, mEditTextPasswordConfirm;
  private ImageButton mImageButtonClose, mImageButtonInfo, mImageButtonPassword;
  private Button mButtonPositive;
  private TextView mTextViewTitle, mTextViewError;

  /**
   * Recorder id sent with the change request; it stays 0 after the no-argument constructor until
   * onCreateView restores it from saved state.
   */
  private int mNvrId;

  /**
   * Takes the id of the recorder whose admin password will be changed.
   */
  public DialogNvrChangePassword(int aRecorderId)
  {
    mNvrId = aRecorderId;
  }

  /**
   * Used by the system when it re-creates the dialog; the id is then read back in onCreateView.
   */
  public DialogNvrChangePassword()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater aInflater, @Nullable ViewGroup aContainer, @Nullable Bundle aSavedInstanceState)
  {
    View rootView = aInflater.inflate(R.layout.dialog_nvrchangepassword, aContainer, false);

    mImageButtonClose = rootView.findViewById(R.id.buttonXDialogChangePassword);
    mTextViewTitle = rootView.findViewById(R.id.textViewMessageDialogChangePassword);
    mEditTextPassword = rootView.findViewById(R.id.editTextPasswordDialogChangePassword);
    mEditTextPasswordConfirm = rootView.findViewById(R.id.editTextConfirmDialogChangePassword);
    mImageButtonInfo = rootView.findViewById(R.id.imageButtonInfoPasswordDialogChangePassword);
    mImageButtonPassword = rootView.findViewById(R.id.imageButtonPasswordDialogChangePassword);
    mTextViewError = rootView.findViewById(R.id.textViewErrorDialogChangePassword);
    mButtonPositive = rootView.findViewById(R.id.buttonPositiveDialogChangePassword);

    FragmentActivity fragmentActivity = getActivity();
    Resources.Theme theme = fragmentActivity.getTheme();

    // Both fields start masked with asterisks and the toggle starts on the hidden icon, which is
    // the state the toggle listener expects to find.
    mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, theme);
    mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, theme);
    mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
    mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
    mEditTextPasswordConfirm.setTransformationMethod(new AsteriskTransformationMethod());

    // Restores the id for a dialog rebuilt by the system; on first creation the bundle is null and
    // the constructor's value stays.
    if(aSavedInstanceState != null)
      mNvrId = aSavedInstanceState.getInt(NVR_ID);

    // The listeners below hold only weak references, so they don't keep the activity or dialog
    // alive; each one checks the references and returns early if either has been collected.
    WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(fragmentActivity);
    WeakReference<DialogNvrChangePassword> weakReferenceDialog = new WeakReference<>(this);

    mEditTextPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s)
      {
        DialogNvrChangePassword dialogNvrChangePassword = weakReferenceDialog.get();

        if(dialogNvrChangePassword == null)
          return;

        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        // Grey button text for an empty field, green otherwise; this watcher looks only at the
        // password field, so the colour follows whichever field was edited last.
        if(s.length() == 0)
          dialogNvrChangePassword.mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_97_97_97, fragmentActivity.getTheme()));
        else
          dialogNvrChangePassword.mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.green_70_209_129, fragmentActivity.getTheme()));
      }
    });

    mEditTextPasswordConfirm.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s)
      {
        DialogNvrChangePassword dialogNvrChangePassword = weakReferenceDialog.get();

        if(dialogNvrChangePassword == null)
          return;

        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        // Same colouring rule as the password watcher, applied on edits to the confirmation field.
        if(s.length() == 0)
          dialogNvrChangePassword.mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_97_97_97, fragmentActivity.getTheme()));
        else
          dialogNvrChangePassword.mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.green_70_209_129, fragmentActivity.getTheme()));
      }
    });

    mImageButtonClose.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DialogNvrChangePassword dialogNvrChangePassword = weakReferenceDialog.get();

        if(dialogNvrChangePassword == null)
          return;

        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        // Hides the soft keyboard before dismissing, using the password field's window token to
        // identify the dialog window.
        InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null)
        {
          IBinder iBinder = dialogNvrChangePassword.mEditTextPassword.getWindowToken();
          imm.hideSoftInputFromWindow(iBinder, 0);
        }

        dialogNvrChangePassword.dismiss();
      }
    });

    mButtonPositive.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DialogNvrChangePassword dialogNvrChangePassword = weakReferenceDialog.get();

        if(dialogNvrChangePassword == null)
          return;

        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        String passwordString = dialogNvrChangePassword.mEditTextPassword.getText().toString();
        String passwordConfirmString = dialogNvrChangePassword.mEditTextPasswordConfirm.getText().toString();
        // isValid returns null for an acceptable password, which TextUtils.isEmpty treats as no
        // error, or the requirements message otherwise.
        String errorStringId = dialogNvrChangePassword.isValid(passwordString);

        // The format check runs before the match check, so a password that fails the rule reports
        // the requirements even when the two entries also differ; either failure returns and
        // leaves the fields as typed.
        if(!TextUtils.isEmpty(errorStringId))
        {
          dialogNvrChangePassword.mTextViewError.setText(errorStringId);
          dialogNvrChangePassword.mTextViewError.setVisibility(View.VISIBLE);
          return;
        }
        else if(!passwordString.equals(passwordConfirmString))
        {
          dialogNvrChangePassword.mTextViewError.setText(R.string.passwords_does_not_match);
          dialogNvrChangePassword.mTextViewError.setVisibility(View.VISIBLE);
          return;
        }
        else
          dialogNvrChangePassword.mTextViewError.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null)
        {
          IBinder iBinder = dialogNvrChangePassword.mEditTextPassword.getWindowToken();
          imm.hideSoftInputFromWindow(iBinder, 0);
        }

        // Both fields are cleared before sending so the typed password does not stay in the views;
        // passwordString still holds the value for the request.
        dialogNvrChangePassword.mEditTextPassword.setText(null);
        dialogNvrChangePassword.mEditTextPasswordConfirm.setText(null);
        dialogNvrChangePassword.changePassword(passwordString);
      }
    });

    mImageButtonInfo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        // Opens a separate info dialog with the NVR password text on the activity's fragment
        // manager.
        DialogInfoPassword dialogInfoPassword = new DialogInfoPassword();
        dialogInfoPassword.setMessage(fragmentActivity.getString(R.string.password_nvr_info));

        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        dialogInfoPassword.show(fragmentManager, null);
      }
    });

    mImageButtonPassword.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        if(fragmentActivity == null)
          return;

        DialogNvrChangePassword dialogNvrChangePassword = weakReferenceDialog.get();

        if(dialogNvrChangePassword == null)
          return;

        boolean toShowPassword = false;

        // The drawable tells the current state: the hidden icon means the fields are masked, so
        // this click reveals them.
        if(dialogNvrChangePassword.mImageButtonPassword.getDrawable().equals(dialogNvrChangePassword.mDrawablePasswordHidden))
        {
          dialogNvrChangePassword.mImageButtonPassword.setImageDrawable(dialogNvrChangePassword.mDrawablePasswordShown);
          dialogNvrChangePassword.mEditTextPassword.setTransformationMethod(null);
          dialogNvrChangePassword.mEditTextPasswordConfirm.setTransformationMethod(null);
          toShowPassword = true;
        }
        else
        {
          dialogNvrChangePassword.mImageButtonPassword.setImageDrawable(dialogNvrChangePassword.mDrawablePasswordHidden);
        }

        // Visible-password variation when revealing, password variation when hiding.
        int textVisibilityFlag = toShowPassword ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialogNvrChangePassword.mEditTextPassword.setInputType(textVisibilityFlag);
        dialogNvrChangePassword.mEditTextPasswordConfirm.setInputType(textVisibilityFlag);

        // Setting a password input type makes the platform install its own masking, so the
        // asterisk transformation is put back after setInputType.
        if(!toShowPassword)
        {
          dialogNvrChangePassword.mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
          dialogNvrChangePassword.mEditTextPasswordConfirm.setTransformationMethod(new AsteriskTransformationMethod());
        }

        // Re-applies the themed style to both fields after their input type changed, unless the
        // default design is active.
        DesignController designController = DesignController.getInstance(fragmentActivity);

        if(designController != null && !(designController instanceof DefaultDesignController))
        {
          designController.styleEditText(dialogNvrChangePassword.mEditTextPassword);
          designController.styleEditText(dialogNvrChangePassword.mEditTextPasswordConfirm);
        }

        // Puts the cursor at the end of each field after the changes above.
        dialogNvrChangePassword.mEditTextPassword.setSelection(dialogNvrChangePassword.mEditTextPassword.getText().length());
        dialogNvrChangePassword.mEditTextPasswordConfirm.setSelection(dialogNvrChangePassword.mEditTextPasswordConfirm.getText().length());
      }
    });

    Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
    Typeface typefaceSmall = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

    mTextViewTitle.setTypeface(typefaceRegular);
    mTextViewError.setTypeface(typefaceSmall);

    DesignController designController = DesignController.getInstance(fragmentActivity);

    // Themed colours and styles are applied only when a non-default design controller is active.
    if(!(designController instanceof DefaultDesignController))
    {
      designController.setIconColor(mImageButtonClose.getDrawable());
      designController.setGeneralTextColor(mTextViewTitle);
      designController.styleEditText(mEditTextPassword);
      designController.styleEditText(mEditTextPasswordConfirm);
      designController.styleMainButton(mButtonPositive);
    }

    return rootView;
  }

  @Override
  public void onViewCreated(@NonNull View aView, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(aView, savedInstanceState);

    // Drops the window title and makes the window background transparent so only the layout's own
    // background shows.
    Window window = getDialog().getWindow();

    if(window != null)
    {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // Back presses and outside touches won't close the dialog; the close button dismisses it.
    setCancelable(false);
  }

  @Override
  public void onSaveInstanceState(Bundle aOutState)
  {
    // Stores the recorder id so onCreateView can restore it after re-creation.
    aOutState.putInt(NVR_ID, mNvrId);
    super.onSaveInstanceState(aOutState);
  }

  /**
   * Returns null when the password fits the rule, otherwise the localized requirements message
   * shown in the error view.
   */
  private String isValid(String aPassword)
  {
    String errorStringId = null;

    // matches() needs the whole string to fit: 8 to 31 characters with at least one uppercase
    // letter, one lowercase letter and one digit; e.g. "Abcdefg1" passes, while "abcdefg1" fails
    // for lack of an uppercase letter.
    Pattern pattern = Pattern.compile("^(?=.*[A-Z]+)(?=.*[a-z]+)(?=.*[0-9]+)(?=.*[ @]?).{8,31}$");

    Matcher matcher = pattern.matcher(aPassword);

    if(!matcher.matches())
      errorStringId = getString(R.string.password_does_not_meet_requirements);

    return errorStringId;
  }

  /**
   * Sends the new password for mNvrId together with the signed-in user's API session data, showing
   * a loading dialog meanwhile.
   */
  private void changePassword(String aPassword)
  {
    FragmentActivity fragmentActivity = getActivity();
    DialogManager.getInstance().showLoadingDialog(fragmentActivity);

    // Copies the id into a final local so the background task uses the value current at the time
    // of the click.
    final int nvrId = mNvrId;
    WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(fragmentActivity);

    ICAPI.executeAsync(new Runnable()
    {
      @Override
      public void run()
      {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();

        ICAPI icapi = new ICAPI();
        // Runs on the background thread; the URL, token type, token, session id and site id all
        // come from the current user's stored session.
        NvrChangeAdminPassword nvrChangeAddAdminPassword = icapi.nvrChangeAdminPassword(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                                                                        rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()),
                                                                                        rgUser.getICAPISiteId(rgUser.getUserName()), nvrId, aPassword);

        FragmentActivity fragmentActivity = weakReferenceActivity.get();

        // If the activity is gone, returns without dismissing the loading dialog or showing a
        // result.
        if(fragmentActivity == null)
          return;

        // The loading dialog is dismissed before either outcome, and the result dialog is then
        // posted to the UI thread because this code runs on the background thread.
        DialogManager.getInstance().dismissDialogOnUiThread();

        if(ICAPI.isError(null, nvrChangeAddAdminPassword.getResponseState()))
        {
          fragmentActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // Checks the activity again since it may have gone between posting and running.
              FragmentActivity fragmentActivity = weakReferenceActivity.get();

              if(fragmentActivity == null)
                return;

              DialogUI.dialogErrorMessage(fragmentActivity, null, fragmentActivity.getString(R.string.password_nvr_error),
                                          null, fragmentActivity.getString(R.string.ok), fragmentActivity.getDrawable(R.drawable.wrong), null).show();
            }
          });
        }
        else
        {
          fragmentActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              FragmentActivity fragmentActivity = weakReferenceActivity.get();

              if(fragmentActivity == null)
                return;

              // Same message-dialog helper as the error branch, with the success text and a check
              // icon.
              DialogUI.dialogErrorMessage(fragmentActivity, null, fragmentActivity.getString(R.string.videoRecorder_internalpassword_change_successfully),
                                          null, fragmentActivity.getString(R.string.ok), fragmentActivity.getDrawable(R.drawable.check), null).show();
            }
          });
        }
      }
    });
  }
}
