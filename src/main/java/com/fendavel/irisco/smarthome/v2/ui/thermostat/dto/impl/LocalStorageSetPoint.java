/*
 * Persists one device's thermostat setpoint in LocalStorage: the active mode, plus a temperature
 * and a unit stored separately for each mode. Keys nest under a device prefix with the mode name
 * as a path segment. The fluent setters return this so several values can be written in one chain.
 * print dumps the mode and both the COOL and HEAT values, and reset removes every key under the
 * prefix.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl;

import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.utils.LocalStorage;
import com.fendavel.irisco.utils.LogDebug;

public class LocalStorageSetPoint implements SetPointApi {
    private static final String TAG = LocalStorageSetPoint.class.getSimpleName();

    private final String keyPrefix;
    private final LocalStorage storage;

    public LocalStorageSetPoint(int deviceId, LocalStorage storage) {
        // Example: device 5 in COOL stores its temperature at
        // device.5.thermostat.setpoint.mode.COOL.temperature and its unit at ...mode.COOL.unit.
        this.keyPrefix = String.format("device.%d.thermostat.setpoint", deviceId);
        this.storage = storage;
    }

    @Override
    public EMode getCurrentMode() {
        String modeName = storage.getString(String.format("%s.currentMode", keyPrefix), null);
        return modeName != null ? EMode.valueOf(modeName) : null;
    }

    public LocalStorageSetPoint currentMode(EMode mode) {
        storage.save(String.format("%s.currentMode", keyPrefix), mode == null ? null : mode.name());
        return this;
    }

    @Override
    public Float getCurrentTemperature(EMode mode) {
        // -1 is the value for a missing entry, so a setpoint saved as exactly -1 reads back as
        // null. The mode must be non-null, since mode.name() is called.
        float temperature = storage.getFloat(String.format("%s.mode.%s.temperature", keyPrefix, mode.name()), -1);
        return temperature == -1 ? null : temperature;
    }

    public LocalStorageSetPoint currentTemperature(EMode mode, float temperature) {
        storage.save(String.format("%s.mode.%s.temperature", keyPrefix, mode.name()), temperature);
        return this;
    }

    @Override
    public ETemperatureUnit getCurrentTemperatureUnit(EMode mode) {
        String unitName = storage.getString(String.format("%s.mode.%s.unit", keyPrefix, mode.name()), null);
        return unitName != null ? ETemperatureUnit.valueOf(unitName) : null;
    }

    public LocalStorageSetPoint currentTemperatureUnit(EMode mode, ETemperatureUnit unit) {
        // Unlike currentMode, this setter requires a non-null unit, because unit.name() is called
        // before saving.
        storage.save(String.format("%s.mode.%s.unit", keyPrefix, mode.name()), unit.name());
        return this;
    }

    @Override
    public void print(String category, String name) {
        // Both COOL and HEAT are read whatever the current mode is, so the log shows every stored
        // per-mode value.
        EMode currentMode = getCurrentMode();
        Float currentTemperatureCool = getCurrentTemperature(EMode.COOL);
        ETemperatureUnit currentTemperatureUnitCool = getCurrentTemperatureUnit(EMode.COOL);
        Float currentTemperatureHeat = getCurrentTemperature(EMode.HEAT);
        ETemperatureUnit currentTemperatureUnitHeat = getCurrentTemperatureUnit(EMode.HEAT);
        LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint Mode: %s:", category, name, currentMode == null ? "null" : currentMode.name()));
        LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint COOL temperature: %s:", category, name, currentTemperatureCool == null ? "null" : currentTemperatureCool.toString()));
        LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint COOL unit: %s:", category, name, currentTemperatureUnitCool == null ? "null" : currentTemperatureUnitCool.name()));
        LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint HEAT temperature: %s:", category, name, currentTemperatureHeat == null ? "null" : currentTemperatureHeat.toString()));
        LogDebug.i(TAG, String.format("[%s] [%s] Current Setpoint HEAT unit: %s:", category, name, currentTemperatureUnitHeat == null ? "null" : currentTemperatureUnitHeat.name()));
    }

    @Override
    public void reset() {
        // This removes the mode and every per-mode temperature and unit, because all of them share
        // the prefix plus a dot.
        StreamUtils.getInstance().forEachNoException(storage.getAllKeys().keySet(), storage::remove, key -> key.startsWith(keyPrefix + "."));
    }
}
