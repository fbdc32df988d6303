/*
 * Runs the end-user self-registration wizard: a fixed chain of fragment steps that ends with
 * creating the site on the server. Steps are named by the strings in fragFlowArr. nextStep finds
 * the next step with computeNextStep, and navigateTo shows it through the RegisterModule set by
 * setModule. At the new-site step, nextStep submits instead of advancing: the module's enroll data
 * is sent through ICAPI.execute, and the result is posted back to the UI thread as an error dialog
 * or the account-verification screen. setModule must run before any step is shown, and finish
 * clears it.
 */
package com.fendavel.irisco.flows.register;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Country;
import com.fendavel.irisco.cloud.model.ValidationError;
import com.fendavel.irisco.cloud.response.Enroll;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserAddressFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.RegisterUserIdentifyInfoFragment;
import com.fendavel.irisco.fragments.RegisterUserNewSiteFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountRegistrationFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.CommonUtils;

import java.util.List;
import java.util.Locale;

public class FlowEndUserSelfRegistration implements RegisterModule.iRegisterFlow {
    private static final String TAG = FlowEndUserSelfRegistration.class.getSimpleName();

    /**
     * Shared by every method. navigateTo and getVisibleFragment do nothing while it is null, but
     * the submit path reads it without a check, so it depends on setModule having been called.
     */
    private RegisterModule module;

    /**
     * The JVM initializes this holder only on the first getInstance call, so the single instance
     * is created lazily and once, without explicit locking.
     */
    private static class LazyHolder {
        static final FlowEndUserSelfRegistration INSTANCE = new FlowEndUserSelfRegistration();
    }

    public static FlowEndUserSelfRegistration getInstance() {
        return LazyHolder.INSTANCE;
    }

    private FlowEndUserSelfRegistration() {
    }

    @Override
    public void setModule(RegisterModule module) {
        this.module = module;
    }

    /** steps to create a site **/
    final String[] fragFlowArr = new String[]{
            "RegisterUserIdentifyInfoFragment",
            "RegisterUserAddressFragment",
            "RegisterUserGDPRFragment",
            "RegisterUserNewSiteFragment",
            "LoginFragment"};


    /**
     * Opens the wizard at index 0 with no arguments.
     */
    @Override
    public void startFlow() {
        if (fragFlowArr == null)
            return;
        navigateTo(fragFlowArr[0],null);
    }

    /** Data */
    final String submitFragment = "RegisterUserNewSiteFragment";   // here when the client presses finish

    /**
     * Reached from nextStep when the step name matches submitFragment, ignoring case.
     */
    @Override
    public void submitData() {
        completeUserSelfRegisterService();
    }


    /**
     * Jumps straight to the last entry, LoginFragment, without going through computeNextStep. The
     * positive button of the registration answer dialog calls it.
     */
    @Override
    public void endFlow() {
        navigateTo(fragFlowArr[fragFlowArr.length-1],null);
    }

    /**
     * Matches step names case-sensitively, unlike computeNextStep. Any unknown name falls back to
     * a LoginFragment, and a null rout throws in the string switch. The extras become the
     * fragment's arguments, and the module shows the fragment and records it on the back stack
     * under the step name. Without a module, the new fragment is simply dropped.
     */
    @Override
    public void navigateTo(String rout, Bundle extras) {
        Fragment frag;
        switch (rout) {
            case "RegisterUserIdentifyInfoFragment":
                frag = new RegisterUserIdentifyInfoFragment();
                break;
            case "RegisterUserAddressFragment":
                frag = new RegisterUserAddressFragment();
                break;
            case "RegisterUserGDPRFragment":
                frag = new RegisterUserGDPRFragment();
                break;
            case "RegisterUserNewSiteFragment":
                frag = new RegisterUserNewSiteFragment();
                break;
            case "LoginFragment":
                 frag = new LoginFragment();
                break;
            default:
               frag = new LoginFragment();
        }
        if(module != null){
            if (extras != null) {
                frag.setArguments(extras);
            }
            module.showFragAndBackStack(frag, rout);
        }
    }

