/*
 * Decides which subscription or billing screen, if any, to put in front of the user, and moves
 * between those screens and the main screen. The billing details of the site held by RiscoPay (its
 * subscription state, expiry date and auto-renew product) are checked against the system's alarm
 * status and whether the user is the site's grand master. From that, the code either builds a
 * popup or subscription fragment and swaps it into the activity's container, or restarts
 * MainScreen. One shared instance keeps the last fragment it shows, so that onAlarmStarted can
 * close that fragment later. It also keeps a flag so that the non-optimal popup is shown only once
 * until resetNonOptimal clears it.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.BestSubscriptionFragment;
import com.fendavel.irisco.subscriptionplan.ChangeBestSubs;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentOne;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentTwo;
import com.fendavel.irisco.subscriptionplan.SubsConfirmDialog;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPayExistingUser;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers reach this through getNavigation(), so the fragment record and the non-optimal flag are
 * shared by every screen that uses it.
 */
public class RiscoPayNavigation {

    /**
     * Created the first time getNavigation is called and kept for the life of the process.
     */
    private static RiscoPayNavigation navigation;
    private String TAG = RiscoPayNavigation.class.getSimpleName();

    /**
     * Set by replaceFragment and showFragment, but not by replaceFragmentById. onAlarmStarted
     * reads it to decide what to close, then clears it.
     */
    private Fragment mFragment = null;
    /**
     * Once set to true, showIfNonOptimal shows nothing more until resetNonOptimal sets it back to
     * false.
     */
    private AtomicBoolean nonOptimalShown = new AtomicBoolean(false);

    public static RiscoPayNavigation getNavigation() {
        if (navigation == null)
            navigation = new RiscoPayNavigation();
        return navigation;
    }

    /**
     * Boolean argument key passed to BestSubscriptionFragment. The navigate methods set it to true
     * for the best-subscription view and false for the user-subscription view.
     */
    public static final String SUBSCRPTION_VIEW = "SUBSCRPTION_VIEW";
    public static final String SUBSCRPTION_VIEW_SITE = "SUBSCRPTION_VIEW_SITE";


