package com.fendavel.irisco.utils;

import com.fendavel.irisco.app.MainScreen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * UI state shared between screens for the life of the process: actions parked until a
 * permission is granted or the activity is started again (by request code), the main screen, the
 * action bar title last set by a screen, the snapshot listener of the camera being captured, the
 * kind of exit delay running, and what the history and groups screens showed last.
 */
public class SharedState {

    private static SharedState sInstance;

    /**
     * 0 when no exit delay runs, 1 after a full or partition arm, 2 after a partial arm.
     */
    private static int sExitDelayState;
    private static String sActionBarTitleString;
    private static int sActionBarTitleStringResourceId = -1;
    private static int sActionBarTitleStringResourceIdBeforeMenuOpen = -1;

    private final HashMap<Integer, Runnable> mMapRunnable = new HashMap<>();
    private final HashMap<Integer, Integer> mSecurityGroupsFragmentScrollPositions = new HashMap<>();
    private WeakReference<MainScreen> mMainScreen = new WeakReference<>(null);
    private VideoEventManager.VideoEventListener mVideoEventListenerSnap;
    private boolean mTestfSnapSet;
    private String mHistoryFragmentSelectedTabTitle;

    public static synchronized SharedState getInstance() {
        if (sInstance == null) {
            sInstance = new SharedState();
        }
        return sInstance;
    }

    /**
     * Parks an action under a key, the request code of the permission or step it waits for; null
     * removes it.
     */
    public synchronized void setMapRunnable(int key, Runnable runnable) {
        if (runnable == null) {
            mMapRunnable.remove(key);
        } else {
            mMapRunnable.put(key, runnable);
        }
    }

    public synchronized Runnable getMapRunnable(int key) {
        return mMapRunnable.get(key);
    }

    public MainScreen getMainScreen() {
        return mMainScreen.get();
    }

    public void setMainScreen(MainScreen mainScreen) {
        mMainScreen = new WeakReference<>(mainScreen);
    }

    public VideoEventManager.VideoEventListener getVideoEventListenerSnap() {
        return mVideoEventListenerSnap;
    }

    public void setVideoEventListenerSnap(VideoEventManager.VideoEventListener listener) {
        mVideoEventListenerSnap = listener;
    }

    /**
     * Whether the camera SDK's snapshot callback has been registered in this process.
     */
    public boolean isTestfSnapSet() {
        return mTestfSnapSet;
    }

    public void setTestfSnapSet(boolean testfSnapSet) {
        mTestfSnapSet = testfSnapSet;
    }

    public String getHistoryFragmentSelectedTabTitle() {
        return mHistoryFragmentSelectedTabTitle;
    }

    public void setHistoryFragmentSelectedTabTitle(String title) {
        mHistoryFragmentSelectedTabTitle = title;
    }

    public Integer getSecurityGroupsFragmentScrollPosition(int partitionId) {
        return mSecurityGroupsFragmentScrollPositions.get(partitionId);
    }

    public void setSecurityGroupsFragmentScrollPosition(int partitionId, int scrollY) {
        mSecurityGroupsFragmentScrollPositions.put(partitionId, scrollY);
    }

    public static int getExitDelayState() {
        return sExitDelayState;
    }

    public static void setExitDelayState(int exitDelayState) {
        sExitDelayState = exitDelayState;
    }

    /**
     * The title a screen put in the action bar, as text; screens titled by a resource set -1 as
     * the resource id and the text here.
     */
    public static void setActionBarTitleString(String title) {
        sActionBarTitleString = title;
    }

    public static void setActionBarTitleStringResourceId(int resourceId) {
        sActionBarTitleStringResourceId = resourceId;
    }

    /**
     * The title resource to restore when the navigation menu closes, -1 for none.
     */
    public static void setActionBarTitleStringResourceIdBeforeMenuOpen(int resourceId) {
        sActionBarTitleStringResourceIdBeforeMenuOpen = resourceId;
    }
}
