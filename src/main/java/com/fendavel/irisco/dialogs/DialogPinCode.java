/*
 * Shows a modal dialog that asks for a site PIN code or, when the wifi flag is set, for a network
 * password, and reports the outcome to two optional listeners. The static newINSTANCE factories
 * choose between this class and DialogPinCodeBiometrics from values read through
 * DataStorageManager. They also write the static fields isWifi, siteNameTemp and mSiteId, which
 * onCreateView and the click handlers read later. onCreateView wires the OK button, the keyboard
 * Done action, the close button and the Touch ID button; PIN checks go through isPinCodeValid, and
 * wrong tries are counted in DialogSiteLocked. onResume starts a 45 second auto-close timer or
 * swaps in DialogSiteLocked, while onPause reports a cancel if nothing was consumed, stops the
 * timer and dismisses.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.biometrics.RiscoBiometricService;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each exit path first sets mHasBeenConsumed so that onPause can tell a user action apart from the
 * dialog simply being paused.
 */
public class DialogPinCode extends DialogFragment {
    /**
     * Static, so it is shared by every instance; each factory overwrites it, and the most recent
     * call sets the mode seen by every live dialog's handlers.
     */
    static AtomicBoolean isWifi = new AtomicBoolean(false);
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    public static final int INVALID_PIN_CODE = 2;
    public static final int INVALID_FORMAT = 3;
    /**
     * 45 * 1000 = 45000 milliseconds, passed to postDelayed in onResume for the auto-close timer.
     */
    public static final int PINCODE_TIMEOUT = 45 * 1000;
    /**
     * Static and written only by the site factories; the wifi factory leaves it unchanged, and
     * wifi mode replaces the shown text with mSiteId anyway.
     */
    public static String siteNameTemp;

    private ImageButton mButtonX;
    private EditText mEditTextPinCode;
    private TextView mTextViewError;
    private Button mButtonTouchId, mButtonFaceId;
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    /**
     * Read only inside onCreateView, so setShouldHideBiometrics has effect only when it is called
     * before the view is created.
     */
    private boolean mShouldHideBiometrics;
    private Biometrics mBiometrics;
    private View root_view;

    /**
     * Static, so the constructor and setSiteId change it for every instance; the static
     * isPinCodeValid depends on this to find the stored site value.
     */
    protected static String mSiteId;
    protected DialogFragmentCallback mDialogFragmentCallback;
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;
    /**
     * Set true by the close, OK, Done and Touch ID handlers; when it is false, onPause reports the
     * pause as a cancel.
     */
    protected boolean mHasBeenConsumed;

    public DialogPinCode(String siteId) {
        mSiteId = siteId;
    }

    /**
     * Trace: site found, biometrics supported and enrolled, and a nonempty value stored under the
     * site id, so pinBio takes that value and the biometrics dialog is returned. Without support
     * or enrollment, pinBio becomes "" and the plain dialog is returned. If the site is not found,
     * pinBio stays null and siteNameTemp keeps whatever an earlier call set.
     */
    public static DialogPinCode newINSTANCE(String siteId) {
        isWifi.set(false);
        String pinBio = null;
        String biometricsPin = null;
        Site currentSite;
        currentSite = RGSystem.getInstance().getSite(siteId);
        if (currentSite != null) {
            siteNameTemp = currentSite.getName();
            // pinBio first holds the site id as a storage key; later it is replaced by the stored
            // value or by "".
            pinBio = String.valueOf(currentSite.getId());
            DataStorageManager dataStorageManager = new DataStorageManager(ConstantsRisco.getActivity());
            String temp = dataStorageManager.getFoggyData("prefpincode", pinBio);
            biometricsPin = dataStorageManager.getFoggyData("prefpincode", RGUser.getInstance().getUserName());
            if (!(RiscoBiometricService.isSupported() && RiscoBiometricService.getInstance().hasEnrolled())) {
                pinBio = "";
            } else {
                pinBio = temp;
            }
        }
        // When a site value exists but the per-user entry has never been written, "Yes" is stored
        // for the user, so this call and later calls take the biometrics branch. Any nonempty
        // per-user value already stored also qualifies.
        if (!TextUtils.isEmpty(pinBio) && biometricsPin == null) {
            new DataStorageManager(ConstantsRisco.getActivity()).saveFoggyData("prefpincode", "Yes", RGUser.getInstance().getUserName());
            biometricsPin = "Yes";
        }
        if (!TextUtils.isEmpty(pinBio) && !TextUtils.isEmpty(biometricsPin)) {
            return new DialogPinCodeBiometrics(siteId);
        }
        return new DialogPinCode(siteId);
    }

