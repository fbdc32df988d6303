/*
 * Tracks the app's lifecycle state and offers app-wide services to the rest of the code. onCreate
 * sets up the shared SDKs, registers receivers for screen on/off and connectivity changes, and
 * registers this object for activity lifecycle callbacks. Those callbacks keep a per-class record
 * of activity state and a count of started activities, which moves the app between foreground and
 * background. NetworkMonitor and ScreenReceiver send broadcasts back into this instance, which
 * passes connectivity changes on to its registered listeners. Other classes also use it to hold
 * the current visible activity, manual call state, the alarm manager and a blocking "send billing
 * logs" email flow.
 */
package com.fendavel.irisco.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.multidex.MultiDex;

import com.fendavel.irisco.R;
import com.fendavel.irisco.biometrics.RiscoBiometricService;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.managers.AlarmManager;
import com.fendavel.irisco.pushnotifications.JpushDummy;
import com.fendavel.irisco.pushnotifications.RiscoMessagingService;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoBillingLogger;
import com.fendavel.irisco.system.RGAnalytics;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DahuaSDK;
import com.fendavel.irisco.utils.DisplayModeIdleReceive;
import com.fendavel.irisco.utils.RGColorMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public class RiscoApplication extends AnalyticsApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate, so getCurrentInstance returns null until the application has been created.
     */
    private static RiscoApplication instance; // single ton for calling static methods
    /**
     * Static flag that only setPaused changes; the lifecycle callbacks here never touch it.
     */
    private static boolean mIsPaused;
    private boolean mLockConnection;
    public boolean wasScreenOn = true;

    //////////////////////////////////////////////
    // Application states
    //////////////////////////////////////////////
    public static final int APP_STATE_FOREGROUND = 1000;
    /**
     * APP_STATE_BACKGROUND and APP_STATE_TERMINATED are the other values of mAppState; onCreate
     * starts it at TERMINATED, and it only reaches FOREGROUND once an activity starts.
     */
    public static final int APP_STATE_BACKGROUND = 1001;
    public static final int APP_STATE_TERMINATED = 1002;
    //////////////////////////////////////////////

    // Current activities live state scheme
    ////////////////////////////////////////////////////
    class ActivityLiveState {
        /**
         * Per-activity record kept in activitiesState, keyed by simple class name, so every
         * instance of the same activity class shares one record.
         */
        private String name;
        private boolean isCreated;
        private boolean isStarted;
        private boolean isInForeround;

        public ActivityLiveState(String name) {
            this.name = name;
            this.isCreated = true;
            this.isStarted = false;
        }


    }



    ////////////////////////////////////////////////////

    private int mAppState;
    /**
     * Number of started activities that have not stopped yet; it drives the switch between
     * foreground and background.
     */
    private int mNumStarted;
    private Hashtable<String, ActivityLiveState> activitiesState = new Hashtable<>();
    private boolean ismanualCall = false;
    private Object mManualCallPeerId = null;
    private Activity mCurrentActivity = null; // The current visible activity
    private NetworkMonitor networkMonitor = null;
    private ArrayList<NetworkMomitorListener> networkListeners = new ArrayList<>();
    private AlarmManager alarmManager = null;
    private ScreenReceiver dispayChaneReceiver;
    private boolean isViewerActivityShown;

    /**
     * Adds a record on the first creation of an activity class; later creations of that class
     * reuse the record and set isCreated again.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!activitiesState.containsKey(activity.getClass().getSimpleName())) {
            activitiesState.put(activity.getClass().getSimpleName(), new ActivityLiveState(activity.getClass().getSimpleName()));
        } else {
            activitiesState.get(activity.getClass().getSimpleName()).isCreated = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start after the count reaches zero marks the app as foreground, so
        // starting a second activity changes nothing.
        if (mNumStarted == 0) {
            mAppState = APP_STATE_FOREGROUND;
        }
        ++mNumStarted;
        // The count goes up for every activity, but only classes recorded by onActivityCreated get
        // their isStarted flag set.
        if (activitiesState.containsKey(activity.getClass().getSimpleName())) {
            ActivityLiveState activityLiveState = activitiesState.get(activity.getClass().getSimpleName());
            activityLiveState.isStarted = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activitiesState.containsKey(activity.getClass().getSimpleName())) {
            ActivityLiveState activityLiveState = activitiesState.get(activity.getClass().getSimpleName());
            activityLiveState.isStarted = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * The count only goes down for classes that have a record. For example, with two started
     * activities the first stop leaves 1 and the app stays in the foreground; the second stop
     * leaves 0 and the state becomes background.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // If the app went to background, request a full inbox refresh
        if (activitiesState.containsKey(activity.getClass().getSimpleName())) {
            ActivityLiveState activityLiveState = activitiesState.get(activity.getClass().getSimpleName());
            if (--mNumStarted == 0) {
                mAppState = APP_STATE_BACKGROUND;
            }
        }

        // Checked on every stop, so any stop that happens while the state is background asks for a
        // full inbox refresh again.
        if (mAppState == APP_STATE_BACKGROUND) {
            RiscoInboxApi.getInstance().requestToFullRefresh();
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Matches by class name, not by instance, so it reports the shared isStarted flag for any
     * activity of the same class.
     */
    public boolean isActivityLive(Activity activity) {
        if (activitiesState.containsKey(activity.getClass().getSimpleName())) {
            ActivityLiveState activityLiveState = activitiesState.get(activity.getClass().getSimpleName());
            return activityLiveState.isStarted;
        }
        return false;
    }

    public boolean isAppTerminated() {
        return mAppState == APP_STATE_TERMINATED;
    }

    public boolean isAppInForeground() {
        return mAppState == APP_STATE_FOREGROUND;
    }

    public boolean isAppInBackground() {
        return mAppState == APP_STATE_BACKGROUND;
    }

    /**
     * Sets the flag and the peer id together; the one-argument overload below changes only the
     * flag and keeps the old peer id.
     */
    public void setManualCall(boolean isManualCall, Object callPeerId) {
        this.ismanualCall = isManualCall;
        this.mManualCallPeerId = callPeerId;
    }


    /**
     * @return The current visible activity
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Set the current visible activity
     */
    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public void registerAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    /**
     * The alarm screen is removed only if registerAlarmManager ran before, and any exception from
     * the removal is swallowed.
     */
    public void stopAlarm() {
        try {
            if (alarmManager != null) {
                alarmManager.removeAlarmScreen();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup so that receivers and helpers calling getCurrentInstance
        // during startup find this object.
        instance = this;
        DisplayModeIdleReceive.init(this);

        // Screen on/off broadcasts are received through a receiver registered at runtime, and they
        // update wasScreenOn through onScreenOff and onScreenOn.
        dispayChaneReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(dispayChaneReceiver, filter);

        DahuaSDK.initSDK();
        RGAnalytics.initialize(this);
        ICAPI.setContext(this);
        initPushServices(this);

        CommonUtils.getInstance().setContext(this);
        RiscoBiometricService.init(this);
        // Initializes the color map only if it has no instance yet, so it is not set up twice.
        if (RGColorMap.getInstance() == null) {
            RGColorMap.initialize(this);
        }
        // instanse System Properties
        RGSystem.getInstance(this);

        networkMonitor = new NetworkMonitor(this);
        registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Set before lifecycle callbacks are registered, so the app counts as terminated until the
        // first activity starts.
        mAppState = APP_STATE_TERMINATED;
        registerActivityLifecycleCallbacks(this);


        // Enables the MainScreen component on every launch; DONT_KILL_APP keeps this process alive
        // while the setting changes.
        ComponentName comp = new ComponentName(this, MainScreen.class);
        Log.d("RiscoApplication", "Component name = " + comp);
        getPackageManager().setComponentEnabledSetting(
                comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        RiscoMessagingService.clearChannels(this);
    }

    public static RiscoApplication getCurrentInstance() {
        return instance;
    }

    private void initPushServices(Context context) {
        // The JPush helper is set up only when the Play Services check fails.
        if (!RGUser.checkPlayServices(context)) {
            JpushDummy.setDebugMode(true);
            JpushDummy.init(this);
        }
    }

    public static void configureJPush(Context context) {
        JpushDummy.configureJPush(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, after super, so classes in secondary dex files can load
        // before onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    public static boolean isPaused() {
        return mIsPaused;
    }


    public static void setPaused(boolean isPaused) {
        RiscoApplication.mIsPaused = isPaused;
    }

    ///////////////////////////////////////////////////
    // Manage network listeners
    ///////////////////////////////////////////////////
    public void registerNetworkListener(RiscoApplication.NetworkMomitorListener listener) {
        // Duplicate listeners are ignored, as found by equals, so each listener is notified once
        // per broadcast.
        synchronized (networkListeners) {
            if (!networkListeners.contains(listener)) {
                networkListeners.add(listener);
            }
        }
    }

    public void unregisterNetworkListener(RiscoApplication.NetworkMomitorListener listener) {
        synchronized (networkListeners) {
            if (networkListeners.contains(listener)) {
                networkListeners.remove(listener);
            }
        }
    }

    ///////////////////////////////////////////////////
    // Network Monitor
    ///////////////////////////////////////////////////
    private class NetworkMonitor extends BroadcastReceiver {
        /**
         * Starts as true and keeps its last value when a broadcast shows neither a connected
         * active network nor EXTRA_NO_CONNECTIVITY.
         */
        private boolean connected = true;
        private RiscoApplication application;

        private NetworkMonitor(RiscoApplication application) {
            this.application = application;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no extras are ignored and do not notify listeners.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = manager.getActiveNetworkInfo();

            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                connected = false;
            }

            // Listeners are notified on every accepted broadcast, even when the connection state
            // has not changed since the last one.
            if (connected) {

                application.notifyNetworkUp();

            } else {
                application.notifyNetworkDown();

            }
        }
    }

    /**
     * Listeners run while the lock on networkListeners is held, so register and unregister calls
     * from other threads wait until the loop ends.
     */
    private void notifyNetworkUp() {
        synchronized (networkListeners) {
            for (RiscoApplication.NetworkMomitorListener listener : networkListeners) {
                listener.didNetworkUp();
            }
        }
    }

    private void notifyNetworkDown() {
        synchronized (networkListeners) {
            for (RiscoApplication.NetworkMomitorListener listener : networkListeners) {
                listener.didNetworkDown();
            }
        }
    }


    /**
     * @return The is manual call
     */
    public boolean isManualCall() {
        return ismanualCall;
    }


    public void lockConnection(boolean isLockConection) {
        this.mLockConnection = isLockConection;
    }

    public void setManualCall(boolean mIsmanualCall) {
        this.ismanualCall = mIsmanualCall;
    }

    public Object getManualCallPeerId() {
        // A null peer id is replaced with an empty string and kept, so callers never get null
        // back.
        if (mManualCallPeerId == null) {
            mManualCallPeerId = "";
        }
        return mManualCallPeerId;
    }

    ///////////////////////////////////////////////////
    // Network Interfaces
    ///////////////////////////////////////////////////
    public interface NetworkMomitorListener {
        void didNetworkUp();

        void didNetworkDown();
    }

    public boolean isViewerActivityShown() {
        return isViewerActivityShown;
    }

    public void setViewerActivityShown(boolean isViewerActivityShown) {
        this.isViewerActivityShown = isViewerActivityShown;
    }

    // Receiver of display mode state off / on
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Calls the handlers through the static instance, not through the context passed in.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                RiscoApplication.getCurrentInstance().onScreenOff();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                RiscoApplication.getCurrentInstance().onScreenOn();
            }

        }
    }

    private void onScreenOff() {
        if (wasScreenOn) {
            wasScreenOn = false;
        }
    }

    private void onScreenOn() {
        if (!wasScreenOn) {
            wasScreenOn = true;
        }
    }

    private boolean skip = false;

    /**
     * Builds an email chooser intent with the billing log attached and, for activities that can
     * report a result, blocks the calling thread until that result arrives.
     */
    public void askToSendLogs() {
        skip = false;
        final CountDownLatch signal = new CountDownLatch(1);
        // The intent is built and the chooser started on the UI thread of the activity that
        // ConstantsRisco returns; the calling thread then waits on the latch below.
        ConstantsRisco.getActivity().runOnUiThread(() -> {

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            DialogManager.getInstance().dismissDialogLoading();
            emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[]{"support@example.com"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Subject billing issue " + new Date().toString());
            emailIntent
                    .putExtra(
                            Intent.EXTRA_TEXT,
                            "Billing information logs are attached for "
                                    + RGUser.getInstance().getUserName());
            final File filePath = RiscoBillingLogger.getInstance().getLogFilePath();
            Activity currentActivity = ConstantsRisco.getActivity();

            // The log file is attached through FileProvider only if the logger returns a path;
            // otherwise the email goes without an attachment.
            if (filePath != null) {
                String package_;

                try {
                    package_ = "com.fendavel.freecontrol.provider";
                } catch (Exception e) {
                    e.printStackTrace();
                    package_ = "com.fendavel.irisco.provider";
                }
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(currentActivity,
                        package_, filePath));
            }

            // Only these two activity types can report the chooser result back. For any other
            // activity, the latch is counted down at once so the caller does not wait.
            if (currentActivity instanceof AppLaunchActivity) {
                AppLaunchActivity activity = (AppLaunchActivity) currentActivity;
                activity.registerOnActivityResultListener(
                        (requestCode, resultCode, data) -> signal.countDown()
                );
            } else if (currentActivity instanceof MainScreen) {
                MainScreen activity = (MainScreen) currentActivity;
                activity.registerOnActivityResultListener(
                        (requestCode, resultCode, data) -> signal.countDown()
                );
            } else {
                skip = true;
                signal.countDown();
            }
            // Request code 1000 is passed, but the result listeners count the latch down for any
            // request code.
            currentActivity.startActivityForResult(Intent.createChooser(emailIntent,
                    getString(R.string.send_logs)), 1000);

        });

        // If the runnable has not yet set skip when this line runs, the caller waits until signal
        // is counted down.
        try {
            if (!skip)
                signal.await(); // wait for callback
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