    /**
     * The positive button closes registrationEnswerDialog and ends the flow on the login step. The
     * negative button does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();
            endFlow();

        }

        @Override
        public void onNegativeButtonPressed() {
            // not implemented
        }
    };

    private RiscoAlertDialog registrationEnswerDialog;

    /**
     * Returns the entry after the first case-insensitive match. For "RegisterUserAddressFragment"
     * the loop stops at i = 1, ++i gives 2, and "RegisterUserGDPRFragment" is returned. An unknown
     * name leaves i at 5, ++i gives 6, which is not below the size of 5, so null is returned, just
     * as for the last step, "LoginFragment".
     */
    @Override
    public String computeNextStep(String rout) {
        if(rout == null)
            return null;
        int i = 0;
        int size = fragFlowArr.length;
        for(; i < size; ++i)
            if(rout.equalsIgnoreCase(fragFlowArr[i]))
                break;
        if(++i < size)
            return fragFlowArr[i];

        return null;
    }

    /**
     * Because the new-site step submits rather than advances, this method never reaches
     * LoginFragment. The extras are passed on to the next step, and a null next step is ignored.
     */
    @Override
    public void nextStep(String rout, Bundle extras) {

        if(submitFragment.equalsIgnoreCase(rout)){
            submitData();
        }else {
            String nextRout = computeNextStep(rout);
            if(nextRout != null) {
                navigateTo(nextRout,extras);
            }
        }

    }

    /**
     * After this, navigateTo shows nothing until setModule is called again.
     */
    @Override
    public void finish() {
        module = null;
    }

