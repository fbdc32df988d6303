/*
 * Shows a full-screen subscription popup whose title, message and days-left alert depend on the
 * site's subscription state, and routes the close, subscribe and doThisLetter_btn taps to a
 * SubClickListener or to logout and back navigation. Billing details come from the SiteLogin
 * constructor or, failing that, from RiscoPay.getWorkedSite() in onCreate. onViewCreated binds the
 * views and calls customizeSubscriptionUi, which picks the layout for the state and may call
 * calculateGrace or calculateCancelPeriod; these turn a server date into a label and may call
 * setAlert to blink it. Closing by button or by onAlarmStarted goes through backButtonWasPressed,
 * and a static flag, true between onResume and onStop, is readable through isShown().
 */
package com.fendavel.irisco.subscriptionplan.pay;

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
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionGMPopupFragment extends AlarmManagerFragment {

    private FragmentActivity activity;
    private TextView textViewSubsMessage;
    private View alert;
    private TextView textViewTitle;
    private ImageView alertClock;
    private TextView alertText;
    private View close;
    private Button subscribeBtn;
    private TextView textViewSevice;
    /**
     * Format string with one placeholder, filled in the Canceled state with the expiry date
     * reformatted as "dd MMM yyyy".
     */
    private String subscriptionExpirationRemainder;
    private String cancelSubsTitle;
    /**
     * Compared with SubscriptionState keys in customizeSubscriptionUi; it stays 0 when the
     * no-argument constructor is used.
     */
    private int subscriptionState;
    /**
     * Read by setAlert to pick the blink duration: 1000 ms when true, 500 ms when false, so
     * callers must set it before calling setAlert.
     */
    private boolean animationSlow;
    private SubClickListener subClickListener;
    /**
     * Can stay null if neither the constructor nor onCreate finds billing details;
     * backButtonWasPressed then takes its shortest branch.
     */
    private SiteBillingDetails siteBillingDetails;
    private String TAG = SubscriptionGMPopupFragment.class.getSimpleName();
    /**
     * Parses server dates of the form year-month-day, a literal T, then hours:minutes:seconds,
     * with no zone, so they are read in the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private DesignController designController;
    private TextView doThisLetter_btn;


    /**
     * Static, so one flag is shared by every instance of this popup.
     */
    private static AtomicBoolean isShown = new AtomicBoolean(false);

    /**
     * With this constructor subscriptionState is 0 and the billing details are looked up in
     * onCreate.
     */
    public SubscriptionGMPopupFragment() {
    }

    public SubscriptionGMPopupFragment(int subscriptionState) {
        this.subscriptionState = subscriptionState;
    }

    /**
     * Reads the state through getSiteBillingDetails().getBasicAccess(), so the site, its billing
     * details and its basic access must all be non-null here.
     */
    public SubscriptionGMPopupFragment(SiteLogin site) {
        this.subscriptionState = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        this.siteBillingDetails = site.getSiteBillingDetails();
    }

    public void setSubClickListener(SubClickListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    /**
     * An alarm starting is handled exactly like a tap on the close button.
     */
    @Override
    protected void onAlarmStarted() {
        backButtonWasPressed();
    }

    public boolean isAnimationSlow() {
        return animationSlow;
    }

    public void setAnimationSlow(boolean animationSlow) {
        this.animationSlow = animationSlow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RGSystem rgSystem = RGSystem.getInstance();
        // Only fills the billing details when no constructor supplied them; RGSystem must exist,
        // and the worked site must be non-null for the lookup.
        if (siteBillingDetails == null && rgSystem != null && RiscoPay.getWorkedSite() != null) {

            if (RiscoPay.getWorkedSite().getSiteBillingDetails() != null)
                siteBillingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.subs_pop_fragment, container, false);
        designController = DesignController.getInstance(getActivity());
        // The default design keeps the layout's own background; only other controllers restyle the
        // root.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            final View viewById = root.findViewById(R.id.rootRelativeLayout);
            designController.setScreenBackground(viewById);
        }
        return root;
    }   

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any loading dialog still open is dismissed once the popup's view exists.
        DialogManager.getInstance().dismissDialogLoading();
        activity = getActivity();
        cancelSubsTitle = getString(R.string.subscription_end);
        // getView() returns the view passed in here, since onCreateView has already returned it.
        textViewSevice = getView().findViewById(R.id.subscribe_service);
        subscriptionExpirationRemainder = getString(R.string.subscription_expiration_reminder_gm);
        textViewSubsMessage = getView().findViewById(R.id.subs_message);
        alert = getView().findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);
        textViewTitle = getView().findViewById(R.id.title);
        alertClock = getView().findViewById(R.id.alert_clock);
        alertText = getView().findViewById(R.id.alert_text);
        close = getView().findViewById(R.id.close);
        subscribeBtn = getView().findViewById(R.id.subscribeBtn);
        doThisLetter_btn = getView().findViewById(R.id.doThisLetter_btn);
        // One shared listener serves all three buttons and dispatches by view id.
        close.setOnClickListener(onClickListener);
        subscribeBtn.setOnClickListener(onClickListener);
        doThisLetter_btn.setOnClickListener(onClickListener);
        // Must run after every view is bound and both strings are loaded, because it reads them
        // all.
        customizeSubscriptionUi();
        MainScreen.termsAndConditionsDialog(activity);
    }

    private void customizeSubscriptionUi() {
        // Default title; the Expired and Canceled branches set their own. If the worked site or
        // its billing details are null, nothing else runs and visibility and styling keep their
        // layout values.
        textViewTitle.setText(cancelSubsTitle);
        Site site = RiscoPay.getWorkedSite();
        if (site != null) {
            if (site.getSiteBillingDetails() != null) {
                BasicAccess basicAccess = site.getSiteBillingDetails().getBasicAccess();

                // Expired and SubscriptionTierInsufficient share one plain layout: no alert, no
                // doThisLetter_btn, and a message formatted with "Play Store".
                if (subscriptionState == SubscriptionState.Expired.getKey() ||
                        subscriptionState == SubscriptionState.SubscriptionTierInsufficient.getKey()) {
                    doThisLetter_btn.setVisibility(View.GONE);
                    alert.setVisibility(View.GONE);
                    textViewTitle.setText(getString(R.string.cloud_subscription));
                    textViewSubsMessage.setText(String.format(getString(R.string.proceed_subscription), "Play Store")); // proceed_subscription
                    LogDebug.i(TAG, "SubscriptionState.Canceled OR  SubscriptionState.Expired ");
                    LogDebug.i(TAG, "customizeSubscriptionUi: =" + basicAccess);
                } else if (subscriptionState == SubscriptionState.OnGrace.getKey()) {
                    alert.setVisibility(View.VISIBLE);
                    calculateGrace(basicAccess);
                    LogDebug.i(TAG, "SubscriptionState.OnGrace ");
                } else if (subscriptionState == SubscriptionState.Canceled.getKey()) {
                    alert.setVisibility(View.VISIBLE);
                    textViewSevice.setVisibility(View.GONE);
                    try {
                        Date dateFromServer = sdf.parse(basicAccess.getSubscriptionExpireDate());
                        SimpleDateFormat simpleDateFormatNew = new SimpleDateFormat("dd MMM yyyy");
                        String formattedDate = simpleDateFormatNew.format(dateFromServer);
                        textViewSubsMessage.setText(String.format(subscriptionExpirationRemainder, formattedDate));
                        textViewTitle.setText(cancelSubsTitle);
                    } catch (Exception e) {
                        LogDebug.i(TAG, "customizeSubscriptionUi: " + e);
                    }
                    calculateCancelPeriod(basicAccess);
                } else {
                    doThisLetter_btn.setVisibility(View.VISIBLE);
                    alert.setVisibility(View.VISIBLE);
                }
                if (designController != null && !(designController instanceof DefaultDesignController)) {
                    designController.styleMainButton(subscribeBtn);
                    designController.setGeneralTextColor(textViewTitle);
                    designController.setGeneralTextColor(textViewSevice);
                    designController.setGeneralTextColor(textViewSubsMessage);
                    designController.setGeneralTextColor(doThisLetter_btn);
                }
                // Applied again after the branches above have changed visibility and text.
                CommonUtils.supportRTL(alert);
            }
        }
    }

    /**
     * Shows days left until the grace end date, from RiscoPay.dayDifference(now, end). Values of
     * zero or below count as one day. For example, diff 0 becomes 1, giving day_left, a red slow
     * alert, then a second setAlert with fast blinking; diff 5 gives days_left with 5 and no
     * alert.
     */
    private void calculateGrace(BasicAccess basicAccess) {
        if (basicAccess.getGracePeriodEndDate() == null) {
            LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");
            alertText.setVisibility(View.INVISIBLE);
            alertClock.setVisibility(View.INVISIBLE);
        } else if (basicAccess.getGracePeriodEndDate() != null) {

            LogDebug.i(TAG, "Grace Period Date from the server " + basicAccess.getGracePeriodEndDate());
            try {
                Date dateFromServer = sdf.parse(basicAccess.getGracePeriodEndDate());
                Date nowDate = new Date();

                long diff = RiscoPay.dayDifference(nowDate, dateFromServer);
                // Zero or negative differences would otherwise produce "0 days" or negative text.
                if (diff <= 0) {
                    diff = 1;
                }
                String text;
                if (diff <= 1) {
                    text = String.format(getString(R.string.day_left, 1));
                } else {
                    text = String.format(getString(R.string.days_left, diff));
                }

                alertText.setText(text.toLowerCase());
                // Three days or fewer turns the label red and starts a slow blink.
                if (diff <= 3) {
                    alertText.setTextColor(R.color.red);
                    setAnimationSlow(true);
                    setAlert();
                }

                // The second setAlert replaces the first animation; only diff 1 ends with the 500
                // ms blink.
                if (diff == 2) {
                    setAnimationSlow(true);
                    setAlert();
                } else if (diff == 1) {
                    setAnimationSlow(false);
                    setAlert();
                } else if (diff == 3) {
                    setAnimationSlow(true);
                    setAlert();
                }


            } catch (ParseException e) {
                e.printStackTrace();
                LogDebug.e(TAG, "Unable to parse the date from the server " + e);

            }
        }
    }

    /**
     * Same days-left label as calculateGrace but from the subscription expiry date: 1 day blinks
     * fast, 2 days blinks slowly, 3 days is tinted red without animation, and more than 3 stays
     * plain.
     */
    private void calculateCancelPeriod(BasicAccess basicAccess) {
        if (basicAccess.getSubscriptionExpireDate() == null) {
            LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");
        } else if (basicAccess.getSubscriptionExpireDate() != null) {
            LogDebug.i(TAG, "Expiry Date from the server " + basicAccess.getGracePeriodEndDate());
            try {
                Date dateFromServer = sdf.parse(basicAccess.getSubscriptionExpireDate());
                Date nowDate = new Date();
                long diff = RiscoPay.dayDifference(nowDate, dateFromServer);
                if (diff <= 0) {
                    diff = 1;
                }
                String text;
                if (diff <= 1) {
                    text = String.format(getString(R.string.day_left, 1));
                } else {
                    text = String.format(getString(R.string.days_left, diff));
                }

                alertText.setText(text.toLowerCase());
                if (diff <= 1) {
                    alertText.setTextColor(R.color.red);
                }

                // Unlike calculateGrace there is no shared threshold block, so each day count gets
                // exactly one treatment here.
                if (diff == 2) {
                    setAnimationSlow(true);
                    setAlert();
                } else if (diff == 1) {
                    setAnimationSlow(false);
                    setAlert();
                } else if (diff == 3) {
                    ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
                    alertText.setTextColor(getResources().getColor(R.color.red));
                }


            } catch (ParseException e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * A new Animation is loaded on each call and set on both the clock and the text, so they blink
     * in step; both are then tinted red whatever the speed.
     */
    public void setAlert() {

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.record_indicator_animation);

        if (isAnimationSlow()) {
            anim.setDuration(1000);

        } else {
            anim.setDuration(500);

        }

        alertClock.setAnimation(anim);
        alertText.setAnimation(anim);
        ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
        alertText.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * Decides how closing works. With a non-empty grace end date, a visible doThisLetter_btn hands
     * off to the listener; otherwise the method falls through to onBackPressed. Without one, the
     * host activity decides: AppLaunchActivity logs out and goes back, LoginActivity logs out and
     * then goes back below, MainScreen only goes back, and any other host logs out and removes
     * this fragment. Without billing details, only AppLaunchActivity logs out before going back.
     */
    private void backButtonWasPressed() {

        if (siteBillingDetails != null) {

            if ((siteBillingDetails.getBasicAccess().getGracePeriodEndDate() != null && !siteBillingDetails.getBasicAccess().getGracePeriodEndDate().isEmpty())) {
                if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                    // subClickListener is not null-checked on this path, so it must be set
                    // whenever doThisLetter_btn can be visible.
                    subClickListener.onClickOnDoItLetter(this);
                    return;
                }
            } else {

                if (activity instanceof AppLaunchActivity) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    } else {
                        RiscoPay.logout();
                        activity.onBackPressed();
                        return;
                    }

                }

                // No return after logout here, so LoginActivity continues to the onBackPressed at
                // the end.
                if (activity instanceof LoginActivity) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    } else {
                        RiscoPay.logout();
                    }

                } else if (activity instanceof MainScreen) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    } else {
                        activity.onBackPressed();
                        return;
                    }

                } else {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    } else {
                        RiscoPay.logout();
                        FragmentUtils.removeFromStack(this);
                        return;
                    }

                }
            }
        } else {
            if (activity instanceof AppLaunchActivity) {
                RiscoPay.logout();
            }
        }
        activity.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume rather than creation, so isShown() is only true while the popup is in the
        // foreground.
        isShown.set(true);
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarHide();
            ((MainScreen) activity).actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop(), and the MainScreen action bar is shown and unlocked
        // again, undoing onResume.
        isShown.set(false);
        super.onStop();
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
            ((MainScreen) activity).actionBarLock(false);
        }
    }

    public static boolean isShown() {
        return isShown.get();
    }

    /**
     * The subscribe and doThisLetter buttons remove this fragment before notifying the listener,
     * which may be null on these paths; close delegates to backButtonWasPressed.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.close:
                    backButtonWasPressed();
                    break;
                case R.id.subscribeBtn:
                    FragmentUtils.removeFromStack(SubscriptionGMPopupFragment.this);
                    if (subClickListener != null) {
                        subClickListener.onClickOnSubscription(siteBillingDetails);
                    }
                    break;
                case R.id.doThisLetter_btn:
                    FragmentUtils.removeFromStack(SubscriptionGMPopupFragment.this);
                    if (subClickListener != null) {
                        // Inside this anonymous class, this is the click listener, not the
                        // fragment; the fragment is passed explicitly, as in backButtonWasPressed.
                        subClickListener.onClickOnDoItLetter(SubscriptionGMPopupFragment.this);
                    }
                    break;
            }
        }
    };
}
