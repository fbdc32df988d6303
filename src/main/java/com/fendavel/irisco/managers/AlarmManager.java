/*
 * Drives the full-screen alarm overlay shown over MainScreen when the system reports an alarm.
 * startAlarmScreen loads the last alarm event from RGSystem, lays the overlay out for the current
 * orientation, fills it through loadEventOnScreen and closes every other dialog so the alarm stays
 * on top. That path either shows a red radial placeholder or embeds a CameraFragment, which then
 * calls back through the CameraViewListener methods to choose and enable the live-view and
 * take-picture buttons. The police button either starts the confirm-then-report flow, ending in
 * onPositiveButtonPressed, or places a phone call. removeAlarmScreen undoes the overlay, the
 * camera fragment and the drawer lock.
 */
package com.fendavel.irisco.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.response.MSDHandle;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.OnFragmentInteractionListener;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own CameraFragment for button state, and acts as the confirm-dialog listener for
 * the report flow.
 */
public class AlarmManager implements OnFragmentInteractionListener, CameraFragment.CameraViewListener, RiscoAlertDialog.OnButtonPressedListener {

    private static final String TAG = "AlarmManager";

    /**
     * Event currently on screen. setPoliceButton, onReportToMSDClick and onPositiveButtonPressed
     * each re-check its getMsd value, and a successful report clears it.
     */
    private ControlPanelEvent alarmEvent;
    private Button liveViewButton;
    private Button takePictureButton;

    private TextView mTextViewEventDescription;
    private RelativeLayout mRelativeLayoutAlarmActivated;
    private RelativeLayout mRelativeLayoutAlarmTitle;
    private SurfingAlarmLayout surfingAlarmLayout;
    private LinearLayout mLinearLayoutBottom;
    private TextView mTextViewAlarmActivated;
    private ImageButton mImageButtonAlarmArrow;
    private View linearLayoutSlidingAlarmView;

    /**
     * Set true by startAlarmScreen and false by removeAlarmScreen; nothing else here changes it
     * apart from the public setter.
     */
    private boolean isAlarmActivated = false;

    private MainScreen activity;
    private CameraFragment alarmCameraFragment;
    private DesignController designController;
    private boolean shouldArmAfterDisarm;
    /**
     * One slot shared by the report confirmation and by showAlert, so opening either dialog
     * replaces the reference to the other.
     */
    private RiscoAlertDialog reportToMSDDialog;

    public AlarmManager(MainScreen activity, SurfingAlarmLayout layout) {
        this.activity = activity;
        this.surfingAlarmLayout = layout;

        mRelativeLayoutAlarmActivated = layout.findViewById(R.id.relativeLayoutAlarmActivated);
        linearLayoutSlidingAlarmView = layout.findViewById(R.id.linearLayoutSlidingAlarmView); // main layout

        // main layout
        mTextViewEventDescription = linearLayoutSlidingAlarmView.findViewById(R.id.textViewEventAndTimeMain);
        takePictureButton = linearLayoutSlidingAlarmView.findViewById(R.id.takePictureButtonAlarm);
        mLinearLayoutBottom = linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutBottom);
        liveViewButton = mLinearLayoutBottom.findViewById(R.id.liveViewButtonAlarm);
        mRelativeLayoutAlarmTitle = linearLayoutSlidingAlarmView.findViewById(R.id.relativeLayoutAlarmTitle);


        // layout above main layout
        mTextViewAlarmActivated = layout.findViewById(R.id.textViewAlarmActivated);
        mImageButtonAlarmArrow = (ImageButton)layout.findViewById(R.id.imageButtonAlarmArrow);
        // The arrow toggles the overlay between minimized and maximized.
        mImageButtonAlarmArrow.setOnClickListener(view -> {
            if (layout.isMinimized())
                layout.maximize();
            else
                layout.minimize();
        });

        // Hidden until the camera fragment reports which camera kind the event has.
        takePictureButton.setVisibility(View.GONE);

        designController = DesignController.getInstance(activity);

