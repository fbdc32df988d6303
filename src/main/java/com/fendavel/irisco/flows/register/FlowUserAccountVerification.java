/*
 * Runs the account-verification flow for the registration key held by the module. startFlow first
 * fetches the verification record for that key through ICAPI.execute. If the record carries no
 * error text, a success dialog appears, and its button opens the first details step with the key
 * and record as arguments; an error text instead leads to a failure dialog that backs out through
 * goBack. The user then moves through the details steps with nextStep. At the GDPR step the
 * collected user info is stored in RGSystem and posted; on success the key is burned and the
 * account-verified screen follows.
 */
package com.fendavel.irisco.flows.register;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.UserVerifyGet;
import com.fendavel.irisco.dialogs.DialogEmailVerificationFailed;
import com.fendavel.irisco.dialogs.DialogEmailVerificationSucceeded;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.AccountVerifiedFragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountEmailSentFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsAddressFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.lang.ref.WeakReference;

public class FlowUserAccountVerification implements RegisterModule.iRegisterFlow {
    private static final String TAG = FlowUserAccountVerification.class.getSimpleName();

    /**
     * Holds mActivity, mRegKey, mAccountUserVerifyGet and burnedKeys for every step. It must be
     * set before startFlow, and finish clears it.
     */
    private RegisterModule module;

    /**
     * Besides the shared LazyHolder instance, callers can create separate instances, each with its
     * own module reference.
     */
    public FlowUserAccountVerification(){
    }

    public static FlowUserAccountVerification getInstance(){
        return FlowUserAccountVerification.LazyHolder.INSTANCE;
    }

    @Override
    public void setModule(RegisterModule module) {
        this.module = module;
    }

    /**
     * Initialized on the first getInstance call, which gives one lazily created shared instance.
     */
    private static class LazyHolder {
        static final FlowUserAccountVerification INSTANCE = new FlowUserAccountVerification();
    }


    /** steps to create a site **/
    final String[] fragFlowArr = new String[]{
            "VerifyYourDetailsFragment",
            "VerifyYourDetailsAddressFragment",
            "RegisterUserGDPRFragment",
            "AccountVerifiedFragment",
            "LoginFragment"};


    /**
     * No step is shown here. The first step opens only after the fetched record loads without
     * error and the user confirms the success dialog.
     */
    @Override
    public void startFlow() {
        if (fragFlowArr == null)
            return;
        fetchAccountVerification();
    }

    /**
     * Passes the key as "invitationIdentifier" and the record as "USER_VERIFY_PARCABLE". It relies
     * on fetchAccountVerification having already stored that record in the module.
     */
    private void startUserVerification(){
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier",module.mRegKey);
        bundle.putParcelable("USER_VERIFY_PARCABLE",module.mAccountUserVerifyGet);
        navigateTo(fragFlowArr[0],bundle);
    }

    /**
     * Returns at once when there is no module or activity.
     */
    private void fetchAccountVerification(){
        if(module == null || module.mActivity == null)
            return;

        // The background task reaches the flow only through this reference and stops if it has
        // been cleared.
        WeakReference<FlowUserAccountVerification> weakThis = new WeakReference<FlowUserAccountVerification>(this);
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                FlowUserAccountVerification m = weakThis.get();
                if(m == null) return;

                FragmentManager fm = m.module.mActivity.getSupportFragmentManager();
                RGSystem system = RGSystem.getInstance();
                UserVerifyGet response = new ICAPI().userVerifyGET(system.getElasURL(), m.module.mRegKey);
                // Dismisses the loading dialog as soon as the GET returns, whatever the outcome.
                DialogManager.getInstance().dismissDialogOnUiThread();

                // If ICAPI reports that results can no longer go back to the activity, the fetched
                // record is dropped before it is stored. The same check is repeated before each
                // dialog is shown.
                boolean canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                if (!canReturnResponseToActivity)
                    return;
                // On a network error nothing more is shown. Otherwise the response is kept in the
                // module, where startUserVerification reads it.
                if(!ICAPI.isNetworkError(m.module.mActivity, response.getStatus())) {
                    m.module.mAccountUserVerifyGet = response;
                    if (response.getErrorText() == null) {
                        // show correct email confirmed
                        DialogEmailVerificationSucceeded dialog = new DialogEmailVerificationSucceeded();
                        // Confirming the success dialog opens the first details step.
                        dialog.setDialogFragmentCallback(new DialogFragmentCallback() {
                            @Override
                            public void onClick(DialogFragment dialog, int buttonId) {
                                startUserVerification();
                            }
                        });
                        canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                        if (!canReturnResponseToActivity)
                            return;
                        dialog.show(fm, null);
                    } else {
                        // show wrong email confirmed
                        DialogEmailVerificationFailed dialog = new DialogEmailVerificationFailed(response.getErrorText());
                        // The failure dialog shows the server's error text. While the response
                        // carries that text, its button backs out through goBack.
                        dialog.setDialogFragmentCallback(new DialogFragmentCallback() {
                            @Override
                            public void onClick(DialogFragment dialog, int buttonId) {
                                FlowUserAccountVerification m = weakThis.get();
                                if(m == null)
                                    return;
                                if(response.getErrorText() != null){
                                    m.goBack();
                                } else {
                                    ICAPI.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            final FlowUserAccountVerification m = weakThis.get();
                                            if(m == null) return;
                                            ICAPI icapi = new ICAPI();
                                            RGUser user = RGUser.getInstance();
                                            String newEmail = response.getNewEmail();

                                            boolean authenticated = icapi.authenticateApi(null, user.getUserName(), user.getPassword());
                                            if (!authenticated){
                                                m.goBack();
                                                return;
                                            }

                                            String authorizationType  = user.getAuthorizationTokenType(RGUser.getInstance().getUserName());
                                            String authorizationId = user.getAuthorizationToken(RGUser.getInstance().getUserName());
                                            ResponseJson userVerifyResponse = icapi.userVerifyPUT(system.getElasURL(),authorizationType,authorizationId,newEmail);

                                            boolean canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                                            if(!canReturnResponseToActivity)
                                                return;
                                            if (!ICAPI.isError(m.module.mActivity,userVerifyResponse.getResponseState(),userVerifyResponse.getErrorText())){
                                                final Fragment messageFragment = new VerifyYourAccountEmailSentFragment(newEmail);
                                                FragmentManager fm = m.module.mActivity.getSupportFragmentManager();

                                                canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                                                if (!canReturnResponseToActivity)
                                                    return;

                                                FragmentTransaction ft = fm.beginTransaction();
                                                ft.replace(R.id.relativeLayoutRootLogin, messageFragment);
                                                ft.commit();

                                            }else{
                                                m.goBack();
                                            }

                                        }
                                    });

                                }
                            }
                        });

