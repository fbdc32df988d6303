/*
 * Callback contract taking a climate control and its new mode, answering with a boolean.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.events;

import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.irisco.smarthome.v2.utils.EMode;

public interface OnModeChangeEvent {
	
	boolean onModeChange(RiscoClimateControl climate, EMode newMode);

}
