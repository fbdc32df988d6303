/*
 * Keeps a site's panel status, event log, quick buttons and home-automation devices current by
 * polling a cloud API on a background timer. startAutoStatusRefresh creates a single-thread
 * scheduled executor that calls conditionalRefreshSystem every 15 seconds. That method, when the
 * user is logged in to a site, queues refreshSystemStatus and refreshQuickButtons, and
 * refreshHADevices unless that refresh is external or turned off. Each refresh guards against
 * overlap with its own volatile busy flag, so each exit path has to clear that flag. Results go
 * into the RGSystem and RGUser singletons, and weakly held listeners are told by event name;
 * stopAutoStatusRefresh must run before auto refresh can be started again.
 */
package com.fendavel.irisco.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.response.AppSettingsGetAll;
import com.fendavel.irisco.cloud.response.ControlPanelGetEventLog;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.smarthome.v2.SystemRefreshManagerV2;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.OnSystemRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/*
The timer runs every 15 seconds.
Every 15 seconds we check the status of the system and the events and, if needed, update them.
 */
public class SystemRefreshManager implements SystemRefresh{

    private static final String TAG = "SystemRefreshManager";
    /**
     * Period passed to scheduleAtFixedRate, so it sets how often every refresh is considered.
     */
    private static final int SECONDS_BETWEEN_REFRESH = 15; //15 sec
    private boolean shouldGetStatusFromPanel;

    /**
     * lastUpdateTime is reset to 0 on each start and compared with the current time in
     * conditionalRefreshSystem; timeWhenWasUpdate records the wall-clock time when a panel state
     * was received.
     */
    private long lastUpdateTime,  timeWhenWasUpdate ;
    /**
     * Listeners are held weakly so registering does not keep them alive; cleared entries are
     * pruned lazily while notifying or removing.
     */
    private ArrayList<WeakReference<OnSystemRefresh>> mArrayOnSystemRefreshListeners;
    private ScheduledExecutorService scheduler;
    /**
     * Last "lastStatusUpdate" value seen from the server; empty or null counts as unknown and
     * forces a full status fetch on the next poll.
     */
    private String lastPanelUpdateDate = "";
    /**
     * Last "lastEventUpdated" value seen from the server; empty or null forces the event log to be
     * fetched on the next poll.
     */
    private String lastEventUpdated = "";
    /**
     * should be set only after recieve response from panel communication
     */
    private volatile boolean isPanelStatusIsOnline = true;
    /**
     * When false, the timer skips the home-automation refresh; it is changed through
     * setIfHAShouldBeRefreshed.
     */
    private boolean isHAShouldBeRefreshed = true;
    private boolean isHAShouldBeRefreshedInited = true;

    private Date lastUpdateCallDate;
    /**
     * Volatile because it is written by the caller's thread and read by tasks on the scheduler
     * thread.
     */
    private volatile boolean isAutoRefreshOn = false;
    private volatile boolean isRefreshingQuickButtons, isRefreshingQuickButtonsDisabled, isRefreshingSystemStatus;
    private volatile boolean isRefreshingHADevices;
    private volatile boolean isRefreshingEventLog = false;

    /**
     * Bound to the main looper so that RGSystem is updated with fetched site and panel state on
     * the UI thread.
     */
    private Handler mHandlerMain = new Handler(Looper.getMainLooper());

    /**
     * Protected so that instances come from createSystemRefreshForSite or from a subclass.
     */
    protected SystemRefreshManager() {
    }

    /**
     * Null details, no smart home, or major version 0 or 1 give this class; major version 2 or
     * above gives SystemRefreshManagerV2.
     */
    public static SystemRefresh createSystemRefreshForSite(SiteGetDetails siteGetDetails){
        /*
        decision if class should be for HA version 1 or 2
         */
        if( siteGetDetails == null || siteGetDetails.getSmartHome() == null){
            return new SystemRefreshManager();
        }else{
            int haMajorVersion = siteGetDetails.getSmartHome().getVersionMajor();
            if( haMajorVersion > 1){
                return new SystemRefreshManagerV2();
            }else{
                return new SystemRefreshManager();
            }
        }
    }