                        canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                        if (!canReturnResponseToActivity)
                            return;
                        dialog.show(fm, null);
                    }
                }
            }
        });

    }

    /**
     * Called from nextStep at the GDPR step, after any user info in the extras has been stored in
     * RGSystem.
     */
    @Override
    public void submitData(){
        // verify user service
        verifyTheUserData();
    }

    /**
     * Posts RGSystem's user info with the registration key and the saved authorization token type
     * and token for the current user name. If the response has no errors, the loading dialog is
     * dismissed, the key is added to burnedKeys and AccountVerifiedFragment is shown.
     */
    private void verifyTheUserData() {
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                ICAPI icapi = new ICAPI();
                RGUser user = RGUser.getInstance();
                RGSystem system = RGSystem.getInstance();
                ResponseJson userVerifyResponse = icapi.userVerifyPOST(system.getElasURL(),
                        user.getAuthorizationTokenType(RGUser.getInstance().getUserName()),
                        user.getAuthorizationToken(RGUser.getInstance().getUserName()),
                        module.mRegKey,
                        system.getUserInfo());

                boolean canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
                if (!canReturnResponseToActivity)
                    return;

                if (!ICAPI.isError(module.mActivity,userVerifyResponse.getResponseState(),ICAPI.getErrors(userVerifyResponse.getResponseState()))){
                    // all good
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    module.burnedKeys.add(module.mRegKey);
                    navigateTo("AccountVerifiedFragment",null);
                }

            }
        });
    }

    /**
     * When there are back-stack entries, the activity's back action pops the previous screen.
     * Otherwise both the system and user singletons are logged out, a new LoginActivity is started
     * and the current activity is finished.
     */
    private void goBack(){
        if (module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            module.mActivity.onBackPressed();
        } else {
            RGSystem.getInstance().logout(); // cleaning RGSystem data.
            RGUser.getInstance().logout(); // cleaning RGUser data.
            Intent intent = new Intent(module.mActivity, LoginActivity.class);
            module.mActivity.startActivity(intent);
            module.mActivity.finish();
        }
    }

    /**
     * Jumps straight to the last entry, LoginFragment.
     */
    @Override
    public void endFlow() {
        navigateTo(fragFlowArr[fragFlowArr.length-1],null);
    }

    /**
     * Matches step names case-sensitively; unknown names fall back to LoginFragment, and a null
     * rout throws. The arguments are set before canReturnResponseToActivity is checked. When that
     * check fails, the fragment is dropped; otherwise it is shown and recorded on the back stack
     * under the step name.
     */
    @Override
    public void navigateTo(String rout, Bundle extras) {
        Fragment frag;
        switch (rout) {
            case "VerifyYourDetailsFragment":
                frag = new VerifyYourDetailsFragment();
                break;
            case "VerifyYourDetailsAddressFragment":
                frag = new VerifyYourDetailsAddressFragment();
                break;
            case "RegisterUserGDPRFragment":
                frag = new RegisterUserGDPRFragment();
                break;
            case "AccountVerifiedFragment":
                frag = new AccountVerifiedFragment();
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
             boolean canReturnResponseToActivity = ICAPI.canReturnResponseToActivity();
            if (!canReturnResponseToActivity)
                return;
            module.showFragAndBackStack(frag, rout);
        }
    }

    /** Data */
    final String submitFragment = "RegisterUserGDPRFragment";

    /**
     * Returns the entry after the first case-insensitive match. "VerifyYourDetailsFragment" stops
     * the loop at i = 0, ++i gives 1, and "VerifyYourDetailsAddressFragment" is returned.
     * "LoginFragment" or an unknown name gives null. The successor of the GDPR step would be
     * AccountVerifiedFragment, but nextStep submits there instead, and verifyTheUserData navigates
     * to that screen itself.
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
     * At the GDPR step, a UserInfo under "USER_INFO_PARCABLE" replaces the one in RGSystem.
     * Without it, whatever RGSystem already holds is posted. Every other step advances with the
     * extras passed along, and a null successor is ignored.
     */
    @Override
    public void nextStep(String rout, Bundle extras) {
        if(submitFragment.equalsIgnoreCase(rout)){
            if(extras != null && extras.containsKey("USER_INFO_PARCABLE")){
                UserInfo userInfo = extras.getParcelable("USER_INFO_PARCABLE");
                RGSystem system = RGSystem.getInstance();
                system.setUserInfo(userInfo);
            }
            submitData();
        }else {
            String nextRout = computeNextStep(rout);
            if(nextRout != null) {
                navigateTo(nextRout,extras);
            }
        }
    }
    /**
     * After this, navigateTo shows nothing until setModule runs again.
     */
    @Override
    public void finish() {
        module = null;
    }

}
