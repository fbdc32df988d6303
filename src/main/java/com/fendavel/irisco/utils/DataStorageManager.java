/*
 * Stores and reads app data in Android SharedPreferences files. Plain settings go to APP_SETTINGS,
 * image URIs to USER_SETTINGS, and site IDs to their own file. Panel data and PIN values are
 * encrypted with a password-based DESede cipher before they are written to a named file, and they
 * are decrypted on read. Encryption lazily creates a random salt and keeps it in APP_SETTINGS, so
 * every encrypted file depends on that one entry. Decryption retries with the device's ANDROID_ID
 * as salt when the first attempt fails. Per-user sound flags live in the default preferences,
 * keyed by the logged-in user name.
 */
package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DataStorageManager {

    /**
     * Preferences file used by the static get and save helpers; it also holds the salt entry that
     * encrypt and decrypt read.
     */
    public static final String APP_SETTINGS = "app_settings";
    public static final String APP_VERSION_NAME_AND_CODE = "app_version_name_and_code";
    private static final String TAG = "DataStorageManager";
    private static final String DO_NOT_SHOW_MORE_WIN = "DO_NOT_SHOW_MORE_WIN";

    public static boolean isShowWhatIsNew() {
        return false;
    }

    public static final String USER_SETTINGS = "user_settings";
    public static final String MULTI_PANEL_SETTINGS = "irisco_multi_panel_settings";
    public static final String USER_CURRENT_PANEL = "irisco_current_panel";
    private static final String SITE_COLLECTIOON_FOR_RESIGN = "SITE_COLLECTIOON_FOR_RESIGN";


    /**
     * Key in APP_SETTINGS for the salt that encrypt creates on its first call. If it is removed,
     * decrypt falls back to ANDROID_ID as salt, which is not the salt earlier values were written
     * with.
     */
    private static final String SALT = "salt";
    protected final String UTF8 = "utf-8";
    /**
     * Password for every PBE key in this class; encrypt, decrypt and decryptWithSalt must all use
     * the same chars, or stored values stop decrypting.
     */
    private final char[] SECRET = "com.fendavel.irisco".toCharArray();
    /**
     * Used only by the instance methods; the static methods take a context or use
     * RiscoApplication.getCurrentInstance().
     */
    private Context context;

    public DataStorageManager(Context context) {
        this.context = context;
    }


    /**
     * Returns the commit result, or false if anything throws; removing a key that is not present
     * still commits normally.
     */
    public static boolean deleteFromSharedPreferences(Context context, String key) {
        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                    .edit();

            editor.remove(key);

            return editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Unlike deleteFromSharedPreferences, this and the other save helpers let exceptions
     * propagate; per the Android API a null value acts like remove.
     */
    public static boolean saveToSharedPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                .edit();

        editor.putString(key, value);

        return editor.commit();
    }

    public static boolean saveToSharedPreferences(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                .edit();

        editor.putBoolean(key, value);

        return editor.commit();
    }

    public static boolean saveToSharedPreferencesLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
                .edit();

        editor.putLong(key, value);

        return editor.commit();
    }


    /**
     * Returns null for an absent key, which encrypt and decrypt use to detect that no salt exists
     * yet.
     */
    public static String getFromSharedPreferences(Context context, String key) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static long getFromSharedPreferencesLong(Context context, String key) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static int getFromSharedPreferencesInt(Context context, String key) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * Only this overload defaults to -1, so a caller can tell a missing key from a stored 0; it
     * always reads through the application instance.
     */
    public static int getFromSharedPreferencesInt(String key) {
        return RiscoApplication.getCurrentInstance().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE).getInt(key, -1);
    }


    /**
     * Rewrites USER_SETTINGS as a whole: clear drops entries missing from the map, and only URIs
     * whose file exists are kept. Example: {a: existing file, b: deleted file} stores only a.
     */
    public static boolean saveUserImagesState(Context context, Hashtable<String, Uri> userImages) {
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.clear();
        Object[] mapKeys = userImages.keySet().toArray();

        for (int i = 0; i < mapKeys.length; i++) {
            Object key = mapKeys[i];
            Uri itemURI = userImages.get(key);
            if (itemURI != null) {

                // Tries the URI path as a file first, then the path
                // GeneralMethods.getImagePathFromURI derives from the URI.
                if (new File(itemURI.getPath()).exists()) {
                    editor.putString(key.toString(), itemURI.toString());
                } else if (new File(GeneralMethods.getImagePathFromURI(context, itemURI)).exists()) {
                    editor.putString(key.toString(), itemURI.toString());
                }


            }

        }

        return editor.commit();
    }

    /**
     * Turns every entry of USER_SETTINGS back into a Uri; keys are cast to String and values read
     * as strings.
     */
    public static Hashtable<String, Uri> getUserImages(Context context) {

        SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        Hashtable<String, Uri> _userImages = new Hashtable<String, Uri>();

        Object[] mapKeys = settings.getAll().keySet().toArray();

        for (int i = 0; i < mapKeys.length; i++) {
            String key = (String) mapKeys[i];
            _userImages.put(key, Uri.parse(settings.getString(key, null)));

        }

        return _userImages;
    }

    public static boolean getFromSharedPreferencesBoolean(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    public static boolean getFromSharedPreferencesBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Stores the IDs as a set, so duplicates collapse and order is lost (IDs 7, 7, 12 give
     * {"7","12"}). An empty list leaves the previous set in place, and failures are only printed.
     */
    public static void keepSitesForResign(ArrayList<Site> sites) {
        try {

            ArrayList<String> strSitesIDs = new ArrayList<>();
            for (Site site : sites) {
                strSitesIDs.add(site.getId() + "");
            }

            if (!strSitesIDs.isEmpty()) {
                SharedPreferences.Editor editor = RiscoApplication.getCurrentInstance().getSharedPreferences(SITE_COLLECTIOON_FOR_RESIGN, Context.MODE_PRIVATE).edit();
                editor.putStringSet(SITE_COLLECTIOON_FOR_RESIGN, new HashSet<>(strSitesIDs));
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per the Android API, a null set removes the key, so getSitesForResign then returns null.
     */
    public static void clearSitesForResign() {
        try {
            SharedPreferences.Editor editor = RiscoApplication.getCurrentInstance().getSharedPreferences(SITE_COLLECTIOON_FOR_RESIGN, Context.MODE_PRIVATE).edit();
            editor.putStringSet(SITE_COLLECTIOON_FOR_RESIGN, null);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null both when nothing or an empty set is stored and on any exception; element order
     * follows the set, not the order saved.
     */
    public static ArrayList<String> getSitesForResign() {
        try {
            Set<String> strSitesIDs =
                    RiscoApplication.getCurrentInstance()
                            .getSharedPreferences(SITE_COLLECTIOON_FOR_RESIGN, Context.MODE_PRIVATE)
                            .getStringSet(SITE_COLLECTIOON_FOR_RESIGN, null);

            if (strSitesIDs != null && !strSitesIDs.isEmpty()) {

                ArrayList<String> ids = new ArrayList<>();
                Object[] array = strSitesIDs.toArray();
                for (int i = 0; i < array.length; i++) {
                    ids.add((String) array[i]);
                }
                return ids;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Current-panel values are encrypted in the USER_CURRENT_PANEL file; the delete skips
     * decryption.
     */
    public boolean saveCurrentPanelData(String key, String value) {
        return saveFoggyData(key, value, USER_CURRENT_PANEL);
    }

    public String getCurrentPanelData(String key) {
        return getFoggyData(key, USER_CURRENT_PANEL);
    }

    public boolean deleteCurrentPanelData(String key) {
        return deleteFoggyData(key, USER_CURRENT_PANEL);
    }

    /**
     * Multi-panel values are encrypted in the MULTI_PANEL_SETTINGS file, one key per entry.
     */
    public boolean saveMultiPanelData(String key, String value) {
        return saveFoggyData(key, value, MULTI_PANEL_SETTINGS);
    }

    public String getMultiPanelData(String key) {
        return getFoggyData(key, MULTI_PANEL_SETTINGS);
    }

    /**
     * Returns key names only, without decrypting; their order follows the map from getAll and is
     * unspecified.
     */
    public ArrayList<String> getAllMultiPanelkeys() {

        Map<String, ?> multiArr = context.getSharedPreferences(MULTI_PANEL_SETTINGS, Context.MODE_PRIVATE).getAll();
        ArrayList<String> list = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : multiArr.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }

    public boolean deleteMultiPanelData(String key) {
        return deleteFoggyData(key, MULTI_PANEL_SETTINGS);
    }

    /**
     * Each site ID is used as a storage file name, so every site's PIN lives in its own file under
     * "prefpincode". A failing site is skipped so the rest are still cleared. The user-named file
     * gets an encrypted empty string instead of a removal.
     */
    public static void removeAllStoredPinCodeForBiometrics(MainScreen context) {
        try {
            DataStorageManager manager = new DataStorageManager(context);
            ArrayList<Site> sites = RGSystem.getInstance().getArraySites();
            if (sites != null) {
                for (Site s : sites) {
                    try {
                        manager.deleteFoggyData("prefpincode", "" + s.getId());
                    } catch (Exception el) {

                    }
                }
            }
            manager.saveFoggyData("prefpincode", "", RGUser.getInstance().getUserName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns false for a null key or storage name, when encrypt returns null, or when an
     * exception occurs; a null value removes the key instead of storing it.
     */
    public boolean saveFoggyData(String key, String value, String storageName) {
        if (key == null || storageName == null) {
            return false;
        }

        boolean b = false;

        try {
            if (value == null) {
                SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
                editor.remove(key);

                return editor.commit();
            }

            String encryptedValue = encrypt(value);
            if (encryptedValue != null) {
                SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
                editor.putString(key, encryptedValue);

                b = editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "");
        }

        return b;
    }

    /**
     * Returns null for a null key, an absent key, or any read or decrypt failure, so callers
     * cannot tell these cases apart.
     */
    public String getFoggyData(String key, String storageName) {
        if (key == null) return null;

        try {
            String value = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).getString(key, null);
            if (value != null) {
                value = decrypt(value);
            }

            return value;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Does not catch exceptions, which is why removeAllStoredPinCodeForBiometrics wraps each call.
     */
    public boolean deleteFoggyData(String key, String storageName) {
        if (key == null) return false;

        SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
        editor.remove(key);

        return editor.commit();
    }

    /**
     * Derives the key from SECRET and uses the shared salt with 500 iterations, returning Base64
     * text or null on failure. The first call creates a UUID salt and saves it, so every later
     * value in any storage file shares that salt.
     */
    private String encrypt(String data) {
        try {
            String salt = getFromSharedPreferences(context, SALT);
            if (salt == null) {
                salt = UUID.randomUUID().toString();
                saveToSharedPreferences(context, SALT, salt);
            }

            // A null value encrypts an empty array; saveFoggyData never passes null here.
            byte[] bytes = data != null ? data.getBytes(UTF8) : new byte[0];

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SECRET));
            Cipher pbeCipher = Cipher.getInstance("PBEWithSHA1AndDESede");
            // The salt bytes and the iteration count of 500 must match the decrypt side exactly.
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(UTF8), 500));

            // NO_WRAP keeps the stored text on one line; decrypt's Base64.DEFAULT accepts it.
            return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Tries the stored salt, or ANDROID_ID when none is stored. On any exception it calls
     * decryptWithSalt with ANDROID_ID and returns null if that fails too. With no stored salt,
     * both attempts use ANDROID_ID.
     */
    private String decrypt(String data) {
        try {
            String salt = getFromSharedPreferences(context, SALT);
            if (salt == null) {
                // no stored salt: use the device id instead
                salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // DEFAULT decoding also tolerates line breaks in older stored text.
            byte[] bytes = data != null ? Base64.decode(data, Base64.DEFAULT) : new byte[0];

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SECRET));
            Cipher pbeCipher = Cipher.getInstance("PBEWithSHA1AndDESede");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(UTF8), 500));

            // If doFinal throws, for example on a padding error from a mismatched salt, control
            // moves to the retry below.
            return new String(pbeCipher.doFinal(bytes), UTF8);
        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }

            // retry with the device id as salt
            String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String dStr = decryptWithSalt(data, s);
            if (dStr != null) {
                return dStr;
            }
        }

        return null;
    }


    /**
     * Same cipher setup as decrypt, but with the caller's salt; a null salt throws on getBytes, is
     * caught, and yields null.
     */
    private String decryptWithSalt(String data, String s) {
        try {
            byte[] bytes = data != null ? Base64.decode(data, Base64.DEFAULT) : new byte[0];

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SECRET));
            Cipher pbeCipher = Cipher.getInstance("PBEWithSHA1AndDESede");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(s.getBytes(UTF8), 500));

            return new String(pbeCipher.doFinal(bytes), UTF8);
        } catch (Exception e) {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Writes true to the DO_NOT_SHOW_MORE_WIN flag in APP_SETTINGS; resetShowWhatIsNewsMore writes
     * false to it.
     */
    public static void dontShowWhatIsNewsMore() {
        saveToSharedPreferences(RiscoApplication.getCurrentInstance(), DO_NOT_SHOW_MORE_WIN, true);
    }

    public static void resetShowWhatIsNewsMore() {
        saveToSharedPreferences(RiscoApplication.getCurrentInstance(), DO_NOT_SHOW_MORE_WIN, false);
    }

    /**
     * Keys the flag by user name in the default preferences, for example "muteOderride_u1" for
     * user u1. If there is no current user, the exception is printed and nothing is saved.
     */
    public static void setOverrideMuteFlag(boolean isOn) {
        try {
            android.content.SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(RiscoApplication.getCurrentInstance())
                    .edit();
            editor.putBoolean("muteOderride_" + RGUser.getInstance().getUserName(), isOn);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLongSoundFlag(boolean isLong) {
        try {
            android.content.SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(RiscoApplication.getCurrentInstance())
                    .edit();
            editor.putBoolean("longTime_" + RGUser.getInstance().getUserName(), isLong);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the name from RGUser, or from encrypted current-panel data when no user instance
     * exists. It returns false on a missing key or any exception.
     */
    public static boolean getOverrideMuteFlag() {
        try {
            String userName;
            if (RGUser.getInstance() == null) {
                // The key is this quoted text itself, so the name must have been saved with
                // saveCurrentPanelData under exactly this string.
                userName = new DataStorageManager(RiscoApplication.getCurrentInstance()).getCurrentPanelData("Settings.KEY_USER_NAME");
                Log.d(TAG, "NO LOGGED IN GET USER NAME " + userName);
            } else {
                userName = RGUser.getInstance().getUserName();
                Log.d(TAG, " LOGGED IN GET USER NAME " + userName);
            }
            return (PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance())
                    .getBoolean("muteOderride_" + userName, false));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same name lookup as getOverrideMuteFlag, but for the "longTime_" key.
     */
    public static boolean getLongSoundFlag() {
        try {
            String userName;
            if (RGUser.getInstance() == null) {
                userName = new DataStorageManager(RiscoApplication.getCurrentInstance()).getCurrentPanelData("Settings.KEY_USER_NAME");
            } else {
                userName = RGUser.getInstance().getUserName();
            }
            return (PreferenceManager.getDefaultSharedPreferences(RiscoApplication.getCurrentInstance())
                    .getBoolean("longTime_" + userName, false));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes false for both per-user keys in one commit instead of removing them; without a
     * current user, nothing is written.
     */
    public static void clearCriticalNotificationSettings() {
        try {
            android.content.SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(RiscoApplication.getCurrentInstance())
                    .edit();
            editor.putBoolean("muteOderride_" + RGUser.getInstance().getUserName(), false);
            editor.putBoolean("longTime_" + RGUser.getInstance().getUserName(), false);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
