/*
 * Callback contract taking a climate control and a new float temperature, returning a boolean.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.events;

import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;

public interface OnTemperatureChangeEvent {
	
	boolean onTemperatureChange(RiscoClimateControl climate, float newTemperature);

}
