/*
 * Custom alert dialog that builds one of several layouts from flags set by its constructors and
 * setters before it is shown: a message with a positive and optional negative button, an alarm
 * with a red animated header, a plain or animated loading view, a system-ready message with a
 * more-info link, or a site-switch event view filled by setFcmSwitchSiteContent. onCreate reads
 * those flags, so they must be set before the first show. The static dialogs list holds each
 * instance from creation or start until it stops, which lets dissmissAll close every open one.
 * Each button click dismisses the dialog first and then calls the registered listener, chosen by
 * the view's tag.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

public class RiscoAlertDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Tags stored on the clickable views so onClick can tell them apart; the values only need to
     * differ from one another.
     */
    private final int NORMAL_TAG = 50432;
    private final int POSITIVE_TAG = 50431;
    private final int NEGATIVE_TAG = 50430;

    private String title;
    private String body;
    private String positiveText;
    private boolean withNegativeButton;
    private boolean isLoadingDialog;
    private boolean isAnimatedLoadingDialog;
    private boolean isAlarmDialog;
    private boolean isSuccessDialog;
    private OnButtonPressedListener buttonListener;
    /**
     * -1 means not set: onCreate then keeps the layout's image. titleSize works the same way and
     * holds a dimension resource id, not a pixel size.
     */
    private int errorImageResourceId = -1;
    private int titleSize = -1;
    private boolean isSystemReadyDialog = false;
    /**
     * On by default, so onCreate removes an open pin code dialog unless this is turned off first.
     */
    private boolean autoDismissPinCodeDialog = true;
    /**
     * Selects the site-switch event layout in onCreate; the fields below are filled by
     * setFcmSwitchSiteContent.
     */
    private boolean fcmSwitchSite = false;
    private String siteName;
    private String textMessage;
    private String userName;
    private String eventName;
    private String partitionName;

    /**
     * Shared by all instances; a dialog is in it while shown and is removed when it stops.
     */
    public static List<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    /**
     * Alarm dialog: fixed title, a yes button and a negative button. isAlarmDialog adds the red
     * animated header on top of the normal message layout.
     */
    public RiscoAlertDialog(Context context, String alarmMessage) {
        super(context);
        this.title = context.getString(R.string.alarm_activated);
        this.body = alarmMessage;

        this.positiveText = context.getString(R.string.yes);
        this.withNegativeButton = true;

        this.isLoadingDialog = false;
        this.isAlarmDialog = true;
        this.isSuccessDialog = false;
    }

    public RiscoAlertDialog(Context context, String title, String body,
                            String positiveText, boolean withNegativeButton) {
        super(context);
        this.title = title;
        this.body = body;

        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;

        this.isLoadingDialog = false;
        this.isSuccessDialog = false;
    }

    public RiscoAlertDialog(Context context, String title, String body,
                            String positiveText, boolean withNegativeButton,
                            boolean isSuccessDialog) {
        super(context);
        this.title = title;
        this.body = body;

        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;

        this.isLoadingDialog = false;
        this.isSuccessDialog = isSuccessDialog;
    }

    /**
     * With isLoading true, the body and both buttons are hidden; positiveText stays null because
     * no button shows it.
     */
    public RiscoAlertDialog(Context context, String title, boolean isLoading) {
        super(context);
        this.title = title;

        this.isLoadingDialog = isLoading;
        this.isSuccessDialog = false;
    }

    /**
     * Sets only the animated-loading flag; isLoadingDialog stays false.
     */
    public RiscoAlertDialog(Context context, boolean isLoading) {
        super(context);
        this.isAnimatedLoadingDialog = isLoading;
        this.isSuccessDialog = false;
    }

    /**
     * The more-info link appears only when isSystemReadyDialog is true and positiveText differs
     * from the bypass string.
     */
    public RiscoAlertDialog(Context context, boolean isSystemReadyDialog, String title, String body,
                            String positiveText, boolean withNegativeButton) {
        super(context);
        this.title = title;
        this.body = body;

        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;

        this.isLoadingDialog = false;
        this.isSuccessDialog = false;
        this.isSystemReadyDialog = isSystemReadyDialog;
    }

    /**
     * Leaves every flag false and the texts null, for subclasses that set their own state.
     */
    protected RiscoAlertDialog(Context context) {
        super(context);
    }

    public void setAutoDismissPinCodeDialog(boolean autoDismissPinCodeDialog) {
        this.autoDismissPinCodeDialog = autoDismissPinCodeDialog;
    }

    public boolean isFcmSwitchSite() {
        return this.fcmSwitchSite;
    }

    public void setFcmSwitchSite(boolean fcmSwitchSite) {
        this.fcmSwitchSite = fcmSwitchSite;
    }

    /**
     * Parses text of the form "event - partition, rest". Example: "Door opened - Area 1, zone 3"
     * has its hyphen at index 12, so eventName is "Door opened " with its trailing space. The
     * partition starts two characters later, after the hyphen and one space, giving "Area 1, zone
     * 3", which is cut at the comma to "Area 1". Without a hyphen, both fields stay as they were.
     * A null description throws inside the try and is only printed, but the three fields assigned
     * before it are kept.
     */
    public void setFcmSwitchSiteContent(String siteName, String userName, String textMessage, String eventDescription) {

        try {
            this.siteName = siteName;
            this.textMessage = textMessage;
            this.userName = userName;
            // The panic phrase is checked first, and the partition label then becomes the
            // panic-button string resource.
            if (eventDescription.contains("pushed the panic button")) {
                eventName = "pushed the panic button";
                partitionName = getContext().getResources().getString(R.string.panic_button);
            } else {
                int eventNameIndex = eventDescription.indexOf("-");

                if (eventNameIndex != -1) {
                    eventName = eventDescription.substring(0, eventNameIndex);
                    int partitionNameIndex = eventNameIndex + 2;
                    partitionName = eventDescription.substring(partitionNameIndex);
                    int commaIndex = partitionName.indexOf(",");
                    if (commaIndex != -1) {
                        partitionName = partitionName.substring(0, commaIndex);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the pin code dialog explicitly, for callers that turned off the automatic removal in
     * onCreate.
     */
    public void dismissWithPinCode() {
        dismissPinCodeDialog();
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here as well as in onStart; the contains check there keeps the list free of
        // duplicates.
        dialogs.add(this);
        if (autoDismissPinCodeDialog)
            dismissPinCodeDialog();
        setContentView(R.layout.risco_alert_dialog);
        // Not cancelable, so back and outside taps do nothing; only a button click or a dismiss
        // call closes it.
        setCancelable(false);
        TextView moreInfo = (TextView) findViewById(R.id.more_info_text_view);
        ImageView errorImage = (ImageView) findViewById(R.id.alertErrorImage);
        TextView titleTextView = (TextView) findViewById(R.id.alertTitle);
        TextView bodyTextView = (TextView) findViewById(R.id.alertBody);
        Button positiveButton = (Button) findViewById(R.id.alertPositiveButton);
        ImageButton negativeButton = (ImageButton) findViewById(R.id.alertNegativeButton);
        ImageView ivLoading = (ImageView) findViewById(R.id.alertLoadingImage);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        TextView messageSiteName = findViewById(R.id.messageSiteName);
        TextView partition = findViewById(R.id.partitionName);
        TextView user = findViewById(R.id.userName);
        TextView messageText = findViewById(R.id.textMessage);
        if (errorImageResourceId != -1) {
            errorImage.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                    errorImageResourceId, getContext().getTheme()));
        }
        if (titleSize != -1) {
            // getDimension turns the resource into pixels, which is why the pixel unit is used.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(titleSize));
        }
        titleTextView.setText(title);

        if (isSystemReadyDialog && !getContext().getResources().getString(R.string.bypass).equals(positiveText)) {
            moreInfo.setVisibility(View.VISIBLE);
            moreInfo.setTag(NORMAL_TAG);
            moreInfo.setOnClickListener(this);
        }
        if (isAnimatedLoadingDialog) {
            LinearLayout alertView = (LinearLayout) findViewById(R.id.alertView);
            alertView.setVisibility(View.GONE);
            LinearLayout topView = (LinearLayout) findViewById(R.id.alertTopView);
            topView.setVisibility(View.GONE);
            TextView alertBody = (TextView) findViewById(R.id.alertBody);
            alertBody.setVisibility(View.GONE);
            Button btnOK = (Button) findViewById(R.id.alertPositiveButton);
            btnOK.setVisibility(View.GONE);
            ImageView img = (ImageView) findViewById(R.id.image_view_loading);
            img.setVisibility(View.VISIBLE);
            // The cast requires the loading image's background to be an AnimationDrawable, or
            // onCreate throws.
            AnimationDrawable rocketAnimation =
                    (AnimationDrawable) img.getBackground();
            rocketAnimation.start();
        }

        if (isLoadingDialog) {
            // Loading Dialog
            errorImage.setVisibility(View.GONE);
            negativeButton.setVisibility(View.INVISIBLE);
            positiveButton.setVisibility(View.GONE);
            bodyTextView.setVisibility(View.GONE);
            // Without either RGSystem design flag, the spinner image turns once per second around
            // its center and repeats forever; with either flag, a progress bar tinted by the
            // design controller is shown instead.
            if (!RGSystem.getInstance().isUnifiedDesign() && !RGSystem.getInstance().isMyelasDesign()) {
                ivLoading.setVisibility(View.VISIBLE);
                RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                ivLoading.startAnimation(rotate);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                DesignController designController = DesignController.getInstance(getContext());
                if (designController != null) {
                    designController.setProgressBarColor(progressBar);
                }
            }
        } else {
            if (isFcmSwitchSite()) {
                ivLoading.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // The label text is set in every case; only its visibility depends on whether the
                // value is null. The same holds for the partition label.
                if (siteName == null) {
                    messageSiteName.setVisibility(View.GONE);
                } else {
                    messageSiteName.setVisibility(View.VISIBLE);
                }
                messageSiteName.setText(getContext().getString(R.string.site_name) + ":" + siteName);
                if (partitionName == null) {
                    partition.setVisibility(View.GONE);
                } else {
                    partition.setVisibility(View.VISIBLE);
                }
                partition.setText(getContext().getString(R.string.partition) + ":" + partitionName);
                user.setText(getContext().getString(R.string.app_user) + ":" + userName);
                user.setVisibility(View.VISIBLE);

                if (textMessage != null) {
                    messageText.setText(textMessage);
                    messageText.setVisibility(View.VISIBLE);
                }

                if (eventName != null) {
                    // The event name from setFcmSwitchSiteContent replaces the title field itself,
                    // under an event-report heading on its own line.
                    title = getContext().getString(R.string.event_report) + "\n" + eventName;
                }

                titleTextView.setText(title);
                bodyTextView.setVisibility(View.GONE);
            } else {
                messageText.setVisibility(View.GONE);
                user.setVisibility(View.GONE);
                messageSiteName.setVisibility(View.GONE);
                partition.setVisibility(View.GONE);
                bodyTextView.setText(body);
                bodyTextView.setVisibility(View.VISIBLE);
            }

            // Set in both non-loading branches, so every message dialog has a clickable positive
            // button.
            positiveButton.setText(positiveText);
            positiveButton.setTag(POSITIVE_TAG);
            positiveButton.setOnClickListener(this);

            if (!withNegativeButton) {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                negativeButton.setVisibility(View.INVISIBLE);
            } else {
                negativeButton.setTag(NEGATIVE_TAG);
                negativeButton.setOnClickListener(this);
            }
        }
        // Applied after the branches above, so an alarm also gets the normal message layout with
        // the red header added.
        if (isAlarmDialog) {
            // Alarm Dialog
            errorImage.setVisibility(View.GONE);
            LinearLayout topView = (LinearLayout) findViewById(R.id.alertTopView);
            int color = getContext().getResources().getColor(R.color.alarm_red);
            topView.setBackgroundColor(color);
            Animation textAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_alarm_text_view);
            topView.startAnimation(textAnimation);
        }
        if (isSuccessDialog) {
            errorImage.setVisibility(View.GONE);
        }

        // The fonts are applied in every mode, including the loading ones.
        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getContext().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getContext().getAssets());

        titleTextView.setTypeface(typefaceBold);
        bodyTextView.setTypeface(typefaceRegular);
        positiveButton.setTypeface(typefaceRegular);
        View alertView = findViewById(R.id.alertView);
        DesignController designController = DesignController.getInstance(getContext());
        // For a custom design, the more-info link is deep sky blue when iconColor is white, which
        // is also its fallback. Otherwise it takes mainButtonColor.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(alertView);
            designController.styleMainButton(positiveButton);
            int color = DesignController.getColor("iconColor", Color.WHITE);
            if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
            }
            if (color == Color.WHITE) {
                moreInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.deepskyblue));
            } else {
                moreInfo.setTextColor(DesignController.getColor("mainButtonColor", Color.WHITE));
            }
            designController.styleMainButton(positiveButton);
        }
    }

    @Override
    protected void onStart() {
        // Puts the dialog back in the list when it is shown again after onStop removed it.
        super.onStart();
        if (!dialogs.contains(this)) {
            dialogs.add(this);
        }
    }

    @Override
    protected void onStop() {
        // Once stopped, the dialog is no longer in the list, so dissmissAll skips it.
        super.onStop();
        dialogs.remove(this);
    }

    /**
     * Finds the pin code dialog through the activity returned by the constants helper.
     * commitAllowingStateLoss lets the removal go through even after that activity has saved its
     * state.
     */
    private void dismissPinCodeDialog() {
        FragmentActivity fragmentActivity = (FragmentActivity) ConstantsRisco.getActivity();
        if (fragmentActivity != null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager != null) {
                DialogPinCode dialogPinCode = DialogPinCode.findInLayout(fragmentManager);
                if (dialogPinCode != null) {
                    fragmentManager.beginTransaction().remove(dialogPinCode).commitAllowingStateLoss();
                }
            }
        }
    }

    public void setButtonListener(OnButtonPressedListener listener) {
        buttonListener = listener;
    }

    public void setErrorImageResourceId(int errorImageResourceId) {
        this.errorImageResourceId = errorImageResourceId;
    }

    public void setTitleFont(int titleSize) {
        this.titleSize = titleSize;
    }

    public static void dissmissAll() {
        // Iterates over a copy because each dismiss stops the dialog, and onStop removes it from
        // dialogs, which would break iteration over the live list. Failures are swallowed so the
        // remaining dialogs are still dismissed.
        for (AlertDialog d : new ArrayList<AlertDialog>(dialogs)) {
            if (d != null && d.isShowing()) {
                try {
                    d.dismiss();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tagObj = v.getTag();
        if (tagObj != null && tagObj instanceof Integer && buttonListener != null) {
            int tag = (Integer) tagObj;
            if (tag == NEGATIVE_TAG) {
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onNegativeButtonPressed();
                }
            } else if (tag == POSITIVE_TAG) {
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onPositiveButtonPressed();
                }
            } else if (tag == NORMAL_TAG) {
                dismiss();
                if (buttonListener != null && buttonListener instanceof OnButtonClickListener) {
                    ((OnButtonClickListener) buttonListener).onNormalButtonPressed();
                }
            }

        } else {
            dismiss();
        }
    }

    public interface OnButtonPressedListener {
        void onNegativeButtonPressed();

        void onPositiveButtonPressed();
    }

    /**
     * Adds the more-info callback. It is registered through setButtonListener like the base
     * interface and found by an instanceof check.
     */
    public interface OnButtonClickListener extends OnButtonPressedListener {
        void onNormalButtonPressed();
    }
}
