/*
 * Holds the temperature state of a climate feature: unit, current value, lower and upper bounds,
 * and an EMode setpoint. All are set through chainable methods returning this instance. Values are
 * stored exactly as given, and no setter compares temperature with minTemperature or
 * maxTemperature. A new instance starts at 22 with bounds 10 to 99, CELCIUS and COOL.
 */
package com.fendavel.irisco.smarthome.v2.components.climate.functionalities;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.views.CircularImageButton;

public class TemperatureFunctionality extends AbstractFunctionality {

	private ETemperatureUnit unit;

	private float temperature;

	private float minTemperature;

	private float maxTemperature;

	/**
	 * Stored as an EMode and set to COOL by the constructor.
	 */
	private EMode setpoint;

	public TemperatureFunctionality(CircularImageButton button, TextView label, TextView text, View layout) {
		super(button, label, text, layout);
		// Defaults used until callers override them, for example a fresh instance reports 22
		// within 10..99.
		minTemperature = 10;
		maxTemperature = 99;
		temperature = 22;
		unit = ETemperatureUnit.CELCIUS;
		setpoint = EMode.COOL;
	}

	/**
	 * Narrows the return type so chained calls keep the TemperatureFunctionality type.
	 */
	@Override
	public TemperatureFunctionality visibility(int visibility) {
		super.visibility(visibility);
		return this;
	}

	public ETemperatureUnit getUnit() {
		return unit;
	}

	public TemperatureFunctionality unit(ETemperatureUnit unit) {
		this.unit = unit;
		return this;
	}

	public float getTemperature() {
		return temperature;
	}

	public TemperatureFunctionality temperature(float temperature, boolean notify) {
		this.temperature = temperature;
		return this;
	}

	public float getMinTemperature() {
		return minTemperature;
	}

	public TemperatureFunctionality minTemperature(float minTemperature) {
		this.minTemperature = minTemperature;
		return this;
	}

	public float getMaxTemperature() {
		return maxTemperature;
	}

	public TemperatureFunctionality maxTemperature(float maxTemperature) {
		this.maxTemperature = maxTemperature;
		return this;
	}

	public EMode getSetpoint() {
		return setpoint;
	}

	public TemperatureFunctionality setpoint(EMode setpoint) {
		this.setpoint = setpoint;
		return this;
	}
}
