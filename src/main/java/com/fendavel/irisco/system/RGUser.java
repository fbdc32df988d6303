/*
 * Holds the signed-in user's state in one process-wide RGUser instance: credentials, push
 * registration data, panel id and image, per-user ICAPI tokens and session and site ids, and
 * quick-button lists keyed by integer id. Most getters return a cached field when it is set and
 * otherwise read from DataStorageManager. The user name, password and postpone-date getters also
 * move legacy plain shared-preference values into current-panel storage. Token, session and site
 * values are stored per user name through getFoggyData/saveFoggyData and are never cached in
 * fields. initialize must run before getInstance returns anything. Push registration sets the push
 * type, authenticates through ICAPI with the stored credentials, then sends the registration id,
 * package name, language code and sound flags.
 */
package com.fendavel.irisco.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.MS;
import com.fendavel.irisco.cloud.model.MSDSettings;
import com.fendavel.irisco.cloud.response.NotificationRegister;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A second call to initialize throws from the constructor, because USER is already set when the
 * new instance is built.
 */
public final class RGUser {
    private static final String TAG = "RGUser";
    /**
     * Stays null until initialize runs, so getInstance returns null before then.
     */
    private static RGUser USER;
    /**
     * This key is used twice: as the legacy plain shared-preference key and as the current-panel
     * storage key that getUserName migrates values into.
     */
    public static final String KEY_USER_NAME = "Settings.KEY_USER_NAME";
    private static final String KEY_REGISTRATION_ID = "Settings.KEY_REGISTRATION_ID";
    private static final String KEY_PASSWORD = "Settings.KEY_PASSWORD";
    private static final String KEY_PUSH_TYPE = "Settings.KEY_PUSH_TYPE";
    private static final String KEY_PANEL_ID = "Settings.KEY_PANEL_ID";
    private static final String KEY_PANEL_IMAGE = "Settings.KEY_PANEL_IMAGE";
    private static final String KEY_VERSION_NUMBER = "Settings.KEY_VERSION_NUMBER";
    /**
     * These keys are saved through saveFoggyData together with a user name, so each user keeps
     * separate tokens and session data.
     */
    private static final String ICAPI_TOKEN = "icapi_token";
    private static final String ICAPI_REFRESH_TOKEN = "icapi_refresh_token";
    private static final String ICAPI_TOKEN_EXPIRESAT = "icapi_token_expiresat";
    private static final String ICAPI_SESSION_ID = "icapi_session_id";
    private static final String ICAPI_SESSION_ID_EXPIRESAT = "icapi_sessionid_expiresat";
    private static final String ICAPI_SITE_ID = "icapi_siteid";
    private static final String ICAPI_TOKEN_TYPE = "icapi_token_type";
    private final String SENDER_ID = "100007972804";

    /**
     * The postpone date lives in current-panel storage; a copy left in plain shared preferences is
     * moved there the first time get24HourPostPond runs.
     */
    private static final String ICAPI_PASSWORD_24HOUR_REMAINDER_DATE = "icapi_password_24hour_remainder_date";

    /**
     * Only flips the in-memory flag; logout sets it back to false.
     */
    public void setIsLogin(boolean isLogin) {
        this.isLoggedIn = isLogin;
    }

    /**
     * The counter starts at 1 and a retry is allowed while it is at most 3, so after one failed
     * try there can be up to three retries, each after a 10000 ms sleep.
     */
    private final int NUM_OF_GCM_REGISTER_ATTEMPTS = 3;
    private final int TIME_BETWEEN_GCM_REGISTER_ATTEMPTS = 10000;
    private final int TIME_BETWEEN_REGISTERING_PANELS = 7000;

    /**
     * Marked volatile because push registration code runs on background threads;
     * getRegistrationIdForSending reads shared preferences rather than this field.
     */
    private volatile String registrationId;
    private String pushType;
    private int gcmRegistrationAttempts = 1;
    private String userName;
    private String password;
    /**
     * Cache for get24HourPostPond; it is set only after a successful save or a storage read.
     */
    private String passwordPostpondDate;
    /**
     * Used by every DataStorageManager call here; initialize sets it right after construction.
     */
    private Context context;
    /**
     * Result cached by getLanguageCode; logout and logoutSite null it.
     */
    private String languageCode;
    private OnGCMRegistrationFailedListener registerListener;
    private CloneDs cloneDs = new CloneDs();
    private String panelImage;
    private String panelID;
    private boolean isLoggedIn;

