/*
 * Immutable holder that pairs a temperature value with its EMode and ETemperatureUnit; it does no
 * conversion or range checking.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public class Temperature {

	private final EMode mode;
	private final float temperature;
	private final ETemperatureUnit unit;

	public Temperature(EMode mode, float temperature, ETemperatureUnit unit) {
		this.mode = mode;
		this.temperature = temperature;
		this.unit = unit;
	}

	public float getTemperature() {
		return temperature;
	}

	public ETemperatureUnit getUnit() {
		return unit;
	}

	public EMode getMode() {
		return mode;
	}
}
