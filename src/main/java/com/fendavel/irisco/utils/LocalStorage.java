package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendavel.irisco.app.RiscoApplication;

import java.util.Map;

/**
 * A key-value store kept on the device, for values the app remembers itself rather than asks the
 * server for (e.g. device.7.thermostat.setpoint.currentMode). Saving null removes the key.
 */
public class LocalStorage {

    private static final String STORAGE_NAME = "irisco_local_storage";
    private static LocalStorage sInstance;

    private final SharedPreferences mPreferences;

    private LocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LocalStorage getLocalStorage() {
        if (sInstance == null) {
            sInstance = new LocalStorage(RiscoApplication.getCurrentInstance());
        }
        return sInstance;
    }

    public void save(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    public void save(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return mPreferences.getFloat(key, defaultValue);
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }

    /**
     * A copy of every stored key and value, so removing keys while iterating it is safe.
     */
    public Map<String, ?> getAllKeys() {
        return mPreferences.getAll();
    }
}