    /**
     * Unlike the id-based factory, this one does not ask RiscoBiometricService about support or
     * enrollment; a nonempty value stored under the site id is enough to choose the biometrics
     * dialog.
     */
    public static DialogPinCode newINSTANCE(Site currentSite) {
        isWifi.set(false);
        String biometricsPin = null;
        String pinBio = null;
        siteNameTemp = currentSite.getName();
        if (currentSite != null) {
            String siteKey = String.valueOf(currentSite.getId());
            DataStorageManager dataStorageManager = new DataStorageManager(ConstantsRisco.getActivity());
            pinBio = dataStorageManager.getFoggyData("prefpincode", siteKey);
            biometricsPin = dataStorageManager.getFoggyData("prefpincode", RGUser.getInstance().getUserName());
        }
        if (!TextUtils.isEmpty(pinBio) && biometricsPin == null) {
            new DataStorageManager(ConstantsRisco.getActivity()).saveFoggyData("prefpincode", "Yes", RGUser.getInstance().getUserName());
            biometricsPin = "Yes";
        }
        if (!TextUtils.isEmpty(pinBio) && !TextUtils.isEmpty(biometricsPin)) {
            return new DialogPinCodeBiometrics(String.valueOf(currentSite.getId()));
        }

        return new DialogPinCode(String.valueOf(currentSite.getId()));
    }

    /**
     * Always returns the plain dialog. With true it switches to password mode: a 20 character
     * limit, text input, no biometrics row, and no PIN check, because OK only tests for blank
     * input.
     */
    public static DialogPinCode newINSTANCE(String siteId, boolean isWifiNeedPassword) {
        isWifi.set(isWifiNeedPassword);
        return new DialogPinCode(siteId);
    }

