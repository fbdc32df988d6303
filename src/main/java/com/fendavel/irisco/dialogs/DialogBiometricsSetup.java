/*
 * Asks for a PIN and checks it against the cloud before saving it for biometric use, as a
 * DialogPinCode subclass. The positive button starts checkPinCode on a background FutureTask and
 * shows a loading dialog. A single-thread executor waits on the future and hands the result to the
 * UI thread. On success, onPinCodeResult stores the PIN per site and a flag per user, sets the
 * system PIN, and notifies the callback with 0 and the listener. On failure it counts an attempt
 * and either shows a wrong-PIN error or, once the site is locked, closes everything and shows
 * DialogSiteLocked.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.fragments.SettingsFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class displays Biometrics Setup
 */
public class DialogBiometricsSetup extends DialogPinCode {

    /**
     * saveFoggyData uses this one key for both the per-site PIN and the per-user flag. The third
     * argument, a site id or a user name, keeps the two entries apart.
     */
    public static final String PREF_PINCODE = "prefpincode";
    public static final String PREF_PINCODE_GLOBAL = "prefpincode";
    /**
     * Stops this instance from opening DialogSiteLocked more than once. Both full constructors
     * reset it to false.
     */
    AtomicBoolean isSiteLock = new AtomicBoolean(false);
    /**
     * A parent PIN dialog that is dismissed along with this one on success or lockout. It is null
     * when the settings constructor is used.
     */
    DialogPinCode mDialogPinCode;

    private TextView mTextViewError;
    private EditText mEditText;
    private Button mButtonPositive;
    private Biometrics mBiometrics;

    private String mLabel;
    private Drawable mDrawableIcon;
    private String mSiteId;
    /**
     * A single thread, so queued PIN checks wait on their futures one at a time, without blocking
     * the UI thread.
     */
    private ExecutorService mExecutorService;

    /**
     * Kept here because the setter overrides below store listeners in this class rather than in
     * the parent.
     */
    private DialogFragmentCallback mDialogFragmentCallback;
    private OnPINCodeEnterListener mOnPinCodeEnterListener;


    /**
     * Passes the site id to DialogPinCode and creates the executor that later waits for check
     * results.
     */
    public DialogBiometricsSetup(String aSiteId) {
        super(aSiteId);
        mSiteId = aSiteId;
        mExecutorService = Executors.newSingleThreadExecutor();

    }

    /**
     * Leaves mDialogPinCode null, so success and lockout have no parent dialog to dismiss.
     */
    public DialogBiometricsSetup(SettingsFragment aSettingsFragment, String aSiteId, String aLabel, Drawable aDrawableIcon) {
        this(aSiteId);
        mLabel = aLabel;
        mDrawableIcon = aDrawableIcon;
        mDialogPinCode = null;
        isSiteLock.set(false);
    }

    public DialogBiometricsSetup(DialogPinCode aDialog, String aSiteId, String aLabel, Drawable aDrawableIcon) {
        this(aSiteId);
        mLabel = aLabel;
        mDrawableIcon = aDrawableIcon;
        mDialogPinCode = aDialog;
        isSiteLock.set(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_biometrics_setup, container, false);

        final ImageButton imageButtonBack = rootView.findViewById(R.id.imageButtonBackBiometricsSetup);
        ImageView imageViewIcon = rootView.findViewById(R.id.imageViewIconBiometricsSetup);
        TextView textViewMessage = rootView.findViewById(R.id.textViewMessageBiometricsSetup);
        TextView textViewMessage2 = rootView.findViewById(R.id.textViewMessage2BiometricsSetup);
        TextView textViewMessage3 = rootView.findViewById(R.id.textViewMessage3BiometricsSetup);
        mEditText = rootView.findViewById(R.id.editTextBiometricsSetup);
        mTextViewError = rootView.findViewById(R.id.textViewErrorBiometricsSetup);
        mButtonPositive = rootView.findViewById(R.id.buttonPositiveBiometricsSetup);

        FragmentActivity activity = getActivity();
        final WeakReference<FragmentActivity> weakFragmentActivity = new WeakReference<>(activity);
        final WeakReference<DialogBiometricsSetup> weakReference = new WeakReference<>(this);

        mBiometrics = new Biometrics(activity);
        // onDestroy shuts the executor down, and a shut-down executor rejects new tasks. If this
        // instance builds its view again, a fresh executor is created first.
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }


