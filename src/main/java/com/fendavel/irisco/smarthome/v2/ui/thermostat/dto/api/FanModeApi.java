/*
 * Read access to a thermostat's current fan mode, alongside BaseApi's print and reset.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api;

import com.fendavel.irisco.smarthome.v2.utils.EFanMode;

public interface FanModeApi extends BaseApi {
    EFanMode getCurrentMode();
}
