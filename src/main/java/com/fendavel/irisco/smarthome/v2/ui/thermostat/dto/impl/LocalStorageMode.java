/*
 * Persists one device's thermostat operating mode in LocalStorage under a device-specific key
 * prefix. It stores the EMode name and restores it with valueOf. currentMode writes the value and
 * returns this for chaining. print logs the stored value, and reset removes every key under the
 * prefix.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl;

import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.ModeApi;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.utils.LocalStorage;
import com.fendavel.irisco.utils.LogDebug;

public class LocalStorageMode implements ModeApi {
    private static final String TAG = LocalStorageMode.class.getSimpleName();

    private final String keyPrefix;
    private final LocalStorage storage;

    public LocalStorageMode(int deviceId, LocalStorage storage) {
        // Example: device 3 gives the prefix device.3.thermostat.mode, so the mode is stored at
        // device.3.thermostat.mode.currentMode.
        this.keyPrefix = String.format("device.%d.thermostat.mode", deviceId);
        this.storage = storage;
    }

    @Override
    public EMode getCurrentMode() {
        String modeName = storage.getString(String.format("%s.currentMode", keyPrefix), null);
        // A stored name that is not an EMode constant makes valueOf throw
        // IllegalArgumentException.
        return modeName != null ? EMode.valueOf(modeName) : null;
    }

    public LocalStorageMode currentMode(EMode mode) {
        storage.save(String.format("%s.currentMode", keyPrefix), mode == null ? null : mode.name());
        return this;
    }

    @Override
    public void print(String category, String name) {
        EMode currentMode = getCurrentMode();
        LogDebug.i(TAG, String.format("[%s] [%s] Current Mode: %s:", category, name, currentMode == null ? "null" : currentMode.name()));
    }

    @Override
    public void reset() {
        // The trailing dot limits removal to this device, so device 1 does not clear device 10's
        // keys.
        StreamUtils.getInstance().forEachNoException(storage.getAllKeys().keySet(), storage::remove, key -> key.startsWith(keyPrefix + "."));
    }
}
