/*
 * Sends JSON requests to a cloud web API for accounts, registration, sites, control panels,
 * notifications, followers, cameras, NVRs and billing, and turns each reply into a response model.
 * Each public request method builds its URL with getICAPIUrl, adds a JSON body and bearer or
 * session credentials, and sends it through getResponseWithClientCert. Binary smart-home commands
 * go through getResponseProtoBuf instead. Each method then fills its model, marking result or
 * status -1 when the body is empty or does not parse. The authenticate methods reuse the access
 * token and site session stored in RGUser until they near expiry, otherwise call authLogin and
 * siteLogin, backing up and restoring RGUser and RGSystem around the attempt. The isError family
 * turns a ResponseState into dialogs, logout and navigation. Static state is shared by all
 * instances: the context from setContext (needed before any request), the in-memory cache, the
 * first-call flags and two executors for queued work.
 */
package com.fendavel.irisco.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.CreateSite;
import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.MSDSettings;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.PersonInfoViewModel;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.RuleTrigger;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.SiteDetails;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.model.ValidationError;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.AppSettingsGetAll;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.cloud.response.Arm;
import com.fendavel.irisco.cloud.response.AuthLogin;
import com.fendavel.irisco.cloud.response.ControlPanelGetEventLog;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.CountryIndex;
import com.fendavel.irisco.cloud.response.CountryResponse;
import com.fendavel.irisco.cloud.response.Enroll;
import com.fendavel.irisco.cloud.response.FollowerResponse;
import com.fendavel.irisco.cloud.response.GetAllForUnverifiedUser;
import com.fendavel.irisco.cloud.response.GetRuleTriggers;
import com.fendavel.irisco.cloud.response.GetVideoEventByUID;
import com.fendavel.irisco.cloud.response.GetVideoEvents;
import com.fendavel.irisco.cloud.response.MSDHandle;
import com.fendavel.irisco.cloud.response.MSDSetup;
import com.fendavel.irisco.cloud.response.NewP2PCameraSession;
import com.fendavel.irisco.cloud.response.NotificationRegister;
import com.fendavel.irisco.cloud.response.NvrChangeAdminPassword;
import com.fendavel.irisco.cloud.response.NvrDetails;
import com.fendavel.irisco.cloud.response.NvrIndex;
import com.fendavel.irisco.cloud.response.NvrP2pSession;
import com.fendavel.irisco.cloud.response.PanicReport;
import com.fendavel.irisco.cloud.response.PartArm;
import com.fendavel.irisco.cloud.response.PasswordReset;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.cloud.response.SetOutputStatus;
import com.fendavel.irisco.cloud.response.SetRuleTrigger;
import com.fendavel.irisco.cloud.response.SetZoneBypassStatus;
import com.fendavel.irisco.cloud.response.SetZonePresenceMute;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.cloud.response.SiteLogout;
import com.fendavel.irisco.cloud.response.SiteSettingsGet;
import com.fendavel.irisco.cloud.response.SiteSettingsSet;
import com.fendavel.irisco.cloud.response.StateIndex;
import com.fendavel.irisco.cloud.response.TimezoneIndex;
import com.fendavel.irisco.cloud.response.TriggerZoneCamera;
import com.fendavel.irisco.cloud.response.UserConfirmationResponse;
import com.fendavel.irisco.cloud.response.UserInfoResponse;
import com.fendavel.irisco.cloud.response.UserInvitationInfo;
import com.fendavel.irisco.cloud.response.UserVerifyGet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.subscriptionplan.pay.CallSubscription;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoBillingLogger;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICAPI {
    private final static String TAG = "ICAPI";
    /**
     * Stays true until authenticateApi or authenticateUser has stored a token. While it is true,
     * both methods log in again even when the stored token has not expired. Their error paths, and
     * authenticateSite's, set it back to true so the following call starts from a full login
     * instead of reusing state from a failed attempt.
     */
    public static boolean firstAuthenticationCall = true;
    /**
     * Lets the first notificationRegisterAll call in the process send its request even when RGUser
     * already records the device token as sent. That first call clears it, and later calls then
     * depend on RGUser's record.
     */
    public static boolean firstPushSendCall = true;
    /**
     * Runs the tasks given to execute one at a time, in submission order. After executeShutdownNow
     * it stays shut down and execute drops new tasks without error until executeRestart replaces
     * it.
     */
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Created on first use by executeAsync. Unlike the single-thread executor, tasks here can run
     * in parallel on as many threads as needed.
     */
    private static ExecutorService sExecutorServiceCachedPool;
    /**
     * Built lazily by initStatusMap and initResultMap on the first lookup. Each maps an HTTP
     * status or API result code to a string resource id used in error dialogs.
     */
    private static HashMap<Integer, Integer> sMapStatus;
    private static HashMap<Integer, Integer> sMapResult;
    /**
     * Set by setContext and cast to RiscoApplication in getCurrentActivity. isNetworkConnected
     * reads it to reach the connectivity service, so it must be set before the first request is
     * made.
     */
    private static Context mContext;
    /**
     * Static, so an entry put through one ICAPI instance is visible to every other instance. Each
     * access synchronizes on the map object itself, and only cacheClear empties it.
     */
    private static volatile HashMap<String, Object> mCacheMap = new HashMap<>();
    private static boolean isDebug = false;
    /**
     * Plays the role of firstAuthenticationCall for the site session. siteLogin and the
     * authenticateSite methods clear it after storing a session, and the error paths set it back
     * so the next call logs in to the site again.
     */
    public static boolean firstAuthenticationSiteCall = true;
    /**
     * While set, isError still reports HTTP errors as errors but posts no dialog for them.
     */
    private static AtomicBoolean ignoreErrorUpToLogin = new AtomicBoolean(false);
    /**
     * Stored statically; in the code here it is only read when authenticateSite writes it to the
     * debug log.
     */
    private static CallSubscription callSubs;
    /**
     * Receives the current site that getSites takes out of its list, or null when RGUser has no
     * current site id.
     */
    private Site mSite;
    /**
     * Written only by the ten-argument notificationRegisterAll and sent as overrideMute by the
     * eight-argument overload. The value therefore persists on this instance for later calls,
     * false until first set.
     */
    private boolean mOverrideMute = false;
    /**
     * Companion of mOverrideMute, sent as useLongSound under the same rule.
     */
    private boolean mUseLongSound = false;
    /**
     * Lets siteGetAllV2 run the billing synchronization once. siteGetAllV2 clears it just before
     * synchronizing, and logout also clears it. It is set back to true only when the user picks
     * retry in the billing error dialog.
     */
    private static boolean isBillingNeedToBe_Sync = true;
    /**
     * The listener is kept in a static field until clearSubscriptionListener resets it to null.
     */
    public static void setCallSubscription(CallSubscription callSubs ){
        ICAPI.callSubs = callSubs;
    }

    public static void clearSubscriptionListener() {
        ICAPI.callSubs = null;
    }


    /**
     * Sets the flag that isError checks before posting an HTTP error dialog.
     */
    public static void ignoreErrorUpToLogin(boolean ignore) {
        ignoreErrorUpToLogin.set(ignore);
    }

    /**
     * Place object to cache
     *
     * @param aKey Key of cached Object
     * @param aObject Cached Object
     */
    public void cachePut(String aKey, Object aObject) {
        // Writes under the shared map's lock; a second put with the same key replaces the earlier
        // value for every instance.
        synchronized (mCacheMap) {
            mCacheMap.put(aKey, aObject);
        }
    }

    /**
     * Get from cache pool object with key
     *
     * @param aKey Key of cached Object
     */
    public Object cacheGet(String aKey) {
        // Returns null for an absent key; countryIndex and timezoneIndex take null as a cache miss
        // and go to the network.
        synchronized (mCacheMap) {
            return mCacheMap.get(aKey);
        }
    }

    /**
     * clear cache pool
     */
    public static void cacheClear() {
        // Empties the cache for every ICAPI instance, since the map is static.
        synchronized (mCacheMap) {
            mCacheMap.clear();
        }
    }

    public static Activity getCurrentActivity() {
        // Returns null until setContext has run. The cast below requires that mContext is the
        // application object.
        Activity currentActivity = null;
        if (mContext == null) {
            return null;
        }
        currentActivity = ((RiscoApplication) mContext).getCurrentActivity();
        return currentActivity;
    }

    /**
     * Check if response is valid and can be placed to cache. First condition
     * checks that result is OK (result = 0) Even if server returns HTTP status
     * 200 we cannot be sure that any error didn't occur on the webapi side, so
     * result is the most important
     */
    public boolean isValidForCache(String aResponse) {
        boolean res = false;
        try {
            // Nothing is cached unless the user is logged in both to the account and to a site.
            if (!RGUser.getInstance().isLoggedIn() || (!RGUser.getInstance().isLoggedInToSite())) {
                return false;
            }

            // Null or empty text, as produced by a failed connection, is never cacheable.
            if (aResponse == null || aResponse.isEmpty()) {
                return false;
            }
            JSONObject jsonObj = new JSONObject(aResponse);
            ResponseState state = new ResponseState();
            // Pre-set to -1 so a body without a result field cannot pass the result == 0 test
            // below.
            state.setResult(-1);
            state.fromJson(jsonObj);
            // Every condition must hold: result 0, empty error text, no validation errors, HTTP
            // status 200 and a payload. If getErrorText returned null, the call would throw, the
            // catch would print it, and false would be returned.
            if ((state.getResult() == 0) && (state.getErrorText().isEmpty()) && (state.getValidationErrors() == null) && (state.getStatus() == 200)
                    && (state.getResponseJSON() != null)) {
                // A payload that is only an empty object or an empty array counts as nothing worth
                // caching.
                if ("{}".equals(state.getResponseJSON().toString()) || "[]".equals(state.getResponseJSON().toString())) {
                    res = false;
                } else {
                    res = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    /**
     * Applies the same checks as isValidForCache but without the login requirement and without
     * pre-setting result to -1. Whether a body lacking a result field passes therefore depends on
     * ResponseState's default. siteGetAllV2, siteGetDetails and followerGet use it before saving
     * raw bodies to shared preferences.
     */
    public boolean isValidForCacheWithoutResultCode(String aResponse) {
        boolean res = false;
        try {

            if (aResponse == null || aResponse.isEmpty()) {
                return res;
            }
            JSONObject jsonObj = new JSONObject(aResponse);
            ResponseState state = new ResponseState();
            state.fromJson(jsonObj);
            if ((state.getResult() == 0) && (state.getErrorText().isEmpty()) && (state.getValidationErrors() == null) && (state.getStatus() == 200)
                    && (state.getResponseJSON() != null)) {
                if ("{}".equals(state.getResponseJSON().toString()) || "[]".equals(state.getResponseJSON().toString())) {
                    res = false;
                } else {
                    res = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    /*
     * In some scenarios dialog might be showing in another activity while
     * proceeding from current activity (for example a few buttons on MainScreen
     * can change main screen and call for new dialog with omitting old activity
     * just for this, we will check if dialog is not dismissed then dismiss it
     */
    public static boolean canReturnResponseToActivity() {
        // Uses the activity the application reports as current; the cast assumes it is a
        // FragmentActivity.
        FragmentActivity aCallingActivity = (FragmentActivity) getCurrentActivity();
        if (aCallingActivity == null) return false;
        boolean res = false;
        // Only STARTED and RESUMED satisfy isAtLeast(STARTED), so a created, paused-and-stopped or
        // destroyed activity yields false.
        if (aCallingActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && aCallingActivity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            res = true;
        }
        // When the response cannot be delivered, any dialog held by DialogManager is dismissed so
        // it does not stay over another screen. A failure while dismissing is printed and ignored.
        if (!res) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Applies the same lifecycle rule to an explicit activity. authenticateSite uses it to decide
     * whether a fragment change can be committed now or must wait.
     */
    public static boolean canReturnResponseToActivity(Activity currentActivity) {
        FragmentActivity aCallingActivity = (FragmentActivity) currentActivity;
        if (aCallingActivity == null) return false;
        boolean res = false;
        if (aCallingActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && aCallingActivity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            res = true;
        }
        if (!res) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Applies the same lifecycle rule to a fragment. A null fragment returns false without
     * dismissing anything.
     */
    public static boolean canReturnResponseToFragment(Fragment aCallingFragment) {
        if (aCallingFragment == null) return false;
        boolean res = false;
        if (aCallingFragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                && aCallingFragment.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            res = true;
        }
        if (!res) {
            try {
                DialogManager.getInstance().dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Must receive the application object, because getCurrentActivity casts it to
     * RiscoApplication. It must be called before any request, because isNetworkConnected reads it
     * at the start of every JSON call.
     */
    public static void setContext(Context aContext) {
        mContext = aContext;
    }

    /**
     * AUTHENTICATION AND REGISTRATION PART
     */
    /**
     * allows to login to ICAPI after successful login bearer (access) token is
     * returned (encoded string) together with expiration time expiresAt
     */
    public AuthLogin authLogin(String aServiceUrl, String aEmail, String aPassword) {
        // Without a context, getResponseWithClientCert falls back to the application context. An
        // empty body returns the model with result -1; a failed connection also arrives as an
        // empty string.
        String res = null;
        // The returned AuthLogin carries the outcome in its ResponseState. authenticateApi and
        // authenticateUser hand that state to isError, so every failure path below must leave a
        // non-zero result or an error status there.
        AuthLogin authLogin = new AuthLogin();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);

            // Credentials travel in the JSON body and no Authorization header is sent, since no
            // token exists yet.
            URL url = new URL(aServiceUrl + "/api/auth/login");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", aEmail);
            jsonObject.put("password", aPassword);

            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                authLogin.getResponseState().setResult(-1);
                return authLogin;
            }
            // A body containing a 4xx or 5xx "Status Code:" marker is treated as an HTTP failure
            // and is not parsed as JSON.
            if (getHttpErrorMatcher(res).find()) {
                // Takes the first run of three digits anywhere in the body as the HTTP status. For
                // a body reading "Status Code: 503 Service Unavailable", the status becomes 503
                // and the result -1.
                Matcher matcher = Pattern.compile("\\.*(\\d{3})\\.*").matcher(res);
                if (matcher.find()) {
                    authLogin.getResponseState().setStatus(Integer.parseInt(matcher.group(1)));
                }
                authLogin.getResponseState().setResult(-1);
                return authLogin;
            }

            jsonObject = new JSONObject(res);

            authLogin.fromJson(jsonObject);

        } catch (IOException | JSONException e) {
            authLogin.getResponseState().setResult(-1);
            // A body that arrived but could not be parsed as JSON gets result 103, which
            // getResultString maps to the host-not-found message, plus the generic error text.
            if ((e instanceof JSONException) && res != null) {
                authLogin.getResponseState().setErrorText(RiscoApplication.getCurrentInstance().getString(R.string.general_error_message_no_error_code));
                authLogin.getResponseState().setResult(103);
            }
            // Network-level failures keep result -1 and only get the generic error text.
            if (e instanceof IOException) {
                authLogin.getResponseState().setErrorText(RiscoApplication.getCurrentInstance().getString(R.string.general_error_message_no_error_code));
            }

            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return authLogin;
    }

    /**
     * The class [4,5] matches the characters 4, comma or 5, so the pattern finds text such as
     * "Status Code: 4" or "Status Code: 5". Callers use find, so the marker may appear anywhere in
     * the body.
     */
    private Matcher getHttpErrorMatcher(String input) {
        String regex = "Status Code:\\s[4,5]\\.*";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(input);
    }

    /**
     * Allows to enroll (register) a new user
     *
     * @param aServiceUrl Service Url
     * @param aEnroll Model class com.fendavel.irisco.cloud.model.Enroll
     */
    public Enroll registerEnroll(Context aContext, String aServiceUrl, com.fendavel.irisco.cloud.model.Enroll aEnroll) {
        // An empty reply returns the model as constructed, without result -1. A 4xx/5xx marker in
        // the body, an I/O error or unparsable JSON sets result -1.
        String res = null;
        Enroll enroll = new Enroll();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/Register/enroll");
            // The caller's context is passed, but getResponseWithClientCert only uses it to check
            // for null resources before connecting.
            res = getResponseWithClientCert(aContext, "POST", url, aEnroll.toJson().toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                return enroll;
            }
            if (getHttpErrorMatcher(res).find()) {
                enroll.setResult(-1);
                return enroll;
            }
            JSONObject jsonObject = new JSONObject(res);
            enroll.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            enroll.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return enroll;
    }

    /**
     * Checks if given email exists in the system
     *
     * @param aServiceUrl Service Url
     * @param aEmail Email string
     */
    public ResponseJson registerCheckEmail(String aServiceUrl, String aEmail) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The email is URL-encoded as UTF-8, so "a+b@x" is sent as a%2Bb%40x and the plus is
            // not read as a space.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/register/checkEmail?email=%s", URLEncoder.encode(aEmail, "UTF-8")));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            // An empty body leaves resJson as constructed; only a non-empty body is checked for
            // the error marker and parsed.
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject;

                if (getHttpErrorMatcher(res).find()) {
                    resJson.setResult(-1);
                    return resJson;
                }
                jsonObject = new JSONObject(res);
                resJson.fromJson(jsonObject);
            }
        } catch (IOException | JSONException e) {
            // An InterruptedIOException leaves the result as it was; any other I/O or JSON failure
            // sets -1.
            if (!(e instanceof InterruptedIOException)) {
                resJson.setResult(-1);
            }

            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Returns the known sites sorted by name, without the currently selected one
     */
    private ArrayList<Site> getSites() {
        // Removes the current site and returns the rest for a picker-style list. The removed site
        // is kept in mSite.
        RGUser rgUser = RGUser.getInstance();
        String currentSiteId = rgUser != null ? rgUser.getICAPISiteId(rgUser.getUserName()) : null;
        ArrayList<Site> arraySites = RGSystem.getInstance().getArraySites();
        // Works on a copy, so RGSystem's own list is neither reordered nor shortened, and a null
        // list gives an empty result.
        ArrayList<Site> sites = arraySites != null ? new ArrayList<>(arraySites) : new ArrayList<>();
        if (currentSiteId != null) {
            for (int i = 0; i < sites.size(); i++) {
                // Ids are compared as text, ignoring case, against the stored current site id;
                // only the first match is removed.
                if (String.valueOf(sites.get(i).getId()).equalsIgnoreCase(currentSiteId)) {
                    mSite = sites.remove(i);
                    break;
                }
            }
        } else {
            mSite = null;
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower code points. A site with a null name would make the sort throw.
        Collections.sort(sites, (site, otherSite) -> site.getName().compareTo(otherSite.getName()));
        return sites;
    }

    /**
     * Allows to update user personal info
     *
     * @param aServiceUrl   Service Url
     * @param aTokenType    "Bearer"
     * @param aAccessToken  Access token (Bearer)
     * @param aPersonInfo   Person info model
     */
    public ResponseJson updateUserInfo(Context aContext, String aServiceUrl, String aTokenType, String aAccessToken,
                                       PersonInfoViewModel aPersonInfo) {
        // The body is the person model's own JSON. An empty reply leaves the model as constructed,
        // while a 4xx/5xx marker or a parse failure sets result -1.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user");
            res = getResponseWithClientCert(aContext, "POST", url, aPersonInfo.toJSON().toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to get a page of inbox messages
     *
     * @param aTake Number of messages to return
     * @param aSkip Number of messages to skip
     */
    public ResponseJson takeInboxMessages(int aTake, int aSkip) {
        // Credentials and the service URL come from the RGUser and RGSystem singletons rather than
        // from parameters. Unlike the other inbox calls, this one returns null instead of a model
        // when either singleton is missing.
        RGSystem rgSystem = RGSystem.getInstance();
        RiscoApplication aContext = RiscoApplication.getCurrentInstance();
        RGUser rgUser = RGUser.getInstance();
        if (rgUser == null || rgSystem == null) {
            return null;
        }
        ResponseJson resJson = new ResponseJson(true);
        try {
            String aServiceUrl = getICAPIUrl(rgSystem.getElasURL());
            // Paging uses take and skip: take=20 with skip=40 asks for messages 41 to 60, the
            // third page of twenty.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/inbox?take=%d&skip=%d", aTake, aSkip));
            String res = getResponseWithClientCert(aContext, "GET", url, null, rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()), null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to get inbox message counters
     */
    public ResponseJson getUnreadMessagesCount() {
        // Assumes both singletons exist; there is no null check here, unlike takeInboxMessages.
        RGSystem rgSystem = RGSystem.getInstance();
        RiscoApplication aContext = RiscoApplication.getCurrentInstance();
        RGUser rgUser = RGUser.getInstance();
        ResponseJson resJson = new ResponseJson();
        try {
            String aServiceUrl = getICAPIUrl(rgSystem.getElasURL());
            URL url = new URL(aServiceUrl + "/api/wuws/inbox/counts");
            String res = getResponseWithClientCert(aContext, "GET", url, null, rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()), null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to mark inbox messages as read
     *
     * @param aMessageIds Message ids (numeric strings)
     */
    public ResponseJson markAsRead(ArrayList<String> aMessageIds) {
        RGSystem rgSystem = RGSystem.getInstance();
        RiscoApplication aContext = RiscoApplication.getCurrentInstance();
        RGUser rgUser = RGUser.getInstance();
        ResponseJson resJson = new ResponseJson();
        try {
            JSONObject jObj = new JSONObject();
            JSONArray ids = new JSONArray();
            // Each id must be a decimal integer string. A NumberFormatException from parseInt is
            // not one of the caught types and reaches the caller. For ids "12" and "7" the body is
            // {"messageIds":[12,7]}.
            for (String aMessageId : aMessageIds) {
                ids.put(Integer.parseInt(aMessageId));
            }
            jObj.put("messageIds", ids);
            String aPostBody = jObj.toString();
            String aServiceUrl = getICAPIUrl(rgSystem.getElasURL());
            URL url = new URL(aServiceUrl + "/api/wuws/inbox/markasread");
            String res = getResponseWithClientCert(aContext, "POST", url, aPostBody, rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()), null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to create new Site (location) for Verified user (user have to have Verified email)
     *
     * @param aServiceUrl  Service Url
     * @param aTokenType   "Bearer"
     * @param aAccessToken Access token (Bearer)
     * @param aCreateSite  Model class SiteCreate
     */
    public ResponseJson registerCreateNewSite(String aServiceUrl, String aTokenType, String aAccessToken, CreateSite aCreateSite) {
        // Here an empty reply is marked -1, unlike registerEnroll. There is no check for the HTTP
        // error marker; a non-JSON error body fails in the JSON parse and also ends as -1.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/Register/createNewSite");

            // The token is passed in by the caller, not read from RGUser.
            res = getResponseWithClientCert(null, "POST", url, aCreateSite.toJson().toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * VERIFICATION
     */
    /**
     * Allow to get User info (UserInfo)
     *
     * @param aServiceUrl   Service Url
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     */
    public UserInfoResponse userInfo(String aServiceUrl, String aTokenType, String aAccessToken) {
        String res = null;
        UserInfoResponse resJson = new UserInfoResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // This endpoint is also read by passwordLastChangeAt, which does not store the body.
            URL url = new URL(aServiceUrl + "/api/ic/user/info");
            res = getResponseWithClientCert(null, "GET", url, null, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
            Context aContext = RiscoApplication.getCurrentInstance();
            // The raw body is saved under PrefUserInfo only when the parsed user has a verified
            // email and an application instance exists. Unverified users are never cached.
            if (resJson.getUserInfo() != null && resJson.getUserInfo().isEmailVerified() && aContext != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
                sp.edit().putString("PrefUserInfo", res).apply();
            }

        } catch (Exception e) {
            // Every Exception is caught here, so a failure in the preference write or in the
            // getters also marks the result -1.
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to get all user's verified sites
     *
     * @param aServiceUrl   Service Url
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aEmail        User's email to verify
     * @param aPassword     User's password to verify
     */
    public GetAllForUnverifiedUser getAllForUnverifiedUser(String aServiceUrl, String aTokenType, String aAccessToken, String aEmail,
                                                           String aPassword) {
        // Sends the user's name and password in the body alongside the bearer token; an empty
        // reply or any failure marks -1.
        String res = null;
        GetAllForUnverifiedUser resJson = new GetAllForUnverifiedUser();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/site/GetAllForUnverifiedUser");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserName", aEmail);
            jsonObject.put("Password", aPassword);
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to get site by Id
     *
     * @param aServiceUrl   Service Url
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aEmail        User's email to verify
     * @param aPassword     User's password to verify
     * @param aSiteId       String to identify site
     * @param aPin          String to identify
     */
    public ResponseJson getSiteForUnverifiedUser(String aServiceUrl, String aTokenType, String aAccessToken, String aEmail,
                                                 String aPassword, String aSiteId, String aPin) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Same credential body as getAllForUnverifiedUser plus the site id and, when given,
            // the PIN.
            URL url = new URL(aServiceUrl + "/api/wuws/site/GetSiteForUnverifiedUser");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserName", aEmail);
            jsonObject.put("Password", aPassword);
            jsonObject.put("SiteId", aSiteId);
            // A null PIN leaves the key out of the body entirely.
            if (aPin != null) {
                jsonObject.put("Pin", aPin);
            }
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to verify User by sending verification email to new address
     *
     * @param aServiceUrl   Service Url
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aNewEmail     String email address
     */
    public ResponseJson userVerifyPUT(String aServiceUrl, String aTokenType, String aAccessToken, String aNewEmail) {
        // Sends lower-case newEmail together with a fixed appId and the user's language code.
        // userVerifyEmailPUT hits the same endpoint with NewEmail only. An empty reply leaves the
        // model untouched.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/verify");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("newEmail", aNewEmail);
            jsonObject.put("appId", "eu-freecontrol");
            // RGUser.getInstance() must be non-null here; its language code selects the language
            // of the verification email.
            jsonObject.put("langId", RGUser.getInstance().getLanguageCode());
            res = getResponseWithClientCert(null, "PUT", url, jsonObject.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to verify User by sending verification email to new address
     *
     * @param aServiceUrl   Service Url
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aNewEmail     String email address
     */
    public ResponseJson userVerifyEmailPUT(String aServiceUrl, String aTokenType, String aAccessToken, String aNewEmail) {
        // Same PUT as userVerifyPUT but with the capitalized key NewEmail and without appId or
        // langId.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/verify");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("NewEmail", aNewEmail);
            res = getResponseWithClientCert(null, "PUT", url, jsonObject.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to Acknowledge user that his account has been verified
     *
     * @param aServiceUrl       Service Url
     * @param aValidationKey    String verification key
     */
    public UserVerifyGet userVerifyGET(String aServiceUrl, String aValidationKey) {
        String res = null;
        UserVerifyGet resJson = new UserVerifyGet();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The validation key goes into the query string without URL encoding, so it must
            // already contain only URL-safe characters. No credentials are sent.
            URL url = new URL(aServiceUrl + String.format("/api/ic/user/verify?validationKey=%s", aValidationKey));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to get info object about invited user
     *
     * @param aServiceUrl               Service url
     * @param aInvitationIdentifier     Invitation string identifier received per email (verification email for invited user)
     */
    public UserInvitationInfo userInvatationInfoPOST(String aServiceUrl, String aInvitationIdentifier) {
        String res = null;
        UserInvitationInfo resJson = new UserInvitationInfo();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // POST with no body: the identifier is passed in the query string, unencoded, and no
            // credentials are attached.
            URL url = new URL(aServiceUrl + String.format("/api/ic/invitation/info?invitationIdentifier=%s", aInvitationIdentifier));
            res = getResponseWithClientCert(null, "POST", url, null, null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to get info object about invited installer user
     *
     * @param aServiceUrl               Service url
     * @param aInvitationIdentifier     Invitation string identifier received per email (verification email for invited user)
     */
    public UserInvitationInfo userInvatationInstallerInfoPOST(String aServiceUrl, String aInvitationIdentifier) {
        String res = null;
        UserInvitationInfo resJson = new UserInvitationInfo();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Same endpoint as userInvatationInfoPOST, but the identifier travels in a JSON body
            // instead of the query string.
            URL url = new URL(aServiceUrl + "/api/ic/invitation/info");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invitationIdentifier", aInvitationIdentifier);
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to verify User
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aVerficationKey   String verification key
     * @param aUserInfo         UserInfo object
     */

    public ResponseJson userVerifyPOST(String aServiceUrl, String aTokenType, String aAccessToken, String aVerficationKey,
                                       UserInfo aUserInfo) {
        // Every location field is read through aUserInfo.getLocation(), so that location must not
        // be null or the call throws before any request is made.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/verify");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("validationKey", aVerficationKey);
            jsonObject.put("City", aUserInfo.getLocation().getTown());
            jsonObject.put("Name", aUserInfo.getName());
            jsonObject.put("Phone", aUserInfo.getLocation().getPhone1());
            jsonObject.put("Address", aUserInfo.getLocation().getAddress1());
            jsonObject.put("ZipCode", aUserInfo.getLocation().getZipCode());
            jsonObject.put("CountryId", aUserInfo.getLocation().getCountryId());
            jsonObject.put("State", aUserInfo.getLocation().getState());

            // Sent with the caller's bearer token. invitedUserVerifyPOST posts the same fields to
            // the same endpoint without credentials and adds the marketing opt-in.
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to verify User
     *
     * @param aServiceUrl           Service url
     * @param aVerficationKey       verification key
     */
    public UserConfirmationResponse userRegisterVerifyPOST(String aServiceUrl, String aVerficationKey) {
        String res = null;
        UserConfirmationResponse resJson = new UserConfirmationResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Confirms a new registration by key alone; no credentials are sent, and an empty
            // reply leaves the model as constructed.
            URL url = new URL(aServiceUrl + "/api/wuws/Register/verify");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("validationKey", aVerficationKey);
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to verify invited user
     *
     * @param aServiceUrl           Service url
     * @param aVerficationKey       verification key
     * @param aUserInfo             UserInfo object
     * @param aOptRecieveMarketInfo True or false (boolean)
     */
    public ResponseJson invitedUserVerifyPOST(String aServiceUrl, String aVerficationKey, UserInfo aUserInfo,
                                              boolean aOptRecieveMarketInfo) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/verify");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("validationKey", aVerficationKey);
            jsonObject.put("City", aUserInfo.getLocation().getTown());
            jsonObject.put("Name", aUserInfo.getName());
            jsonObject.put("Phone", aUserInfo.getLocation().getPhone1());
            jsonObject.put("Address", aUserInfo.getLocation().getAddress1());
            jsonObject.put("ZipCode", aUserInfo.getLocation().getZipCode());
            jsonObject.put("CountryId", aUserInfo.getLocation().getCountryId());
            jsonObject.put("State", aUserInfo.getLocation().getState());
            // The only field this body has beyond userVerifyPOST's.
            jsonObject.put("agreeToReceiveMarketingInformation", aOptRecieveMarketInfo);
            // No token is sent: an invited user has no session yet, so the validation key alone
            // must be accepted.
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jObject = new JSONObject(res);
            resJson.fromJson(jObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to create new installer account
     *
     * @param aServiceUrl               Service Url
     * @param aInvitationIdentifier     Invitation string identifier received per email (verification email for invited user)
     * @param aInvitedInstaller         Enroll model
     */
    public ResponseJson userInvatationSubmit(String aServiceUrl, String aInvitationIdentifier, com.fendavel.irisco.cloud.model.Enroll aInvitedInstaller) {
        // Builds the installer account from the enroll model: the invitation id, state 2, name and
        // contact details, with password and phone only when non-null. A null value given to
        // JSONObject.put leaves its key out of the body.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/invitation");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invitationIdentifier", aInvitationIdentifier);
            jsonObject.put("state", 2);
            if (aInvitedInstaller.getPassword() != null) {
                jsonObject.put("password", aInvitedInstaller.getPassword());
            }
            jsonObject.put("name", aInvitedInstaller.getName());
            // getUserContactDetails() must be non-null; it supplies the country, state, town,
            // address, zip code and phone.
            jsonObject.put("countryId", aInvitedInstaller.getUserContactDetails().getCountryId());
            jsonObject.put("countryState", aInvitedInstaller.getUserContactDetails().getCountryState());
            jsonObject.put("town", aInvitedInstaller.getUserContactDetails().getCity());
            jsonObject.put("address", aInvitedInstaller.getUserContactDetails().getAddress());
            jsonObject.put("zipCode", aInvitedInstaller.getUserContactDetails().getZipCode());
            if (aInvitedInstaller.getUserContactDetails().getPhone() != null) {
                jsonObject.put("phone", aInvitedInstaller.getUserContactDetails().getPhone());
            }
            // Reads the model's public field directly, not through a getter.
            jsonObject.put("sendUpdates", aInvitedInstaller.isAgredToReceiveMarketingInformation);
            res = getResponseWithClientCert(null, "POST", url, jsonObject.toString(), null, null, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }
            jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * COUNTRY
     */
    /**
     * allows to get all (nonempty) countries in the system
     *
     * @param aServiceUrl   Service URL
     * @param aTake         Number of countries (to return)
     * @param aSkip         Skip country (index)
     */
    public CountryIndex countryIndex(String aServiceUrl, int aTake, int aSkip) {
        // The key joins the unformatted path template with take and skip. countryIndex(url, 50, 0)
        // is cached under "/api/ic/country/Index?take=%1$d&skip=%2$d:50:0", so each page has its
        // own entry. The service URL is not part of the key, so a different server shares the same
        // entries.
        String cachKey = "/api/ic/country/Index?take=%1$d&skip=%2$d" + ":" + aTake + ":" + aSkip;
        CountryIndex country = (CountryIndex) this.cacheGet(cachKey);
        if (country != null) {
            return country;
        }
        country = new CountryIndex();
        String res = null;
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/ic/country/Index?take=%1$d&skip=%2$d", aTake, aSkip));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            // An empty reply is marked -1 and returned before caching.
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                country.fromJson(jsonObject);
            } else {
                country.setResult(-1);
                return country;
            }

            // Cached only when parsing left no error text, so failed lookups are fetched again on
            // the next call.
            if (country.getResponseState().getErrorText() == null) {
                this.cachePut(cachKey, country);
            }

            return country;
        } catch (IOException | JSONException e) {
            country.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return country;
    }

    /**
     * allows to get country details
     *
     * @param aServiceUrl   Service URL
     * @param aCountryId    Corressponding country id
     */
    public CountryResponse country(String aServiceUrl, int aCountryId) {
        String res = null;
        CountryResponse resJson = new CountryResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // No cache here, unlike countryIndex; each call goes to the network.
            URL url = new URL(aServiceUrl + String.format("/api/ic/country/%d", aCountryId));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get country regions
     *
     * @param aServiceUrl   Service URL
     * @param aCountryId    Corressponding country id
     */
    public StateIndex stateIndex(String aServiceUrl, int aCountryId) {
        String res = null;
        StateIndex resJson = new StateIndex();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Returns the country's regions, uncached; an empty reply or any failure is marked -1.
            URL url = new URL(aServiceUrl + String.format("/api/ic/country/%d/states", aCountryId));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * TIMEZONE
     */
    /**
     * allows to get a pack of timezones municipalities
     *
     * @param aServiceUrl   Service URL
     * @param aTake         Number of returned Indexes
     * @param aSkip         Skip index
     */
    public TimezoneIndex timezoneIndex(String aServiceUrl, int aTake, int aSkip) {
        // The request always asks for take=500 and skip=0, because the format string has no
        // placeholders for aTake and aSkip. Those arguments only make the cache key differ.
        String cachKey = "/api/ic/timezone/Index?take=500&skip=0" + ":" + aTake + ":" + aSkip;
        TimezoneIndex timezoneIndex = (TimezoneIndex) this.cacheGet(cachKey);
        if (timezoneIndex != null) {
            return timezoneIndex;
        }
        String res = null;
        TimezoneIndex resJson = new TimezoneIndex();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/ic/timezone/Index?take=500&skip=0", aTake, aSkip));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            // An empty reply returns the model without result -1 and without caching.
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            JSONObject jsonObject = new JSONObject(res);
            resJson.fromJson(jsonObject);
            // Only replies without error text are cached, as in countryIndex.
            if (resJson.getResponseState().getErrorText() == null) {
                this.cachePut(cachKey, resJson);
            }
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * SITE
     */
    /**
     * allows to get a (verified) site list
     *
     * @param aServiceUrl   Service URL
     * @param aTokenType    "Bearer"
     * @param aAccessToken  access token (Bearer)
     */
    public SiteGetAll siteGetAll(String aServiceUrl, String aTokenType, String aAccessToken) {
        // Delegates to siteGetAllV2, so this call may also run the one-time billing
        // synchronization and its dialog.
        SiteGetAll siteGetAll = siteGetAllV2(aServiceUrl, aTokenType, aAccessToken);
        return siteGetAll;
    }

    /**
     * Disables billing synchronization on the next site list request
     */
    public static void logout() {
        // Only switches off billing synchronization for later siteGetAllV2 calls. Tokens and
        // sessions are cleared elsewhere, for example by RGUser.logout in isError.
        ICAPI.isBillingNeedToBe_Sync = false;
    }


    /**
     * allows to get a (verified) site list and synchronize billing once
     *
     * @param aServiceUrl   Service URL
     * @param aTokenType    "Bearer"
     * @param aAccessToken  access token (Bearer)
     */
    public SiteGetAll siteGetAllV2(String aServiceUrl, String aTokenType, String aAccessToken) {
        // Fetches the site list, publishes its billing context to RGSystem, and on the first call
        // synchronizes billing through RiscoPay. The billing outcome can repeat the request, block
        // on a dialog, or return the list unchanged.
        String res = null;
        SiteGetAll siteGetAll = new SiteGetAll();
        try {
            String icapiUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(icapiUrl + "/api/wuws/site/GetAll/v2");
            // POST with no body; the list is scoped by the bearer token alone.
            res = getResponseWithClientCert(null, "POST", url, null, aTokenType, aAccessToken, null);
            // Saving before the empty check still skips empty bodies, because
            // isValidForCacheWithoutResultCode rejects null and empty text. The raw JSON goes to
            // prefsitegetall.
            if (this.isValidForCacheWithoutResultCode(res)) {
                Context aContext = RiscoApplication.getCurrentInstance();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext.getApplicationContext());
                sp.edit().putString("prefsitegetall", res).apply();
            }
            LogDebug.i("siteGetAllV2", "Response From siteGetAllV2 " + res);
            if (res == null || res.isEmpty()) {
                siteGetAll.setResult(-1);
                return siteGetAll;
            }

            JSONObject jsonObject = new JSONObject(res);
            siteGetAll.fromJson(jsonObject);
            // The billing context receives the parsed site list and is handed to RGSystem on every
            // successful parse, whether or not synchronization runs afterwards.
            EndUserBillingContext endUserBillingContext = siteGetAll.getEndUserBillingContext();
            endUserBillingContext.setSites(siteGetAll.getSites());
            RGSystem.getInstance().setEndUserBillingContext(endUserBillingContext);
            if (isBillingNeedToBe_Sync){
                // Cleared before synchronizing, so the recursive calls below do not synchronize
                // again unless the user asks for a retry.
                isBillingNeedToBe_Sync = false;
                int code = RiscoPay.synchronize(endUserBillingContext);
              // Code 2 closes the billing log and repeats the whole request; the flag is already
              // false, so the repeat only refreshes the list.
              if (code == 2){
                  RiscoBillingLogger.getInstance().close();
                  return siteGetAllV2(aServiceUrl, aTokenType, aAccessToken);
              }else if (code == 3) {
                  // Wait on this thread for the user's choice in the billing error dialog
                  CountDownLatch countDownLatch = new CountDownLatch(1);
                  AtomicInteger result = new AtomicInteger(-1);
                  // Posts the dialog to the main thread while this thread waits on the latch.
                  // Button 0 maps to retry (1), button 3 to sending logs (2), and any other button
                  // to giving up (3). This method must not run on the main thread, since the
                  // callback that releases the latch runs there.
                  ConstantsRisco.getActivity().runOnUiThread(()->DialogUI.
                          dialogBillingErrorMessage(RiscoPay.getLastSyncError(),(dialog, which) -> {
                      if (which == 0){
                          result.set(1);
                      }else if(which == 3){
                          result.set(2);
                      }else {
                          result.set(3);
                      }
                      countDownLatch.countDown();
                  })
                          .show());
                  // Waits without a timeout. An interrupt throws InterruptedException, which the
                  // outer catch turns into result -1.
                  countDownLatch.await();
                  int r = result.get();
                  // Retry re-enables synchronization before recursing, so the repeated call
                  // synchronizes again. The dialog can return as often as the user keeps choosing
                  // retry.
                  if (r == 1) {
                      isBillingNeedToBe_Sync = true;
                      return siteGetAllV2(aServiceUrl, aTokenType, aAccessToken);
                  }
                  if (r == 2){
                      // The list is returned as already parsed after the log prompt, without
                      // retrying.
                      RiscoApplication.getCurrentInstance().askToSendLogs();
                      return siteGetAll;
                  }
                  if (r == 3) {
                      // Giving up keeps synchronization off for the rest of the process unless a
                      // later retry sets the flag again.
                      isBillingNeedToBe_Sync = false;
                      return siteGetAll;
                  }
              }
            }


        } catch (Exception e) {
            // Any exception, including the latch interrupt or a missing billing context, marks the
            // whole list as failed.
            siteGetAll.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return siteGetAll;
    }



    /**
     * allows to login to site
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSiteId       Site id
     * @param aPinCode      Pin code
     * @param aLangId       Language id
     * @param aDevicePlatform   Device platform
     */
    public SiteLogin siteLogin(String aServiceUrl, String aTokenType, String aAccessToken, String aSiteId, String aPinCode, String aLangId,
                               int aDevicePlatform) {
        // Logs in to one site and, when a session comes back, stores it in RGUser and prefetches
        // site details and panel state. A billing lock instead shows the subscription dialog and
        // returns without a session.
        SiteLogin res = new SiteLogin();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The site id is placed into the path unencoded.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Login", aSiteId));
            JSONObject jObj = new JSONObject();
            if (aPinCode != null) {
                jObj.put("pinCode", aPinCode);
            }

            jObj.put("languageId", aLangId);
            // The device platform code is sent as given; the authenticate methods pass 0.
            jObj.put("DevicePlatform", aDevicePlatform);
            // Collects "key=value" strings that describe the device; the advertising id is added
            // first when available.
            JSONArray arr = new JSONArray();
            AdvertisingIdClient.Info idInfo = null;
            try {
                Activity currentActivity = ConstantsRisco.getActivity();
                //if we can't get activity just skip and override the array.
                if (currentActivity != null) {
                    // Google Play services does not allow getAdvertisingIdInfo on the main thread,
                    // so siteLogin must run on a worker thread. Its IOException is not among the
                    // two caught types and ends in the outer catch as result -1.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(currentActivity);
                }
                if (idInfo != null) {
                    arr.put("AndroidId=" + idInfo.getId());
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // Always sent, whatever happened to the advertising id lookup.
            arr.put("Platform=" + "Android");
            arr.put("Android SDK Version=" + String.valueOf(Build.VERSION.SDK_INT));
            arr.put("Application version=" + "5.7.0.0022");

            jObj.put("PlatformSpecificFeatures", arr);
            String httpRes = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (httpRes == null || httpRes.isEmpty()) {
                res.setResult(-1);
                return res;
            }

            // A 4xx/5xx marker ends the login with result -1 before any parsing.
            if (getHttpErrorMatcher(httpRes).find()) {
                res.setResult(-1);
                return res;
            }
            LogDebug.i(TAG, "siteLogin: " + httpRes);
            jObj = new JSONObject(httpRes);
            res.fromJson(jObj);

            //If session id is empty we need to check if it is a billing error
            String sessId = res.getSessionId();
            int sessionErrorStatus = res.getStatus();
            SiteBillingDetails siteBillingDetails = res.getSiteBillingDetails();
            // An empty session id together with billing details and status 403 marks a billing
            // lock. When billing is supported, the loading dialog is dismissed, stored PIN
            // attempts for the site are cleared and the subscription dialog is posted to the main
            // thread. In both cases the response is returned without storing a session.
            if (sessId != null && sessId.isEmpty() && siteBillingDetails != null && sessionErrorStatus == 403) {
                if (RiscoPay.appSupportBilling()) {
                    DialogManager.getInstance().dismissDialogLoading();
                    // ConstantsRisco.getActivity() must be a FragmentActivity here, or the cast
                    // throws into the outer catch.
                    DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) ConstantsRisco.getActivity(), aSiteId);
                    ConstantsRisco.getActivity().runOnUiThread(() ->
                            RiscoPayNavigation.getNavigation().callSubscriptionDialog(res, (FragmentActivity) ConstantsRisco.getActivity()));
                }
                return res;
            }
            RGUser rgUser = RGUser.getInstance();
            // Only status 200 stores the session id and expiry for the current user and marks the
            // site session as established, which lets authenticateSite reuse it later.
            if (res.getStatus() == 200 && rgUser != null) {
                String aUserName = RGUser.getInstance().getUserName();
                if (aUserName != null) {
                    rgUser.setICAPISessionId(res.getSessionId(), aUserName);
                    rgUser.setICAPISessionIdExpiresAt(res.getExpiresAt(), aUserName);
                    firstAuthenticationSiteCall = false;
                }
            }

            // A usable session triggers two follow-up requests whose return values are discarded.
            // They are made for their side effects, since siteGetDetails and controlPanelGetState
            // save their raw bodies to shared preferences.
            if (sessId != null && !sessId.isEmpty() && sessionErrorStatus != 403) {
                LogDebug.e(TAG, "siteGetDetails, siteGetDetails and  controlPanelGetState");
                // aServiceUrl has already been through getICAPIUrl; a parseable URL comes back
                // unchanged apart from case, so converting it again in the callee gives the same
                // string.
                siteGetDetails(aServiceUrl, aTokenType, aAccessToken, res.getSessionId(), aSiteId);
                controlPanelGetState(aServiceUrl, aTokenType, aAccessToken, res.getSessionId(), aSiteId, false);
            }
        } catch (Exception e) {
            res.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /*same login request as siteLogin, without the follow-up calls,
     * used for the edit screen*/
    public SiteLogin siteLoginForEdit(String aServiceUrl, String aTokenType, String aAccessToken, String aSiteId, String aPinCode, String aLangId, int aDevicePlatform) {
        // Sends exactly the same body as siteLogin. It stores no session, shows no billing dialog
        // and makes no follow-up requests, leaving the caller to interpret the SiteLogin.
        SiteLogin res = new SiteLogin();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Login", aSiteId));
            JSONObject jObj = new JSONObject();
            if (aPinCode != null) {
                jObj.put("pinCode", aPinCode);
            }

            jObj.put("languageId", aLangId);
            jObj.put("DevicePlatform", aDevicePlatform);
            JSONArray arr = new JSONArray();
            AdvertisingIdClient.Info idInfo = null;
            try {
                Activity currentActivity = ConstantsRisco.getActivity();
                //if we can't get activity just skip and override the array.
                if (currentActivity != null) {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(currentActivity);
                }
                if (idInfo != null) {
                    arr.put("AndroidId=" + idInfo.getId());
                }
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            arr.put("Platform=" + "Android");
            arr.put("Android SDK Version=" + String.valueOf(Build.VERSION.SDK_INT));
            arr.put("Application version=" + "5.7.0.0022");

            jObj.put("PlatformSpecificFeatures", arr);
            String httpRes = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (httpRes == null || httpRes.isEmpty()) {
                res.setResult(-1);
                return res;
            }

            if (getHttpErrorMatcher(httpRes).find()) {
                res.setResult(-1);
                return res;
            }
            jObj = new JSONObject(httpRes);
            res.fromJson(jObj);
        } catch (Exception e) {
            res.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * allows to logout from site
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aSessionToken     Session token
     * @param aSiteId           Site id
     */
    public SiteLogout siteLogout(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId) {
        String res = null;
        SiteLogout resJson = new SiteLogout();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Logout", aSiteId));
            JSONObject jObj = new JSONObject();
            // The session to end is identified by the token in the body. An empty reply leaves the
            // model untouched, and there is no check for the error marker.
            jObj.put("sessionToken", aSessionToken);

            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get site details
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aSiteId           Site Id
     */
    public SiteGetDetails siteGetDetails(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId) {
        // Failures are reported through status -1, not through result.
        String res = null;
        SiteGetDetails resJson = new SiteGetDetails();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/GetDetails", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setStatus(-1);
                return resJson;
            }
            jObj = new JSONObject(res);
            // The site id is passed to the model's parser together with the JSON.
            resJson.fromJson(jObj, aSiteId);
            // The raw body is saved under PrefSiteDetails only after it parsed and passed the
            // cache check.
            if (this.isValidForCacheWithoutResultCode(res)) {
                Context aContext = RiscoApplication.getCurrentInstance();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
                sp.edit().putString("PrefSiteDetails", res).apply();
            }
        } catch (Exception e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Reads details from the GET /api/ic/site endpoint with only the bearer token and no session
     * token. The result is not cached, and failures set status -1.
     */
    public SiteGetDetails siteGetDetailsIC(String aServiceUrl, String aTokenType, String aAccessToken, String aSiteId) {
        String res = null;
        SiteGetDetails resJson = new SiteGetDetails();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/ic/site/%s", aSiteId));
            res = getResponseWithClientCert(null, "GET", url, null, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setStatus(-1);
                return resJson;
            }
            JSONObject jObj = new JSONObject(res);
            resJson.fromJson(jObj, aSiteId);
        } catch (Exception e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get Video Events list
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aNewerThan    Newest date response
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aOffset       Offset value
     * @param aCount        Response values count
     */
    public GetVideoEvents siteGetVideoEvents(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                             String aSiteId, String aNewerThan, int aOffset, int aCount) {
        // Posts to the same GetEventLog endpoint as controlPanelGetEventLog but without
        // fromControlPanel, and parses into GetVideoEvents. An empty reply leaves the model
        // untouched.
        String res;
        GetVideoEvents resJson = new GetVideoEvents();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/GetEventLog", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("newerThan", aNewerThan);
            jObj.put("offset", aOffset);
            jObj.put("count", aCount);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allow to get video event by UID.
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aEventUID     UID from event
     */
    public GetVideoEventByUID siteGetVideoEventByUID(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                     String aSiteId, String aEventUID) {
        String res;
        GetVideoEventByUID resJson = new GetVideoEventByUID();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Positional format arguments put the site id first and the event UID second in the
            // path.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%1$s/GetVideoEventByUID/%2$s", aSiteId, aEventUID));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);

        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to update site details
     *
     * @param aServiceUrl           Service URL
     * @param aAccessToken          Access token (Bearer)
     * @param aTokenType            "Bearer"
     * @param aSessionToken         Pseudorandom string used for authenticating
     * @param aSiteId               Corressponding site Id
     * @param aSiteDetailsUpdate    update values (history site details)
     */
    public ResponseJson siteUpdateDetails(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                          String aSiteId, SiteDetails aSiteDetailsUpdate) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // All eight detail fields are always sent; null values are left out of the body by
            // JSONObject.put.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/UpdateDetails", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            jObj.put("SiteName", aSiteDetailsUpdate.getSiteName());
            jObj.put("CountryId", aSiteDetailsUpdate.getCountryId());
            jObj.put("State", aSiteDetailsUpdate.getState());
            jObj.put("City", aSiteDetailsUpdate.getCity());
            jObj.put("Address", aSiteDetailsUpdate.getAddress());
            jObj.put("ZipCode", aSiteDetailsUpdate.getZipCode());
            jObj.put("TimeZoneId", aSiteDetailsUpdate.getTimeZoneId());
            jObj.put("phone", aSiteDetailsUpdate.getPhone());
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to remove site
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Corressponding site Id
     */
    public ResponseJson siteDelete(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, int aSiteId) {
        // The site id is an int here, unlike the other site calls, and is formatted with %d.
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%d/resign", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            String aPostBody = jObj.toString();
            // Without a session token no body is sent at all, so the request relies on the bearer
            // token alone.
            if (aSessionToken == null) aPostBody = null;
            res = getResponseWithClientCert(null, "POST", url, aPostBody, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows request Alarm Panel state
     *
     * @param aServiceUrl               Service URL
     * @param aAccessToken              Access token (Bearer)
     * @param aTokenType                "Bearer"
     * @param aSessionToken             Pseudorandom string used for authenticating
     * @param aSiteId                   Site id
     * @param aIsFromBackGroundSiteTab  Check from site background
     */
    public ControlPanelGetState controlPanelGetState(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                     String aSiteId, boolean aIsFromBackGroundSiteTab) {
        String res = null;
        ControlPanelGetState resJson = new ControlPanelGetState();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/GetState", aSiteId));
            JSONObject jObj = new JSONObject();
            // The service key fromControlPanel carries the background-tab flag.
            jObj.put("fromControlPanel", aIsFromBackGroundSiteTab);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            // Uses the stricter isValidForCache, so the state is saved under prefpanelgetstate
            // only while the user is logged in to both account and site and the payload is
            // non-empty. The save happens before the empty check, which that test already covers.
            if (this.isValidForCache(res)) {
                Context aContext = RiscoApplication.getCurrentInstance();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext.getApplicationContext());
                sp.edit().putString("prefpanelgetstate", res).apply();
            }
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);

        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get a (verified) site event log
     *
     * @param aServiceUrl               Service URL
     * @param aAccessToken              Access token (Bearer)
     * @param aTokenType                "Bearer"
     * @param aSessionToken             Pseudorandom string used for authenticating
     * @param aSiteId                   Site id
     * @param aNewerThan                ?
     * @param aOffset                   ?
     * @param aCount                    Count of event log list
     * @param aIsFromBackGroundSiteTab  Check from site background
     */
    public ControlPanelGetEventLog controlPanelGetEventLog(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                           String aSiteId, String aNewerThan, int aOffset, int aCount,
                                                           boolean aIsFromBackGroundSiteTab) {
        // aNewerThan, aOffset and aCount go into the body unchanged, with the background flag and
        // session token. An empty reply or any exception is marked -1.
        String res = null;
        ControlPanelGetEventLog resJson = new ControlPanelGetEventLog();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/GetEventLog", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("newerThan", aNewerThan);
            jObj.put("offset", aOffset);
            jObj.put("count", aCount);
            jObj.put("fromControlPanel", aIsFromBackGroundSiteTab);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to arm system in specific mode
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aSiteId           Site id
     * @param aNewSystemStatus  Status system arm mode from partitionId
     */
    public Arm controlPanelArm(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                               String aSiteId, int aNewSystemStatus) {
        // The requested arm mode is sent as newSystemStatus. An empty reply returns the model
        // untouched, while I/O or JSON failures set -1.
        String res = null;
        Arm resJson = new Arm();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/Arm", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("newSystemStatus", aNewSystemStatus);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to arm partitions in specific mode
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aPartList     List of Partitions info from SiteGetDetailsResponse
     */
    public PartArm controlPanelPartArm(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                       String aSiteId, ArrayList<Partition> aPartList) {
        String res = null;
        PartArm resJson = new PartArm();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/PartArm", aSiteId));
            JSONObject jObj = new JSONObject();
            // The partitions are serialized by Partition.toJsonPartitions into the body's
            // partitions field.
            jObj.put("partitions", Partition.toJsonPartitions(aPartList));
            jObj.put("sessionToken", aSessionToken);
            String data = jObj.toString();
            // Unlike the other control-panel calls, this one passes the current activity as the
            // context.
            res = getResponseWithClientCert(ConstantsRisco.getActivity(), "POST", url, data, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to handle an MSD message by its tag
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aSiteId           Site id
     * @param aMessageTag       ? (long msdTag)
     */
    public MSDHandle msdHandle(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                               String aSiteId, long aMessageTag) {
        String res = null;
        MSDHandle resJson = new MSDHandle();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/MSDHandle", aSiteId));
            JSONObject jObj = new JSONObject();
            // The tag is sent as a long under msdTag; an empty reply returns the model untouched.
            jObj.put("msdTag", aMessageTag);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to schedule and enable / disable MSD reports manually
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aSetup        List of MSD report values (type, schedStart, schedEnd)
     */
    public MSDSetup msdSetup(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                             String aSiteId, MSDSettings aSetup) {
        String res = null;
        MSDSetup resJson = new MSDSetup();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/MSDSetup", aSiteId));
            JSONObject jObj = new JSONObject();
            // Type and schedule bounds are copied from the settings model as they are.
            jObj.put("type", aSetup.getType());
            jObj.put("schedStart", aSetup.getSchedStart());
            jObj.put("schedEnd", aSetup.getSchedEnd());
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to set bypass status for requested zones
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aZoneList     List of Zones object
     */
    public SetZoneBypassStatus setZoneBypassStatus(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                   String aSiteId, ArrayList<Zone> aZoneList) {
        String res = null;
        SetZoneBypassStatus resJson = new SetZoneBypassStatus();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/SetZoneBypassStatus", aSiteId));
            JSONObject jObj = new JSONObject();
            // Zone.toJsonArray serializes the zones with their bypass state into the zones field.
            jObj.put("zones", Zone.toJsonArray(aZoneList));
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);

        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to mute zone detection
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aZoneList     List of Zones
     * @param aMuteStatus   Mute or not muted
     */
    public SetZonePresenceMute setZonePresenceMute(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                   String aSiteId, ArrayList<Integer> aZoneList, boolean aMuteStatus) {
        String res = null;
        SetZonePresenceMute resJson = new SetZonePresenceMute();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/SetZonePresenceMute", aSiteId));
            JSONObject jObj = new JSONObject();
            // The ids are wrapped as a JSON array of numbers, so zones 3 and 5 are sent as [3,5].
            jObj.put("zoneIds", new JSONArray(aZoneList));
            jObj.put("mute", aMuteStatus);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);

        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to set utility output status (switch / keypad / Battery lock)
     *
     * @param aServiceUrl           Service URL
     * @param aAccessToken          Access token (Bearer)
     * @param aTokenType            "Bearer"
     * @param aSessionToken         Pseudorandom string used for authenticating
     * @param aSiteId               Site id
     * @param aUtilutyOutputDevices UtilityOutput object
     */
    public SetOutputStatus setOutputStatus(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                           String aSiteId, ArrayList<UtilityOutput> aUtilutyOutputDevices) {
        String res = null;
        SetOutputStatus resJson = new SetOutputStatus();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/SetOutputStatus", aSiteId));
            JSONObject jObj = new JSONObject();
            // UtilityOutput.toJsonArray builds the devices array from the outputs to change.
            jObj.put("devices", UtilityOutput.toJsonArray(aUtilutyOutputDevices));
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            // The top-level status is read before full parsing. A missing status key throws a
            // JSONException that the catch turns into -1, and a status of -1 skips fromJson.
            int statusResponse = jObj.getInt("status");
            if (statusResponse == -1) {
                resJson.setResult(-1);
            } else {
                resJson.fromJson(jObj);
            }
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get SmartHome rule triggers
     *
     * @param aServiceUrl           Service URL
     * @param aAccessToken          Access token (Bearer)
     * @param aTokenType            "Bearer"
     * @param aSessionToken         Pseudorandom string used for authenticating
     * @param aSiteId               Site id
     * @param aCurrentNGRuleIDsList RuleTrigger object
     */
    public GetRuleTriggers getRuleTriggers(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                           String aSiteId, ArrayList<RuleTrigger> aCurrentNGRuleIDsList) {
        String res;
        GetRuleTriggers resJson = new GetRuleTriggers();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/SmartHome/GetRuleTriggers", aSiteId));
            JSONObject jObj = new JSONObject();
            // The rule ids already known are sent so the reply can be compared with them.
            jObj.put("currentNGRuleIDs", RuleTrigger.toJsonRuleIds(aCurrentNGRuleIDsList));
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            // Failures set status -1 here, not result.
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to set SmartHome rule triggers
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aSiteId           Site id
     * @param aNGRuleTriggerEnt NGRuleTriggerEntry object
     */
    public SetRuleTrigger setRuleTrigger(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                         String aSiteId, RuleTrigger aNGRuleTriggerEnt) {
        String res;
        SetRuleTrigger resJson = new SetRuleTrigger();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/SmartHome/SetRuleTrigger", aSiteId));
            JSONObject jObj = new JSONObject();
            // The trigger entry is nested as an object under NGRuleTriggerEntry.
            jObj.put("NGRuleTriggerEntry", aNGRuleTriggerEnt.toJson());
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to trigger zone camera
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aZone         Zone object
     */
    public TriggerZoneCamera triggerZoneCamera(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId, Zone aZone) {
        String res = null;
        TriggerZoneCamera resJson = new TriggerZoneCamera();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/TriggerZoneCamera", aSiteId));
            JSONObject jObj = new JSONObject();
            // aZone.getPirCam() must be non-null; its snapshot settings are sent as a nested
            // object next to the zone id.
            jObj.put("zoneId", aZone.getZoneID());
            jObj.put("snapshotInfo", aZone.getPirCam().toJson());
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * NOTIFICATION
     */
    /**
     * allows to register a notification token for a site
     *
     * @param aServiceUrl           Service URL
     * @param aTokenType            "Bearer"
     * @param aAccessToken          Access token (Bearer)
     * @param aSessionToken         Pseudorandom string used for authenticating
     * @param aSiteId               Site id
     * @param aNotificationType     Status
     * @param aDeviceToken          Device token
     * @param aUDID                 UDID
     * @param aApplicationId        APPLICATION ID
     * @param aNotificationSound    NOTIFICATION SOUND
     */
    public NotificationRegister notificationRegister(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                     String aSiteId, int aNotificationType, String aDeviceToken, String aUDID, String aApplicationId,
                                                     String aNotificationSound) {
        // The log line masks the access and session tokens but prints the device token and the
        // other arguments.
        LogDebug.i(TAG, "notificationRegister() called with: aServiceUrl = [" + aServiceUrl + "], aTokenType = [" + aTokenType + "], aAuthorizationToken = [***], aSessionId = [***], aSiteId = [" + aSiteId + "], aNotificationType = [" + aNotificationType + "], aDeviceToken = [" + aDeviceToken + "], aUDID = [" + aUDID + "], aApplicationId = [" + aApplicationId + "], aNotificationSound = [" + aNotificationSound + "]");
        String res = null;
        NotificationRegister resJson = new NotificationRegister();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Notification/Register", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("notificationType", aNotificationType);
            jObj.put("deviceToken", aDeviceToken);
            // udid and notificationSound are optional and sent only when given.
            if (aUDID != null) {
                jObj.put("udid", aUDID);
            }
            jObj.put("applicationId", aApplicationId);
            if (aNotificationSound != null) {
                jObj.put("notificationSound", aNotificationSound);
            }
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            // An empty reply leaves the model as constructed; I/O or JSON failures set status -1.
            if (res != null && !res.isEmpty()) {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);
            }

        } catch (IOException | JSONException e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to add notification token to the system
     *
     * @param aServiceUrl               Service URL
     * @param aTokenType                "Bearer"
     * @param aAuthorizationToken       Authorization token (Bearer)
     * @param aNotificationType         Status
     * @param aDeviceToken              Device token
     * @param aApplicationId            APPLICATION ID
     * @param aNotificationSound        NOTIFICATION SOUND
     * @param aLangId                   Language Id
     * @param aOverrideMute             Mute or not muted
     * @param aLongNotification         Use long notification sound
     */
    public NotificationRegister notificationRegisterAll(String aServiceUrl, String aTokenType, String aAuthorizationToken,
                                                        int aNotificationType, String aDeviceToken, String aApplicationId, String aNotificationSound, String aLangId, boolean aOverrideMute,boolean aLongNotification) {
    // Stores the two flags on this instance and then delegates, so they also apply to later
    // eight-argument calls on the same object.
    this.mOverrideMute = aOverrideMute ;
    this.mUseLongSound = aLongNotification;
        return notificationRegisterAll(aServiceUrl, aTokenType, aAuthorizationToken, aNotificationType, aDeviceToken, aApplicationId, aNotificationSound,  aLangId);
    }

    public NotificationRegister notificationRegisterAll(String aServiceUrl, String aTokenType, String aAuthorizationToken,
                                                        int aNotificationType, String aDeviceToken, String aApplicationId, String aNotificationSound, String aLangId) {
        NotificationRegister resJson = new NotificationRegister();
        try {
            // After the first call in the process, a token that RGUser already records as sent for
            // this user is not sent again, and an untouched model is returned.
            if (!ICAPI.firstPushSendCall) {
                boolean sent = RGUser.getInstance().isNotificationTokenSent(RGUser.getInstance().getUserName(), aDeviceToken);
                if (sent) return resJson;
            }
            // Cleared before the request, so even a failed first attempt makes later calls depend
            // on RGUser's sent record.
            ICAPI.firstPushSendCall = false;
            String aServiceUrlTemp = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrlTemp + "/api/wuws/Notification/Register");
            JSONObject jObj = new JSONObject();
            jObj.put("notificationType", aNotificationType);
            jObj.put("deviceToken", aDeviceToken);
            jObj.put("applicationId", aApplicationId);
            if (aNotificationSound != null) {
                jObj.put("notificationSound", aNotificationSound);
            }
            // Sends the values left by the last ten-argument call on this instance, or false if
            // there was none.
            jObj.put("overrideMute", mOverrideMute);
            jObj.put("useLongSound", mUseLongSound);

            jObj.put("langId", aLangId);

            String res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAuthorizationToken, null);
            if (res != null && !res.isEmpty()) {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);
                // Only status 200 records the token as sent, so a failed registration is attempted
                // again on the next call.
                if (resJson.getStatus() == 200) {
                    RGUser.getInstance().notificationTokenSent(RGUser.getInstance().getUserName(), aDeviceToken);
                }
            }
        } catch (IOException | JSONException e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Mirrors notificationRegisterAll against the UnRegister endpoint, without overrideMute or
     * useLongSound. It neither checks nor clears the sent record kept in RGUser.
     */
    public NotificationRegister  notificationUnRegisterAll(String aServiceUrl, String aTokenType, String aAuthorizationToken,
                                                           int aNotificationType, String aDeviceToken, String aApplicationId,
                                                           String aNotificationSound, String aLangId) {
        NotificationRegister resJson = new NotificationRegister();
        try {

            String aServiceUrlTemp = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrlTemp + "/api/wuws/Notification/UnRegister");
            JSONObject jObj = new JSONObject();
            jObj.put("notificationType", aNotificationType);
            jObj.put("deviceToken", aDeviceToken);
            jObj.put("applicationId", aApplicationId);
            if (aNotificationSound != null) {
                jObj.put("notificationSound", aNotificationSound);
            }
            jObj.put("langId", aLangId);

            String res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAuthorizationToken, null);
            if (res != null && !res.isEmpty()) {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);

            }
        } catch (IOException | JSONException e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * CAMERA (P2P)
     */
    /**
     * allows to get camera P2P sessions
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aCameraId     Camera id
     */
    public NewP2PCameraSession newP2PCameraSession(String aServiceUrl, String aTokenType, String aAccessToken,
                                                   String aSessionToken, String aSiteId, String aCameraId) {
        String res = null;
        NewP2PCameraSession resJson = new NewP2PCameraSession();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Site id first and camera id second in the path, both unencoded.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%1$s/camera/%2$s/NewP2PSession", aSiteId, aCameraId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * SETTINGS
     */
    /**
     * allows to get settings (key-value) for site application
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     */
    public SiteSettingsGet siteSettingsGet(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId) {
        String res = null;
        SiteSettingsGet resJson = new SiteSettingsGet();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/settings/get", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            // The settings are read with a POST carrying the session token. An empty reply returns
            // the model untouched.
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to post settings (key-value) for site application
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aSettings     JSONArray
     */
    public SiteSettingsSet siteSettingsSet(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                           String aSiteId, JSONArray aSettings) {
        String res = null;
        SiteSettingsSet resJson = new SiteSettingsSet();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The given key-value array is posted to the attach path under settings.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/settings/attach", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("settings", aSettings);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get all settings (key-value) for Application
     *
     * @param aServiceUrl       Service URL
     * @param aAccessToken      Access token (Bearer)
     * @param aTokenType        "Bearer"
     */
    public AppSettingsGetAll appSettingsGetAll(String aServiceUrl, String aTokenType,
                                               String aAccessToken) {
        String res = null;
        AppSettingsGetAll resJson = new AppSettingsGetAll();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/AppSettings/GetAll");
            // POST with no body; only the bearer token scopes the settings. Failures set status
            // -1.
            res = getResponseWithClientCert(null, "POST", url, null, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            JSONObject jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setStatus(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    public AppSettingsSet appSettingsSet(String aServiceUrl, String aTokenType, String aAccessToken,
                                         JSONArray aSettings) {
        String res = null;
        AppSettingsSet resJson = new AppSettingsSet();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/AppSettings/Set");
            JSONObject jObj = new JSONObject();
            // The caller's key-value array is posted under settings.
            jObj.put("settings", aSettings);

            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    public AppSettingsSet appSettingsSetQuickButtons(String aServiceUrl, String aTokenType, String aAccessToken,
                                                     HashMap<Integer, ArrayList<QuickButtonItem>> aQuickButtonsMap) {
        AppSettingsSet resJson = new AppSettingsSet();
        try {
            String res;
            // A null map is stored as an empty array "[]", which clears the buttons.
            if (aQuickButtonsMap == null) {
                res = new JSONArray().toString();
            } else {
                res = this.quickButtonsToJsonArray(aQuickButtonsMap).toString();
            }
            // The setting key is per site: site id 42 gives quickbuttons_42. The value is the
            // button array as a JSON string, not a nested array. RGSystem must hold a current
            // site, or getSite().getId() throws.
            int mApplicationID = RGSystem.getInstance().getSite().getId();
            String mAppKey = "quickbuttons_";
            JSONObject jsonSetting1 = new JSONObject();
            jsonSetting1.put("key", mAppKey + mApplicationID);
            jsonSetting1.put("val", res);
            JSONArray mSettings = new JSONArray();
            mSettings.put(jsonSetting1);
            // The request is made by appSettingsSet, so network failures come back as its result;
            // only a JSONException while building the setting is handled here.
            resJson = appSettingsSet(aServiceUrl, aTokenType, aAccessToken, mSettings);
        } catch (JSONException jsex) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                jsex.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get site followers list
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     */
    public FollowerResponse followerGet(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId) {
        String res = null;
        FollowerResponse resJson = new FollowerResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Follower", aSiteId));
            // GET with the session token sent as a header, since a GET carries no body.
            res = getResponseWithClientCert(null, "GET", url, null, aTokenType, aAccessToken, aSessionToken);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            if (getHttpErrorMatcher(res).find()) {
                resJson.setResult(-1);
                return resJson;
            }

            JSONObject jObj = new JSONObject(res);
            resJson.fromJson(jObj);

            // The raw body is saved under PrefFollowerGet after parsing, when the cache check
            // passes.
            if (this.isValidForCacheWithoutResultCode(res)) {
                Context aContext = RiscoApplication.getCurrentInstance();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
                sp.edit().putString("PrefFollowerGet", res).apply();
            }
        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to add new follower
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aFollower     Follower object
     */
    public FollowerResponse followerPut(String aServiceUrl, String aTokenType, String aAccessToken,
                                        String aSessionToken, String aSiteId, Follower aFollower) {
        String res = null;
        FollowerResponse resJson = new FollowerResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/Follower", aSiteId));
            JSONObject jObj = new JSONObject();
            // The follower's own JSON is nested under follower and sent with PUT to create it.
            jObj.put("follower", aFollower.toJson());
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "PUT", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to remove follower
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aFollowerId   Follower id
     */
    public FollowerResponse followerDelete(String aServiceUrl, String aTokenType, String aAccessToken,
                                           String aSessionToken, String aSiteId, int aFollowerId) {
        String res = null;
        FollowerResponse resJson = new FollowerResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", aSiteId, aFollowerId));
            // DELETE with the session token as a header and no body.
            res = getResponseWithClientCert(null, "DELETE", url, null, aTokenType, aAccessToken, aSessionToken);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            JSONObject jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to get follower info
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSiteId       Site id
     * @param aFollowerId   Follower id
     */
    public FollowerResponse followerIdGet(String aServiceUrl, String aTokenType, String aAccessToken, String aSiteId, int aFollowerId) {
        String res = null;
        FollowerResponse resJson = new FollowerResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", aSiteId, aFollowerId));
            // Only the bearer token is sent; there is no session token parameter.
            res = getResponseWithClientCert(null, "GET", url, null, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            JSONObject jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to change follower info
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aFollower     Follower object
     */
    public FollowerResponse followerIdPost(String aServiceUrl, String aTokenType, String aAccessToken,
                                           String aSessionToken, String aSiteId, Follower aFollower) {
        String res = null;
        FollowerResponse resJson = new FollowerResponse();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The follower id for the path comes from the model itself, and the model is also sent
            // as the body.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%1$s/Follower/%2$d", aSiteId, aFollower.getFollowerId()));
            JSONObject jObj = new JSONObject();
            jObj.put("follower", aFollower.toJson());
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to send special HAInterface command withheld byte array
     *
     * @param aServiceUrl       Service URL
     * @param aTokenType        "Bearer"
     * @param aAccessToken      Access token (Bearer)
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aSiteId           Site id
     * @param aRequestMethod    Method get / post
     * @param aCommand          Command text
     * @param aPostData         PostData
     * @param aExtraHeaders     Array of special KeyVal headers objects
     */
    public ResponseProtoBuf haRequest(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId,
                                      String aRequestMethod, String aCommand, byte[] aPostData, KeyVal... aExtraHeaders) {
        //Service URL characters are always lowercase
        String url = getICAPIUrl(aServiceUrl.toLowerCase()) + String.format("/api/wuws/site/%s/SmartHome/cmd/risco/", aSiteId) + aCommand;
        try {
            // Unlike the JSON path, getResponseProtoBuf rethrows network failures, and they are
            // caught just below.
            ResponseProtoBuf responseProtoBuf = getResponseProtoBuf(aRequestMethod, new URL(url), aPostData, aTokenType, aAccessToken, aSessionToken, aExtraHeaders);
            int statusCode = responseProtoBuf.getStatusCode();
            // Only statuses that Utils.in places between 500 and 599 set the error flag. A 4xx is
            // returned with the flag clear, with its status code and error text filled in.
            if (Utils.in(500, statusCode, 599)) {
                responseProtoBuf.setError(true);
            }
            return responseProtoBuf;
        } catch (IOException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
            // A network failure becomes an empty response flagged as error, with no status code
            // set.
            ResponseProtoBuf responseProtoBuf = new ResponseProtoBuf();
            responseProtoBuf.setError(true);
            return responseProtoBuf;
        }
    }

    /**
     * ENROLL
     */
    /**
     * allows to request password reset email (will be sent)
     *
     * @param aServiceUrl   Service URL
     * @param aEmail        User email string
     */
    public PasswordReset passwordReset(String aServiceUrl, String aEmail, String aLangId) {
        String res = null;
        PasswordReset resJson = new PasswordReset();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/PasswordReset");
            JSONObject jObj = new JSONObject();
            jObj.put("email", aEmail);
            // baseUrl carries the already converted service URL, so it is lower-cased and may end
            // in the added suffix.
            jObj.put("baseUrl", aServiceUrl);
            if (aLangId != null) {
                jObj.put("langId", aLangId);
            }
            // Same fixed appId as in userVerifyPUT.
            jObj.put("appId", "eu-freecontrol");

            // PUT without credentials requests the reset; passwordResetSetPassword uses POST on
            // the same path to complete it.
            res = getResponseWithClientCert(null, "PUT", url, jObj.toString(), null, null, null);
            if (res != null && !res.isEmpty()) {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);
            } else {
                resJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to set new password (user should provide valid reset key (reset ID) as received to mail)
     *
     * @param aServiceUrl   Service URL
     * @param aResetKey     Reset id
     * @param aNewPassword  New password
     */
    public PasswordReset passwordResetSetPassword(String aServiceUrl, String aResetKey, String aNewPassword) {
        String res = null;
        PasswordReset resJson = new PasswordReset();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/PasswordReset");
            JSONObject jObj = new JSONObject();
            jObj.put("resetKey", aResetKey);
            jObj.put("password", aNewPassword);
            // The reset key authorizes the change; no bearer token is sent.
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), null, null, null);
            if (res != null && !res.isEmpty()) {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);
            } else {
                resJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Allows to create P2P NVR sessions
     *
     * @param aNVRId        NVR id
     */
    public Object createP2PSession(String aNVRId) {
        // Returns an Object whose type tells the outcome: a JSONObject on success, an
        // IllegalArgumentException instance for an empty reply, or the caught exception. Nothing
        // is thrown, so callers must check with instanceof.
        try {
            String elasUrl = RGSystem.getInstance().getElasURL();
            elasUrl = getICAPIUrl(elasUrl);
            String res;
            RGUser user = RGUser.getInstance();
            // Site id, session token and bearer token all come from RGUser for the current user.
            URL url = new URL(elasUrl + String.format("/api/wuws/site/%1$s/nvr/%2$s/p2pSession", user.getICAPISiteId(user.getUserName()), aNVRId));

            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", user.getICAPISessionId(user.getUserName()));

            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), null);
            if (res == null || res.isEmpty()) {
                return new IllegalArgumentException();
            }

            return new JSONObject(res);
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * allows to check resetKey, would respond with UserId that would allow user to create new account
     *
     * @param aServiceUrl   Service URL
     * @param aResetKey     Reset id
     */
    public PasswordReset passwordResetGetInfo(String aServiceUrl, String aResetKey) {
        String res = null;
        PasswordReset resJson = new PasswordReset();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // The reset key goes into the query string unencoded; no credentials are sent.
            URL url = new URL(aServiceUrl + String.format("/api/ic/user/PasswordReset/info?resetKey=%s", aResetKey));
            res = getResponseWithClientCert(null, "GET", url, null, null, null, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jObj = new JSONObject(res);
                resJson.fromJson(jObj);
            } else {
                resJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * NVR
     */
    /**
     * allows to get NVR systems data (nvr id, nvr status, is demo)
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     */
    public NvrIndex nvrIndex(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId) {
        String res = null;
        NvrIndex resJson = new NvrIndex();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/nvr/Index", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            // NVR models record failure through getResponseState rather than a setter on the model
            // itself.
            resJson.getResponseState().setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

        }
        return resJson;
    }

    /**
     * allows to get NVR information
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aNVRId        NVR id
     */
    public NvrDetails nvrDetails(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken, String aSiteId, int aNVRId) {
        String res = null;
        NvrDetails resJson = new NvrDetails();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // NVR id formatted with %d after the site id.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/nvr/%d", aSiteId, aNVRId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.getResponseState().setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

        }
        return resJson;
    }

    /**
     * allows to get NVR P2P session string
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aNVRId        NVR id
     */
    public NvrP2pSession nvrP2pSession(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                       String aSiteId, int aNVRId) {
        String res = null;
        NvrP2pSession resJson = new NvrP2pSession();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Returns the NVR's peer-to-peer session data; empty replies leave the model
            // untouched.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/nvr/%d/p2pSession", aSiteId, aNVRId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.getResponseState().setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

        }
        return resJson;
    }

    /**
     * allows to get channel P2P session string
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aNVRId        NVR id
     * @param aChannelNo    Number
     */
    public NvrP2pSession nvrChannelP2pSession(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                              String aSiteId, int aNVRId, int aChannelNo) {
        String res = null;
        NvrP2pSession resJson = new NvrP2pSession();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // Site id, NVR id and channel number, in that order, form the path.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/nvr/%d/channel/%d/p2pSession", aSiteId, aNVRId, aChannelNo));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.getResponseState().setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

        }
        return resJson;
    }

    /**
     * allows to change admin password
     *
     * @param aServiceUrl           Service URL
     * @param aAccessToken          Access token (Bearer)
     * @param aTokenType            "Bearer"
     * @param aSessionToken         Pseudorandom string used for authenticating
     * @param aSiteId               Site id
     * @param aNVRId                NVR id
     * @param aNewNVRAdminPassword  New password
     */
    public NvrChangeAdminPassword nvrChangeAdminPassword(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                                         String aSiteId, int aNVRId, String aNewNVRAdminPassword) {
        String res = null;
        NvrChangeAdminPassword resJson = new NvrChangeAdminPassword();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/nvr/%d/ChangeAdminPassword", aSiteId, aNVRId));
            JSONObject jObj = new JSONObject();
            // The new password is sent in the body next to the session token.
            jObj.put("newPassword", aNewNVRAdminPassword);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (IOException | JSONException e) {
            resJson.getResponseState().setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

        }
        return resJson;
    }

    /**
     * sends a panic report
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aSiteId       Site id
     * @param aLocation     Current location coordinates
     * @param aDelay        Trigger report Delay
     */
    public PanicReport panicReport(String aServiceUrl, String aTokenType, String aAccessToken,
                                   String aSessionToken, String aSiteId, String aLocation, int aDelay) {
        String res;
        PanicReport resJson = new PanicReport();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/PanicReport", aSiteId));
            JSONObject jObj = new JSONObject();
            // The coordinates string is passed through as the caller formatted it; delaySeconds is
            // the delay in seconds.
            jObj.put("gpsCoordinates", aLocation);
            jObj.put("delaySeconds", aDelay);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();

            }
        }
        return resJson;
    }

    /**
     * allows to cancel panic report
     *
     * @param aServiceUrl    Service URL
     * @param aAccessToken   Access token (Bearer)
     * @param aTokenType     "Bearer"
     * @param aSessionToken  Pseudorandom string used for authenticating
     * @param aSiteId        Site id
     * @param aCancelMsdTag  Cancellation token
     */
    public PanicReport cancelPanicReport(String aServiceUrl, String aTokenType, String aAccessToken,
                                         String aSessionToken, String aSiteId, String aCancelMsdTag) {
        String res;
        PanicReport resJson = new PanicReport();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/CancelPanicReport", aSiteId));
            JSONObject jObj = new JSONObject();
            // The cancellation token from the original report identifies which report to cancel.
            jObj.put("cancellationToken", aCancelMsdTag);
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * allows to verify Google Purchase subscription (call ICAPI and wait for ICAPI response)
     *
     * @param aServiceUrl       Service URL
     * @param aTokenType        "Bearer"
     * @param aAccessToken      Access token (Bearer)
     * @param aSessionToken     Pseudorandom string used for authenticating
     * @param aPackageName      "packageName": String
     * @param aProductId        "-" (from googleItjson)
     * @param aToken            "-" (from googleItjson)
     */
    public ResponseJson verifyGooglePurchase(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                             String aPackageName, String aProductId, String aToken) {
        // Same as the full overload with showInfoMsg false, so there is no error dialog and no
        // retry.
        return verifyGooglePurchase(aServiceUrl, aTokenType, aAccessToken, aSessionToken, aPackageName, aProductId, aToken, false);
    }

    /**
     * allows to verify Google Purchase subscription (call ICAPI and wait for ICAPI response)
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     * @param aPackageName  Package name corressponds to google app
     * @param aProductId    Production Id needed for google purchase subscription
     * @param aToken        Token needed for google purchase subscription
     * @param showInfoMsg   Boolean
     */
    public ResponseJson verifyGooglePurchase(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken,
                                             String aPackageName, String aProductId, String aToken, boolean showInfoMsg) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            // Each step is written to the billing log, which siteGetAllV2 closes after a
            // resynchronization and which can be sent when the user is asked to send logs.
            RiscoBillingLogger.getInstance().toLog("Start verify purchase on RC");
            String icapiUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(icapiUrl + "/api/wuws/billing/verifyGooglePurchase");
            JSONObject jObj = new JSONObject();
            jObj.put("packageName", aPackageName);
            // The product id is sent under the key subscriptionId.
            jObj.put("subscriptionId", aProductId);
            jObj.put("token", aToken);
            String verifyMsg = jObj.toString();
            RiscoBillingLogger.getInstance().toLog("Verify purchase " + verifyMsg);
            res = getResponseWithClientCert(null, "POST", url, verifyMsg, aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                // Logged before setting -1, so the logged status is the model's initial one.
                RiscoBillingLogger.getInstance().toLog("Verify on RC failed " + resJson.getStatus());
                resJson.setResult(-1);
            } else {
                jObj = new JSONObject(res);
                resJson.fromJson(jObj);
                RiscoBillingLogger.getInstance().toLog("Responce \n" + res);
            }

        } catch (Exception e) {
            RiscoBillingLogger.getInstance().toLog("Verify on RC failed (Exception) " + e.getLocalizedMessage());
            RiscoBillingLogger.getInstance().toLog(e);
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        // With showInfoMsg set, an error shows RiscoPay's dialog. Choice 1 repeats the whole
        // verification recursively, choice 2 asks to send logs, and any other choice returns the
        // failed result.
        if (showInfoMsg && resJson.isError()) {
            int res2 = RiscoPay.showError(resJson.getStatus());
            if (res2 == 1) {
                return verifyGooglePurchase(aServiceUrl, aTokenType, aAccessToken, aSessionToken, aPackageName, aProductId, aToken, showInfoMsg);
            } else if (res2 == 2) {
                RiscoApplication.getCurrentInstance().askToSendLogs();
            }

        }

        return resJson;
    }

    /**
     * allows to accept terms and conditions
     *
     * @param aServiceUrl   Service URL
     * @param aAccessToken  Access token (Bearer)
     * @param aTokenType    "Bearer"
     * @param aSessionToken Pseudorandom string used for authenticating
     */
    public ResponseJson termsAndConditionsAccept(String aServiceUrl, String aTokenType, String aAccessToken, String aSessionToken) {
        String res = null;
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/termsAndConditionsAccept");
            JSONObject jObj = new JSONObject();
            // The session token in the body ties the acceptance to the current site session.
            jObj.put("sessionToken", aSessionToken);
            res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }

            jObj = new JSONObject(res);
            resJson.fromJson(jObj);
        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * connection methods getResponseProtoBuf, getResponseWithClientCert, isNetworkConnected
     */
    private String getAuthorizationHeader(String aTokenType, String aAccessToken) throws UnsupportedEncodingException {
        // Joins type and token with one space: type "Bearer" and token "abc" give "Bearer abc". A
        // null type becomes the text "null".
        return aTokenType + " " + aAccessToken;
    }

    /**
     * Sends a binary body and returns raw bytes with the status code. Unlike
     * getResponseWithClientCert, it does not check connectivity and rethrows I/O errors to the
     * caller.
     */
    private ResponseProtoBuf getResponseProtoBuf(String aRequestMethod, URL aUrl, byte[] aPostData, String aTokenType, String aAccessToken, String aSessionToken, KeyVal... aExtraHeaders) throws IOException {
        // A null method means POST.
        if (aRequestMethod == null) aRequestMethod = "POST";
        ResponseProtoBuf responseProtoBuf = new ResponseProtoBuf();
        StringBuilder errorResponse = new StringBuilder();
        DataOutputStream writer = null;
        DataInputStream reader = null;
        BufferedReader errorReader = null;
        ByteArrayOutputStream out = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) aUrl.openConnection();
            // The timeouts are 60 seconds, shorter than the 90 seconds of the JSON path.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(aRequestMethod);
            connection.setDoInput(true);
            // Output is enabled only when there is a body, so a GET with null data sends none.
            if (aPostData != null) {
                connection.setDoOutput(true);
            }
            //Common Header info
            connection.addRequestProperty("Content-Type", "application/x-protobuf");
            if (aAccessToken != null) {
                connection.addRequestProperty("Authorization", getAuthorizationHeader(aTokenType, aAccessToken));
            }
            if (aSessionToken != null) {
                connection.addRequestProperty("sessionToken", aSessionToken);
            }
            //Extra header info
            if (aExtraHeaders != null) {
                // Extra headers are added after the standard ones. addRequestProperty appends, so
                // a repeated name carries both values.
                for (KeyVal extraHeader : aExtraHeaders) {
                    connection.addRequestProperty(extraHeader.getKey(), extraHeader.getVal());
                }
            }
            if (aPostData != null) {
                // Content-Length is the byte count of the payload.
                connection.addRequestProperty("Content-Length", Integer.toString(aPostData.length));
                writer = new DataOutputStream(connection.getOutputStream());
                writer.write(aPostData);
                writer.flush();
            }
            // Get the response
            int resCode = connection.getResponseCode();
            responseProtoBuf.setStatusCode(resCode);
            // Only a 2xx status reads the body as bytes. Any other status reads the error stream
            // as text lines, joined without separators.
            if ((200 <= resCode) && (resCode < 300)) {
                reader = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int rByte;
                // Copies the body in 8 KB chunks until the stream reports end.
                while ((rByte = reader.read(buffer)) != -1) {
                    out.write(buffer, 0, rByte);
                }
            } else {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorReader = new BufferedReader(new InputStreamReader(errorStream));
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                }
            }
        } catch (IOException e) {
            // Both catches rethrow unchanged; they exist only so the finally block closes the
            // streams first.
            throw e;
        } catch (Throwable t) {
            throw t;
        } finally {
            if (out != null) {
                // Closing a ByteArrayOutputStream does not discard its bytes, so out is still read
                // after this block.
                out.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            if (errorReader != null) {
                try {
                    errorReader.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Error text is set only when the error stream had content, and response bytes only after
        // a 2xx.
        if (errorResponse.length() > 0) {
            responseProtoBuf.setErrorResponse(errorResponse.toString());
        }
        if (out != null) {
            responseProtoBuf.setResponse(out.toByteArray());
        }
        return responseProtoBuf;
    }

    /**
     * Returns the reply text for both success and error statuses. It returns a made-up JSON error
     * when offline and null when no context with resources exists. Exceptions are printed and
     * swallowed despite the throws clause, leaving an empty or partial string.
     */
    private String getResponseWithClientCert(Context context, String aRequestMethod, URL aUrl, String aPostData,
                                             String aTokenType, String aAccessToken, String aSessionToken) throws IOException {

        if (aRequestMethod == null) aRequestMethod = "POST";
        // A null context falls back to the application context; the value is only tested for
        // resources below.
        Context storeContext = context == null ? RiscoApplication.getCurrentInstance().getApplicationContext() : context;
        // Connectivity is checked first, so the offline reply comes back without any connection
        // attempt.
        boolean isNetworkConnected = isNetworkConnected();
        if (!isNetworkConnected) {
            try {
                // Builds a body shaped like a server error, with status and result -1 and the
                // localized no-network text. Putting null for response leaves that key out.
                // isError later recognizes status -1 while offline and shows the no-network
                // dialog.
                JSONObject jsonObjectForNoNetwork = new JSONObject();
                jsonObjectForNoNetwork.put("errorText", mContext.getResources().getString(R.string.no_network_error));
                jsonObjectForNoNetwork.put("errorTextCodeID", "null");
                jsonObjectForNoNetwork.put("status", -1);
                jsonObjectForNoNetwork.put("result", -1);
                jsonObjectForNoNetwork.put("response", null);
                return jsonObjectForNoNetwork.toString();
            } catch (JSONException aE) {
                aE.printStackTrace();
            }
            // Reached only if building that JSON fails.
            return "";
        }
        StringBuilder response = new StringBuilder();
        DataOutputStream writer = null;
        HttpURLConnection connection = null;
        BufferedReader bufferedReader = null;
        if ((storeContext == null) || (storeContext.getResources() == null)) return null;
        SSLContext context1;
        try {
            context1 = SSLContext.getInstance("TLS");
            // Passing null for the key managers, trust managers and random source makes the TLS
            // context use the platform defaults.
            context1.init(null, null, null);
            connection = (HttpURLConnection) aUrl.openConnection();
            HttpURLConnection httpsURLConnection = connection;
            // Only HTTPS connections get this socket factory; a plain http URL is used as opened.
            if (httpsURLConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) httpsURLConnection).setSSLSocketFactory(context1.getSocketFactory());
            }
            httpsURLConnection.setUseCaches(false);
            // The connect and read timeouts are 90 seconds each.
            httpsURLConnection.setConnectTimeout(90000);
            httpsURLConnection.setReadTimeout(90000);
            httpsURLConnection.setRequestMethod(aRequestMethod);
            httpsURLConnection.setDefaultUseCaches(false);
            httpsURLConnection.setDoInput(true);
            if (aPostData != null) {
                httpsURLConnection.setDoOutput(true);
            }
            //WEB API specification
            httpsURLConnection.addRequestProperty("Accept", "application/json; charset=utf-8");
            httpsURLConnection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (aAccessToken != null) {
                httpsURLConnection.addRequestProperty("Authorization", getAuthorizationHeader(aTokenType, aAccessToken));
            }
            if (aSessionToken != null) {
                httpsURLConnection.addRequestProperty("sessionToken", aSessionToken);
            }
            LogDebug.i(TAG, "getResponseWithClientCert, url=" + aUrl);
            if (aPostData != null) {
                // Accept is added a second time for requests with a body, and addRequestProperty
                // keeps both values.
                httpsURLConnection.addRequestProperty("Accept", "application/json; charset=utf-8");
                //Content length is set in UTF-8 bytes, a character may take from 1 up to 4 bytes
                int contentLength = aPostData.getBytes(Charset.forName("UTF-8")).length;
                // The body {"n":"é"} has 9 characters but 10 UTF-8 bytes, so the header reads 10.
                httpsURLConnection.addRequestProperty("Content-Length", Integer.toString(contentLength));
                // The headers are logged through getRequestHeaders, which replaces the credential
                // header values with asterisks.
                LogDebug.i(TAG, "getResponseWithClientCert, Headers=\n" + getRequestHeaders(connection) + "\nbody=" + aPostData);
                writer = new DataOutputStream(httpsURLConnection.getOutputStream());
                writer.write(aPostData.getBytes(Charset.forName("UTF-8")));
                writer.flush();
            } else {
                LogDebug.i(TAG, "getResponseWithClientCert, Headers=\n" + getRequestHeaders(connection) + "\nbody=" + aPostData);
            }
            // Get the response
            int httpRespCode = httpsURLConnection.getResponseCode();
            // A 2xx reads the input stream and any other status reads the error stream. Server
            // error bodies are therefore returned as ordinary text, and callers tell them apart by
            // parsing or by the "Status Code:" marker.
            if ((200 <= httpRespCode) && (httpRespCode < 300)) {
                InputStream inreader = httpsURLConnection.getInputStream();
                if (inreader != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inreader));
                }
            } else {
                InputStream errorReader = httpsURLConnection.getErrorStream();
                if (errorReader != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(errorReader));
                }
            }
            if (bufferedReader != null) {
                String line;
                // readLine drops line breaks, so a multi-line reply is returned as a single line.
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
            // The exception is printed and not rethrown; whatever was read so far, often nothing,
            // is returned, and callers treat an empty string as a failed request.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        String aResponse = response.toString();
        LogDebug.i(TAG, "getResponseWithClientCert, url=" + aUrl + ", response=" + aResponse);
        return aResponse;
    }

    public static boolean isNetworkConnected() {
        // Uses the context from setContext. A missing connectivity service or active network, or
        // one that is neither connected nor connecting, counts as offline.
        ConnectivityManager aConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aNetworkInfo = aConnectivityManager != null ? aConnectivityManager.getActiveNetworkInfo() : null;
        return (aNetworkInfo != null) && aNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Renders the request headers for logging, one "key:value" line per value.
     */
    private String getRequestHeaders(HttpURLConnection aConnection) {
        StringBuilder aHeaders = new StringBuilder();
        Map<String, List<String>> aMap = aConnection.getRequestProperties();
        // Entries with a null key are skipped, and each value of a repeated header gets its own
        // line.
        for (String aKey : aMap.keySet()) {
            if (aKey != null) {
                for (String aValue : aMap.get(aKey)) {
                    // Credentials are not written to the log
                    String aLoggedValue = "Authorization".equalsIgnoreCase(aKey) || "sessionToken".equalsIgnoreCase(aKey) ? "***" : aValue;
                    aHeaders.append(aKey).append(":").append(aLoggedValue).append("\n");
                }
            }
        }
        return aHeaders.toString();
    }

    /**
     * Flattens every list into one array in the HashMap's iteration order, which is unspecified;
     * the map keys themselves are not written. A JSONException from one item stops the rest of
     * that list only, and the other lists continue.
     */
    private JSONArray quickButtonsToJsonArray(HashMap<Integer, ArrayList<QuickButtonItem>> aQuickButtonsMap) {
        JSONArray aQuickButtons = new JSONArray();
        for (Integer aKey : aQuickButtonsMap.keySet()) {
            ArrayList<QuickButtonItem> aItems = aQuickButtonsMap.get(aKey);
            if (aItems != null && aItems.size() > 0) {
                try {
                    for (int i = 0, size = aItems.size(); i < size; i++) {
                        aQuickButtons.put(aItems.get(i).toJSON());
                    }
                } catch (JSONException jsex) {
                    if (LogDebug.isDebug()) {
                        jsex.printStackTrace();
                    }
                }
            }
        }
        return aQuickButtons;
    }

    public static void execute(Runnable aRunnable) {
        ExecutorService executorService = ICAPI.sExecutorService;
        // A shut-down executor makes execute return silently, so the task is dropped until
        // executeRestart runs.
        if (executorService != null && executorService.isShutdown()) {
            return;
        }
        // Recreates the single-thread executor if the field has become null.
        if (ICAPI.sExecutorService == null) {
            ICAPI.sExecutorService = Executors.newSingleThreadExecutor();
        }
        ICAPI.sExecutorService.execute(aRunnable);
    }

    /**
     * Same drop-after-shutdown rule as execute, but on the cached pool, which is created on first
     * use.
     */
    public static void executeAsync(Runnable aRunnable) {
        ExecutorService executorService = ICAPI.sExecutorServiceCachedPool;
        if (executorService != null && executorService.isShutdown()) {
            return;
        }
        if (ICAPI.sExecutorServiceCachedPool == null) {
            ICAPI.sExecutorServiceCachedPool = Executors.newCachedThreadPool();
        }
        ICAPI.sExecutorServiceCachedPool.execute(aRunnable);
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones on both executors; afterwards
     * execute and executeAsync drop tasks until executeRestart.
     */
    public static void executeShutdownNow() {
        ExecutorService executorService = ICAPI.sExecutorService;
        if (executorService != null && !executorService.isShutdown()) {
            ICAPI.sExecutorService.shutdownNow();
        }
        ExecutorService executorServiceCachedPool = ICAPI.sExecutorServiceCachedPool;
        if (executorServiceCachedPool != null && !executorServiceCachedPool.isShutdown()) {
            ICAPI.sExecutorServiceCachedPool.shutdownNow();
        }
    }

    /**
     * Replaces only executors that are missing or shut down; running ones are kept with their
     * queued work.
     */
    public static void executeRestart() {
        ExecutorService executorService = ICAPI.sExecutorService;
        if (executorService == null || executorService.isShutdown()) {
            ICAPI.sExecutorService = Executors.newSingleThreadExecutor();
        }
        ExecutorService executorServiceCachedPool = ICAPI.sExecutorServiceCachedPool;
        if (executorServiceCachedPool == null || executorServiceCachedPool.isShutdown()) {
            ICAPI.sExecutorServiceCachedPool = Executors.newCachedThreadPool();
        }
    }

    private static final String STRING_FOR_HOST_CHECK = "/webapi";
    private static final String STRING_FOR_HOST_CHECK_DEBUG = "/icapi";

    /**
     * Returns the service URL in lowercase. If it is not a valid URL, the part after the last ':' is
     * replaced (or the matched host is followed) by the suffix /icapi (debug) or /webapi
     */
    public static String getICAPIUrl(String aServiceUrl) {
        String lowerCaseStr = aServiceUrl.toLowerCase();

        try {
            // Only the MalformedURLException matters; the host value is discarded.
            new URL(lowerCaseStr).getHost();
        } catch (MalformedURLException e) {
            String stringForCheck;
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
            // Debug builds append /icapi, release builds /webapi.
            if (LogDebug.isDebug()) {
                stringForCheck = STRING_FOR_HOST_CHECK_DEBUG;
            } else {
                stringForCheck = STRING_FOR_HOST_CHECK;
            }

            // For "host:8443" the URL constructor finds no known protocol and throws. Everything
            // from the last colon onward is dropped and the suffix added, giving "host/webapi" in
            // a release build.
            if (lowerCaseStr.lastIndexOf(":") != -1) {
                lowerCaseStr = lowerCaseStr.substring(0, lowerCaseStr.lastIndexOf(":"));
                lowerCaseStr += stringForCheck;
            } else {
                // Without a colon, the first http or https scheme with its host and optional port
                // is kept and the suffix appended. If nothing matches, the lower-cased input is
                // returned unchanged.
                String regex = "http(s?)://(?:[a-zA-Z]+\\.){0,1}(?:[a-zA-Z0-9\\.]+)(:\\d+)?";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(lowerCaseStr);
                if (matcher.find()) lowerCaseStr = matcher.group() + stringForCheck;
            }

        }

        return lowerCaseStr;
    }

    /**
     * checks code status response and prints error dialog
     *
     * @param aCallingActivity  Entered activity access
     * @param aResCode          Status response code
     */
    public static boolean isNetworkError(Activity aCallingActivity, int aResCode) {
        // Positive statuses other than 200 and 422 count as errors, while 0 and negatives do not.
        // When an activity is given, a dialog shows the status text; without one the result is
        // still true.
        if ((aResCode > 0) && (aResCode != 200) && (aResCode != 422)) {
            if (aCallingActivity != null) {
                String aMsg = getStatusString(aCallingActivity, aResCode);
                DialogManager.getInstance().showErrorDialog(aCallingActivity, aMsg, aCallingActivity.getString(R.string.connection_error));
            }
            return true;
        }
        return false;
    }

    /**
     * Function checks HTTP status and result of response If error, shows Error Dialog and returns true
     *
     * @param aCallingActivity  Entered activity screen access
     * @param aResponse         Response state access
     */
    public static boolean isError(Activity aCallingActivity, ResponseState aResponse) {
        // A null state counts as an error without any dialog.
        if (aResponse == null) return true;
        return isError(aCallingActivity, aResponse, null);
    }

    public static boolean isError(Activity aCallingActivity, ResponseState aResponse, String aExplanation) {
        return isError(aCallingActivity, aResponse, aExplanation, false);
    }

    /**
     * if response is OK then return false and let screen proceed with processing the data
     * if we got error (result != 0) then we shoud show dialog informing
     * user about error and return TRUE if we got 401 response code then we
     * need to go to login screen, but only if aAllowLogoutIf401 is TRUE
     *
     * @param aCallingActivity      Entered activity screen access
     * @param aResponse             Response state access
     * @param aExplanation          Expalnation string
     * @param aAllowLogoutIf401
     */
    public static boolean isError(Activity aCallingActivity, ResponseState aResponse, String aExplanation, boolean aAllowLogoutIf401) {
        return isError(aCallingActivity, aResponse, aExplanation, aAllowLogoutIf401, null);
    }

    public static boolean isError(Activity aCallingActivity, ResponseState aResponse, String aExplanation,
                                  boolean aAllowLogoutIf401, final DialogInterface.OnClickListener aCancelAction) {
        // Checks, in order: an HTTP error status (with 401 logout and dialogs), status -1 while
        // offline, then a non-zero API result. It returns true on the first hit and false when
        // none applies or when something throws.
        try {
            final int aStatus = aResponse.getStatus();
            int aResult = aResponse.getResult();
            final String aResultId = aResponse.getErrorTextCodeID();
            final String aResultString = aResponse.getErrorText();
            Object aResponseJsonObject = aResponse.getResponseJSON();
            final JSONObject aResponseJson;
            // Only an object payload is kept for the message-id dialogs; an array payload is
            // passed as null.
            if (aResponseJsonObject instanceof JSONObject) aResponseJson = (JSONObject) aResponseJsonObject;
            else aResponseJson = null;
            // Any positive status other than 200 is an error, and every path through this block
            // returns true.
            if ((aStatus > 0) && (aStatus != 200)) {
                if (aCallingActivity != null) {
                    //logout Activity if possible
                    if ((aStatus == 401) && (aAllowLogoutIf401)) {
                        // A 401 with logout allowed clears both user and system state before any
                        // navigation.
                        RGUser.getInstance().logout();
                        RGSystem.getInstance().logout();
                        final WeakReference<Activity> activityWeakReference = new WeakReference<>(aCallingActivity);
                        // Outside the login screen the activity is replaced by LoginActivity and
                        // the method returns at once, without an error dialog. The weak reference
                        // keeps the posted task from holding a finished activity.
                        if (!(aCallingActivity instanceof LoginActivity)) {
                            aCallingActivity.runOnUiThread(() -> {
                                Activity cActivityWeakReference = activityWeakReference.get();
                                if (cActivityWeakReference != null && !cActivityWeakReference.isFinishing()) {
                                    DialogManager.getInstance().dismissDialog();
                                    Intent intent = new Intent(cActivityWeakReference, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    cActivityWeakReference.startActivity(intent);
                                    cActivityWeakReference.finish();
                                }
                            });
                            return true;
                        } else {
                            // On the login screen itself, one entry of the framework fragment back
                            // stack is popped when there is one.
                            aCallingActivity.runOnUiThread(() -> {
                                Activity cActivityWeakReference = activityWeakReference.get();
                                if (cActivityWeakReference != null && !cActivityWeakReference.isFinishing()) {
                                    DialogManager.getInstance().dismissDialog();
                                    if (cActivityWeakReference.getFragmentManager().getBackStackEntryCount() != 0) {
                                        cActivityWeakReference.onBackPressed();
                                    }
                                }
                            });
                        }
                    }
                    //show additional (dialog) message with status message
                    if (aCallingActivity != null && !ICAPI.ignoreErrorUpToLogin.get()) {
                        // Skipped while ignoreErrorUpToLogin is set; otherwise the dialog is built
                        // and shown on the main thread.
                        aCallingActivity.runOnUiThread(() -> {
                            String aMsg = getStatusString(aCallingActivity, aStatus);
                            if (aMsg == null) aMsg = getStatusString(aCallingActivity, aStatus);
                            try {
                                // Result ids 232, 233 and 229 get dialogs built from the id and
                                // the payload object.
                                if (aResultId != null && aResultId.equals("232")) {
                                    DialogManager.getInstance().showErrorDialogmsgid(aCallingActivity, aResultId, aResponseJson);
                                } else if (aResultId != null && aResultId.equals("233")) {
                                    DialogManager.getInstance().showErrorDialogmsgid(aCallingActivity, aResultId, aResponseJson);
                                } else if (aResultId != null && aResultId.equals("229")) {
                                    DialogManager.getInstance().showErrorDialogmsgid(aCallingActivity, aResultId, aResponseJson);
                                } else {
                                    // Otherwise the server's text and id go through
                                    // processServerErrorMsg, and a non-null message replaces the
                                    // generic status text.
                                    if (aResultString != null && aResultId != null) {
                                        String msg = CommonUtils.getInstance().processServerErrorMsg(aResultString, aResultId);
                                        if (msg != null) {
                                            DialogManager.getInstance().showErrorDialog(aCallingActivity, msg, aCallingActivity.getString(R.string.connection_error), aCancelAction);
                                            return;
                                        }
                                    }
                                    DialogManager.getInstance().showErrorDialog(aCallingActivity, aMsg, aCallingActivity.getString(R.string.connection_error), aCancelAction);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        });
                    }
                } else {
                    // With no activity, any open dialog is only dismissed.
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
                return true;
            }
            //checking network if user trigger some process during there is no internet connectivity
            if ((aStatus == -1) && (!ICAPI.isNetworkConnected())) {
                // Status -1 while offline, as produced by getResponseWithClientCert's made-up
                // body, shows the no-network dialog.
                if (aCallingActivity != null) {
                    String aMsg = aCallingActivity.getString(R.string.no_network_error);
                    DialogManager.getInstance().showErrorDialog(aCallingActivity, aMsg, aCallingActivity.getString(R.string.no_network), aCancelAction);
                }
                return true;
            }
            // A non-zero API result is an error even with HTTP 200. A given aExplanation replaces
            // the mapped result text.
            if (aResult != 0) {
                if (aCallingActivity != null) {
                    //show additional (dialog) message with status message
                    String aMsg = aExplanation == null ? getResultString(aCallingActivity, aResult) : aExplanation;
                    DialogManager.getInstance().showErrorDialog(aCallingActivity, aMsg, aCallingActivity.getString(R.string.connection_error), aCancelAction);
                } else {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }
                return true;
            }
        } catch (Exception aE) {
            // An exception, such as a null response reaching this overload, is printed and
            // reported as no error.
            aE.printStackTrace();
        }
        return false;
    }

    /**
     * Error text "Invalid" with validation errors "Name required" and one without text gives
     * "Invalid\nName required\n". Each part ends with a newline, and a null response throws.
     */
    public static String getErrors(ResponseState aResponse) {
        StringBuilder errorsString = new StringBuilder();
        String errorText = aResponse.getErrorText();
        ArrayList<ValidationError> validationErrors = aResponse.getValidationErrors();
        if (errorText != null) {
            errorsString.append(errorText).append("\n");
        }
        if (validationErrors != null) {
            for (int i = 0, size = validationErrors.size(); i < size; i++) {
                ValidationError validationError = validationErrors.get(i);
                String validationErrorText = validationError.getErrorText();
                if (validationErrorText != null) {
                    errorsString.append(validationErrorText).append("\n");
                }
            }
        }
        return errorsString.toString();
    }

    /**
     * The format has no time-zone field; parseDate and parseUTCExpireDate each decide which zone
     * the text is read in.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * @param aExpiresAt
     * @param aDateFormat
     * @return true if the date is missing or is not later than 2 minutes from now
     */
    public static boolean isExpired(String aExpiresAt, String aDateFormat) {
        if (aExpiresAt == null) return true;
        // parseDate reads the text in the device zone and then shifts it by that zone's offset at
        // the current moment.
        Date aDate = ICAPI.parseDate(aExpiresAt, aDateFormat, new Date());
        //Add 2 minutes for a server to process request
        Calendar aCalendar = Calendar.getInstance();
        // The two minutes give the server time to process the request. An expiry five minutes
        // ahead is not expired, while one ninety seconds ahead already is. An unparsable date
        // makes parseDate return null, and compareTo then throws to the caller.
        aCalendar.add(Calendar.MINUTE, 2);
        return !(aCalendar.getTime().compareTo(aDate) < 0);
    }

    /**
     * @param aExpiresAt
     * @return true if the date is missing or is not later than 10 minutes from now (UTC)
     */
    public static boolean isSiteApiExpired(String aExpiresAt, String aDateFormat) {
        if (aExpiresAt == null) return true;
        // The expiry is read as UTC and compared with the current instant; 10 * 60 * 1000 is
        // 600,000 ms. An expiry fifteen minutes ahead returns false, and one eight minutes ahead
        // returns true.
        long expDate = parseUTCExpireDate(aExpiresAt, aDateFormat).getTime();
        long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        return (expDate > (now + 10 * 60 * 1000)) ? false : true; //10 min
    }

    public static boolean isAuthApiExpired(String aExpiresAt, String aDateFormat) {
        if (aExpiresAt == null) return true;
        // An unparsable expiry makes parseUTCExpireDate return null. The resulting exception is
        // caught and the token counts as expired, which forces a new login.
        try {
            Date expDate1 = parseUTCExpireDate(aExpiresAt, aDateFormat);
            long expDate = expDate1.getTime();
            long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            return (expDate > (now + 10 * 60 * 1000)) ? false : true; //10 min
        }catch (Exception aE){
            return true;
        }
    }

    public static String formatDate(Date aDate) {
        // A null date gives an empty string; otherwise the date is formatted in the device's
        // default zone with US conventions.
        if (aDate == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return sdf.format(aDate);
    }

    public static Date parseDate(String aDate) {
        return ICAPI.parseDate(aDate, DATE_FORMAT, new Date());
    }

    public static Date parseDate(String aDate, Date currentDate) {
        return ICAPI.parseDate(aDate, DATE_FORMAT, currentDate);
    }

    public static Date parseUTCExpireDate(String aDate, String aDateFormat) {
        if (aDate == null) return null;
        // The US locale keeps parsing independent of the device language, and the text is read as
        // UTC. A parse failure returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(aDateFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = sdf.parse(aDate);
        } catch (ParseException aE) {
            if (LogDebug.isDebug()) {
                aE.printStackTrace();
            }
        }
        return d;
    }

    public static Date parseUTCDate(String aDate, String aDateFormat, Date currentDate) {
        if (aDate == null) return null;
        // Uses the device locale instead of US and ignores currentDate; a parse failure returns
        // null.
        SimpleDateFormat sdf = new SimpleDateFormat(aDateFormat, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = sdf.parse(aDate);
        } catch (ParseException aE) {
            if (LogDebug.isDebug()) {
                aE.printStackTrace();
            }
        }
        return d;
    }

    public static Date parseDate(String aDate, String aDateFormat, Date currentDate) {
        if (aDate == null) return null;
        // Parses in the device's default zone and then adds that zone's offset at currentDate. In
        // a zone two hours ahead of UTC the result moves forward by 7,200,000 ms. A null
        // currentDate skips the shift, and a parse failure returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(aDateFormat, Locale.getDefault());
        Date d = null;
        try {
            d = sdf.parse(aDate);
            if (currentDate != null) {
                long dif = TimeZone.getDefault().getOffset(currentDate.getTime());
                d.setTime(d.getTime() + dif);
            }
        } catch (ParseException aE) {
            if (LogDebug.isDebug()) {
                aE.printStackTrace();
            }
        }
        return d;
    }

    /**
     * checks if user authenticated for ICAPI service and for the current site.
     * If user don't have authentication OR it is expired - we redo call to
     * ICAPI to take new authentication token
     *
     * @return true if user is authenticated false if user needs to login again
     */

    public boolean authenticate(Activity aCallingActivity, String userName, String password) {
        // Account token first, then site session. authenticateSite calls authenticateApi again,
        // which then finds the fresh token and reuses it.
        if (!authenticateApi(aCallingActivity, userName, password)) return false;
        if (!authenticateSite(aCallingActivity, userName)) return false;
        return true;
    }

    /**
     * Synchronized on this instance, so concurrent callers on the same ICAPI wait for each other,
     * while other instances are not blocked.
     */
    public synchronized boolean authenticateApi(Activity aCallingActivity, String userName, String password) {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();

        // Missing credentials fall back to those stored in RGUser.
        if (userName == null) userName = rgUser.getUserName();
        if (password == null) password = rgUser.getPassword();

        // Read before the attempt; it decides how a failure is handled below.
        boolean isLoggedIn = rgUser.isLoggedIn();

        //a still valid token from an earlier call is reused
        if ((!ICAPI.firstAuthenticationCall) && (!isAuthApiExpired(rgUser.getAuthorizationTokenExpiresAt(userName), DATE_FORMAT))) {
            rgUser.setIsLogin(true);
            return true;
        }

        // Snapshots both singletons so a failed re-login of an already logged-in user can be
        // rolled back.
        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        AuthLogin authLoginResponse = authLogin(rgSystem.getElasURL(), userName, password);

        // isError also shows the error dialog when an activity is given.
        if (isError(aCallingActivity, authLoginResponse.getResponseState(), authLoginResponse.getErrorText())) {
            // A user who was not logged in is logged out completely and sent to LoginActivity,
            // unless the login screen is already showing.
            if (!isLoggedIn) {
                rgUser.setIsLogin(false);
                rgUser.logout();
                rgSystem.logout();
                if (aCallingActivity != null && !(aCallingActivity instanceof LoginActivity)) {
                    WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(aCallingActivity);
                    aCallingActivity.runOnUiThread(() -> {
                        DialogManager.getInstance().dismissDialog();
                        Activity cActivityWeakReference = activityWeakReference.get();
                        if (cActivityWeakReference != null && !cActivityWeakReference.isFinishing()) {
                            Intent intent = new Intent(cActivityWeakReference, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            cActivityWeakReference.startActivity(intent);
                            cActivityWeakReference.finish();
                        }
                    });
                }
            } else { // just in case some error has occured, restore as it was
                // Resetting both flags forces a full login on the next call instead of reusing
                // anything from this attempt.
                firstAuthenticationSiteCall = true;
                firstAuthenticationCall = true;
                RGSystem.getInstance().doRestore();
                RGUser.getInstance().doRestore();
            }
            return false;
        }
        // Token type, token, expiry and refresh token are stored under the user name; the expiry
        // is what isAuthApiExpired checks next time.
        ICAPI.firstAuthenticationCall = false;
        rgUser.setAuthorizationTokenType(authLoginResponse.getTokenType(), userName);
        rgUser.setAuthorizationToken(authLoginResponse.getAccessToken(), userName);
        rgUser.setAuthorizationTokenExpiresAt(authLoginResponse.getExpiresAt(), userName);
        rgUser.setAuthorizationRefreshToken(authLoginResponse.getRefreshToken(), userName);
        rgUser.setIsLogin(true);
        // A fresh login also starts an inbox fetch; the reuse path above does not.
        RiscoInboxApi.getInstance().take();
        return true;
    }

    /**
     * Follows the same flow as authenticateApi but returns a status code: 200 when a token is
     * reused or obtained, otherwise the status authLogin recorded. It does not start the inbox
     * fetch.
     */
    public synchronized int authenticateUser(Activity aCallingActivity, String userName, String password) {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();

        if (userName == null) userName = rgUser.getUserName();
        if (password == null) password = rgUser.getPassword();
        boolean isLoggedIn = rgUser.isLoggedIn();

        //a still valid token from an earlier call is reused
        if ((!ICAPI.firstAuthenticationCall) && (!isAuthApiExpired(rgUser.getAuthorizationTokenExpiresAt(userName), DATE_FORMAT))) {
            rgUser.setIsLogin(true);
            return 200;
        }

        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        AuthLogin authLoginResponse = authLogin(rgSystem.getElasURL(), userName, password);

        if (isError(aCallingActivity, authLoginResponse.getResponseState(), authLoginResponse.getErrorText())) {
            if (!isLoggedIn) {
                rgUser.setIsLogin(false);
                rgUser.logout();
                rgSystem.logout();
                if (aCallingActivity != null && !(aCallingActivity instanceof LoginActivity)) {
                    WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(aCallingActivity);
                    aCallingActivity.runOnUiThread(() -> {
                        DialogManager.getInstance().dismissDialog();
                        Activity cActivityWeakReference = activityWeakReference.get();
                        if (cActivityWeakReference != null && !cActivityWeakReference.isFinishing()) {
                            Intent intent = new Intent(cActivityWeakReference, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            cActivityWeakReference.startActivity(intent);
                            cActivityWeakReference.finish();
                        }
                    });
                }
            } else { // just in case some error has occured, restore as it was
                firstAuthenticationSiteCall = true;
                firstAuthenticationCall = true;
                RGSystem.getInstance().doRestore();
                RGUser.getInstance().doRestore();
            }
            return authLoginResponse.getStatus();
        }
        ICAPI.firstAuthenticationCall = false;
        rgUser.setAuthorizationTokenType(authLoginResponse.getTokenType(), userName);
        rgUser.setAuthorizationToken(authLoginResponse.getAccessToken(), userName);
        rgUser.setAuthorizationTokenExpiresAt(authLoginResponse.getExpiresAt(), userName);
        rgUser.setAuthorizationRefreshToken(authLoginResponse.getRefreshToken(), userName);
        rgUser.setIsLogin(true);
        return 200;
    }

    /**
     * checks if user authenticated for site service.
     * First checks if user already have NON-EXPIRED authentication call to API service as well as Web service
     * If user don't have authentication OR it is expired - we redo call to ICAPI to take new authentication token
     *
     * @return true if user is authenticated false if user needs to login again
     */
    public synchronized boolean authenticateSite(Activity aCallingActivity, String userName) {
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();

        if (userName == null) userName = rgUser.getUserName();

        // Ensures the account token first; this may log in again when the token is close to
        // expiry.
        if (!authenticateApi(aCallingActivity, userName, rgUser.getPassword())) {
            return false;
        }

        //a still valid site session from an earlier call is reused
        if ((!ICAPI.firstAuthenticationSiteCall) && (!isSiteApiExpired(rgUser.getICAPISessionIdExpiresAt(userName), DATE_FORMAT))) {
            // Reused while more than ten minutes remain on the stored session.
            return true;
        }
        boolean isLoggedIn = rgUser.isLoggedIn();
        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        // Logs in to the user's current site with the PIN held by RGSystem. siteLogin may already
        // have stored the session and fetched details and state by the time it returns.
        SiteLogin siteLoginResponse = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                rgUser.getICAPISiteId(userName), rgSystem.getPinCode(), rgUser.getLanguageCode(), 0);
        String siteKeyApi = siteLoginResponse.getSessionId();
        int sessErrorStatus = siteLoginResponse.getStatus();
        //no session: a billing lock stops here
        if (siteKeyApi == null || (siteKeyApi.isEmpty() && sessErrorStatus == 403)) {
            // With billing details, the loading dialog is dismissed and PIN attempts are cleared,
            // which requires a FragmentActivity. Either way the site is not authenticated.
            if (siteLoginResponse.getResponseState() != null && siteLoginResponse.getSiteBillingDetails() != null) {
                DialogManager.getInstance().dismissDialogLoading();
                DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) aCallingActivity, rgUser.getICAPISiteId(userName));
                return false;
            }
            return false;
        }

        // On a site error, a user who was not logged in loses the site session and is shown the
        // sites list. Otherwise the backups are restored and both flags reset, so the next call
        // logs in again.
        if (isError(aCallingActivity, siteLoginResponse.getResponseState(), siteLoginResponse.getErrorText())) {
            if (!isLoggedIn) {
                rgUser.logoutSite();
                if (aCallingActivity != null && !(aCallingActivity instanceof LoginActivity)) {
                    WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(aCallingActivity);
                    aCallingActivity.runOnUiThread(() -> {
                        DialogManager.getInstance().dismissDialog();
                        Activity cActivityWeakReference = activityWeakReference.get();
                        if (cActivityWeakReference != null && !cActivityWeakReference.isFinishing()) {
                            Fragment fragment = new SitesFragment();
                            FragmentManager fragmentManager = ((FragmentActivity) cActivityWeakReference).getSupportFragmentManager();
                            // Falls back to the launch layout container when the activity has no
                            // frame_container.
                            int frameCont = R.id.frame_container;
                            if (cActivityWeakReference.findViewById(R.id.frame_container) == null)
                                frameCont = R.id.relativeLayoutAppLaunch;
                            // When the activity is not started, the transaction is parked in
                            // SharedState slot 7, which the runnable clears when it runs. A
                            // fragment commit after the activity has saved its state throws.
                            if (!canReturnResponseToActivity(cActivityWeakReference)) {
                                // Run the fragment change later, when the activity is started again
                                final int frameContFinnal = frameCont;
                                Runnable action = () -> {
                                    try {
                                        SharedState.getInstance().setMapRunnable(7, null);
                                        fragmentManager.beginTransaction()
                                                .replace(frameContFinnal, fragment)
                                                .commit();
                                    } catch (Exception e) {
                                    }
                                };
                                SharedState.getInstance().setMapRunnable(7, action);
                            } else {
                                fragmentManager.beginTransaction()
                                        .replace(frameCont, fragment)
                                        .commit();
                            }
                        }
                    });
                }
            } else {
                ICAPI.firstAuthenticationSiteCall = true;
                ICAPI.firstAuthenticationCall = true;
                // The user is marked as logged in again before the snapshots are restored.
                rgUser.setIsLogin(true);
                RGSystem.getInstance().doRestore();
                RGUser.getInstance().doRestore();
            }
            return false;
        }
        // Stores the new session and its expiry under the user name.
        ICAPI.firstAuthenticationSiteCall = false;
        rgUser.setICAPISessionId(siteKeyApi, userName);
        rgUser.setICAPISessionIdExpiresAt(siteLoginResponse.getExpiresAt(), userName);
        return true;
    }

    public SiteLogin authenticateSite(Activity aCallingActivity, String userName, String aSiteId, String aPinCode) {
        // Same as the five-argument form with no cancel action.
        return authenticateSite(aCallingActivity, userName, aSiteId, aPinCode, null);
    }

    /**
     * authenticates the user and logs in to the given site
     *
     * @return the site login response, or null if the login failed or was handed over to a dialog
     */
    public SiteLogin authenticateSite(Activity aCallingActivity, String userName, String aSiteId, String aPinCode, final DialogInterface.OnClickListener aCancelAction) {
        // aCallingActivity must be non-null; it is used before the try block.
        LogDebug.i(TAG, "Name of the Screen " + aCallingActivity.getClass().getSimpleName() + "callback " + callSubs);
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        SiteLogin siteLoginResponse = null;
        if (userName == null) userName = rgUser.getUserName();
        try {
            // A failed account login returns null; isError inside authenticateApi has already
            // shown any dialog.
            if (!authenticateApi(aCallingActivity, userName, rgUser.getPassword())) {
                LogDebug.i(TAG, "authenticateSite: authentication failed");
                return null;
            }
            siteLoginResponse = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                    aSiteId, aPinCode, rgUser.getLanguageCode(), 0);
            //a retry-enabled sites dialog handles an unauthorized login itself
            if (aCancelAction instanceof SitesFragment.DialogInterfaceImpl) {
                // For the sites dialog with retry enabled, a 401 is passed to its listener as
                // button 2 and no dialog is shown here.
                SitesFragment.DialogInterfaceImpl dialogInterface = (SitesFragment.DialogInterfaceImpl) aCancelAction;
                if (siteLoginResponse.getStatus() == 401 && dialogInterface.isRetryEnabled()) {
                    if (aCancelAction != null)
                        aCancelAction.onClick(null, 2);
                    return null;
                }
            }

            String siteKeyApi = siteLoginResponse.getSessionId();
            int sessErrorStatus = siteLoginResponse.getStatus();
            SiteBillingDetails siteBillingDetails = siteLoginResponse.getSiteBillingDetails();
            //If session id is empty we need to check if it is a billing error
            if (siteKeyApi != null && siteKeyApi.isEmpty() && siteBillingDetails != null && sessErrorStatus == 403
                    && siteLoginResponse.getResponseState() != null) {
                // The billing lock is confirmed from the response state: a non-200 status together
                // with result 403 opens the subscription dialog and returns null.
                int status = siteLoginResponse.getResponseState().getStatus();
                int code = siteLoginResponse.getResponseState().getResult();
                if (status > 0 && status != 200 && code == 403) {
                    DialogManager.getInstance().dismissDialogLoading();
                    DialogSiteLocked.clearPinCodeAttempts((FragmentActivity) aCallingActivity, aSiteId);
                    SiteLogin billingLoginResponse = siteLoginResponse;
                    aCallingActivity.runOnUiThread(() ->
                            RiscoPayNavigation.getNavigation().callSubscriptionDialog(billingLoginResponse, (FragmentActivity) aCallingActivity));
                    return null;
                }
            }
            // The login status is recorded per site in RGSystem before the error check.
            rgSystem.setSiteError(aSiteId, sessErrorStatus);
            // isError shows any dialog with aCancelAction attached and never logs out on 401,
            // since logout is not allowed here.
            if (isError(aCallingActivity, siteLoginResponse.getResponseState(), siteLoginResponse.getErrorText(), false, aCancelAction))
                return null;

        } catch (Exception aE) {
            // Exceptions are only printed, and whatever response exists, possibly null, is
            // returned.
            if (LogDebug.isDebug()) {
                aE.printStackTrace();
            }
        }
        return siteLoginResponse;
    }

    private static void initStatusMap() {
        // Only 401 is mapped; getStatusString falls back to the generic message for other
        // statuses.
        sMapStatus = new HashMap<>();
        sMapStatus.put(401, R.string.wrong_credentials_message);
    }

    private static void initResultMap() {
        // Results 71 and 72 share one message. 103 is the result authLogin sets for a reply that
        // did not parse as JSON.
        sMapResult = new HashMap<>();
        sMapResult.put(28, R.string.system_reject_error);
        sMapResult.put(51, R.string.enter_correct_pincode);
        sMapResult.put(26, R.string.panel_offline_error);
        sMapResult.put(17, R.string.panel_temporary_disconnected_error);
        sMapResult.put(52, R.string.two_users_simultaneously_error);
        sMapResult.put(72, R.string.server_panel_timeot_error);
        sMapResult.put(71, R.string.server_panel_timeot_error);
        sMapResult.put(77, R.string.function_disabled_error);
        sMapResult.put(80, R.string.ms_report_error);
        sMapResult.put(79, R.string.ms_event_expired_error);
        sMapResult.put(103, R.string.server_hostname_not_found);
    }

    public static String getStatusString(Context aContext, int aStatus) {
        // Statuses not in the map get the generic message. With a MainScreen that reports no
        // connection, the no-network text replaces the mapped one.
        if (sMapStatus == null) initStatusMap();
        Integer resId = sMapStatus.get(aStatus);
        if (resId == null) {
            if (aStatus == 401) {
                resId = R.string.please_re_login_to_verify_your_password;
            } else {
                resId = R.string.general_error_message_no_error_code;
            }
        }
        if (aContext == null)
            return "";
        String res = aContext != null ? aContext.getString(resId) : "";
        return aContext instanceof MainScreen && !((MainScreen) aContext).isConnected() ? aContext.getString(R.string.no_network_error) : res;
    }

    public static String getResultString(Context aContext, int aResult) {
        // An unknown result other than -1 gives an empty string, and -1 gives the generic message.
        // The same no-network override applies for MainScreen.
        if (sMapResult == null) initResultMap();
        Integer resId = sMapResult.get(aResult);
        String res = "";
        if (aContext == null)
            return res;
        if (resId != null) {
            res = aContext.getString(resId);
        } else {
            if (aResult == -1) {
                resId = R.string.general_error_message_no_error_code;
                res = aContext != null ? aContext.getString(resId) : "";
            }
        }
        return aContext instanceof MainScreen && !((MainScreen) aContext).isConnected() ? aContext.getString(R.string.no_network_error) : res;
    }//end getResultString

    /**
     * Password last change at
     */
    public UserInfoResponse passwordLastChangeAt(Activity aCallingActivity, String aServiceUrl,
                                                 String aAccessToken, String aTokenType) {
        // Returns null without a token, on an empty reply or on failure. Otherwise it returns the
        // user info from the same endpoint as userInfo, without caching it.
        if (aAccessToken == null) return null;
        UserInfoResponse responseObj = null;
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/info");
            String aPostBody = new JSONObject().toString();
            String res = getResponseWithClientCert(null, "GET", url, null, aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                responseObj = new UserInfoResponse();
                JSONObject jsonObject = new JSONObject(res);
                System.out.println("Alex Morgan   " + jsonObject);
                responseObj.fromJson(jsonObject);
                return responseObj;
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Postpone the next required password change by the given interval
     */
    public ResponseJson postponePasswordChange(Activity aCallingActivity, String aServiceUrl,
                                               String aAccessToken, String aTokenType, int aPostponeDays) {
        // PostponeInterval carries the number of days. null is returned, not a -1 model, when
        // nothing came back or parsing failed.
        ResponseJson responseObj = null;
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/PostponePasswordChange");
            JSONObject aJsonBoby = new JSONObject();
            aJsonBoby.put("PostponeInterval", aPostponeDays);
            String aPostBody = aJsonBoby.toString();
            responseObj = new ResponseJson();
            String res = getResponseWithClientCert(aCallingActivity, "POST", url, aPostBody, aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                responseObj.fromJson(jsonObject);
                return responseObj;
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Function to change password
     */
    public ResponseJson setUserPassword(Activity aCallingActivity, String aServiceUrl, String aAccessToken,
                                        String aTokenType, String aCurrentPassword, String aNewPassword) {
        // Current and new passwords travel in the body; the same null-on-failure rule as
        // postponePasswordChange applies.
        ResponseJson responseObj = null;
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/Password");
            JSONObject aJsonBoby = new JSONObject();
            aJsonBoby.put("CurrentPassword", aCurrentPassword);
            aJsonBoby.put("Password", aNewPassword);
            String aPostBody = aJsonBoby.toString();
            responseObj = new ResponseJson();
            String res = getResponseWithClientCert(aCallingActivity, "POST", url, aPostBody, aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                responseObj.fromJson(jsonObject);
                return responseObj;
            }
        } catch (IOException | JSONException e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Allow to query last update time
     *
     * @param aServiceUrl           Service url
     * @param aSiteId               Site id (string format)
     * @param aSessionToken         Session token (string format)
     * @param aAccessToken          Access token (Bearer)
     * @param aTokenType            "Bearer"
     */
    public ResponseJson queryLastUpdate(String aServiceUrl, String aSiteId, String aSessionToken, String aAccessToken, String aTokenType) {
        ResponseJson resJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + String.format("/api/wuws/site/%s/ControlPanel/QueryLastUpdate", aSiteId));
            JSONObject jObj = new JSONObject();
            jObj.put("sessionToken", aSessionToken);
            // Only the session token is in the body; an empty reply or any exception is marked -1.
            String res = getResponseWithClientCert(null, "POST", url, jObj.toString(), aTokenType, aAccessToken, null);
            if (res == null || res.isEmpty()) {
                resJson.setResult(-1);
                return resJson;
            }
            jObj = new JSONObject(res);
            resJson.fromJson(jObj);

        } catch (Exception e) {
            resJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return resJson;
    }

    /**
     * Function that checks if the response state holds an error, without showing any dialog
     *
     * @param aResponse     Response state
     */
    public static boolean isError(ResponseState aResponse) {
        // Uses the same order of checks as the dialog version: a positive non-200 status, then
        // status -1 while offline, then a non-zero result. A null state throws.
        final int aStatus = aResponse.getStatus();
        int aResult = aResponse.getResult();
        if ((aStatus > 0) && (aStatus != 200)) {
            return true;
        }
        //checking network if user trigger some process during there is no internet connectivity
        if ((aStatus == -1) && (!ICAPI.isNetworkConnected())) {
            return true;
        }
        if (aResult != 0) {
            return true;
        }
        return false;
    }

    /**
     * checks if user authenticated for the current site without showing any dialog.
     * If the site session is missing OR expired - we redo the site login
     *
     * @return true - if user is authenticated
     * false - if user needs to login again
     */
    public synchronized boolean authenticateSite() {
        // Does not refresh the account token first; it uses whatever bearer token RGUser holds.
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        String userName = rgUser.getUserName();

        //a still valid site session from an earlier call is reused
        if ((!ICAPI.firstAuthenticationSiteCall) && (!isSiteApiExpired(rgUser.getICAPISessionIdExpiresAt(userName), DATE_FORMAT))) {
            return true;
        }
        RGSystem.getInstance().doBackup();
        RGUser.getInstance().doBackup();
        SiteLogin siteLoginResponse = siteLogin(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(userName), rgUser.getAuthorizationToken(userName),
                rgUser.getICAPISiteId(userName), rgSystem.getPinCode(), rgUser.getLanguageCode(), 0);
        String siteKeyApi = siteLoginResponse.getSessionId();
        int sessErrorStatus = siteLoginResponse.getStatus();
        // A missing session, or an empty one with status 403, fails without any dialog or state
        // change.
        if (siteKeyApi == null || (siteKeyApi.isEmpty() && sessErrorStatus == 403)) {
            return false;
        }

        if (isError(siteLoginResponse.getResponseState())) {
            return false;
        }

        // Restores the snapshots taken above only on success, then writes the new session over the
        // restored values.
        RGSystem.getInstance().doRestore();
        RGUser.getInstance().doRestore();
        ICAPI.firstAuthenticationSiteCall = false;
        rgUser.setICAPISessionId(siteKeyApi, userName);
        rgUser.setICAPISessionIdExpiresAt(siteLoginResponse.getExpiresAt(), userName);
        return true;
    }

    /**
     * Posts an empty JSON object; an empty reply or an I/O or JSON failure is marked -1.
     */
    public ResponseJson existingUserAcknowledgeFreeTrial(FragmentActivity aActivity, String aServiceUrl, String aTokenType, String aAccessToken) {
        ResponseJson responseJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/wuws/user/ExistingUserAcknowledgeFreeTrial");
            String res = getResponseWithClientCert(aActivity, "POST", url,
                    new JSONObject().toString(), aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                responseJson.fromJson(jsonObject);
            } else {
                responseJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            responseJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return responseJson;
    }

    public ResponseJson minimumRequiredVersion(FragmentActivity aActivity, String aServiceUrl, String aTokenType, String aAccessToken) {
        ResponseJson responseJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            // A GET with a fixed application id and platformId 1 in the query string; the result
            // is parsed like any ResponseJson.
            URL url = new URL(aServiceUrl + String.format("/api/wuws/appVersion?applicationId=%s&platformId=%s", "com.homeguardapp", 1));
            String aPostBody = new JSONObject().toString();
            String res = getResponseWithClientCert(aActivity, "GET", url, null, aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                responseJson.fromJson(jsonObject);
            } else {
                responseJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            responseJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return responseJson;
    }

    public ResponseJson marketingPreferenceAPI(FragmentActivity aActivity, String aServiceUrl, String aTokenType, String aAccessToken, boolean aOptInOut) {
        ResponseJson responseJson = new ResponseJson();
        try {
            aServiceUrl = getICAPIUrl(aServiceUrl);
            URL url = new URL(aServiceUrl + "/api/ic/user/marketingPreferences");
            JSONObject jObj = new JSONObject();
            // The opt-in flag is the only field in the body.
            jObj.put("receiveMarketingInfo", aOptInOut);
            String aPostBody = jObj.toString();
            String res = getResponseWithClientCert(aActivity, "POST", url, aPostBody, aTokenType, aAccessToken, null);
            if (res != null && !res.isEmpty()) {
                JSONObject jsonObject = new JSONObject(res);
                responseJson.fromJson(jsonObject);
                // The local user info flag is updated whenever a reply came back, whatever its
                // result; RGSystem must hold user info.
                RGSystem.getInstance().getUserInfo().setSendUpdates(aOptInOut);
            } else {
                responseJson.setResult(-1);
            }
        } catch (IOException | JSONException e) {
            responseJson.setResult(-1);
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        return responseJson;
    }
}
