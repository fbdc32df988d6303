/*
 * Runs the owner-invitation registration flow on a shared RegisterModule. startFlow starts two
 * fetches keyed by module.mRegKey, one for installer info and one for owner info. Each successful
 * fetch stores its result on the module and calls startFlowWithData, which goes on only after the
 * second one arrives and then picks the first screen from incomingType and the login state. Later
 * screens follow fragFlowArr through nextStep and computeNextStep; leaving submitFragment submits
 * the enrollment instead, and the success dialog's OK moves to the last screen. setModule must
 * come before startFlow, because every step reads module, and finish clears it.
 */
package com.fendavel.irisco.flows.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ContactDetails;
import com.fendavel.irisco.cloud.model.Enroll;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.dialogs.Dialog5;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.CompleteRegistrationSiteFragment;
import com.fendavel.irisco.fragments.CompleteRegistrationUserFragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.RegisterUserNewSiteFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

/**
 * One instance is reached through getInstance, so module, mCount and the dialog field stay between
 * flows; startFlow resets the counter for each run.
 */
public class FlowEndUserInvitationAsOwner implements RegisterModule.iRegisterFlow {
    private static final String TAG = "FlowEndUserInvitationAsOwner";
    /**
     * Holds the success dialog from the time it is shown until its OK button is pressed, and is
     * then set back to null.
     */
    private RiscoAlertDialog registrationEnswerDialog;
    private RegisterModule module;

    /**
     * Screen order used by computeNextStep and, through its last entry, by endFlow; each name must
     * match a case in navigateTo, or the default case shows LoginFragment instead.
     */
    final String[] fragFlowArr = new String[]{
            "CompleteRegistrationSiteFragment",
            "CompleteRegistrationUserFragment",
            "RegisterUserGDPRFragment",
            "LoginFragment"
    };
    /**
     * When nextStep is called from this screen, it submits the enrollment instead of moving to the
     * next screen.
     */
    final String submitFragment = "RegisterUserGDPRFragment";
    /**
     * Number of fetches that have finished successfully in the current run; the flow starts when
     * this reaches 2.
     */
    private int mCount;
    /**
     * OK closes the success dialog, moves to the last screen of fragFlowArr and drops the dialog
     * reference; the negative button does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();
            endFlow();
            registrationEnswerDialog = null;
        }

        @Override
        public void onNegativeButtonPressed() {

        }
    };


    /**
     * Private, so the only instance is the one LazyHolder creates.
     */
    private FlowEndUserInvitationAsOwner() {

    }

    /**
     * The holder class is loaded, and the instance built, on the first call; JVM class
     * initialisation makes this happen only once.
     */
    public static FlowEndUserInvitationAsOwner getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void setModule(RegisterModule aParent) {
        module = aParent;
    }

    @Override
    public void startFlow() {
        // Reset before the fetches start, so that only this run's two successes can start the
        // flow; the two fetches may finish in either order.
        mCount = 0;
        fetchInstallerData();
        fetchUserInvatationInfo();

    }

    /**
     * Each successful fetch calls this; only the call that raises mCount to 2 goes on. For
     * example, installer info arrives first (mCount 1, return), then owner info arrives (mCount 2,
     * continue). If a fetch fails or is skipped, it never calls here, so no screen is opened.
     */
    private void startFlowWithData() {
        // wait until both the installer info and the owner info have arrived
        if (++mCount != 2) {
            return;
        }
        if (fragFlowArr == null) return;
        // Every branch below reads the owner info, so nothing is shown without it.
        if (module.inviteOwnerInfo == null) return;
        // no user info, new user and incoming type "4": start at the site registration
        if (((RGSystem.getInstance() == null) ||
                (RGSystem.getInstance().getUserInfo() == null))
                && (module.inviteOwnerInfo.isNewUser()) && ("4".equalsIgnoreCase(module.incomingType))
        )
        {
            navigateTo(fragFlowArr[0], bundleRegisterData());
            return;
        }
        // incoming type "4" or "5": warn when the logged in user differs from the invited one
        if (("4".equalsIgnoreCase(module.incomingType))
                || ("5".equalsIgnoreCase(module.incomingType)))
        {
            // The email check runs only when user info exists and RGUser reports a login;
            // otherwise the flow goes straight to the site screen.
            if (((RGSystem.getInstance() != null) &&
                    (RGSystem.getInstance().getUserInfo() != null)) &&
                    (RGUser.getInstance() != null) && (RGUser.getInstance().isLoggedIn())) {
                String newUserEmail = module.inviteOwnerInfo.getEmail();
                String currentUserEmail = RGSystem.getInstance().getUserInfo().getEmail();
                if (!currentUserEmail.toLowerCase().trim().equalsIgnoreCase(newUserEmail.toLowerCase().trim())) {
                    // If the invitation is for a new account, showNotSameUserDialog runs; if it is
                    // for an existing one, reLoginWithNewAccount runs. Both end by restarting the
                    // app.
                    boolean isNewUser=module.inviteOwnerInfo.isNewUser();
                    if(isNewUser)
                    {
                        showNotSameUserDialog(newUserEmail,currentUserEmail);
                    }
                    else
                    {
                        reLoginWithNewAccount(newUserEmail,currentUserEmail);
                    }
                }
            }
            // The site screen is still opened after a mismatch dialog is shown; the dialog's
            // button then relaunches through AppLaunchActivity.
            navigateTo(fragFlowArr[0], bundleRegisterData());
            return;
        }

        // Any other incoming type starts at the second screen, the user-completion step.
        navigateTo(fragFlowArr[1], bundleRegisterData());
    }

