/*
 * Asks an existing user to subscribe, offering close, subscribe and, during a grace period only,
 * do this later, all routed to a listener the caller supplies. In grace, an alert with the
 * remaining days appears once the grace end is within seven days. The back key and alarm start are
 * turned into clicks on close and do this later. A static flag is true between onResume and
 * onStop, while the MainScreen action bar is hidden.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExistingUserFragmentThree extends AlarmManagerFragment {


    private View closeButton;
    private View dothisLatterButton;
    private Button subscribeNowButton;
    /**
     * Set by the caller through setOnGrace before the view is created; it is read only in
     * onViewCreated.
     */
    private boolean onGrace;
    private View.OnClickListener onClickListener;
    private static AtomicBoolean isShown = new AtomicBoolean(false);
    private Activity activity;
    private DesignController designController;
    private ScrollView scrollView;
    private View alert;
    /**
     * Parses grace period end dates in the form yyyy-MM-dd'T'HH:mm:ss for both the seven day check
     * and calculateGrace.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private String TAG = ExistingUserFragmentThree.class.getSimpleName();

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnGrace(boolean isOnGrace) {
        this.onGrace = isOnGrace;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.existing_user_three_fragment_ex, container, false);
        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
        }
        return view;
    }

    @Override
    protected void onAlarmStarted() {
        if (this.onClickListener != null) {
            // Alarm start behaves like a tap on do this later, so the listener closes the prompt
            // without subscribing.
            this.onClickListener.onClick(dothisLatterButton);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.closeButton = view.findViewById(R.id.close);

        this.dothisLatterButton = view.findViewById(R.id.doThisLetter_btn);
        this.subscribeNowButton = view.findViewById(R.id.subscribeBtn);

        alert = getView().findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);
        // Without a listener none of the three buttons is wired, and the back key also falls
        // through to default handling.
        if (this.onClickListener != null) {
            this.closeButton.setOnClickListener(this.onClickListener);
            this.dothisLatterButton.setOnClickListener(this.onClickListener);
            this.subscribeNowButton.setOnClickListener(this.onClickListener);
        }

        if (onGrace) {
            dothisLatterButton.setVisibility(View.VISIBLE);
            Date d = null;

            try {
                d = new Date();
                // Each link of site, billing details, basic access and end date may be null; any
                // null one skips the alert.
                Site site = RiscoPay.getWorkedSite();
                SiteBillingDetails siteBillingDetails = site != null ? site.getSiteBillingDetails() : null;
                BasicAccess basicAccess = siteBillingDetails != null ? siteBillingDetails.getBasicAccess() : null;
                String gracePeriodEndDate = basicAccess != null ? basicAccess.getGracePeriodEndDate() : null;

                if (site != null && siteBillingDetails != null && basicAccess != null && gracePeriodEndDate != null) {
                    // The alert shows when RiscoPay.dayDifference from now to the grace end is 7
                    // or less; 3 shows it, 10 leaves it as laid out.
                    if (RiscoPay.dayDifference(d, sdf.parse(gracePeriodEndDate)) <= 7) {
                        alert.setVisibility(View.VISIBLE);
                        calculateGrace(alert);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            dothisLatterButton.setVisibility(View.GONE);
        }

        TextView message2View = view.findViewById(R.id.message_2);

        getString(R.string.subscription_existing_on_grace_desc_1);

        // Inserts the store name into the proceed_subscription format string.
        message2View.setText(String.format(getString(R.string.proceed_subscription), "Play Store"));
        if (designController != null && !(designController instanceof DefaultDesignController)) {

            TextView title = view.findViewById(R.id.title);
            designController.setGeneralTextColor(title);

            TextView messageView1 = view.findViewById(R.id.message_1);
            messageView1.setText(String.format(getString(R.string.risco_cloud_service)));
            designController.setGeneralTextColor(messageView1);
            designController.setGeneralTextColor(message2View);
            designController.styleMainButton(subscribeNowButton);
        }
        // The root view must be focusable and hold focus to receive the key events below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {

            // Acting only on ACTION_UP of the back key handles each press once instead of twice;
            // returning true consumes it.
            if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) return false;

            if (onClickListener == null) return false;
            // Back is reported as a tap on close, so the listener treats both the same way.
            onClickListener.onClick(closeButton);

            return true;

        });
        MainScreen.termsAndConditionsDialog((FragmentActivity) activity);
    }

    /**
     * Reads the grace end date from RGSystem's current site with no null checks, so it depends on
     * the guarded check in onViewCreated having passed. RiscoPay then fills the alert view with
     * the day difference.
     */
    private void calculateGrace(View alert) {

        try {
            Date penddifference = sdf.parse(RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate());


            RiscoPay riscoPay = RiscoPay.getInstance(activity);
            riscoPay.showDaysDiffsUi(penddifference, alert);

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        this.isShown.set(true);
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }

    }

    /**
     * Clears the flag and shows the action bar that onResume hid, so the screen below regains it.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.isShown.set(false);
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }

    public static boolean isShown() {
        return isShown.get();
    }
}
