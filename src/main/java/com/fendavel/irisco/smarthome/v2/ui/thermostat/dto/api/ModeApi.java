/*
 * Read access to a thermostat's current operating mode, alongside BaseApi's print and reset.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api;

import com.fendavel.irisco.smarthome.v2.utils.EMode;

public interface ModeApi extends BaseApi {
    EMode getCurrentMode();
}
