/*
 * Shows an existing-user subscription screen: a message with two highlighted phrases, subscribe,
 * "doThisLetter" and close controls, and an alert view that appears only when the billing end date
 * is seven days away or less. Every button press is routed to one outside click listener, and so
 * are the hardware back key and an alarm start, both of which act as a press on the close view.
 * The listener must be set before onViewCreated runs, because buttons are wired only if it is
 * already present. A static flag is true between onResume and onStop so other code can ask whether
 * such a screen is showing.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.RiscoString;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExistingUserFragmentTwo extends AlarmManagerFragment {

    private TextView textViewMessage;

    private Activity activity;
    private DesignController designController;

    private Button subscribeBtn;
    private View doThisLetterBtn;

    private View closeBtn;

    private View.OnClickListener clickListener;
    private ScrollView scrollView;
    private int height = 0;
    /**
     * Shared by the alert check and calculateGrace; the pattern has no zone, so billing dates are
     * read in the device's default time zone.
     */
    SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private View alert;

    /**
     * Static, so one flag covers every instance; the last onResume or onStop call from any
     * instance decides its value.
     */
    private static AtomicBoolean isShown = new AtomicBoolean(false);

    /**
     * Call before the view is created: onViewCreated attaches the listener to the three controls
     * only if it is already non-null, and setting it later reaches only the back key and alarm
     * paths.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here and kept so calculateGrace, the terms dialog and the action-bar handling
        // all use the same host.
        activity = getActivity();
    }

    @Override
    protected void onAlarmStarted() {
        if (clickListener != null) {
            clickListener.onClick(closeBtn);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.existing_user_fragment_two, container, false);
        designController = DesignController.getInstance(getActivity());
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewMessage = view.findViewById(R.id.message_1);
        // The message is five string resources joined by single spaces and ending in a period; the
        // two setColor calls recolor only the matching substrings.
        RiscoString riscoString = new RiscoString(getString(R.string.subscription_existing_on_grace_desc_1)
                + " " + getString(R.string._90daysfree) + " " + getString(R.string.subscription_existing_on_grace_desc_3) + " " + getString(R.string.existing_user_on_expose_billing4) + " " + getString(R.string.existing_user_on_expose_billing5) + ".")
                .setColor(getString(R.string._90daysfree),getContext().getColor(R.color.white_fb_fb_fb))
                .setColor(getString(R.string.existing_user_on_expose_billing4),getContext().getColor(R.color.white_fb_fb_fb));
        textViewMessage.setText(riscoString.build());
        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        doThisLetterBtn = view.findViewById(R.id.doThisLetter_btn);
        alert = getView().findViewById(R.id.alert_view);
        // Hidden by default; the date check below is the only place that shows it.
        alert.setVisibility(View.GONE);
        scrollView = getView().findViewById(R.id.scrollView_h);
        // The scroll area is 38% of the value getScreenWidth returns; for example, 2000 pixels
        // gives (int)(2000 * 0.38) = 760 pixels.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(ExistingUserFragmentTwo.getScreenWidth(getContext()) * 0.38)));
        CommonUtils.supportRTL(alert);
        closeBtn = view.findViewById(R.id.close);
        if (clickListener != null) {
            subscribeBtn.setOnClickListener(clickListener);
            doThisLetterBtn.setOnClickListener(clickListener);
            closeBtn.setOnClickListener(clickListener);
        }

        // The root view must be focusable in touch mode and hold focus, or its key listener does
        // not receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Back is consumed only when a listener exists; otherwise the listener returns
                // false and the host's normal back handling runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && clickListener != null) {
                    clickListener.onClick(closeBtn);
                    return true;
                }
            }
            return false;
        });

        try {
            Date currentDate = new Date();
            // The grace-period end date takes precedence. The subscription expiry date is checked
            // only when the grace date is null or empty.
            if (RiscoPay.getWorkedSite() != null && RiscoPay.getWorkedSite().getSiteBillingDetails() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate().length() > 0) {
                long diff = RiscoPay.dayDifference(currentDate, sdf.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate()));
                // Any value of 7 or less shows the alert, including zero and negative values. For
                // example, 5 shows it and 8 leaves it hidden. A parse failure throws before the
                // view is changed and is only printed.
                if (diff <= 7) {
                    alert.setVisibility(View.VISIBLE);
                    calculateGrace(alert);
                }
            } else if (RiscoPay.getWorkedSite() != null && RiscoPay.getWorkedSite().getSiteBillingDetails() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate().length() > 0) {
                long diff = RiscoPay.dayDifference(currentDate, sdf.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate()));
                if (diff <= 7) {
                    alert.setVisibility(View.VISIBLE);
                    calculateGrace(alert);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (designController != null) {
            TextView titleView = view.findViewById(R.id.title);
            designController.setGeneralTextColor(titleView);
            designController.styleMainButton(subscribeBtn);
        }
        // The host activity is cast to FragmentActivity, so this fragment must be placed in one.
        MainScreen.termsAndConditionsDialog((FragmentActivity) activity);
    }

    /**
     * Always re-reads the grace-period end date from RGSystem's current site, even when the caller
     * matched on the expiry date. The parsed date is passed to RiscoPay, which fills the alert
     * view. A ParseException is printed and leaves the alert shown without that content.
     */
    private void calculateGrace(View alert) {
        try {
            Date paypaldate = sdf.parse(RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate());
            RiscoPay.getInstance(activity).showDaysDiffsUi(paypaldate, alert);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the default display's metrics through the context's WindowManager and returns
     * heightPixels. The context must be an Activity, or the cast throws ClassCastException.
     */
    public static int getScreenWidth(Context c)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = ((Activity) c).getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume so the flag is raised once the fragment is resumed. On a
        // MainScreen host, the action bar is unlocked and hidden while this screen shows.
        isShown.set(true);
        if(activity instanceof MainScreen){
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop, not on destroy, so a screen covered by another activity reports false.
        // The action bar is unlocked and shown again on a MainScreen host.
        isShown.set(false);
        if(activity instanceof MainScreen){
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }

    public static boolean isShown(){
        return isShown.get();
    }
}
