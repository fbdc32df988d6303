/*
 * Drives the security screen: it shows the site's arm state and sends full, partial, perimeter and
 * disarm requests. identifyPanelType picks one of two layouts: four EL buttons with a status
 * badge, or a list of SecurityElementLayout rows, one per partition. A press passes network,
 * panel-online, restriction and optional PIN checks, then goes through changeSystemStatus and
 * performOperation to one of the setSystemStatus overloads, which call ICAPI on a background
 * executor and store the returned state in the RGSystem singleton. Views are redrawn on the UI
 * thread by updateScreenAfterOperation, by a status broadcast receiver and by a one-second
 * last-update ticker. The busy flags mIsArmButtonBusy and mIsPartArmButtonBusy are shared by these
 * paths and cleared by updateScreenAfterOperation.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ArmFailSource;
import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.Arm;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.PartArm;
import com.fendavel.irisco.cloud.response.SetZoneBypassStatus;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.dialogs.RiscoWhatIsNewFragment;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

//-----------------------------------------------------------------------------------------------------
public class SecurityScreenFragment extends Fragment implements RiscoAlertDialog.OnButtonClickListener, SecurityElementLayout.SecurityElementListener {

    /*------------------------------- Constants -----------------------------------------------------*/
    public static final String OPEN_DETECTORS_SCREEN_INTERACTION = "open_detectors_screen";
    /**
     * Sent to mListener.onFragmentInteraction each time this fragment replaces itself with a
     * SecurityGroupsFragment, from either the global groups button or a partition row tap.
     */
    public static final String REMOVE_HELP_INTERACTION = "remove_help_button";
    private static final String TAG = "SecurityScreenFragment";
    /*------------------------------- Vars ----------------------------------------------------------*/
    RGSystem.SystemStatusCode requestedStatus;
    /**
     * currentStatus is the status last read by updateScreenViewsForEL, and requestedStatus is the
     * one set by updateRequestedStatus when an EL request starts. When the two are equal, the
     * loading dialog is dismissed and updateScreenAfterOperation redraws the EL views.
     */
    RGSystem.SystemStatusCode currentStatus;
    private View mViewRoot;
    private ScrollView scrollViewSecurityElements;
    private LinearLayout linearLayoutSecurityElements;
    /**
     * Read by onPositiveButtonPressed, which acts only when the list holds exactly one zone and
     * then bypasses its first element.
     */
    private ArrayList<Zone> openZones;
    /**
     * The operation that bypassZone reapplies through changeSystemStatus after a successful
     * bypass; onNormalButtonPressed passes it to showMoreInfoDialog and does nothing while it is
     * null.
     */
    SecurityElementLayout.SecurityElementStatus operationAfterBypass;
    private DesignController designController;
    private OnFragmentInteractionListener mListener;
    private RelativeLayout relativeLayoutSystemStatusEL;
    private ImageView imageViewSystemStatusEL;
    private TextView textVieSystemStatusEL;
    private ProgressBar progressBarStatusUpdateEL;
    private Button buttonDisarmEL;
    private Button buttonArmEL;
    private Button buttonPartialEL;
    private Button buttonPerimeterEL;
    private ProgressBar mProgressBarExitDelayEl;
    private TextView mTextViewExitDelayEl;
    /**
     * One-second tick of the EL exit-delay countdown, built in initViewForELPanel and posted by
     * exitDelayElPanel; it exists only for the EL layout.
     */
    private Runnable mRunnableExitDelayEl;
    private GeneralTextView lastUpdateTextView;
    private RelativeLayout globalGroupsToolBarLayout;
    private ScheduledExecutorService lastUpdateScheduler;
    private Handler mHandlerMain;
    /**
     * Seconds left in the EL countdown; the runnable decrements it and exitDelayElPanel resets it
     * to the panel's value on every status refresh.
     */
    private int mExitDelayCountDownEl;
    /**
     * Exit-delay length at which the current countdown began; -1 means no countdown is running. It
     * is set only when it is negative, so the progress bar keeps its initial scale while later
     * updates lower the remaining time. Example: start 30, later update 20, progress 10 of 30.
     */
    private int mExitDelayCountDownElStart = -1;
    /**
     * Set when a partial press gets past the connectivity checks. Together with mIsArmButtonBusy
     * it blocks further arm and partial presses until updateScreenAfterOperation, a failure path
     * or a PIN cancel clears it.
     */
    private boolean mIsPartArmButtonBusy;
    /**
     * Arm counterpart of mIsPartArmButtonBusy; either flag blocks both arm and partial presses,
     * and updateAllElementPosition skips row moves while either is set. Disarm and perimeter
     * presses ignore both flags.
     */
    private boolean mIsArmButtonBusy;
    /**
     * Device connectivity, taken from MainScreen.isConnected in onResume and updated by
     * connectivityChanged; each button handler checks it first.
     */
    private boolean mHaveNetwork;
    private String mScreenName = "Security";
    /**
     * Null until identifyPanelType first runs; it is recomputed at most entry points because
     * RGSystem's panel data can arrive after this fragment is created.
     */
    private PANEL_TYPE panelType;
    /**
     * One-shot gate for securityElementWasPressed: onResume sets it for RISCO_PANEL, and the first
     * row tap clears it, so only one groups screen is pushed per resume.
     */
    private boolean shouldOpenGroupScreen;

    // Listens for system status change broadcasts
    private BroadcastReceiver systemStatusHasChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no data; both branches reread the status from RGSystem.
            if (panelType == PANEL_TYPE.EL_PANEL){
                updateScreenViewsForEL();
            }else if (panelType == PANEL_TYPE.RISCO_PANEL){
                // The row container is null until onCreateView has run, and
                // updateAllElementPosition iterates its children.
                if (linearLayoutSecurityElements == null){
                    return;
                }
                updateAllElementPosition();
            }
        }
    };

    /*------------------------------- Constructor------------ ---------------------------------------*/
    public SecurityScreenFragment() {
    }

    /**
     * Both parameters are ignored; the result is the same as calling the empty constructor.
     */
    public static SecurityScreenFragment newInstance(String param1, String param2) {
        return new SecurityScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Run before onCreateView so the right layout is inflated; it is recomputed later as
        // RGSystem data changes.
        identifyPanelType();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener. The cast failure is
            // rethrown with a readable message, and mListener is later also cast to
            // FragmentActivity for fragment transactions.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        IntentFilter intentFilter = new IntentFilter("risco.system.status.broadcast");
        // Registering on the activity at attach time ties the receiver's life to attach and detach
        // rather than to the view, which is why onCreateView-dependent fields are null-checked in
        // the receiver.
        activity.registerReceiver(systemStatusHasChangedReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, while getActivity still returns the activity it was
        // registered on.
        getActivity().unregisterReceiver(systemStatusHasChangedReceiver);
        super.onDetach();
        // Once this is null, the post-request UI refreshes in setSystemStatus and
        // refreshAfterFailedAuthentication are skipped.
        mListener = null;
    }

    /**
     * Has an effect only for the RISCO layout, because only initViewForRiscoPanel assigns
     * scrollViewSecurityElements.
     */
    public void scrollToTop() {
        if (scrollViewSecurityElements != null) {
            scrollViewSecurityElements.scrollTo(0, 0);
        }
    }

    public void connectivityChanged(boolean isConnected) {
        mHaveNetwork = isConnected;
        // Connectivity events may arrive before onCreate, so the type is computed on demand rather
        // than switching on null.
        if (panelType == null){
            identifyPanelType();
        }
        switch (panelType) {
            case EL_PANEL:{
                // Offline, all four EL buttons are disabled and faded. On reconnect, the full EL
                // redraw re-enables them from the current status. The RISCO layout does nothing
                // here and relies on each press checking mHaveNetwork.
                if (!isConnected) {
                    disableAllArmingButtonsEL();
                } else {
                    updateScreenViewsForEL();
                }
            }
            break;
            default:
        }
    }

    /**
     * The measured height is 0 until a layout pass has run, and the toolbar field is set only when
     * the RISCO layout was inflated.
     */
    public int getGlobalGroupsToolBarHeight() {
        int globalGroupToolbarHeight = globalGroupsToolBarLayout.getMeasuredHeight();
        return globalGroupToolbarHeight;
    }

    /*------------------------- Methods as a fragment -----------------------------------------------*/
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Locks this screen to portrait while it is resumed.
            activity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // The host must be a MainScreen; connectivity is reread because changes may have been
        // missed while the fragment was paused.
        mHaveNetwork = ((MainScreen) getActivity()).isConnected();
        identifyPanelType();

        // The groups button disables itself on click, so it is re-enabled here, and the one-shot
        // row-tap gate is set again. If the button is missing, onResume returns early and skips
        // the ticker, action bar and what-is-new steps.
        if (panelType == PANEL_TYPE.RISCO_PANEL){
            Button globalGroupsButton = getActivity().findViewById(R.id.globalGroupsButton);
            if (globalGroupsButton == null){
                return;
            }
            globalGroupsButton.setEnabled(true);
            shouldOpenGroupScreen = true;
        }else if (panelType == PANEL_TYPE.EL_PANEL) {
            // For EL_PANEL, if the activity's hierarchy holds a globalGroupsButton, the EL refresh
            // and every later step of onResume are skipped.
            if (getActivity().findViewById(R.id.globalGroupsButton) != null) {
                return;
            }
            updateScreenViewsForEL();
        }

        // A scheduler left from an earlier resume is stopped first, so only one ticker writes the
        // last-update text.
        if (lastUpdateScheduler != null) {
            lastUpdateScheduler.shutdown();
        }

        lastUpdateScheduler = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, then one runs every second on the scheduler thread;
        // updateLastUpdateText posts its view writes to the UI thread.
        lastUpdateScheduler.scheduleAtFixedRate(() -> updateLastUpdateText(), 0, 1, TimeUnit.SECONDS);

        SharedState.getInstance().setHistoryFragmentSelectedTabTitle(null);
        if (mHaveNetwork == false) {
            // For reload systemStatusCode and exitDelay from lastKnown.
            if (RGSystem.getInstance() != null) {
                RGSystem.getInstance().reStateCpStateFromLastKnown();
            }
        }

        // Show the actionBar
        ActionBar ab = activity.getActionBar();
        if (ab != null) {

            // Don't show the ActionBar when the alarm is activated
            MainScreen mainScreen = (MainScreen) activity;
            // The action bar is shown when no alarm is active, or when an active alarm has been
            // minimized; an active, unminimized alarm leaves it hidden.
            if (!mainScreen.getAlarmManager().isAlarmActivated() ||
                    mainScreen.getAlarmManager().isAlarmMinimized()) {
                ab.show();
            }
        }
        activity.invalidateOptionsMenu();

        // Show the what is new screen
        new Handler(Looper.getMainLooper()).postDelayed(() -> RiscoWhatIsNewFragment.showWhatIsNew(), 100);
    }

    @Override
    public void onPause() {
        // Stopping the ticker here keeps it from calling getActivity and touching views every
        // second while the fragment is paused.
        if (lastUpdateScheduler != null) {
            lastUpdateScheduler.shutdown();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fetched before inflating, because initViewForELPanel colours the EL buttons through it.
        designController = DesignController.getInstance(getActivity());
        View view = null;

        // identifyPanelType assigns one of the two enum values in every branch, so exactly one
        // layout is inflated and view is set.
        identifyPanelType();
        if (panelType == PANEL_TYPE.EL_PANEL){
            view = inflater.inflate(R.layout.fragment_security_screen_el, container, false);
            mViewRoot = view;
            initViewForELPanel(view);
            // The EL badge and buttons are filled from RGSystem at once; RISCO rows get their
            // initial status while initViewForRiscoPanel builds them.
            updateScreenViewsForEL();
        }else if (panelType == PANEL_TYPE.RISCO_PANEL){
            view = inflater.inflate(R.layout.fragment_security_screen, container, false);
            mViewRoot = view;
            initViewForRiscoPanel(view);
            globalGroupsToolBarLayout = view.findViewById(R.id.globalGroupsToolBar);
        }

        // Both layouts carry this view, so it is looked up for either panel type.
        lastUpdateTextView = view.findViewById(R.id.lastUpdateTextView);

        // Design
        if (designController != null) {
            // The toolbar background goes on the last-update text for EL and on the groups toolbar
            // for RISCO.
            if (panelType == PANEL_TYPE.EL_PANEL) {
                designController.setGlobalGroupsToolBarBackground(lastUpdateTextView);
            } else if (panelType == PANEL_TYPE.RISCO_PANEL) {
                designController.setGlobalGroupsToolBarBackground(globalGroupsToolBarLayout);
            }
        }

        return view;
    }

    /**
     * Chooses the layout from RGSystem. When a ControlPanelStatus exists, types 0 to 2 give
     * EL_PANEL and any other type gives RISCO_PANEL: type 1 gives EL, while 5 or -1 give RISCO.
     * Without a status, a system that can perimeter-arm is taken as EL.
     */
    private void identifyPanelType(){
        RGSystem rgSystem = RGSystem.getInstance(RiscoApplication.getCurrentInstance());
        ControlPanelStatus controlPanelStatus = rgSystem.getControlPanelStatus();
        if (controlPanelStatus != null){
            // Control panel type 0,1,2 = EL Panel
            if ((controlPanelStatus.getType() < 0) || (controlPanelStatus.getType() > 2)) {
                panelType = PANEL_TYPE.RISCO_PANEL;
            } else {
                panelType = PANEL_TYPE.EL_PANEL;
            }
        }else {
            // Fallback while no ControlPanelStatus has been loaded yet.
            if (RGSystem.getInstance(getActivity()).canPerformPerimeterArm()){
                // In EL Panel "canPerformPerimeterArm" return true
                panelType = PANEL_TYPE.EL_PANEL;
            }else {
                panelType = PANEL_TYPE.RISCO_PANEL;
            }
        }
    }

    /*------------------------ Init view view --------------------------------------------------*/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that arrive before the view exists are ignored.
        if (mViewRoot == null){
            return;
        }
        identifyPanelType();
        // After 160 ms each row is repositioned for the status it already holds. The cast means
        // the container must hold only SecurityElementLayout children.
        mViewRoot.postDelayed(() -> {
            if (linearLayoutSecurityElements == null){
                return;
            }
            for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
                SecurityElementLayout child = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
                child.fixElementPositionForStatus(child.getStatus(), true);
            }
        }, 160);

    }

    /**
     * Builds the RISCO layout: it wires the three image buttons and, when groups are supported,
     * the global groups button. It then adds one SecurityElementLayout per partition, or a single
     * system row with partition id -1 when RGSystem has no partitions.
     */
    private void initViewForRiscoPanel(View view) {

        scrollViewSecurityElements = view.findViewById(R.id.scrollViewSecurityElements);

        // Init buttons actions
        ImageView imageViewPartialRisco = view.findViewById(R.id.imagePartial);
        // These image buttons share the handlers used by the EL buttons; this layout has no
        // perimeter action.
        imageViewPartialRisco.setOnClickListener(SecurityScreenFragment.this::partialButtonWasPressed);
        ImageView imageViewDisarmRisco = view.findViewById(R.id.imageDisarmed);
        imageViewDisarmRisco.setOnClickListener(SecurityScreenFragment.this::disarmButtonWasPressed);
        ImageView imageViewArmedRisco = view.findViewById(R.id.imageArmed);
        imageViewArmedRisco.setOnClickListener(SecurityScreenFragment.this::armButtonWasPressed);

        // Global groups button only if the system support groups
        if (RGSystem.getInstance().isSystemSupportGroups()) {
            Button globalGroupsButton = view.findViewById(R.id.globalGroupsButton);
            // The click is ignored while the button is disabled or while the what-is-new dialog is
            // visible. Disabling the button before the transaction stops a second tap from pushing
            // another fragment, and onResume re-enables it.
            globalGroupsButton.setOnClickListener(v -> {
                    if (globalGroupsButton.isEnabled() == false){
                        return;
                    }
                if (RiscoWhatIsNewFragment.isDialogVisible()){
                    return;
                }
                globalGroupsButton.setEnabled(false);
                    // Built with partition id -1 here, while securityElementWasPressed passes the
                    // tapped row's real partition id.
                    SecurityGroupsFragment fragment = new SecurityGroupsFragment(-1);
                    ((FragmentActivity)mListener).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment).addToBackStack(null)
                            .commit();

                    // Set title
                    String title = getActivity().getString(R.string.global_groups);
                    getActivity().setTitle(title);
                    // The title is set on the activity and also recorded in SharedState as a
                    // resource id.
                    SharedState.setActionBarTitleStringResourceId(R.string.global_groups);

                    // Interaction
                    mListener.onFragmentInteraction(REMOVE_HELP_INTERACTION);

                });
        }else {
            Button globalGroupsButton = view.findViewById(R.id.globalGroupsButton);
            globalGroupsButton.setVisibility(View.GONE);
        }

        lastUpdateTextView = view.findViewById(R.id.lastUpdateTextView);

        // Create the partitions array
        linearLayoutSecurityElements = view.findViewById(R.id.linearLayoutSecurityElements);
        ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
        // A null or empty partition list falls through to the single whole-system row.
        if (arrayPartitions != null && arrayPartitions.size() > 0) {
            RGSystem rgSystem = RGSystem.getInstance();
            for (Partition part : rgSystem.getArrayPartitions()) {
                String name = RGSystem.getInstance().getPartitionName(part.getId());
                SecurityElementLayout.SecurityElementStatus securityElementStatus = SecurityElementLayout.getSecurityElementStatus(part.getArmedState());
                SecurityElementLayout securityElement = new SecurityElementLayout(getActivity(), name, securityElementStatus, part.getId(), false, -1);
                securityElement.setSecurityElementListener(this);
                // Each row starts with RGSystem's running exit delay for its partition.
                int exitDelay = rgSystem.getExitDelay(part.getId());
                securityElement.setExitDelay(exitDelay);
                // When RGSystem reports no running exit delay but the partition's own exit timeout
                // is above 1, the row starts busy and is flagged as having been in exit delay.
                // Example: getExitDelay 0 with getExitDelayTO 25 sets both flags, while
                // getExitDelayTO 1 leaves the row as it is.
                if (exitDelay == 0) {
                    int exitDelayTO = part.getExitDelayTO();
                    if (exitDelayTO > 1) {
                        securityElement.setBusy(true);
                        securityElement.setWasInExitDelay(true);
                    }
                }
                linearLayoutSecurityElements.addView(securityElement);
            }
        } else {
            // The fallback row takes its status from the system status code and has no exit delay
            // set.
            String name = getString(R.string.system);
            SecurityElementLayout.SecurityElementStatus securityElementStatus = SecurityElementLayout.getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode());
            SecurityElementLayout securityElement = new SecurityElementLayout(getActivity(), name, securityElementStatus, -1, false, -1);
            securityElement.setSecurityElementListener(this);
            linearLayoutSecurityElements.addView(securityElement);
        }


    }

    /**
     * Wires the four EL buttons, sizes the three arming buttons from the screen width, caches the
     * status and exit-delay views, and builds the countdown runnable that exitDelayElPanel posts.
     */
    private void initViewForELPanel(View view) {

        // Init buttons actions
        // Disarm button
        buttonDisarmEL = view.findViewById(R.id.buttonDisarmEL);
        buttonDisarmEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disarmButtonWasPressed(view);
            }
        });
        buttonArmEL = view.findViewById(R.id.buttonArmEL);
        buttonArmEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                armButtonWasPressed(view);
            }
        });
        buttonPartialEL = view.findViewById(R.id.buttonPartialEL);
        buttonPartialEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                partialButtonWasPressed(view);
            }
        });
        buttonPerimeterEL = view.findViewById(R.id.buttonPerimeterEL);
        buttonPerimeterEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                perimeterButtonWasPressed(view);
            }
        });

        // Calc the buttons size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Integer division runs before the multiply, so the size is three tenths of the width,
        // rounded down in 10-pixel steps. Example: 1080 gives 108 * 3 = 324, and 1089 also gives
        // 324.
        int buttons_size = width / 10 * 3;

        // Size the buttons
        buttonArmEL.getLayoutParams().width = buttons_size;
        buttonArmEL.getLayoutParams().height = buttons_size;
        designController.setMainPageButtonColors(buttonArmEL, buttons_size);
        buttonPartialEL.getLayoutParams().width = buttons_size;
        buttonPartialEL.getLayoutParams().height = buttons_size;
        designController.setMainPageButtonColors(buttonPartialEL, buttons_size);
        buttonPerimeterEL.getLayoutParams().width = buttons_size;
        buttonPerimeterEL.getLayoutParams().height = buttons_size;
        designController.setMainPageButtonColors(buttonPerimeterEL, buttons_size);

        relativeLayoutSystemStatusEL = view.findViewById(R.id.relativeLayoutSystemStatusEL);
        imageViewSystemStatusEL = view.findViewById(R.id.imageViewSystemStatusEL);
        textVieSystemStatusEL = view.findViewById(R.id.textVieSystemStatusEL);
        progressBarStatusUpdateEL = view.findViewById(R.id.progressBarStatusUpdateEL);

        mTextViewExitDelayEl = view.findViewById(R.id.textViewExitDelaySecurityScreenEl);
        mProgressBarExitDelayEl = view.findViewById(R.id.progressBarExitDelaySecurityScreenEl);
        // The countdown runs on the main looper so the runnable can write to views directly.
        mHandlerMain = new Handler(Looper.getMainLooper());
        // Each tick removes any pending copy of itself and decrements the counter. At 0 or above
        // it shows the seconds left and reposts itself one second later; below 0 it hides the
        // counter and resets the start to -1, so the next delay sets a new maximum. Example: start
        // 3 shows 2, 1, 0 with progress 1, 2, 3, and the fourth tick hides it.
        mRunnableExitDelayEl = new Runnable() {
            public void run() {
                // Removing pending copies first keeps at most one tick queued, even when
                // exitDelayElPanel posts again during a running countdown.
                mHandlerMain.removeCallbacks(mRunnableExitDelayEl);
                mExitDelayCountDownEl--;
                if (mExitDelayCountDownEl >= 0) {
                    mTextViewExitDelayEl.setText(String.valueOf(mExitDelayCountDownEl));
                    mProgressBarExitDelayEl.setProgress(mExitDelayCountDownElStart - mExitDelayCountDownEl);
                    mHandlerMain.postDelayed(mRunnableExitDelayEl, 1000);
                } else {
                    mExitDelayCountDownElStart = -1;
                    mTextViewExitDelayEl.setVisibility(View.GONE);
                    mProgressBarExitDelayEl.setVisibility(View.GONE);
                    mTextViewExitDelayEl.setText("");
                    mProgressBarExitDelayEl.setProgress(0);
                }
                // The status spinner is shown after every tick, including the final one that hides
                // the counter.
                showProgressBarStatusUpdateEL(true);
            }
        };

    }

    /**
     * Rereads RGSystem and redraws the EL screen: badge text, image and colour, then buttons, then
     * the exit-delay counter.
     */
    private void updateScreenViewsForEL() {

        currentStatus = RGSystem.getInstance().getSystemStatusWithoutAlarm();
        // Dismiss the loading dialog if the requested status is the current status
        if (requestedStatus == currentStatus) {
            if (DialogManager.getInstance().isLoadingDialog()) {
                DialogManager.getInstance().dismissDialogOnUiThread();
            }
        }

        // Update the system status
        updateSystemStatusEL(RGSystem.getInstance().getSystemStatusWithoutAlarm());

        // Update the arming buttons
        updateArmingButtonsEL(RGSystem.getInstance().getSystemStatusCode());

        // Exit delay
        exitDelayElPanel();

    }

    /**
     * Everything is disabled first, so no button stays enabled from an earlier status.
     */
    private void updateArmingButtonsEL(RGSystem.SystemStatusCode systemStatusCode) {
        disableAllArmingButtonsEL();
        enableArmingButtonBySystemStatusEL(systemStatusCode);
    }

    /**
     * Disabled buttons are faded to half alpha; enableArmingButtonBySystemStatusEL restores alpha
     * 1 on the buttons it enables.
     */
    private void disableAllArmingButtonsEL() {
        buttonDisarmEL.setEnabled(false);
        buttonArmEL.setEnabled(false);
        buttonPartialEL.setEnabled(false);
        buttonPerimeterEL.setEnabled(false);
        buttonDisarmEL.setAlpha(((float) 0.5));
        buttonArmEL.setAlpha(((float) 0.5));
        buttonPartialEL.setAlpha(((float) 0.5));
        buttonPerimeterEL.setAlpha(((float) 0.5));
    }

    /**
     * DISARMED enables arm, partial and perimeter, but a non-zero exit-delay timeout then swaps
     * arm for disarm. PARTIAL_ARMED, ARMED, PERIMETER_ARM and ALARM enable only disarm. Any other
     * code, such as NOT_READY or UNKNOWN, enables arm, partial and perimeter and leaves disarm
     * disabled.
     */
    private void enableArmingButtonBySystemStatusEL(RGSystem.SystemStatusCode systemStatusCode) {

        switch (systemStatusCode) {
            case DISARMED:
                buttonArmEL.setEnabled(true);
                buttonPartialEL.setEnabled(true);
                buttonPerimeterEL.setEnabled(true);
                buttonArmEL.setAlpha(((float) 1));
                buttonPartialEL.setAlpha(((float) 1));
                buttonPerimeterEL.setAlpha(((float) 1));
                // Check Exit delay
                ControlPanelStatus status = RGSystem.getInstance().getControlPanelStatus();
                // With no ControlPanelStatus loaded, the exit delay counts as 0 and the plain
                // DISARMED buttons apply.
                int exitDelayTO = 0;
                if (status != null) {
                    exitDelayTO = status.getExitDelayTimeout();
                }
                if (exitDelayTO != 0) {
                    buttonArmEL.setEnabled(false);
                    buttonArmEL.setAlpha(((float) 0.5));
                    buttonDisarmEL.setEnabled(true);
                    buttonDisarmEL.setAlpha(((float) 1));
                }
                break;
            case PARTIAL_ARMED:
            case ARMED:
            case PERIMETER_ARM:
            case ALARM:
                buttonDisarmEL.setEnabled(true);
                buttonDisarmEL.setAlpha(((float) 1));
                break;
            default:
                buttonArmEL.setEnabled(true);
                buttonPartialEL.setEnabled(true);
                buttonPerimeterEL.setEnabled(true);
                buttonArmEL.setAlpha(((float) 1));
                buttonPartialEL.setAlpha(((float) 1));
                buttonPerimeterEL.setAlpha(((float) 1));
        }

    }

    /**
     * Any exception is printed and swallowed, so a failed update leaves the previous badge on
     * screen.
     */
    private void updateSystemStatusEL(RGSystem.SystemStatusCode systemStatusCode) {
        try {
            identifyPanelType();
            // The label is replaced only when the text is non-empty.
            String statusText = getSystemStatusTextEL(systemStatusCode);

            // The type is recomputed so the EL views, which are null in the RISCO layout, are
            // touched only for EL_PANEL.
            if (panelType == PANEL_TYPE.EL_PANEL) {
                if (textVieSystemStatusEL != null) {
                    if (statusText.equals("") == false) {
                        textVieSystemStatusEL.setText(statusText);
                    }
                }
                setSystemStatusImageEL(systemStatusCode);
                setSystemStatusBackgroundEL(systemStatusCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * NOT_READY and UNKNOWN show the disarmed text, and any unlisted code such as ALARM falls to
     * the same default; the image and colour helpers use the same grouping.
     */
    private String getSystemStatusTextEL(RGSystem.SystemStatusCode systemStatusCode) {

        // Status - set the status text.
        String statusText = null;
        switch (systemStatusCode) {
            case DISARMED:
            case NOT_READY:
            case UNKNOWN:
                statusText = getString(R.string.disarmed);
                break;
            case ARMED:
                statusText = getString(R.string.armed);
                break;
            case PARTIAL_ARMED:
                statusText = getString(R.string.partial_armed);
                break;
            case PERIMETER_ARM:
                statusText = getString(R.string.perimeter_armed);
                break;
            default:
                statusText = getString(R.string.disarmed);
        }

        return statusText;

    }

    /**
     * Same grouping as getSystemStatusTextEL: NOT_READY, UNKNOWN and unlisted codes show the
     * disarm image.
     */
    private void setSystemStatusImageEL(RGSystem.SystemStatusCode systemStatusCode) {
        // Alarm status.
        switch (systemStatusCode) {
            case DISARMED:
            case NOT_READY:
            case UNKNOWN:
                imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
                break;
            case ARMED:
                imageViewSystemStatusEL.setImageResource(R.drawable.el_full_arm);
                break;
            case PARTIAL_ARMED:
                imageViewSystemStatusEL.setImageResource(R.drawable.el_partial_arm);
                break;
            case PERIMETER_ARM:
                imageViewSystemStatusEL.setImageResource(R.drawable.el_perimeter_arm);
                break;
            default:
                imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
                break;
        }
    }

    /**
     * designController is fetched here if onCreateView has not set it; if it is still null, the
     * background is left unchanged.
     */
    private void setSystemStatusBackgroundEL(RGSystem.SystemStatusCode systemStatusCode) {
        // Background
        if (designController == null) {
            designController = DesignController.getInstance(getActivity());
        }
        if (designController != null) {
            setMainPageSystemStatusBackground(relativeLayoutSystemStatusEL, systemStatusCode);
        }
    }

    /**
     * Combines the design colour "tabViewColor" with a status colour. -1 from
     * DesignController.getColor means the key is absent, in which case a fixed hex colour is used
     * instead. The return value of DesignController.setBackground is passed back to the caller.
     */
    public boolean setMainPageSystemStatusBackground(View view, RGSystem.SystemStatusCode systemStatusCode) {
        // Get main color.
        int tabBackgroundColor = DesignController.getColor("tabViewColor", -1);
        if (tabBackgroundColor == -1) {
            tabBackgroundColor = new ComplexColor("#29313A").getHexColor();
        }
        int backgroundColor = getSystemStatusBackgroundColor(systemStatusCode);
        // Create background drawable and exit.
        int color = getContext().getResources().getColor(backgroundColor);
        return DesignController.setBackground(designController.createMainPageSystemStatusBackground(color, tabBackgroundColor), view);
    }

    /**
     * Returns a colour resource id, not a colour value; setMainPageSystemStatusBackground resolves
     * it through the context.
     */
    private int getSystemStatusBackgroundColor(RGSystem.SystemStatusCode systemStatusCode) {
        // Alarm status.
        switch (systemStatusCode) {
            case DISARMED:
            case NOT_READY:
            case UNKNOWN:
                return R.color.el_disarm_green;
            case ARMED:
                return R.color.el_full_arm_red;
            case PARTIAL_ARMED:
                return R.color.el_partial_arm_yellow;
            case PERIMETER_ARM:
                return R.color.el_perimeter_arm_blue;
            default:
                return R.color.el_disarm_green;
        }
    }

    // Ask the host to open the detectors screen.
    @Override
    public void needToOpenDetectorsScreen() {
        // Called by a SecurityElementLayout through the listener set in initViewForRiscoPanel;
        // nothing is sent once the fragment is detached.
        if (mListener != null) {
            // Signal to the HOST which event fired.
            mListener.onFragmentInteraction(OPEN_DETECTORS_SCREEN_INTERACTION);
        }
    }
  /*------------------------------------------- Buttons actions ---------------------------------*/

    @Override
    public void securityElementWasPressed(int partitionID) {

        // Open the group screen only once
        if (shouldOpenGroupScreen == false){
            return;
        }
        // The gate is cleared before the transaction, so a second tap cannot push another
        // fragment; only onResume sets it again, and only for RISCO_PANEL.
        shouldOpenGroupScreen = false;
        SecurityGroupsFragment fragment = new SecurityGroupsFragment(partitionID);
        ((FragmentActivity)mListener).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment).addToBackStack(null)
                .commit();

        // Set the title
        String partitionName = RGSystem.getInstance().getPartitionName(partitionID);
        getActivity().setTitle(partitionName);
        // The title resource id is set to -1 and the partition name is stored as a plain string,
        // unlike the global-groups path, which stores a resource id.
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(partitionName);


        // Interaction
        mListener.onFragmentInteraction(REMOVE_HELP_INTERACTION);
    }

    /**
     * Runs every second on the scheduler thread. Online, the text shows the seconds since
     * RGSystem's last status update, green up to 45, orange from 46 to 90 and red above 90: 60
     * seconds gives orange. Offline, the text is a red "offline since" message with the formatted
     * date, or "0" when no update time exists.
     */
    private void updateLastUpdateText(){
        int textColor = ResourcesCompat.getColor(getResources(), R.color.progress_bar_green_color, getActivity().getTheme());

        Date lastUpdate = null;
        int diffInSeconds = 0;
        if (RGSystem.getInstance().getLastStatusUpdate() != null) {
            lastUpdate = RGSystem.getInstance().getLastStatusUpdate();
            diffInSeconds = (int) (((new Date()).getTime() - lastUpdate.getTime()) / 1000);
        }

        // A last-update time later than the device clock would give a negative age, so it is
        // clamped to 0.
        if (diffInSeconds < 0) {
            diffInSeconds = 0;
        }

        String textToShow = null;
        if (RGSystem.getInstance().isPanelOnline()){
            if (diffInSeconds > 90){
                textColor = ResourcesCompat.getColor(getResources(), R.color.progress_bar_red_color, getActivity().getTheme());
            }else if (diffInSeconds > 45){
                textColor = ResourcesCompat.getColor(getResources(), R.color.progress_bar_orange_color, getActivity().getTheme());
            }
            textToShow = getString(R.string.status_last_update_message, diffInSeconds);
        }else {
            textToShow = "";
            String date = "0";
            if (RGSystem.getInstance().getLastStatusUpdate() != null) {
                lastUpdate = RGSystem.getInstance().getLastStatusUpdate();
                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy   HH:mm", Locale.getDefault());
                date = df.format(lastUpdate);
            }
            textToShow += getString(R.string.panel_is_offline_since, date);
            textColor = ResourcesCompat.getColor(getResources(), R.color.progress_bar_red_color, getActivity().getTheme());
        }

        // Transfer to UiThread
        String _textToShow = textToShow;
        int _textColor = textColor;
        getActivity().runOnUiThread(() -> {
            lastUpdateTextView.setText(_textToShow);
            lastUpdateTextView.setTextColor(_textColor);
        });

    }

    /**
     * Checks, in order: connectivity, panel online, busy flags, a loaded panel state and
     * remote-arm restriction, then an optional PIN before changeSystemStatus(PARTIAL). Each error
     * message defaults to panel offline and becomes the no-network text when MainScreen reports no
     * connection.
     */
    public void partialButtonWasPressed(View v) {

        // Check Internet connection
        if (mHaveNetwork == false) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        // Check if panel is offline
        if (RGSystem.getInstance().isPanelOnline() == false){
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        // Check if busy
        if (mIsArmButtonBusy == true) {
            return;
        } else if (mIsPartArmButtonBusy == true) {
            return;
        } else {
            mIsPartArmButtonBusy = true;
        }

        // Check if remote arm is restricted
        RGSystem rgSystem = RGSystem.getInstance();
        // With no cached panel state there is nothing to judge the restriction from, so the
        // request fails like an offline panel.
        if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            mIsPartArmButtonBusy = false;
            return;
        }

        if (rgSystem.getControlPanelState().getState().getStatus().isArmNotAllowed()) {
            String title = getString(R.string.restricted_operation);
            String message = getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
            mIsPartArmButtonBusy = false;
            return;
        }

        // Check if PIN code is required
        if (rgSystem.shouldEnterPinCode()) {
            if (RGSystem.getInstance().getSite() != null) {
                String siteId = String.valueOf(RGSystem.getInstance().getSite().getId());
                DialogPinCode pin_code_dialog = DialogPinCode.newINSTANCE(siteId);
                pin_code_dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PARTIAL);
                    }

                    @Override
                    public void onPINCodeCancel() {
                        mIsPartArmButtonBusy = false;
                    }
                });
                pin_code_dialog.show(getActivity().getSupportFragmentManager(), null);
            } else {
                mIsPartArmButtonBusy = false;
            }
        } else {
            changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PARTIAL);
        }
    }

    /**
     * Same checks as the arm handlers, but with no busy flag: a disarm can be sent while an arm or
     * partial request is still running.
     */
    public void disarmButtonWasPressed(View v) {
        // Check Internet connection
        if (mHaveNetwork == false || RGSystem.getInstance().isPanelOnline() == false) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        // Check if remote disarm is restricted
        if (rgSystem.getControlPanelState().getState().getStatus().isDisarmNotAllowed()) {
            String title = getString(R.string.restricted_operation);
            String message = getString(R.string.remote_disarm_restricted_message);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
            return;
        }

        // Check if PIN code is required
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            String siteId = String.valueOf(RGSystem.getInstance().getSite().getId());
            DialogPinCode pin_code_dialog = DialogPinCode.newINSTANCE(siteId);
            pin_code_dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    changeSystemStatus(SecurityElementLayout.SecurityElementStatus.DISARMED);
                }

                @Override
                public void onPINCodeCancel() {
                }
            });
            pin_code_dialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            changeSystemStatus(SecurityElementLayout.SecurityElementStatus.DISARMED);
        }

    }

    /**
     * Mirrors partialButtonWasPressed using mIsArmButtonBusy, except that the network and
     * panel-online checks are combined into one test.
     */
    public void armButtonWasPressed(View v) {
        // Check Internet connection
        if (mHaveNetwork == false || RGSystem.getInstance().isPanelOnline() == false) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        // Check if busy
        if (mIsPartArmButtonBusy == true) {
            return;
        } else if (mIsArmButtonBusy == true) {
            return;
        } else {
            mIsArmButtonBusy = true;
        }

        // Check if remote arm is restricted
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            mIsArmButtonBusy = false;
            return;
        }

        if (rgSystem.getControlPanelState().getState().getStatus().isArmNotAllowed()) {
            String title = getString(R.string.restricted_operation);
            String message = getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
            mIsArmButtonBusy = false;
            return;
        }

        // Check if PIN code is required
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            String siteId = String.valueOf(RGSystem.getInstance().getSite().getId());
            DialogPinCode pin_code_dialog = DialogPinCode.newINSTANCE(siteId);
            pin_code_dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    changeSystemStatus(SecurityElementLayout.SecurityElementStatus.ARMED);
                }

                @Override
                public void onPINCodeCancel() {
                    mIsArmButtonBusy = false;
                }
            });
            pin_code_dialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            changeSystemStatus(SecurityElementLayout.SecurityElementStatus.ARMED);
        }

    }

    /**
     * Wired only on the EL layout; it uses no busy flag. With a PIN, the dialog path returns early
     * and changeSystemStatus later disables the buttons and shows the spinner. Without a PIN, both
     * are done here and then again inside changeSystemStatus.
     */
    protected void perimeterButtonWasPressed(View v) {

        // Check Internet connection
        if (mHaveNetwork == false || RGSystem.getInstance().isPanelOnline() == false) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        // Check if remote arm is restricted
        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
            String errMsg = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen){
                if (((MainScreen)activity).isConnected() == false){
                    errMsg = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(errMsg);
            return;
        }

        if (rgSystem.getControlPanelState().getState().getStatus().isArmNotAllowed()) {
            String title = getString(R.string.restricted_operation);
            String message = getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
            return;
        }

        // Check if PIN code is required
        if (rgSystem.shouldEnterPinCode()) {
            String siteId = String.valueOf(rgSystem.getSite().getId());
            DialogPinCode pin_code_dialog = DialogPinCode.newINSTANCE(siteId);
            pin_code_dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PERIMETER);
                }

                @Override
                public void onPINCodeCancel() {
                }
            });
            pin_code_dialog.show(getActivity().getSupportFragmentManager(), null);
            return;
        }

        // Status Color
        disableAllArmingButtonsEL();
        showProgressBarStatusUpdateEL(true);

        changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PERIMETER);

    }
      /*---------------------------------------------------------------------------------------------*/

    private void changeSystemStatus(SecurityElementLayout.SecurityElementStatus newStatus) {
        // RISCO_PANEL goes straight to performOperation, which moves the rows itself. EL_PANEL
        // first shows the loading text, disables the buttons, shows the spinner and records
        // requestedStatus, so updateScreenViewsForEL can tell when the panel has reached it. While
        // panelType is null, nothing is sent.
        if (panelType == PANEL_TYPE.RISCO_PANEL){
            performOperation(newStatus, null);
        }else if (panelType == PANEL_TYPE.EL_PANEL){

            // Status Text
            textVieSystemStatusEL.setText(R.string.loading);

            // Status Color
            disableAllArmingButtonsEL();
            showProgressBarStatusUpdateEL(true);

            // Update the requested status
            updateRequestedStatus(newStatus);

            performOperation(newStatus, null);
        }
    }

    /**
     * Maps the requested row status to the code later compared with currentStatus; any unlisted
     * status counts as DISARMED.
     */
    private void updateRequestedStatus(SecurityElementLayout.SecurityElementStatus newStatus) {
        switch (newStatus) {
            case PARTIAL:
                requestedStatus = RGSystem.SystemStatusCode.PARTIAL_ARMED;
                break;
            case DISARMED:
                requestedStatus = RGSystem.SystemStatusCode.DISARMED;
                break;
            case ARMED:
                requestedStatus = RGSystem.SystemStatusCode.ARMED;
                break;
            case PERIMETER:
                requestedStatus = RGSystem.SystemStatusCode.PERIMETER_ARM;
                break;
            default:
                requestedStatus = RGSystem.SystemStatusCode.DISARMED;
                break;
        }
    }

    /**
     * The spinner and the status image share one spot, so only one is visible at a time; INVISIBLE
     * keeps the layout space of the hidden one.
     */
    protected void showProgressBarStatusUpdateEL(boolean show){
        if (show){
            progressBarStatusUpdateEL.setVisibility(View.VISIBLE);
            imageViewSystemStatusEL.setVisibility(View.INVISIBLE);
        }else {
            progressBarStatusUpdateEL.setVisibility(View.INVISIBLE);
            imageViewSystemStatusEL.setVisibility(View.VISIBLE);
        }
    }

    // This method called when user pressed the popup dialog with the bypass option
    @Override
    public void onPositiveButtonPressed() {

        // If only one zone is open, bypass it.
        if (openZones.size() == 1) {

            // If PIN code is required, get PIN code from user
            if (RGSystem.getInstance().shouldEnterPinCode()) {
                // Reached only when openZones holds exactly one zone; with none or several, the
                // positive button does nothing. The PIN dialog is keyed by the site id, a correct
                // PIN bypasses the zone, and cancel does nothing.
                String siteId = String.valueOf(RGSystem.getInstance().getSite().getId());
                DialogPinCode pin_code_dialog = DialogPinCode.newINSTANCE(siteId);
                pin_code_dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        bypassZone(openZones.get(0));
                    }

                    @Override
                    public void onPINCodeCancel() {
                    }
                });
                pin_code_dialog.show(getActivity().getSupportFragmentManager(), null);

            } else {
                // With no PIN needed, the single open zone is bypassed directly, and bypassZone
                // then reapplies operationAfterBypass.
                bypassZone(openZones.get(0));
            }
        }
    }

    @Override
    public void onNegativeButtonPressed() {
    }

    @Override
    public void onNormalButtonPressed() {
        // Does nothing unless an operation to follow the bypass has been recorded.
        if (operationAfterBypass == null) {
            return;
        }
        showMoreInfoDialog(operationAfterBypass);
    }

    /**
     * On an EL panel, the dialog opens at once with one NotReady reason and no request is sent.
     * Otherwise performOperation runs first, and the dialog opens from its callback with reasons
     * from RGSystem.systemReadyMoreInfoMsg. That callback is passed on only by the partition
     * branch of performOperation and runs only after authentication succeeds with the activity
     * still alive.
     */
    private void showMoreInfoDialog(SecurityElementLayout.SecurityElementStatus operationAfterBypass) {
        if (QuickButtonUtils.isELPanel()) {
            // Open the system ready dialog
            DialogSystemReadyMoreInfo systemReadyDialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            // The dialog label defaults to the enum constant's name; the four known operations use
            // localized strings, and any exception while reading resources falls back to the name.
            String eventNameStr = operationAfterBypass.name();
            try {
                if (operationAfterBypass == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
                    eventNameStr = getActivity().getResources().getString(R.string.partial);
                } else if (operationAfterBypass == SecurityElementLayout.SecurityElementStatus.ARMED) {
                    eventNameStr = getActivity().getResources().getString(R.string.arm);
                } else if (operationAfterBypass == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                    eventNameStr = getActivity().getResources().getString(R.string.disarm);
                } else if (operationAfterBypass == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
                    eventNameStr = getActivity().getResources().getString(R.string.perimeter);
                }
            } catch (Exception e) {
                eventNameStr = operationAfterBypass.name();
            }
            // The EL reason list holds a single MoreInfoData whose only field set is its NotReady
            // source.
            List<MoreInfoData> arrayMoreInFo = new ArrayList<>();
            MoreInfoData moreInfoData = new MoreInfoData();
            moreInfoData.setSource(ArmFailSource.NotReady);
            arrayMoreInFo.add(moreInfoData);
            systemReadyDialog.setEventName(eventNameStr);
            systemReadyDialog.setFailReasonData(arrayMoreInFo);
            systemReadyDialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            SecurityElementLayout.SecurityElementStatus finalOperationAfterBypass = operationAfterBypass;
            performOperation(operationAfterBypass, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Open the system ready dialog
                    DialogSystemReadyMoreInfo systemReadyDialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));

                    String eventNameStr = finalOperationAfterBypass.name();
                    try {
                        if (finalOperationAfterBypass == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
                            eventNameStr = getActivity().getResources().getString(R.string.partial);
                        } else if (finalOperationAfterBypass == SecurityElementLayout.SecurityElementStatus.ARMED) {
                            eventNameStr = getActivity().getResources().getString(R.string.arm);
                        } else if (finalOperationAfterBypass == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                            eventNameStr = getActivity().getResources().getString(R.string.disarm);
                        } else if (finalOperationAfterBypass == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
                            eventNameStr = getActivity().getResources().getString(R.string.perimeter);
                        }
                    } catch (Exception e) {
                        eventNameStr = finalOperationAfterBypass.name();
                    }
                    List<MoreInfoData> arrayMoreInFo = RGSystem.getInstance().systemReadyMoreInfoMsg(finalOperationAfterBypass, 1);

                    systemReadyDialog.setEventName(eventNameStr);
                    systemReadyDialog.setFailReasonData(arrayMoreInFo);
                    systemReadyDialog.show(getActivity().getSupportFragmentManager(), null);
                    // setSystemStatus ignores this return value and passes a null Message.
                    return true;
                }
            });
        }
    }

    /**
     * Sends a one-zone bypass request on the ICAPI executor behind a loading dialog. An error
     * replaces the dialog with an error message; success stores the returned panel state and
     * reruns operationAfterBypass through changeSystemStatus. The success path does not dismiss
     * the loading dialog here.
     */
    private void bypassZone(Zone zone) {

        // Show progress dialog
        String progressText = getString(R.string.updating);
        DialogManager.getInstance().showLoadingDialog(getActivity(), progressText);

        // Create a new zone with the updated values
        final Zone updatedZone = new Zone();
        updatedZone.setStatus(zone.getStatus());
        updatedZone.setZoneID(zone.getZoneID());
        updatedZone.setZoneType(zone.getZoneType());
        updatedZone.setTrouble(zone.isTrouble());
        updatedZone.setZoneName(zone.getZoneName());
        updatedZone.setPart(zone.getPart());
        updatedZone.setPartAssocMask(zone.getPartAssocMask());

        // Toggles between the two status codes: 2 becomes 3, and 3 or any other value becomes 2.
        if (updatedZone.getStatus() == 2) {
            updatedZone.setStatus(3);
        } else {
            updatedZone.setStatus(2);
        }

        final ArrayList<Zone> finalZones = new ArrayList<>();
        finalZones.add(updatedZone);

        // The background task holds the activity only weakly and rechecks it at each step, doing
        // nothing once it is gone.
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();
                // When authentication fails, the runnable ends without touching the loading dialog
                // or showing an error.
                if (icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                    final SetZoneBypassStatus zoneBypassResponse = icapi.setZoneBypassStatus(rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()),
                            finalZones);

                    // Check the result
                    Activity activity = weakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    if (ICAPI.isError(activity, zoneBypassResponse.getResponseState())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return;
                                }
                                DialogManager.getInstance().dismissDialog();
                                // The error dialog replaces the loading dialog; its text comes
                                // from the response and its title is the connection-error string.
                                DialogManager.getInstance().showErrorDialog(activity, zoneBypassResponse.getErrorText(), activity.getString(R.string.connection_error));
                            }
                        });

                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return;
                                }
                                // Check system state after setting the zone bypass (refresh the system status screen)
                                RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(), null);
                                changeSystemStatus(operationAfterBypass);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Translates the row status into two codes. newIcApiState is written as each partition's armed
     * state: PARTIAL 2, PERIMETER 0, DISARMED 1, ARMED 3. armMode is the whole-system value:
     * PARTIAL 2, PERIMETER 4, DISARMED 0, ARMED 1. Any other status leaves both at -1. It then
     * picks the partitions to send, moves the rows and calls setSystemStatus.
     */
    private void performOperation(SecurityElementLayout.SecurityElementStatus newStatus, Handler.Callback finishCallback) {
        int newIcApiState = -1;
        int armMode = -1;

        if (newStatus == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
            newIcApiState = 2;
            armMode = 2;
        } else if (newStatus == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
            newIcApiState = 0;
            armMode = 4;
        } else if (newStatus == SecurityElementLayout.SecurityElementStatus.DISARMED) {
            newIcApiState = 1;
            armMode = 0;
        } else if (newStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
            newIcApiState = 3;
            armMode = 1;
        }

        final int newStatusICAPI = newIcApiState;
        final int armMode1 = armMode;

        RGSystem rgSystem = RGSystem.getInstance();
        ArrayList<Partition> partitions = rgSystem.getArrayPartitions();
        // With partitions loaded, only the partitions that need a change are sent.
        if (partitions != null && partitions.size() > 0) {
            // Change only the partitions that need to change
            ArrayList<Partition> modPartition = new ArrayList<>();
            int size = partitions.size();
            for (int i = 0; i < size; i++) {
                // For disarm (armMode 0) every partition is sent. Otherwise a partition is skipped
                // if it is in state 2 when 3 is requested, in state 3 when 2 is requested, or
                // already in the requested state with no exit delay while the system is not in
                // ALARM. Example: ARMED requested, with states 1, 2, 3 (exit 0) and 3 (exit 15):
                // only the first and the last are sent.
                Partition part = partitions.get(i);
                // If disarm operation, the disarm operation will disarm all partitions
                if (armMode1 != 0) {
                    // For not Disarm operation
                    // Skip partial partitions on full arm and armed partitions on partial arm
                    if ((part.getArmedState() == 2 && newStatusICAPI == 3)
                            ||
                            (part.getArmedState() == 3 && newStatusICAPI == 2)) {
                        continue;
                    }
                    // If in exit delay, and new status is same current status, set the new status also to this partition
                    if (((part.getArmedState() == newStatusICAPI) && (part.getExitDelayTO() == 0)) && (rgSystem.getSystemStatusCode() != RGSystem.SystemStatusCode.ALARM)) {
                        continue;
                    }
                }
                // The sent Partition carries only its id, the new armed state and the current
                // alarm and ready states; the exit-delay timeout is not copied.
                Partition newPart = new Partition();
                newPart.setArmedState(newStatusICAPI);
                newPart.setAlarmState(part.getAlarmState());
                newPart.setReadyState(part.getReadyState());
                newPart.setId(part.getId());
                modPartition.add(newPart);
            }

            // Rows of the sent partitions are moved first when the system reports ready for this
            // status, or for any disarm. After that, every row is moved to newStatus and marked
            // busy whether or not the system is ready.
            if (modPartition.size() > 0) {
                if (RGSystem.getInstance().isSystemReady(newStatus) || armMode1 == 0) {
                    moveElementsToPosition(newStatus, false, modPartition);
                }
                moveAllElementsToPosition(newStatus, true);
                setSystemStatus(armMode1, modPartition, finishCallback);
            } else if (newStatus == SecurityElementLayout.SecurityElementStatus.DISARMED && rgSystem.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
                // System is in alarm and no partition needs to change, in this case, we need to disarm system
                if (RGSystem.getInstance().isSystemReady(newStatus) || armMode1 == 0) {
                    // newStatus is DISARMED on this branch, so armMode1 is 0 and the guard always
                    // passes. The disarm is then sent as a whole-system command with no partition
                    // list.
                    moveAllElementsToPosition(newStatus, true);
                }
                setSystemStatus(armMode1, null);
            } else {
                // With nothing to send and no alarm to clear, no request is made and no redraw
                // happens; the busy flags are cleared so the buttons work again. Example: a
                // partial request while every partition is in state 3.
                mIsArmButtonBusy = false;
                mIsPartArmButtonBusy = false;
            }
        } else {
            // The system has 1 partition.
            if (RGSystem.getInstance().isSystemReady(newStatus)) {
                // Without partitions, the rows move only when the system reports ready; unlike the
                // partition branch, a disarm gets no exception.
                moveAllElementsToPosition(newStatus, true);
            }

            // The whole-system request goes out whether or not the rows moved. finishCallback is
            // not passed on, so a showMoreInfoDialog callback never runs from this path.
            setSystemStatus(armMode1, null);
        }
    }

    /**
     * Returns the status held by the row at that index; it works only on the RISCO layout, where
     * the row container exists.
     */
    public SecurityElementLayout.SecurityElementStatus getSecurityElementStatus(int childNumber){
        SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(childNumber);
        return securityElement.getStatus();
    }

    /**
     * Matches the rows built by initViewForRiscoPanel: the partition count, or 1 for the single
     * system row.
     */
    public int getNumOfSecurityElements(){
        int numOfSecurityElements = 1;
        if (RGSystem.getInstance().getArrayPartitions() != null &&
                RGSystem.getInstance().getArrayPartitions().size() > 0) {
            numOfSecurityElements = RGSystem.getInstance().getArrayPartitions().size();
        }
        return numOfSecurityElements;
    }

    /**
     * The loading dialog is shown only when a callback is supplied. The work runs through
     * ICAPI.executeAsync: authenticate, send the partition or whole-system request, store the
     * returned state, then dismiss the dialog and refresh the screen on the UI thread.
     * finishCallback runs after that refresh, even if the refresh throws.
     */
    private void setSystemStatus(int armMode, ArrayList<Partition> partitions, Handler.Callback finishCallback) {
        WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        if (finishCallback != null && weakActivity.get() != null) {
            DialogManager.getInstance().showLoadingDialog(weakActivity.get(), "");
        }

        ICAPI.executeAsync(() -> {
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            // If authentication fails, the loading dialog is closed and the screen refreshed, but
            // the finishCallback is not called.
            if (icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword()) == false) {
                DialogManager.getInstance().dismissDialogLoading();
                refreshAfterFailedAuthentication(weakActivity);
                return;
            }

            // A non-null list goes to controlPanelPartArm; a successful reply's partitions are
            // compared with the ones that were sent.
            if (partitions != null) {
                PartArm partArmResponse = icapi.controlPanelPartArm(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()), partitions);

                // Check live state status
                if (!ICAPI.isError(weakActivity.get(), partArmResponse.getResponseState())) {

                    ControlPanelState state = partArmResponse.getControlPanelState();

                    if (state != null) {
                        AtomicBoolean alarm = new AtomicBoolean(false);
                        ArrayList<Partition> realStatePartitions = state.getStatus().getPartitions();
                        for (Partition rawPartition : realStatePartitions) {
                            for (Partition sentPartition : partitions) {
                                // A sent partition counts as failed when the reply has the same
                                // id, a different armed state and an exit-delay timeout of 0 or
                                // less. Example: sent id 2 in state 3, returned in state 1 with
                                // timeout 0, shows the failure dialog; with timeout 20 it is still
                                // counting down and is accepted. break leaves only the inner loop.
                                if ((rawPartition.getId() == sentPartition.getId()) && (rawPartition.getArmedState() != sentPartition.getArmedState()) && (rawPartition.getExitDelayTO() <= 0)) {
                                    alarm.set(true);
                                    break;
                                }
                            }
                        }
                        if (alarm.get()) {
                            // The returned state is stored in both cases; a failure also shows a
                            // dialog built from the sent and the actual partitions.
                            rgSystem.setSystemStateAfterSetRequests(partArmResponse.getControlPanelState(), null);
                            rgSystem.showFullAndPartialAramFailedSecurity(weakActivity.get(), partitions, realStatePartitions, armMode);
                        } else {
                            RGSystem.getInstance().setSystemStateAfterSetRequests(partArmResponse.getControlPanelState(), null);
                        }
                    }

                }
            } else if (armMode != -1) {

                // armMode -1 comes from an unmapped status and sends nothing; otherwise the whole
                // panel is set through controlPanelArm.
                Arm armResponse = icapi.controlPanelArm(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()), armMode);

                // Check live state status
                if (QuickButtonUtils.isELPanel() && armResponse.getControlPanelState().getStatus().isTrouble() && armResponse.getResponseState().getResult() != 0 && armMode != 0) { // 0 = disarm button pressed - don't share any error
                    if (armResponse.getControlPanelState().getStatus().getSystemStatus() == 1) {

                        if (!ICAPI.isError(weakActivity.get(), armResponse.getResponseState())) {
                            RGSystem.getInstance().setSystemStateAfterSetRequests(armResponse.getControlPanelState(), null);
                        }
                        return;
                    }

                    ControlPanelGetState statusResponse = icapi.controlPanelGetState(rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()), false);

                    ControlPanelState state = statusResponse.getState();
                    RGSystem.getInstance().setSystemStateAfterSetRequests(state, null);

                    if (armMode == 4) {
                        RGSystem.getInstance().showElPerimeterAramFailedSecurity(weakActivity.get(), armMode);
                    } else {
                        RGSystem.getInstance().showElFullAndPartialAramFailedSecurity(weakActivity.get(), armMode);
                    }
                } else {

                    if (!ICAPI.isError(weakActivity.get(), armResponse.getResponseState())) {
                        RGSystem.getInstance().setSystemStateAfterSetRequests(armResponse.getControlPanelState(), null);
                    }
                }
            }

            // Update the views in the UI thread
            Activity activity = weakActivity.get();
            // If the activity is gone, no dialog dismissal, refresh or callback happens.
            if (activity == null) {
                return;
            }

            // Hide loading dialog
            if (DialogManager.getInstance().isLoadingDialog()) {
                // The loading dialog is closed through the dialog manager's UI-thread helper
                // before the refresh is posted.
                DialogManager.getInstance().dismissDialogOnUiThread();
            }

            // The refresh runs only while attached (mListener set); a failure there is logged
            // under the short tag and does not stop finishCallback below.
            activity.runOnUiThread(() -> {
                try {
                    Activity activity1 = weakActivity.get();
                    if (activity1 == null) {
                        return;
                    }

                    // Update the views after the operation finished
                    if (mListener != null) {
                        updateScreenAfterOperation();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "ER: 4");

                }

                if (finishCallback != null) {
                    // The callback receives a null Message, so callbacks must not read it.
                    finishCallback.handleMessage(null);
                }
            });

        });

    }

    /**
     * Same request flow as the three-argument overload, but with no loading dialog and no
     * callback, and the whole worker body is wrapped in one try/catch that prints any exception.
     * On EL, the spinner is hidden 20 ms later, both after a failed authentication and after the
     * partition request.
     */
    private void setSystemStatus(int armMode, ArrayList<Partition> partitions) {
        WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        ICAPI.executeAsync(() -> {

            try {
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();
                if (icapi.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword()) == false) {
                    // Hide the progress shortly after, on the main thread
                    if (panelType == PANEL_TYPE.EL_PANEL) {
                        // This code runs on the worker thread, so hiding the spinner is posted to
                        // the main looper; exceptions there are swallowed.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                showProgressBarStatusUpdateEL(false);
                            } catch (Exception ex) {

                            }
                        }, 20);
                    }
                    refreshAfterFailedAuthentication(weakActivity);

                    return;
                }

                if (partitions != null) {
                    PartArm partArmResponse = icapi.controlPanelPartArm(rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()), partitions);

                    // The spinner is hidden as soon as the partition reply arrives, before the
                    // response is checked for an error.
                    if (panelType == PANEL_TYPE.EL_PANEL) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                showProgressBarStatusUpdateEL(false);
                            } catch (Exception ex) {

                            }
                        }, 20);
                    }

                    // Check live state status
                    if (!ICAPI.isError(weakActivity.get(), partArmResponse.getResponseState())) {

                        ControlPanelState state = partArmResponse.getControlPanelState();

                        if (state != null) {
                            AtomicBoolean alarm = new AtomicBoolean(false);
                            ArrayList<Partition> realStatePartitions = state.getStatus().getPartitions();
                            for (Partition rawPartition : realStatePartitions) {
                                for (Partition sentPartition : partitions) {
                                    if ((rawPartition.getId() == sentPartition.getId()) && (rawPartition.getArmedState() != sentPartition.getArmedState()) && (rawPartition.getExitDelayTO() <= 0)) {
                                        alarm.set(true);
                                        break;
                                    }
                                }
                            }
                            if (alarm.get()) {
                                rgSystem.setSystemStateAfterSetRequests(partArmResponse.getControlPanelState(), null);
                                rgSystem.showFullAndPartialAramFailedSecurity(weakActivity.get(), partitions, realStatePartitions, armMode);
                            } else {
                                RGSystem.getInstance().setSystemStateAfterSetRequests(partArmResponse.getControlPanelState(), null);
                            }
                        }

                    }
                } else if (armMode != -1) {

                    Arm armResponse = icapi.controlPanelArm(rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()),
                            rgUser.getICAPISessionId(rgUser.getUserName()),
                            rgUser.getICAPISiteId(rgUser.getUserName()), armMode);

                    // Check live state status
                    if (QuickButtonUtils.isELPanel() && (armResponse != null) &&
                            (armResponse.getControlPanelState() != null) && (armResponse.getControlPanelState().getStatus() != null)
                            && armResponse.getControlPanelState().getStatus().isTrouble() &&
                            armResponse.getResponseState().getResult() != 0 && armMode != 0) { // 0 = disarm button pressed - don't share any error
                        if (armResponse.getControlPanelState().getStatus().getSystemStatus() == 1) {

                            if (!ICAPI.isError(weakActivity.get(), armResponse.getResponseState())) {
                                RGSystem.getInstance().setSystemStateAfterSetRequests(armResponse.getControlPanelState(), null);
                            }

                            // Returning here skips the UI refresh below, as in the three-argument
                            // overload.
                            return;
                        }

                        ControlPanelGetState statusResponse = icapi.controlPanelGetState(rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()),
                                rgUser.getICAPISessionId(rgUser.getUserName()),
                                rgUser.getICAPISiteId(rgUser.getUserName()), false);

                        ControlPanelState state = statusResponse.getState();
                        RGSystem.getInstance().setSystemStateAfterSetRequests(state, null);

                        if (armMode == 4) {
                            RGSystem.getInstance().showElPerimeterAramFailedSecurity(weakActivity.get(), armMode);
                        } else {
                            RGSystem.getInstance().showElFullAndPartialAramFailedSecurity(weakActivity.get(), armMode);
                        }
                    } else {

                        if (!ICAPI.isError(weakActivity.get(), armResponse.getResponseState())) {
                            RGSystem.getInstance().setSystemStateAfterSetRequests(armResponse.getControlPanelState(), null);
                        }
                    }
                }

                // Update the views in the UI thread
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // This overload dismisses no dialog before posting the refresh.
                activity.runOnUiThread(() -> {
                    try {

                        Activity activity1 = weakActivity.get();
                        if (activity1 == null) {
                            return;
                        }

                        // Update the views after the operation finished
                        if (mListener != null) {
                            updateScreenAfterOperation();
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "ER: 4");

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

    }

    /**
     * After a failed authentication the screen is refreshed on the main thread. The refresh clears
     * the busy flags, or the arm buttons would stay blocked.
     */
    private void refreshAfterFailedAuthentication(WeakReference<Activity> weakActivity) {
        Activity failedActivity = weakActivity.get();
        if (failedActivity != null) {
            failedActivity.runOnUiThread(() -> {
                try {
                    // Runs only while attached; updateScreenAfterOperation also hides the EL
                    // spinner or re-places the RISCO rows with their stored status.
                    if (mListener != null) {
                        updateScreenAfterOperation();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "ER: 4");
                }
            });
        }
    }

    /**
     * The message is passed through ConstantsRisco.getPanelStatusError before display. Nothing
     * happens when the fragment is detached or when ICAPI.canReturnResponseToActivity is false.
     * Otherwise an error dialog is shown and the screen refreshed, which also clears the busy
     * flags.
     */
    public void onRequestFailed(String errorMsg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String errorTxt = ConstantsRisco.getPanelStatusError(getContext(), errorMsg);

        if (ICAPI.canReturnResponseToActivity() == false) {
            return;
        }

        DialogManager.getInstance().showErrorDialog(activity, errorTxt, getString(R.string.connection_error));
        activity.runOnUiThread(() -> {
            updateScreenAfterOperation();
        });
    }

    private void updateAllElementPosition(){
        // Skipped while a press is being processed, so rows stay where performOperation put them
        // until the request finishes.
        if ((mIsArmButtonBusy == true) || (mIsPartArmButtonBusy == true)){
            return;
        }
        for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
            SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
            int status = -1;
            int exitDelayTO = -1;
            RGSystem rgSystem = RGSystem.getInstance();
            // Check if single partitions or group partitions
            if ((rgSystem.getArrayPartitions() != null) &&
                    (rgSystem.getArrayPartitions().size() > i)) {
                // Rows whose index is below the partition count are looked up by their partition
                // id; a row whose partition is no longer known is left alone.
                Partition partition = RGSystem.getInstance().getPartition(securityElement.getPartitionID());
                if (partition == null) {
                    continue;
                }
                status = partition.getArmedState();
                exitDelayTO = partition.getExitDelayTO();

                // Update the security element status
                SecurityElementLayout.SecurityElementStatus securityElementStatus;
                securityElementStatus = SecurityElementLayout.getSecurityElementStatus(status);

                // Exit delay timer
                exitDelayRiscoPanel(securityElement, exitDelayTO, partition.getId());

                // If current status and operation eta status is same
                if (securityElementStatus != securityElement.getStatus()) {
                    // Check if exit delay end
                    if ((exitDelayTO == 0) ||
                            ((exitDelayTO == 1 && securityElement.isExitDelayVisible() == false))) {
                        // A row moves to its new status only after the exit delay has ended:
                        // timeout 0, or timeout 1 with the counter already hidden. Example:
                        // timeout 1 with the counter visible waits, and timeout 5 waits while
                        // exitDelayRiscoPanel shows the counter.
                        securityElement.fixElementPositionForStatus(securityElementStatus, true);
                    }
                }

                // Check if offline
                if (RGSystem.getInstance().isPanelOnline() == false) {
                    // While the panel is offline, a differing status is applied at once and the
                    // row's busy state is cleared, whatever the exit delay.
                    if (securityElementStatus != securityElement.getStatus()) {
                        securityElement.setBusy(false);
                        securityElement.fixElementPositionForStatus(securityElementStatus, true);
                    }
                }

            } else {

                // The whole-system row uses the panel's exit-delay timeout, which counts as 0 when
                // no ControlPanelStatus is loaded.
                int systemExitDelayTO = 0;
                ControlPanelStatus cpStatus = RGSystem.getInstance().getControlPanelStatus();
                if (cpStatus != null) {
                    systemExitDelayTO = cpStatus.getExitDelayTimeout();
                }

                SecurityElementLayout.SecurityElementStatus securityElementStatus;
                securityElementStatus = SecurityElementLayout.getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode());
                // If current status and operation eta status is same
                if (securityElementStatus != null) {
                    // getSecurityElementStatus may return null for an unmapped code, in which case
                    // the row keeps its position; otherwise it moves only once the exit delay is
                    // 0.
                    if (securityElementStatus != securityElement.getStatus()) {
                        if (systemExitDelayTO == 0) {
                            securityElement.fixElementPositionForStatus(securityElementStatus, true);
                        }
                    }
                }

                // The system row's counter is updated with partition id -1.
                exitDelayRiscoPanel(securityElement, systemExitDelayTO, -1);
            }
        }
    }

    protected void updateScreenAfterOperation() {

        // The busy flags are cleared first, so arm and partial presses work again even if the
        // redraw below fails.
        mIsArmButtonBusy = false;
        mIsPartArmButtonBusy = false;
        if (panelType == PANEL_TYPE.EL_PANEL) {
            showProgressBarStatusUpdateEL(false);
            // Update the screen only if the new state and current state are same
            if (requestedStatus == currentStatus) {
                updateScreenViewsForEL();
            }
        } else if (panelType == PANEL_TYPE.RISCO_PANEL) {
            arrangeElementsInPositionAfterOperation();
        }
    }

    /**
     * Gives every row its final status and exit delay through operationForElementDone; an
     * exception part-way through is swallowed and leaves the remaining rows unchanged.
     */
    private void arrangeElementsInPositionAfterOperation() {
        try {
            if (linearLayoutSecurityElements == null){
                return;
            }
            for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
                SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
                RGSystem rgSystem = RGSystem.getInstance();
                if ((rgSystem.getArrayPartitions() != null) &&
                        (rgSystem.getArrayPartitions().size() > i)) {
                    Partition partition = RGSystem.getInstance().getPartition(securityElement.getPartitionID());
                    SecurityElementLayout.SecurityElementStatus securityElementStatus = SecurityElementLayout.SecurityElementStatus.DISARMED;
                    int exitDelayTO = 0;
                    // An unknown partition, or armed state -1, leaves the row DISARMED with no
                    // exit delay; offline, the exit delay is also forced to 0.
                    if (partition != null && partition.getArmedState() != -1) {
                        exitDelayTO = 0;

                        if (RGSystem.getInstance().isPanelOnline()) {
                            exitDelayTO = partition.getExitDelayTO();
                        }
                        securityElementStatus = SecurityElementLayout.getSecurityElementStatus(partition.getArmedState());

                    }
                    securityElement.operationForElementDone(securityElementStatus, exitDelayTO);
                } else {
                    int exitDelayTO = 0;
                    ControlPanelStatus cpStatus = RGSystem.getInstance().getControlPanelStatus();
                    if (cpStatus != null) {
                        exitDelayTO = cpStatus.getExitDelayTimeout();
                    }
                    // The system row takes the system status code and the panel's exit-delay
                    // timeout, or 0 when no ControlPanelStatus is loaded.
                    securityElement.operationForElementDone(SecurityElementLayout.getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode()), exitDelayTO);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * With refresh true, every row is moved to newStatus, marked as acted on and set busy; with
     * false, only rows not already at newStatus are moved.
     */
    private void moveAllElementsToPosition(SecurityElementLayout.SecurityElementStatus newStatus, boolean refresh) {
        if (linearLayoutSecurityElements == null) {
            return;
        }
        for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
            SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
            if (refresh == true || securityElement.getStatus() != newStatus) {
                securityElement.setActionPerformed(true);
                securityElement.fixElementPositionForStatus(newStatus, true);
                securityElement.setBusy(true);
            }
        }
    }
    /**
     * Same per-row step as moveAllElementsToPosition, limited to rows whose partition id appears
     * in the list; the inner loop stops at the first match.
     */
    private void moveElementsToPosition(SecurityElementLayout.SecurityElementStatus newStatus, boolean refresh, ArrayList<Partition> partitions) {
        if (linearLayoutSecurityElements == null || partitions == null) {
            return;
        }
        int partitionsSize = partitions.size();
        if (linearLayoutSecurityElements == null) {
            return;
        }
        for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
            SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
            for (int j = 0; j < partitionsSize; j++) {
                if (partitions.get(j).getId() != securityElement.getPartitionID()){
                    continue;
                }
                if (refresh == true || securityElement.getStatus() != newStatus) {
                    securityElement.setActionPerformed(true);
                    securityElement.fixElementPositionForStatus(newStatus, true);
                    securityElement.setBusy(true);
                }
                break;
            }
        }
    }

    /**
     * Reads the exit-delay timeout from the cached panel state, or 0 when any level is missing. A
     * non-zero value restarts the counter at that value, keeps the scale set by the first value,
     * disables the buttons, shows the spinner and queues a tick. Example: start 30 with the panel
     * now at 24 shows 24 and progress 6 of 30. Zero hides the counter and spinner.
     */
    private void exitDelayElPanel() {
        int exitDelayTO = 0;
        ControlPanelGetState status = RGSystem.getInstance().getControlPanelState();
        if (status != null && status.getState() != null && status.getState().getStatus() != null) {
            exitDelayTO = status.getState().getStatus().getExitDelayTimeout();
        }

        if (exitDelayTO != 0) {

            // Only the first update of a countdown sets the maximum; later updates adjust the
            // remaining seconds against it.
            if (mExitDelayCountDownElStart < 0) {
                mExitDelayCountDownElStart = exitDelayTO;
                mProgressBarExitDelayEl.setMax(exitDelayTO);
            }

            mExitDelayCountDownEl = exitDelayTO;
            mTextViewExitDelayEl.setVisibility(View.VISIBLE);
            mProgressBarExitDelayEl.setVisibility(View.VISIBLE);
            mTextViewExitDelayEl.setText(String.valueOf(exitDelayTO));
            mProgressBarExitDelayEl.setProgress(mExitDelayCountDownElStart - mExitDelayCountDownEl);
            disableAllArmingButtonsEL();
            showProgressBarStatusUpdateEL(true);
            // A tick that is already queued does no harm: whichever copy runs first removes the
            // others.
            mHandlerMain.postDelayed(mRunnableExitDelayEl, 1000);
        } else {
            // This branch leaves mExitDelayCountDownElStart as it is; only the runnable resets it
            // to -1 when its count drops below 0.
            mTextViewExitDelayEl.setVisibility(View.GONE);
            mTextViewExitDelayEl.setText("");
            mProgressBarExitDelayEl.setVisibility(View.GONE);
            showProgressBarStatusUpdateEL(false);
        }
    }

    /**
     * While the panel is offline, a visible counter is hidden and nothing else happens. Otherwise
     * the counter is shown only for values above 1, so 1, 0 or a negative value hides it.
     */
    private void exitDelayRiscoPanel(SecurityElementLayout securityElement, int exitDelayLoc, int partitionId) {
        if (linearLayoutSecurityElements == null) {
            return;
        }
        // Check if offline and exit delay still show
        if (RGSystem.getInstance().isPanelOnline() == false) {
            if (securityElement.isExitDelayVisible()) {
                securityElement.exitDelayCounterHide();
                return;
            }
        }
        // Exit delay
        if (exitDelayLoc > 1) {
            securityElement.exitDelayCounterShow(exitDelayLoc);
        } else {
            securityElement.exitDelayCounterHide();
        }
    }

    /**
     * Set by identifyPanelType: EL_PANEL selects the four-button layout and RISCO_PANEL the
     * per-partition row list.
     */
    public enum PANEL_TYPE {
        RISCO_PANEL,
        EL_PANEL
    }
}
