/*
 * Callback contract taking a climate control and its new fan mode, answering with a boolean.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.events;

import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;

public interface OnFanModeChangeEvent {

	boolean onFanModeChange(RiscoClimateControl target, EFanMode newLevel);

}
