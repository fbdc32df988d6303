/*
 * Temperature units with a degree-sign label. byName matches constant names exactly and
 * case-sensitively, so "celcius" or null gives null.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public enum ETemperatureUnit {
	CELCIUS("°C"), FAHRENHEIT("°F");

	private final String label;

	public static ETemperatureUnit byName(String name) {
		ETemperatureUnit[] units = ETemperatureUnit.values();
		for (ETemperatureUnit unit : units) {
			if (unit.name().equals(name)) {
				return unit;
			}
		}

		return null;
	}

	private ETemperatureUnit(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