    /**
     * Shows a non-cancelable dialog with OK and Cancel for an invitation meant for a different,
     * existing account. It differs from showNotSameUserDialog only in the message resource it
     * uses.
     */
    private void reLoginWithNewAccount(final String invitationEmail,final String currentUserEmail)
    {
        String notSameUserMessage = module.mActivity.getString(R.string.invite_intendet_for, invitationEmail);
        String message = module.mActivity.getString(R.string.invite_for_another_existing_user, currentUserEmail,invitationEmail);
        Dialog5  notSameUserDialog=new Dialog5(View.GONE, View.GONE,module.mActivity.getDrawable(R.drawable.error_icon), notSameUserMessage, message, View.VISIBLE,
                module.mActivity.getString(R.string.ok), View.VISIBLE, module.mActivity.getString(R.string.cancel),View.GONE,"",View.GONE,"");
        notSameUserDialog.setCancelable(false);

        notSameUserDialog.setDialogFragmentCallback(new DialogFragmentCallback() {
            @Override
            public void onClick(DialogFragment dialog, int button) {
                // OK logs out both RGSystem and RGUser and presets the invited email as the user
                // name. Cancel keeps the current session. Either way, the dialog closes and
                // AppLaunchActivity starts in place of the current activity.
                if (button == Dialog5.WHICH_POSITIVE) {
                    RGSystem.getInstance().logout();
                    RGUser.getInstance().logout();
                    RGUser.getInstance().setUserName(invitationEmail);
                }
                dialog.dismiss();
                Intent intent = new Intent(module.mActivity, AppLaunchActivity.class);
                module.mActivity.startActivity(intent);
                module.mActivity.finish();

            }

        });
        notSameUserDialog.show(module.mActivity.getSupportFragmentManager(), "DialogOneImageButton");
    }

    /**
     * Same dialog and button handling as reLoginWithNewAccount, but with the message for an
     * invitation to a new account.
     */
    private void showNotSameUserDialog(final String invitationEmail,final String currentUserEmail) {
        String notSameUserMessage = module.mActivity.getString(R.string.invite_intendet_for, invitationEmail);
        String message = module.mActivity.getString(R.string.invite_for_another_new_user, currentUserEmail,invitationEmail);

        Dialog5  notSameUserDialog=new Dialog5(View.GONE, View.GONE,module.mActivity.getDrawable(R.drawable.error_icon), notSameUserMessage, message, View.VISIBLE,
                module.mActivity.getString(R.string.ok), View.VISIBLE, module.mActivity.getString(R.string.cancel),View.GONE,"",View.GONE,"");
        notSameUserDialog.setCancelable(false);

        notSameUserDialog.setDialogFragmentCallback(new DialogFragmentCallback() {
            @Override
            public void onClick(DialogFragment dialog, int button) {
                // Only OK changes the session; after either button, the app restarts at
                // AppLaunchActivity.
                if (button == Dialog5.WHICH_POSITIVE) {
                    RGSystem.getInstance().logout();
                    RGUser.getInstance().logout();
                    RGUser.getInstance().setUserName(invitationEmail);
                }
                dialog.dismiss();
                Intent intent = new Intent(module.mActivity, AppLaunchActivity.class);
                module.mActivity.startActivity(intent);
                module.mActivity.finish();

            }

        });
        notSameUserDialog.show(module.mActivity.getSupportFragmentManager(), "DialogOneImageButton");
    }

