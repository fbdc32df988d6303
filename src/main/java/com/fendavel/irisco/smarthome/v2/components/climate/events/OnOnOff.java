/*
 * Callback contract for switching a climate control on or off, returning a boolean.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.events;

import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;

public interface OnOnOff {
	
	boolean onOnOff(RiscoClimateControl climate, boolean on);

}