    /**
     * should auto refresh system status
     */
    public void refreshSystemStatus(){
        // Runs on the scheduler thread and blocks on every network call; the cheap last-update
        // query decides whether the heavier site, state and event-log calls are needed.
        Log.i(TAG, "refreshSystemStatus: ");
        // Once auto refresh is stopped, any call still queued does nothing except clear its busy
        // flag.
        if( !isAutoRefreshOn){
            isRefreshingSystemStatus = false;
            return;
        }
        // A second call while one is running returns at once, so ticks never overlap.
        if( isRefreshingSystemStatus){
            return;
        }
        isRefreshingSystemStatus = true;
        final RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();
        // Each early return clears the busy flag so that the next tick can try again.
        if(!ICAPI.canReturnResponseToActivity()){
            isRefreshingSystemStatus = false;
            return;
        }

        //authenticate to the site
        if (!icapi.authenticate(null, rgUser.getUserName(), rgUser.getPassword())){
            isRefreshingSystemStatus = false;
            return;
        }

        //lastupdate method
        ResponseJson responseJson = icapi.queryLastUpdate(rgSystem.getElasURL(), rgUser.getICAPISiteId(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getAuthorizationTokenType(rgUser.getUserName()));
        // Both default to true, so an unreadable response, caught as a JSONException below, still
        // leads to a full refresh.
        boolean shouldUpdateStatus = true;
        boolean shouldScheduleEventLog = true;
        try {
            boolean isOffline = responseJson.getResponse().getBoolean("isOffline");
            String lastStatusUpdateDate = responseJson.getResponse().getString("lastStatusUpdate");
            String lastEventUpdatedDate = responseJson.getResponse().getString("lastEventUpdated");
            Log.d(TAG, "lastStatusUpdate response = " + responseJson.getResponse());
            Log.d(TAG, "lastStatusUpdate = " + lastStatusUpdateDate + ", prev status is = " + lastPanelUpdateDate);
            Log.d(TAG, "lastEventUpdated = " + lastEventUpdatedDate + ", prev status is = " + lastEventUpdated);

            // An empty stored value, as on the first poll, never matches, so the first tick always
            // fetches status. Example: stored "X" and new "x" are equal ignoring case, so the
            // status fetch is skipped.
            if( lastPanelUpdateDate != null && !lastPanelUpdateDate.isEmpty()  && lastStatusUpdateDate.equalsIgnoreCase(lastPanelUpdateDate) ){
                shouldUpdateStatus = false;
            }
            if( lastEventUpdated != null && !lastEventUpdated.isEmpty()  && lastEventUpdatedDate.equalsIgnoreCase(lastEventUpdated) ){
                shouldScheduleEventLog = false;
            }
            // The stored flag is compared with the server's isOffline value and then takes that
            // value; any difference forces both fetches whatever the timestamps say.
            if( isPanelStatusIsOnline != isOffline){
                isPanelStatusIsOnline = isOffline;
                shouldUpdateStatus = true;
                shouldScheduleEventLog = true;
            }

            Log.d(TAG, "Need update status ?  = " + (shouldUpdateStatus ? "YES": "NO"));
            Log.d(TAG, "Need update events log ?  = " + (shouldScheduleEventLog ? "YES": "NO"));

            // Stored after the comparisons, so the next poll is judged against this response.
            lastPanelUpdateDate = lastStatusUpdateDate;
            lastEventUpdated = lastEventUpdatedDate;
        } catch (JSONException e) {
            Log.i(TAG, "refreshSystemStatus: " + e);
            lastPanelUpdateDate = null;
            lastEventUpdated = null;
            shouldUpdateStatus = true;
            shouldScheduleEventLog = true;
        }
        if( shouldUpdateStatus ) {
            /**
             * getting site and state
             */
            final SiteGetDetails siteGetDetails = icapi.siteGetDetails(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()));
            // On failure the stored dates are cleared, so the next tick refetches instead of
            // skipping on matching timestamps.
            if (!icapi.authenticate(null, rgUser.getUserName(), rgUser.getPassword())) {
                isRefreshingSystemStatus = false;
                lastPanelUpdateDate = null;
                lastEventUpdated = null;
                return;
            }
            ControlPanelGetState state = icapi.controlPanelGetState(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), false);
            // Stored dates are cleared here as well, so the interrupted fetch is retried on the
            // next tick.
            if(!ICAPI.canReturnResponseToActivity()){
                isRefreshingSystemStatus = false;
                lastPanelUpdateDate = null;
                lastEventUpdated = null;
                return;
            }
            // A null state from the first call triggers one retry with the last argument set to
            // true; what that argument selects is up to ICAPI.
            if( state.getState() == null){
                state = icapi.controlPanelGetState(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), true);
            }
            // Panel online state and last-connected time are taken only from a non-null state.
            if( state.getState() != null){
                lastUpdateCallDate = ICAPI.parseDate(state.getState().getLastConnectedTime());
                timeWhenWasUpdate = System.currentTimeMillis();
                rgSystem.setPanelOnline(state.getState().isOnline());
            }
            //the update of last status will be set only if the panel is offline
            if( state.getState() != null && !rgSystem.isPanelOnline()){
                lastUpdateCallDate = ICAPI.parseDate(state.getState().getLastConnectedTime());
                timeWhenWasUpdate = System.currentTimeMillis();
                rgSystem.setLastStatusUpdate(lastUpdateCallDate);
                rgSystem.setIsLastStatusUpdateTimeUtc(true);
            }

