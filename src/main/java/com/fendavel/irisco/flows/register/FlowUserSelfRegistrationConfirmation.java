/*
 * Confirms a user's self-registration with the cloud using the registration key held by
 * RegisterModule, then reports the outcome in a dialog. RegisterModule calls setModule and then
 * startFlow. startFlow posts the key on a worker through ICAPI.execute, then returns to the UI
 * thread to show either an error dialog or a result dialog whose OK button replaces the screen
 * with LoginFragment. nextStep either submits for the GDPR step name or walks fragFlowArr, and
 * submitData authenticates, posts the user info and, on success, ends on LoginFragment through
 * navigateTo. finish drops the module, after which navigateTo shows nothing.
 */
package com.fendavel.irisco.flows.register;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.UserConfirmationResponse;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsAddressFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

/**
 * One instance is shared through getInstance, so module and the dialog field carry over between
 * uses until setModule or finish replaces them.
 */
public class FlowUserSelfRegistrationConfirmation implements RegisterModule.iRegisterFlow {

    private static final String TAG = FlowUserSelfRegistrationConfirmation.class.getSimpleName();
    /**
     * Step name that makes nextStep call submitData instead of moving forward; it is compared
     * ignoring case.
     */
    final String submitFragment = "RegisterUserGDPRFragment";
    /**
     * Ordered step names walked by computeNextStep; its last entry is where endFlow lands. With a
     * single entry, computeNextStep never finds a step after any name.
     */
    final String[] fragFlowArr = new String[]{"LoginFragment"};

    /**
     * Success dialog for result 0; kept in a field so the OK listener can dismiss it and then
     * clear it.
     */
    private RiscoAlertDialog registrationEnswerDialog;
    /**
     * Source of the activity and the registration key; set by setModule, cleared by finish, and
     * read by the worker and UI callbacks.
     */
    private RegisterModule module;

    public FlowUserSelfRegistrationConfirmation() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on first access to LazyHolder, so creation is lazy
     * and happens once without explicit locking.
     */
    public static FlowUserSelfRegistrationConfirmation getInstance() {
        return FlowUserSelfRegistrationConfirmation.LazyHolder.INSTANCE;
    }


    @Override
    public void setModule(RegisterModule module) {
        this.module = module;
    }

    @Override
    public void startFlow() {
        if (fragFlowArr == null) return;
        // The cloud request starts at once; no fragment is shown before it answers.
        fetchUserSelfRegistrationConfirmation();

    }

