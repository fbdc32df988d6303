/*
 * Shows an existing user when basic access started and ends, along with a later date that
 * billingContext.next90Days derives from the end date. The second message carries bullets and
 * coloured phrases. The done and close buttons, and the alarm start, all go to a click listener
 * the caller supplies. A static flag reports whether an instance is between onResume and onPause.
 */
package com.fendavel.irisco.subscriptionplan;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.RiscoFontSizeCalculator;
import com.fendavel.irisco.utils.RiscoString;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExistingUserFragmentOne extends AlarmManagerFragment {

    private TextView textViewMessage1;
    private TextView textViewMessage2;
    private EndUserBillingContext billingContext;
    private Button buttonDone;
    private View buttonClose;
    private View.OnClickListener onClickListener;
    /**
     * Static, so one flag is shared by every instance; the caller checks it through isShown().
     */
    private static AtomicBoolean isShown = new AtomicBoolean(false);
    private FragmentActivity activity;
    private ScrollView scrollView;
    private DesignController designController;

    /**
     * Must be called before the view is created, because the buttons are wired only in onAttached.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onAttached dereferences it, so the system must already hold a billing
        // context.
        billingContext = RGSystem.getInstance().getEndUserBillingContext();
        this.activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.existing_user_fragment_one_ex, container, false);

        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onAttached assigns buttonDone, so it has to run before styleMainButton uses it.
        this.onAttached(view);
        if (designController != null) {
            TextView tv = (TextView) view.findViewById(R.id.title);
            designController.setGeneralTextColor(tv);

            designController.styleMainButton(buttonDone);
        }
        MainScreen.termsAndConditionsDialog(activity);
    }

    private void onAttached(@NonNull View view) {

        String textSpanned = null;

        RiscoFontSizeCalculator.calculateFont(20);

        // Converts a timestamp in the form yyyy-MM-dd'T'HH:mm:ss into day, short month name and
        // year for display.
        String basicAccessBillingPeriodStartDate = CommonUtils.getInstance().changeDateFormat(billingContext.getStateEnteredAt(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy");

        this.textViewMessage1 = view.findViewById(R.id.message_1);
        String Message1String = String.format(getString(R.string.existing_user_on_expose_billing1), basicAccessBillingPeriodStartDate);

        String desc2 = getString(R.string.subscription_acknowledgement_desc_2);
        // Joins the formatted first message and the second description, and colours only the desc2
        // part.
        RiscoString riscoString = new RiscoString(Message1String + " " + desc2)
                .setColor(desc2, getContext().getColor(R.color.white_fb_fb_fb));

        this.textViewMessage1.setText(riscoString.build());

        String basicAccessBillingPeriodEndDate = CommonUtils.getInstance().changeDateFormat(billingContext.getStateEndsAt(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy");

        this.textViewMessage2 = view.findViewById(R.id.message_2);

        // Parses the end timestamp into a Date, lets next90Days derive the later date from it, and
        // formats that date for the third description.
        Date date = billingContext.next90Days(CommonUtils.getInstance().getDateByFormatFormat(billingContext.getStateEndsAt(), "yyyy-MM-dd'T'HH:mm:ss"));
        String functionEndDAte = CommonUtils.getInstance().changeDateFormat(date, "dd MMM yyyy");
        textSpanned = String.format(getString(R.string.subscription_acknowledgement_desc_3), basicAccessBillingPeriodEndDate, functionEndDAte);

        // Start of the text after the first blank line, where the second bullet goes; for "A\n\nB"
        // indexOf gives 1, so the bullet lands on B at 3, and with no blank line it becomes -1 + 2
        // = 1.
        int firstBulleted = textSpanned.indexOf("\n\n") + 2;

        SpannableString ss = new SpannableString(textSpanned);

        try {
            // From API 28 BulletSpan accepts a bullet radius (5 here); older versions use the gap
            // and colour only. Both use a 40 pixel gap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ss.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null), 5), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null), 5), firstBulleted, firstBulleted + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null)), firstBulleted, firstBulleted + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String textToColor = activity.getString(R.string._90daysfree);
        String textToBold = activity.getString(R.string.only);
        // Both phrases must occur in the text, or neither is coloured; only the first occurrence
        // of each is used, and both get the same colour span rather than bold.
        if (textSpanned.indexOf(textToColor) != -1 && textSpanned.indexOf(textToBold) != -1) {
            int textToColorStates = textSpanned.indexOf(textToColor);
            int textToColorEnds = textToColor.length() + textToColorStates;
            ss.setSpan(new ForegroundColorSpan(activity.getColor(R.color.white_fb_fb_fb)), textToColorStates, textToColorEnds, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int textToBoldStarts = textSpanned.indexOf(textToBold);

            int textToBoldends = textToBold.length() + textToBoldStarts;

            ss.setSpan(new ForegroundColorSpan(activity.getColor(R.color.white_fb_fb_fb)), textToBoldStarts, textToBoldends, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textViewMessage2.setText(ss);

        this.buttonDone = view.findViewById(R.id.doneBtn);
        this.buttonClose = view.findViewById(R.id.close);

        // Without a listener both buttons stay unwired, so the screen can only be left through the
        // alarm path or the host.
        if (this.onClickListener != null) {
            buttonDone.setOnClickListener(this.onClickListener);
            buttonClose.setOnClickListener(this.onClickListener);
        }
    }

    @Override
    protected void onAlarmStarted() {
        if (this.onClickListener != null) {
            // An alarm starting is handled like a tap on close; passing buttonClose lets the
            // listener tell it apart by view.
            this.onClickListener.onClick(buttonClose);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        this.isShown.set(true);
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            // Unlocks and then hides the MainScreen action bar while this screen is up; onPause
            // only clears the flag and does not show the bar again.
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        this.isShown.set(false);
    }

    public static boolean isShown() {
        return isShown.get();
    }
}
