/*
 * Keeps one process-wide store for the signed-in user's current site and its alarm panel: the site
 * list, site details, panel state, and the zone, partition, device, camera, event and follower
 * lists derived from them. The load methods fetch from the cloud API, some first from cached
 * preference JSON, pass the results through setSiteDetails and setSystemStateAfterGetCPState, then
 * start the periodic refresh. Readiness, open-zone and group queries read those lists, and the
 * failed-arm helpers combine them to choose a dialog. initialize must run first; getInstance calls
 * it lazily. Status changes go out as broadcasts.
 */
package com.fendavel.irisco.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ArmFailReason;
import com.fendavel.irisco.cloud.model.ArmFailReasonCode;
import com.fendavel.irisco.cloud.model.ArmFailSource;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;
import com.fendavel.irisco.cloud.model.Dev;
import com.fendavel.irisco.cloud.model.DevCollection;
import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.cloud.model.Group;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UnifiedDesign;
import com.fendavel.irisco.cloud.model.User;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.ControlPanelGetEventLog;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.FollowerResponse;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.cloud.response.UserInfoResponse;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSystemArmGroup;
import com.fendavel.irisco.dialogs.DialogSystemEventHistory;
import com.fendavel.irisco.dialogs.DialogSystemOpenZone;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.RiscoWhatIsNewFragment;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.fragments.HistoryFragment;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UnifiedDesignFileDownloader;
import com.fendavel.irisco.views.SecurityElementLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Singleton Class that represents the system
 */
public final class RGSystem {

	private final static String TAG = "RGSystem";
	
	/**
	 * Backup slot for the per-site fields. doBackup fills it only when a site is selected,
	 * doRestore copies it back, and logout replaces it with an empty one, so no earlier site can
	 * be restored after that.
	 */
	private CloneDs cloneDs = new CloneDs();

	/**
	 * Page size for event log requests; both load methods ask for this many events starting at
	 * offset 0.
	 */
	public static final int NUM_OF_EVENTS_FOR_LOAD = 100;
	/**
	 * Key under which mMapExitDelays stores the exit delay end time for a panel that reports no
	 * partitions; real partition ids are used as keys otherwise.
	 */
	public static final int KEY_EXITDELAY_SYSTEM = -1;
    public static final boolean doorbellEnabled = true;

    /** Broadcast that's called when the system registers an alarm event */
    public static final String ALARM_ACTIVATED_BROADCAST = "risco.alarm.activated";
    /** Broadcast that's called when the system's status is updated */
    public static final String SYSTEM_STATUS_CHANGED_BROADCAST = "risco.system.status.broadcast";
    /** Broadcast that's called when the system's detectors status is updated */
    public static final String DETECTORS_STATUS_CHANGED_BROADCAST = "risco.detectors.broadcast";
    /** Broadcast that's called when receiving a new password */
    public static final String CHANGE_PASSWORD_BROADCAST = "risco.changepassword";
    /** Broadcast that's called when update the event log page */
    public static final String EVENT_LOG_BROADCAST = "risco.eventlog.bradcast";
    /** Broadcast that's called when receiving a push notification about user messages in panel */
    public static final String NOTIFICATION_MESSAGE_BROADCAST = "risco.multi.panel.message";
    public static final String QUICK_BUTTONS_BROADCAST= "risco.quickbuttons";
    public static final String IP_CAMERAS_UPDATE_BROADCAST = "risco.ipcameras.updated";
    /**
     * Upper bound in seconds for setPanicDelay, which turns any larger value into 300 and any
     * negative value into 0.
     */
    public static final int PANIC_DELAY_MAX = 300;
    
    private static final String KEY_PIN_CODE = "Settings.KEY_PIN_CODE";
    /**
     * Priority value that getLastAlarmEvent matches. Because arrayEvents is kept newest first, the
     * first event with this priority is the most recent alarm.
     */
    public static final int ALARM_EVENT_PRIORITY = 0;
	/** Holds the singleton instance */
	private static RGSystem SYSTEM = null;
	private static final String KEY_SERVICE_URL = "Settings.KEY_SERVICE_URL";
	private static final String KEY_POLICE_NUMBER = "Settings.KEY_POLICE_NUMBER";
	private static final String KEY_ARC_NUMBER = "Settings.KEY_ARC_NUMBER";
    private static final String KEY_PANIC_DELAY = "Settings.PANIC_DELAY";
    /**
     * Minutes after a PIN entry during which shouldEnterPinCode does not ask again.
     */
    private static final int MINUTES_BETWEEN_PIN_CODE_ENTER = 5;
    /**
     * Set by showNonMandatoryVersionDialogOnSiteLogin and read back by isShowNonMandatoryVersion.
     */
    private boolean showNonMandatoryVersion = false;
    /**
     * Panic delay in seconds for the current site. 0 means not loaded yet, so getPanicDelay goes
     * back to storage whenever the field is 0.
     */
    private int panicDelay = 0;

    /**
     * Held weakly so the singleton does not keep the context from being garbage collected; get()
     * can return null once it is gone.
     */
    private WeakReference<Context> weakContext;
	private String defaultElasUrl;
	/**
	 * Time of the last PIN entry; null means none yet, which makes shouldEnterPinCode return true
	 * when the site requires a PIN.
	 */
	private Date lastPinCodeEnterTime;
	/**
	 * In-memory copy of the stored alert images, keyed by user name followed by alert id, loaded
	 * from storage on first use by the alert image methods.
	 */
	private Hashtable<String, Uri> alertImeges;
	/**
	 * Summary status computed by assignSystemStatusCode, from the partitions or, when there are
	 * none, from the panel status; clearDataSite resets it to UNKNOWN.
	 */
	private SystemStatusCode systemStatusCode;
	/**
	 * Time shown as the last status update. setControlPanelState sets it to the panel's last
	 * connected time (flagged UTC below) when the panel is offline, or to the current local time
	 * otherwise.
	 */
	private Date lastStatusUpdate;
	private boolean isOnline;
	private boolean mIsLastStatusUpdateTimeUtc;
	/**
	 * Set to true by the load methods when the panel state request returns result -1, which also
	 * makes them stop and return false.
	 */
	public boolean isNoDataPanel;
    private boolean isFreeControl = false;

	private boolean isUnifiedDesign = false;
	private boolean isUnifiedDesignV5 = false;
	private boolean isFalckDesign = false;
	private boolean isMyelasDesign = false;
	private boolean isColoredDesign = false;
	private boolean isFeenstraDesign = false;
    private boolean isPlanaFabregaDesign = false;
    private boolean isG4SDenmarkDesign = false;

	/**
	 * Message data from a push notification, filled by notificationMessageRecived and read through
	 * the pending getters. The priority defaults to 2, and clearPending sets it to -1.
	 */
	private String pendingMessage;
	private String pendingPanel;
	private String pendingSiteId;
	private int pendingEventPriority = 2;
	/**
	 * Stays true until a non-message event log load brings arrayEvents to at least the server's
	 * total count; reset to true for each new site.
	 */
	private boolean hasMoreLogRecordsOnServer;
	private String policeNumer;
	private String pinCode;
	private SecurityElementLayout.SecurityElementStatus newStatus;
	private String ARCNumer;
	private String elasURL;
	private ReentrantReadWriteLock camerasLock;
	/**
	 * Current site details. setSiteDetails also swaps the home automation manager to match them,
	 * and several getters here return null or false while this is null.
	 */
	private SiteGetDetails siteDetails;
	/**
	 * Last full panel state response. setControlPanelState(ControlPanelState) rebuilds the zone
	 * and partition lists only when this is already non-null.
	 */
	private ControlPanelGetState controlPanelState;
    private UserInfo userInfo;
	private Site site;
	private ArrayList<Site> arraySites;
	/**
	 * Zones from the last panel status with every zone of type 0 removed.
	 */
	private ArrayList<Zone> arrayZones;
	private ArrayList<Partition> arrayPartitions;
	private ArrayList<UtilityOutput> arrayUtilityOutput;
	private ArrayList<DevCollection> arrayDevCollection;
	private ArrayList<User> arrayUsers;
	private ArrayList<IpCamera> arrayIpCameras;
	private ArrayList<ControlPanelEvent> arrayEvents;
	private ArrayList<Follower> arrayFollowers;
	/**
	 * Created lazily for the current siteDetails and dropped by stopAutoStatusRefresh, so the next
	 * start builds one for whatever site is loaded at that time.
	 */
	private SystemRefresh refreshManager;
	private ArrayList<String> publicCloud5UrlsList = null;
    private EndUserBillingContext endUserBillingContext;
    /**
     * Most recent non-null panel state. The partition and device collection getters serve its
     * lists when there is no network connection.
     */
    private ControlPanelState lastKnownCpState;
    private HAManager haManager;

	/**
	 * Sets the site
	 *
	 * @param site the site to set
	 */
	public void setSite(Site site) {
		// A site with the same id as the current one is merged into the existing object through
		// fromJson, so holders of that object see the new data; a different id replaces the
		// object.
		if (this.site != null && this.site.getId() == site.getId()) {
			this.site.fromJson(site);
		} else
			this.site = site;
		// The billing side is given the argument rather than this.site, so after a merge it holds
		// the incoming object.
		RiscoPay.setWorkedSite(site);
	}