    /**
     * Builds the first screen's arguments: the registration key, both invitation infos, and the
     * enrollment object that the screens fill in and submitData later sends.
     */
    private Bundle bundleRegisterData() {
        Bundle args = new Bundle();
        args.putString("invitationIdentifier", module.mRegKey);
        args.putParcelable(UserInvitationInfo.TAG, module.inviteOwnerInfo);
        args.putParcelable("INSTALLER_TAG", module.inviteInstallerInfo);
        args.putParcelable(Enroll.TAG, module.getEnrollToSubmit());
        return args;

    }

    /**
     * Does nothing when the key or the activity is missing; mCount then never reaches 2 and the
     * flow does not start.
     */
    private void fetchUserInvatationInfo() {

        // fetch data
        if ((module.mRegKey != null) && (module.mActivity != null)) {

            ICAPI.executeAsync(new Runnable() {
                @Override
                public void run() {
                    RGSystem rgSystem = RGSystem.getInstance();
                    ICAPI api = new ICAPI();
                    UserInvitationInfo info = api.userInvatationInfoPOST(rgSystem.getElasURL(), module.mRegKey);

                    // On an error, the dialog shows the server's error text, with no second line,
                    // custom button or icon unless the code-18 case below replaces them.
                    if (ICAPI.isError(module.mActivity, info.getResponseState())) {
                        String errorMessage1 = null;
                        errorMessage1 = info.getErrorText();
                        String errorMessage2 = null;
                        String errorButton = null;
                        Drawable errorResId = null;
                        // Error code "18" swaps in the invitation-failed texts, a go-to-login
                        // button and a red triangle icon.
                        if ("18".equalsIgnoreCase(info.getResponseState().getErrorTextCodeID())) {
                            errorMessage2 = module.mActivity.getString(R.string.invitation_failed);
                            errorMessage1 = module.mActivity.getString(R.string.invitation_failed_message);
                            errorButton = module.mActivity.getString(R.string.go_to_login);
                            errorResId = ResourcesCompat.getDrawable(module.mActivity.getResources(),
                                    R.drawable.triangle_red, module.mActivity.getTheme());
                        }
                        // Returns before any UI work when ICAPI reports the activity cannot take
                        // the response.
                        if (!ICAPI.canReturnResponseToActivity()) return;

                            DialogManager.getInstance().showErrorDialog(
                                    module.mActivity,
                                    errorMessage1,
                                    errorMessage2,
                                    errorButton,
                                    errorResId,
                                    new DialogInterface.OnClickListener() {
                                        // If screens are on the back stack, the dialog goes back
                                        // one screen; otherwise it logs out both RGSystem and
                                        // RGUser and replaces the activity with LoginActivity.
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0)
                                                module.mActivity.onBackPressed();
                                            else {
                                                RGSystem.getInstance().logout();
                                                RGUser.getInstance().logout();
                                                Intent intent = new Intent(module.mActivity, LoginActivity.class);
                                                if (!ICAPI.canReturnResponseToActivity()) return;
                                                module.mActivity.startActivity(intent);
                                                module.mActivity.finish();
                                            }
                                        }
                                    });
                        // Error code 18, or that exact server text, adds the key to
                        // module.burnedKeys; a successful submission adds it to the same set.
                        if ("18".equalsIgnoreCase(info.getResponseState().getErrorTextCodeID()) ||
                                "Invitation already at final state".equalsIgnoreCase(info.getResponseState().getErrorText())) {
                            module.burnedKeys.add(module.mRegKey);
                        }

                    } else {
                        // Stored before startFlowWithData so that bundleRegisterData can include
                        // it.
                        module.inviteOwnerInfo = info;
                        if (!ICAPI.canReturnResponseToActivity()) return;
                        startFlowWithData();
                    }
                }
            });
        }
    }

    private void fetchInstallerData() {

        // Created once, outside the runnable, and used for the single installer request.
        final ICAPI api = new ICAPI();
        // fetch data
        ICAPI.executeAsync(new Runnable() {
            @Override
            public void run() {

                RGSystem rgSystem = RGSystem.getInstance();
                // The module fields are read when the runnable runs, not when it is queued.
                FragmentActivity activity = module.mActivity;
                final String token = module.mRegKey;

                // A missing activity or key ends the fetch silently; mCount then stays short of 2.
                if ((activity == null) || (token == null)) return;
                if (!ICAPI.canReturnResponseToActivity()) return;
                UserInvitationInfo info = api.userInvatationInstallerInfoPOST(rgSystem.getElasURL(), token);
                // Checked again after the request, because the activity's state may change while
                // the POST is under way.
                if (!ICAPI.canReturnResponseToActivity()) return;

                if (ICAPI.isError(module.mActivity, info.getResponseState())) {
                    if (!ICAPI.canReturnResponseToActivity()) return;
                    // Shows only the server text, with the same dismiss handling as the owner
                    // fetch: go back if possible, otherwise log out and open LoginActivity.
                    DialogManager.getInstance().showErrorDialog(module.mActivity, info.getErrorText(), null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0)
                                module.mActivity.onBackPressed();
                            else {
                                RGSystem.getInstance().logout();
                                RGUser.getInstance().logout();
                                Intent intent = new Intent(module.mActivity, LoginActivity.class);
                                if (!ICAPI.canReturnResponseToActivity()) return;
                                module.mActivity.startActivity(intent);
                                module.mActivity.finish();
                            }
                        }
                    });
                } else {
                    // Stored before it is counted, so the installer info is in place whichever
                    // fetch finishes second.
                    module.inviteInstallerInfo = info;
                    if (!ICAPI.canReturnResponseToActivity()) return;
                    startFlowWithData();
                }
            }
        });

    }

    @Override
    public void submitData() {
        // Reached only from nextStep when leaving submitFragment.
        completeInvitedUserRegistration();

    }

    @Override
    public void endFlow() {
        // Moves to the last entry of fragFlowArr with no arguments.
        navigateTo(fragFlowArr[fragFlowArr.length - 1],
                null);
    }


    @Override
    public void navigateTo(String aFragName, Bundle aBunle) {
        //need to create the next fragment by pressing next
        Fragment fragment = null;
        // Case-sensitive String switch; an unknown name falls back to LoginFragment.
        // RegisterUserNewSiteFragment is not in fragFlowArr, so it opens only when that name is
        // passed in directly.
        switch (aFragName) {
            case "RegisterUserNewSiteFragment":
                fragment = new RegisterUserNewSiteFragment();
                break;
            case "RegisterUserGDPRFragment":
                fragment = new RegisterUserGDPRFragment();
                break;
            case "CompleteRegistrationSiteFragment":
                fragment = new CompleteRegistrationSiteFragment();
                break;
            case "CompleteRegistrationUserFragment":
                fragment = new CompleteRegistrationUserFragment();
                break;
            case "LoginFragment":
                fragment = new LoginFragment();
                break;
            default:
                fragment = new LoginFragment();
                break;
        }
        // After finish has cleared module, the fragment is created but not shown.
        if (module != null) {
            // A null bundle leaves the fragment's arguments unset, as endFlow does.
            if (aBunle != null) {
                fragment.setArguments(aBunle);
            }
            if (!ICAPI.canReturnResponseToActivity()) return;
            module.showFragAndBackStack(fragment, aFragName);
        }

    }

    @Override
    public String computeNextStep(String current) {
        // Searches fragFlowArr without case and returns the entry after the match.
        // "CompleteRegistrationSiteFragment" matches at 0 and gives
        // "CompleteRegistrationUserFragment". The last entry gives index 4, and an unknown name
        // gives 5; both reach the length 4 or more and return null.
        int i = 0;
        if (current == null) return null;

        int l = fragFlowArr.length;
        while ((i < l) && (!current.equalsIgnoreCase(fragFlowArr[i]))) i++;
        if (++i < l) return fragFlowArr[i];//make the next one
        else return null;

    }

    @Override
    public void nextStep(String aCurrentfrag, Bundle args) {

        // send the data for the current fragment
        if (submitFragment.equalsIgnoreCase(aCurrentfrag)) {
            submitData();
        } else {
            String next = computeNextStep(aCurrentfrag);
            if (next != null) {
                if (!ICAPI.canReturnResponseToActivity()) return;
                // Asks DialogManager to dismiss its dialog on the UI thread before the next screen
                // is shown.
                DialogManager.getInstance().dismissDialogOnUiThread();
                navigateTo(next, args);
            }
        }

    }

    @Override
    public void finish() {//we finish

        // Drops the module reference; setModule must be called again before startFlow reuses the
        // shared instance.
        module = null;
    }

    /**
     * finalize the invitation
     */
    private void completeInvitedUserRegistration() {
        // The request runs inside ICAPI.execute, and every UI change is posted back through
        // runOnUiThread.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                Enroll enrollToSubmit = module.getEnrollToSubmit();
                // If the screens did not fill in contact details, they are built from the owner
                // info, along with the name. phone1 is preferred, phone2 is the fallback, and no
                // phone is set when both are empty.
                if (enrollToSubmit.getUserContactDetails() == null) {
                    ContactDetails contactDetails = new ContactDetails();
                    contactDetails.setCountryId(module.inviteOwnerInfo.getCountryId());
                    contactDetails.setCountryState(module.inviteOwnerInfo.getCountryState());
                    contactDetails.setCity(module.inviteOwnerInfo.getCity());
                    contactDetails.setAddress(module.inviteOwnerInfo.getAddress());
                    contactDetails.setZipCode(module.inviteOwnerInfo.getZipCode());
                    if (!TextUtils.isEmpty(module.inviteOwnerInfo.getPhone1())) {
                        contactDetails.setPhone(module.inviteOwnerInfo.getPhone1());
                    } else if (!TextUtils.isEmpty(module.inviteOwnerInfo.getPhone2())) {
                        contactDetails.setPhone(module.inviteOwnerInfo.getPhone2());
                    }
                    enrollToSubmit.setName(module.inviteOwnerInfo.getName());
                    enrollToSubmit.setUserContactDetails(contactDetails);
                }
                RGSystem rgSystem = RGSystem.getInstance();
                ICAPI api = new ICAPI();

                if (!ICAPI.canReturnResponseToActivity()) return;
                final ResponseJson response = api.userInvatationSubmit(rgSystem.getElasURL(), module.mRegKey, enrollToSubmit);
                // The error state is worked out before switching threads; the UI runnable then
                // uses only final values.
                final boolean isError = ICAPI.isError(module.mActivity, response.getResponseState());
                if (!ICAPI.canReturnResponseToActivity()) return;
                module.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // There are three outcomes: an error state gives a mapped failure message;
                        // no error and empty error text means success; no error but some error
                        // text is shown as a failure.
                        if (isError) {
                            DialogManager.getInstance().dismissDialog();

                            String error;
                            if (response.getErrorText() != null) {
                                // Text "111" and "113" map to localized messages, and any other
                                // text is shown as it is. With no text, HTTP status 422 gives a
                                // fixed string; otherwise the message is null.
                                if (response.getErrorText() != null && response.getErrorText().equals("111")) {
                                    error = module.mActivity.getString(R.string.unauthorized);
                                } else if (response.getErrorText().equals("113")) {
                                    error = module.mActivity.getString(R.string.server_hostname_not_found);
                                } else {
                                    error = response.getErrorText();
                                }
                            } else if (response.getStatus() == 422) {
                                error = "422 Unprocessable Entity ";
                            } else {
                                error = null;
                            }

                            if(!ICAPI.canReturnResponseToActivity())return;
                            DialogManager.getInstance().showErrorDialog(module.mActivity, error, module.mActivity.getString(R.string.registration_failed));

                        } else if (TextUtils.isEmpty(response.getErrorText())) {

                            // show answer dialog

                            registrationEnswerDialog = new RiscoAlertDialog(module.mActivity, module.mActivity.getString(R.string.register), "SUCCESS", module.mActivity.getString(R.string.ok), false);
                            // Pressing OK leads through mButtonPressedListener to endFlow, which
                            // moves to the last screen.
                            registrationEnswerDialog.setButtonListener(mButtonPressedListener);
                            if(!ICAPI.canReturnResponseToActivity())return;
                            registrationEnswerDialog.show();
                            // The DialogManager dialog is dismissed after the success dialog is
                            // shown.
                            DialogManager.getInstance().dismissDialog();

                            // burn the token
                            module.burnedKeys.add(module.mRegKey);

                        } else {
                            if(!ICAPI.canReturnResponseToActivity())return;
                            DialogManager.getInstance().showErrorDialog(module.mActivity, response.getErrorText(), module.mActivity.getString(R.string.registration_failed));

                        }
                    }
                });

            }
        });
    }


    /**
     * Not loaded until getInstance first reads INSTANCE, so the instance is built lazily.
     */
    private static class LazyHolder {
        static final FlowEndUserInvitationAsOwner INSTANCE = new FlowEndUserInvitationAsOwner();
    }
}
