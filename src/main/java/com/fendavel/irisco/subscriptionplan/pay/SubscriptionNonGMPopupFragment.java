/*
 * Shows a full-screen subscription notice for the site held by RiscoPay's worked site: either a
 * grace-period reminder with an expiry date and a day-countdown alert, or a contact message with
 * the action buttons hidden. onCreate caches the host activity, and onCreateView builds the layout
 * and picks the variant from the subscription state. onViewCreated then wires the close button and
 * stores the billing details that the exit routing in backButtonWasPressed reads later. Button
 * presses go to a SubClickListener, which must be set before any click, except that close leaves
 * the screen directly when the site is not on grace. A static flag records whether the popup is
 * between onResume and onStop, and for that span the action bar of a MainScreen host is hidden and
 * locked.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoHtml;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shown OnGrace and OnSubUser site
 */

public class SubscriptionNonGMPopupFragment extends AlarmManagerFragment {
    private static final String TAG = "SubscriptionNonGMPopupFragment";


    private Button subscribeBtn;
    /**
     * Parses server timestamps that carry no zone, so they are read in the device's default time
     * zone; onCreateView and calculateCancelPeriod share this instance.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Set in onViewCreated and null before then, which sends backButtonWasPressed into its
     * fallback branch.
     */
    private SiteBillingDetails siteBillingDetails;
    private FragmentActivity activity;
    private SubClickListener mSubClickListener;
    /**
     * Static, so one flag is shared by every instance: onResume sets it, onStop clears it, and
     * isShown() reads it.
     */
    public static AtomicBoolean isShown = new AtomicBoolean(false);

    private TextView doThisLetter_btn;
    private DesignController designController;

    /**
     * Close handler, bound in onViewCreated. When the site is not on grace it exits through
     * backButtonWasPressed; on grace it passes the fragment itself to the listener, which must
     * already be set.
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.close:
                if (!isOnGrace()) {
                    backButtonWasPressed();
                } else {
                    mSubClickListener.onClickOnDoItLetter(this);

                }
                break;
        }
    };

    /**
     * Written by changeTitle and copied into the title view by onCreateView when non-null.
     */
    private String mStrTitle;

