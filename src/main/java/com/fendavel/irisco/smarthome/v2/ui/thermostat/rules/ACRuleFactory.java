/*
 * Static factory for thermostat rules; every call returns a new ACDefaultRules, whatever device is
 * passed.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.rules;

import com.fendavel.irisco.cloud.RiscoProtoBuffer;

public class ACRuleFactory {

	private ACRuleFactory() {

	}

	public static ACAbstractRules getRules(RiscoProtoBuffer.Device device) {
		return new ACDefaultRules();
	}

}