            // The busy flag is cleared before the main-thread post, while the event-log step below
            // still runs in this call.
            isRefreshingSystemStatus = false;
            final ControlPanelGetState finalState = state;
            // Site details are applied only for an HTTP 2xx status, and panel state for any status
            // other than -1.
            mHandlerMain.post(() -> {
                if( siteGetDetails.getResponseState().getStatus() >=200 && siteGetDetails.getResponseState().getStatus() < 300){
                    RGSystem.getInstance().setSiteStateAfterGetSiteState(siteGetDetails);
                }

                if( finalState.getResponseState().getStatus() != -1){
                    RGSystem.getInstance().setSystemStateAfterGetCPState(finalState);
                }
            });
        }else{
            // With no status change and the panel online, the last status time is set to now,
            // which marks the shown data as current.
            if( RGSystem.getInstance().isPanelOnline()){
                rgSystem.setLastStatusUpdate(new Date());
                rgSystem.setIsLastStatusUpdateTimeUtc(true);
            }
        }
        // The event-log refresh runs synchronously on this same thread, after the status work.
        if( shouldScheduleEventLog ){
            refreshEventLog();
        }
        isRefreshingSystemStatus = false;
    }


    @Override
    public void refreshQuickButtons(){
        // Skips while a fetch is running or while quick-button refresh is turned off through
        // setRefreshingQuickButtonsDisabled.
        if( isRefreshingQuickButtons ){
            return;
        }
        if( isRefreshingQuickButtonsDisabled){
            return;
        }
        isRefreshingQuickButtons = true;

        // A current activity is required; it is passed to authenticate inside the task.
        final Activity activity = ConstantsRisco.getActivity();
        if( activity == null ){
            isRefreshingQuickButtons = false;
            return;
        }
        final RGSystem rgSystem = RGSystem.getInstance();
        final RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();
        // Network work runs through ICAPI.execute, not through the scheduler, and the busy flag
        // stays set until that task ends.
        ICAPI.execute(() -> {
            if(!ICAPI.canReturnResponseToActivity()){
                isRefreshingQuickButtons = false;
                return;
            }
            //authenticate to the site
            if ( !icapi.authenticate( activity,rgUser.getUserName(), rgUser.getPassword())){
                isRefreshingQuickButtons = false;
                return;
            }
            AppSettingsGetAll appSettingsGetAll = icapi.appSettingsGetAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()));
            // A status of -1 means failure. The disabled flag is checked again because it can
            // change while the request is in flight. On success, listeners get
            // "risco.quickbuttons".
            if( appSettingsGetAll.getStatus() != -1){
                if( !isRefreshingQuickButtonsDisabled ){
                    rgUser.setQuickButtonItems(appSettingsGetAll.getQuickButtons());
                }
                isRefreshingQuickButtons = false;
                onSystemRefresh("risco.quickbuttons");
            }else {
                isRefreshingQuickButtons = false;
            }
        });
    }

    @Override
    public void refreshEventLog(){
        if( isRefreshingEventLog){
            return;
        }
        isRefreshingEventLog = true;
        // The log time of the first stored event becomes the start date of the query. A null or
        // empty list uses Date(0), so the query starts at the epoch.
        ArrayList<ControlPanelEvent> arrayEvents = RGSystem.getInstance().getArrayEvents();
        Date lastEventDate = null;
        if( arrayEvents != null && arrayEvents.size() != 0){
            ControlPanelEvent event = arrayEvents.get(0);
            String eventDateStr = event.getLogTime();
            lastEventDate = ICAPI.parseDate(eventDateStr, null);
        }else{
            lastEventDate = new Date(0);
        }
        // If the stored log time cannot be parsed, the query starts at the current time instead.
        if( lastEventDate == null)
        lastEventDate = new Date();
        Activity activity = ConstantsRisco.getActivity();
        if(activity == null){
            isRefreshingEventLog = false;
            return;
        }
        final RGSystem rgSystem = RGSystem.getInstance();
        // The panel state is needed for its online flag; clearing lastEventUpdated makes the next
        // status poll ask for the event log again.
        if(rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null){
            isRefreshingEventLog = false;
            lastEventUpdated = null;
            return;
        }
        final RGUser rgUser = RGUser.getInstance();
        final ICAPI icapi = new ICAPI();
        if(!ICAPI.canReturnResponseToActivity()){
            isRefreshingEventLog = false;
            return;
        }
        if (!icapi.authenticate( null, rgUser.getUserName(), rgUser.getPassword())){
            isRefreshingEventLog = false;
            return;
        }
        final Date finalLastEventDate = lastEventDate;
        try {
            // Checked again because the panel state can change while authentication runs.
            if (rgSystem.getControlPanelState() == null || rgSystem.getControlPanelState().getState() == null) {
                isRefreshingEventLog = false;
                return;
            }
            // Asks for up to 100 events from offset 0, starting at the computed date, and passes
            // whether the panel is online.
            final ControlPanelGetEventLog icControlPanelGetEventLog = icapi.controlPanelGetEventLog(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), ICAPI.formatDate(finalLastEventDate), 0, 100, rgSystem.getControlPanelState().getState().isOnline());
            // New events are added to RGSystem together with the total count reported by the
            // server, and only when ICAPI.isError reports no error.
            if (!ICAPI.isError( null, icControlPanelGetEventLog.getResponseState())) {
                rgSystem.addEventLogRecords(icControlPanelGetEventLog.getControlPanelEventsList(), icControlPanelGetEventLog.getTotalCount(), false);
            }
        }catch (Exception e ){
            e.printStackTrace();
        }finally {
            isRefreshingEventLog = false;
        }
    }

    @Override
    public void setIfHAShouldBeRefreshed(boolean shouldBeRefreshed){
        isHAShouldBeRefreshed = shouldBeRefreshed;
    }

    public synchronized void conditionalRefreshSystem(final Context context){
        // Refresh needs a logged-in user who is also logged in to a site.
        boolean isUserReadyForRefresh = RGUser.getInstance() != null && RGUser.getInstance().isLoggedIn() && RGUser.getInstance().isLoggedInToSite();
        // lastUpdateTime is in milliseconds and is set to 0 by startAutoStatusRefresh, so the
        // difference is the whole current epoch time and the test passes.
        boolean shouldRefreshSystemStatus = ( new Date().getTime() - lastUpdateTime ) > 3;
        if( isUserReadyForRefresh && shouldRefreshSystemStatus && isAutoRefreshOn){
            final WeakReference<Context> contextWeakReference = new WeakReference<>(context);
            // Tasks are queued 1 ms later on the same single-thread scheduler that runs this tick,
            // so they run one after another once this method returns.
            scheduler.schedule(this::refreshSystemStatus, 1, TimeUnit.MILLISECONDS);
            scheduler.schedule(this::refreshQuickButtons, 1, TimeUnit.MILLISECONDS);
            // The home-automation refresh is skipped when isRefreshExternal returns true or when
            // setIfHAShouldBeRefreshed turned it off.
            if ( !isRefreshExternal()  && isHAShouldBeRefreshed ) {
                scheduler.schedule(() -> {
                    try{
                        // The context is held weakly; if it has been collected, the task does
                        // nothing.
                        Context c = contextWeakReference.get();
                        if (c == null){
                            return;
                        }
                        refreshHADevices(c);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }, 1, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * is the refresh done externally by the user of this refresher; when true the timer does not refresh HA devices
     */
    protected boolean isRefreshExternal() {
        // Returning false keeps the home-automation refresh in the timer's cycle.
        return false;
    }

    @Override
    public void refreshHADevices(Context context) {
        if( !RGSystem.getInstance().hasSmartHome()){
            return;
        }
        if(isRefreshingHADevices){
            return;
        }
        if(!ICAPI.isNetworkConnected()){
            return;
        }
        // When no device list is loaded yet, the first load goes to the HA manager's getHADevices,
        // and this call returns without setting the busy flag.
        if(RGSystem.getInstance().getHaManager().getDevices() == null){
            RGSystem.getInstance().getHaManager().getHADevices(context);
            return;
        }
        isRefreshingHADevices = true;
        // A weak reference to this manager keeps the queued task from holding it alive; if the
        // manager is collected, the task leaves the flag as it is.
        final WeakReference<SystemRefreshManager> systemRefresWeakReference = new WeakReference<>(this);
        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);
        // Uses the scheduler, so it needs startAutoStatusRefresh to have run and
        // stopAutoStatusRefresh not to have nulled it.
        scheduler.execute( () -> {
            RGUser rgUser = RGUser.getInstance();
            RGSystem rgSystem = RGSystem.getInstance();
            ICAPI icapi = new ICAPI();
            if(!ICAPI.canReturnResponseToActivity()){
                isRefreshingHADevices = false;
                return;
            }
            if (!icapi.authenticate( ConstantsRisco.getActivity(),rgUser.getUserName(), rgUser.getPassword())){
                isRefreshingHADevices = false;
                return;
            }
            // A GET on "device/" returns protobuf bytes that hold the device list.
            ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), "GET", "device/", null);
            if (response.getResponse() != null) {
                try {
                    // The parsed DeviceArray updates the HA manager. After that, a broadcast goes
                    // to the context and listeners get the same action name.
                    RiscoProtoBuffer.DeviceArray deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(response.getResponse());
                    RGSystem.getInstance().getHaManager().updateData(deviceArray);
                    Context context1 =  contextWeakReference.get();
                    if (context1 == null){
                        isRefreshingHADevices = false;
                        return;
                    }
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction("risco.homeautomation.devices.broadcast");

                    context1.sendBroadcast(bcIntent);
                    onSystemRefresh("risco.homeautomation.devices.broadcast");
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            SystemRefreshManager systemRefreshManager = systemRefresWeakReference.get();
            if( systemRefreshManager == null){
                return;
            }
            systemRefreshManager.isRefreshingHADevices = false;
        });
    }

    @Override
    public void startAutoStatusRefresh( Context context){
        // Calling again while running does nothing; stopAutoStatusRefresh must come first.
        if( isAutoRefreshOn){
            return;
        }
        // Clears the event-log busy flag in case an earlier run was cut short by shutdownNow.
        isRefreshingEventLog = false;
        isAutoRefreshOn = true;
        lastUpdateTime = 0;
        shouldGetStatusFromPanel = true;
        // Each start creates a new executor, because shutdownNow leaves the old one unusable.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);
        try {
            // An initial delay of 0 makes the first tick run at once; the following ticks come at
            // a fixed rate.
            scheduler.scheduleAtFixedRate(() -> {
                Context c = contextWeakReference.get();
                if( c == null){
                    return;
                }
                conditionalRefreshSystem(c);
            },
                    0, SECONDS_BETWEEN_REFRESH, TimeUnit.SECONDS);
        }catch (RejectedExecutionException e){
            if(LogDebug.isDebug())
                e.printStackTrace();
        }
    }

    @Override
    public boolean isAutoRefreshRunning() {
        return isAutoRefreshOn;
    }

    @Override
    public synchronized void stopAutoStatusRefresh(){
        // shutdownNow interrupts the running task and drops the queued ones; the field is then
        // nulled so that the next start builds a fresh executor.
        isAutoRefreshOn = false;
        if( scheduler != null){
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public void setRefreshingQuickButtonsDisabled(boolean refreshingQuickButtonsDisabled) {
        // refreshQuickButtons reads this flag both before its request and again after the
        // response.
        isRefreshingQuickButtonsDisabled = refreshingQuickButtonsDisabled;
    }


    @Override
    public void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel){
        this.shouldGetStatusFromPanel = shouldGetStatusFromPanel;
    }

    @Override
    public synchronized void addOnSystemRefreshListener( OnSystemRefresh onSystemRefresh){
        if( mArrayOnSystemRefreshListeners == null){
            mArrayOnSystemRefreshListeners = new ArrayList<>();
        }
        // Adding the same listener twice stores two entries, so it is notified twice.
        mArrayOnSystemRefreshListeners.add(new WeakReference<>(onSystemRefresh));
    }

    @Override
    public synchronized void removeOnSystemRefreshListener( OnSystemRefresh onSystemRefresh){
        // Removes every entry equal to the given listener, plus any cleared ones. Decrementing i
        // and cnt keeps the index right after each removal. Example: [A, cleared, A] with A
        // removed leaves an empty list.
        if( mArrayOnSystemRefreshListeners != null && onSystemRefresh != null){
            int cnt = mArrayOnSystemRefreshListeners.size();
            for( int i = 0; i < cnt ; i ++){
                OnSystemRefresh ref = mArrayOnSystemRefreshListeners.get(i).get();
                if( ref == null){
                    mArrayOnSystemRefreshListeners.remove(i);
                    cnt--;
                    i--;
                }else if( onSystemRefresh.equals(ref)){
                    mArrayOnSystemRefreshListeners.remove(i);
                    cnt--;
                    i--;
                }
            }
        }
    }

    @Override
    public synchronized void onSystemRefresh(String event) {
        // With no listener ever added, the list is still null and nothing is sent.
        if( mArrayOnSystemRefreshListeners == null){
            return;
        }
        // Listeners are called on the caller's thread while this object's lock is held, so the
        // list cannot change during the loop.
        int cnt = mArrayOnSystemRefreshListeners.size();
        for( int i = 0; i < cnt ; i ++){
            OnSystemRefresh ref = mArrayOnSystemRefreshListeners.get(i).get();
            if( ref == null){
                mArrayOnSystemRefreshListeners.remove(i);
                cnt--;
                i--;
            }else {
                ref.onSystemRefresh(event);
            }
        }
    }
}
