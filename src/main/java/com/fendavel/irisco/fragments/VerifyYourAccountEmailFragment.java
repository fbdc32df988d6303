/*
 * Lets an unverified user send the verification email, after checking the address typed into the
 * form. The form is filled with the account address from RGSystem when one is known.
 * sendVerificationEmail does the work, and VerifyYourAccountEmailSentFragment calls it too. It
 * shows the loading dialog, logs in with the RGUser credentials, sends the request and then, back
 * on the UI thread, opens the sent screen or shows a message. The fragment is held weakly, so a
 * screen that has gone while the request ran is left alone.
 */
package com.fendavel.irisco.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Sends the verification email of an unverified account, to the account's address or to a
 * corrected one typed here (PUT /api/ic/user/verify with the new address). On success the
 * "email sent" screen replaces this one.
 */
public class VerifyYourAccountEmailFragment extends RiscoFragmentBase {

    /**
     * Read when Send is pressed; the typed text wins over the prefilled address.
     */
    private EditText mEditTextEmail;

    public VerifyYourAccountEmailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_your_account_email, container, false);
        ImageButton buttonBack = (ImageButton) view.findViewById(R.id.imageButtonBackVerifyYourAccountEmail);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleVerifyYourAccountEmail);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageVerifyYourAccountEmail);
        mEditTextEmail = (EditText) view.findViewById(R.id.editTextEmailVerifyYourAccountEmail);
        Button buttonSend = (Button) view.findViewById(R.id.buttonSendVerifyYourAccountEmail);

        // RGSystem may not exist yet, for example on a screen opened before login, so both it and
        // the email are checked; without them the field starts empty.
        UserInfo userInfo = RGSystem.getInstance() != null ? RGSystem.getInstance().getUserInfo() : null;
        if (userInfo != null && userInfo.getEmail() != null) {
            mEditTextEmail.setText(userInfo.getEmail());
        }

        buttonBack.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        // The text is trimmed before checking, so input of only spaces counts as empty and gets
        // the field error; no request is sent for a rejected address.
        buttonSend.setOnClickListener(v -> {
            String email = mEditTextEmail.getText().toString().trim();
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                mEditTextEmail.setError(getString(R.string.invalid_email_address));
                return;
            }
            // true: a success from this form opens the sent screen.
            sendVerificationEmail(this, email, true);
        });

        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(requireActivity().getAssets()));
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));
        mEditTextEmail.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleEditText(mEditTextEmail);
            designController.styleMainButton(buttonSend);
        }
        return view;
    }

    /**
     * Logs in with the stored credentials, asks the cloud to send the verification email to
     * email, and, with openSentScreen, replaces fragment by the "email sent" screen on success.
     * Errors are shown by ICAPI.isError.
     */
    static void sendVerificationEmail(Fragment fragment, final String email, final boolean openSentScreen) {
        // A fragment no longer attached has no activity for dialogs or transactions, so nothing
        // happens at all.
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Created here if no screen has created it yet, because the loading dialog below needs it.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }
        DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
        // The container id is read now, while the fragment is attached, so the sent screen can
        // later replace it in the same container.
        final WeakReference<Fragment> weakFragment = new WeakReference<>(fragment);
        final int containerId = fragment.getId();
        // UI steps inside this block go through dismissDialogOnUiThread and runOnUiThread.
        ICAPI.execute(() -> {
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            // If login fails, the loading dialog is closed and this method shows nothing more.
            if (!icapi.authenticateApi(activity, user.getUserName(), user.getPassword())) {
                DialogManager.getInstance().dismissDialogOnUiThread();
                return;
            }
            // Sends email as the address to verify, with the token type and token stored for the
            // user name.
            final ResponseJson response = icapi.userVerifyEmailPUT(RGSystem.getInstance().getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()), email);
            // The loading dialog closes before the response is checked, so any error that
            // ICAPI.isError shows appears after it.
            DialogManager.getInstance().dismissDialogOnUiThread();
            if (!ICAPI.canReturnResponseToActivity() || ICAPI.isError(activity, response.getResponseState())) {
                return;
            }
            activity.runOnUiThread(() -> {
                // The screen may have been closed or replaced while the request ran; then the
                // success is not shown.
                Fragment current = weakFragment.get();
                if (current == null || !current.isAdded()) {
                    return;
                }
                // From the form the sent screen goes on the back stack, so Back returns to the
                // form. On resend the user is already on the sent screen, so a message dialog with
                // the same title and text is shown instead.
                if (openSentScreen) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(containerId, new VerifyYourAccountEmailSentFragment(email))
                            .addToBackStack(null)
                            .commit();
                } else {
                    DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.verification_email_sent_message, email),
                            activity.getString(R.string.verification_email_sent_title));
                }
            });
        });
    }
}
