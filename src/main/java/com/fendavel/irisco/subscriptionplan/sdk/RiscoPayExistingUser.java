/*
 * Chooses which subscription prompt to show an end user, based on the numeric state in an
 * EndUserBillingContext, and routes that user's button presses. init stores the context and builds
 * the shared third screen with its click handling. It then switches on the state: grand master
 * users get one of the ExistingUser fragments, and other users get a
 * SubscriptionNonGMPopupFragment. Button presses lead to callHome, callSubsFragment, the sites
 * screen or the free trial acknowledgement. needToShowPopForExistingUser is a separate check on
 * whether a popup applies at all. callExistingUserAckAPI acknowledges the free trial through
 * RiscoPay and refreshes billing data before going home.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentOne;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentTwo;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubClickListener;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.system.RGSystem;

public class RiscoPayExistingUser {

    /**
     * State codes returned by EndUserBillingContext.getState(); init handles 1, 3, 4, 5 and 6, and
     * returns false for 0, 2 and any other value.
     */
    public static class EndUserState {
        /**
         * ExistingUserOnFreeTrialNotAcknowledged = 1;
         * ExistingUserOnFreeTrialAcknowledged = 2;
         * ExistingUserOnGracePeriod = 3;
         * NewUserOnGracePeriod = 4 ;
         * ExistingUserExposed = 5;
         * NewUserExposed = 6;
         * NotExposed = 0;
         */
        public static final int ExistingUserOnFreeTrialNotAcknowledged = 1;
        public static final int ExistingUserOnFreeTrialAcknowledged = 2;
        public static final int ExistingUserOnGracePeriod = 3;
        public static final int NewUserOnGracePeriod = 4;
        public static final int ExistingUserExposed = 5;
        public static final int NewUserExposed = 6;
        public static final int NotExposed = 0;
    }

    /**
     * Process-wide singleton; endUserBillingContext holds the context from the last init call.
     */
    private static RiscoPayExistingUser riscoPayExistingUser;
    private EndUserBillingContext endUserBillingContext;

    public static synchronized RiscoPayExistingUser getInstance() {
        if (riscoPayExistingUser == null)
            riscoPayExistingUser = new RiscoPayExistingUser();
        return riscoPayExistingUser;
    }

    public EndUserBillingContext endUserBillingContext() {
        return endUserBillingContext;
    }

    /**
     * Returns true whenever the state has a case, even if the non grand master branch ends up
     * showing nothing. Returns false for a null context or an unhandled state. Grand master status
     * here comes from RiscoPay.getWorkedSite(), whereas needToShowPopForExistingUser reads it from
     * the RGSystem site.
     */
    public boolean init(EndUserBillingContext endUserBillingContextArg, FragmentActivity activity) {
        // The context is stored before the null check, so a null argument clears the previously
        // stored context.
        this.endUserBillingContext = endUserBillingContextArg;
        if (endUserBillingContextArg == null)
            return false;

        // Created before the switch because the exposed states and NewUserOnGracePeriod all show
        // this one fragment, with setOnGrace telling them apart; the listener must already be
        // attached whichever case shows it.
        ExistingUserFragmentThree exUserFr3 = new ExistingUserFragmentThree();
        exUserFr3.setOnClickListener(view -> {
            int id = view.getId();
            if (id == R.id.subscribeBtn) {// subscribe
                try {
                    // Takes this screen off the stack before opening the subscription screen; a
                    // failure is only printed and navigation still proceeds.
                    FragmentUtils.removeFromStack(exUserFr3);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                callSubsFragment(activity);
            }
            // close or do this later
            else if (endUserBillingContextArg.getState() == EndUserState.ExistingUserExposed || endUserBillingContextArg.getState() == EndUserState.NewUserExposed) {

                if (activity instanceof AppLaunchActivity || activity instanceof LoginActivity || activity instanceof MainScreen) {
                    {
                        if (activity instanceof AppLaunchActivity)
                            ((AppLaunchActivity) activity).openSitesScreen(true);
                        else if (activity instanceof LoginActivity)
                            ((LoginActivity) activity).openSitesList();
                        else if (activity instanceof MainScreen) {
                            SitesFragment sites = new SitesFragment();
                            RiscoPayNavigation.getNavigation().replaceFragment(activity, sites);
                        }
                    }
                }
            } else
                callHome(activity);
        });
        switch (endUserBillingContextArg.getState()) {
            // State 1: a grand master sees the first screen, whose done button acknowledges the
            // free trial. Other users see the popup only if it reports blocked, or reports on
            // grace while RiscoPay.isDoNotShowAgainForSubUserPopupDeclined() is false.
            case EndUserState.ExistingUserOnFreeTrialNotAcknowledged: {
                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    ExistingUserFragmentOne fr1 = new ExistingUserFragmentOne();
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, fr1);
                    fr1.setOnClickListener(view -> {
                        int id = view.getId();
                        if (id == R.id.close) {
                            callHome(activity);
                        } else if (id == R.id.doneBtn) {// acknowledged API
                            callExistingUserAckAPI(activity);
                        }
                    });
                } else {
                    SubscriptionNonGMPopupFragment fr = new SubscriptionNonGMPopupFragment();
                    // When neither condition holds, nothing is shown, yet init still returns true.
                    if (fr.isBlocked() || (fr.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {

                        fr.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails siteBillingDetailsArg) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object siteBillingDetailsArg) {
                                callHome(activity);
                            }
                        });
                        RiscoPayNavigation.getNavigation().replaceFragment(activity, fr);
                    }
                }
            }
            return true;
            // State 3: a grand master sees the second screen, where close and later go home, and
            // subscribe removes the screen and then opens the subscription screen.
            case EndUserState.ExistingUserOnGracePeriod: {
                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    ExistingUserFragmentTwo fr2 = new ExistingUserFragmentTwo();
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, fr2);
                    fr2.setClickListener(view -> {
                        int id = view.getId();
                        if (id == R.id.close || id == R.id.doThisLetter_btn) {
                            callHome(activity);
                        } else if (id == R.id.subscribeBtn) {// subscribe
                            try {
                                FragmentUtils.removeFromStack(fr2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callSubsFragment(activity);
                        }
                    });
                } else {
                    SubscriptionNonGMPopupFragment fr = new SubscriptionNonGMPopupFragment();
                    if (fr.isBlocked() || (fr.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {

                        fr.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails siteBillingDetailsArg) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object siteBillingDetailsArg) {
                                callHome(activity);
                            }
                        });
                        RiscoPayNavigation.getNavigation().replaceFragment(activity, fr);
                    }
                }
            }
            return true;
            // States 5 and 6 share handling. A grand master gets the third screen with grace off.
            // Other users always get the popup, retitled to the cloud subscription string with no
            // blocked or grace check, and both of its buttons go home.
            case EndUserState.ExistingUserExposed:
            case EndUserState.NewUserExposed:
                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {

                    exUserFr3.setOnGrace(false);
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, exUserFr3);


                } else {
                    SubscriptionNonGMPopupFragment fr = new SubscriptionNonGMPopupFragment();
                    fr.changeTitle(activity.getString(R.string.cloud_subscription));
                    fr.setSubClickListener(new SubClickListener() {
                        @Override
                        public void onClickOnSubscription(SiteBillingDetails siteBillingDetailsArg) {
                            callHome(activity);
                        }

                        @Override
                        public void onClickOnDoItLetter(Object siteBillingDetailsArg) {
                            callHome(activity);
                        }
                    });
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, fr);
                }
                return true;
            // State 4 reuses the third screen with grace on; for other users the popup is retitled
            // but shown only under the same blocked or grace rule as states 1 and 3.
            case EndUserState.NewUserOnGracePeriod: {
                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    exUserFr3.setOnGrace(true);

                    RiscoPayNavigation.getNavigation().replaceFragment(activity, exUserFr3);
                } else {
                    SubscriptionNonGMPopupFragment fr = new SubscriptionNonGMPopupFragment();
                    fr.changeTitle(activity.getString(R.string.cloud_subscription));
                    if (fr.isBlocked() || (fr.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {

                        fr.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails siteBillingDetailsArg) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object siteBillingDetailsArg) {
                                callHome(activity);
                            }
                        });
                        RiscoPayNavigation.getNavigation().replaceFragment(activity, fr);
                    }
                }
            }
            return true;
        }
        // Reached for states 0, 2 and unknown codes, leaving the current screen unchanged.
        return false;
    }

    public void callSubsFragment(FragmentActivity activity) {
        RiscoPayNavigation.getNavigation().navigateToBestSubscription(activity);
    }

    public void callHome(FragmentActivity activity) {
        RiscoPayNavigation.getNavigation().doThisLatter(activity);
    }

    /**
     * Shows a loading dialog, then chains two asynchronous calls: the free trial acknowledgement,
     * and, once it responds, a billing data refresh. The dialog is dismissed and home opened only
     * after the refresh answers. The acknowledgement's response is not inspected, so the refresh
     * runs in any case.
     */
    public void callExistingUserAckAPI(FragmentActivity activity) {
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showLoadingDialog(activity, "");
        RiscoPay.getInstance(activity).existingUserAcknowledgeFreeTrial(activity, genericResponse -> {
            RiscoPay.getInstance(activity).updateBillingData(activity, result -> {
                dialogManager.dismissDialog();
                callHome(activity);
            });
        });
    }

    /**
     * True only when the state is 1, 3, 5 or 6, the RGSystem site user is a grand master, and the
     * site's basic access subscription state is none of NotRequired, Active or Canceled. For
     * example, state 3 for a grand master with an Active subscription gives false. State 4 never
     * qualifies here, although init handles it. The site, its billing details and basic access are
     * dereferenced without null checks.
     */
    public boolean needToShowPopForExistingUser(EndUserBillingContext endUserBillingContextArg, FragmentActivity activity) {
        int currentExBusState = endUserBillingContextArg.getState();
        //1 -> ExistingUserOnFreeTrialNotAcknowledged
        //3 -> ExistingUserOnGracePeriod
        //5 -> ExistingUserExposed
        //6 -> NewUserExposed

        return (currentExBusState == EndUserState.ExistingUserOnFreeTrialNotAcknowledged ||
                currentExBusState == EndUserState.ExistingUserOnGracePeriod ||
                currentExBusState == EndUserState.ExistingUserExposed ||
                currentExBusState == EndUserState.NewUserExposed) &&
                RGSystem.getInstance().getSite().isUserGrandMaster() &&
                (RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()
                        && RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.Active.getKey() && RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.Canceled.getKey());
    }

}
