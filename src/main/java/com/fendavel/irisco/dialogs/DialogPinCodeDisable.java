/*
 * Shows a PIN prompt for a site, checks the typed PIN against the PIN held by RGSystem, and
 * reports the outcome through DialogFragmentCallback and OnPINCodeEnterListener. The Positive
 * button and the keyboard Done action run the same check, while wrong attempts are counted per
 * site through DialogSiteLocked. A miss below the limit also resets RGSystem's last PIN entry
 * time. Reaching the limit, or the 45-second timer armed in onResume, clicks the X button, which
 * dismisses the dialog and reports a cancel. When a non-default DesignController is active,
 * onCreateView restyles the views and colours the site name. The public constants here are also
 * used by the biometrics variant.
 */
package com.fendavel.irisco.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogPinCodeDisable extends DialogFragment {

    /**
     * Value passed as the which argument of DialogFragmentCallback.onClick when the Positive
     * button or Done is used, including before the PIN is validated.
     */
    public static final int WHICH_POSITIVE = 0;

    /**
     * Value passed as the which argument when the dialog is closed by X, by the timeout, by the
     * attempt limit or by an unanswered pause.
     */
    public static final int WHICH_CANCEL = 1;

    public static final int INVALID_PIN_CODE = 2;

    /**
     * Timeout in milliseconds (45 s) after which onResume's runnable closes the prompt through the
     * X button; the biometrics dialog reuses it.
     */
    public static final int PINCODE_TIMEOUT = 45000;

    private ImageButton mButtonX;

    private TextView mTextViewError;

    @Nullable
    protected DialogFragmentCallback mDialogFragmentCallback;

    @Nullable
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;

    /**
     * Becomes true on any X, Positive or Done action and is never cleared in this class; once it
     * is set, onPause skips the cancel notifications.
     */
    protected boolean mHasBeenConsumed;

    /**
     * Identifies the site whose wrong-attempt count and lock state DialogSiteLocked reads and
     * writes.
     */
    protected String mSiteId;

    private EditText mEditTextPinCode;

    /**
     * Main-looper handler created on the first onResume and reused afterwards to post and remove
     * the timeout.
     */
    @Nullable
    private Handler mHandlerClose;

    @Nullable
    private Runnable mRunnableClose;

    /**
     * Static, so it is shared by every instance; each call to newINSTANCE(Site) overwrites it with
     * that site's name.
     */
    public static String siteNameTemp;

    public DialogPinCodeDisable(String siteId) {
        mSiteId = siteId;
    }

    @NonNull
    public static DialogPinCodeDisable newINSTANCE(String siteId) {
        return new DialogPinCodeDisable(siteId);
    }

    /**
     * Stores the site's name in siteNameTemp and keys the dialog by the site id as text; for
     * example, an id of 12 becomes "12".
     */
    @NonNull
    public static DialogPinCodeDisable newINSTANCE(Site siteObject) {
        siteNameTemp = siteObject.getName();
        return new DialogPinCodeDisable(String.valueOf(siteObject.getId()));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @NonNull View view;
        // Inflated without attaching, because the DialogFragment adds the returned view to its own
        // window.
        view = inflater.inflate(R.layout.dialog_pincode_disable, container, false);
        @NonNull TextView siteNameTextView = view.findViewById(R.id.siteName);
        mButtonX = view.findViewById(R.id.buttonXDialogPinCode);
        TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogPinCode);
        mEditTextPinCode = view.findViewById(R.id.editTextDialogPinCode);
        mTextViewError = view.findViewById(R.id.textViewErrorDialogPinCode);
        Button buttonPositive = view.findViewById(R.id.buttonPositiveDialogPinCode);

        @NonNull FragmentActivity activity = this.getActivity();

        @NonNull Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        textViewMessage.setTypeface(typeface);
        mEditTextPinCode.setTypeface(typeface);
        buttonPositive.setTypeface(typeface);

        // Weak references let the listeners return quietly once the dialog or activity has been
        // collected, rather than holding them in memory.
        final WeakReference<DialogPinCodeDisable> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @Nullable DialogPinCodeDisable dialogPinCodeDisable = weakThis.get();

                if (dialogPinCodeDisable == null) {
                    return;
                }

                // Set before dismiss() so that the onPause caused by dismissal does not send a
                // second cancel notification.
                dialogPinCodeDisable.mHasBeenConsumed = true;
                dialogPinCodeDisable.dismiss();
                // This handler is the shared close path: the timeout runnable and the
                // too-many-attempts branch both reach it through callOnClick.
                if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                    dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, WHICH_CANCEL);
                }
                if (dialogPinCodeDisable.mOnPinCodeEnterListener != null) {
                    dialogPinCodeDisable.mOnPinCodeEnterListener.onPINCodeCancel();
                }
            }
        });
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @Nullable FragmentActivity activity = weakActivity.get();

                if (activity == null) {
                    return;
                }

                final DialogPinCodeDisable dialogPinCodeDisable = weakThis.get();

                if (dialogPinCodeDisable == null) {
                    return;
                }
                // The callback gets WHICH_POSITIVE whether the PIN turns out right or wrong. Only
                // when a listener is set is the PIN checked and the attempt counted.
                dialogPinCodeDisable.mHasBeenConsumed = true;
                if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                    dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, WHICH_POSITIVE);
                }
                if (dialogPinCodeDisable.mOnPinCodeEnterListener != null) {
                    boolean isPinCodeValid = DialogPinCodeDisable.isPinCodeValid(dialogPinCodeDisable.mEditTextPinCode.getText().toString());
                    if (isPinCodeValid) {
                        // A match clears this site's attempt count and records the entry time in
                        // RGSystem before dismissing and notifying the listener.
                        DialogSiteLocked.clearPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        dialogPinCodeDisable.dismiss();
                        dialogPinCodeDisable.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    } else {
                        DialogSiteLocked.addPinCodeAttempt(activity, dialogPinCodeDisable.mSiteId);
                        // The count is read after the increment, so the wrong entry that reaches
                        // MAX_PIN_CODE_ATTEMPTS closes the dialog itself.
                        long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                        // too many wrong attempts: close the dialog
                        if (pinCodeAttempts >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
                            dialogPinCodeDisable.mButtonX.callOnClick();
                        } else {
                            // A miss below the limit also resets RGSystem's last PIN entry time
                            // before the wrong-PIN error is shown.
                            RGSystem.getInstance().resetLastPinCodeEnterTime();
                            dialogPinCodeDisable.setError(true, dialogPinCodeDisable.getString(R.string.wrong_pin));
                        }
                    }
                }
            }
        });
        mEditTextPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same flow as the Positive button, triggered by the keyboard's Done action; other
                // action ids only return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    @Nullable FragmentActivity activity = weakActivity.get();
                    if (activity == null) {
                        return false;
                    }
                    final DialogPinCodeDisable dialogPinCodeDisable = weakThis.get();
                    if (dialogPinCodeDisable == null) {
                        return false;
                    }
                    dialogPinCodeDisable.mHasBeenConsumed = true;
                    if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                        dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, WHICH_POSITIVE);
                    }
                    if (dialogPinCodeDisable.mOnPinCodeEnterListener != null) {
                        boolean isPinCodeValid = DialogPinCodeDisable.isPinCodeValid(dialogPinCodeDisable.mEditTextPinCode.getText().toString());
                        if (isPinCodeValid) {
                            DialogSiteLocked.clearPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                            RGSystem.getInstance().updatePINCodeEnterTime();
                            dialogPinCodeDisable.dismiss();
                            dialogPinCodeDisable.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                        } else {
                            DialogSiteLocked.addPinCodeAttempt(activity, dialogPinCodeDisable.mSiteId);
                            long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                            if (pinCodeAttempts >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
                                dialogPinCodeDisable.mButtonX.callOnClick();
                            } else {
                                RGSystem.getInstance().resetLastPinCodeEnterTime();
                                dialogPinCodeDisable.setError(true, dialogPinCodeDisable.getString(R.string.wrong_pin));
                            }
                        }
                    }
                }
                // Returning false leaves the action unhandled, so the keyboard's own Done handling
                // still runs.
                return false;
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // Styling is applied only for a non-default design controller; otherwise the layout keeps
        // its own colours.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ViewGroup relativeLayoutLayoutContainer = view.findViewById(R.id.linearLayoutBackgroundDialogPinCode);
            ImageView imageView = view.findViewById(R.id.imageViewIconDialogPinCode);
            designController.setScreenBackground(relativeLayoutLayoutContainer);
            designController.styleMainButton(buttonPositive);
            designController.setIconColor(imageView.getBackground());
            designController.styleEditText(mEditTextPinCode);
            designController.setGeneralTextColor(textViewMessage);

            // A value of -1 means no icon colour is configured, in which case the site name falls
            // back to the green colour resource.
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                siteNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.green_70_209_129));
            } else {
                @NonNull RGColorMap rgColorMap = RGColorMap.getInstance();
                ComplexColor mainButtonColor = rgColorMap.getColor("mainButtonColor");
                int mainButtonColorValue = DesignController.getColor("mainButtonColor", -1);
                // When the stored main button colour equals this one fixed value, the site name
                // takes the main button font colour; any other main button colour is used directly
                // for the site name.
                if (mainButtonColor != null && mainButtonColor.getHexColor() == 0xff263646) {
                    int mainButtonFontColorValue = DesignController.getColor("mainButtonFontColor", -1);
                    siteNameTextView.setTextColor(mainButtonFontColorValue);
                } else {
                    siteNameTextView.setTextColor(mainButtonColorValue);
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops the title bar and makes the window background transparent, so only the layout's
        // own background shows.
        Window window = getDialog().getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches cannot close the prompt, leaving only X, a correct PIN,
        // the timeout, the attempt limit and onPause.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        @Nullable FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        // An already locked site that has reached the attempt limit gets DialogSiteLocked in place
        // of the prompt. This dialog is dismissed first, then the lock dialog is shown and no
        // timer is armed.
        long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, mSiteId);
        if ((pinCodeAttempts >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
            DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
            this.dismiss();
            dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
            return;
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        final WeakReference<DialogPinCodeDisable> weakThis = new WeakReference<>(this);

        // Any earlier timeout is removed before a new one is posted, so repeated resumes leave a
        // single pending runnable.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                if (weakThis != null) {
                    @Nullable DialogPinCodeDisable dialogPinCodeDisable = weakThis.get();
                    if (dialogPinCodeDisable == null) {
                        return;
                    }
                    if (dialogPinCodeDisable.mButtonX != null) {
                        dialogPinCodeDisable.mButtonX.callOnClick();
                    }
                }
            }
        };
        // Restarts the full 45000 ms countdown on every resume; when it ends, X is clicked and the
        // cancel path runs.
        mHandlerClose.postDelayed(mRunnableClose, PINCODE_TIMEOUT);

        if (mEditTextPinCode != null) {
            // Posted so that focus and the soft keyboard are requested once the field is attached
            // and laid out.
            mEditTextPinCode.post(new Runnable() {
                @Override
                public void run() {
                    @Nullable FragmentActivity activity = weakActivity.get();
                    if (activity == null) {
                        return;
                    }

                    mEditTextPinCode.requestFocus();

                    @Nullable InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(mEditTextPinCode, 0);
                    }

                }
            });
        }
    }

    public void setDialogFragmentCallback(@Nullable DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    public void setOnPinCodeEnterListener(@Nullable OnPINCodeEnterListener onPINCodeEnabledListener) {
        mOnPinCodeEnterListener = onPINCodeEnabledListener;
    }

    /**
     * Returns the field's raw text and relies on onCreateView having already set mEditTextPinCode.
     */
    public String getPinCode() {
        return mEditTextPinCode.getText().toString();
    }

    /**
     * Passing false hides the error view. Passing true with a null message shows the view and
     * leaves whatever error was set before.
     */
    public void setError(boolean visible, @Nullable String errorMessage) {
        if (visible) {
            mTextViewError.setVisibility(View.VISIBLE);
            if (errorMessage != null) {
                mTextViewError.setError(errorMessage);
            }
        } else {
            mTextViewError.setVisibility(View.GONE);
        }
    }

    /**
     * Null input is rejected; otherwise the text must equal RGSystem's stored PIN exactly, with no
     * trimming and with case respected.
     */
    public static boolean isPinCodeValid(String pinCode) {
        if (pinCode == null) {
            return false;
        }
        String validPINCode = RGSystem.getInstance().getPinCode();
        return pinCode.equals(validPINCode);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pause before any button or Done action counts as a cancel for both the callback and
        // the listener.
        if (!mHasBeenConsumed && mDialogFragmentCallback != null) {
            mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
        }
        if (!mHasBeenConsumed && mOnPinCodeEnterListener != null) {
            mOnPinCodeEnterListener.onPINCodeCancel();
        }

        // Stops the timeout so that it cannot click X after the dialog is gone.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        // The prompt is always dismissed on pause; prompting again needs a new dialog.
        this.dismiss();
    }

    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }
}