        // Gives the layout the activity's support fragment manager.
        surfingAlarmLayout.setFragmentManager(activity.getSupportFragmentManager());
    }

    /**
     * Call order matters: the event must be set before loadEventOnScreen reads it, and the
     * orientation layout must be applied before the bottom bar is measured.
     */
    public void startAlarmScreen(){
        setAlarmActivated(true);

        SurfingAlarmLayout.notifyChange(true);

        surfingAlarmLayout.setVisibility(View.VISIBLE);

        setAlarmEvent(RGSystem.getInstance().getLastAlarmEvent());

        int orientation = activity.getResources().getConfiguration().orientation;
        // Any orientation value other than portrait or landscape applies neither layout and keeps
        // whatever visibility the views had.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) // PORTRAIT
            showAlarmOnPortrait();
        else if (orientation ==  Configuration.ORIENTATION_LANDSCAPE) //LANDSCAPE
            showAlarmOnLandscape();



        loadEventOnScreen();

        // blink
        Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.animation_alarm_text_view);
        mTextViewAlarmActivated.startAnimation(startAnimation);

        final WeakReference<TextView> weakTextViewAlarmActivated = new WeakReference<>(mTextViewAlarmActivated);
        // The bottom bar gets a bottom margin equal to the blinking text's measured height, so it
        // sits just above that text. The height is only known after layout, so the change is made
        // in a one-shot global layout listener.
        ViewTreeObserver viewTreeObserver = mTextViewAlarmActivated.getViewTreeObserver();
        if (viewTreeObserver != null) {
            final ViewTreeObserver finalViewTreeObserver = viewTreeObserver;
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A weak reference lets the listener skip its work if the text view has been
                    // collected by the time layout happens.
                    TextView alarmActivated = weakTextViewAlarmActivated.get();
                    if (alarmActivated == null)
                        return;
                    int height = alarmActivated.getHeight();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 3, 0, height);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                    mLinearLayoutBottom.setLayoutParams(layoutParams);
                    mLinearLayoutBottom.requestLayout();

                    // remove listener
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        if (finalViewTreeObserver != null && finalViewTreeObserver.isAlive()) {
                            finalViewTreeObserver.removeOnGlobalLayoutListener(this);
                        }
                    } else {
                        if (finalViewTreeObserver != null && finalViewTreeObserver.isAlive()) {
                            finalViewTreeObserver.removeGlobalOnLayoutListener(this);
                        }
                    }

                }
            });
        }

        // The action bar stays hidden while the alarm shows. removeAlarmScreen restores it only
        // when no camera fragment was held.
        activity.getActionBar().hide();
        activity.shouldLockDrawerSwipe(true);
        surfingAlarmLayout.maximize();
        bringAlarmToFront();
    }

    /**
     * Closes the DialogManager dialog, every fragment dialog at any nesting depth, and all alert
     * dialogs, so nothing covers the alarm.
     */
    private void bringAlarmToFront() {
        DialogManager.getInstance().dismissDialogOnUiThread();

        dismissAllFragmentsDialogs(activity.getSupportFragmentManager());
        dismissAllRiscoAlertDualogs();
    }

    private void dismissAllRiscoAlertDualogs() {
        RiscoAlertDialog.dissmissAll();
    }
    /**
     * Walks the manager's fragments depth first. Each DialogFragment is dismissed with state loss
     * allowed, so this works even after state has been saved. Each added, non-detached fragment is
     * then searched through its child manager. An exception on one fragment is printed and the
     * loop continues with the next.
     */
    public void dismissAllFragmentsDialogs( FragmentManager fragmentManager){
        List<Fragment> allFragments = fragmentManager.getFragments();
        if(allFragments == null){
            return ;
        }
        for (Fragment fragment : allFragments) {

            if(fragment instanceof DialogFragment){
                ((DialogFragment)fragment).dismissAllowingStateLoss();
            }
            try {
                // A null entry fails the instanceof test above and is skipped here.
                if (fragment == null || !fragment.isAdded()) {
                    continue;
                }
                if (fragment != null && !fragment.isDetached()) {
                    FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                    if (childFragmentManager != null)
                        dismissAllFragmentsDialogs(childFragmentManager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the police button in one of two modes. If the event has a MSD entry that RGUser does
     * not report as expired, the button reports the event. Otherwise it calls a phone number.
     */
    private void setPoliceButton() {
        Button policeButton = linearLayoutSlidingAlarmView.findViewById(R.id.policeButtonAlarm);
        if (alarmEvent != null && alarmEvent.getMsd() != null && !RGUser.getInstance().isMSDExpiered(alarmEvent)) {

            Drawable reportToMSIcon = activity.getResources().getDrawable(R.drawable.report_to_ms_drawable_icon);
            if ( designController != null )
                designController.setIconColor(reportToMSIcon);
            policeButton.setText(R.string.report_to_ms);

            policeButton.setCompoundDrawablesWithIntrinsicBounds(null, reportToMSIcon, null, null);
            policeButton.setOnClickListener(view -> onReportToMSDClick());
        } else {
            // Two specific application package names only change the label and keep the layout's
            // own icon. All other packages get the emergency-call label and a tinted emergency
            // icon.
            if (activity.getPackageName().equals("com.falckalarmdk")) {
                policeButton.setText(R.string.arc_denmark);
            } else if (activity.getPackageName().equals("com.falckalarmno")) {
                policeButton.setText(R.string.arc);
            }
            else {
                policeButton.setText(R.string.emergency_call);

                Drawable emergencyIconDrawable = activity.getResources().getDrawable(R.drawable.emergency_icon_2);
                DrawableCompat.setTint(emergencyIconDrawable,Color.parseColor("#9CC2CF"));
                if ( designController != null )
                    designController.setIconColor(emergencyIconDrawable);
                policeButton.setCompoundDrawablesWithIntrinsicBounds(null, emergencyIconDrawable, null, null);

            }


            policeButton.setOnClickListener(v -> {

                String phoneNumberToCall;

                // One design variant calls the ARC number rather than the police number.
                if (RGSystem.getInstance().isFalckDesign()) {
                    phoneNumberToCall = RGSystem.getInstance().getArcNumber();
                } else {
                    phoneNumberToCall = RGSystem.getInstance().getPoliceNumer();
                }

                // a number stored in the app settings overrides the default one
                SharedPreferences sharedPref = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                // A non-empty "emergencynumber" value under "app_settings" replaces the number
                // chosen above. An empty string means no override.
                String phoneNo = sharedPref.getString("emergencynumber", "");
                if (!phoneNo.equalsIgnoreCase(""))
                    phoneNumberToCall = phoneNo;

                // In a URI, '#' starts a fragment. Percent-encoding '#' and '*' keeps them as part
                // of the dialled number. For example, "*123#" becomes "%2A123%23".
                phoneNumberToCall = phoneNumberToCall.replace("#", Uri.encode("#")).replace("*", Uri.encode("*"));
                String uri = "tel:" + phoneNumberToCall;
                int permissionCheckCall = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
                int permissionCheckPhoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

                // Calling needs both CALL_PHONE and READ_PHONE_STATE, because isSimAvailable
                // returns false without the phone-state permission.
                if (!(permissionCheckCall == PackageManager.PERMISSION_GRANTED && permissionCheckPhoneState == PackageManager.PERMISSION_GRANTED)) {
                    // Weak references keep the deferred action from holding the activity or this
                    // manager. It does nothing if either has gone.
                    final WeakReference<AlarmManager> weakReference = new WeakReference<>(this);
                    final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
                    String finalPhoneNumberToCall = phoneNumberToCall;
                    // runs after the permission request has been answered
                    Runnable runnable = () -> {
                        Activity activity = weakActivity.get();
                        if (activity == null)
                            return;
                        AlarmManager alarmManager = weakReference.get();
                        if (alarmManager == null)
                            return;

                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (!isSimAvailable(this.activity.getApplicationContext())) {
                                showAlert(this.activity.getString(R.string.cannot_perform_phone_call));
                            } else {
                                if (finalPhoneNumberToCall.equalsIgnoreCase("")) {
                                    showAlert(this.activity.getString(R.string.invalid_phone_no));
                                } else {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                                    activity.startActivity(Intent.createChooser(callIntent, finalPhoneNumberToCall));
                                }
                            }
                        }
                    };
                    // The deferred call is stored under key 3, the same value passed as the
                    // permission request code below. It re-checks both permissions before
                    // dialling, because the user may deny them.
                    SharedState.getInstance().setMapRunnable(3, runnable);
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 3);
                } else {
                    // When permissions are already granted, the steps run at once: check the SIM,
                    // then check for an empty number, then dial through a chooser titled with the
                    // number.
                    if (!isSimAvailable(activity.getApplicationContext())) {
                        showAlert(activity.getString(R.string.cannot_perform_phone_call));
                    } else {
                        if (phoneNumberToCall.equalsIgnoreCase("")) {
                            showAlert(activity.getString(R.string.invalid_phone_no));
                        } else{
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                            activity.startActivity(Intent.createChooser(callIntent, phoneNumberToCall));
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a one-button message with no title in the shared dialog slot. Its positive button just
     * dismisses it.
     */
    private void showAlert(String message) {
        reportToMSDDialog = new RiscoAlertDialog(activity,
                "", message,
                activity.getString(R.string.ok), false);
        reportToMSDDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                reportToMSDDialog.dismiss();
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        reportToMSDDialog.show();
    }

    /**
     * Reports whether a SIM appears usable. It returns false without READ_PHONE_STATE, or on any
     * exception. From API 22 it checks for an active subscription in slot 0 or slot 1. Below that
     * it checks for a non-null SIM serial number. The permission check uses the activity, while
     * the API-22 lookup uses the given context.
     */
    public boolean isSimAvailable(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo subscriptionInfo1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

                if (subscriptionInfo != null || subscriptionInfo1 != null) {
                    return true;
                }

            } else {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getSimSerialNumber() != null) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Repeats the expiry guard from setPoliceButton, because the event may expire or be reported
     * between setup and the click. The confirmation uses this object as listener, so "yes" arrives
     * at onPositiveButtonPressed.
     */
    protected void onReportToMSDClick() {
        if (alarmEvent == null || alarmEvent.getMsd() == null || RGUser.getInstance().isMSDExpiered(alarmEvent)) {
            DialogManager.getInstance().showErrorDialog(activity,
                    activity.getString(R.string.ms_event_expired_error),
                    activity.getString(R.string.report_to_ms));
            return;
        }

        reportToMSDDialog = new RiscoAlertDialog(activity,
                activity.getString(R.string.report_to_ms),
                activity.getString(R.string.report_to_ms_alert_text, alarmEvent.getEventName()),
                activity.getString(R.string.yes), true);
        reportToMSDDialog.setButtonListener(this);
        reportToMSDDialog.show();
    }

    /**
     * Nulls the slot even when the dialog is not showing, so a later dismiss cannot reach a stale
     * dialog.
     */
    private void dismissReportToMSDDialog() {
        if (reportToMSDDialog != null && reportToMSDDialog.isShowing())
            reportToMSDDialog.dismiss();
        reportToMSDDialog = null;
    }

    /**
     * Falls back to RGSystem's last alarm event when none is set. A null or empty video id
     * (getViUID) selects the no-camera layout, and any other value embeds a camera fragment.
     */
    public void loadEventOnScreen() {
        if (alarmEvent == null) {
            setAlarmEvent(RGSystem.getInstance().getLastAlarmEvent());
        }

        setPoliceButton();

        if (alarmEvent == null || alarmEvent.getViUID() == null || alarmEvent.getViUID().equals("")) {
            noCameraAlarm();
        } else {
            setCameraAlarm();
        }
        if (alarmEvent != null) {
            // Text is the event name, two tabs, then the log time as 24-hour HH:mm in the English
            // locale. For example, "Intrusion,\t\t14:05". Without an event, the loading text
            // shows.
            mTextViewEventDescription.setText(alarmEvent.getEventName() + ",\t\t" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(ICAPI.parseDate(alarmEvent.getLogTime(), null)));
        } else {
            mTextViewEventDescription.setText(R.string.loading);
        }
    }

    /**
     * Shows a square red radial glow in place of the camera, sized from the screen width. Any
     * earlier camera fragment is removed synchronously, and event-log playback is stopped.
     */
    private void noCameraAlarm() {
        GradientDrawable background = getAlarmGradient();

        // The default design keeps the layout's own background; any other controller styles the
        // screen.
        if ( designController != null && !(designController instanceof DefaultDesignController) )
            designController.setScreenBackground(linearLayoutSlidingAlarmView);

        linearLayoutSlidingAlarmView.findViewById(R.id.frameLayoutForFragmentCamera).setVisibility(View.GONE);
        linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarm).setVisibility(View.VISIBLE);
        RelativeLayout imageViewAlarmBase = linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarmBase);
        imageViewAlarmBase.setVisibility(View.VISIBLE);

        imageViewAlarmBase.setBackground(background);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Integer arithmetic runs before the float conversion. At 1080 px width, the side is
        // 1080*98/100 = 1058 px and the top margin is 1080*8/100 = 86 px.
        float backSizeFloat = metrics.widthPixels * 98 / 100;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewAlarmBase.getLayoutParams();
        layoutParams.width = (int) backSizeFloat;
        layoutParams.height = (int) backSizeFloat;
        int topMargin = metrics.widthPixels * 8 / 100;
        layoutParams.topMargin = topMargin;
        imageViewAlarmBase.setLayoutParams(layoutParams);
        imageViewAlarmBase.invalidate();

        setButtonsForNoCamera();

        FragmentManager fm = activity.getSupportFragmentManager();
        // The listener is detached before removal so the departing fragment cannot change this
        // screen's buttons. commitNow removes it before the method returns.
        if (alarmCameraFragment != null) {
            alarmCameraFragment.setCameraViewListener(null);
            alarmCameraFragment.dismissPinCodeDialog();
            fm.beginTransaction().remove(alarmCameraFragment).commitNow();
        }
        // A fragment under the event-log tag may still be playing a recording; it is stopped so
        // two videos do not play at once.
        Fragment fragment = fm.findFragmentByTag(CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name());
        if (fragment != null && fragment instanceof CameraFragment) {
            ((CameraFragment) fragment).playFileVideoStop();
        }
    }

    /**
     * Embeds a new CameraFragment for the event's video id, replacing any fragment in the camera
     * frame under the alarm tag. Nothing happens if the fragment manager is destroyed. Any
     * exception is printed and the screen is left as far as it got.
     */
    private void setCameraAlarm() {
        try {

            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.isDestroyed())
                return;
            linearLayoutSlidingAlarmView.findViewById(R.id.frameLayoutForFragmentCamera).setVisibility(View.VISIBLE);
            linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarmBase).setVisibility(View.GONE);
            linearLayoutSlidingAlarmView.findViewById(R.id.imageViewAlarm).setVisibility(View.GONE);

            linearLayoutSlidingAlarmView.findViewById(R.id.camerasButtonAlarm).setVisibility(View.GONE);

            // The live-view button starts enabled with the live-view icon. The fragment later
            // changes this through buttonsStatusHasChanged.
            liveViewButton.setEnabled(true);

            changeIcon(R.drawable.live_view_button, R.string.live_view);
            takePictureButton.setEnabled(true);

            alarmCameraFragment = new CameraFragment(CameraFragment.CameraScreenType.ALARM_TYPE, alarmEvent.getViUID());
            alarmCameraFragment.setCameraViewListener(this);
            // The fragment also receives the live-view button itself.
            alarmCameraFragment.setLiveViewButtonAlarm(liveViewButton);
            fm.beginTransaction()
                    .replace(R.id.frameLayoutForFragmentCamera, alarmCameraFragment,
                            CameraFragment.CameraScreenType.ALARM_TYPE.name())
                    .commitNow();
            Fragment fragment = fm.findFragmentByTag(CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name());
            if (fragment != null && fragment instanceof CameraFragment) {
                ((CameraFragment) fragment).playFileVideoStop();
            }

            // Both buttons start hidden. hasIpCameraInEvent later reveals the one that fits the
            // camera kind.
            takePictureButton.setVisibility(View.GONE);
            liveViewButton.setVisibility(View.GONE);

            // The click reads the alarmCameraFragment field when it fires, so it reaches whichever
            // fragment is held at that time.
            takePictureButton.setOnClickListener(v -> alarmCameraFragment.takeImageWasPressed());
            liveViewButton.setOnClickListener(view -> liveWasPressed());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a radial gradient from alarm red at the centre to transparent at the edge. The radius
     * is 45% of screen width; for example, 1080*45/100 = 486 px.
     */
    private GradientDrawable getAlarmGradient() {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float radius = metrics.widthPixels * 45 / 100;

        int[] colors = new int[2];

        colors[0] = activity.getResources().getColor(R.color.alarm_red, ConstantsRisco.getActivity().getTheme());
        colors[1] = activity.getResources().getColor(R.color.transparent, ConstantsRisco.getActivity().getTheme()); // transparent

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);

        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        background.setGradientRadius(radius);
        background.setGradientCenter(0.5f, 0.5f);
        return background;
    }

    /**
     * No camera, so the cameras, take-picture and live-view buttons are all hidden.
     */
    private void setButtonsForNoCamera() {
        ((Button) linearLayoutSlidingAlarmView.findViewById(R.id.camerasButtonAlarm)).setVisibility(View.GONE);

        if (takePictureButton != null)
            takePictureButton.setVisibility(View.GONE);

        if (liveViewButton != null) {
            liveViewButton.setVisibility(View.GONE);
        }

        linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();

    }

    /**
     * A camera without live video can only take a picture, so take-picture shows and live view
     * hides.
     */
    private void setButtonsForPirCam() {

        if (takePictureButton != null)
            takePictureButton.setVisibility(View.VISIBLE);

        if (liveViewButton != null) {
            liveViewButton.setVisibility(View.GONE);
        }

        linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();

    }

    /**
     * An IP camera offers live view, so only the live-view button shows.
     */
    private void setButtonsForIpCam() {

        if (liveViewButton != null) {
            liveViewButton.setVisibility(View.VISIBLE);
        }

        if (takePictureButton != null)
            takePictureButton.setVisibility(View.GONE);

        linearLayoutSlidingAlarmView.findViewById(R.id.linearLayoutImageButtons).invalidate();
    }

    /**
     * Reverses startAlarmScreen: it clears the flag, closes the report dialog and the
     * DialogManager dialog, hides the overlay, removes the camera fragment, unlocks the drawer and
     * notifies SurfingAlarmLayout.
     */
    public void removeAlarmScreen() {
        isAlarmActivated = false;
        DialogManager.getInstance().dismissDialog();
        dismissReportToMSDDialog();

        surfingAlarmLayout.setVisibility(View.GONE);

        // stop camera
        if (alarmCameraFragment != null) {
            alarmCameraFragment.setCameraViewListener(null);
            alarmCameraFragment.dismissPinCodeDialog();
            activity.getSupportFragmentManager().beginTransaction().remove(alarmCameraFragment).commitNow();
        } else {
            activity.actionBarShow();
        }

        activity.shouldLockDrawerSwipe(false);

        SurfingAlarmLayout.notifyChange(false);
    }

    /**
     * Sets the live-view button's text and top icon. Icon padding is 5 dp for live view and 8 dp
     * for other labels; at density 2.0 that is 10 px versus 16 px.
     */
    private void changeIcon(int drawableId, int stringId) {
        String buttonText = activity.getString(stringId);
        liveViewButton.setText(buttonText);
        liveViewButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawableId, 0, 0);
        float density = activity.getResources().getDisplayMetrics().density;
        if ( stringId != R.string.live_view )
            liveViewButton.setCompoundDrawablePadding((int) (8 * density));
        else
            liveViewButton.setCompoundDrawablePadding((int) (5 * density));
        RGSystem rgSystem = RGSystem.getInstance();
        // In a design that is none of unified, colored or the third variant checked here, the
        // record icon keeps its own colours and is not recoloured by the design controller.
        if ( !rgSystem.isUnifiedDesign() && !rgSystem.isColoredDesign() && !rgSystem.isFalckDesign() && stringId == R.string.record )
            return;
        if ( designController != null )
            designController.setButtonImageColor(liveViewButton);
    }

    @Override
    public void onFragmentInteraction(String tag) {

    }

    /**
     * A null argument leaves that part unchanged. isRecordLive switches the icon between record
     * and live view, but only when a live-view state is also given.
     */
    @Override
    public void buttonsStatusHasChanged(Boolean liveViewButtonEnabled, Boolean takePictureButtonEnabled, Boolean isRecordLive) {
        if (liveViewButton != null && liveViewButtonEnabled != null) {
            liveViewButton.setEnabled(liveViewButtonEnabled);
            if (isRecordLive != null) {
                if (isRecordLive)
                    changeIcon(R.drawable.camera_record_button, R.string.record);
                else
                    changeIcon(R.drawable.live_view_button, R.string.live_view);
            }
        }

        if (takePictureButton != null && takePictureButtonEnabled != null)
            takePictureButton.setEnabled(takePictureButtonEnabled);
    }

    /**
     * Written from the camera callback and read by setTakePictureButtonVisibility. The button
     * changes are posted to the UI thread.
     */
    private volatile boolean mHasIpCamInEvent;
    @Override
    public void hasIpCameraInEvent(boolean hasIpCam) {
        mHasIpCamInEvent = hasIpCam;
        activity.runOnUiThread(() -> {
            if (hasIpCam)
                setButtonsForIpCam();
            else
                setButtonsForPirCam();
        });
    }

    private void liveWasPressed() {
        alarmCameraFragment.liveWasPressed();
    }

    /**
     * Runs after the user confirms the report. It re-checks the MSD entry, shows a loading dialog,
     * then authenticates and sends the event's MSD tag on a background task. Results return to the
     * UI thread.
     */
    @Override
    public void onPositiveButtonPressed() {

        if (alarmEvent.getMsd() == null || RGUser.getInstance().isMSDExpiered(alarmEvent)) {
            DialogManager.getInstance().showErrorDialog(activity,
                    activity.getString(R.string.ms_event_expired_error),
                    activity.getString(R.string.report_to_ms));
            return;
        }
        DialogManager.getInstance().showLoadingDialog(activity, null);

        // Only a weak reference to the activity is captured by the background task. If the
        // activity is gone, the task stops without showing a result.
        final WeakReference<Activity> weakReferenceActivity = new WeakReference<>(activity);
        ICAPI.execute(() -> {
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();

            ICAPI icapi = new ICAPI();
            // If authentication fails, the loading dialog is dismissed and an error is shown.
            if (!icapi.authenticate(weakReferenceActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                Activity authActivity = weakReferenceActivity.get();
                if (authActivity != null) {
                    authActivity.runOnUiThread(() -> {
                        DialogManager.getInstance().dismissDialog();
                        DialogManager.getInstance().showErrorDialog(authActivity,
                                authActivity.getString(R.string.ms_event_expired_error),
                                authActivity.getString(R.string.report_to_ms));
                    });
                }
                return;
            }

            // The token type, token, session id and site id are all looked up by the current user
            // name. The event is identified only by its MSD tag.
            MSDHandle handle = icapi.msdHandle(rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    rgUser.getICAPISessionId(rgUser.getUserName()),
                    rgUser.getICAPISiteId(rgUser.getUserName()),
                    alarmEvent.getMsd().getMsdTag());

            Activity eActivity = weakReferenceActivity.get();
            if (eActivity == null)
                return;
            boolean error = ICAPI.isError(eActivity, handle.getResponseState());

            eActivity.runOnUiThread(() -> {
                Activity activity = weakReferenceActivity.get();
                if (activity == null)
                    return;
                DialogManager.getInstance().dismissDialog();
                if (!error) {

                    new RiscoAlertDialog(activity,
                        activity.getString(R.string.alerts),
                        activity.getString(R.string.event_reported, alarmEvent.getEventName()),
                        activity.getString(R.string.ok), false).show();
                    // Clearing the MSD entry after success means a second confirmation shows the
                    // expired error instead of reporting twice.
                    alarmEvent.setMsd(null);
                } else {
                    DialogManager.getInstance().showErrorDialog(this.activity,
                            this.activity.getString(R.string.ms_event_expired_error),
                            this.activity.getString(R.string.report_to_ms));

                }


            });
        });
    }

    @Override
    public void onNegativeButtonPressed() {

    }

    public boolean isAlarmActivated() {
        return isAlarmActivated;
    }

    public void setAlarmActivated(boolean alarmActivated) {
        isAlarmActivated = alarmActivated;
    }

    public ControlPanelEvent getAlarmEvent() {
        return alarmEvent;
    }
    public void setAlarmEvent(ControlPanelEvent alarmEvent) {
        this.alarmEvent = alarmEvent;
    }

    public boolean isAlarmMinimized() {
        return surfingAlarmLayout.isMinimized();
    }

    public SurfingAlarmLayout getSurfingAlarmLayout() {
        return surfingAlarmLayout;
    }

    public CameraFragment getAlarmFragment() {
        return alarmCameraFragment;
    }

    /**
     * Landscape shows only the maximized content; the arrow, the blinking text, the title and the
     * bottom bar are hidden.
     */
    public void showAlarmOnLandscape() {
        surfingAlarmLayout.setVisibility(View.VISIBLE);
        surfingAlarmLayout.maximize();
        mImageButtonAlarmArrow.setVisibility(View.GONE);
        mTextViewAlarmActivated.setVisibility(View.GONE);
        mRelativeLayoutAlarmTitle.setVisibility(View.GONE);
        mLinearLayoutBottom.setVisibility(View.GONE);
    }

    /**
     * Portrait restores those views. A zero-length rotation with fill-after flips the arrow 180
     * degrees at once and keeps it flipped.
     */
    public void showAlarmOnPortrait() {
        surfingAlarmLayout.setVisibility(View.VISIBLE);
        surfingAlarmLayout.maximize();
        mRelativeLayoutAlarmTitle.setVisibility(View.VISIBLE);
        mLinearLayoutBottom.setVisibility(View.VISIBLE);
        mTextViewAlarmActivated.setVisibility(View.VISIBLE);
        mImageButtonAlarmArrow.setVisibility(View.VISIBLE);
        RotateAnimation anim = new RotateAnimation(0, +180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(0);
        anim.setFillAfter(true);
        mImageButtonAlarmArrow.startAnimation(anim);
    }

    /**
     * Hides the overlay without clearing the flag, the dialogs or the camera fragment, unlike
     * removeAlarmScreen.
     */
    public void hide() {
        surfingAlarmLayout.setVisibility(View.GONE);
    }

    /**
     * A VISIBLE request is ignored while the event has an IP camera, so take-picture never appears
     * alongside live view. GONE and INVISIBLE are always applied, and any other value is ignored.
     */
    public void setTakePictureButtonVisibility(int visibility) {
        if (takePictureButton == null)
            return;
        if (visibility == View.VISIBLE && !mHasIpCamInEvent)
            takePictureButton.setVisibility(View.VISIBLE);
        else if (visibility == View.GONE)
            takePictureButton.setVisibility(View.GONE);
        else if (visibility == View.INVISIBLE)
            takePictureButton.setVisibility(View.INVISIBLE);
    }

}