    /**
     * Returns the first fragment that is a DialogPinCode, subclasses included, or null when the
     * manager holds none.
     */
    public static DialogPinCode findInLayout(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogPinCode) {
                return (DialogPinCode) fragment;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pincode, container, false);
        // Kept so setVisible can hide the whole dialog while the Touch ID checks run.
        root_view = view;
        TextView textViewSiteName = (TextView) view.findViewById(R.id.siteName);
        textViewSiteName.setText(siteNameTemp);
        mButtonX = (ImageButton) view.findViewById(R.id.buttonXDialogPinCode);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogPinCode);
        mEditTextPinCode = (EditText) view.findViewById(R.id.editTextDialogPinCode);
        mTextViewError = (TextView) view.findViewById(R.id.textViewErrorDialogPinCode);
        Button buttonOk = (Button) view.findViewById(R.id.buttonPositiveDialogPinCode);
        LinearLayout linearLayoutBiometrics = (LinearLayout) view.findViewById(R.id.linearLayoutBiometricsDialogPinCode);
        ImageView imageViewLineBiometricsLeft = (ImageView) view.findViewById(R.id.imageViewLineBiometricsDialogPinCodeLeft);
        ImageView imageViewLineBiometricsRight = (ImageView) view.findViewById(R.id.imageViewLineBiometricsDialogPinCodeRight);
        TextView textViewBiometrics = (TextView) view.findViewById(R.id.textViewOrBiometricsDialogPinCode);
        RelativeLayout relativeLayoutBiometrics = (RelativeLayout) view.findViewById(R.id.relativeLayoutBiometricsDialogPinCode);
        mButtonTouchId = (Button) view.findViewById(R.id.buttonTouchIdDialogPinCode);
        mButtonFaceId = (Button) view.findViewById(R.id.buttonFaceIdDialogPinCode);

        FragmentActivity activity = getActivity();

        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        textViewMessage.setTypeface(typefaceRegular);
        mEditTextPinCode.setTypeface(typefaceRegular);
        buttonOk.setTypeface(typefaceRegular);

        mBiometrics = new Biometrics(activity);
        if (isWifi.get()) {
            // Only wifi mode gets a length limit here; PIN mode keeps whatever input settings the
            // layout defines.
            mEditTextPinCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }

        if (mBiometrics.hasEnrolledFingerprints()) {
            mButtonTouchId.setText(R.string.touch_id);
            mButtonTouchId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.touch_id_green, 0, 0, 0);
        }
        // The listeners and posted runnables hold only weak references, so they do not keep the
        // fragment or activity alive; each handler returns early once either reference is cleared.
        WeakReference<DialogPinCode> weakReferenceDialogPinCode = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(activity);

        // Hides the keyboard while the window token is still valid, marks the dialog consumed,
        // dismisses it, then reports WHICH_CANCEL and onPINCodeCancel. The auto-close timer and
        // the wrong-attempt limit both reuse this path through callOnClick.
        mButtonX.setOnClickListener(v1 -> {
            DialogPinCode dialogPinCode = weakReferenceDialogPinCode.get();
            if (dialogPinCode == null) return;
            if (mEditTextPinCode != null) {
                InputMethodManager imm = (InputMethodManager) RiscoApplication.getCurrentInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEditTextPinCode.getWindowToken(), 0);
                }
            }
            dialogPinCode.mHasBeenConsumed = true;

            dialogPinCode.dismiss();
            if (dialogPinCode.mDialogFragmentCallback != null) {
                dialogPinCode.mDialogFragmentCallback.onClick(dialogPinCode, WHICH_CANCEL);
            }
            if (dialogPinCode.mOnPinCodeEnterListener != null)
                dialogPinCode.mOnPinCodeEnterListener.onPINCodeCancel();
        });
        // Wifi mode: nonblank trimmed text dismisses and reports WHICH_POSITIVE, and the caller
        // reads the text with getPinCode; blank text shows an error and the dialog stays. PIN
        // mode: the callback gets WHICH_POSITIVE before any check, and the PIN is checked only
        // when a listener is set.
        buttonOk.setOnClickListener(view1 -> {
            FragmentActivity activity1 = weakReferenceActivity.get();
            if (activity1 == null) return;
            DialogPinCode dialogPinCode = weakReferenceDialogPinCode.get();
            if (dialogPinCode == null) return;
            if (mEditTextPinCode != null) {
                InputMethodManager imm = (InputMethodManager) RiscoApplication.getCurrentInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEditTextPinCode.getWindowToken(), 0);
                }
            }
            dialogPinCode.mHasBeenConsumed = true;
            if (isWifi.get()) {
                if (mEditTextPinCode.getText().toString().trim().length() != 0) {
                    dialogPinCode.dismiss();
                    if (dialogPinCode.mDialogFragmentCallback != null) {
                        dialogPinCode.mDialogFragmentCallback.onClick(dialogPinCode, WHICH_POSITIVE);
                    }
                } else {
                    dialogPinCode.setError(true, dialogPinCode.getString(R.string.wifi_empty_pwd));
                }
            } else {
                if (dialogPinCode.mDialogFragmentCallback != null) {
                    dialogPinCode.mDialogFragmentCallback.onClick(dialogPinCode, WHICH_POSITIVE);
                }
                if (dialogPinCode.mOnPinCodeEnterListener != null) {
                    // On a correct PIN the stored attempt count is cleared and the entry time
                    // recorded before the dialog is dismissed and the listener told.
                    if (DialogPinCode.isPinCodeValid(dialogPinCode.mEditTextPinCode.getText().toString(), activity1)) {
                        DialogSiteLocked.clearPinCodeAttempts(activity1, mSiteId);
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        dialogPinCode.dismiss();
                        dialogPinCode.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    } else {
                        // The stored count is raised first and then compared, so the try that
                        // brings it to MAX_PIN_CODE_ATTEMPTS ends in onPINCodeCancel through the
                        // close button instead of the wrong PIN message.
                        DialogSiteLocked.addPinCodeAttempt(activity1, mSiteId);
                        // too many wrong attempts: close the dialog as if cancelled
                        if (DialogSiteLocked.getPinCodeAttempts(activity1, mSiteId) >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
                            dialogPinCode.mButtonX.callOnClick();
                        } else {
                            dialogPinCode.setError(true, dialogPinCode.getString(R.string.wrong_pin));
                        }
                    }
                }
            }
        });

        // Repeats the OK logic for the Done key but does not hide the keyboard first; other editor
        // actions are ignored.
        mEditTextPinCode.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                FragmentActivity activity1 = weakReferenceActivity.get();
                if (activity1 == null) return false;
                DialogPinCode dialogPinCode = weakReferenceDialogPinCode.get();
                if (dialogPinCode == null) return false;
                dialogPinCode.mHasBeenConsumed = true;
                if (isWifi.get()) {
                    if (mEditTextPinCode.getText().toString().trim().length() != 0) {
                        dialogPinCode.dismiss();
                        if (dialogPinCode.mDialogFragmentCallback != null) {
                            dialogPinCode.mDialogFragmentCallback.onClick(dialogPinCode, WHICH_POSITIVE);
                        }
                    } else {
                        dialogPinCode.setError(true, dialogPinCode.getString(R.string.wifi_empty_pwd));
                    }
                } else {
                    if (dialogPinCode.mDialogFragmentCallback != null) {
                        dialogPinCode.mDialogFragmentCallback.onClick(dialogPinCode, WHICH_POSITIVE);
                    }
                    if (dialogPinCode.mOnPinCodeEnterListener != null) {
                        if (DialogPinCode.isPinCodeValid(dialogPinCode.mEditTextPinCode.getText().toString(), activity1)) {
                            DialogSiteLocked.clearPinCodeAttempts(activity1, mSiteId);
                            RGSystem.getInstance().updatePINCodeEnterTime();
                            dialogPinCode.dismiss();
                            dialogPinCode.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                        } else {
                            DialogSiteLocked.addPinCodeAttempt(activity1, mSiteId);
                            if (DialogSiteLocked.getPinCodeAttempts(activity1, mSiteId) >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
                                dialogPinCode.mButtonX.callOnClick();
                            } else {
                                dialogPinCode.setError(true, dialogPinCode.getString(R.string.wrong_pin));
                            }
                        }
                    }
                }
            }
            // Returns false in every case, including after Done has been handled here.
            return false;
        });

        // The dialog is hidden rather than dismissed so it can reappear. The permission check gets
        // a runnable that clicks this button again, which restarts the flow from the top; the
        // enrollment check gets a runnable that shows the dialog again. Only when both checks pass
        // is the dialog dismissed and DialogBiometricsSetup shown.
        mButtonTouchId.setOnClickListener(v -> {
            FragmentActivity activity12 = weakReferenceActivity.get();
            if (activity12 == null) return;
            DialogPinCode dialogPinCode = weakReferenceDialogPinCode.get();
            if (dialogPinCode == null) return;
            dialogPinCode.mHasBeenConsumed = true;
            // This runs before the checks, and if a check returns false, visibility comes back
            // only through the runnables passed to it.
            dialogPinCode.setVisible(false);
            Runnable callbackIfPermissionsGranted = () -> {
                FragmentActivity activity121 = weakReferenceActivity.get();
                if (activity121 == null) return;
                DialogPinCode dialogPinCode1 = weakReferenceDialogPinCode.get();
                if (dialogPinCode1 == null) return;
                dialogPinCode1.mButtonTouchId.callOnClick();
            };
            if (!dialogPinCode.mBiometrics.hasPermissions(callbackIfPermissionsGranted)) {
                return;
            }
            if (!dialogPinCode.mBiometrics.hasEnrolledFingerprints(activity12, () -> dialogPinCode.setVisible(true))) {
                return;
            }

            dialogPinCode.dismiss();
            FragmentManager fragmentManager = activity12.getSupportFragmentManager();
            String title = dialogPinCode.getString(R.string.use_touch_id);
            Drawable iconDrawable = dialogPinCode.getResources().getDrawable(R.drawable.touch_id, activity12.getTheme());
            DialogBiometricsSetup dialogBiometricsSetup = new DialogBiometricsSetup(dialogPinCode, mSiteId, title, iconDrawable);
            // The callback and listener are passed on, so the caller gets its results from the
            // setup dialog once this one is dismissed.
            dialogBiometricsSetup.setDialogFragmentCallback(dialogPinCode.mDialogFragmentCallback);
            dialogBiometricsSetup.setOnPinCodeEnterListener(dialogPinCode.mOnPinCodeEnterListener);
            dialogBiometricsSetup.show(fragmentManager, null);
        });

        // The biometrics row shows only when the fingerprint API is supported, hardware is present
        // and setShouldHideBiometrics(true) was not called. The wifi block below hides it again in
        // any case.
        if (mBiometrics.isFingerprintApiSupported() && mBiometrics.hasFingerprintHardware() && !mShouldHideBiometrics) {
            relativeLayoutBiometrics.setVisibility(View.VISIBLE);
            linearLayoutBiometrics.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutBiometrics.setVisibility(View.GONE);
            linearLayoutBiometrics.setVisibility(View.GONE);
        }

        DesignController designController = DesignController.getInstance(getActivity());
        // The default controller keeps the layout's own styling; any other controller restyles the
        // background, buttons, icon, field and texts.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ViewGroup linearLayoutBackground = (ViewGroup) view.findViewById(R.id.linearLayoutBackgroundDialogPinCode);
            ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIconDialogPinCode);
            designController.setScreenBackground(linearLayoutBackground);
            designController.styleMainButton(buttonOk);
            designController.setIconColor(imageViewIcon.getBackground());
            designController.styleEditText(mEditTextPinCode);
            designController.setGeneralTextColor(textViewMessage);
            designController.setImageColor(imageViewLineBiometricsLeft);
            designController.setImageColor(imageViewLineBiometricsRight);
            designController.setGeneralTextColor(textViewBiometrics);

            designController.styleMainButton(mButtonTouchId);
            designController.styleMainButton(mButtonFaceId);
            // If iconColor resolves to white (also the fallback when it is unset), the site name
            // gets a fixed green resource. Otherwise it takes mainButtonColor, or
            // mainButtonFontColor when the color map's mainButtonColor entry has exactly the hex
            // value tested below.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
                textViewSiteName.setTextColor(ContextCompat.getColor(getContext(), R.color.green_70_209_129));
            } else {
                ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
                int mainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);
                textViewSiteName.setTextColor( (complexColor != null && complexColor.getHexColor() == -14272954) ? DesignController.getColor("mainButtonFontColor", Color.WHITE) : mainButtonColor );
            }

        }

        // Password mode replaces the icon, message, hint, input type and button text. The site
        // name field shows mSiteId itself instead of siteNameTemp, and the biometrics row is
        // hidden.
        if (isWifi.get()) {
            FragmentActivity activity1 = weakReferenceActivity.get();
            if (activity1 != null) {
                Drawable hidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, getActivity().getTheme());
                Drawable shown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, getActivity().getTheme());
                ImageView imageButtonPassword = (ImageView) view.findViewById(R.id.imageButtonPasswordLoginFragment);
                imageButtonPassword.setVisibility(View.VISIBLE);
                imageButtonPassword.setImageDrawable(hidden);

                ((ImageView) view.findViewById(R.id.imageViewIconDialogPinCode)).setBackground(activity1.getDrawable(R.drawable.np_wifi_dialog));
                textViewMessage.setText(activity1.getString(R.string.enter_network_password));
                textViewMessage.setAllCaps(false);
                mEditTextPinCode.setHint(activity1.getString(R.string.enter_password));
                mEditTextPinCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                buttonOk.setText(activity1.getString(R.string.connect));
                textViewSiteName.setText(mSiteId);

                relativeLayoutBiometrics.setVisibility(View.GONE);
                linearLayoutBiometrics.setVisibility(View.GONE);

                // The current drawable is compared with the hidden instance to decide direction.
                // Going to shown, the transformation is removed and the visible-password type is
                // set; going back, the password type is set first and the asterisk transformation
                // after it, so that transformation is the one left in place. The cursor then moves
                // to the end of the text.
                imageButtonPassword.setOnClickListener(v->{
                    boolean showPass = false;
                    if (imageButtonPassword.getDrawable().equals(hidden)) {
                        imageButtonPassword.setImageDrawable(shown);
                        mEditTextPinCode.setTransformationMethod(null);
                        showPass = true;
                    } else {
                        imageButtonPassword.setImageDrawable(hidden);
                    }
                    int type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    if (showPass) {
                        type = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                    }
                    mEditTextPinCode.setInputType(InputType.TYPE_CLASS_TEXT | type);
                    if (!showPass) {
                        mEditTextPinCode.setTransformationMethod(new AsteriskTransformationMethod());
                    }
                    mEditTextPinCode.setSelection(mEditTextPinCode.getText().length());
                });
            }
        }
        view.bringToFront();

        return view;
    }

    /**
     * INVISIBLE keeps the dialog's space in the layout; the null check covers calls made before
     * onCreateView.
     */
    private void setVisible(boolean visible) {
        if (root_view != null) {
            root_view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The title bar is removed and the window background made transparent so that only the layout
     * draws. setCancelable(false) blocks back and outside touches, so the dialog ends through its
     * buttons, the timer or onPause.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The biometrics subclass skips the lock check and the timer. When attempts have reached the
     * limit and DialogSiteLocked reports the site as locked, this dialog is replaced by
     * DialogSiteLocked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof DialogPinCodeBiometrics) {
            return;//doesn't have timeout
        }
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= DialogSiteLocked.MAX_PIN_CODE_ATTEMPTS) {
            if (DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
                DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
                dismiss();
                dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
                return;
            }
        }
        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(activity);
        WeakReference<DialogPinCode> weakReferenceDialogPinCode = new WeakReference<>(this);
        // Any pending close runnable is removed before a new one is posted, so several resumes
        // leave one timer, and the handler is created once. After 45000 ms the close button path
        // runs and reports a cancel.
        if (mHandlerClose != null) mHandlerClose.removeCallbacks(mRunnableClose);
        else mHandlerClose = new Handler(Looper.getMainLooper());
        mRunnableClose = () -> {
            DialogPinCode dialogPinCode = weakReferenceDialogPinCode.get();
            if (dialogPinCode == null) return;
            if (dialogPinCode.mButtonX != null) dialogPinCode.mButtonX.callOnClick();
        };
        mHandlerClose.postDelayed(mRunnableClose, PINCODE_TIMEOUT);

        if (mEditTextPinCode != null) {
            // Posted so the focus request and the keyboard run after the field is attached to the
            // window.
            mEditTextPinCode.post(() -> {
                FragmentActivity activity1 = weakReferenceActivity.get();
                if (activity1 == null) return;
                mEditTextPinCode.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity1.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(mEditTextPinCode, 0);
                }
            });
        }
    }

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    public void setOnPinCodeEnterListener(OnPINCodeEnterListener onPINCodeEnterListener) {
        mOnPinCodeEnterListener = onPINCodeEnterListener;
    }

    /**
     * Returns the raw text, untrimmed; in wifi mode this is the password the caller reads after
     * WHICH_POSITIVE. Valid only once onCreateView has run.
     */
    public String getPinCode() {
        return mEditTextPinCode.getText().toString();
    }

    /**
     * The message text is set only in wifi mode; in PIN mode only the TextView error indicator
     * carries it. Passing false hides the view but leaves its text.
     */
    public void setError(boolean isError, String msg) {
        if (isError) {
            mTextViewError.setVisibility(View.VISIBLE);
            if (msg != null) {
                if (isWifi.get()) {
                    mTextViewError.setText(msg);
                }
                mTextViewError.setError(msg);
            }
        } else {
            mTextViewError.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts the entry if it equals the value stored under the static mSiteId, else if it equals
     * RGSystem's PIN; null input is rejected. Example: stored "1234" and entry "1234" gives true
     * even when RGSystem holds another PIN.
     */
    public static boolean isPinCodeValid(String pinCodeToValidate, FragmentActivity activity) {
        DataStorageManager dataStorageManager = new DataStorageManager(activity);
        String biometricsSiteStart = dataStorageManager.getFoggyData("prefpincode", mSiteId);
        if (pinCodeToValidate != null && pinCodeToValidate.equals(biometricsSiteStart)) {
            return true;
        }
        return pinCodeToValidate != null && pinCodeToValidate.equals(RGSystem.getInstance().getPinCode());
    }

    /**
     * Any pause not preceded by a user action reports a cancel to both listeners. The timer is
     * then stopped and the dialog dismissed, so the dialog does not outlive a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!mHasBeenConsumed) {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
            }
            if (mOnPinCodeEnterListener != null)
                mOnPinCodeEnterListener.onPINCodeCancel();
        }
        if (mHandlerClose != null) mHandlerClose.removeCallbacks(mRunnableClose);
        dismiss();
    }

    /**
     * Changes the static field, so it affects every instance and the next isPinCodeValid call.
     */
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    public void setShouldHideBiometrics(boolean shouldHideBiometrics) {
        mShouldHideBiometrics = shouldHideBiometrics;
    }

    /**
     * Adds the fragment with commitAllowingStateLoss, so showing it after the host has saved its
     * state does not throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

}