    /**
     * Opens BestSubscriptionFragment with the view flag set to true. Its listener sends "do it
     * later" back to MainScreen and sends plan selection on to ChangeBestSubs.
     */
    public void navigateToBestSubscription(FragmentActivity activity) {
        BestSubscriptionFragment fragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, true);
        fragment.setArguments(bundle);
        fragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, fragment);
    }

    public void changeBestSubs(FragmentActivity activity) {
        replaceFragment(activity, new ChangeBestSubs());
    }



    /**
     * Each call adds a back stack entry. The fragment is also recorded in mFragment, so that an
     * alarm can close it.
     */
    public void replaceFragment(FragmentActivity activity, Fragment fragment) {
        mFragment = fragment;
        int resId;
        // The container depends on the host activity. Any activity that is neither MainScreen nor
        // AppLaunchActivity gets the login root layout, so that layout id must exist in that
        // activity.
        if (activity instanceof MainScreen) {
            resId = R.id.frame_container;
        } else if (activity instanceof AppLaunchActivity) {
            resId = R.id.relativeLayoutAppLaunch;
        } else {
            resId = R.id.relativeLayoutRootLogin;
        }

        FragmentManager mgr = activity.getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        transaction.replace(resId, fragment);
        transaction.addToBackStack(null);
        // Unlike commit(), this does not throw if the activity has already saved its state, but
        // the change can then be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Shows a dialog fragment on top of the current screen, without taking a container or a back
     * stack entry, and records it for onAlarmStarted.
     */
    public void showFragment(FragmentActivity activity, DialogFragment fragment) {
        mFragment = fragment;
        fragment.show(activity.getSupportFragmentManager(), null);
    }

    public void resetNonOptimal() {
        nonOptimalShown.set(false);
    }

    /**
     * Shows the non-optimal popup only when all of these hold: the user is grand master, RiscoPay
     * reports any state other than SubscriptionOptimal, the popup has not been shown since the
     * last reset, and the user has not declined it for this site id.
     */
    public void showIfNonOptimal(FragmentActivity activity) {
        if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
            RiscoPay.SubscriptionCampationState campationState = RiscoPay.getInstance(activity).isUserHaveNonOptimalSubscription();
            if (campationState != RiscoPay.SubscriptionCampationState.SubscriptionOptimal) {
                if (nonOptimalShown.get() == false) {
                    if (!RiscoPay.isNonOptimalPopupDeclined(RiscoPay.getWorkedSite().getId())) {
                        showFragment(activity, new SubscriptionIsNotOptimalFragment());
                        // The flag is set only after a successful show, so a declined site leaves
                        // the flag false and the next site can still get the popup.
                        nonOptimalShown.set(true);
                    }
                }
            }

        }
    }


    // true means login goes to sites
    // false means user has billing error and handle by the fragment
    public boolean checkSubscription(FragmentActivity activity) {

        // Both the grand-master and non-grand-master popups use this listener. Subscribing opens
        // the best-subscription view, and "do it later" restarts MainScreen.
        SubClickListener subClickListener = new SubClickListener() {
            @Override
            public void onClickOnSubscription(SiteBillingDetails siteBillingDetails) {
                navigateToBestSubscription(activity);

            }

            @Override
            public void onClickOnDoItLetter(Object o) {
                doThisLatter(activity, o);
            }
        };

        RGSystem rgSystem = RGSystem.getInstance();
        Site site = RiscoPay.getWorkedSite();

        Fragment fragment = null;

        // With no billing details there is nothing to check, so the login flow goes on as normal.
        if (site.getSiteBillingDetails() == null) {
            return true;
        }

        // During an alarm no billing screen is shown, so the user can reach the site.
        if ( (RGSystem.getInstance() != null) && (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) )
        {
            return true;
        }

        // The checks below compare this state with SubscriptionState keys in a fixed order: states
        // that need no payment first, then states that do, then the expiry reminder.
        int state = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        if (state == SubscriptionState.NotRequired.getKey()
                || state == SubscriptionState.Active.getKey())
        {
            return true;
        }

        // These six states mean payment is owed, on grace, suspended or expired. Any other state
        // drops to the reminder check below.
        if (state == SubscriptionState.OwnerHasToPay.getKey()
                || state == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()
                || state == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey()
                || state == SubscriptionState.Suspended.getKey()
                || state == SubscriptionState.OnGrace.getKey()
                || state == SubscriptionState.Expired.getKey())
        {

            // A user who is not grand master cannot pay, so the popup only tells them about the
            // problem.
            if (!site.isUserGrandMaster()) {
                if (state == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey()){
                    // dayDiff returns -1 when the expiry date cannot be read. Since -1 is not
                    // greater than 7, the code then goes on toward the popup.
                    if ( dayDiff() > 7){
                        // more than 7 days left, no reminder needed
                        return true;
                    }
                }

                fragment = new SubscriptionNonGMPopupFragment();
                // A canceled subscription whose popup the sub-user marked "do not show again"
                // shows nothing and lets login go on.
                if (state == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey() && RiscoPay.isDoNotShowAgainForSubUserPopupDeclined()) {
                    return true;
                }
                SubscriptionNonGMPopupFragment subsNonGroup = ((SubscriptionNonGMPopupFragment)fragment);
                // Whether to show the popup is decided by the new fragment itself. For example,
                // state Expired with neither isOnGrace nor isBlocked true returns true and shows
                // no screen.
                if (subsNonGroup.isOnGrace() || subsNonGroup.isBlocked())
                {
                    subsNonGroup.setSubClickListener(subClickListener);
                }
                else
                {
                    return true;
                }
            }

            else
            {
                // The grand master gets the existing-user screen. It is marked as on grace only
                // when the state is exactly OnGrace, not OwnerHasToPayCurrentlyOnGrace.
                ExistingUserFragmentThree fragment1 = new ExistingUserFragmentThree();
                fragment1.setOnGrace(state == SubscriptionState.OnGrace.getKey());

                fragment = fragment1;
                // The subscribe button opens the best-subscription view. Any other click leaves
                // this screen by the route chosen below.
                fragment1.setOnClickListener(v -> {
                    if (v.getId() != R.id.subscribeBtn) {
                        if (RGSystem.getInstance().getEndUserBillingContext() != null)
                        {
                            int billingState = RGSystem.getInstance().getEndUserBillingContext().getState();
                            // For a billing context state of 5 or 6, the user goes to the sites
                            // list, but only from AppLaunchActivity or LoginActivity. From any
                            // other activity the click does nothing.
                            if (billingState == 5 || billingState == 6) {
                                if ((activity instanceof AppLaunchActivity) || (activity instanceof LoginActivity) ) {
                                    if (activity instanceof AppLaunchActivity)
                                        ((AppLaunchActivity) activity).openSitesScreen(true);
                                    else if (activity instanceof LoginActivity)
                                        ((LoginActivity) activity).openSitesList();
                                }
                            } else {
                                // For any other billing context state, MainScreen is restarted.
                                getNavigation().doThisLatter(activity);
                            }
                        }
                        else
                        {
                            // With no billing context at all, the sites-list route is taken, as
                            // for states 5 and 6.
                            if ((activity instanceof AppLaunchActivity) || (activity instanceof LoginActivity) ) {
                                if (activity instanceof AppLaunchActivity)
                                    ((AppLaunchActivity) activity).openSitesScreen(true);
                                else if (activity instanceof LoginActivity)
                                    ((LoginActivity) activity).openSitesList();
                            }
                        }
                    } else {
                        getNavigation().navigateToBestSubscription(activity);
                    }
                });
            }
        }
        else if (needToShowSubsEndRemainder(site.getSiteBillingDetails())) {
            // Reached only for states outside both lists above, when the expiry is within 7 days
            // with no auto-renew product and no free trial. The grand master gets a popup built
            // from the state.
            if (site.isUserGrandMaster()) {
                fragment = new SubscriptionGMPopupFragment(state);
                ((SubscriptionGMPopupFragment)fragment).setSubClickListener(subClickListener);
            } else {
                // As in the payment branch, a sub-user sees the reminder only when dayDiff is 7 or
                // less, including the -1 returned on a parse failure.
                if (dayDiff() > 7){
                    // more than 7 days left, no reminder needed
                    return true;
                }
                fragment = new SubscriptionNonGMPopupFragment();
                ((SubscriptionNonGMPopupFragment)fragment).setSubClickListener(subClickListener);
            }
        }

        // No branch chose a screen, so the caller goes on. Otherwise the screen is shown and false
        // tells the caller that the fragment now handles the flow.
        if (fragment == null) {
            return true;
        } else {
            replaceFragment(activity, fragment);
            return false;
        }
    }

    /**
     * Reads the worked site's expiry date and returns the day count that RiscoPay.dayDifference
     * gives from now to that date.
     */
    public static long dayDiff() {
        // The pattern has no zone field, so the date is read in the device's default time zone.
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date d2 = format2.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate());
            return RiscoPay.dayDifference(new Date(), d2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a date in another format or a missing value along the chain,
        // gives -1.
        return -1;
    }

    /**
     * Tells whether the subscription is about to end with nothing set to replace it. A parse or
     * null failure gives false, so no reminder is shown.
     */
    private boolean needToShowSubsEndRemainder(SiteBillingDetails siteBillingDetails) {

        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date d2 = format2.parse(siteBillingDetails.getBasicAccess().getSubscriptionExpireDate());
            long forDiff = RiscoPay.dayDifference(new Date(), d2);
            String autoRenew = siteBillingDetails.getBasicAccess().getAutoRenewProductId();
            // All three must hold: a difference of 7 or less, an auto-renew product id that is
            // null or empty, and a state other than OnFreeTrial. For example, a difference of 3
            // with a null auto-renew id and a paid state gives true, while the same with any
            // auto-renew id set gives false.
            return forDiff <= 7 && (siteBillingDetails.getBasicAccess().getAutoRenewProductId() == null || siteBillingDetails.getBasicAccess().getAutoRenewProductId().isEmpty()) && siteBillingDetails.getBasicAccess().getSiteSubscriptionState() != SubscriptionState.OnFreeTrial.getKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes any open dialog, then either restarts MainScreen straight away or first runs
     * checkSubscription, which may show a billing screen instead.
     */
    public void openMainScreen(FragmentActivity activity) {
        DialogManager.getInstance().dismissDialog();
        View v = activity.getCurrentFocus();
        RGSystem rgSystem = RGSystem.getInstance();
        Site site = RiscoPay.getWorkedSite();

        // Unlike checkSubscription, this calls RGSystem.getInstance() without testing it for null
        // first.
        if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM)
        {
            doThisLatter(activity);
            return;
        }

        // With no site or no billing details, the user goes straight to MainScreen.
        if (site == null || site.getSiteBillingDetails() == null) {
            doThisLatter(activity);
            return;
        }

        int state = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        // States that need no payment go straight to MainScreen.
        if (state == SubscriptionState.NotRequired.getKey()
                || state == SubscriptionState.Active.getKey()) {
            doThisLatter(activity);
        } else {
            if (site.getSiteBillingDetails() != null) {
                // A canceled subscription skips RiscoPayExistingUser and goes right to
                // checkSubscription. The keyboard is hidden first so it does not cover the screen
                // that may appear.
                if ((site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey())) {
                    if (v != null)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // On MainScreen, a true result opens the multi-panel view in place. From any
                    // other activity, a true result restarts MainScreen.
                    if ((activity instanceof MainScreen)) {
                        if (checkSubscription(activity)) {
                            ((MainScreen) activity).onFragmentInteraction("multi_panel_interaction");
                        }
                    } else {
                        if (checkSubscription(activity)) {
                            doThisLatter(activity, this);
                        }
                    }
                    return;
                }
            }

            Log.e(TAG, "openMainScreen: " + site.getSiteBillingDetails());


            // The same check runs only when RiscoPayExistingUser.init returns false. When it
            // returns true, this method does nothing more.
            if (!RiscoPayExistingUser.getInstance().init(rgSystem.getEndUserBillingContext(), activity))
            {
                if (v != null)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if ((activity instanceof MainScreen)) {
                    if (checkSubscription(activity)) {
                        ((MainScreen) activity).onFragmentInteraction("multi_panel_interaction");
                    }
                } else {
                    if (checkSubscription(activity)) {
                        doThisLatter(activity, this);
                    }
                }
            }
        }
    }

    /**
     * Shows the non-grand-master popup with its title changed to the cloud subscription string.
     */
    private void showContactToSiteGrandMaster(FragmentActivity activity) {
        SubscriptionNonGMPopupFragment fragment = new SubscriptionNonGMPopupFragment();
        fragment.changeTitle(activity.getString(R.string.cloud_subscription));
        replaceFragment(activity, fragment);
    }

    /**
     * Replaces the loading dialog with a subscription popup. During an alarm, or when no site is
     * being worked on, the loader is still closed but no popup appears.
     */
    public void callSubscriptionDialog(SiteLogin siteLogin, FragmentActivity activity) {
        DialogManager.getInstance().dismissDialogLoading();

        RGSystem rgSystem = RGSystem.getInstance();

        SubClickListener subClickListener = new SubClickListener() {
            @Override
            public void onClickOnSubscription(SiteBillingDetails siteBillingDetails) {
                navigateToBestSubscription(activity);
            }

            @Override
            public void onClickOnDoItLetter(Object o) {
                doThisLatter(activity, o);
            }
        };

        if ( (RGSystem.getInstance() != null) && (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) )
        {
            return;
        }

        Site site = RiscoPay.getWorkedSite();
        if (site == null) {
            return;
        }

        // The non-grand-master popup gets only the listener. The grand-master popup is also built
        // from the login response.
        if (!site.isUserGrandMaster()) {
            SubscriptionNonGMPopupFragment fragment = new SubscriptionNonGMPopupFragment();

            fragment.setSubClickListener(subClickListener);
            replaceFragment(activity, fragment);
        } else {
            SubscriptionGMPopupFragment fragment = new SubscriptionGMPopupFragment(siteLogin);
            ((SubscriptionGMPopupFragment)fragment).setSubClickListener(subClickListener);
            replaceFragment(activity, fragment);
        }
    }

    /**
     * Puts the confirm dialog in the main container as a normal fragment, not as a dialog. mode
     * and showInnerLoaderOPN set which buttons show, and btn becomes the first action button's
     * text.
     */
    public void billingError(FragmentActivity activity, String message, String btn, int mode, boolean showInnerLoaderOPN) {
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();
        subsConfirmDialog.setButtonVisibility(mode, showInnerLoaderOPN);

        // The action just closes the dialog through its own back handling. Cancel does nothing.
        subsConfirmDialog.setActionListener(new ActionListener<Object>() {
            @Override
            public void onAction(Object o) {
                subsConfirmDialog.onBackPressed();
            }

            @Override
            public void onCancel() {

            }
        });
        // The dialog receives its text through these argument keys.
        Bundle bundle = new Bundle();
        bundle.putString("actionButton1", btn);
        bundle.putString("message", message);

        subsConfirmDialog.setArguments(bundle);

        replaceFragment(activity, subsConfirmDialog);

    }

    /**
     * Same as the overload above, but passes only the message and sets no button mode or button
     * text.
     */
    public void billingError(FragmentActivity activity, String message) {
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();

        subsConfirmDialog.setActionListener(new ActionListener<Object>() {
            @Override
            public void onAction(Object o) {
                subsConfirmDialog.onBackPressed();
            }

            @Override
            public void onCancel() {

            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        subsConfirmDialog.setArguments(bundle);

        replaceFragment(activity, subsConfirmDialog);

    }

    /**
     * Warns that the subscription was bought on another platform, using DialogManager's error
     * dialog with a close button and an alert icon.
     */
    public void showPlatformConflict(FragmentActivity activity) {
        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.warning_subscribe_other_plateform), "  ", activity.getString(R.string.close), activity.getDrawable(R.drawable.ic_sub_alert), null);
    }


    /**
     * Builds a banner that shows the current product, the next auto-renew product and the expiry
     * date, then puts it in the next_container layout.
     */
    public void showChangePriceView(FragmentActivity activity, SiteBillingDetails siteBillingDetails) {
        NextSubsBanner.BannerParam bannerParam = new NextSubsBanner.BannerParam();
        // The expiry is turned from the billing timestamp pattern into day, short month and year
        // for display.
        bannerParam.setProductId(siteBillingDetails.getBasicAccess().getProductId())
                .setNextProductId(siteBillingDetails.getBasicAccess().getAutoRenewProductId())
                .setExpiryDate(CommonUtils.getInstance().changeDateFormat(siteBillingDetails.getBasicAccess().getSubscriptionExpireDate(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy"));
        NextSubsBanner nextSubsBanner = new NextSubsBanner();
        nextSubsBanner.setBannerParam(bannerParam);

        // Goes through replaceFragmentById, so mFragment is left as it was and an alarm will not
        // close this banner.
        replaceFragmentById(activity, nextSubsBanner, R.id.next_container);
    }

    /**
     * Same transaction as replaceFragment, except that the caller picks the container and the
     * fragment is not recorded.
     */
    public void replaceFragmentById(FragmentActivity activity, Fragment fragment, int layoutId) {
        FragmentManager mgr = activity.getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        transaction.replace(layoutId, fragment);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void doThisLatter(FragmentActivity activity) {
        doThisLatter(activity, null);
    }

    /**
     * Starts a new MainScreen and finishes the current activity. When the current activity is
     * MainScreen, this replaces it with a fresh copy.
     */
    public void doThisLatter(FragmentActivity activity, Object obj) {
        Intent intent = new Intent(activity, MainScreen.class);
        // setFlags replaces all the intent's flags with this one, so only the no-animation flag is
        // set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Called when an alarm begins, to get billing screens out of the way. Any exception is printed
     * and ignored, so alarm handling goes on.
     */
    public void onAlarmStarted(){
        try {
            // Only a fragment still attached is handled. A detached one is left in mFragment.
            if (mFragment != null && mFragment.isAdded()) {
                if (mFragment instanceof SubscriptionNonGMPopupFragment || mFragment instanceof SubscriptionGMPopupFragment) {
                    if (mFragment != null) {
                        doThisLatter(mFragment.getActivity());
                    }
                } else if (mFragment instanceof ExistingUserFragmentThree || mFragment instanceof ExistingUserFragmentTwo || mFragment instanceof ExistingUserFragmentOne) {
                    if (mFragment != null) {
                        doThisLatter(mFragment.getActivity());
                    }
                } else if (mFragment instanceof SubscriptionIsNotOptimalFragment) {
                    // The non-optimal popup is only removed, leaving the user on their current
                    // screen. Any other recorded fragment stays where it is, but the record is
                    // still cleared.
                    FragmentUtils.removeFromStack(mFragment);
                }
                mFragment = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes the given site the worked site, then opens the user-subscription view with the flag
     * false, not the best-subscription view.
     */
    public void navigateToBestSubscription(Site site, FragmentActivity activity) {
        RiscoPay.setWorkedSite(site);
        navigateToUserSubscription(activity);
    }

    /**
     * Same as navigateToBestSubscription(activity), except that the view flag is false.
     */
    public void navigateToUserSubscription(FragmentActivity activity) {
        BestSubscriptionFragment fragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, false);
        fragment.setArguments(bundle);
        fragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, fragment);
    }


    public void navigateToUserSubscription(Subscription subscription, FragmentActivity activity) {
        BestSubscriptionFragment fragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, false);
        fragment.setArguments(bundle);
        // The chosen plan is put in the fragment class's static field before the fragment is
        // shown, so that the fragment can start with it already selected.
        BestSubscriptionFragment.setSelectedForBuy(subscription);
        fragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, fragment);
    }

    /**
     * Cancelling sends the user to the best-subscription view with the flag set to true.
     */
    public void navigateCancelSubscription(FragmentActivity activity) {
        navigateToBestSubscription(activity);
    }

    /**
     * Puts a new SitesFragment in place through SitesFragment's own replace helper, not this
     * class's.
     */
    public void navigateSitesFragment(FragmentActivity activity) {
        SitesFragment.replace(activity, new SitesFragment());
    }
}