    /**
     * Runs after onCreateView, so siteBillingDetails is still null while the layout is filled;
     * onCreateView reads billing details straight from RiscoPay instead.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogManager.getInstance().dismissDialogLoading();
        View closeButton = getView().findViewById(R.id.close);
        closeButton.setOnClickListener(onClickListener);
        siteBillingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        if (siteBillingDetails != null) {
            BasicAccess basicAccess = siteBillingDetails.getBasicAccess();
            String gracePeriodEndDate = basicAccess.getGracePeriodEndDate();
            LogDebug.i(RiscoPay.TAG, "NON GM GRACE PERIOD " + gracePeriodEndDate);

        }
        // Uses the activity cached in onCreate.
        MainScreen.termsAndConditionsDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the exit routing and for the action-bar handling in onResume and onStop.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subs_pop_non_gm_fragment, container, false);


        designController = DesignController.getInstance(getActivity());
        TextView title = view.findViewById(R.id.title);
        TextView title_service = view.findViewById(R.id.title_service);
        title_service.setText(R.string.risco_cloud_service);
        //alert
        alert = view.findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);
        // changeTitle stores the string first, so the null check below always passes here and the
        // title shows subscription_end.
        changeTitle(getActivity().getString(R.string.subscription_end));
        if (mStrTitle != null) {
            title.setText(mStrTitle);
        }
        alertClock = view.findViewById(R.id.alert_clock);
        alertText = view.findViewById(R.id.alert_text);

        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside this anonymous class, this is the click listener object, not the
                // fragment, unlike in the close handler's lambda.
                mSubClickListener.onClickOnDoItLetter(this);

            }
        });
        doThisLetter_btn = view.findViewById(R.id.doThisLetter_btn);
        doThisLetter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the decline before notifying the listener.
                RiscoPay.declineDoNotShowAgainForSubUser();
                mSubClickListener.onClickOnDoItLetter(this);

            }
        });
        // Custom styling is applied only for a non-default design controller; otherwise the layout
        // keeps its own look.
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
            designController.styleMainButton(subscribeBtn);
            designController.setGeneralTextColor(doThisLetter_btn);
            designController.setGeneralTextColor(title);
            designController.setGeneralTextColor(title_service);
        }
        // Assumes the worked site has billing details with basic access; nothing here checks for
        // null.
        BasicAccess basicAccess = RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess();
        // The reminder branch runs only for grace states other than OwnerHasToPayCurrentlyOnGrace;
        // every other state falls through to the contact message below.
        if (isOnGrace() && (basicAccess.getSiteSubscriptionState() != SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey())) {
            alert.setVisibility(View.VISIBLE);

            try {
                Date result;
                if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()) {
                    result = sdf.parse(basicAccess.getGracePeriodEndDate());
                } else {
                    result = sdf.parse(basicAccess.getSubscriptionExpireDate());
                }
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
                // Newlines in the string resource become <br> because the text is rendered as
                // HTML. The site name and the date (day, short month name, four-digit year) are
                // bolded into the two placeholders.
                title_service.setText(RiscoHtml.fromHtml(String.format(getString(R.string.subscription_expiration_reminder_nongm_updated).replace("\n", "<br>"),
                        "<b>" + RiscoPay.getWorkedSite().getName() + "</b>",
                        "<b>" + (formatter.format(result)) + "</b>"), 0));
                // Depending on the days left, this may hide the alert again, recolour it or start
                // it blinking.
                calculateCancelPeriod(basicAccess);
            } catch (Exception e) {
                // A parse or formatting failure is only logged, leaving the default service text
                // and a visible alert.
                e.printStackTrace();
                LogDebug.i(TAG, "customizeSubscriptionUi: " + e);
            }
            return view;
        }
        // Non-grace path: every action button and the countdown are hidden, so close is the only
        // way out.
        LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");
        doThisLetter_btn.setVisibility(View.GONE);
        alert.setVisibility(View.GONE);
        subscribeBtn.setVisibility(View.GONE);
        title.setText(R.string.cloud_subscription);
        String contactsGM = getString(R.string.contacts_GM);
        // Both owner-has-to-pay states put the service name above the contact text, separated by
        // blank lines; other states show the contact text alone.
        if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()) {


            changeTitle(getActivity().getString(R.string.cloud_subscription));
            if (mStrTitle != null) {
                title.setText(mStrTitle);
            }
            contactsGM = "\n\n" + String.format(getString(R.string.risco_cloud_service)) + "\n\n" + contactsGM;


        } else if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey()) {
            contactsGM = "\n\n" + String.format(getString(R.string.risco_cloud_service)) + "\n\n" + contactsGM;

        }
        title_service.setText(contactsGM);

        return view;
    }

    private boolean animationSlow;
    private View alert;
    private ImageView alertClock;
    private TextView alertText;

    public boolean isAnimationSlow() {
        return animationSlow;
    }

    public void setAnimationSlow(boolean animationSlow) {
        this.animationSlow = animationSlow;
    }

    public void setAlert() {
        // One Animation instance drives both clock and text so they pulse in step; slow mode
        // doubles the period from 500 ms to 1000 ms.
        Animation animAlpha = AnimationUtils.loadAnimation(getContext(), R.anim.record_indicator_animation);
        if (isAnimationSlow()) {
            animAlpha.setDuration(1000);

        } else {

            animAlpha.setDuration(500);
        }
        alertClock.setAnimation(animAlpha);
        alertText.setAnimation(animAlpha);
        ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
        alertText.setTextColor(getResources().getColor(R.color.red));
    }


    /**
     * Turns the days until the relevant date into alert urgency. At 7 or more days the alert is
     * hidden; below 7, zero or negative counts are clamped to 1. Then 1 blinks fast, 2 blinks
     * slow, 3 turns red without blinking, and 4 to 6 only show the count. For example, a count of
     * -2 becomes 1 and shows the single-day string with the 500 ms blink.
     */
    private void calculateCancelPeriod(BasicAccess result) {
        LogDebug.i(TAG, "Expiry Date from the server " + result.getGracePeriodEndDate());
        try {
            Date otherDate;
            if (result.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()) {

                otherDate = sdf.parse(result.getGracePeriodEndDate());
            } else {
                otherDate = sdf.parse(result.getSubscriptionExpireDate());

            }
            // The day count comes from RiscoPay.dayDifference between the current time and the
            // parsed date.
            long dateDiff = RiscoPay.dayDifference(new Date(), otherDate);
            if (dateDiff < 7) {
                if (dateDiff <= 0) {
                    dateDiff = 1;
                }
                String daysLeft;
                if (dateDiff <= 1) {
                    // Any clamped or single-day count uses the singular string, always with 1.
                    daysLeft = String.format(getString(R.string.day_left, 1));
                } else {
                    daysLeft = String.format(getString(R.string.days_left, dateDiff));
                }
                alertText.setText(daysLeft.toLowerCase());
                if (dateDiff <= 1) {
                    alertText.setTextColor(R.color.red);
                }
                if (dateDiff == 2) {
                    setAnimationSlow(true);
                    setAlert();
                } else if (dateDiff == 1) {
                    setAnimationSlow(false);
                    setAlert();

                } else if (dateDiff == 3) {
                    ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));

                    alertText.setTextColor(getResources().getColor(R.color.red));

                }

            } else {
                alert.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * True only for OwnerHasToPay and SubscriptionTierInsufficient. Like isOnGrace, it reads the
     * live worked site, not the stored siteBillingDetails.
     */
    public boolean isBlocked() {
        int state = RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        return state == SubscriptionState.OwnerHasToPay.getKey() ||
                state == SubscriptionState.SubscriptionTierInsufficient.getKey();
    }

    /**
     * Net result: false exactly for Expired, SubscriptionTierInsufficient and OwnerHasToPay.
     * OwnerHasToPaySubscriptionCanceled is true through the first clause even though the negated
     * list also names it, and every other state, including OwnerHasToPayCurrentlyOnGrace, is true
     * through the second clause.
     */
    public boolean isOnGrace() {
        int state = RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        return state == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey() ||
                (
                        !(state == SubscriptionState.Expired.getKey() ||
                                state == SubscriptionState.SubscriptionTierInsufficient.getKey() ||
                                state == SubscriptionState.OwnerHasToPay.getKey() ||
                                state == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey()));
    }

    /**
     * The base class's alarm hook leaves the popup the same way as the close button does off
     * grace.
     */
    @Override
    protected void onAlarmStarted() {
        backButtonWasPressed();
    }

    /**
     * Exit routing. A non-empty grace end date reopens MainScreen and finishes the host. Without
     * one, AppLaunchActivity logs out and goes back, MainScreen just goes back, LoginActivity logs
     * out and reaches the final onBackPressed, and any other host logs out and pops only this
     * fragment. With no billing details, only AppLaunchActivity logs out before going back.
     */
    private void backButtonWasPressed() {
        if (siteBillingDetails != null) {
            if (siteBillingDetails.getBasicAccess().getGracePeriodEndDate() != null && !siteBillingDetails.getBasicAccess().getGracePeriodEndDate().isEmpty()) {
                Intent intent = new Intent(activity, MainScreen.class);
                activity.startActivity(intent);

                activity.finish();
                return;
            } else {
                if (activity instanceof AppLaunchActivity) {
                    RiscoPay.logout();
                    activity.onBackPressed();
                    return;
                }
                if (!(activity instanceof LoginActivity)) {
                    if (activity instanceof MainScreen) {
                        activity.onBackPressed();
                    } else {
                        RiscoPay.logout();

                        // Removes just this fragment rather than backing out of the host activity.
                        FragmentUtils.removeFromStack(this);
                    }
                    return;
                } else {
                    RiscoPay.logout();
                }
            }
        } else {
            if (activity instanceof AppLaunchActivity) {
                RiscoPay.logout();
            }
        }
        activity.onBackPressed();

    }


    /**
     * Must be called before the popup can take clicks: subscribe, decline and the on-grace close
     * path all call the listener without a null check.
     */
    public void setSubClickListener(SubClickListener listener) {
        this.mSubClickListener = listener;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onStop; since the flag is shared, any instance stopping clears it for all.
        isShown.set(true);
        // Only a MainScreen host has its action bar hidden and locked while the popup is visible;
        // onStop reverses both.
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarHide();
            ((MainScreen) activity).actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isShown.set(false);
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
            ((MainScreen) activity).actionBarLock(false);
        }
    }

    /**
     * onCreateView calls this with its own titles before it reads mStrTitle, and the title view is
     * only updated there.
     */
    public void changeTitle(String s) {
        mStrTitle = s;
    }

    public static boolean isShown() {
        return isShown.get();
    }
}
