package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.SiteIcon;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Checks and small services the launch and site screens share: whether the device is rooted,
 * whether a server address belongs to the public cloud, the app version last run, server error
 * texts, site icons and date formats.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    private static final String PREF_VERSION_CODE_AND_NAME = "prefversioncodeandname";
    private static final String PREF_MEDIA_MOVED = "prefmediamovedtoappfolder";
    private static final String PREF_SITE_ICON = "prefsiteicon_";

    /**
     * Where a su binary lives on a rooted device.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * Receives the answer of isPublicCloud.
     */
    public interface IsPublicCloudCallback {
        void onResult(boolean isPublicCloud);
    }

    private static CommonUtils sInstance;

    private Context mContext;

    public static synchronized CommonUtils getInstance() {
        if (sInstance == null) {
            sInstance = new CommonUtils();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True on a device with a su binary or built with test keys.
     */
    public boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a server address belongs to the public cloud this app version works with: one of
     * the cloud's addresses that RGSystem lists (as a host, host:port or whole URL), or the
     * server the app was built for, compared by host as RGSystem.isElasUrlDefault does. Any other
     * server is answered false, and the callers then send the user to the older app. The
     * callback runs at once on the calling thread.
     */
    public void isPublicCloud(String url, IsPublicCloudCallback callback) {
        boolean isPublic = isPublicCloudUrl(url);
        if (callback != null) {
            callback.onResult(isPublic);
        }
    }

    private boolean isPublicCloudUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        RGSystem system = RGSystem.getInstance();
        if (system == null) {
            return false;
        }
        String address = url.trim().toLowerCase(Locale.ROOT);
        ArrayList<String> forms = new ArrayList<>();
        forms.add(address);
        Uri uri = Uri.parse(address);
        String host = uri.getHost();
        if (host != null) {
            forms.add(host);
            if (uri.getPort() != -1) {
                forms.add(host + ":" + uri.getPort());
            }
            forms.add(uri.getScheme() + "://" + host + "/");
        }
        ArrayList<String> publicCloudUrls = system.getPublicCloud5UrlsList();
        if (publicCloudUrls != null) {
            for (String publicCloudUrl : publicCloudUrls) {
                if (forms.contains(publicCloudUrl.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        String defaultUrl = system.getDefaultElasUrl();
        if (TextUtils.isEmpty(defaultUrl)) {
            return false;
        }
        String defaultHost = Uri.parse(defaultUrl.trim().toLowerCase(Locale.ROOT)).getHost();
        return host != null ? host.equals(defaultHost) : address.equalsIgnoreCase(defaultUrl.trim());
    }

    /**
     * The text to show for a server error: the app's own text for the error's code id when it
     * has one (a string named error_[code id]), otherwise the server's text; null when neither
     * has any.
     */
    public String processServerErrorMsg(String text, String codeId) {
        if (mContext != null && !TextUtils.isEmpty(codeId) && TextUtils.isDigitsOnly(codeId)) {
            Resources resources = mContext.getResources();
            int resId = resources.getIdentifier("error_" + codeId, "string", mContext.getPackageName());
            if (resId != 0) {
                return resources.getString(resId);
            }
        }
        return TextUtils.isEmpty(text) ? null : text;
    }

    /**
     * The running version as "versionCode_versionName", e.g. "22_5.7.0".
     */
    public String getVersionCodeAndName() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.getLongVersionCode() + "_" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version saved by the last saveVersionCodeAndName, or null before the first.
     */
    public String getSavedVersionCodeAndName() {
        return DataStorageManager.getFromSharedPreferences(mContext, PREF_VERSION_CODE_AND_NAME);
    }

    public void saveVersionCodeAndName() {
        DataStorageManager.saveToSharedPreferences(mContext, PREF_VERSION_CODE_AND_NAME, getVersionCodeAndName());
    }

    /**
     * From API 29 an app may no longer write to the shared storage root, so the media an older
     * version saved in the app's folder there is moved, once, into the app's own media folder.
     */
    public void moveFileIfNeeded() {
        if (mContext == null || DataStorageManager.getFromSharedPreferencesBoolean(mContext, PREF_MEDIA_MOVED)) {
            return;
        }
        String appName = mContext.getString(R.string.name_of_app);
        File oldFolder = new File(Environment.getExternalStorageDirectory(), appName);
        File newFolder = VideoEventManager.getAppMediaDirectory(appName);
        File[] files = oldFolder.listFiles();
        boolean allMoved = true;
        if (files != null && newFolder != null) {
            for (File file : files) {
                if (file.isFile() && !file.renameTo(new File(newFolder, file.getName()))) {
                    allMoved = false;
                    LogDebug.w(TAG, "could not move " + file.getName());
                }
            }
        }
        if (allMoved) {
            DataStorageManager.saveToSharedPreferences(mContext, PREF_MEDIA_MOVED, true);
        }
    }

    /**
     * Lays the view out right to left when the user's language is written that way.
     */
    public static void supportRTL(View view) {
        if (view != null) {
            view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));
        }
    }

    /**
     * The icon the user chose for a site, HOME when none was chosen.
     */
    public SiteIcon getSiteIcon(int siteId) {
        String name = DataStorageManager.getFromSharedPreferences(mContext, siteIconKey(siteId, RGUser.getInstance().getUserName()));
        if (name != null) {
            try {
                return SiteIcon.valueOf(name);
            } catch (IllegalArgumentException e) {
                LogDebug.w(TAG, "unknown site icon " + name);
            }
        }
        return SiteIcon.HOME;
    }

    public void saveSiteIcon(int siteId, SiteIcon siteIcon, String username) {
        if (siteIcon != null) {
            DataStorageManager.saveToSharedPreferences(mContext, siteIconKey(siteId, username), siteIcon.name());
        }
    }

    private static String siteIconKey(int siteId, String username) {
        return PREF_SITE_ICON + (username == null ? "" : username) + "_" + siteId;
    }

    /**
     * A date text re-written in another pattern; the text itself when it does not parse.
     */
    public String changeDateFormat(String date, String fromFormat, String toFormat) {
        Date parsed = getDateByFormatFormat(date, fromFormat);
        return parsed == null ? date : changeDateFormat(parsed, toFormat);
    }

    public String changeDateFormat(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * The date of a text in the pattern, or null when it does not parse.
     */
    public Date getDateByFormatFormat(String date, String format) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