        if (mLabel != null) {
            textViewMessage.setText(mLabel);
        }
        if (mDrawableIcon != null) {
            imageViewIcon.setBackground(mDrawableIcon);
        }

        Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        textViewMessage.setTypeface(typefaceLatoBold);
        textViewMessage2.setTypeface(typefaceLatoRegular);
        textViewMessage3.setTypeface(typefaceLatoRegular);
        mEditText.setTypeface(typefaceLatoRegular);
        mTextViewError.setTypeface(typefaceLatoRegular);
        mButtonPositive.setTypeface(typefaceLatoRegular);

        DesignController designController = DesignController.getInstance(activity);
        // A non-default controller restyles the background, icons, texts, input field and main
        // button; otherwise the layout styling stays.
        if (designController != null & !(designController instanceof DefaultDesignController)) {
            ViewGroup linearLayout = rootView.findViewById(R.id.linearLayoutBackgroundDialogBiometricsSetup);
            designController.setScreenBackground(linearLayout);

            designController.setIconColor(imageButtonBack.getDrawable());
            designController.setImageColor(imageViewIcon);

            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textViewMessage2);
            designController.setGeneralTextColor(textViewMessage3);

            designController.styleEditText(mEditText);

            designController.styleMainButton(mButtonPositive);
        }

        // Back dismisses first, then reports code 1 to the callback and calls onPINCodeCancel on
        // the listener, if each is set.
        imageButtonBack.setOnClickListener(aView -> {
                    FragmentActivity context = weakFragmentActivity.get();
                    if (context == null) {
                        return;
                    }

                    DialogBiometricsSetup dialog = weakReference.get();
                    if (dialog == null) {
                        return;
                    }

                    dialog.dismiss();

                    if (dialog.mDialogFragmentCallback != null) {
                        dialog.mDialogFragmentCallback.onClick(dialog, 1);
                    }

                    if (dialog.mOnPinCodeEnterListener != null) {
                        mOnPinCodeEnterListener.onPINCodeCancel();
                    }
                }
        );


        // The keyboard's Done action runs the same path as tapping the positive button. Returning
        // false leaves the editor's default Done handling in place.
        mEditText.setOnEditorActionListener((aTextView, aActionID, aEvent) -> {
                    if (aActionID == EditorInfo.IME_ACTION_DONE) {
                        DialogBiometricsSetup dialog = weakReference.get();
                        if (dialog == null) {
                            return false;
                        }

                        dialog.mButtonPositive.callOnClick();
                    }
                    return false;
                }
        );


        // Hides the keyboard, reads the typed PIN and starts the cloud check; the result comes
        // back later through the executor.
        mButtonPositive.setOnClickListener(aView -> {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    }

                    FragmentActivity context = weakFragmentActivity.get();
                    if (context == null) {
                        return;
                    }

                    DialogBiometricsSetup dialog = weakReference.get();
                    if (dialog == null) {
                        return;
                    }

                    String mPinCode = dialog.mEditText.getText().toString();

                    // checkPinCode starts the network work at once through ICAPI.executeAsync. The
                    // returned future is the only way to get its result.
                    Future<ResponseState> future = checkPinCode(mPinCode, dialog.mSiteId);


                    // This loading dialog is closed by DialogManager.dismissDialog in
                    // onPinCodeResult or onPinCheckFailed, both of which run on the UI thread.
                    DialogManager.getInstance().showLoadingDialog(getActivity(), getResources().getString(R.string.loading));
                    Runnable pinCheckThread = () -> {
                        DialogManager.getInstance().dismissSiteSwitchDialogLoading();
                        ResponseState responseState = null;

                        try {
                            // future.get blocks the executor thread until authentication and site
                            // login finish, so the UI thread never waits on the network.
                            responseState = future.get();
                            FragmentActivity context1 = weakFragmentActivity.get();
                            if (context1 == null) {
                                return;
                            }

                            final ResponseState mResponseState = responseState;
                            // onPinCodeResult touches views and dialogs, so it must run on the UI
                            // thread; the weak references are checked again because time has
                            // passed.
                            context1.runOnUiThread(() -> {
                                FragmentActivity context11 = weakFragmentActivity.get();
                                if (context11 == null) {
                                    return;
                                }

                                final DialogBiometricsSetup mDialog = weakReference.get();
                                if (mDialog == null) {
                                    return;
                                }

                                onPinCodeResult(mResponseState, mDialog, context11);
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            onPinCheckFailed(weakFragmentActivity, weakReference);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            onPinCheckFailed(weakFragmentActivity, weakReference);
                        }
                    };
                    mExecutorService.execute(pinCheckThread);
                }
        );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Back and outside touches cannot close this dialog. Only the back button, the Done or
        // positive path, or the result handling can close it.
        setCancelable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued check finish but accepts no new ones; onCreateView
        // recreates the executor if needed.
        mExecutorService.shutdown();
    }

    /**
     * Switches to the UI thread, closes the loading dialog and shows the generic error on the
     * dialog, if both the activity and the dialog still exist.
     */
    private void onPinCheckFailed(WeakReference<FragmentActivity> aWeakActivity, WeakReference<DialogBiometricsSetup> aWeakDialog) {
        FragmentActivity activity = aWeakActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            DialogManager.getInstance().dismissDialog();
            DialogBiometricsSetup dialog = aWeakDialog.get();
            if (dialog == null) {
                return;
            }
            dialog.setError(activity.getString(R.string.general_error_message_no_error_code));
        });
    }

    /**
     * A non-null message sets the TextView's error indicator and shows the view. Null hides the
     * view.
     */
    private void setError(String aErrorString) {

        if (aErrorString != null) {
            mTextViewError.setError(aErrorString);
            mTextViewError.setVisibility(View.VISIBLE);
        } else {
            mTextViewError.setVisibility(View.GONE);
        }
    }

    private void onPinCodeResult(ResponseState aResponseState, DialogBiometricsSetup aDialog, FragmentActivity aActivity) {

        DialogManager.getInstance().dismissDialog();
        mHasBeenConsumed = true;

        String pinCodeString = mEditText.getText().toString();
        mButtonPositive.setEnabled(true);

        // ICAPI.isError returning false is treated as a successful site login with this PIN.
        if (!ICAPI.isError(null, aResponseState)) {

            // A correct PIN clears the site's failed-attempt count before the PIN is saved.
            DialogSiteLocked.clearPinCodeAttempts(aActivity, mSiteId);

            DataStorageManager dataStorageManager = new DataStorageManager(aActivity);
            // Stores the PIN under the site id. The next call stores "Yes" under the user name
            // with the same key, to mark that this user has a saved PIN.
            dataStorageManager.saveFoggyData(PREF_PINCODE, pinCodeString, mSiteId);

            // saved per user
            dataStorageManager.saveFoggyData(PREF_PINCODE, "Yes", RGUser.getInstance().getUserName());

            RGSystem.getInstance().setPinCode(pinCodeString);

            // Code 0 means success; code 1 is used for back and lockout. With only a callback set,
            // this dialog is not dismissed here.
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, 0);
            }

            // The listener path records the entry time, closes the parent PIN dialog and this one,
            // and only then reports the correct PIN.
            if (mOnPinCodeEnterListener != null) {
                RGSystem.getInstance().updatePINCodeEnterTime();
                if (mDialogPinCode != null) {
                    mDialogPinCode.dismiss();
                }
                dismiss();
                mOnPinCodeEnterListener.onCorrectPINCodeEntered();
            }
        } else { // we have an error to process

            // A failure records an attempt for the site and resets the last PIN-entry time, so no
            // earlier correct entry counts any more.
            DialogSiteLocked.addPinCodeAttempt(aActivity, mSiteId, false);
            RGSystem.getInstance().resetLastPinCodeEnterTime();


            // Both conditions are needed. For example, if the attempt count reaches
            // MAX_PIN_CODE_ATTEMPTS but isSiteLocked returns false, only the wrong-PIN error is
            // shown.
            if (DialogSiteLocked.getPinCodeAttempts(aActivity, mSiteId) >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS
                    && DialogSiteLocked.isSiteLocked(aActivity, mSiteId)) {

                // aDialog comes from the UI-thread runnable's weak lookup, so it is normally this
                // instance. The weak references are read straight back and checked for null.
                final WeakReference<DialogBiometricsSetup> weakDialogBiometricsSetup = new WeakReference<>(aDialog);
                final WeakReference<FragmentActivity> weakFragmentActivity = new WeakReference<>(aActivity);
                FragmentActivity activity = weakFragmentActivity.get();
                if (activity == null) {
                    return;
                }

                final DialogBiometricsSetup dialog = weakDialogBiometricsSetup.get();
                if (dialog == null) {
                    return;
                }

                if (mDialogPinCode != null) {
                    mDialogPinCode.dismiss();
                }

                if (dialog.mDialogFragmentCallback != null) {
                    dialog.mDialogFragmentCallback.onClick(dialog, 1);
                }

                if (dialog.mOnPinCodeEnterListener != null) {
                    mOnPinCodeEnterListener.onPINCodeCancel();

                }
                dialog.dismiss();


                // The dialogs are closed before this check, so a repeated lockout still closes
                // them but does not open a second DialogSiteLocked.
                if (isSiteLock.get()) {
                    return;
                }
                DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
                dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
                isSiteLock.set(true);
            } else {
                setError(aActivity.getString(R.string.wrong_pin));
            }
        }
    }

    @Override
    public void setDialogFragmentCallback(DialogFragmentCallback aCallback) {
        mDialogFragmentCallback = aCallback;
    }

    @Override
    public void setOnPinCodeEnterListener(OnPINCodeEnterListener aOnPinCodeEnterListener) {
        mOnPinCodeEnterListener = aOnPinCodeEnterListener;
    }

    /**
     * Reads the input field, so it needs onCreateView to have run first.
     */
    @Override
    public String getPinCode() {
        return mEditText.getText().toString();
    }

    /**
     * Authenticates with the stored user name and password. If that fails, it returns a
     * ResponseState with result -1 and skips site login. Otherwise it logs in to aSiteId with
     * aPinCode and the user's token, and returns that response's state. The task is already
     * started when returned.
     */
    public static Future<ResponseState> checkPinCode(final String aPinCode, final String aSiteId) {


        FutureTask<ResponseState> future = new FutureTask<>(new Callable<ResponseState>() {
            @Override
            public ResponseState call() throws Exception {

                RGSystem rgSystem = RGSystem.getInstance();

                RGUser mRGUser = RGUser.getInstance();
                ICAPI mICAPI = new ICAPI();
                if (!mICAPI.authenticateApi(null, mRGUser.getUserName(), mRGUser.getPassword())) {
                    ResponseState responseStateAuthenticationError = new ResponseState();
                    responseStateAuthenticationError.setResult(-1);

                    return responseStateAuthenticationError;
                }
                return mICAPI.siteLogin(
                        rgSystem.getElasURL(),
                        mRGUser.getAuthorizationTokenType(mRGUser.getUserName()),
                        mRGUser.getAuthorizationToken(mRGUser.getUserName()),
                        aSiteId,
                        aPinCode,
                        mRGUser.getLanguageCode(),
                        0).getResponseState();
            }
        });

        ICAPI.executeAsync(future);

        return future;
    }

}
