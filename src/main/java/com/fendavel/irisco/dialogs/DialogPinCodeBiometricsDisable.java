/*
 * Shows a PIN prompt with the biometrics-disable layout, checks the typed PIN against the PIN held
 * by RGSystem, and reports the outcome to two optional listeners. The Positive button and the
 * keyboard Done action run the same check. A match clears the site's attempt count, records the
 * entry time, dismisses the dialog and calls onCorrectPINCodeEntered. A miss adds an attempt and
 * then either shows an error or, at DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS, clicks the X button,
 * which is also how the 45-second timer armed in onResume cancels. onPause reports a cancel unless
 * mHasBeenConsumed is set, then stops the timer and dismisses the dialog.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.lang.ref.WeakReference;

public class DialogPinCodeBiometricsDisable extends DialogPinCode {

    @Nullable
    private TextView mTextViewError;

    @Nullable
    protected DialogFragmentCallback mDialogFragmentCallback;

    @Nullable
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;
    private ImageButton mButtonX;

    /**
     * Set to true by the X button, the Positive button and the Done action, and never set back to
     * false in this class. Once it is true, onPause stops reporting a cancel, so a wrong PIN also
     * counts as consumed.
     */
    protected boolean mHasBeenConsumed;

    /**
     * Key under which DialogSiteLocked counts wrong PIN attempts and keeps the lock state;
     * assigned through setSiteId.
     */
    protected String mSiteId;

    private EditText mEditTextPinCode;

    private TextView textViewMessage;

    private TextView mSubtext;

    private CancellationSignal mCancellationSignal;

    /**
     * Main-looper handler that runs mRunnableClose when the timeout ends. It is created on the
     * first onResume and reused on later ones.
     */
    @Nullable
    private Handler mHandlerClose;

    /**
     * Kept in a field so that onResume and onPause can remove the pending timeout before reposting
     * it or when leaving.
     */
    @Nullable
    private Runnable mRunnableClose;

    public DialogPinCodeBiometricsDisable(String siteId) {
        super(siteId);
    }

    @NonNull
    public static DialogPinCodeBiometricsDisable newINSTANCE(String siteId) {
        return new DialogPinCodeBiometricsDisable(siteId);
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
        // Inflated with attachToRoot false because the DialogFragment places the returned view
        // itself.
        view = inflater.inflate(R.layout.dialog_pincode_biometric_disable, container, false);
        mButtonX = view.findViewById(R.id.buttonXDialogPinCodeBiometricsDisable);
        textViewMessage = view.findViewById(R.id.textViewMessageDialogPinCodeBiometricsDisable);

        mEditTextPinCode = view.findViewById(R.id.editTextDialogBiometricsPinCode);
        mTextViewError = view.findViewById(R.id.textViewErrorDialogPinCodeBiometricsDisable);
        Button buttonPositive = view.findViewById(R.id.buttonPositiveDialogPinCodeBiometricsDisable);

        // The fragment is expected to be attached here, since the activity's assets are needed to
        // load the typeface.
        @NonNull FragmentActivity activity = this.getActivity();

        @NonNull Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        textViewMessage.setTypeface(typeface);
        mEditTextPinCode.setTypeface(typeface);
        buttonPositive.setTypeface(typeface);

        // The listeners hold only weak references, so a pending click or key event does not keep
        // the dialog or activity alive. If either has been collected, the handler returns without
        // doing anything.
        final WeakReference<DialogPinCodeBiometricsDisable> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @Nullable DialogPinCodeBiometricsDisable dialogPinCodeDisable = weakThis.get();
                if (dialogPinCodeDisable == null) {
                    return;
                }
                // Marked as consumed before dismiss(), so that the onPause which dismissal can
                // trigger does not report a second cancel.
                dialogPinCodeDisable.mHasBeenConsumed = true;
                dialogPinCodeDisable.dismiss();
                // The same handler serves the user's tap, the timeout runnable and the
                // too-many-attempts branch. In every case the callback gets WHICH_CANCEL and the
                // listener gets onPINCodeCancel.
                if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                    dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, DialogPinCodeDisable.WHICH_CANCEL);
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
                final DialogPinCodeBiometricsDisable dialogPinCodeDisable = weakThis.get();
                if (dialogPinCodeDisable == null) {
                    return;
                }
                // The callback receives WHICH_POSITIVE before the PIN is checked, so it fires for
                // wrong PINs as well. Validation and attempt counting run only when a listener is
                // set.
                dialogPinCodeDisable.mHasBeenConsumed = true;
                if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                    dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, DialogPinCodeDisable.WHICH_POSITIVE);
                }
                if (dialogPinCodeDisable.mOnPinCodeEnterListener != null) {
                    boolean isPinCodeValid = DialogPinCodeBiometricsDisable.isPinCodeValid(dialogPinCodeDisable.mEditTextPinCode.getText().toString());
                    if (isPinCodeValid) {
                        // On a match the site's attempt counter is cleared and the entry time is
                        // recorded before the dialog closes and the listener is told.
                        DialogSiteLocked.clearPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        dialogPinCodeDisable.dismiss();
                        dialogPinCodeDisable.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    } else {
                        // The count is read back after the increment, so the miss that reaches the
                        // limit is itself the one that closes the dialog; earlier misses only show
                        // the error.
                        DialogSiteLocked.addPinCodeAttempt(activity, dialogPinCodeDisable.mSiteId);
                        long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, dialogPinCodeDisable.mSiteId);
                        // too many wrong attempts: close the dialog
                        if (pinCodeAttempts >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
                            dialogPinCodeDisable.mButtonX.callOnClick();
                        } else {
                            dialogPinCodeDisable.setError(true, dialogPinCodeDisable.getString(R.string.wrong_pin));
                        }
                    }
                }
            }
        });
        mEditTextPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Mirrors the Positive button for the keyboard's Done action; other action ids
                // fall through to return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    @Nullable FragmentActivity activity = weakActivity.get();
                    if (activity == null) {
                        return false;
                    }
                    final DialogPinCodeBiometricsDisable dialogPinCodeDisable = weakThis.get();
                    if (dialogPinCodeDisable == null) {
                        return false;
                    }
                    dialogPinCodeDisable.mHasBeenConsumed = true;
                    if (dialogPinCodeDisable.mDialogFragmentCallback != null) {
                        dialogPinCodeDisable.mDialogFragmentCallback.onClick(dialogPinCodeDisable, DialogPinCodeDisable.WHICH_POSITIVE);
                    }
                    if (dialogPinCodeDisable.mOnPinCodeEnterListener != null) {
                        boolean isPinCodeValid = DialogPinCodeBiometricsDisable.isPinCodeValid(dialogPinCodeDisable.mEditTextPinCode.getText().toString());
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
                                dialogPinCodeDisable.setError(true, dialogPinCodeDisable.getString(R.string.wrong_pin));
                            }
                        }
                    }
                }
                // Returning false leaves the action unhandled, so the keyboard's default Done
                // behaviour still runs.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the title bar and makes the window transparent, so that only the inflated layout
        // is visible.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches do not close the dialog. The only exits are X, a
        // correct PIN, the timeout, the attempt limit and onPause.
        setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        @Nullable FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        // If the limit has been reached and DialogSiteLocked reports the site as locked, the
        // prompt is swapped for the lock dialog instead of arming the timer.
        long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, mSiteId);
        if ((pinCodeAttempts >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
            DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
            this.dismiss();
            dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
            return;
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        final WeakReference<DialogPinCodeBiometricsDisable> weakThis = new WeakReference<>(this);

        // Removing any earlier runnable before posting a new one keeps at most one timeout
        // pending, even across several resumes.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                if (weakThis != null) {
                    @Nullable DialogPinCodeBiometricsDisable dialogPinCodeBiometricsDisable = weakThis.get();
                    if (dialogPinCodeBiometricsDisable == null) {
                        return;
                    }
                    if (dialogPinCodeBiometricsDisable.mButtonX != null) {
                        dialogPinCodeBiometricsDisable.mButtonX.callOnClick();
                    }
                }
            }
        };
        // Each resume restarts the full PINCODE_TIMEOUT (45000 ms, 45 s). When it ends, the X
        // button is clicked, which takes the cancel path.
        mHandlerClose.postDelayed(mRunnableClose, DialogPinCodeDisable.PINCODE_TIMEOUT);

        if (mEditTextPinCode != null) {
            // Posted to the view's queue so that focus and the soft keyboard are requested after
            // the view is attached.
            mEditTextPinCode.post(() -> {
                @Nullable FragmentActivity activity1 = weakActivity.get();
                if (activity1 == null) {
                    return;
                }

                mEditTextPinCode.requestFocus();

                @Nullable InputMethodManager inputMethodManager = (InputMethodManager) activity1.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(mEditTextPinCode, 0);
                }
            });
        }
    }

    @Override
    public void setDialogFragmentCallback(@Nullable DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void setOnPinCodeEnterListener(@Nullable OnPINCodeEnterListener onPINCodeEnabledListener) {
        mOnPinCodeEnterListener = onPINCodeEnabledListener;
    }

    /**
     * Returns the raw field text without trimming; mEditTextPinCode must already have been set by
     * onCreateView.
     */
    @Override
    public String getPinCode() {
        return mEditTextPinCode.getText().toString();
    }

    /**
     * With visible false the error view is hidden. With a null message the view is shown, and its
     * previous error text, if any, stays.
     */
    @Override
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
     * Returns false for null input; otherwise it is an exact, case-sensitive comparison with
     * RGSystem's stored PIN, so "1234 " does not match "1234".
     */
    public static boolean isPinCodeValid(String pinCode) {
        if (pinCode == null) {
            return false;
        }
        String validPINCode = RGSystem.getInstance().getPinCode();
        return pinCode.equals(validPINCode);
    }

    /**
     * Leaving the dialog unanswered counts as a cancel: if nothing set mHasBeenConsumed, both the
     * callback and the listener are told.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!mHasBeenConsumed && mDialogFragmentCallback != null) {
            mDialogFragmentCallback.onClick(this, DialogPinCodeDisable.WHICH_CANCEL);
        }
        if (!mHasBeenConsumed && mOnPinCodeEnterListener != null) {
            mOnPinCodeEnterListener.onPINCodeCancel();
        }

        // Stops the pending timeout so that it cannot click X after the dialog has gone.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        // The dialog never survives a pause; a fresh instance has to be shown to prompt again.
        this.dismiss();
    }

    @Override
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }
}
