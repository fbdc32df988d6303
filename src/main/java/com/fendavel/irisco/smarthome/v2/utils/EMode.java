/*
 * Thermostat operating modes. Only HEAT and COOL carry a setpoint name, HEATING and COOLING, which
 * bySetpointName maps back to the mode. Null or unmatched names give null.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public enum EMode {

	OFF, HEAT("HEATING"), COOL("COOLING"), AUTO, AUXILIARY, RESUME, FAN, FURNACE, DRY, MOIST, AUTO_CHANGEOVER, ENERGY_HEAT, ENERGY_COOL, AWAY, FULL_POWER, MANUFACTURER_SPECIFIC;

	private final String setpointName;
	/**
	 * Process-wide last mode, shared by all callers through setLastMode and getLastMode; it is
	 * null until first set.
	 */
	private static EMode lastMode;
	
	public static EMode bySetpointName(String setpointName) {
		if (setpointName == null) {
			return null;
		}

		for (EMode mode : EMode.values()) {
			if ((mode.setpointName != null)
					&& mode.setpointName.equals(setpointName)) {
				return mode;
			}
		}

		return null;
	}

	private EMode() {
		this.setpointName = null;
	}

	private EMode(String setpointName) {
		this.setpointName = setpointName;
	}

	public String getSetpointName() {
		return setpointName;
	}
	
	public static void setLastMode(EMode mode){
		lastMode = mode;
	}
	public static EMode getLastMode(){
		return lastMode;
	}
}