    /**
     * logout and logoutSite clear this map in place, while setQuickButtonItems with a non-null
     * argument replaces the reference.
     */
    private HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems;


    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    private RGUser() {
        if (USER != null) {
            throw new IllegalStateException("Instance of user is already existed");
        }
        mMapQuickButtonItems = new HashMap<>();
    }

    /**
     * Call once at startup before any getInstance call; a second call throws
     * IllegalStateException.
     */
    public static void initialize(Context context) {
        USER = new RGUser();
        USER.setContext(context);
    }


    public static RGUser getInstance() {
        return USER;
    }

    /**
     * Maps the device locale to a server language code in two passes. Example: en_AU matches
     * "en_AU" in the first pass, giving "en-au"; its language "en" is absent from the second pass,
     * so "en-au" is returned. For de_AT the first pass finds nothing and the second pass maps "de"
     * to "de-de".
     */
    public String getLanguageCode() {
        String strLang = Locale.getDefault().toString();
        if (strLang == null) {
            strLang = Locale.ENGLISH.toString();
        }

        // The first pass compares the whole locale string, e.g. Locale.UK.toString() is "en_GB"
        // and Locale.US.toString() is "en_US", so only exact locale matches set a code here.
        if (strLang.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            languageCode = "en";
        } else if (strLang.equalsIgnoreCase(Locale.US.toString())) {
            languageCode = "en-us";
        } else if (strLang.equalsIgnoreCase(Locale.GERMAN.toString())) {
            languageCode = "de-de";
        } else if (strLang.equalsIgnoreCase(Locale.GERMAN.toString())) {
            languageCode = "de-at";
        } else if (strLang.equalsIgnoreCase(Locale.UK.toString())) {
            languageCode = "en-uk";
        } else if (strLang.equalsIgnoreCase(Locale.ITALIAN.toString())) {
            languageCode = "it-it";
        } else if (strLang.equalsIgnoreCase(Locale.CHINESE.toString())) {
            languageCode = "zh-cn";
        } else if (strLang.equalsIgnoreCase("en_AU")) {
            languageCode = "en-au";
        } else if (strLang.equalsIgnoreCase("en_ZA")) {
            languageCode = "en-ZA";
        }
        // The second pass looks only at the bare language, e.g. "fr" from fr_FR.
        strLang = Locale.getDefault().getLanguage();
        if (strLang == null) {
            if (languageCode == null)// return english if no langauge avilabel
                languageCode = "en";
            return languageCode;
        }

        // Returns the earlier result unchanged when a code exists and the bare language equals the
        // one recorded on the previous pass.
        if (languageCode != null && strLang.equals(mLocaleDefaultLanguage)) {
            if (languageCode == null)// return english if no langauge avilabel
                languageCode = "en";
            return languageCode;
        } else {
            // Records the language so that a later call with the same language takes the early
            // return above.
            mLocaleDefaultLanguage = strLang;
        }
        // A match here overwrites any code from the first pass, e.g. "he" or "iw" both give
        // "he-il".
        if (strLang.equalsIgnoreCase("es"))
            languageCode = "es";
        else if (strLang.equalsIgnoreCase("hr"))
            languageCode = "hr";
        else if (strLang.equalsIgnoreCase("de"))
            languageCode = "de-de";
        else if (strLang.equalsIgnoreCase("es"))
            languageCode = "es-es";
        else if (strLang.equalsIgnoreCase("nb") ||
                strLang.equalsIgnoreCase("nn") ||
                strLang.equalsIgnoreCase("no"))
            languageCode = "no";
        else if (strLang.equalsIgnoreCase("pl"))
            languageCode = "pl";
        else if (strLang.equalsIgnoreCase("bg"))
            languageCode = "bg";
        else if (strLang.equalsIgnoreCase("cs"))
            languageCode = "cs-cz";
        else if (strLang.equalsIgnoreCase("it"))
            languageCode = "it-it";
        else if (strLang.equalsIgnoreCase("da"))
            languageCode = "da-dk";
        else if (strLang.equalsIgnoreCase("he") ||
                strLang.equalsIgnoreCase("iw"))

            languageCode = "he-il";
        else if (strLang.equalsIgnoreCase("fr"))
            languageCode = "fr-fr";
        else if (strLang.equalsIgnoreCase("nl"))
            languageCode = "nl-nl";
        else if (strLang.equalsIgnoreCase("pt"))
            languageCode = "pt-pt";
        else if (strLang.equalsIgnoreCase("ru"))
            languageCode = "ru-ru";
        else if (strLang.equalsIgnoreCase("sv"))
            languageCode = "sv";
        else if (strLang.equalsIgnoreCase("zh"))
            languageCode = "zh-cn";
        else if (strLang.equalsIgnoreCase("fi"))
            languageCode = "fi";
        else if (strLang.equalsIgnoreCase("th"))
            languageCode = "th";

        // When neither pass produced a code, the raw ISO language is returned, e.g. "ja" for
        // ja_JP.
        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
        }
        return languageCode;
    }


    /**
     * The last bare language handled by getLanguageCode; it drives the early return there.
     */
    private String mLocaleDefaultLanguage;
    private String mLocaleDefault;
    /**
     * Once set to true by getIsLangaugeChanged, nothing in this class sets it back to false.
     */
    private boolean mIsLanguageChanged;

    public void setLocaleDefault(String localeDefault) {
        this.mLocaleDefault = localeDefault;
    }

    /**
     * Compares the full locale string with the stored one. Example: stored "en_US" and device
     * "fr_FR" sets the flag and stores "fr_FR"; later calls still return true. If mLocaleDefault
     * was never set, the first call returns true.
     */
    public boolean getIsLangaugeChanged() {
        String strLocale = Locale.getDefault().toString();
        if (!strLocale.equals(mLocaleDefault)) {
            mIsLanguageChanged = true;
            mLocaleDefault = strLocale;
        }
        return mIsLanguageChanged;
    }

    /**
     * Both values must be non-null and non-empty; reading them through the getters may first
     * migrate them from legacy shared preferences.
     */
    public boolean canLogin() {
        String userName = getUserName();
        String password = getPassword();

        return ((userName != null) && (!userName.equals("")) && (password != null) && (!password.equals("")));
    }

    public void registerToGCM() {
        registerInBackground();
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as services missing or needing
     * an update, returns false.
     */
    public static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;

    }

    /**
     * Runs the registration on an AsyncTask thread. Exceptions thrown inside the work queued by
     * sendRegistrationID are caught there, so this catch sees only failures from setPushType or
     * from queuing the work.
     */
    private void registerInBackground() {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                String msg;
                try {
                    setPushType(PushType.GCM.value);
                    sendRegistrationID();

                    msg = "";
                } catch (Exception ex) {
                    msg = ex.getMessage();
                    // Retry a limited number of times while the service is unavailable
                    if ("SERVICE_NOT_AVAILABLE".equals(msg) && gcmRegistrationAttempts <= NUM_OF_GCM_REGISTER_ATTEMPTS) {
                        try {
                            Thread.sleep(TIME_BETWEEN_GCM_REGISTER_ATTEMPTS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The counter is a field, so it keeps counting across the new tasks that
                        // each retry starts.
                        gcmRegistrationAttempts++;
                        registerInBackground();
                    } else {
                        // A null exception message is replaced with a generic string resource
                        // before it is formatted into the push registration error text.
                        if (msg == null) {
                            msg = context.getString(R.string.unknown_error_message);
                        }
                        final String fullMsg = context.getString(R.string.push_registration_error, msg);
                        if (registerListener != null) {
                            registerListener.OnGCMRegistrationFailed(fullMsg);
                            // Clearing the listener makes it fire at most once for each
                            // setRegisterListener call.
                            registerListener = null;
                        }
                    }
                }
                return msg;
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Queues the work through ICAPI.execute and returns at once. It sends a null IMEI, reads both
     * sound flags from DataStorageManager and discards the server response.
     */
    public void sendRegistrationID() {
        ICAPI.execute(() -> {
            try {
                RGSystem system = RGSystem.getInstance();

                RGUser userGlobal = RGUser.getInstance();
                ICAPI api = new ICAPI();

                // Stops without sending when ICAPI reports that no activity can take a response.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // Authenticates with the stored user name and password before each registration;
                // if that fails, nothing is sent.
                if (!api.authenticate(ConstantsRisco.getActivity(), userGlobal.getUserName(), userGlobal.getPassword())) {
                    return;
                }

                boolean highAlarmMsgToSilentMode = DataStorageManager.getOverrideMuteFlag();
                boolean shortSound = DataStorageManager.getLongSoundFlag();
                // Any stored value other than "GCM" (ignoring case) is sent as JPUSH. If no push
                // type is stored, this call throws and the catch below ends the work.
                RGUser.PushType pushType = userGlobal.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value) ? RGUser.PushType.GCM : RGUser.PushType.JPUSH;

                // The push type goes to the server as its enum ordinal, GCM 2 and JPUSH 3, so
                // reordering PushType changes what is sent.
                api.notificationRegisterAll(system.getElasURL(), userGlobal.getAuthorizationTokenType(userGlobal.getUserName()),
                        userGlobal.getAuthorizationToken(userGlobal.getUserName()), pushType.ordinal(),

                        getRegistrationIdForSending(),
                        RiscoApplication.getCurrentInstance().getPackageName(), null, userGlobal.getLanguageCode(), highAlarmMsgToSilentMode,
                        shortSound);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Synchronous variant that runs on the caller's thread, takes the IMEI and sound flags as
     * arguments, and logs whether the server answered with status 200.
     */
    public void sendRegistrationID(String Imei, boolean highAlarmMsgToSilentMode, boolean shortSound) {
        try {
            RGSystem system = RGSystem.getInstance();

            RGUser userGlobal = RGUser.getInstance();
            ICAPI api = new ICAPI();

            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }

            if (!api.authenticate(ConstantsRisco.getActivity(), userGlobal.getUserName(), userGlobal.getPassword())) {
                return;
            }

            RGUser.PushType pushType = userGlobal.getPushType().equalsIgnoreCase(PushType.GCM.value) ? RGUser.PushType.GCM : RGUser.PushType.JPUSH;

            NotificationRegister resp = api.notificationRegisterAll(system.getElasURL(), userGlobal.getAuthorizationTokenType(userGlobal.getUserName()),
                    userGlobal.getAuthorizationToken(userGlobal.getUserName()), pushType.ordinal(),
                    getRegistrationIdForSending(),
                    RiscoApplication.getCurrentInstance().getPackageName(), Imei, userGlobal.getLanguageCode(), highAlarmMsgToSilentMode,
                    shortSound);

            if (resp.getStatus() == 200) {
                LogDebug.i(TAG, "sendRegistrationID  information is changed successfully");
            } else {
                LogDebug.i(TAG, "sendRegistrationID  Error code : " + resp.getStatus());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Ends the account session: clears cached site responses and notification registration
     * records, then the current user's tokens, session and site id, and the in-memory registration
     * id, language code, panel image and quick buttons. The stored user name, password and panel
     * id are kept.
     */
    public void logout() {
        clearSavedSharedPrefSiteData();
        // Each setter looks up the user name again, so these entries are cleared for the user who
        // is logged in at this point.
        setAuthorizationTokenExpiresAt(null, getUserName());
        setAuthorizationToken(null, getUserName());
        setAuthorizationTokenType(null, getUserName());
        setAuthorizationRefreshToken(null, getUserName());
        setICAPISessionIdExpiresAt(null, getUserName());
        setICAPISessionId(null, getUserName());
        setICAPISiteId(null, getUserName());

        registrationId = null;
        languageCode = null;
        panelImage = null;

        mMapQuickButtonItems.clear();
        isLoggedIn = false;
    }

    /**
     * Resets the NVR helper and removes five cached response entries; unlike
     * clearSavedSharedPrefSiteData it leaves the notification registration preferences alone.
     */
    public void clearCache() {
        RiscoDahuaP2PNvr.getInstance().reset();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PrefSiteDetails");
        editor.remove("PrefUserInfo");
        editor.remove("PrefFollowerGet");
        editor.remove("prefsitegetall");
        editor.remove("prefpanelgetstate");
        editor.commit();
    }

    /**
     * Snapshot filled by doBackup and read by doRestore; its map field takes the same map
     * reference as the live one.
     */
    private class CloneDs {
        String cachedICAPISiteId;
        String cachedICAPISessionId;
        String cachedICAPISessionIdExpiresAt;
        String userName;
        String languageCode;
        String panelImage;
        HashMap<Integer, ArrayList<QuickButtonItem>> mMapQuickButtonItems;
    }


    /**
     * Session values are read using the userName field as it stands rather than getUserName(), so
     * that field must already be loaded for the right entries to be found.
     */
    public void doBackup() {
        cloneDs.userName = this.userName;
        cloneDs.languageCode = this.languageCode;
        cloneDs.panelImage = this.panelImage;
        cloneDs.mMapQuickButtonItems = this.mMapQuickButtonItems;
        cloneDs.cachedICAPISiteId = getICAPISiteId(userName);
        cloneDs.cachedICAPISessionId = getICAPISessionId(userName);
        cloneDs.cachedICAPISessionIdExpiresAt = getICAPISessionIdExpiresAt(userName);
    }

    /**
     * Does nothing if the backup has no site id, such as when doBackup never ran or ran with no
     * site selected. Otherwise it restores the fields and writes the three session values back
     * under the restored user name.
     */
    public void doRestore() {
        if (cloneDs.cachedICAPISiteId == null)
            return;
        this.userName = cloneDs.userName;
        this.languageCode = cloneDs.languageCode;
        this.panelImage = cloneDs.panelImage;
        this.mMapQuickButtonItems = cloneDs.mMapQuickButtonItems;
        setICAPISiteId(cloneDs.cachedICAPISiteId, userName);
        setICAPISessionId(cloneDs.cachedICAPISessionId, userName);
        setICAPISessionIdExpiresAt(cloneDs.cachedICAPISessionIdExpiresAt, userName);
    }

    /**
     * Leaves the site but keeps the account tokens, unlike logout: only the site id, session id,
     * its expiry and the site-level in-memory fields are cleared.
     */
    public void logoutSite() {
        languageCode = null;
        panelImage = null;
        setICAPISiteId(null, getUserName());
        setICAPISessionIdExpiresAt(null, getUserName());
        setICAPISessionId(null, getUserName());
        mMapQuickButtonItems.clear();
    }


    /**
     * Nothing is removed when RGSystem reports isFalckDesign.
     */
    public void removePassword() {
        if (!RGSystem.getInstance().isFalckDesign()) {
            setPassword(null);
            // setPassword(null) deletes only the stored entry and does not touch the field, so the
            // field is cleared here as well.
            password = null;
        }
    }

    /**
     * Returns the cached field if set. Otherwise it moves any legacy plain shared-preference value
     * into current-panel storage and then reads that storage.
     */
    public String getUserName() {

        if (this.userName != null) {
            return userName;
        }

        this.userName = DataStorageManager.getFromSharedPreferences(context, KEY_USER_NAME);

        DataStorageManager dataStorageManager = new DataStorageManager(context);

        // The legacy entry is deleted before the panel-storage save, so if that save fails the
        // value is not found in either place afterwards.
        if (this.userName != null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_USER_NAME);
            dataStorageManager.saveCurrentPanelData(KEY_USER_NAME, userName);
        }

        // The result always comes from panel storage, even when nothing was migrated.
        this.userName = dataStorageManager.getCurrentPanelData(KEY_USER_NAME);

        return this.userName;
    }

    /**
     * A value that is empty after trimming deletes the stored entry, e.g. "  " counts as empty.
     * The field is updated only when the save succeeds.
     */
    public void setUserName(String userName) {
        // Strip leading and trailing whitespace before saving the user name
        if (userName != null) {
            userName = userName.trim();
        }

        DataStorageManager dataStorageManager = new DataStorageManager(context);

        if (userName == null || userName.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(KEY_USER_NAME);
        } else {
            if (dataStorageManager.saveCurrentPanelData(KEY_USER_NAME, userName)) {
                this.userName = userName;
            }
        }
    }

    /**
     * Same cache-then-migrate lookup as getUserName, using KEY_PASSWORD.
     */
    public String getPassword() {
        if (password != null) {
            return password;
        }

        this.password = DataStorageManager.getFromSharedPreferences(context, KEY_PASSWORD);

        DataStorageManager dataStorageManager = new DataStorageManager(context);

        if (password != null) {
            DataStorageManager.deleteFromSharedPreferences(context, KEY_PASSWORD);
            dataStorageManager.saveCurrentPanelData(KEY_PASSWORD, password);
        }

        this.password = dataStorageManager.getCurrentPanelData(KEY_PASSWORD);

        return this.password;
    }

    /**
     * Null or empty deletes the stored entry without clearing the field; the field changes only
     * after a successful save.
     */
    public void setPassword(String password) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        if (password == null || password.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(KEY_PASSWORD);
        } else {
            if (dataStorageManager.saveCurrentPanelData(KEY_PASSWORD, password)) {
                this.password = password;
            }
        }
    }

    /**
     * Reads shared preferences on every call and does not use the registrationId field.
     */
    public String getPlainRegistrationId() {
        return DataStorageManager.getFromSharedPreferences(context, KEY_REGISTRATION_ID);
    }

    public boolean isNotificationTokenSent(String userName, String token) {
        return false;
    }

    /**
     * Stores the token in the "PrefNotificationRegistration" file under the user name as key; with
     * a null or empty name an empty edit is committed.
     */
    public void notificationTokenSent(String userName, String token) {
        SharedPreferences pref = RiscoApplication.getCurrentInstance().getSharedPreferences("PrefNotificationRegistration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (userName != null && !userName.isEmpty())
            editor.putString(userName, token);
        editor.commit();
    }

    /**
     * The field changes only if the save to shared preferences succeeds.
     */
    public void setRegistrationId(String registrationId) {
        if (DataStorageManager.saveToSharedPreferences(context, KEY_REGISTRATION_ID, registrationId)) {
            this.registrationId = registrationId;
        }
    }

    /**
     * Static variant for callers without an instance; it writes only to storage and leaves any
     * instance field unchanged.
     */
    public static boolean setRegistrationIdDB(String registrationId, Context context) {
        return DataStorageManager.saveToSharedPreferences(context, KEY_REGISTRATION_ID, registrationId);
    }

    /**
     * A stored id with no push type makes GCM the push type. If the type is still unset, which
     * happens only when no non-empty id exists, null is returned. Example: id present and type
     * null stores "GCM" and returns the id.
     */
    public String getRegistrationIdForSending() {
        String registrationId = getPlainRegistrationId();

        if (getPushType() == null && registrationId != null && registrationId.length() > 0) {
            setPushType(PushType.GCM.value);
        }

        if (getPushType() == null) {
            registrationId = null;
        }
        LogDebug.i(TAG, "getRegistrationIdForSending() called:: " + registrationId);
        return registrationId;
    }

    /**
     * A null argument stores "" as the panel id, and getPanelID then returns "" rather than
     * falling back to the user name.
     */
    public void setUserDetails(SiteGetDetails siteGetDetails) {
        if (siteGetDetails != null) {
            setPanelID(siteGetDetails.getControlPanel().getCpid());
        } else {
            setPanelID("");
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRegisterListener(OnGCMRegistrationFailedListener listener) {
        this.registerListener = listener;
    }

    /**
     * While the field is null, every call reads shared preferences again.
     */
    public String getPanelImage() {
        if (this.panelImage != null) {
            return this.panelImage;
        }
        this.panelImage = DataStorageManager.getFromSharedPreferences(context, KEY_PANEL_IMAGE);
        return this.panelImage;
    }

    public void setPanelImage(String panelImage) {
        if (DataStorageManager.saveToSharedPreferences(context, KEY_PANEL_IMAGE, panelImage)) {
            this.panelImage = panelImage;
        }
    }

    /**
     * @return can be one of " PushType ".
     */
    public String getPushType() {
        // Reads storage on every call; the field only mirrors the last value read.
        this.pushType = DataStorageManager.getFromSharedPreferences(context, KEY_PUSH_TYPE);
        return pushType;
    }

    public void setPushType(String pushType) {
        if ((DataStorageManager.saveToSharedPreferences(context, KEY_PUSH_TYPE, pushType))) {
            this.pushType = pushType;
        }
    }

    public static boolean setPushTypeDB(String pushType, Context context) {
        return DataStorageManager.saveToSharedPreferences(context, KEY_PUSH_TYPE, pushType);
    }

    /**
     * With no stored panel id, the user name is used instead; that fallback is cached in the field
     * but never saved.
     */
    public String getPanelID() {
        if (this.panelID != null) {
            return panelID;
        }

        this.panelID = DataStorageManager.getFromSharedPreferences(context, KEY_PANEL_ID);
        if (this.panelID == null) {
            this.panelID = getInstance().getUserName();
        }
        return panelID;
    }

    public void setPanelID(String panelID) {
        if ((DataStorageManager.saveToSharedPreferences(context, KEY_PANEL_ID, panelID))) {
            this.panelID = panelID;
        }
    }

    /**
     * Returns the on-demand settings of the first assigned MS that has any, or null when there are
     * no site details, no assigned list, or no MS with settings.
     */
    public MSDSettings getMSOnDemandSetting() {
        RGSystem system = RGSystem.getInstance();
        if (system.getSiteDetails() != null && system.getSiteDetails().getAssignedMS() != null) {
            ArrayList<MS> assignedMS = system.getSiteDetails().getAssignedMS();
            for (int i = 0; i < assignedMS.size(); i++) {
                MS ms = assignedMS.get(i);
                if (ms.getOnDemand() != null) {
                    return ms.getOnDemand();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the settings only on the first MS that already has on-demand settings; if none has
     * them, nothing is set.
     */
    public void setMSOnDemandSetting(MSDSettings settings) {
        RGSystem system = RGSystem.getInstance();
        if (system.getSiteDetails() != null && system.getSiteDetails().getAssignedMS() != null) {
            ArrayList<MS> assignedMS = system.getSiteDetails().getAssignedMS();
            for (int i = 0; i < assignedMS.size(); i++) {
                MS ms = assignedMS.get(i);
                if (ms.getOnDemand() != null) {
                    ms.setOnDemand(settings);
                    return;
                }
            }
        }
    }

    /**
     * Returns the live map, so a caller's changes affect this user's state directly.
     */
    public HashMap<Integer, ArrayList<QuickButtonItem>> getQuickButtonItems() {
        return mMapQuickButtonItems;
    }

    /**
     * Null empties the current map in place; a non-null map becomes the live map itself.
     */
    public void setQuickButtonItems(HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtonItems) {
        if (mapQuickButtonItems == null) {
            mMapQuickButtonItems.clear();
        } else {
            mMapQuickButtonItems = mapQuickButtonItems;
        }
    }

    /**
     * A missing id gives a new empty list that is not stored, so items added to it are not kept.
     */
    public ArrayList<QuickButtonItem> getQuickButtonItems(int pssID) {
        ArrayList<QuickButtonItem> items = mMapQuickButtonItems.get(pssID);
        if (items == null) {
            return new ArrayList<QuickButtonItem>();
        }
        return items;
    }


    /**
     * Falls back to "Bearer" when no token type is stored for the user.
     */
    public String getAuthorizationTokenType(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);

        String tokenType = dataStorageManager.getFoggyData(ICAPI_TOKEN_TYPE, userName);
        if (tokenType == null) {
            tokenType = "Bearer";
        }
        return tokenType;
    }

    public void setAuthorizationTokenType(String tokenType, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_TOKEN_TYPE, tokenType, userName);
    }

    public String getAuthorizationToken(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        String token = dataStorageManager.getFoggyData(ICAPI_TOKEN, userName);
        return token;
    }

    public void setAuthorizationToken(String token, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_TOKEN, token, userName);

    }

    public String getAuthorizationRefreshToken(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        return dataStorageManager.getFoggyData(ICAPI_REFRESH_TOKEN, userName);
    }

    public void setAuthorizationRefreshToken(String token, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_REFRESH_TOKEN, token, userName);
    }

    public String getAuthorizationTokenExpiresAt(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        String token = dataStorageManager.getFoggyData(ICAPI_TOKEN_EXPIRESAT, userName);
        return token;
    }

    public void setAuthorizationTokenExpiresAt(String token, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_TOKEN_EXPIRESAT, token, userName);
    }

    public String getICAPISessionId(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        String tokenSessionId = dataStorageManager.getFoggyData(ICAPI_SESSION_ID, userName);
        return tokenSessionId;
    }

    public void setICAPISessionId(String token, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_SESSION_ID, token, userName);
    }

    public String getICAPISessionIdExpiresAt(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        String token = dataStorageManager.getFoggyData(ICAPI_SESSION_ID_EXPIRESAT, userName);
        return token;
    }

    public void setICAPISessionIdExpiresAt(String siteId, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_SESSION_ID_EXPIRESAT, siteId, userName);
    }

    /**
     * Uses the singleton's current user name; a non-empty stored site id means logged in to a
     * site, and any exception gives false.
     */
    public boolean isLoggedInToSite() {
        boolean isLoggedIn = false;
        try {
            RGUser userGlobal = RGUser.getInstance();
            String userName = userGlobal.getUserName();
            DataStorageManager dataStorageManager = new DataStorageManager(context);
            String siteId = dataStorageManager.getFoggyData(ICAPI_SITE_ID, userName);
            if (siteId != null && siteId.length() > 0) {
                isLoggedIn = true;
            }
        } catch (Exception ex) {
        }
        return isLoggedIn;
    }

    public String getICAPISiteId(String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        String siteId = dataStorageManager.getFoggyData(ICAPI_SITE_ID, userName);
        return siteId;
    }

    public void setICAPISiteId(String siteId, String userName) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);
        dataStorageManager.saveFoggyData(ICAPI_SITE_ID, siteId, userName);
    }

    /**
     * Removes the same five cached entries as clearCache and also clears the whole notification
     * registration file, which drops the tokens recorded for every user.
     */
    public void clearSavedSharedPrefSiteData() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("prefsitegetall");
        editor.remove("prefpanelgetstate");
        editor.remove("PrefSiteDetails");
        editor.remove("PrefUserInfo");
        editor.remove("PrefFollowerGet");
        editor.commit();

        RiscoApplication.getCurrentInstance().getSharedPreferences("PrefNotificationRegistration", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Null or empty deletes the stored date without clearing the field; the field changes only
     * after a successful save.
     */
    public void set24HourPostPond(String date) {
        DataStorageManager dataStorageManager = new DataStorageManager(context);

        if (date == null || date.length() == 0) {
            dataStorageManager.deleteCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
        } else {
            if (dataStorageManager.saveCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE, date)) {
                this.passwordPostpondDate = date;
            }
        }
    }

    /**
     * Same cache-then-migrate lookup as getUserName, using the postpone-date key.
     */
    public String get24HourPostPond() {
        if (passwordPostpondDate != null) {
            return passwordPostpondDate;
        }

        this.passwordPostpondDate = DataStorageManager.getFromSharedPreferences(context, ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);

        DataStorageManager dataStorageManager = new DataStorageManager(context);

        if (passwordPostpondDate != null) {
            DataStorageManager.deleteFromSharedPreferences(context, ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);
            dataStorageManager.saveCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE, passwordPostpondDate);
        }

        this.passwordPostpondDate = dataStorageManager.getCurrentPanelData(ICAPI_PASSWORD_24HOUR_REMAINDER_DATE);

        return this.passwordPostpondDate;
    }


    public boolean isMSDExpiered(ControlPanelEvent cpEvent) {
        return false;
    }

    /**
     * value is the string stored under KEY_PUSH_TYPE, while the ordinal is the number sent to the
     * server.
     */
    public static enum PushType {

        NONE("none"),
        APN("apn"),
        GCM("GCM"),
        JPUSH("jpush"),
        WNS("wns"),
        PushWoosh("push_woosh");

        private PushType(String value) {
            this.value = value;
        }

        public String value;
    }

    /**
     * The callback is made from doInBackground, so it runs on a worker thread, and any UI work
     * must be posted to the main thread.
     */
    public interface OnGCMRegistrationFailedListener {
        void OnGCMRegistrationFailed(String error);
    }
}