    /**
     * Posts module.mRegKey to the cloud on a worker thread and shows the result on the UI thread.
     * It does nothing when no module or activity is attached, as before setModule or after finish.
     */
    private void fetchUserSelfRegistrationConfirmation() {
        // Captured locally so the worker and UI callbacks keep using this module even if setModule
        // or finish later changes the field.
        final RegisterModule module = this.module;
        if (module == null || module.mActivity == null) {
            return;
        }
        // finish() clears module.mActivity, so the worker holds its own reference.
        final FragmentActivity activity = module.mActivity;
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                final RGSystem rgSystem = RGSystem.getInstance();
                final ICAPI cloud = new ICAPI();
                // Checked before the request and again before each UI step; whenever it returns
                // false the work stops there and no dialog appears.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // Blocking network call on the worker thread, sending the registration key to the
                // URL from rgSystem.getElasURL().
                final UserConfirmationResponse response = cloud.userRegisterVerifyPOST(rgSystem.getElasURL(), module.mRegKey);
                // Computed on the worker so the UI runnable only branches on the flag: error
                // handling or the create-result messages.
                final boolean isError = ICAPI.isError(module.mActivity, response.getResponseState());
                // Closes the dialog DialogManager currently holds before a result is shown.
                DialogManager.getInstance().dismissDialogOnUiThread();
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is shown once finish() has run.
                        if (module.mActivity == null) {
                            return;
                        }
                        // Error branch: the message comes from the error text, with two codes
                        // mapped to localized strings.
                        if (isError) {
                            DialogManager.getInstance().dismissDialog();
                            String errorText = response.getErrorText();
                            if (response.getErrorText() != null) {
                                // "111" becomes the unauthorized string and "113" the
                                // hostname-not-found string; any other text is shown as is. With
                                // no text but status 422, the fixed literal is used; otherwise
                                // errorText stays null.
                                errorText = (response.getErrorText() != null && response.getErrorText().equals("111")) ? module.mActivity.getString(R.string.unauthorized) :
                                        (response.getErrorText().equals("113")) ? module.mActivity.getString(R.string.server_hostname_not_found) : response.getErrorText();
                            } else if (response.getStatus() == 422) {
                                errorText = "422 Unprocessable Entity ";
                            }
                            if (!ICAPI.canReturnResponseToActivity()) {
                                return;
                            }
                            DialogManager.getInstance().showErrorDialog(module.mActivity, errorText, module.mActivity.getString(R.string.registration_failed));
                        } else {
                            String errorMsg = "";
                            // createResult picks the message: 0 is success, 1 to 17 each map to a
                            // specific string, and any other value, such as -1 or 18, falls to
                            // general_error. Despite its name, errorMsg also holds the success
                            // text.
                            switch (response.getCreateResult()) {
                                case 0: {
                                    errorMsg = module.mActivity.getString(R.string.registration_succeeded);
                                    break;
                                }
                                case 1: {
                                    errorMsg = module.mActivity.getString(R.string.registration_unauthorized);
                                    break;
                                }
                                case 2: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_internalerror2);
                                    break;
                                }
                                case 3: {
                                    errorMsg = module.mActivity.getString(R.string.invalid_equipment_sn_mac);
                                    break;
                                }
                                case 4: {
                                    errorMsg = module.mActivity.getString(R.string.equipment_notexist);
                                    break;
                                }
                                case 5: {
                                    errorMsg = module.mActivity.getString(R.string.pin_not_match);
                                    break;
                                }
                                case 6: {
                                    errorMsg = module.mActivity.getString(R.string.equipment_never_connected);
                                    break;
                                }
                                case 7: {
                                    errorMsg = module.mActivity.getString(R.string.equipment_inuse);
                                    break;
                                }
                                case 8: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_equipmentusedbycompany8);
                                    break;
                                }
                                case 9: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_equipmentusedbyanothercloud9);
                                    break;
                                }
                                case 10: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_equipmentnotsupported10);
                                    break;
                                }
                                case 11: {
                                    errorMsg = module.mActivity.getString(R.string.no_more_site_allow);
                                    break;
                                }
                                case 12: {
                                    errorMsg = module.mActivity.getString(R.string.user_already_registered_create_result_12);
                                    break;
                                }
                                case 13: {
                                    errorMsg = module.mActivity.getString(R.string.validation_key_wrong);
                                    break;
                                }
                                case 14: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_rcinstancenotregistered14);
                                    break;
                                }
                                case 15: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_equipmentnotaccessible15);
                                    break;
                                }
                                case 16: {
                                    errorMsg = module.mActivity.getString(R.string.invalid_email_address);
                                    break;
                                }
                                case 17: {
                                    errorMsg = module.mActivity.getString(R.string.create_resault_registration_SiteLocationDetailsMissing17);
                                    break;
                                }
                                default: {
                                    errorMsg = module.mActivity.getString(R.string.general_error);
                                    break;
                                }
                            }
                            if (!ICAPI.canReturnResponseToActivity()) {
                                return;
                            }
                            DialogManager.getInstance().dismissDialogOnUiThread();
                            // Only result 0 gets the register-titled dialog whose OK button moves
                            // on to LoginFragment. Every other result uses the shared error dialog
                            // titled registration_failed and leaves the current screen in place.
                            if (response.getCreateResult() == 0) {
                                // Succeed
                                registrationEnswerDialog = new RiscoAlertDialog(module.mActivity, module.mActivity.getString(R.string.register), errorMsg,
                                        module.mActivity.getString(R.string.ok), false);
                                // The listener reads registrationEnswerDialog, so the field is
                                // assigned before show() can fire it.
                                registrationEnswerDialog.setButtonListener(mButtonPressedListener);
                                if (!ICAPI.canReturnResponseToActivity()) {
                                    return;
                                }
                                registrationEnswerDialog.show();
                            } else {
                                if (!ICAPI.canReturnResponseToActivity()) {
                                    return;
                                }
                                DialogManager.getInstance().showErrorDialog(module.mActivity, errorMsg, module.mActivity.getString(R.string.registration_failed));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the root login container with a new LoginFragment directly, with no back stack
     * entry and without the LoginActivity restart that navigateTo triggers.
     */
    private void starFlow() {
        Fragment mNextFragment = new LoginFragment();
        FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();

        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.relativeLayoutRootLogin, mNextFragment);
        fragmentTransaction.commit();


    }

    @Override
    public void submitData() {
        // Reached from nextStep when the submit step name arrives.
        verifyTheUserData();

    }

    /**
     * On a worker, logs in with the stored user name and password, then posts the registration key
     * and RGSystem's user info with the token type and token RGUser holds for that user name. A
     * failed login or a response flagged as error ends the call with no navigation.
     */
    private void verifyTheUserData() {
        final RegisterModule module = this.module;
        if (module == null) {
            return;
        }
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final ICAPI cloud = new ICAPI();
                RGUser rgUser = RGUser.getInstance();
                RGSystem rgSystem = RGSystem.getInstance();
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                // A false return stops the submit before any verification request is sent.
                if (cloud.authenticate(module.mActivity, rgUser.getUserName(),
                        rgUser.getPassword()) == false) {
                    return;
                }
                final ResponseJson response = cloud.userVerifyPOST(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()), module.mRegKey,
                        rgSystem.getUserInfo());

                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // Only a non-error response continues to endFlow.
                final boolean isError = ICAPI.isError(module.mActivity, response.getResponseState(), ICAPI.getErrors(response.getResponseState()));
                if (!isError) {
                    // endFlow runs on this worker thread; showFragAndBackStack moves the resulting
                    // fragment work onto the UI thread.
                    endFlow();
                }
            }
        });
    }


    @Override
    public void endFlow() {
        // Lands on the last step of fragFlowArr, here LoginFragment, with no arguments.
        String lastStep = fragFlowArr[fragFlowArr.length - 1];
        navigateTo(lastStep, null);
    }

    @Override
    public void navigateTo(String stepName, Bundle args) {

        // Maps a step name, matched exactly and case-sensitively, to a new fragment; unknown names
        // fall back to LoginFragment. Arguments are attached only when given.
        Fragment fragment = null;
        switch (stepName) {
            case "LoginFragment": {
                fragment = new LoginFragment();
                break;
            }
            case "VerifyYourDetailsFragment": {
                fragment = new VerifyYourDetailsFragment();
                break;
            }
            case "VerifyYourDetailsAddressFragment": {
                fragment = new VerifyYourDetailsAddressFragment();
                break;
            }
            case "RegisterUserGDPRFragment": {
                fragment = new RegisterUserGDPRFragment();
                break;
            }

            default:
                fragment = new LoginFragment();
                break;
        }

        if (module != null) {
            if (args != null) {
                fragment.setArguments(args);
            }
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            // stepName serves as both tag and back-stack name; for LoginFragment the module
            // restarts LoginActivity instead of showing this fragment.
            module.showFragAndBackStack(fragment, stepName);
        }
    }

    @Override
    public String computeNextStep(String currentFrag) {

        if (currentFrag == null) {
            return null;
        }
        // Linear search ignoring case; when currentFrag is absent, i ends at the array length.
        // Traced with {"LoginFragment"}: a match leaves i = 0, and nextI = 1 is not below length
        // 1, so null is returned. An unknown name gives i = 1 and nextI = 2, also null.
        int i = 0;
        for (int length = fragFlowArr.length; i < length; i++) {
            if (currentFrag.equalsIgnoreCase(fragFlowArr[i])) {
                break;
            }
        }

        int nextI = i + 1;
        String nextStep = null;
        if (nextI < fragFlowArr.length) {
            nextStep = fragFlowArr[nextI];
        }

        return nextStep;
    }

    @Override
    public void nextStep(String fragName, Bundle args) {

        // The submit step never navigates by itself; any move after it comes from endFlow once
        // verification succeeds. Other names move forward only when computeNextStep finds a
        // following step.
        if (submitFragment.equalsIgnoreCase(fragName)) {
            submitData();
        } else {
            final String nextStep = computeNextStep(fragName);
            if (nextStep != null) {
                navigateTo(nextStep, args);
            }
        }

    }


    @Override
    public void finish() {
        // Only the module link is dropped. Callbacks already running keep their captured module,
        // and later navigateTo calls show nothing.
        module = null;
    }

    /**
     * Handles OK on the success dialog: dismisses and forgets it, then replaces the root login
     * container with LoginFragment without adding to the back stack.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();
            registrationEnswerDialog = null;
            Fragment fragment = new LoginFragment();
            FragmentTransaction fragmentTransaction = module.mActivity.getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.relativeLayoutRootLogin, fragment);
            fragmentTransaction.commit();

        }

        @Override
        public void onNegativeButtonPressed() {

        }
    };

    private static class LazyHolder {
        static final FlowUserSelfRegistrationConfirmation INSTANCE = new FlowUserSelfRegistrationConfirmation();
    }


}
