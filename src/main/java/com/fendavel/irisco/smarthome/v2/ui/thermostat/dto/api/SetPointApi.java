/*
 * Read access to the current setpoint mode and, for a given mode, its target temperature and unit;
 * implemented over device properties and over local storage.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api;

import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;

public interface SetPointApi extends BaseApi {
    EMode getCurrentMode();

    Float getCurrentTemperature(EMode mode);

    ETemperatureUnit getCurrentTemperatureUnit(EMode mode);
}