	/**
	 * Looks the site up by its string id in arraySites. A non-numeric or unknown id makes getSite
	 * return null, and the resulting exception is caught and printed, so nothing is recorded.
	 */
	public void setSiteError(String siteIdString, int siteError){
		try {
			Site site = getSite(siteIdString);
			site.setLastError(siteError);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void resetSite() {
		site = null;
	}

	/**
	 * Private so only initialize creates the instance; a second initialize call while SYSTEM is
	 * set throws IllegalStateException here. The host strings added below are the fixed list
	 * returned by getPublicCloud5UrlsList, and the exit delay map starts empty.
	 */
	private RGSystem() {
		if(SYSTEM != null) {
			throw new IllegalStateException("Instance of user is already existed");
		}

		publicCloud5UrlsList = new ArrayList<>();
		publicCloud5UrlsList.add("sp.portal-a.example");
		publicCloud5UrlsList.add("s24.portal-a.example");
		publicCloud5UrlsList.add("a24.portal-a.example");
		publicCloud5UrlsList.add("svc.portal-b.example");
		publicCloud5UrlsList.add("host.portal-c.example");
		publicCloud5UrlsList.add("portal-d.example");
		publicCloud5UrlsList.add("www.portal-e.example");
		publicCloud5UrlsList.add("http://www.portal-e.example/");
		publicCloud5UrlsList.add("portal-e.example");
		publicCloud5UrlsList.add("www.portal-f.example");
		publicCloud5UrlsList.add("portal-f.example");
		publicCloud5UrlsList.add("203.0.113.10");
		publicCloud5UrlsList.add("qa5.portal-g.example");
        publicCloud5UrlsList.add("203.0.113.20:82");
        publicCloud5UrlsList.add("www.portal-g.example");
		mMapExitDelays = new HashMap<>();
   	}

   	public void showNonMandatoryVersionDialogOnSiteLogin(boolean showNonMandatoryVersion){
        this.showNonMandatoryVersion = showNonMandatoryVersion;
    }

    public boolean isShowNonMandatoryVersion(){
        return showNonMandatoryVersion;
    }

    public ControlPanelState getLastKnownCpState() {
        return lastKnownCpState;
    }

    /**
     * Re-applies the saved last known state through the same path as a set request, with no UI
     * callback, so the lists and broadcasts are rebuilt from it. Does nothing if no state was ever
     * saved.
     */
    public void reStateCpStateFromLastKnown(){
        if(getLastKnownCpState()!=null) {
            setSystemStateAfterSetRequests(getLastKnownCpState(), null);
        }
    }

   	/**
   	 * Creates the instance on first use from the application instance. If that is null as well,
   	 * the overload returns without initializing and this returns null.
   	 */
   	public static RGSystem getInstance() {
		if(SYSTEM == null) {
			RGSystem.getInstance(RiscoApplication.getCurrentInstance());
		}
		return SYSTEM;
	}

	/**
	 * With a null context and no instance, returns null instead of initializing. Otherwise the
	 * default service URL comes from a string resource, the default emergency number from
	 * getDefaultPoliceNumber, and the application context is passed on rather than the caller's
	 * context.
	 */
	public static RGSystem getInstance(Context context) {
		if(SYSTEM == null) {
			if(context == null) {
				return SYSTEM;
			}
			String policeNumber = getDefaultPoliceNumber(context);
			initialize(context.getApplicationContext(),
					context.getString(R.string.elas_url), policeNumber);
		}
		return SYSTEM;
	}

	/**
	 * Creates a new singleton system with the specified parameters
	 *
	 * @param defaultUrl the default service url if no value is stored in
	 * preferences
	 * @param defaultNumber the default police number
	 */
	public static void initialize(Context context, String defaultUrl, String defaultNumber) {
		SYSTEM = new RGSystem();

        // Reads the DESIGN build field by reflection. A missing field gives "", which matches none
        // of the names and leaves these flags false. The unifiedv5 value also sets the plain
        // unified flag, so isUnifiedDesign is true for both.
        String design = getDesignBuildConfigValue();
        SYSTEM.isUnifiedDesignV5 = design.equals("unifiedv5");
        SYSTEM.isUnifiedDesign = (design.equals("unified")) || SYSTEM.isUnifiedDesignV5;
        SYSTEM.isFalckDesign = (design.equals("falck"));
        SYSTEM.isG4SDenmarkDesign = (design.equals("g4s_denmark"));

		final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

		// The remaining design flags depend on the application package name rather than on the
		// build field. One package can set several flags; for example one package sets both the
		// colored flag and a flag of its own.
		if (appPackageName.equals("com.homeguard") || appPackageName.equals("com.myelas") || appPackageName.equals("com.fendavel.planafabrega.v2") || appPackageName.equals("com.fendavel.g4sdenmark") || appPackageName.equals("com.fendavel.stanleysecurity.stanleysafe"))
			SYSTEM.isMyelasDesign = true;
		if(appPackageName.equals("com.fendavel.g4sdenmark") || appPackageName.equals("com.fendavel.stanleysecurity.stanleysafe") || appPackageName.equals("com.fendavel.networksecurity"))
			SYSTEM.isColoredDesign = true;
		if(appPackageName.equals("com.fendavel.feenstra.beveiliging")) {
			SYSTEM.isColoredDesign = true;
			SYSTEM.isFeenstraDesign = true;
		}
		if(appPackageName.equals("com.homeguardapp"))
			SYSTEM.isFreeControl = true;

        // The context is stored before anything reads it. The log flag starts true so that the
        // first event page is not taken as the last.
        SYSTEM.setContext(context);
        SYSTEM.hasMoreLogRecordsOnServer = true;
		SYSTEM.defaultElasUrl = defaultUrl;
		SYSTEM.defaultPoliceNumber = defaultNumber;
		SYSTEM.camerasLock = new ReentrantReadWriteLock();
	}

	/**
	 * Looks up a public static field of the app's generated BuildConfig class by name; any
	 * failure, such as a missing class or field, is logged and yields null.
	 */
	public static Object getBuildConfigValue(String fieldName) {
		try {
			Class<?> clazz = Class.forName("com.fendavel.irisco.BuildConfig");
			Field field = clazz.getField(fieldName);
			return field.get(null);
		} catch (Exception e) {
			Log.e("RGSystem", e.toString());
		}

		return null;
	}

	public static String getDesignBuildConfigValue() {
		Object value = RGSystem.getBuildConfigValue("DESIGN");
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Loads the site and data on site change
	 *
	 * @param activity the current activity
	 * @param siteId the site id to load
	 * @param showProgress should show progress dialog
	 * @return true if successful
	 */

	public boolean loadSiteDataOnSwitch(Activity activity, int siteId, boolean showProgress) {
		// Switch flow. The site details must succeed first; on failure the API's first-call flag
		// is set, the progress dialog is dismissed and false is returned. The panel state is then
		// requested, and only after both succeed is the old site data cleared, so a failed switch
		// leaves the previous site's data in place. Returns true once the refresh is started.
		RGSystem system = RGSystem.getInstance();
		RGUser user = RGUser.getInstance();
		ICAPI api = new ICAPI();
		SharedPreferences settings = activity.getSharedPreferences("app_settings", 0);
		// A per-site emergency number stored under "emergencynumbersiteId" followed by the site id
		// overrides the default number.
		String emergencyNumberAssociatedWithCP = settings.getString("emergencynumbersiteId" + siteId, null);
		SiteGetDetails siteDetails = api.siteGetDetails(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
				user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), String.valueOf(siteId));

		if (siteDetails == null || siteDetails.isError()) {
			// Site call resulted in error
			ICAPI.firstAuthenticationSiteCall = true;
			DialogManager.getInstance().dismissDialogOnUiThread();
			return false;
		}
		// check control panel state
		ControlPanelGetState getState = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
				user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
				user.getICAPISiteId(user.getUserName()), false);
		// If the first state request returns no inner state, it is repeated once with the last
		// argument set to true.
		if (getState.getState() == null) {
			getState = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
					user.getICAPISiteId(user.getUserName()), true);
		}

		isNoDataPanel = false;
		// A result of -1 marks the site as having no panel. The error dialog appears only when
		// showProgress is set, and the method returns false either way.
		if (getState != null && getState.getResult() == -1 && getState.getResult() != 22 && getState.getResult() != 26) {
			isNoDataPanel = true;
			if (showProgress) {
				DialogManager.getInstance().dismissDialogOnUiThread();
				DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_control_panel_under_site),
						activity.getString(R.string.error));
			}
			return false;
		}
		// The helper singleton is reset and the previous site's cached data wiped only here, after
		// both requests succeeded; loadNvrs then runs on the new details.
		RiscoDahuaP2PNvr.getInstance().reset();
		clearCache();

		siteDetails.loadNvrs();

		if (emergencyNumberAssociatedWithCP != null)
			system.setPoliceNumer(emergencyNumberAssociatedWithCP);
		else
			system.setPoliceNumer(getDefaultPoliceNumber(activity));

		// resetting items for site
		system.setSiteDetails(siteDetails);
		// Only cameras whose type code is 19, 20, 21 or 22 are kept, and a null list becomes an
		// empty one, so arrayIpCameras is non-null after this step. The same filter is used in
		// loadSiteData and setSiteStateAfterGetSiteState.
		ArrayList<IpCamera> cameras = siteDetails.getIpCameras();
		if (cameras == null)
			cameras = new ArrayList<>();
		ArrayList<IpCamera> actualCameras = new ArrayList<>();
		int sizeCameras = cameras.size();
		for (int i = 0; i < sizeCameras; i++) {
			IpCamera tempCamera = cameras.get(i);
			int type = tempCamera.getType();
			if (type == 20 || type == 19 || type == 21 || type == 22) {
				actualCameras.add(tempCamera);
			}
		}
		system.setArrayIpCameras(actualCameras);
		if (siteDetails.getControlPanel() != null) {
			user.setPanelID(siteDetails.getControlPanel().getCpid());
		}

		// The panel state is applied before the event log task starts, and the online flag passed
		// to that task is read from this same response.
		system.setSystemStateAfterGetCPState(getState);		
		boolean isOnline = false;
		if (getState.getState() != null) {
			isOnline = getState.getState().isOnline();
		}
		final boolean finalIsOnline = isOnline;
		// The event log is fetched off the calling thread: it re-authenticates, asks for the first
		// 100 events from date 0 at offset 0, and adds them with isMessages false, so
		// hasMoreLogRecordsOnServer turns false if the list then holds at least the server's
		// total.
		ICAPI.executeAsync(() -> {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return;
			}
			// event log
			ControlPanelGetEventLog eventLog = api.controlPanelGetEventLog(system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
					user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
					ICAPI.formatDate(new Date(0)), 0, RGSystem.NUM_OF_EVENTS_FOR_LOAD, finalIsOnline);
			if (eventLog != null && eventLog.getResponseState().getResult() != -1) {
				system.addEventLogRecords(eventLog.getControlPanelEventsList(), eventLog.getTotalCount(), false);
			}
		});
		// The current site is picked from the loaded site list by id. If arraySites is null or
		// lacks the id, the previously selected site object stays.
		if (arraySites != null) {
			int size = arraySites.size();
			for (int i = 0; i < size; i++) {
				Site actSite = arraySites.get(i);
				if (actSite.getId() == siteId) {
					this.site = actSite;
					RiscoPay.setWorkedSite(actSite);
					break;
				}
			}
		}

		// Unified design builds hand the site's design entries to the downloader every time a site
		// is loaded.
		if (system.isUnifiedDesign()) {
			ArrayList<UnifiedDesign> unifiedDesign = siteDetails.getUnifiedDesign();
			new UnifiedDesignFileDownloader(activity).updateUnifiedFiles(unifiedDesign);
		}

		system.getSystemRefreshManager().refreshQuickButtons();
		// Followers load on a plain thread rather than on the API executor; a failed response
		// leaves the previous follower list in place.
		Thread t = new Thread("LOAD_FOLLOWERS") {
			public void run() {
				FollowerResponse followerResponse = api.followerGet(system.getElasURL(),
						user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
						user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()));
				if (followerResponse != null && followerResponse.getResult() != -1)
					system.setArrayFollowers(followerResponse.getArrayFollowers());
			}
		};
		t.start();
		// Without smart home data, the home automation manager's groups, devices and rules are
		// cleared so nothing from the previous site remains.
		if(hasSmartHome()) {
			system.getHaManager().getHADevices(activity);
		}
		else {
			system.getHaManager().setGroups(null);
			system.getHaManager().setDevices(null);
			system.getHaManager().setRules(null);
		}
		// start refresh
		system.startAutoStatusRefresh();
		return true;
	}

	/**
	 * Loads the site and data
	 * 
	 * @param activity the current activity
	 * @param siteId the site id to load
	 * @param showProgress should show progress dialog
	 * @return true if successful
	 */
	public boolean loadSiteData(Activity activity, int siteId, boolean showProgress) {
		// Full load, where every step is gated by authenticate and the first failed authentication
		// or failed request returns false. Order: user info on first entry, site list from cache
		// or network, current site selection, site details, panel state from cache or network,
		// event log in the background, followers from cache or network, home automation, then the
		// refresh start. A usable cached JSON lets the method go on at once while a background
		// task fetches fresh data.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		RGSystem system = RGSystem.getInstance();
		RGUser user = RGUser.getInstance();
		ICAPI api = new ICAPI();
		SharedPreferences settings = activity.getSharedPreferences("app_settings", 0);
		String emergencyNumberAssociatedWithCP = settings.getString("emergencynumbersiteId" + siteId, null);

        if (emergencyNumberAssociatedWithCP != null)
            system.setPoliceNumer(emergencyNumberAssociatedWithCP);
        else
            system.setPoliceNumer(getDefaultPoliceNumber(activity));

		SiteGetDetails siteDetails = null;

		// at app entrance
		if (userInfo == null) {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return false;
			}
			UserInfoResponse userInfoResponse =  api.userInfo(system.getElasURL(),
					RGUser.getInstance().getAuthorizationTokenType(user.getUserName()), RGUser.getInstance().getAuthorizationToken(user.getUserName()));
			if(userInfoResponse.getUserInfo() != null)
				userInfo = userInfoResponse.getUserInfo();
			else
				return false;
		}

		// The site list comes from the "prefsitegetall" cache when present, and unparsable cached
		// JSON falls back to a network request. A failed network response leaves arraySites
		// unchanged, possibly still empty.
		if (system.getArraySites() == null || system.getArraySites().isEmpty()) {
			String tempString = prefs.getString("prefsitegetall", null);
			if (TextUtils.isEmpty(tempString)) {
                if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
					return false;
                }
				SiteGetAll siteGetAll = api.siteGetAll(system.getElasURL(),
						RGUser.getInstance().getAuthorizationTokenType(user.getUserName()),
						RGUser.getInstance().getAuthorizationToken(user.getUserName()));
				if (siteGetAll != null && siteGetAll.getResponseState().getResult() != -1) {
					system.setArraySites(siteGetAll.getSites());
				}
			} else {
				try {
					JSONObject sitesObj = new JSONObject(tempString);
					SiteGetAll siteGetAll = new SiteGetAll();
					siteGetAll.fromJson(sitesObj);
					system.setArraySites(siteGetAll.getSites());
				} catch (Exception e) {
					e.printStackTrace();
					if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
						return false;
					}
					SiteGetAll siteGetAll = api.siteGetAll(system.getElasURL(),
							RGUser.getInstance().getAuthorizationTokenType(user.getUserName()),
							RGUser.getInstance().getAuthorizationToken(user.getUserName()));
					if (siteGetAll != null && siteGetAll.getResponseState().getResult() != -1) {
						system.setArraySites(siteGetAll.getSites());
					}
				}
			}
		}

		
		if (arraySites != null) {
			int size = arraySites.size();
			for (int i = 0; i < size; i++) {
				Site actSite = arraySites.get(i);
				if (actSite.getId() == siteId) {
					this.site = actSite;
					RiscoPay.setWorkedSite(actSite);
					break;
				}
			}
		}

		if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
			return false;
		}
		
		String getDetails = null;
		if (TextUtils.isEmpty(getDetails)) {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return false;
			}
			siteDetails = api.siteGetDetails(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), String.valueOf(siteId));
		} else {
			try {
				JSONObject detailsObj = new JSONObject(getDetails);
				siteDetails = new SiteGetDetails();
				siteDetails.fromJson(detailsObj, String.valueOf(siteId));
				ICAPI.executeAsync(() -> {
					if (api.authenticate(activity, user.getUserName(), user.getPassword())) {
						SiteGetDetails siteDetails1 = api.siteGetDetails(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
								user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), String.valueOf(siteId));
						if (siteDetails1 != null && siteDetails1.getResult() != -1) {
							system.setSiteDetails(siteDetails1);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
					return false;
				}
				siteDetails = api.siteGetDetails(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), String.valueOf(siteId));
			}
		}
		// A null or -1 details response ends the load with false before anything from it is
		// stored.
		if (siteDetails == null || siteDetails.getResult() == -1) {
			return false;
		}
		system.setSiteDetails(siteDetails);
		ArrayList<IpCamera> cameras = siteDetails.getIpCameras();
		if (cameras == null)
			cameras = new ArrayList<>();
		ArrayList<IpCamera> actualCameras = new ArrayList<>();
		int sizeCameras = cameras.size();
		for (int i = 0; i < sizeCameras; i++) {
			IpCamera tempCamera = cameras.get(i);
			int type = tempCamera.getType();
			if (type == 20 || type == 19 || type == 21 || type == 22) {
				actualCameras.add(tempCamera);
			}
		}
		system.setArrayIpCameras(actualCameras);
		if (siteDetails.getControlPanel() != null) {
			user.setPanelID(siteDetails.getControlPanel().getCpid());
		}
		// Cached state JSON is applied at once and a fresh state is requested in the background,
		// replacing it only if its result is not -1. Without a cache, the state is requested
		// directly, with one retry using the last argument set to true.
		String getstate = prefs.getString("prefpanelgetstate", null);
		ControlPanelGetState state = null;
		if (TextUtils.isEmpty(getstate)) {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return false;
            }
			// check control panel state
			state = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
					user.getICAPISiteId(user.getUserName()), false);
			if (state.getState() == null) {
				// check control panel state
				if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
					return false;
				}
				state = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
						user.getICAPISiteId(user.getUserName()), true);
			}
		} else {
			try {
				JSONObject stateObj = new JSONObject(getstate);
				state = new ControlPanelGetState();
				state.fromJson(stateObj);
				ICAPI.executeAsync(() -> {
					if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
						return;
					}
					ControlPanelGetState state1 = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
							user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
							user.getICAPISiteId(user.getUserName()), false);
					if (state1.getState() == null && api.authenticate(activity, user.getUserName(), user.getPassword())) {
						state1 = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
								user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
								user.getICAPISiteId(user.getUserName()), true);
					}
					if (state1 != null && state1.getResult() != -1)
						system.setSystemStateAfterGetCPState(state1);
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
					return false;
				}
				// check control panel state
				state = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
						user.getICAPISiteId(user.getUserName()), false);
				if (state.getState() == null) {
					if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
						return false;
					}
					state = api.controlPanelGetState(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
							user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
							user.getICAPISiteId(user.getUserName()), true);
				}
			}
		}
		isNoDataPanel = false;
		// Same no-panel rule as in loadSiteDataOnSwitch: -1 sets isNoDataPanel and ends the load
		// with false.
		if (state != null && state.getResult() == -1 && state.getResult() != 22 && state.getResult() != 26) {
			isNoDataPanel = true;

			if (showProgress) {
				DialogManager.getInstance().dismissDialogOnUiThread();
				DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_control_panel_under_site),
						activity.getString(R.string.error));
			}
			return false;
		}
		system.setSystemStateAfterGetCPState(state);

		if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
			return false;
		}
		boolean isOnline = false;
		if (state.getState() != null) {
			isOnline = state.getState().isOnline();
		}
		final boolean finalIsOnline = isOnline;
		ICAPI.executeAsync(() -> {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return;
			}
			// event log
			ControlPanelGetEventLog eventLog = api.controlPanelGetEventLog(system.getElasURL(),
					user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()),
					user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
					ICAPI.formatDate(new Date(0)), 0, RGSystem.NUM_OF_EVENTS_FOR_LOAD, finalIsOnline);
			if (eventLog != null && eventLog.getResponseState().getResult() != -1) {
				system.addEventLogRecords(eventLog.getControlPanelEventsList(), eventLog.getTotalCount(), false);
			}
		});
		if (system.isUnifiedDesign()) {
			ArrayList<UnifiedDesign> unifiedDesign = siteDetails.getUnifiedDesign();
			new UnifiedDesignFileDownloader(activity).updateUnifiedFiles(unifiedDesign);
		}

		system.getSystemRefreshManager().refreshQuickButtons();

		if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
			return false;
		}
		FollowerResponse followerResponse;
		// The follower cache works the same way as the state cache. Unlike the switch path, a
		// failed follower response here makes the whole load return false before home automation
		// and refresh are set up.
		String getFollowers = prefs.getString("PrefFollowerGet", null);
		if (TextUtils.isEmpty(getFollowers)) {
			if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
				return false;
			}
			followerResponse = api.followerGet(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
					user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
					user.getICAPISiteId(user.getUserName()));
		} else {
			try {
				JSONObject followerObj = new JSONObject(getFollowers);
				followerResponse = new FollowerResponse();
				followerResponse.fromJson(followerObj);
				ICAPI.executeAsync(new Runnable() {
					@Override
					public void run() {
						if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
							return;
						}
						FollowerResponse response1 = api.followerGet(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
								user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
								user.getICAPISiteId(user.getUserName()));
						if (response1 != null && response1.getResult() != -1)
							system.setArrayFollowers(response1.getArrayFollowers());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (!api.authenticate(activity, user.getUserName(), user.getPassword())) {
					return false;
				}
				followerResponse = api.followerGet(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
						user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
						user.getICAPISiteId(user.getUserName()));
			}
		}
		if (followerResponse == null || followerResponse.getResult() == -1) {
			return false;
		}
		system.setArrayFollowers(followerResponse.getArrayFollowers());
		if(hasSmartHome()) {
			system.getHaManager().getHADevices(activity);
		}
		else {
			system.getHaManager().setGroups(null);
			system.getHaManager().setDevices(null);
			system.getHaManager().setRules(null);
		}
		// start refresh
		system.startAutoStatusRefresh();
		return true;
	}
	
	/**
	 * Synchronized so concurrent callers of this method apply their responses one at a time. The
	 * full response is stored first, then the online flag, and only then the inner state, because
	 * setControlPanelState(ControlPanelState) picks the timestamp from the online flag and skips
	 * the list rebuild when the stored response is null. A response whose inner state is null
	 * still reaches the last call, which empties every derived list.
	 */
	public synchronized void setSystemStateAfterGetCPState(ControlPanelGetState state) {
		if (state == null) 
			return;

		if (state.getState() != null) {
			setControlPanelState(state);
			setPanelOnline(state.getState().isOnline());
		}
		
		setControlPanelState(state.getState());
	}
	
	/**
	 * With the panel offline, the update time becomes its last connected time marked UTC, skipped
	 * when the panel gives none; otherwise, when there is a state or the panel is online, it
	 * becomes now in local time. A state with status rebuilds all lists, recomputes the status
	 * code and sends broadcasts; a null state or one without status empties every list.
	 */
	public void setControlPanelState(ControlPanelState panelState) {
		// update status displayed time
		if (panelState != null && isPanelOnline() == false) {
			// if panel offline or no connection to panel
			if (panelState.getLastConnectedTime() != null) {
				setLastStatusUpdate(ICAPI.parseDate(panelState.getLastConnectedTime()));
				// utc
				setIsLastStatusUpdateTimeUtc(true);
			}
		} else if (panelState != null || isPanelOnline() == true) {
			setLastStatusUpdate(new Date());
			// local time
			setIsLastStatusUpdateTimeUtc(false);
		}
		// save last known state
		saveLastKnownCPState(panelState);

		if (panelState != null && panelState.getStatus() != null) {
			if (controlPanelState == null) {
				return;
			}
			controlPanelState.setState(panelState);
			// Zones of type 0 are dropped here, so every zone query in this class sees only the
			// rest; for example a status with 8 zones, 3 of them type 0, leaves 5 in arrayZones.
			ArrayList<Zone> tempZonesList = panelState.getStatus().getZones();
			ArrayList<Zone> inUseZones = new ArrayList<>();
			if (tempZonesList == null) {
				tempZonesList = new ArrayList<>();
			}
			int size = tempZonesList.size();
			for (int i = 0; i < size; i++) {
				Zone zone = tempZonesList.get(i);
				if (zone.getZoneType() != 0) {
					inUseZones.add(zone);
				}
			}
			setArrayZones(inUseZones);
			setArrayPartitions(panelState.getStatus().getPartitions());
			setArrayUtilityOutput(panelState.getStatus().getHaDevices());
			setArrayDevCollection(panelState.getStatus().getDevCollection());
			setArrayUsers(panelState.getStatus().getUsers());
			// save exit delays
			setExitDelays(panelState);
			assignSystemStatusCode();
			// propagate zones update
			Intent broadcstNewMessage = new Intent();
			broadcstNewMessage.setAction(SYSTEM_STATUS_CHANGED_BROADCAST);
			weakContext.get().sendBroadcast(broadcstNewMessage);
			if (refreshManager != null) {
				refreshManager.onSystemRefresh(SYSTEM_STATUS_CHANGED_BROADCAST);
			}
			// send alarm in case the system is in alarm state
			if (systemStatusCode == SystemStatusCode.ALARM) {
				Intent broadcastMessage = new Intent();
				broadcastMessage.setAction(ALARM_ACTIVATED_BROADCAST);
				weakContext.get().sendBroadcast(broadcastMessage);
			}
			// propagate detectors update
			broadcstNewMessage = new Intent();
			broadcstNewMessage.setAction(DETECTORS_STATUS_CHANGED_BROADCAST);
			weakContext.get().sendBroadcast(broadcstNewMessage);
			if (refreshManager != null) {
				refreshManager.onSystemRefresh(DETECTORS_STATUS_CHANGED_BROADCAST);
			}
		} else {
			setArrayZones(new ArrayList<>());
			setArrayPartitions(new ArrayList<>());
			setArrayUtilityOutput(new ArrayList<>());
			setArrayDevCollection(new ArrayList<>());
			setArrayUsers(new ArrayList<>());
		}
	}

	/**
	 * Null states are ignored so the last real state survives empty responses.
	 */
	private void saveLastKnownCPState(ControlPanelState newState) {
		if (newState == null) {
			return;
		}
		lastKnownCpState = newState;
	}

	/**
	 * The callback runs on the main thread: through runOnUiThread when the stored context is an
	 * Activity, otherwise posted to a main Looper handler. getInstance initializes with the
	 * application context, so in that case the handler path is taken.
	 */
	public void setSystemStateAfterSetRequests(ControlPanelState state, Runnable uiCallback) {
		setControlPanelState(state);

		if (uiCallback != null) {
			if (weakContext.get() instanceof Activity) {
				((Activity) weakContext.get()).runOnUiThread(uiCallback);
			} else {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(uiCallback);
			}
		}
	}

	/**
	 * Used for site detail refreshes: stores the details, applies the same camera filter and panel
	 * id as the load methods, and runs the unified design download on a background task that holds
	 * the activity weakly and stops if it is gone.
	 */
	public void setSiteStateAfterGetSiteState(SiteGetDetails getDetails) {
        setSiteDetails(getDetails);
        ArrayList<IpCamera> cameras = getDetails.getIpCameras();
        if (cameras == null)
            cameras = new ArrayList<>();
        ArrayList<IpCamera> actualCameras = new ArrayList<>();
        int sizeCameras = cameras.size();
        for (int i = 0; i < sizeCameras; i++) {
            IpCamera tempCamera = cameras.get(i);
            int type = tempCamera.getType();
            if (type == 20 || type == 19 || type == 21 || type == 22) {
                actualCameras.add(tempCamera);
            }
        }
        setArrayIpCameras(actualCameras);

        // control panel
        if (getDetails.getControlPanel() != null) {
            RGUser.getInstance().setPanelID(getDetails.getControlPanel().getCpid());
        }

		Activity activity = ConstantsRisco.getActivity();
		if (isUnifiedDesign() && activity != null) {
			final ArrayList<UnifiedDesign> arrayUnifiedDesign = getDetails.getUnifiedDesign();
			final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
			ICAPI.executeAsync(new Runnable() {
				@Override
				public void run() {
					Activity localActivity = weakActivity.get();
					if (localActivity == null) {
						return;
					}
					new UnifiedDesignFileDownloader(localActivity).updateUnifiedFiles(arrayUnifiedDesign);
				}
			});
		}
	}

	public void updatePINCodeEnterTime() {
		lastPinCodeEnterTime = new Date();
	}
	
	public void resetPINCodeEnterTime() {
		lastPinCodeEnterTime = null;
	}
	
	/**
	 * Checks if there needed to prompt the user for PIN code
	 * 
	 * @return true if PIN code should be prompted
	 */
	public boolean shouldEnterPinCode() {
		// if panel does not require pin
		if (site != null && site.isRequirePin() == false) {
			// A site known not to require a PIN never prompts; with no site loaded the check goes
			// on. Otherwise it prompts when no PIN was entered yet or at least 5 whole minutes
			// have passed. The conversion truncates, so 4 minutes 59 seconds gives 4 and no
			// prompt, while 5:00 prompts. abs makes a clock moved backwards count as elapsed time
			// too.
			return false;
		}
		if (lastPinCodeEnterTime == null) {
			return true;
		}
		long timeDiff = Math.abs(new Date().getTime() - lastPinCodeEnterTime.getTime());
		long timeDiffInMinutes = TimeUnit.MINUTES.convert(timeDiff, TimeUnit.MILLISECONDS);
		return (timeDiffInMinutes >= MINUTES_BETWEEN_PIN_CODE_ENTER);
	}

	/**
	 * Adds a list of event log records to the existing list
	 * 
	 * @param events the events to add
	 * @param total the total number of records
	 * @param isMessages true if messages
	 */
	public void addEventLogRecords(ArrayList<ControlPanelEvent> events, int total, boolean isMessages) {
		// Events already present by equals are skipped, so overlapping pages do not duplicate, and
		// the list is then sorted newest first by log time. For a non-message page the flag stops
		// paging once the list holds at least total entries: with total 250 and pages of 100, 100
		// and 50, the size reaches 250 and the flag turns false. Any exception is swallowed
		// without a broadcast, and a vanished context also skips it.
		if (events == null)
			return;
		try {
			if (arrayEvents == null) {
				arrayEvents = new ArrayList<>();
			}
			int size = events.size();
			for (int i = 0; i < size; i++) {
				ControlPanelEvent event = events.get(i);
				if (arrayEvents.contains(event) == false) {
					if (isMessages && i < arrayEvents.size()) {
						arrayEvents.add(i, event);
					} else {
						arrayEvents.add(event);
					}
				}
			}
			Collections.sort(arrayEvents, (lhs, rhs) -> rhs.getLogTime().compareTo(lhs.getLogTime()));
			if (arrayEvents.size() >= total && !isMessages) {
				hasMoreLogRecordsOnServer = false;
			}
			final Intent broadcastMessage = new Intent();
			broadcastMessage.setAction(EVENT_LOG_BROADCAST);
			Context context = weakContext.get();
			if (context == null) {
				return;
			}
			context.sendBroadcast(broadcastMessage);
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the zone with the specified id
	 * 
	 * @param zoneId the zone id
	 * @return <b>Zone</b> the zone
	 */
	public Zone getZone(int zoneId) {
		// Linear search by zone id; returns null when there are no zones or none matches.
		if (arrayZones != null) {
			for (Zone zone : arrayZones) {
				if (zone.getZoneID() == zoneId) {
					return zone;
				}
			}
		}
		return null;
	}

	public boolean shouldAllowDetectorsBypass(String partAssocCSV) {
		// With no partition list the system status decides, and bypass is refused in ALARM, ARMED,
		// PARTIAL_ARMED and PERIMETER_ARM. Otherwise one listed partition that allows it is
		// enough: for "1,3" with partition 1 fully armed and partition 3 disarmed, the result is
		// true. Entries must be bare integers, since " 3" makes parseInt throw
		// NumberFormatException.
		if (TextUtils.isEmpty(partAssocCSV)) {
			return systemStatusCode != SystemStatusCode.ALARM && systemStatusCode != SystemStatusCode.ARMED
					&& systemStatusCode != SystemStatusCode.PARTIAL_ARMED && systemStatusCode != SystemStatusCode.PERIMETER_ARM;
		}
		String[] partAssocCSVArr = partAssocCSV.split(",");
		for (String str : partAssocCSVArr) {
			if (shouldAllowBypassForZoneInPartition(Integer.parseInt(str))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An id not found in arrayPartitions falls back to the system status check; a known partition
	 * refuses bypass when its armed state is 2 or 3 or its alarm state is 1 or 2.
	 */
	private boolean shouldAllowBypassForZoneInPartition(int partitionId) {
		// get partition
		Partition partition = null;
		if (arrayPartitions != null) {
			for (Partition part : arrayPartitions) {
				if (part.getId() == partitionId) {
					partition = part;
					break;
				}
			}
		}
		if (partition == null) {
			if (systemStatusCode == SystemStatusCode.ALARM || systemStatusCode == SystemStatusCode.ARMED
					|| systemStatusCode == SystemStatusCode.PARTIAL_ARMED || systemStatusCode == SystemStatusCode.PERIMETER_ARM) {
				return false;
			}
		} else if (partition.getArmedState() == 3
				|| partition.getArmedState() == 2 || (partition.getAlarmState() == 1)
				|| (partition.getAlarmState() == 2)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the specified zone is in partition
	 * 
	 * @param zone the zone to check
	 * @param partId the partition id
	 * @return true if in the partition
	 */
	public boolean isZoneInPartition(Zone zone, int partId) {
		// Matches the id as a whole token of the zone's comma separated list: "1,12" contains 12
		// but not 2, and a token with a space such as " 2" does not match 2.
		String strZone = String.valueOf(partId);
		String[] arrayStr = zone.getPartAssocCSV().split(",");
		return (Arrays.asList(arrayStr).contains(strZone));
	}

	public boolean isCameraInPartition(IpCamera camera, int partId) {
		if (camera == null || camera.getPartitions() == null) {
			return false;
		}
		for (int j = 0, size = camera.getPartitions().length; j < size; j++) {
			if (camera.getPartitions()[j] == partId) {
				return true;
			}
		}
		return false;
	}

    /**
     * Collects open zones, meaning status 1 and type other than 0, in every partition not ready
     * for partial arm. A zone in two such partitions is added twice. When getArrayPartitions
     * returns null, every open zone is returned instead.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartial() {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }
        ArrayList<Partition> tempList = getArrayPartitions();
        if (tempList != null) {
            for (Partition partition : tempList) {
                if (isPartitionReadyPartialArm(partition))
                    continue;
                // we are interested only in partition which is not ready
                Zone zone;
                for (int i = 0, size = arrayZones.size(); i < size; i++) {
                    zone = arrayZones.get(i);
                    if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                        if (isZoneInPartition(zone, partition.getId())) {
                            returnList.add(zone);
                        }
                    }
                }
            }
        } else {
            returnList = getAllOpenZonesForPartition(-1);
            if (returnList == null) {
                returnList = new ArrayList<>();
            }
        }
        return returnList;
    }

    /**
     * With a partition id only that partition is checked, and only if it has groups and is not
     * ready; with -1 every such partition is scanned. Partitions without groups add nothing,
     * unlike the method above.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartialInGroups(int partitionId) {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }

        if (partitionId != -1) {
            Partition groupPart = getPartition(partitionId);
            // check if partition supports groups
            if (groupPart.getGroups() != null && groupPart.getGroups().size() > 0 && !isPartitionReadyPartialArm(groupPart)) {
                returnList = getAllOpenZonesForPartitionNotReadyForPartial(partitionId);
                if (returnList == null) {
                    returnList = new ArrayList<>();
                }
            }
            return returnList;
        }

        ArrayList<Partition> tempList = getArrayPartitions();
        if (tempList != null) {
            for (Partition partition : tempList) {
                if (partition.getGroups() != null && partition.getGroups().size() > 0 && !isPartitionReadyPartialArm(partition)) {
                    // we are interested only in partition which is not ready
                    Zone zone;
                    for (int i = 0, size = arrayZones.size(); i < size; i++) {
                        zone = arrayZones.get(i);
                        if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                            if (isZoneInPartition(zone, partition.getId())) {
                                returnList.add(zone);
                            }
                        }
                    }
                }
            }
        } else {
            returnList = getAllOpenZonesForPartition(-1);
            if (returnList == null) {
                returnList = new ArrayList<>();
            }
        }
        return returnList;
    }

    /**
     * Same filter limited to one partition id. An unknown id gives an empty list, and a ready
     * partition is skipped by the continue.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForPartial(int partitionId) {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }
        ArrayList<Partition> tempList = getArrayPartitions();
        if (tempList != null) {
            for (Partition partition : tempList) {
                // we are interested only in partition which is not ready
                if (partition.getId() == partitionId) {
                    if (isPartitionReadyPartialArm(partition))
                        continue;

                    for (int i = 0, size = arrayZones.size(); i < size; i++) {
                        Zone zone = arrayZones.get(i);
                        if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                            if (isZoneInPartition(zone, partition.getId())) {
                                returnList.add(zone);
                            }
                        }
                    }
                }
            }
        } else {
            returnList = getAllOpenZonesForPartition(-1);
            if (returnList == null) {
                returnList = new ArrayList<>();
            }
        }
        return returnList;
    }

    /**
     * Like the partial version, but a partition counts as not ready unless its ready state is
     * exactly 2, so a partition at ready state 1 is included here and excluded for partial arm.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForFullArm() {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }
        ArrayList<Partition> tempList = getArrayPartitions();
        if (tempList != null) {
            for (Partition partition : tempList) {
                if (isPartitionReadyFullArm(partition))
                    continue;
                // we are interested only in partition which is not ready
                for (int i = 0, size = arrayZones.size(); i < size; i++) {
                    Zone zone = arrayZones.get(i);
                    if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                        if (isZoneInPartition(zone, partition.getId())) {
                            returnList.add(zone);
                        }
                    }
                }
            }
        } else {
            returnList = getAllOpenZonesForPartition(-1);
            if (returnList == null) {
                returnList = new ArrayList<>();
            }
        }
        return returnList;
    }

    /**
     * Single partition version of the full arm check; an unknown or fully ready partition gives an
     * empty list.
     */
    public ArrayList<Zone> getAllOpenZonesForPartitionNotReadyForFullArm(int partitionId) {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }
        ArrayList<Partition> tempList = getArrayPartitions();
        if (tempList != null) {
            for (Partition partition : tempList) {
                // we are interested only in partition which is not ready
                if (partition.getId() == partitionId) {
                    if (isPartitionReadyFullArm(partition))
                        continue;

                    for (int i = 0, size = arrayZones.size(); i < size; i++) {
                        Zone zone = arrayZones.get(i);
                        if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                            if (isZoneInPartition(zone, partition.getId())) {
                                returnList.add(zone);
                            }
                        }
                    }
                }
            }
        } else {
            returnList = getAllOpenZonesForPartition(-1);
            if (returnList == null) {
                returnList = new ArrayList<>();
            }
        }
        return returnList;
    }

    /**
     * Base open zone query, where -1 means every zone regardless of partition; the other open zone
     * methods fall back to it.
     */
    public ArrayList<Zone> getAllOpenZonesForPartition(int partitionId) {
        ArrayList<Zone> returnList = new ArrayList<>();
        if (arrayZones == null || arrayZones.size() == 0) {
            return returnList;
        }
        for (int i = 0, size = arrayZones.size(); i < size; i++) {
            Zone zone = arrayZones.get(i);
            if (zone.getStatus() == 1 && zone.getZoneType() != 0) {
                if (partitionId == -1 || isZoneInPartition(zone, partitionId)) {
                    returnList.add(zone);
                }
            }
        }
        return returnList;
    }

    /**
     * Status 2 marks a bypassed zone; any negative partition id checks all zones.
     */
    public boolean getHasBypassedZone(int partitionId) {
        if (arrayZones == null) {
            return false;
        }
        for (int i = 0, size = arrayZones.size(); i < size; i++) {
            Zone zone = arrayZones.get(i);
            if (zone.getStatus() == 2) {
                if (partitionId < 0 || isZoneInPartition(zone, partitionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSystemReady(SecurityElementLayout.SecurityElementStatus status) {
        return isSystemReady(-1, status);
    }

    public boolean isSystemReady() {
        return isSystemReady(-1);
    }

    public boolean isSystemReady(int partitionId) {
        return isSystemReady(partitionId, SecurityElementLayout.SecurityElementStatus.ARMED);
    }

    public boolean isSystemReady(int partitionId, SecurityElementLayout.SecurityElementStatus status) {
        // A plain flag holder; nothing here shares it with other threads.
        AtomicBoolean ready = new AtomicBoolean(true);
        // Rule: for ARMED a partition needs ready state 2, for any other status only ready state 0
        // fails. With -1 every partition must pass and the loop stops at the first failure; with
        // an id only that partition counts, and an unknown id gives true. Without partitions the
        // answer is whether the status code is other than NOT_READY. Example: partitions at ready
        // states 2 and 1 are ready for partial but not for full arm.
        if (arrayPartitions == null || arrayPartitions.size() <= 0) {
            ready.set(!(systemStatusCode == SystemStatusCode.NOT_READY));
        } else {
            for (int i = 0, size = arrayPartitions.size(); i < size; i++) {
                Partition partition;
                if (partitionId == -1) {
                    partition = arrayPartitions.get(i);
                    int readState = partition.getReadyState();
                    if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                        if (readState != 2) {
                            ready.set(false);
                            break;
                        }
                    } else if (readState == 0) {
                        ready.set(false);
                        break;
                    }
                } else {
                    // the single partition for check
                    partition = arrayPartitions.get(i);
                    if (partition.getId() == partitionId) {
                        int readState = partition.getReadyState();
                        if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                            if (readState != 2) ready.set(false);
                        } else if (readState == 0) ready.set(false);
                    }
                }
            }
        }
        return ready.get();
    }

    public List<MoreInfoData> systemReadyMoreInfoMsg(SecurityElementLayout.SecurityElementStatus status, int typeArm) {
        // Keeps perimeterIsPartial false, so a full arm request is checked with the full arm rule.
        return systemReadyMoreInfoMsg(status, typeArm, false);
    }

    public List<MoreInfoData> systemReadyMoreInfoMsg(SecurityElementLayout.SecurityElementStatus status, int typeArm, boolean perimeterIsPartial) {
        // Collects arm failure reasons for every partition. When perimeterIsPartial is set, a full
        // arm request is checked with the partial rule, so only partitions at ready state 0
        // report. An empty list comes back when the context is gone or there are no partitions;
        // newStatus ends as the status actually checked.
        newStatus = status;
        List<MoreInfoData> list = new ArrayList<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }

        // when perimeter counts as partial, a full arm request is checked as partial
        if (perimeterIsPartial && status == SecurityElementLayout.SecurityElementStatus.ARMED) {
            status = SecurityElementLayout.SecurityElementStatus.PARTIAL;
        }

        if (arrayPartitions == null || arrayPartitions.isEmpty()) {
            return list;
        }

        newStatus = status;
        for (Partition tempPartition : arrayPartitions) {
            processPartition(tempPartition, list, status, typeArm, perimeterIsPartial);
        }
        return list;
    }

    /**
     * Reasons for one partition, always with typeArm 1; an unknown id gives an empty list.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsg(int partitionID, SecurityElementLayout.SecurityElementStatus type) {
        newStatus = type;
        List<MoreInfoData> list = new ArrayList<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }
        if (arrayPartitions == null || arrayPartitions.isEmpty()) {
            System.out.println("PG: Partition not found");
            return list;
        }
        // search partition that we want to arm.
        for (Partition tempPartition : arrayPartitions) {
            if (tempPartition.getId() == partitionID) {
                processPartition(tempPartition, list, type, 1);
                break;
            }
        }
        return list;
    }

    public List<MoreInfoData> systemReadyMoreInfoMsgGrp(int partitionID, SecurityElementLayout.SecurityElementStatus type) {
        // Group version: newStatus keeps the requested type, but a full arm request is then
        // checked with the partial rule, so only a partition at ready state 0 reports.
        newStatus = type;
        List<MoreInfoData> list = new ArrayList<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }
        if (type == SecurityElementLayout.SecurityElementStatus.ARMED) {
            type = SecurityElementLayout.SecurityElementStatus.PARTIAL;
        }
        if (arrayPartitions == null || arrayPartitions.isEmpty()) {
            System.out.println("PG: Partition not found");
            return list;
        }
        // search partition that we want to arm.
        for (Partition tempPartition : arrayPartitions) {
            if (tempPartition.getId() == partitionID) {
                processPartition(tempPartition, list, type, 1);
                break;
            }
        }
        return list;
    }

    /**
     * With an id, checks that partition; with -1, every partition holding the group. Only
     * partitions at ready state 0 that have at least one group in state 1 report reasons.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsgFoGroup(int partitionID, int groupID, SecurityElementLayout.SecurityElementStatus type) {
        newStatus = type;
        List<MoreInfoData> list = new ArrayList<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }
        List<Partition> parList;
        if (partitionID != -1) {
            parList = new ArrayList<>();
            parList.add(getPartition(partitionID));
        } else {
            parList = getPartitionForGroup(groupID);
        }
        if (parList != null) {
            for (Partition partition : parList) {
                if (partition.getReadyState() == 0) {
                    boolean isAllRdy = true;
                    for (Group groups : partition.getGroups()) {
                        if (groups.getState() == 1) {
                            isAllRdy = false;
                            break;
                        }
                    }
                    if (!isAllRdy) {
                        processPartition(partition, list, type, 1);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Reports each partition in which the given group is in state 1; partitions without groups are
     * skipped.
     */
    public List<MoreInfoData> systemReadyMoreInfoMsgForGlobal(int groupID, SecurityElementLayout.SecurityElementStatus type) {
        newStatus = type;
        List<MoreInfoData> list = new ArrayList<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }
        if (arrayPartitions == null || arrayPartitions.isEmpty()) {
            System.out.println("PG: Partition not found");
            return list;
        }
        for (Partition tempPartition : arrayPartitions) {
            List<Group> groupsArm = tempPartition.getGroups();
            if (groupsArm == null || groupsArm.isEmpty()) {
                continue;
            }

            for (Group group : groupsArm) {
                if (group.getId() == groupID) {
                    if (group.getState() == 1) {
                        processPartition(tempPartition, list, type, 1);
                        break;
                    }
                }
            }
        }
        return list;
    }

    public void processPartition(Partition tempPartition, List<MoreInfoData> list, SecurityElementLayout.SecurityElementStatus type, int typeArm) {
        // Public entry with perimeterIsPartial false.
        processPartition(tempPartition, list, type, typeArm, false);
    }

    private void processPartition(Partition tempPartition, List<MoreInfoData> list, SecurityElementLayout.SecurityElementStatus type, int typeArm, boolean perimeterIsPartial) {
        // Zones are cloned before sorting by name so arrayZones keeps its order. A ready partition
        // adds nothing. Each reason source maps to one MoreInfoData, reused from the list when
        // present, so repeated calls merge into it. Each reason text maps to the partition names
        // it occurs in: the same reason in partitions named Home and Garage ends as "Home,
        // Garage". The name check is a substring test, so a name contained in one already listed
        // is not added again.
        List<Zone> copyAllZone = new ArrayList<>();
        if (arrayZones != null && !arrayZones.isEmpty()) {
            for (Zone z : arrayZones) {
                copyAllZone.add((Zone) z.clone());
            }
            Collections.sort(copyAllZone, new Comparator<Zone>() {
                @Override
                public int compare(Zone lhs, Zone rhs) {
                    if (lhs == null || rhs == null || lhs.getZoneName() == null || rhs.getZoneName() == null) {
                        return 0;
                    }
                    return lhs.getZoneName().compareTo(rhs.getZoneName());
                }
            });
        }

        // do this code only if partition is not ready
        boolean isPartitionReady = type == SecurityElementLayout.SecurityElementStatus.ARMED ? isPartitionReadyFullArm(tempPartition) : isPartitionReadyPartialArm(tempPartition);
        if (isPartitionReady) {
            return;
        }

        String partitionName = getPartitionName(tempPartition.getId());

        List<ArmFailReason> reasons = tempPartition.getLastArmFailReasons();
        if (reasons != null && !reasons.isEmpty()) { // iterate all source
            for (ArmFailReason reason : reasons) {
                ArmFailSource source = reason.getSource();
                MoreInfoData moreInfoData = MoreInfoData.find(list, source);
                if (moreInfoData == null) {
                    moreInfoData = new MoreInfoData();
                }
                moreInfoData.setSource(source);
                List<ArmFailReasonCode> reasonCodes = reason.getReasonCodes();
                if (reasonCodes != null && !reasonCodes.isEmpty()) {
                    for (ArmFailReasonCode reasonCode : reasonCodes) {
                        String reasonDescription;
                        // Sensor reasons append the name of the zone whose id equals the reason
                        // id, or nothing if none matches; partition reasons append the partition
                        // name; other sources use the code name alone.
                        if (source == ArmFailSource.Sensor) {
                            // find zoneName
                            String zoneName = "";
                            if (!copyAllZone.isEmpty()) {
                                for (Zone zone : copyAllZone) {
                                    if (zone.getZoneID() == reason.getId()) {
                                        zoneName = zone.getZoneName();
                                        break;
                                    }
                                }
                            }
                            reasonDescription = reasonCode.getName() + " " + zoneName;

                        } else if (source == ArmFailSource.Partition) {

                            reasonDescription = reasonCode.getName() + " " + partitionName;

                        } else {
                            reasonDescription = reasonCode.getName();
                        }
                        String oldValue = moreInfoData.getReasons().get(reasonDescription);
                        if (oldValue == null) {
                            moreInfoData.getReasons().put(reasonDescription, partitionName);
                        } else {
                            if (!oldValue.contains(partitionName)) {
                                oldValue = oldValue + ", " + partitionName;
                            }
                            moreInfoData.getReasons().put(reasonDescription, oldValue);
                        }
                    }
                    if (!moreInfoData.getDescription().contains(partitionName)) {
                        moreInfoData.getDescription().add(partitionName);
                    }
                }
                // Added once only; a MoreInfoData found by find is already in the list.
                if (!list.contains(moreInfoData)) {
                    list.add(moreInfoData);
                }
            }
        }
    }

    public Map<String, Map<ArmFailSource, Set<String>>> systemReadyMoreInfoMessage() {
        // Groups reason code names by source across all partitions at ready state 0, and puts the
        // whole map under one key, the string form of the partition name list such as "[Home,
        // Garage]". Sets drop repeated codes. An empty map comes back when the context is gone;
        // with no partitions the map holds "[]" mapped to an empty reason map.
        Map<String, Map<ArmFailSource, Set<String>>> list = new HashMap<>();
        Map<ArmFailSource, Set<String>> failReasons = new HashMap<>();
        Context context = weakContext.get();
        List<String> partitionNamesList = new ArrayList<>();
        if (context == null) {
            return list;
        }
        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            for (Partition tempPartition : arrayPartitions) {
                if (!isPartitionReady(tempPartition)) {
                    String partitionName = getPartitionName(tempPartition.getId());

                    List<ArmFailReason> reasons = tempPartition.getLastArmFailReasons();
                    if (reasons != null && !reasons.isEmpty()) {
                        for (ArmFailReason reason : reasons) {

                            Set<String> reasonCodes = failReasons.get(reason.getSource());
                            if (reasonCodes == null) reasonCodes = new HashSet<>();
                            for (ArmFailReasonCode reasonCode : reason.getReasonCodes()) {
                                // find zoneName
                                String zoneName = "";
                                for (Zone zone : arrayZones) {
                                    if (zone.getZoneID() == reason.getId()) {
                                        zoneName = zone.getZoneName();
                                        break;
                                    }
                                }
                                reasonCodes.add(reasonCode.name());
                            }
                            failReasons.put(reason.getSource(), reasonCodes);
                            if (!partitionNamesList.contains(partitionName)) {
                                partitionNamesList.add(partitionName);
                            }
                        }
                    }
                }
            }
        }

        list.put(partitionNamesList.toString(), failReasons);

        return list;
    }

    public Map<String, Map<ArmFailSource, Set<String>>> systemReadyMoreInfoMessage(int partitionID) {
        // Single partition version stored under "PartitionMessage"; each entry is the code name
        // followed directly by the matching zone name with no separator. A ready or unknown
        // partition leaves an empty reason map under that key.
        Map<String, Map<ArmFailSource, Set<String>>> list = new HashMap<>();
        Map<ArmFailSource, Set<String>> failReasons = new HashMap<>();
        Context context = weakContext.get();
        if (context == null) {
            return list;
        }
        if (arrayPartitions != null && !arrayPartitions.isEmpty()) {
            // search partition that we want to arm.
            for (Partition tempPartition : arrayPartitions) {
                if (tempPartition.getId() == partitionID) {
                    if (isPartitionReady(tempPartition)) {
                        break;
                    }

                    String partitionName = getPartitionName(tempPartition.getId());

                    List<ArmFailReason> reasons = tempPartition.getLastArmFailReasons();
                    if (reasons != null && !reasons.isEmpty()) {
                        for (ArmFailReason reason : reasons) {
                            Set<String> reasonCodes = failReasons.get(reason.getSource());
                            if (reasonCodes == null) {
                                reasonCodes = new HashSet<>();
                            }
                            for (ArmFailReasonCode reasonCode : reason.getReasonCodes()) {
                                // find zoneName
                                String zoneName = "";
                                for (Zone zone : arrayZones) {
                                    if (zone.getZoneID() == reason.getId()) {
                                        zoneName = zone.getZoneName();
                                        break;
                                    }
                                }
                                reasonCodes.add(reasonCode.name() + zoneName);
                            }
                            failReasons.put(reason.getSource(), reasonCodes);
                        }
                    }
                    break;
                }
            }
        }

        list.put("PartitionMessage", failReasons);

        return list;
    }

    public String isSystemReadyMessage() {
        // One line per partition at ready state 0, made of its name and the not-ready text;
        // without partitions, one general line when the code is NOT_READY, else "". A partition
        // with no name entry shows as "null", since StringBuilder appends null that way.
        Context context = weakContext.get();
        if (context == null) {
            return "";
        }
        StringBuilder message = new StringBuilder();
        // the partition for check
        if (arrayPartitions == null || arrayPartitions.size() <= 0) {
            if (systemStatusCode != SystemStatusCode.NOT_READY) {
                return message.toString();
            } else {
                message.append(context.getString(R.string.system_is_not_ready)).append("\n");
            }
        } else {
            for (int i = 0, size = arrayPartitions.size(); i < size; i++) {
                // the single partition for check
                Partition partition = arrayPartitions.get(i);
                if (isPartitionReady(partition)) continue;
                message.append(getPartitionName(partition.getId())).append(" ")
                        .append(context.getString(R.string.not_ready));
                message.append("\n");
            }
        }
        return message.toString();
    }

    public String isGroupsReadyMessage(int partitionID) {
        // -1 takes the merged global group list, otherwise the partition's groups. A null list,
        // which happens only with no partitions, adds the general message; each group in state 1
        // adds a line with the group text, its letter and the not-ready text.
        Context context = weakContext.get();
        if (context == null) {
            return "";
        }
        StringBuilder message = new StringBuilder();
        ArrayList<Group> arrayGroup;
        if (partitionID == -1) {
            arrayGroup = RGSystem.getInstance().getGlobalGroups();
        } else {
            arrayGroup = RGSystem.getInstance().getGroupsForPartition(partitionID);
        }
        if (arrayGroup == null) {
            message.append(context.getString(R.string.system_not_ready_general_message));
        }
        RGSystem system = RGSystem.getInstance();
        if (arrayGroup != null) {
            for (Group group : arrayGroup) {
                if (group.getState() != 1) {
                    continue;
                }
                message.append(context.getString(R.string.group)).append(" ").append(system.getGroupName(group.getId()));
                message.append(" ").append(context.getString(R.string.not_ready));
                message.append("\n");
            }
        }
        return message.toString();
    }

    public boolean isPartitionReady(Partition partition) {
        // Null counts as ready and only ready state 0 fails, the same rule as
        // isPartitionReadyPartialArm.
        AtomicBoolean allGroupsReady = new AtomicBoolean(true);
        // the single partition for check
        if (partition == null) {
            return true;
        }
        int readState = partition.getReadyState();
        if (readState == 0) {
            allGroupsReady.set(false);
        }
        return allGroupsReady.get();
    }

    public boolean isPartitionReadyFullArm(Partition partition) {
        // Full arm needs ready state exactly 2; null counts as ready.
        AtomicBoolean allGroupsReady = new AtomicBoolean(true);
        // the single partition for check
        if (partition == null) {
            return true;
        }
        int readState = partition.getReadyState();

        if (readState != 2) {
            allGroupsReady.set(false);
        }
        return allGroupsReady.get();
    }

    public boolean isPartitionReadyPartialArm(Partition partition) {
        AtomicBoolean allGroupsReady = new AtomicBoolean(true);
        // the single partition for check
        if (partition == null) {
            return true;
        }
        int readState = partition.getReadyState();
        if (readState == 0) {
            allGroupsReady.set(false);
        }
        return allGroupsReady.get();
    }

    /**
     * Partition names come from the device collection of dev type 21, matched by device number,
     * not from the Partition objects; offline this reads the last known state's collection.
     * Returns null when nothing matches.
     */
    public String getPartitionName(int partitionId) {

        List<DevCollection> partitions = getArrayDevCollection();
        if (partitions != null) {
            for (int i = 0, size = partitions.size(); i < size; i++) {
                DevCollection devCollection = partitions.get(i);
                if (devCollection.getDevType() == 21) {
                    int devCollectionSize = devCollection.getDevList() != null ? devCollection.getDevList().size() : 0;
                    for (int j = 0; j < devCollectionSize; j++) {
                        Dev dev = devCollection.getDevList().get(j);
                        if (dev.getNum() == partitionId) {
                            return dev.getDesc();
                        }
                    }
                }
            }
        }
        return null;
    }

    public Partition getPartition(int idPartition) {
        Partition partition = null;
        if (arrayPartitions != null) {
            for (int i = 0, size = arrayPartitions.size(); i < size; i++) {
                Partition part = arrayPartitions.get(i);
                if (part.getId() == idPartition) {
                    partition = part;
                    break;
                }
            }
        }
        return partition;
    }

    /**
     * Returns null, not an empty list, when no partition holds the group; each partition is added
     * at most once.
     */
    public ArrayList<Partition> getPartitionForGroup(int groupID) {
        ArrayList<Partition> list = null;

        if (arrayPartitions != null) {
            for (int i = 0, size = arrayPartitions.size(); i < size; i++) {
                Partition part = arrayPartitions.get(i);

                ArrayList<Group> tmpGroups = getGroupsForPartition(part.getId());
                for (Group gp : tmpGroups) {
                    if (gp.getId() == groupID) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(part);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * With a partition id, returns that partition's open zones, never null. With -1, collects open
     * zones from the group's partitions at ready state 0, skipping zone ids already added; returns
     * null when the group is found nowhere or no zone qualifies.
     */
    public ArrayList<Zone> getAllOpenZones(int partitionId, int groupID) {
        ArrayList<Zone> returnList = null;
        if (partitionId != -1) {
            returnList = getAllOpenZonesForPartition(partitionId);
        } else {
            List<Partition> arrP = getPartitionForGroup(groupID);
            if (arrP == null) {
                return returnList;
            }
            for (Partition partition : arrP) {
                if (partition.getReadyState() != 0) {
                    continue;
                }
                ArrayList<Zone> part = getAllOpenZonesForPartition(partition.getId());
                if (part != null && part.size() > 0) {
                    if (returnList == null) {
                        returnList = new ArrayList<>();
                    }
                    for (Zone z : part) {
                        boolean isOk = false;
                        for (Zone midZone : returnList) {
                            if (midZone.getZoneID() == z.getZoneID()) {
                                isOk = true;
                                break;
                            }
                        }
                        if (!isOk) {
                            returnList.add(z);
                        }
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * -1 checks the group across all partitions. Otherwise the group is not ready only if its
     * state in this partition is 1, and a group missing from the partition counts as ready.
     */
    public boolean isGroupStateReady(int partitionId, int groupID) {
        if (partitionId == -1) {
            return isGlobalGroupStateReady(groupID);
        }
        boolean isReady = true;
        // list of all groups in partition
        ArrayList<Group> existingGroups = RGSystem.getInstance().getGroupsForPartition(partitionId);
        // get the status of current group
        for (Group g : existingGroups) {
            if (g.getId() == groupID) {
                // Extract the status of group
                if (g.getState() == 1) {
                    // Group is not ready
                    isReady = false;
                    break;
                }
            }
        }
        return isReady;
    }

    public ArrayList<Group> getGroupsForPartition(int partId) {
        // Each returned group is stamped with its partition id through setPartId on the objects
        // returned by getGroups; an unknown id gives an empty list.
        ArrayList<Group> retList = new ArrayList<>();
        if (arrayPartitions != null) {
            for (Partition part : arrayPartitions) {
                // we found the partition which has groups
                if (part.getId() == partId && part.getGroups() != null) {
                    for (int index = 0; index < part.getGroups().size(); index++) {
                        Group gr = part.getGroups().get(index);
                        gr.setPartId(part.getId());
                        retList.add(gr);
                    }
                    break;
                }
            }
        }
        return retList;
    }

    /**
     * Uses the partition id kept in the merged global list, which is the first partition found
     * holding the group; -1 when absent.
     */
    public int getPartitionIdByGroup(int groupId) {
        ArrayList<Group> arrayGroups = getGlobalGroups();
        if (arrayGroups != null && !arrayGroups.isEmpty()) {
            for (Group group : arrayGroups) {
                if (group.getId() == groupId) {
                    return group.getPartId();
                }
            }
        }
        return -1;
    }

    public ArrayList<Group> getGlobalGroups() {
        // Merges groups across partitions into one entry per id, keeping the first partition id
        // seen. Each entry gets state 3 when armed everywhere it counts, else 2 when ready in
        // every partition, else 1, and the list is sorted by id ascending. Returns null without
        // partitions. Example: group 0 in state 2 in one partition and state 1 in another becomes
        // state 1.
        if (arrayPartitions == null || arrayPartitions.size() == 0) {
            return null;
        }
        ArrayList<Group> retList = new ArrayList<>();
        // loop all available partition which exist in
        // system
        for (Partition p : arrayPartitions) {
            if (p.getGroups() == null) {
                continue;
            }
            for (int index = 0; index < p.getGroups().size(); index++) {
                Group curActiveG = p.getGroups().get(index);
                // lets check if the group is inside ret list
                boolean isContains = false;
                for (Group gr : retList) {
                    if (curActiveG.getId() == gr.getId()) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    Group gTmp = new Group();
                    gTmp.setId(curActiveG.getId());
                    gTmp.setPartId(p.getId());
                    if (isGlobalGroupStateArmed(curActiveG.getId())) {
                        gTmp.setState(3);
                    } else if (isGlobalGroupStateReady(curActiveG.getId())) {
                        gTmp.setState(2);
                    } else {
                        gTmp.setState(1);
                    }
                    retList.add(gTmp);
                }
            }
        }
        Collections.sort(retList, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                if (lhs.getId() > rhs.getId()) {
                    return 1;
                } else if (lhs.getId() < rhs.getId()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return retList;
    }

    public boolean isGlobalGroupStateReady(int groupID) {
        // A group absent from every partition counts as ready; arrayPartitions must be non-null
        // when this runs.
        boolean retFlag = true;
        for (Partition p : arrayPartitions) {
            if (p.getGroups() == null) {
                continue;
            }
            for (int index = 0; index < p.getGroups().size(); index++) {
                Group gr_temp = p.getGroups().get(index);
                if (groupID == gr_temp.getId()) {
                    if (gr_temp.getState() != 2) {
                        // as we know for one partition the group is
                        // not ready.
                        retFlag = false;
                        break;
                    }
                }
            }
        }
        return retFlag;
    }

    private boolean isGlobalGroupStateArmed(int groupID) {
        // Partitions with armed state 3 are skipped, so they never make the group count as not
        // armed; a group found only in such partitions, or nowhere, counts as armed.
        boolean ret = true;
        for (Partition p : arrayPartitions) {
            if (p.getArmedState() == 3) {
                continue;
            }
            if (p.getGroups() == null) {
                continue;
            }
            for (int index = 0; index < p.getGroups().size(); index++) {
                Group gr_temp = p.getGroups().get(index);
                if (groupID == gr_temp.getId()) {
                    if (gr_temp.getState() != 3) {
                        // as we know for one partition the group is
                        // not armed.
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public boolean isSystemSupportGroups() {
        // True as soon as one partition has a non-empty group list.
        if (getArrayPartitions() != null && getArrayPartitions().size() > 0) {
            for (Partition partition : getArrayPartitions()) {
                if (partition.getGroups() != null && partition.getGroups().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attempts to start an auto refresh for the system's status
     */
    public void startAutoStatusRefresh() {
        if (refreshManager == null) {
            refreshManager = SystemRefreshManager.createSystemRefreshForSite(siteDetails);
        }
        // The refresh receives whatever the weak context currently holds, which may be null.
        refreshManager.startAutoStatusRefresh(weakContext.get());
    }

   public void setHomeAutomationRefreshState( boolean shouldBe){
       if (refreshManager != null) {
           refreshManager.setIfHAShouldBeRefreshed(true);
       }
   }

    public void stopAutoStatusRefresh() {
        // Dropping the manager after stopping means the next start or getSystemRefreshManager
        // builds a new one for the siteDetails current at that time.
        if (refreshManager != null) {
            refreshManager.stopAutoStatusRefresh();
            refreshManager = null;
        }
    }

    public boolean isAutoRefreshRunning() {
        return refreshManager != null ? refreshManager.isAutoRefreshRunning() : false;
    }

    public IpCamera getCamera(int id) {
        if (getArrayIpCameras() != null) {
            for (IpCamera ipCamera : getArrayIpCameras()) {
                if (ipCamera.getId() == id) {
                    return ipCamera;
                }
            }
        }
        return null;
    }

    /**
     * @param pendingSiteId the pendingSiteId to set
     */
    public void setPendingSiteId(String pendingSiteId) {
        this.pendingSiteId = pendingSiteId;
    }

    /**
     * This function is called when a message to user is received
     * 
     * @param message1 the message to show to the user
     */
    public void notificationMessageRecived(String message1, String panelId, String priority, String message2SiteId) {
        // Stores the message for later pickup through the pending getters. A missing or
        // non-numeric priority becomes 2: "0" gives 0 and "high" gives 2. The site id is stored
        // either way, but the broadcast goes out only when both message and panel id are non-null.
        this.pendingMessage = message1;
        this.pendingPanel = panelId;
        this.setPendingSiteId(message2SiteId);
        if (priority != null && priority.length() > 0) {
            try {
                pendingEventPriority = Integer.parseInt(priority);
            } catch (Exception e) {
                pendingEventPriority = 2; // default
            }
        } else {
            pendingEventPriority = 2; // default
        }

        if (pendingMessage != null && pendingPanel != null) {
            // broadcast a new message
            Intent broadcstNewMessage = new Intent();
            broadcstNewMessage.setAction(NOTIFICATION_MESSAGE_BROADCAST);
            Context context = weakContext.get();
            context.sendBroadcast(broadcstNewMessage);
        }
    }

    public synchronized ControlPanelEvent getLastAlarmEvent() {
        // Synchronized read; since arrayEvents is sorted newest first, the first match is the
        // latest alarm. Returns null when there is none.
        if (arrayEvents != null) {
            for (ControlPanelEvent event : arrayEvents) {
                if (event.getPriority() == ALARM_EVENT_PRIORITY) {
                    return event;
                }
            }
        }
        return null;
    }

    public void shutdown() {
        // Stops background work without wiping site data: inbox logout, refresh stop, the API
        // executor shut down and restarted, the PIN cleared from memory and storage, and the
        // helper singleton logged out.
        RiscoInboxApi.getInstance().logout();
        stopAutoStatusRefresh();
        ICAPI.executeShutdownNow();
        ICAPI.executeRestart();
        setPinCode(null);

        RiscoDahuaP2PNvr.getInstance().logout();
    }

	public void logout() {
        // logout from inbox
        RiscoInboxApi.getInstance().logout();
		RiscoWhatIsNewFragment.logout();
		//clear the opt out
		RiscoPayNavigation.getNavigation().resetNonOptimal();
        MainScreen.clearTC();

		stopAutoStatusRefresh();
		ICAPI.executeShutdownNow();
		ICAPI.executeRestart();

		// clear subscription listener
		ICAPI.clearSubscriptionListener();

		// first clear cache site (should be before clear site)
		clearCache();
		// clear (after clear cache site)
		cloneDs = new CloneDs();
		ICAPI.cacheClear();
		// clear RGSystem
		setPinCode(null);

		RiscoPay.logout();
		// clear
		site = null;
		RiscoDahuaP2PNvr.getInstance().logout();

		DataStorageManager dataStorageManager = new DataStorageManager(weakContext.get());
		dataStorageManager.deleteCurrentPanelData("doorbells");
		dataStorageManager.deleteCurrentPanelData("peerId");
	}

    public void clearCache() {
        // Any exception from clearDataSite is swallowed, so a failure partway leaves the later
        // fields as they were; the log line prints the stack traces of all threads.
        try {
            clearDataSite();
        } catch (Exception e) {
        }
        Log.d("RGSystem", "Clear cashed called \n" + Thread.getAllStackTraces());
    }

	public void logoutSite() {
		// Only stops refresh and the helper singleton; loaded data stays in place.
		stopAutoStatusRefresh();
		RiscoDahuaP2PNvr.getInstance().logout();
	}

	public void doBackup() {
		// Saves references, not copies, of the per-site fields plus the three cached JSON strings,
		// so lists changed in place after this change the backup too. Nothing is saved unless a
		// site is selected, which is what isValidBackup checks.
		if (site != null) {
			cloneDs.policeNumer = this.policeNumer;
			cloneDs.ARCNumer = this.ARCNumer;
			cloneDs.panicDelay = this.panicDelay;
			cloneDs.hasMoreLogRecordsOnServer = this.hasMoreLogRecordsOnServer;
			cloneDs.systemStatusCode = this.systemStatusCode;
			cloneDs.haManager = this.haManager;
			cloneDs.siteDetails = this.siteDetails;
			cloneDs.controlPanelState = this.controlPanelState;
			cloneDs.arrayZones = this.arrayZones;
			cloneDs.arrayPartitions = this.arrayPartitions;
			cloneDs.arrayUtilityOutput = this.arrayUtilityOutput;
			cloneDs.arrayDevCollection = this.arrayDevCollection;
			cloneDs.arrayUsers = this.arrayUsers;
			cloneDs.arrayIpCameras = this.arrayIpCameras;
			cloneDs.arrayEvents = this.arrayEvents;
			cloneDs.pinCode = this.pinCode;
			cloneDs.site = this.site;
			Context context = weakContext.get();
			if (context != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				cloneDs.cachedControlPanelGetState = prefs.getString("prefpanelgetstate", null);
				cloneDs.cachedSiteDetails = prefs.getString("PrefSiteDetails", null);
				cloneDs.cachedFollowerGet = prefs.getString("PrefFollowerGet", null);
			}
		}
	}

	public void doRestore() {
		// Copies every saved field back and rewrites the three cache strings, only when the backup
		// holds a site. Followers, user info and the site list are not part of the backup.
		if (cloneDs.isValidBackup()) {
			this.policeNumer = cloneDs.policeNumer;
			this.ARCNumer = cloneDs.ARCNumer;
			this.panicDelay = cloneDs.panicDelay;
			this.hasMoreLogRecordsOnServer = cloneDs.hasMoreLogRecordsOnServer;
			this.systemStatusCode = cloneDs.systemStatusCode;
			this.haManager = cloneDs.haManager;
			this.siteDetails = cloneDs.siteDetails;
			this.controlPanelState = cloneDs.controlPanelState;
			this.arrayZones = cloneDs.arrayZones;
			this.arrayPartitions = cloneDs.arrayPartitions;
			this.arrayUtilityOutput = cloneDs.arrayUtilityOutput;
			this.arrayDevCollection = cloneDs.arrayDevCollection;
			this.arrayUsers = cloneDs.arrayUsers;
			this.arrayIpCameras = cloneDs.arrayIpCameras;
			this.arrayEvents = cloneDs.arrayEvents;
			this.pinCode = cloneDs.pinCode;
			if (cloneDs.site != null) {
				this.site = cloneDs.site;
			}
			Context context = weakContext.get();
			if (context != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("prefpanelgetstate", cloneDs.cachedControlPanelGetState);
				editor.putString("PrefSiteDetails", cloneDs.cachedSiteDetails);
				editor.putString("PrefFollowerGet", cloneDs.cachedFollowerGet);
				editor.apply();
			}
		}
	}

	private class CloneDs {
		private String policeNumer;
		private String ARCNumer;
		private int panicDelay;
		private boolean hasMoreLogRecordsOnServer;
		private String pinCode;
		private SystemStatusCode systemStatusCode;
		private HAManager haManager;
		private SiteGetDetails siteDetails;
		private ControlPanelGetState controlPanelState;
		private ArrayList<Zone> arrayZones;
		private ArrayList<Partition> arrayPartitions;
		private ArrayList<UtilityOutput> arrayUtilityOutput;
		private ArrayList<DevCollection> arrayDevCollection;
		private ArrayList<User> arrayUsers;
		private ArrayList<IpCamera> arrayIpCameras;
		private ArrayList<ControlPanelEvent> arrayEvents;
		private String cachedControlPanelGetState;
		private String cachedSiteDetails;
		private String cachedFollowerGet;
		private Site site = null;

		/**
		 * A backup counts only if it captured a selected site, which doBackup ensures whenever it
		 * writes.
		 */
		public boolean isValidBackup() {
			if (site != null) {
				return true;
			}
			return false;
		}

		CloneDs() {

		}
	}

	private void clearData() {
		// Wipes user-level state on top of the site data: PIN, service URL (so getElasURL reloads
		// it), exit delays, PIN time, user info, site list and the cached site list JSON.
		clearDataSite();
		pinCode = null;
		elasURL = null;
		mMapExitDelays.clear();
		lastPinCodeEnterTime = null;
		userInfo = null;
		arraySites = null;
		Context context = weakContext.get();
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("prefsitegetall", null);
			editor.apply();
		}
	}

	private void clearDataSite() {
		// Resets per-site fields to what a fresh load expects: log flag true, status UNKNOWN,
		// panic delay 0. haManager must be non-null here. The stored unified design entries named
		// in the current details are deleted before the details are dropped, so that step must
		// stay ahead of setting siteDetails to null.
		policeNumer = null;
		ARCNumer = null;
		panicDelay = 0;
		hasMoreLogRecordsOnServer = true;
		systemStatusCode = SystemStatusCode.UNKNOWN;
		haManager.setGroups(null);
		haManager.setDevices(null);
		haManager.setRules(null);
		SiteGetDetails siteDetails = RGSystem.getInstance().getSiteDetails();
		if(siteDetails != null) {
			ArrayList<UnifiedDesign> unifiedDesign = siteDetails.getUnifiedDesign();
			if (unifiedDesign != null) {
				for (UnifiedDesign ud : unifiedDesign) {
					Context context = weakContext.get();
					if (context != null) {
						DataStorageManager.deleteFromSharedPreferences(context, ud.getName());
					}
				}
			}
		}
		this.siteDetails = null;
		controlPanelState = null;
		arrayZones = null;
		arrayPartitions = null;
		arrayUtilityOutput = null;
		arrayDevCollection = null;
		arrayUsers = null;
		arrayIpCameras = null;
		arrayEvents = null;

		Context context = weakContext.get();
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("prefpanelgetstate", null);
			editor.putString("PrefSiteDetails", null);
			editor.putString("PrefFollowerGet", null);
			editor.apply();
		}
	}

	public boolean canPerformPerimeterArm() {
		// Only panel type codes 0, 1 and 2 allow perimeter arm; with no status loaded the answer
		// is false.
		boolean retVal = false;
		ControlPanelStatus status = RGSystem.getInstance().getControlPanelStatus();
		if (status != null) {
			// only these panel types support perimeter arm
			switch (status.getType()) {
			case 0:
			case 1:
			case 2:
				retVal = true;
				break;
			}
		}
		return retVal;
	}

    public String getPinCode() {
        // Returns "" when the context is gone and the memory copy when there is one. On first
        // read, a PIN kept under the older global key is moved into per-panel storage and the
        // global key deleted; the per-panel value is then returned, or null if there is none.
        Context context = weakContext.get();
        if (context == null) {
            return "";
        }
        if(pinCode != null) {
            return pinCode;
        }
        pinCode = DataStorageManager.getFromSharedPreferences(context, KEY_PIN_CODE);
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if(pinCode!=null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_PIN_CODE);
            dataStorageManager.saveCurrentPanelData(KEY_PIN_CODE, pinCode);
        }
        pinCode = dataStorageManager.getCurrentPanelData(KEY_PIN_CODE);
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        // A non-empty PIN is kept in memory only when saving it succeeded, so memory never holds
        // an unsaved PIN. Null or empty deletes the stored PIN and puts that value in memory.
        DataStorageManager dataStorageManager = new DataStorageManager(weakContext.get());
        if(pinCode != null && pinCode.length() != 0) {
            if(dataStorageManager.saveCurrentPanelData(KEY_PIN_CODE, pinCode)) {
                this.pinCode = pinCode;
            }
        } else {
            dataStorageManager.deleteCurrentPanelData(KEY_PIN_CODE);
            this.pinCode = pinCode;
        }
    }

	public Date getLastPinCodeEnterTime() {
		return lastPinCodeEnterTime;
	}

	public void resetLastPinCodeEnterTime() {
		lastPinCodeEnterTime = null;
	}

	public boolean isHasMoreLogRecordsOnServer() {
		return hasMoreLogRecordsOnServer;
	}

	public void setContext(Context context) {
		this.weakContext = new WeakReference<>(context);
	}

	public WeakReference<Context> getContext() {
		return weakContext;
	}

	public ArrayList<String> getPublicCloud5UrlsList() {
		return publicCloud5UrlsList;
	}

	public boolean isElasUrlDefault() {
		// Compares only host names, ignoring case, so URLs differing in scheme, port or path still
		// count as default. If either URL fails to parse, the whole strings are compared ignoring
		// case instead.
		Log.d("RGSystem", "isElasUrlDefault() called defaultElasUrl:: " + defaultElasUrl);
		try {

			URL defaultElasURL = new URL(defaultElasUrl);
			URL currentElasURL = new URL(getElasURL());
			String defaultDomainName = defaultElasURL.getHost();
			String domainName = currentElasURL.getHost();
			if (domainName.equalsIgnoreCase(defaultDomainName))
				return true;
			else
				return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (getElasURL().equalsIgnoreCase(defaultElasUrl))

				return true;
			else
				return false;
		}

	}

	public String getElasURL() {
		// Resolution order: memory copy, stored preference, then the default from initialize; the
		// result is cached, and an empty string counts as unset at each step.
		if (elasURL != null && !elasURL.equals("")) {
			return elasURL;
		}
		Context context = weakContext.get();
		elasURL = DataStorageManager.getFromSharedPreferences(context, KEY_SERVICE_URL);
		if (elasURL == null || elasURL.equals("")) {
			elasURL = defaultElasUrl;
		}
		return elasURL;
	}

	public void setElasURL(String newElasUrl) {
		// The memory copy changes even when the save fails, so the new URL applies for this
		// process either way.
		Context context = weakContext.get();
		boolean result = DataStorageManager.saveToSharedPreferences(context, KEY_SERVICE_URL, newElasUrl);
		if (!result) {
			Log.d("RGSystem", "Error while setting elas url");
		}
		elasURL = newElasUrl;
	}

	public SystemStatusCode getSystemStatusCode() {
		// Never returns null; an unset code reads as UNKNOWN.
		return systemStatusCode == null ? SystemStatusCode.UNKNOWN : systemStatusCode;
	}

	/**
	 * Gets the system's status excluding considering the alarm
	 * 
	 * @return the <b>SystemStatus</b> type
	 */
	public SystemStatusCode getSystemStatusWithoutAlarm() {
		// Maps the panel's raw system status number straight to a code, ignoring alarm flags: 0, 8
		// and 16 are disarmed; 1, 5 and 15 armed; 4 perimeter; 2, 6 and 9 through 14 partial. Any
		// other number or a missing status gives UNKNOWN.
		SystemStatusCode retStatus = SystemStatusCode.UNKNOWN;
		if (controlPanelState != null && controlPanelState.getState() != null && controlPanelState.getState().getStatus() != null) {
			switch (controlPanelState.getState().getStatus().getSystemStatus()) {
			case 0:
			case 8:
			case 16:
				retStatus = SystemStatusCode.DISARMED;
				break;
			case 1:
			case 5:
			case 15:
				retStatus = SystemStatusCode.ARMED;
				break;
			case 4:
				retStatus = SystemStatusCode.PERIMETER_ARM;
				break;
			case 2:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				retStatus = SystemStatusCode.PARTIAL_ARMED;
				break;
			default:
				break;
			}
		}
		return retStatus;
	}

	/**
	 * Assigns the system status according to the state received
	 */
	public void assignSystemStatusCode() {
		// Any partition in alarm state 1 or 2 makes the system ALARM at once. Otherwise each
		// partition is counted once, by the first rule it meets: armed state 3, armed state 2,
		// ready state 0, armed state 1. All armed gives ARMED; any armed or partly armed gives
		// PARTIAL_ARMED; else any unready gives NOT_READY; all disarmed gives DISARMED; anything
		// else UNKNOWN. Example: armed states 3, 1, 1 give PARTIAL_ARMED.
		systemStatusCode = SystemStatusCode.UNKNOWN;
		if (arrayPartitions != null && arrayPartitions.size() != 0) {
			int numOfPartitionsArmed = 0;
			int numOfPartitionsPartiallyArmed = 0;
			int numOfPartitionsDisarmed = 0;
			boolean isEachPartitionReady = true;
			int size = arrayPartitions.size();
			for (int i = 0; i < size; i++) {
				Partition partition = arrayPartitions.get(i);
				// check in each partition for alarms
				if (partition.getAlarmState() == 1 || partition.getAlarmState() == 2) {
					// if there is an alarm in some partition then its considered
					// as system is in alarm state
					systemStatusCode = SystemStatusCode.ALARM;
					return;
				} else if (partition.getArmedState() == 3) {
					numOfPartitionsArmed++;
				} else if (partition.getArmedState() == 2) {
					numOfPartitionsPartiallyArmed++;
				} else if (partition.getReadyState() == 0) {
					isEachPartitionReady = false;
				} else if (partition.getArmedState() == 1) {
					numOfPartitionsDisarmed++;
				}
			}
			// now loop ended then we can say now based on counters what is the
			// status
			if (numOfPartitionsArmed == arrayPartitions.size()) {
				systemStatusCode = SystemStatusCode.ARMED;
			} else if (numOfPartitionsArmed > 0 || numOfPartitionsPartiallyArmed > 0) {
				systemStatusCode = SystemStatusCode.PARTIAL_ARMED;
			} else if (!isEachPartitionReady) {
				systemStatusCode = SystemStatusCode.NOT_READY;
			} else {
				if (numOfPartitionsDisarmed == size) {
					systemStatusCode = SystemStatusCode.DISARMED;
				} else {
					systemStatusCode = SystemStatusCode.UNKNOWN;
				}
			}
		} else {
			// if no partitons then the alarm status is taken from bell
			if (controlPanelState.getState().getStatus().isAlarmPending() && controlPanelState.getState().getStatus().getBellStatus() > 0) {
				// Without partitions the panel status decides: alarm pending with bell status
				// above 0 is ALARM, a disarmed panel that is not ready is NOT_READY, otherwise the
				// direct mapping. This branch needs a loaded panel status.
				systemStatusCode = SystemStatusCode.ALARM;
			} else if (getSystemStatusWithoutAlarm() == SystemStatusCode.DISARMED && controlPanelState.getState().getStatus().isSystemReady() == false) {
				systemStatusCode = SystemStatusCode.NOT_READY;
			} else {
				systemStatusCode = getSystemStatusWithoutAlarm();
			}
		}
	}

	public String getPoliceNumer() {
		// Memory copy, then stored preference, then the default number; an empty stored string
		// counts as missing.
		if (policeNumer != null) {
			return policeNumer;
		}
		Context context = weakContext.get();
		policeNumer = DataStorageManager.getFromSharedPreferences(context, KEY_POLICE_NUMBER);
        if (policeNumer == null || policeNumer.equals("")) {
			policeNumer = defaultPoliceNumber;
		}
		return policeNumer;
	}

	public void setPoliceNumer(String newPoliceNumber) {
		// The memory copy changes only when storage accepted the value, unlike setElasURL.
		Context context = weakContext.get();
		boolean result = DataStorageManager.saveToSharedPreferences(context, KEY_POLICE_NUMBER, newPoliceNumber);
		if (result) {
			policeNumer = newPoliceNumber;
		}
	}

	public String getArcNumber() {
		// Falls back to the same default number as the police number when nothing is stored.
		if (ARCNumer != null) {
			return ARCNumer;
		}
		Context context = weakContext.get();
		ARCNumer = DataStorageManager.getFromSharedPreferences(context, KEY_ARC_NUMBER);
		if (ARCNumer == null || ARCNumer.equals("")) {
			ARCNumer = defaultPoliceNumber;
		}
		return ARCNumer;
	}

	/**
	 * Sets the arc number
	 *
	 * @param newNumber the new arc number to set
	 */
	public void setARCNumer(String newNumber) {
		Context context = weakContext.get();
		boolean result = DataStorageManager.saveToSharedPreferences(context, KEY_ARC_NUMBER, newNumber);
		if (result) {
			ARCNumer = newNumber;
		}
	}

	/**
	 * Gets the panic delay
	 * 
	 * @return the panic delay
	 */
	public int getPanicDelay() {
		// Reads the delay stored for the current API site id under the panic key plus "siteId"
		// plus that id. A missing or non-numeric value, or any exception on the way such as no
		// selected site, gives 60. A stored 0 leaves the field at 0, so storage is read again on
		// the next call.
		if (panicDelay == 0) {
			try {
				String siteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
				int id = site.getId();
				String siteSession = KEY_PANIC_DELAY + "siteId" + siteId;
				panicDelay = Integer.parseInt(DataStorageManager.getFromSharedPreferences(weakContext.get(), siteSession));
			} catch (Exception e) {
				panicDelay = 60;
			}
		}
		return panicDelay;
	}

	/**
	 * Sets the panic delay
	 * 
	 * @param panicDelay1 the panic delay
	 */
	public void setPanicDelay(String panicDelay1) {
		// Parses and clamps to 0..300 seconds, so "450" becomes 300 and "-5" becomes 0, then
		// stores it for the current site id; the field changes only if storage succeeded.
		// Non-numeric input is logged and ignored.
		try {
			int newPanicDelay = Integer.parseInt(panicDelay1);
			if (newPanicDelay > RGSystem.PANIC_DELAY_MAX) {
				newPanicDelay = RGSystem.PANIC_DELAY_MAX;
			} else if (newPanicDelay < 0) {
				newPanicDelay = 0;
			}
			String siteId = RGUser.getInstance().getICAPISiteId(RGUser.getInstance().getUserName());
			String siteSession = KEY_PANIC_DELAY + "siteId" + siteId;
			boolean result = DataStorageManager.saveToSharedPreferences(weakContext.get(), siteSession, String.valueOf(newPanicDelay));
			if (result) {
				panicDelay = newPanicDelay;
			}
		} catch (NumberFormatException e) {
			LogDebug.i("RGSystem", "setPanicDelay, exception=" + e);
		}
	}

	private String defaultPoliceNumber;

	public String getDefaultElasUrl() {
		return defaultElasUrl;
	}

	public Hashtable<Integer, Uri> getAlertImeges() {
		// Stored keys are the user name followed by the alert id, and removing the user name
		// leaves the id: key "user42" for user "user" gives 42. Keys that do not reduce to a
		// number, or that have no Uri, are left out. A new table is built on each call.
		if (alertImeges == null) {
			alertImeges = DataStorageManager.getUserImages(weakContext.get());
		}
		Hashtable<Integer, Uri> arrayList = new Hashtable<>();
		Object[] keys = alertImeges.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			Uri uri = alertImeges.get(key);
			String userId = key.replace(RGUser.getInstance().getUserName(), "");
			Integer id = null;
			try {
				id = Integer.parseInt(userId);
			} catch (NumberFormatException e) {
			}
			if (id != null && uri != null) {
				arrayList.put(id, uri);
			}
		}
		return arrayList;
	}

	public void addAlertImage(Integer alertId, Uri uri) {
		// The whole table is saved after each change; a null id or Uri is ignored. The key format
		// must match what getAlertImeges strips.
		if (alertId != null && uri != null) {
			String key = RGUser.getInstance().getUserName() + alertId.toString();
			if (alertImeges == null) {
				alertImeges = DataStorageManager.getUserImages(weakContext.get());
			}
			alertImeges.put(key, uri);
			DataStorageManager.saveUserImagesState(weakContext.get(), alertImeges);
		}
	}

	public void removeAlertImage(Integer alertId) {
		// Deletes the image file as well as the entry; no stored image for the id means nothing
		// happens. A null alertId throws.
		String key = RGUser.getInstance().getUserName() + alertId.toString();
		if (alertImeges == null) {
			alertImeges = DataStorageManager.getUserImages(weakContext.get());
		}
		Uri uri = alertImeges.get(key);
		if (uri == null) {
			return;
		}
		GeneralMethods.deleteFileFromUri(uri);
		alertImeges.remove(key);
		DataStorageManager.saveUserImagesState(weakContext.get(), alertImeges);
	}

	public void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel) {
		if (refreshManager != null) {
			refreshManager.setShouldGetStatusFromPanel(shouldGetStatusFromPanel);
		}
	}

	public String getPendingMessage() {
		return pendingMessage;
	}

	public String getPendingPanel() {
		return pendingPanel;
	}

	public String getPendingSiteId() {
		return pendingSiteId;
	}

	public int getPendingEventPriority() {
		return pendingEventPriority;
	}

	public void clearPending() {
		this.pendingMessage = null;
		this.pendingPanel = null;
		this.pendingSiteId = null;
		this.pendingEventPriority = -1;
	}

	public Date getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	public void setLastStatusUpdate(Date lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	public boolean isLastStatusUpdateTimeUtc() {
		return mIsLastStatusUpdateTimeUtc;
	}

	public void setIsLastStatusUpdateTimeUtc(boolean mIsLastStatusUpdateTimeUtc) {
		this.mIsLastStatusUpdateTimeUtc = mIsLastStatusUpdateTimeUtc;
	}

	public boolean isPanelOnline() {
		return this.isOnline;
	}

	public void setPanelOnline(boolean online) {
		// Broadcasts a status change only when the online value actually flips.
		boolean hasChanged = (isOnline != online);
		isOnline = online;
		if (hasChanged) {
			// propagate panel changed status update
			Intent broadcastNewMessage = new Intent();
			broadcastNewMessage.setAction(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST);
			weakContext.get().sendBroadcast(broadcastNewMessage);
		}
	}

	public boolean isUnifiedDesign() {
		return isUnifiedDesign;
	}

	public boolean isUnifiedDesignV5() {
		return isUnifiedDesignV5;
	}

	public boolean isMyelasDesign() {
		return isMyelasDesign;
	}

	public boolean isFalckDesign() {
		return isFalckDesign;
	}

	public boolean isG4SDenmarkDesign() { return isG4SDenmarkDesign; }

	public boolean isColoredDesign() {
		return isColoredDesign;
	}

	public boolean isFeenstraDesign() {
		return isFeenstraDesign;
	}

    public boolean isPlanaFabregaDesign() {
        return isPlanaFabregaDesign;
    }

    public boolean isFreeControl() {return isFreeControl; }

    public HAManager getHaManager() {
        // When the site's smart home major version is 2 or higher the manager must be the V2
        // class, otherwise the base class, and a mismatch is replaced with one built for the
        // current details. With no manager, details or smart home data, the field is returned as
        // is, possibly null.
        if(haManager != null && siteDetails != null && siteDetails.getSmartHome() != null) {
            int major = siteDetails.getSmartHome().getVersionMajor();
            Class haClass = HAManager.class;
            if (major >= 2) {
                haClass = HAManagerV2.class;
            }
            if (!haManager.getClass().equals(haClass)) {
                haManager = HAManager.createHAManagerForSite(siteDetails);
            }
        }
        return haManager;
    }

    public void setHaManager(HAManager haManager) {
        this.haManager = haManager;
    }

    public SystemRefresh getSystemRefreshManager() {
		// Created lazily for the siteDetails current at first use; stopAutoStatusRefresh clears
		// it.
		if (refreshManager == null) {
			refreshManager = SystemRefreshManager.createSystemRefreshForSite(siteDetails);
		}
		return refreshManager;
	}

	// Exit delay end times in milliseconds, keyed by partition id (or KEY_EXITDELAY_SYSTEM)
    private HashMap<Integer, Long> mMapExitDelays;

	/**
	 * Return seconds left of the exit delay of the partition<br>
	 * 
	 * @param partId
	 *            the single partition
	 * @return Exit Delays in seconds.
	 */

	public int getExitDelay(int partId) {
		// Returns whole seconds left: an end time 17,500 ms away gives 17. Once the end time has
		// passed, the entry is removed and 0 returned; an id with no entry also gives 0.
		Long exitDelayEnd = mMapExitDelays.get(partId);
		if (exitDelayEnd == null) {
			return 0;
		}
		// seconds (API assigned in seconds)
		int exitDelayLeftSeconds = (int) ((exitDelayEnd - System.currentTimeMillis()) / 1000);
		if (exitDelayLeftSeconds < 0) { // exit delay expired
			mMapExitDelays.remove(partId);
			exitDelayLeftSeconds = 0;
		}
		return exitDelayLeftSeconds;
	}

	/**
	 * Saves exit delays from the control panel state
	 * 
	 */
	private void setExitDelays(ControlPanelState controlPanelState) {
		// End times are now plus the reported seconds times 1000, so 30 seconds at time T stores T
		// + 30000. With no partitions the system timeout goes under the system key; otherwise each
		// partition with a positive timeout gets an entry. When no delay is found the shared exit
		// delay state is set to 0. Existing entries are not removed here; getExitDelay drops them
		// once expired.
		if (controlPanelState == null || controlPanelState.getStatus() == null) {
			return;
		}
		boolean isHasExitDelay = false;
		ArrayList<Partition> arrayPartitionList = controlPanelState.getStatus().getPartitions();

		if (arrayPartitionList == null) {
			return;
		}
		if (arrayPartitionList.size() == 0) {
			int delayTO = controlPanelState.getStatus().getExitDelayTimeout();
			if (delayTO > 0) { // set system exit delay TO
				mMapExitDelays.put(KEY_EXITDELAY_SYSTEM, System.currentTimeMillis() + delayTO * 1000);
				isHasExitDelay = true;
			} else {
				SharedState.setExitDelayState(0);
			}
		} else { // save exit delays for each partition
			int size = arrayPartitionList.size();
			for (int i = 0; i < size; ++i) {
				Partition partition = arrayPartitionList.get(i);
				int delayTO = partition.getExitDelayTO();
				if (delayTO > 0) {
					mMapExitDelays.put(partition.getId(), System.currentTimeMillis() + delayTO * 1000);
					isHasExitDelay = true;
				}
			}
			if (isHasExitDelay == false) {
				SharedState.setExitDelayState(0);
			}
		}
	}

	private static String getDefaultPoliceNumber(Context context) {
		// A few package names take the ARC number resource instead of the emergency number
		// resource.
		String defaultNumber = context.getString(R.string.default_emergency_number);
		if (context.getPackageName().equals("com.falckalarmno") || context.getPackageName().equals("com.falckalarmdk") || context.getPackageName().equals("com.fendavel.falc.falclarm")) {
			defaultNumber = context.getString(R.string.default_arc_number);
		}
		return defaultNumber;
	}

	public boolean IsSMSSendingAllowed() {
		// True only when the site's "smsalerts" profile feature has the exact value "true".
		if (siteDetails != null) {
			KeyVal profileKey = siteDetails.getProfileFeature("smsalerts");
			if (profileKey != null && profileKey.getVal().equals("true"))
				return true;
		}
		return false;
	}

	public ArrayList<KeyVal> configuration() {
		return siteDetails != null ? siteDetails.getConfiguration() : null;
	}


	public Site getSite(String siteId) {
		// A non-numeric id gives null, as does an id not in the site list.
		int iSiteId;
		try {
			iSiteId = Integer.parseInt(siteId);
		} catch (Exception e) {
			return null;
		}
		int size = arraySites != null ? arraySites.size() : 0;
		for (int i = 0; i < size; ++i) {
			Site site = arraySites.get(i);
			if (site.getId() == iSiteId) {
				return site;
			}
		}
		return null;
	}

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Site getSite() {
		return site;
	}

	public SiteGetDetails getSiteDetails() {
		return siteDetails;
	}

	public void setSiteDetails(SiteGetDetails siteDetails) {
		// Builds a manager for the new details and compares it with the current one; a null
		// current manager, or one not equal by HAManager.equals, is replaced with another freshly
		// built manager.
		this.siteDetails = siteDetails;
        HAManager prevHaManager = getHaManager();
        HAManager haManager = null;
        if(prevHaManager != null) {
            haManager = HAManager.createHAManagerForSite(siteDetails);
        }
        if(prevHaManager == null || !prevHaManager.equals(haManager)) {
            setHaManager(HAManager.createHAManagerForSite(siteDetails));
        }
	}

	public ControlPanelGetState getControlPanelState() {
		return controlPanelState;
	}

	public void setControlPanelState(ControlPanelGetState controlPanelState) {
		this.controlPanelState = controlPanelState;
	}

	public ControlPanelStatus getControlPanelStatus() {
		// Null when no state has been loaded or the response holds no inner state.
		ControlPanelStatus controlPanelstatus = null;
        if(controlPanelState != null && controlPanelState.getState() != null){
            controlPanelstatus = controlPanelState.getState().getStatus();
        }
        return controlPanelstatus;
	}

	public boolean isHaEnabled() {
		if (this.controlPanelState != null) {
			return controlPanelState.isHaEnabled();
		} else {
			return false;
		}
	}

	public boolean hasSmartHome() {
		return siteDetails != null && siteDetails.getSmartHome() != null;
	}

	public ArrayList<Site> getArraySites() {
		return arraySites;
	}

	public void setArraySites(ArrayList<Site> arraySites) {
		this.arraySites = arraySites;
	}

	public ArrayList<Zone> getArrayZones() {
		return arrayZones;
	}

	public void setArrayZones(ArrayList<Zone> arrayZones) {
		this.arrayZones = arrayZones;
	}

	public ArrayList<Partition> getArrayPartitions() {
		// Without network, serves partitions from the last known state, or the current list (never
		// null) if no state was saved; with network, returns the field, which may be null.
		if (!ICAPI.isNetworkConnected()) {
			if (lastKnownCpState != null && lastKnownCpState.getStatus() != null) {
				return lastKnownCpState.getStatus().getPartitions();
			} else {
				return arrayPartitions != null ? arrayPartitions : new ArrayList<>();
			}
		}
		return arrayPartitions;
	}

	public void setArrayPartitions(ArrayList<Partition> arrayPartitions) {
		this.arrayPartitions = arrayPartitions;
	}

	public ArrayList<UtilityOutput> getArrayUtilityOutput() {
		// Never returns null; an empty list is created and kept.
		if (arrayUtilityOutput == null) {
			arrayUtilityOutput = new ArrayList<>();
		}
		return arrayUtilityOutput;
	}

	public void setArrayUtilityOutput(ArrayList<UtilityOutput> arrayUtilityOutput) {
		this.arrayUtilityOutput = arrayUtilityOutput;
	}

	public ArrayList<DevCollection> getArrayDevCollection() {
		// Same offline rule as getArrayPartitions, applied to the device collection used for
		// partition names.
		if (!ICAPI.isNetworkConnected()) {
			if (lastKnownCpState != null && lastKnownCpState.getStatus() != null) {
				return lastKnownCpState.getStatus().getDevCollection();
			} else {
				return arrayDevCollection != null ? arrayDevCollection : new ArrayList<>();
			}
		}
		return arrayDevCollection;
	}

	public void setArrayDevCollection(ArrayList<DevCollection> arrayDevCollection) {
		this.arrayDevCollection = arrayDevCollection;
	}

	public ArrayList<User> getArrayUsers() {
		return arrayUsers;
	}

	public void setArrayUsers(ArrayList<User> arrayUsers) {
		this.arrayUsers = arrayUsers;
	}

	public ArrayList<IpCamera> getArrayIpCameras() {
		return arrayIpCameras;
	}

	public void setArrayIpCameras(ArrayList<IpCamera> arrayIpCameras) {
		this.arrayIpCameras = arrayIpCameras;
	}

	public ArrayList<ControlPanelEvent> getArrayEvents() {
		return arrayEvents;
	}

	public void setArrayEvents(ArrayList<ControlPanelEvent> arrayEvents) {
		this.arrayEvents = arrayEvents;
	}

	public ArrayList<Follower> getArrayFollowers() {
		return arrayFollowers;
	}

	public void setArrayFollowers(ArrayList<Follower> arrayFollowers) {
		this.arrayFollowers = arrayFollowers;
	}

	public boolean hasPanel() {
		return controlPanelState != null && controlPanelState.getState() != null;
	}

	public boolean hasNVR() {
		return siteDetails != null && siteDetails.getNVRs() != null && siteDetails.getNVRs().size() > 0;
	}

	public void clearCacheIfUpgrade(){
		// Clears the four cached JSON entries when the saved version string differs from the
		// running one or none was saved, then saves the current version so this happens once per
		// upgrade; commit writes synchronously.
		String oldVersion = CommonUtils.getInstance().getSavedVersionCodeAndName();
		String currentVersion = CommonUtils.getInstance().getVersionCodeAndName();
		if(oldVersion == null || !currentVersion.equals(oldVersion)) {
			// clear cache
			Context context = RiscoApplication.getCurrentInstance();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("prefsitegetall");
			editor.remove("prefpanelgetstate");
			editor.remove("PrefSiteDetails");
			editor.remove("PrefFollowerGet");
			editor.commit();
			CommonUtils.getInstance().saveVersionCodeAndName();
			System.out.println("PG: CACHE CLEARED");
		} else {
			// do nothing
			System.out.println("PG: NO NEED TO CLEAR CACHE");
		}
	}
	
	public void clearSitesCache(){
		
			// Clears the same four entries unconditionally and sets the API first-call flag.
			ICAPI.firstAuthenticationSiteCall =true;
			Context context = RiscoApplication.getCurrentInstance();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("prefsitegetall");
			editor.remove("prefpanelgetstate");
			editor.remove("PrefSiteDetails");
			editor.remove("PrefFollowerGet");
			editor.commit();
	}

	public void showFullAndPartialAramFailedSecurity(Activity activity, ArrayList<Partition> partitionsToSet,
			ArrayList<Partition> currPartitions, int partialIndex) {
		// partialIndex 0 does nothing; 1 means full arm and any other value partial. Nothing is
		// shown if any current partition still has an exit delay or the list is empty. Dialog
		// order: arm fail reasons first, then open zones, then event history.
		if (partialIndex == 0) {
			return;
		}
		// act only if there is a partition and none of them is in exit delay
		AtomicBoolean doAction = new AtomicBoolean(false);
		for (Partition partition : currPartitions) {
			if (partition.getExitDelayTO() != 0) {
				return;
			}
			doAction.set(true);
		}
		if (doAction.get()) {
            SecurityElementLayout.SecurityElementStatus arm = (partialIndex == 1) ? SecurityElementLayout.SecurityElementStatus.ARMED : SecurityElementLayout.SecurityElementStatus.PARTIAL;
			ArrayList<Zone> zones;
            if (partialIndex == 1){
                zones = RGSystem.getInstance().getAllOpenZonesForPartition(-1);
            } else { // partial
                zones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();
            }
            List<MoreInfoData> list = RGSystem.getInstance().systemReadyMoreInfoMsg(arm, 1);
            if(list != null && !list.isEmpty()) {
                showFailReasonList(activity, list, arm);
            } else if(zones != null && !zones.isEmpty()) {
                showZoneOpenList(activity, zones, arm);
            } else {
                showEventHistory(activity, arm);
            }
		}
	}

	public void showElFullAndPartialAramFailedSecurity(Activity activity, int partialIndex) {
        // Skips fail reasons and the exit delay check: open zones if any, else event history. Full
        // arm looks at all open zones, partial only at those in partitions not ready for partial.
        SecurityElementLayout.SecurityElementStatus arm = (partialIndex == 1) ? SecurityElementLayout.SecurityElementStatus.ARMED : SecurityElementLayout.SecurityElementStatus.PARTIAL;
        ArrayList<Zone> zones;
        if (partialIndex == 1){
            zones = RGSystem.getInstance().getAllOpenZonesForPartition(-1);
        } else { // partial
            zones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();
        }
        if (zones != null && !zones.isEmpty()) {
            showZoneOpenList(activity, zones, arm);
        } else {
            // need to show event history
            showEventHistory(activity, arm);
        }
    }

    public void showElPerimeterAramFailedSecurity(Activity activity, int partialIndex) {
	    // Perimeter uses the partial readiness rule to find open zones.
	    SecurityElementLayout.SecurityElementStatus arm = SecurityElementLayout.SecurityElementStatus.PERIMETER;
        ArrayList<Zone> zones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartial();
        if (zones != null && !zones.isEmpty()) {
            showZoneOpenList(activity, zones, arm);
        } else {
            // need to show event history
            showEventHistory(activity, arm);
        }
    }

	public void showFullAramFailedGlobalGroup(Activity activity, ArrayList<Partition> partitionsToSet,
			ArrayList<Partition> currPartitions, SecurityElementLayout.SecurityElementStatus status) {
		// act only if there is a partition and none of them is in exit delay
		AtomicBoolean doAction = new AtomicBoolean(false);
		for (Partition partition : currPartitions) {
			if (partition.getExitDelayTO() != 0) {
				return;
			}
			doAction.set(true);
		}
		if (doAction.get()) {
			showArmGroup(activity, status);
		}
	}

	public void showFullAramFailedPartitionGlobal(Activity activity, Partition currPartitionToArm, ArrayList<Partition> listToArm,
                                                  SecurityElementLayout.SecurityElementStatus status) {
		// only the first partition of the list is checked
		AtomicBoolean doAction = new AtomicBoolean(false);
		if (!listToArm.isEmpty()) {
			Partition partition = listToArm.get(0);
			if (partition.getId() == currPartitionToArm.getId()) {
				if (partition.getExitDelayTO() == 0) {
					doAction.set(true);
				}
			}
		}
		if (doAction.get()) {
			showArmGroup(activity, status);
		}
	}

	public void showAramFailedGlobalGroupElement(Activity activity, ArrayList<Partition> partitionsToSet,
			ArrayList<Partition> currPartitions, int partialIndex, SecurityElementLayout.SecurityElementStatus status) {
		// act if any partition is not in exit delay
		AtomicBoolean doAction = new AtomicBoolean(false);
		for (Partition partition : currPartitions) {
			if (partition.getExitDelayTO() == 0) {
				doAction.set(true);
			}
		}
		if (doAction.get()) {
			showArmGroup(activity, status);
		}
	}

	public void showAramFailedElement(Activity activity, ArrayList<Partition> partitionsToSet,
			ArrayList<Partition> currPartitions, int partialIndex) {
		// Looks at the current partition whose id matches the first partition to set; if it has no
		// exit delay, shows its fail reasons, then its open zones, then event history.
		// partitionsToSet must be non-empty.
		if (partialIndex == 0) {
			return;
		}
		for (Partition partition : currPartitions) {
			if (partition.getId() == partitionsToSet.get(0).getId()) { // partitionsToSet[0]
				if (partition.getExitDelayTO() == 0) {
					SecurityElementLayout.SecurityElementStatus arm = (partialIndex == 1) ? SecurityElementLayout.SecurityElementStatus.ARMED : SecurityElementLayout.SecurityElementStatus.PARTIAL;
					ArrayList<Zone> zones;
					if (partialIndex == 1){
						zones = RGSystem.getInstance().getAllOpenZonesForPartition(partition.getId());
					} else { // partial
						zones =  RGSystem.getInstance().getAllOpenZonesForPartition(partition.getId());
					}
                    List<MoreInfoData> list = RGSystem.getInstance().systemReadyMoreInfoMsg(partition.getId(), arm);
                    if(list != null && !list.isEmpty()) {
                        showFailReasonList(activity, list, arm);
                    } else if(zones != null && !zones.isEmpty()) {
                        showZoneOpenList(activity, zones, arm);
                    } else{
                        showEventHistory(activity, arm);
                    }
				}
				break;
			}
		}
	}

	public void showAramFailedPartitionGlobal(Activity activity, Partition currPartitionToArm, ArrayList<Partition> listToArm,
                                              SecurityElementLayout.SecurityElementStatus status) {
		// Any listed partition without exit delay triggers the group dialog.
		AtomicBoolean doAction = new AtomicBoolean(false);
		for (Partition partition : listToArm) {
			if (partition.getExitDelayTO() == 0) {
				doAction.set(true);
			}
		}
		if (doAction.get()) {
				showArmGroup(activity, status);
		}
	}

    private void showEventHistory(Activity context, SecurityElementLayout.SecurityElementStatus status) {

        // A site must be selected. The action label is the localized arm, partial, disarm or
        // perimeter text; if the cast or lookup fails, or the status is another value, the enum
        // name is used. The same label logic appears in the other dialog helpers.
        DialogSystemEventHistory dialogEventList = DialogSystemEventHistory.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));

        String action = status.name();

        try {
            if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
                action = ((FragmentActivity) context).getResources().getString(R.string.partial);
            } else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.arm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.disarm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
                action = ((FragmentActivity) context).getResources().getString(R.string.perimeter);
            }
        }catch (Exception e){
            action = status.name();
        }

        dialogEventList.setEventName(action);

        if (context != null) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            ft.add(dialogEventList, null);
            // Committing with state loss allowed lets the dialog be added even after the activity
            // saved its state.
            ft.commitAllowingStateLoss();
        }
    }

	private void showZoneOpenList( Activity context, ArrayList<Zone> array, SecurityElementLayout.SecurityElementStatus status) {

        DialogSystemOpenZone dialogOpenZoneList = DialogSystemOpenZone.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));

        String action = status.name();

        try {
            if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
                action = ((FragmentActivity) context).getResources().getString(R.string.partial);
            } else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.arm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.disarm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
                action = ((FragmentActivity) context).getResources().getString(R.string.perimeter);
            }
        }catch (Exception e){
            action = status.name();
        }

        dialogOpenZoneList.setEventName(action);

        dialogOpenZoneList.setOpenZoneData(array);
		// Shown only when the API reports that a response may be returned to the activity.
		if (context != null && ICAPI.canReturnResponseToActivity()) {
			dialogOpenZoneList.show(((FragmentActivity) context).getSupportFragmentManager(), null);
		}
	}

	private void showArmGroup(Activity context, SecurityElementLayout.SecurityElementStatus status) {
		// The tag keeps a second group dialog from being shown while one is attached, and none is
		// shown while the main screen shows history or detectors. The context must be the main
		// screen activity; any exception, such as a failed cast, is printed and nothing is shown.
		try {
			DialogSystemArmGroup dialogGroupsList = DialogSystemArmGroup.newINSTANCE();
			String action = status.name();

			try {
				if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
					action = ((FragmentActivity) context).getResources().getString(R.string.partial);
				} else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
					action = ((FragmentActivity) context).getResources().getString(R.string.arm);
				} else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
					action = ((FragmentActivity) context).getResources().getString(R.string.disarm);
				} else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
					action = ((FragmentActivity) context).getResources().getString(R.string.perimeter);
				}
			} catch (Exception e) {
				action = status.name();
			}

			dialogGroupsList.setEventName(action);

			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			if (fm != null) {
				Fragment curDialog = fm.findFragmentByTag("DialogSystemArmGroup");
				if (curDialog == null) {
					Fragment visibleFragmentMain = ((MainScreen) context).getVisibleFragment();
					if ((visibleFragmentMain instanceof HistoryFragment) || (visibleFragmentMain instanceof DetectorsFragment)) {
						return;
					}
					dialogGroupsList.show(fm, "DialogSystemArmGroup");
				} else {
					if (!curDialog.isAdded() && !curDialog.isVisible()) {
						Fragment visibleFragmentMain = ((MainScreen) context).getVisibleFragment();
						if ((visibleFragmentMain instanceof HistoryFragment) || (visibleFragmentMain instanceof DetectorsFragment)) {
							return;
						}
						dialogGroupsList.show(fm, "DialogSystemArmGroup");
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    private void showFailReasonList( Activity context, List<MoreInfoData> array, SecurityElementLayout.SecurityElementStatus status) {

        // A site must be selected; an exception while showing the dialog is printed and swallowed.
        DialogSystemReadyMoreInfo msg = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));

        String action = status.name();

        try {
            if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
                action = ((FragmentActivity) context).getResources().getString(R.string.partial);
            } else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.arm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
                action = ((FragmentActivity) context).getResources().getString(R.string.disarm);
            } else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER){
                action = ((FragmentActivity) context).getResources().getString(R.string.perimeter);
            }
        }catch (Exception e){
            action = status.name();
        }

        msg.setEventName(action);

        msg.setFailReasonData(array);
        if (context != null) {
            try {
                msg.showFragment(((FragmentActivity) context).getSupportFragmentManager(), null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void refreshOnPurchaseShow(Runnable callback) {

        // Refreshes the site list on the API executor and posts the callback to the main thread
        // whatever the result.
        ICAPI.execute(() -> {
            ICAPI icapi = new ICAPI();
            boolean result = refreshOnPurchaseUpdate(icapi);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(callback);
        });
    }

    public boolean refreshOnPurchaseUpdate(ICAPI icapi) {
        // Reloads all sites; if the current site is still listed, setSite merges the new data into
        // the existing object because the ids match. Returns true for any non-error response, even
        // an empty list, which leaves arraySites unchanged; false on failed authentication or an
        // error response.
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();
        if (!icapi.authenticateApi(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())) {
            return false;
        }
        SiteGetAll response = icapi.siteGetAll(system.getElasURL(), RGUser.getInstance().getAuthorizationTokenType(user.getUserName()),
                RGUser.getInstance().getAuthorizationToken(user.getUserName()));
        if (!ICAPI.isError(response.getResponseState())) {
            ArrayList<Site> arraySites = response.getSites();
            if (arraySites != null && !arraySites.isEmpty()) {
                system.setArraySites(arraySites);
                if (site != null) {
                    for (Site site : arraySites) {
                        if (site.getId() == this.site.getId()) {
                            setSite(site);
                            break;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void setEndUserBillingContext(EndUserBillingContext context) {
        this.endUserBillingContext = context;
    }

    public EndUserBillingContext getEndUserBillingContext() {
        return this.endUserBillingContext;
    }


    public String getGroupName(int groupID){
        // Ids 0 to 3 map to the letters A to D; any other id gives null.
        if (groupID == 0)
            return "A";
        else if (groupID == 1)
            return "B";
        else if (groupID == 2)
            return "C";
        else if (groupID == 3)
            return "D";

        return null;
    }

	/**
	 * Summary codes produced by assignSystemStatusCode and getSystemStatusWithoutAlarm; UNKNOWN
	 * also stands for no data loaded.
	 */
	public enum SystemStatusCode {
		ARMED, DISARMED, PARTIAL_ARMED, PERIMETER_ARM, NOT_READY, ALARM, UNKNOWN
	}
}
