/*
 * Persists one device's thermostat fan mode in LocalStorage under a key prefix built from the
 * device id. It stores the enum name and turns it back into an EFanMode with valueOf when read.
 * currentMode writes the value and returns this so calls can be chained. print logs the stored
 * value, and reset deletes every key under the prefix.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl;

import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.FanModeApi;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.utils.LocalStorage;
import com.fendavel.irisco.utils.LogDebug;

public class LocalStorageFanMode implements FanModeApi {
    private static final String TAG = LocalStorageFanMode.class.getSimpleName();

    private final String keyPrefix;
    private final LocalStorage storage;

    public LocalStorageFanMode(int deviceId, LocalStorage storage) {
        // Example: device 7 gives the prefix device.7.thermostat.fanmode, so the mode is stored at
        // device.7.thermostat.fanmode.currentMode.
        this.keyPrefix = String.format("device.%d.thermostat.fanmode", deviceId);
        this.storage = storage;
    }

    @Override
    public EFanMode getCurrentMode() {
        String modeName = storage.getString(String.format("%s.currentMode", keyPrefix), null);
        // valueOf throws IllegalArgumentException if the stored name no longer matches an EFanMode
        // constant.
        return modeName != null ? EFanMode.valueOf(modeName) : null;
    }

    public LocalStorageFanMode currentMode(EFanMode mode) {
        // A null mode is passed to storage as a null value rather than being skipped.
        storage.save(String.format("%s.currentMode", keyPrefix), mode == null ? null : mode.name());
        return this;
    }

    @Override
    public void print(String category, String name) {
        EFanMode currentMode = getCurrentMode();
        LogDebug.i(TAG, String.format("[%s] [%s] Current Fan Mode: %s:", category, name, currentMode == null ? "null" : currentMode.name()));
    }

    @Override
    public void reset() {
        // Matching on the prefix plus a dot keeps device 1's reset from deleting device 12's keys,
        // since device.12... does not start with device.1.thermostat.fanmode followed by a dot.
        StreamUtils.getInstance().forEachNoException(storage.getAllKeys().keySet(), storage::remove, key -> key.startsWith(keyPrefix + "."));
    }
}