    /**
     * Returns the first visible fragment in the order the activity's fragment manager lists them.
     * Returns null when there is no module, no activity or no visible fragment.
     */
    public Fragment getVisibleFragment() {
        if(module != null) {
            if (module.mActivity != null) {
                FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.isVisible())
                            return fragment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * First shows a loading dialog, anchored on the new-site loading image, if the visible
     * fragment has that view. The enroll request then runs through ICAPI.execute, and every dialog
     * and fragment change is posted back with runOnUiThread.
     */
    private void completeUserSelfRegisterService() {
        Fragment f = getVisibleFragment();
        if (f != null && f.getView() != null) {
            // end user completes the registration
            ImageView view = f.getView().findViewById(R.id.imageViewLoadingNewSite);
            if (view != null) {
                DialogManager.getInstance().showLoadingDialog(module.mActivity, null, view);
            }
        }

        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            Enroll enroll = new ICAPI().registerEnroll(module.mActivity, system.getElasURL(), module.getEnrollToSubmit());
            // A response-state error takes the error-text branch. Otherwise the server's
            // createResult chooses the outcome.
            final boolean isCreateSiteError = ICAPI.isError(module.mActivity, enroll.getResponseState());
            module.mActivity.runOnUiThread(() -> {
                String errorMessage = null;
                DialogManager.getInstance().dismissDialog();
                if (isCreateSiteError) {
                    String errorText = null;
                    DialogManager.getInstance().dismissDialog();
                    // Picks the error text in priority order. First comes the response's own error
                    // text, where "111" and "113" are swapped for localized strings and any other
                    // text is shown as is. Next comes the first validation error's text, falling
                    // back to the literal 422 message when that text is missing or empty. Last,
                    // the same literal is used when the HTTP status is 422. If none of these
                    // apply, errorText stays null.
                    if (enroll.getErrorText() != null) {
                        if (enroll.getErrorText() != null && enroll.getErrorText().equals("111")) {
                            errorText = module.mActivity.getString(R.string.unauthorized);
                        } else {
                            if (enroll.getErrorText().equals("113")) {
                                errorText = module.mActivity.getString(R.string.server_hostname_not_found);
                            } else {
                                errorText = enroll.getErrorText();
                            }
                        }
                    } else if (enroll.getResponseState() != null && enroll.getResponseState().getValidationErrors() != null && !enroll.getResponseState().getValidationErrors().isEmpty()) {
                        ValidationError validationError = enroll.getResponseState().getValidationErrors().get(0);
                        if (validationError != null && validationError.getErrorText() != null) {
                            errorText = validationError.getErrorText();
                        }
                        if (errorText == null || errorText.isEmpty()) {
                            errorText = "422 Unprocessable Entity ";
                        }
                    } else if (enroll.getStatus() == 422) {
                        errorText = "422 Unprocessable Entity ";
                    }

                    DialogManager.getInstance().showErrorDialog(module.mActivity, errorText, module.mActivity.getString(R.string.registration_failed));
                } else {
                    // Each listed non-zero code picks its own localized string. Codes 1, 2, 10, 14
                    // and 99, and any unlisted value, go to the default branch, which formats the
                    // number into general_server_error; a result of 14, for example, inserts "14".
                    // Only 0 is treated as success.
                    String successMessage = module.mActivity.getString(R.string.register);
                    switch (enroll.getCreateResult()) {
                        case 3:
                            errorMessage = module.mActivity.getString(R.string.invalid_equipment_sn_mac);
                            break;
                        case 4:
                            errorMessage = module.mActivity.getString(R.string.equipment_notexist);
                            break;
                        case 5:
                            errorMessage = module.mActivity.getString(R.string.pin_not_match);
                            break;
                        case 6:
                            errorMessage = module.mActivity.getString(R.string.equipment_never_connected);
                            break;
                        case 9:
                        case 7:
                            errorMessage = module.mActivity.getString(R.string.equipment_inuse);
                            break;
                        case 12:
                            errorMessage = module.mActivity.getString(R.string.user_already_registered_create_result_12);
                            break;
                        case 11:
                            errorMessage = module.mActivity.getString(R.string.no_more_site_allow);
                            break;
                        // Looks up the name of the country whose id matches the submitted contact
                        // country id. If several countries match, the last one wins; if none
                        // match, the name stays empty. A null country list would throw here.
                        case 18: {
                            int countryId = module.getEnrollToSubmit().userContactDetails.getCountryId();
                            String countryString = "";
                            List<Country> countries = module.getCountries();
                            for (Country country : countries) {
                                if (country.getId() == countryId) {
                                    countryString = country.getName();
                                }
                            }
                            errorMessage = String.format(module.mActivity.getString(R.string.Parallel_Import_Limitations_Message), countryString);
                        }
                        break;
                        case 13:
                            errorMessage = module.mActivity.getString(R.string.validation_key_wrong);
                            break;
                        // Saves the chosen site icon under the returned site id and user name, but
                        // only when that id is positive.
                        case 0:
                            int siteId = enroll.getSiteId();
                            if (siteId > 0) {
                                String username = module.getEnrollToSubmit().getUseranme();
                                CommonUtils.getInstance().saveSiteIcon(siteId, module.getEnrollToSubmit().getSiteIcon(), username);
                            }
                            successMessage = module.mActivity.getString(R.string.verification_successful);
                            errorMessage = module.mActivity.getString(R.string.please_login);
                            break;
                        case 1:
                        case 2:
                        case 10:
                        case 14:
                        case 99:
                        default:
                            errorMessage = String.format(Locale.getDefault(), module.mActivity.getString(R.string.general_server_error), String.valueOf(enroll.getCreateResult()));
                            break;

                    }
                    DialogManager.getInstance().dismissDialogOnUiThread();

                    // On success, the verify-your-account screen for the submitted user name
                    // replaces the content of the login root container, without a back-stack
                    // entry. If the first commit throws, a second commit is tried and its failure
                    // is ignored. The registration key is then added to burnedKeys.
                    if (enroll.getCreateResult() == 0) {
                        Fragment verifyYourAccountFragment = new VerifyYourAccountRegistrationFragment(module.getEnrollToSubmit().useranme);
                        FragmentManager fm = module.mActivity.getSupportFragmentManager();

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.relativeLayoutRootLogin, verifyYourAccountFragment, null);
                        try {
                            ft.commitAllowingStateLoss();
                        } catch (Exception ex) {
                            try {
                                ft.commitAllowingStateLoss();
                            } catch (Exception ignore) {
                            }
                        }

                        module.burnedKeys.add(module.mRegKey);
                    } else {
                        // Any non-zero create result shows its message under the
                        // registration-failed title, and the wizard stays on the current step.
                        DialogManager.getInstance().showErrorDialog(module.mActivity, errorMessage, module.mActivity.getString(R.string.registration_failed));
                    }
                }
            });
        });
    }
}
