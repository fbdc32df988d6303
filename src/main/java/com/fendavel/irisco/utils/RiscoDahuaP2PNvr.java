/*
 * Keeps one process-wide P2P session to a single NVR through the NetSDK connector. SDK work is
 * queued on a private HandlerThread and results are reported on the main thread. A caller
 * registers an NVR, adds a Callback and calls login(). doLogin then runs on the operation thread
 * and stores the handle in mLoginHandle, and notifyOnLogin fires and clears the callbacks. Network
 * monitor events drive the rest: didNetworkDown drops the connector, and didNetworkUp starts
 * doReconnect, which retries each second until a handle is obtained. A nonzero mLoginHandle is the
 * shared meaning of logged in, and logout sets mIsLoggedOut to stop further reconnects.
 */
package com.fendavel.irisco.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.SDK_HARDDISK_STATE;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.response.NvrP2pSession;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.RiscoCamView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RiscoDahuaP2PNvr implements RiscoApplication.NetworkMomitorListener {

    /**
     * Listener for session loss and recovery; both methods are always invoked on the main thread.
     */
    public interface NetworkCallback {
        void didNetworkDown(RiscoDahuaP2PNvr dahuaP2PNvr);
        void didNetworkUp(RiscoDahuaP2PNvr dahuaP2PNvr);
    }

    /**
     * One-shot login listener: for each registered callback, notifyOnLogin calls exactly one of
     * these on the main thread and then drops it.
     */
    public interface Callback {
        void onConnected(RiscoDahuaP2PNvr dahuaP2PNvr);

        void onFailed();
    }

private static final String TAG = "RiscoDahuaP2PNvr";

    private static final RiscoDahuaP2PNvr instance = new RiscoDahuaP2PNvr();

    /**
     * Passed as both connect time and wait time to INetSDK.SetNetworkParam before each login and
     * relogin, together with a single connect try.
     */
    private final int TIMEOUT = 30000;
    private final int TRY_NUMBER = 1;

    /**
     * Zero means no session. register, logout, network loss, relogin and a matching disconnect
     * reset it to zero.
     */
    private long mLoginHandle;
    /**
     * Refreshed from IPlaySDK.PLAYGetFreePort on every login and relogin.
     */
    private int playPort = 1;
    /**
     * Attached to the SDK before each login; the SDK invokes it with the handle whose connection
     * dropped.
     */
    public class DeviceDisConnectR implements  CB_fDisConnect
    {
        @Override
        public void invoke(long handle, String deviceAddress, int devicePort) {

            // Marks loading at once, on the SDK's calling thread, so isLoading() reports busy
            // while the cleanup waits in the operation queue.
            setIsLoading(true);
            operationHandler.post(() ->
            {

                // Only the current session is reset. A disconnect for an older handle, or one
                // arriving while the network is marked down, only clears the loading flag.
                if (isNetworkOn && mLoginHandle == handle) {

                    if (mDHProxyClient != null) {
                        mDHProxyClient.logout();
                        mDHProxyClient = null;
                    }

                    setIsLoading(false);
                    mLoginHandle = 0;
                    // Listeners are told didNetworkUp, not didNetworkDown, once the connector is
                    // gone and mLoginHandle is zero.
                    mainThread.post(() -> {
                        synchronized (networkCallbacks) {
                            for (NetworkCallback call :networkCallbacks)
                            {
                                call.didNetworkUp(RiscoDahuaP2PNvr.this);
                            }
                        }
                    });
                } else {
                    setIsLoading(false);
                }

            });
        }
    }

    private DeviceDisConnectR disConnect = new DeviceDisConnectR();
    private NET_DEVICEINFO_Ex mDeviceInfo;
    private int mLocalPort;
    private RiscoDahuaP2PCameraConnector mDHProxyClient;
    private NvrP2pSession mNvrP2pSession;
    private volatile boolean mIsLoggedOut = false;

    private volatile boolean mIsLoading;

    /**
     * Cameras of the logged-in NVR, rebuilt on each successful login(int).
     */
    private ArrayList<IpCamera> channelCameras = null;
    private Handler mainThread = new Handler(Looper.getMainLooper());
    private Handler operationHandler = null;
    private HandlerThread operationThread;

    /**
     * True when the last login attempt returned a zero handle, and after logout.
     */
    private boolean isOffline = false;

    private Object loadingLock = new Object();

    /**
     * Returns the live list itself, so the lock covers only reading the reference, not the
     * caller's later use of it.
     */
    public ArrayList<NVR> allNvrs()
    {
        synchronized (mNVRs)
        {
            return  mNVRs;
        }
    }

    /**
     * Accepts an NVR only when no registered NVR shares its id; a duplicate returns false with no
     * side effects. On acceptance the old connector is logged out, the handle and both snapshot
     * tables are cleared, and the list is replaced by this single NVR.
     */
    public boolean register(NVR nvr)
    {
        synchronized (mNVRs)
        {
            for (NVR n:mNVRs)
            {
                if(n.getId() == nvr.getId())
                {
                    return false;
                }
            }
        }
        if(mDHProxyClient !=null)
        {
            mDHProxyClient.logout();
            mDHProxyClient = null;
        }
        mLoginHandle = 0;
        if(shouldUpdateSnapshotTable!=null) {
            shouldUpdateSnapshotTable.clear();
        }
        if(snapshots!=null) {
            snapshots.clear();
        }
        mNVRs.clear();
        mNVRs.add(nvr);//这里只有一个nvr
        this.mNVR = nvr;

        nvr.setAPI(RiscoDahuaP2PNvr.this);

        // mNVR already equals nvr here, so setNvr's id comparison matches and it clears nothing;
        // the caches were emptied above.
        setNvr(mNVR);


        return true;
    }

    /**
     * Empties the NVR list only; the connector, handle and mNVR stay as they are.
     */
    public void reset()
    {
        if(mNVRs!=null)
        {
            mNVRs.clear();
        }
    }

    /**
     * The flag means a login, reconnect, logout or disconnect cleanup is in progress; login()
     * refuses to queue another attempt while it is set.
     */
    private void setIsLoading(boolean isLoading) {

        synchronized (loadingLock) {
            mIsLoading = isLoading;
        }
    }

    private boolean getIsLoading() {

        synchronized (loadingLock) {
            return mIsLoading;
        }
    }

    private ArrayList<NVR> mNVRs = new ArrayList<>();
    private NVR mNVR;

    private ArrayList<NetworkCallback> networkCallbacks = new ArrayList<>();
    private int reconnect = 0;
    private boolean isNetworkOn = true;

    /**
     * Bitmaps keyed by the decimal string of the camera id, e.g. camera 7 is stored under "7".
     */
    private Hashtable<String, Bitmap> snapshots = new Hashtable<>();
    /**
     * Camera ids whose snapshot refresh has already been granted; key and value are both the id
     * string.
     */
    private Hashtable<String, String> shouldUpdateSnapshotTable = new Hashtable<String, String>();


    /**
     * Pending login listeners; notifyOnLogin reads and clears this list on the main thread.
     */
    private ArrayList<Callback> mCallbacks = new ArrayList<>();

    public static RiscoDahuaP2PNvr getInstance() {
        return instance;
    }

    /**
     * Starts the operation thread and waits at most 100 ms for its looper, so operationHandler is
     * normally set before the singleton is used. It then subscribes to the application's network
     * monitor.
     */
    private RiscoDahuaP2PNvr() {
        super();

        mNVRs = new ArrayList<NVR>();
        networkCallbacks = new ArrayList<NetworkCallback>();
        reconnect = 0;
        isNetworkOn = true;
        snapshots = new Hashtable<String, Bitmap>();
        shouldUpdateSnapshotTable = new Hashtable<String, String>();
        mCallbacks = new ArrayList<Callback>();

        // Workaround to initialize the thread that process the queue before using it because of commands called from the UI
        // Init thread safety
        final CountDownLatch latch = new CountDownLatch(1);
        // Now create the real handler and initialize the process queue
        operationThread = new HandlerThread("NVR operation") {

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();

                operationHandler = new Handler(getLooper());
                latch.countDown();
            }
        };

        operationThread.start();
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            LogDebug.i(TAG, ex.toString());
        }

        RiscoApplication.getCurrentInstance().registerNetworkListener(this);
    }

    /**
     * Three outcomes. When idle and logged out, it marks loading and queues doLogin. When already
     * logged in, it notifies pending callbacks at once. While a login is in progress it does
     * nothing, and callbacks added meanwhile are served when that doLogin calls notifyOnLogin.
     */
    public synchronized void login() {

        if (!getIsLoading() && !isLoggedIn()) {
            // Set before posting, so a second call arriving before doLogin starts sees loading and
            // does not queue another login.
            setIsLoading(true);
            final WeakReference<RiscoDahuaP2PNvr> instanceRef = new WeakReference<>(RiscoDahuaP2PNvr.this);

            operationHandler.post(() -> {
                instanceRef.get().doLogin();
            });
        } else if (isLoggedIn()) {
            notifyOnLogin();
        }
    }

    /**
     * The outcome is read from mLoginHandle when the task runs on the main thread, not when it is
     * posted.
     */
    private void notifyOnLogin() {
        final WeakReference<RiscoDahuaP2PNvr> ref2 = new WeakReference<>(RiscoDahuaP2PNvr.this);

        mainThread.post(() -> {
            try {
                for (int i = 0; i < mCallbacks.size(); i++) {

                    Callback cb = mCallbacks.get(i);

                    if (null != cb) {
                        if (mLoginHandle != 0) {
                            cb.onConnected(ref2.get());
                        } else {
                            cb.onFailed();
                        }
                    }
                }
                // Clearing makes each callback one-shot; a caller that wants the next result must
                // add itself again.
                mCallbacks.clear();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs on the operation thread. It clears mIsLoggedOut so reconnects are allowed again, and
     * reuses an existing handle instead of logging in twice. Callbacks are notified on success, on
     * a zero handle and on an exception alike.
     */
    public void doLogin() {

        mIsLoggedOut = false;

        if (mLoginHandle != 0) {
            setIsLoading(false);
            notifyOnLogin();
            return;
        }

        try {

            // Needs mNVR from register or setNvr; with none, the resulting exception is caught
            // below and callbacks receive onFailed.
            mLoginHandle = login(mNVR.getId());
            isOffline = mLoginHandle != 0 ? false : true;

            notifyOnLogin();
        } catch (Exception e) {
            e.printStackTrace();
            notifyOnLogin();
        }

        setIsLoading(false);
    }

    /**
     * Queues one relogin attempt. The callback reaches the main thread only if mNVR is set and
     * auto refresh is running; otherwise nothing is posted and a doReconnect loop ends there.
     */
    private void reconnect(final Runnable callback) {

        operationHandler.post(() -> {

            if (mNVR != null) {

                // stop if auto refresh is not running
                if (!RGSystem.getInstance().isAutoRefreshRunning()) {
                    return;
                }

                Log.d(TAG, "NVR: start reconnect");
                setIsLoading(true);
                mLoginHandle = relogin(mNVR.getId());
                isOffline = mLoginHandle != 0 ? false : true;
                mIsLoading = false;

                mainThread.post(callback);

                setIsLoading(false);
            }
        });
    }


    public boolean isOffline() {
        return isOffline;
    }

    /**
     * Like login(int), but it does not rebuild channelCameras, and it falls back to a saved
     * per-NVR disk flag when the device reports no disks.
     */
    private long relogin(int nvrId)
    {
        Log.d(TAG, "NVR: start relogin to NVR" + nvrId);
        if(mDHProxyClient!=null) {
            mDHProxyClient.logout();
            mDHProxyClient = null;
            mLoginHandle = 0;
        }

        this.mDHProxyClient = new RiscoDahuaP2PCameraConnector(mNVR);

        DahuaSDK.attachDisconnectionCallback(disConnect);

        playPort = IPlaySDK.PLAYGetFreePort();

        NET_PARAM stuNetParm = new NET_PARAM();
        stuNetParm.nConnectTime = TIMEOUT;
        stuNetParm.nConnectTryNum = TRY_NUMBER;
        stuNetParm.nWaittime = TIMEOUT;

        INetSDK.SetNetworkParam(stuNetParm);

        mDeviceInfo = new NET_DEVICEINFO_Ex();
        Integer nError = new Integer(0);
        long loginHandle = mDHProxyClient.login(mDeviceInfo, nError);

        SDK_HARDDISK_STATE state = new SDK_HARDDISK_STATE();

        // With no disks reported, the count is queried from the device state with a 5000 timeout.
        // If that query fails, the stored preference (default true) sets the count to 1. A device
        // that does report disks stores true for its NVR id.
        if (mDeviceInfo.nDiskNum == 0)
        {
            boolean ret = INetSDK.QueryDevState(loginHandle,4,state,5000);
            if(ret)
            {
                // Narrowed to byte, so a count above 127 wraps, e.g. 130 becomes -126.
                mDeviceInfo.nDiskNum = (byte) state.dwDiskNum;
            } else
            {
                if (PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance().getApplicationContext()).getBoolean("hdd_state_" + mNVR.getId(), true)) {
                    mDeviceInfo.nDiskNum = 1;
                }
            }
        } else
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance().getApplicationContext()).edit();
            editor.putBoolean("hdd_state_" + mNVR.getId(), true);
            editor.commit();
        }

        isOffline = loginHandle != 0 ? false : true;

        return loginHandle;
    }

    /**
     * Fresh login that always replaces the connector. On a nonzero handle it fills channelCameras
     * with the system cameras whose NVR id matches: cameras on NVRs 3, 5 and 3 with nvrId 3 give
     * two entries.
     */
    private long login(int nvrId)
    {
        Log.d(TAG, "NVR: start login to NVR " + nvrId);

        // Attached before the login, so a drop at any point in the session reaches
        // DeviceDisConnectR.
        DahuaSDK.attachDisconnectionCallback(disConnect);

        playPort = IPlaySDK.PLAYGetFreePort();

        NET_PARAM stuNetParm = new NET_PARAM();
        stuNetParm.nConnectTime = TIMEOUT;
        stuNetParm.nConnectTryNum = TRY_NUMBER;
        stuNetParm.nWaittime = TIMEOUT;

        INetSDK.SetNetworkParam(stuNetParm);

        mDeviceInfo = new NET_DEVICEINFO_Ex();
        Integer nError = new Integer(0);

        if(mDHProxyClient!=null) {
            mDHProxyClient.logout();
            mDHProxyClient = null;
        }
        mDHProxyClient = new RiscoDahuaP2PCameraConnector(mNVR);
        long loginHandle = mDHProxyClient.login(mDeviceInfo, nError);
        if (loginHandle != 0)
        {
            SDK_HARDDISK_STATE state = new SDK_HARDDISK_STATE();
            if ((mDeviceInfo.nDiskNum == 0) && INetSDK.QueryDevState(loginHandle, 4, state, 5000)) {
                mDeviceInfo.nDiskNum = (byte)state.dwDiskNum;
            }
            Log.d(TAG, "NVR: start logged IN"+loginHandle);
            if (channelCameras != null)
            {
                channelCameras.clear();
            } else {
                channelCameras = new ArrayList<>();
            }

            ArrayList<IpCamera> alStartCameras = RGSystem.getInstance().getArrayIpCameras();
            if (alStartCameras != null && !alStartCameras.isEmpty()) {

                for (IpCamera camera : alStartCameras)
                {

                    if (camera.getNvrId() == nvrId)
                    {
                        channelCameras.add(camera);
                    }
                }
            }
        }
        isOffline = loginHandle != 0 ? false : true;
        LogDebug.i(TAG, "NVR: start logged IN " + loginHandle + " finished");
        return loginHandle;
    }

    /**
     * If the operation thread doesn't exist yet, it is created here, waiting up to 5 s. The
     * teardown is queued and acts only once: after mIsLoggedOut is set, later logouts return at
     * once and didNetworkUp no longer reconnects, until the next login runs.
     */
    public void logout() {

        // Taken only when no operation handler exists yet. In this path the snapshot-update table
        // and the callback list are reset as well.
        if (operationHandler == null) {

            shouldUpdateSnapshotTable.clear();
            mCallbacks = new ArrayList<>();

            final CountDownLatch latch = new CountDownLatch(1);
            // Now create the real handler and initialize the process queue
            operationThread = new HandlerThread("NVR operation") {

                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();

                    operationHandler = new Handler(getLooper());
                    latch.countDown();
                }
            };
            operationThread.start();

            try {
                latch.await(5 , TimeUnit.SECONDS);
            } catch (Exception ex) {
                LogDebug.i(TAG, ex.toString());
            }

            RiscoApplication.getCurrentInstance().registerNetworkListener(this);
        }

        operationHandler.post(() -> {
            try {

                // A second queued logout finds the flag set and leaves the state untouched.
                if (mIsLoggedOut) {
                    return;
                }

                if (mNVR != null) {
                    setIsLoading(true);
                    if (mDHProxyClient != null) {
                        mDHProxyClient.logout();
                        mDHProxyClient = null;
                        mLoginHandle = 0;
                    }
                }

                if (mNVR != null)
                {
                    synchronized (mNVRs)
                    {
                        // Removes only the entry with the current NVR's id, and stops at the first
                        // match so the list is not iterated after being modified.
                        for (NVR nvr:mNVRs)
                        {
                            if(mNVR.getId() == nvr.getId())
                            {
                                mNVRs.remove(nvr);
                                break;
                            }
                        }

                    }
                }

                isOffline = true;

                snapshots.clear();
                // Posted to the main thread, where notifyOnLogin reads and clears the same list.
                mainThread.post(() -> mCallbacks.clear());

                setIsLoading(false);
                mIsLoggedOut = true;
            } catch (Exception e) {
                setIsLoading(false);
            }
        });
    }

    public Bitmap getSnapshot(int cameraId) {
        return snapshots.get("" + cameraId);
    }

    /**
     * Grants one refresh per camera. The first call for camera 7 returns true and records it, and
     * later calls return false until the table is cleared by register, by setNvr with another NVR,
     * or by a logout that had to create the handler.
     */
    public boolean shouldUpdateSnapshot(int cameraId) {

        if (shouldUpdateSnapshotTable.containsKey("" + cameraId)) {
            return false;
        } else {
            shouldUpdateSnapshotTable.put("" + cameraId, "" + cameraId);
            return true;
        }
    }

    /**
     * Ignores a null bitmap and camera id 0, returning null. Otherwise it returns the bitmap
     * previously stored for that camera, or null if there was none.
     */
    public Bitmap setSnapshot(int cameraId, Bitmap snapshot) {

        if (null != snapshot && cameraId != 0) {
            return snapshots.put("" + cameraId, snapshot);
        }
        return null;
    }

    /**
     * Queues the speed-up and returns true at once, whatever the outcome. FastPlayBack is sent
     * five times only if the session, playback handle and port are all nonzero and the local
     * player accepted PLAYFast.
     */
    public boolean startFastForward(final long playBackHandle, final int playPort) {

        operationHandler.post(() -> {
            boolean b = false;
            if ((mLoginHandle != 0) && (playBackHandle != 0) && (playPort != 0)) {
                b = IPlaySDK.PLAYFast(playPort) != 0;
            }
            if (b) {
                INetSDK.FastPlayBack(playBackHandle);
                INetSDK.FastPlayBack(playBackHandle);
                INetSDK.FastPlayBack(playBackHandle);
                INetSDK.FastPlayBack(playBackHandle);
                INetSDK.FastPlayBack(playBackHandle);
            }
        });
        return true;
    }

    /**
     * Returns true at once. The queued task restarts local playback on liveView and then restores
     * normal stream speed, provided the login, playback handle, port and view are all present.
     */
    public boolean stopFastForward(final long playBackHandle, final int playPort, final SurfaceView liveView) {

        operationHandler.post(() -> {
            boolean b = false;
            if ((mLoginHandle != 0) && (playBackHandle != 0) && (playPort != 0) && (liveView != null)) {
                b = IPlaySDK.PLAYPlay(playPort, liveView) != 0;
            }
            if (b) {
                INetSDK.NormalPlayBack(playBackHandle);
            }
        });
        return true;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Switching to an NVR with a different id empties both snapshot caches; the same id, or
     * setting the first NVR, keeps them.
     */
    public void setNvr(NVR nvr) {

        if (mNVR != null && mNVR.getId() != nvr.getId()) {
            if (snapshots != null) {
                snapshots.clear();
            }
            if (shouldUpdateSnapshotTable != null) {
                shouldUpdateSnapshotTable.clear();
            }
        }

        this.mNVR = nvr;
    }

    public boolean isLoading() {
        return getIsLoading();
    }

    public boolean isLoggedIn() {
        return mLoginHandle != 0;
    }

    public long getLoginHandle() {
        return mLoginHandle;
    }


    /**
     * mDeviceInfo is created by the first login attempt; before that, this throws
     * NullPointerException.
     */
    public int getDisksCount() {
        return mDeviceInfo.nDiskNum;
    }


    public RiscoDahuaP2PCameraConnector getDHProxyClient() {
        return mDHProxyClient;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public void execute(Runnable runnable) {
        RiscoCamView.execute(runnable);
    }

    /**
     * Duplicate registrations are ignored, so each listener hears each event at most once.
     */
    public void addNetworkCallback(NetworkCallback callback) {

        synchronized (networkCallbacks) {

            if (!networkCallbacks.contains(callback)) {
                networkCallbacks.add(callback);
            }
        }
    }

    public void removeNetworkCallback(NetworkCallback callback) {

        synchronized (networkCallbacks) {
            if (networkCallbacks.contains(callback)) {
                networkCallbacks.remove(callback);
            }
        }
    }

    /**
     * Forces re-authentication on the next ICAPI calls. The teardown is queued behind pending SDK
     * work on the operation thread, then listeners are notified on the main thread.
     */
    @Override
    public void didNetworkDown() {
        ICAPI.firstAuthenticationCall = true;
        ICAPI.firstAuthenticationSiteCall = true;

        // From here on, DeviceDisConnectR ignores SDK disconnects until didNetworkUp marks the
        // network up again.
        isNetworkOn = false;

        final Runnable worker = () -> {

            if (mDHProxyClient != null) {
                mDHProxyClient.logout();
                mDHProxyClient = null;
                mLoginHandle = 0;
            }

            mainThread.post(() -> {
                synchronized (networkCallbacks) {
                    for (NetworkCallback callback : networkCallbacks) {
                        callback.didNetworkDown(RiscoDahuaP2PNvr.this);
                    }
                }
            });
        };

        operationHandler.post(worker);
    }

    @Override
    public void didNetworkUp() {
        // Marks the network up before the guard in didNetworkUp(int), so only a completed logout
        // can stop the reconnect.
        reconnect = 0;
        isNetworkOn = true;
        didNetworkUp(reconnect);
    }

    /**
     * Retry loop. After each failed attempt it waits one second on the main thread and queues the
     * next doReconnect on the operation thread. Success tells every NetworkCallback didNetworkUp.
     */
    private void doReconnect() {

        reconnect(() -> {

            if (isLoggedIn()) {
                mainThread.post(() -> {
                    synchronized (networkCallbacks) {
                        for (NetworkCallback callback : networkCallbacks) {
                            callback.didNetworkUp(RiscoDahuaP2PNvr.this);
                        }
                    }
                });
            } else {
                mainThread.postDelayed(() -> {
                    final Runnable worker = () -> doReconnect();
                    operationHandler.post(worker);
                }, 1000);
            }
        });
    }

    public void didNetworkUp(final int attempt) {
        ICAPI.firstAuthenticationCall = true;
        ICAPI.firstAuthenticationSiteCall = true;

        // Called directly, this does nothing while the network is marked down or after logout.
        if (!isNetworkOn || mIsLoggedOut) {
            return;
        }

        isNetworkOn = true;

        doReconnect();
    }


    /**
     * Serializes the runnable with other SDK work when the operation thread exists, otherwise runs
     * it on the caller's thread; null is ignored.
     */
    public void executeCommand(Runnable runnable) {

        if (operationHandler != null && runnable != null) {

            operationHandler.post(runnable);
        } else if (runnable != null) {
            runnable.run();
        }
    }
}
