/*
 * Multilevel sensor types, each pairing a numeric code with a display label. Codes run from 0x01
 * to 0x50, one per constant in declaration order, so each code maps to exactly one type. byValue
 * turns a received code back into its type. getValue supplies the code that
 * SensorUtils.getSensorIndex places in the low byte of a sensor index.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public enum EMultilevelSensorType {
	/**
	 * Each entry is (code, label). A new entry needs a code not already used, otherwise byValue
	 * returns whichever entry comes first.
	 */
	TEMPERATURE(0x01, "Temperature"),

	GENERAL(0x02, "General"),

	LUMINANCE(0x03, "Luminance"),

	POWER(0x04, "Power"),

	RELATIVE_HUMIDITY(0x05, "Relative Humidity"),

	VELOCITY(0x06, "Velocity"),

	DIRECTION(0x07, "Direction"),

	ATMOSPHERIC_PRESSURE(0x08, "Atmospheric Pressure"),

	BAROMETRIC_PRESSURE(0x09, "Barometric Pressure"),

	SOLAR_RADIATION(0x0A, "Solar Radiation"),

	DEW_POINT(0x0B, "Dew Point"),

	RAIN_RATE(0x0C, "Rain Rate"),

	TIDE_LEVEL(0x0D, "Tide Level"),

	WEIGHT(0x0E, "Weight"),

	VOLTAGE(0x0F, "Voltage"),

	CURRENT(0x10, "Current"),

	CO2(0x11, "CO2"),

	AIR_FLOW(0x12, "Air Flow"),

	TANK_CAPACITY(0x13, "Tank Capacity"),

	DISTANCE(0x14, "Distance"),

	ANGLE_POSITION(0x15, "Angle Position"),

	ROTATION(0x16, "Rotation"),

	WATER_TEMPERATURE(0x17, "Water Temperature"),

	SOIL_TEMPERATURE(0x18, "Soil Temperature"),

	SEISMIC_INTENSITY(0x19, "Seismic Intensity"),

	SEISMIC_MAGNITUDE(0x1A, "Seismic Magnitude"),

	ULTRAVIOLET(0x1B, "Ultraviolet"),

	ELECTRICAL_RESISTIVITY(0x1C, "Electrical Resistivity"),

	ELECTRICAL_CONDUCTIVITY(0x1D, "Electrical Conductivity"),

	LOUDNESS(0x1E, "Loudness"),

	MOISTURE(0x1F, "Moisture"),

	FREQUENCY(0x20, "Frequency"),

	TIME(0x21, "Time"),

	TARGET_TEMPERATURE(0x22, "Target Temperature"),

	PARTICULATE_MATTER_25(0x23, "Particulate Matter 2.5"),

	FORMALDEHYDE_CH20(0x24, "Formaldehyde CH2O"),

	RADON_CONCENRTRATION(0x25, "Radon Concentration"),

	METHANE_DENSITY_CH4(0x26, "Methane Density CH4"),

	VOLATILE_ORGANIC_COMPOUND(0x27, "Volatile Organic Compound"),

	CARBON_MONOXIDE_CO_LEVEL(0x28, "Carbon Monoxide CO-level"),

	SOIL_HUMIDITY(0x29, "Soil Humidity "),

	SOIL_REACTIVITY(0x2A, "Soil Reactivity"),

	SOIL_SALINITY(0x2B, "Soil Salinity"),

	HEART_RATE(0x2C, "Heart Rate"),

	BLOOD_PRESSURE(0x2D, "Blood Pressure"),

	MUSCLE_MASS(0x2E, "Muscle Mass"),

	FAT_MASS(0x2F, "Fat Mass"),

	BONE_MASS(0x30, "Bone Mass"),

	TBW(0x31, "Total Body Water"),

	BMR(0x32, "Basic Metabolic Rate"),

	BMI(0x33, "Body Mass Index"),

	ACCELARATION_X_AXIS(0x34, "Acceleration X-axis"),

	ACCELARATION_Y_AXIS(0x35, "Acceleration Y-axis"),

	ACCELARATION_Z_AXIS(0x36, "Acceleration Z-axis"),

	SMOKE_DENSITY(0x37, "Smoke Density"),

	WATER_FLOW(0x38, "Water Flow"),

	WATER_PRESSURE(0x39, "Water Pressure"),

	RF_SIGNAL_STRENGTH(0x3A, "RF Signal Strength"),

	PARTICULATE_MATTER(0x3B, "Particulate Matter"),

	RESPIRATORY_RATE(0x3C, "Respiratory Rate"),

	RELATIVE_MODULATION_LEVEL(0x3D, "Relative Modulation\tlevel"),

	BOILER_WATER_TEMPERATURE(0x3E, "Boiler water temperature"),

	DHW(0x3F, "Domestic Hot Water (DHW) temperature"),

	OUTSIDE_TEMPERATURE(0x40, "Outside temperature"),

	EXHAUST_TEMPERATURE(0x41, "Exhaust temperature"),

	WATER_CHLORINE_LEVEL(0x42, "Water Chlorine level"),

	WATER_ACIDITY(0x43, "Water Acidity"),

	WATER_OXIDATION_REDUCTION_POTENTIAL(0x44, "Water Oxidation reduction potential"),

	HEART_RATE_LF_HF(0x45, "Heart Rate LF/HF"),

	MOTION_DIRECTION(0x46, "Motion Direction"),

	APPLIED_FORCE_ON_THE_SENSOR(0x47, "Applied force on the sensor"),

	RETURN_AIR_TEMPERATURE(0x48, "Return Air temperature"),

	SUPPLY_AIR_TEMPERATURE(0x49, "Supply Air temperature"),

	CONDENSER_COIL_TEMPERATURE(0x4A, "Condenser Coil temperature"),

	EVAPORATOR_COIL_TEMPERATURE(0x4B, "Evaporator Coil temperature"),

	LIQUID_LINE_TEMPERATURE(0x4C, "Liquid Line temperature"),

	DISCHARGE_LINE_TEMPERATURE(0x4D, "Discharge Line temperature"),

	SUCTION_PRESSURE(0x4E, "Suction (input pump/compressor) Pressure"),

	DISCHARGE_PRESSURE(0x4F, "Discharge (output pump/compressor) Pressure"),

	DEFROST_TEMPERATURE(0x50, "Defrost temperature (sensor used to decide when to defrost)");;

	/**
	 * Sensor code. Every constant's code is below 0x80, so it passes unchanged through the byte
	 * cast in SensorUtils and the byte comparison in byValue.
	 */
	private final int value;
	/**
	 * Display text, returned exactly as written in the constant list.
	 */
	private final String label;

	/**
	 * Linear scan over values(), which yields a fresh array on each call. The byte is
	 * sign-extended to int before comparing, so 0x0B finds DEW_POINT. A code of 0, anything above
	 * 0x50, and bytes from 0x80 up (which become negative) return null.
	 */
	public static EMultilevelSensorType byValue(byte value) {
		EMultilevelSensorType[] values = values();
		for (EMultilevelSensorType type : values) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}

	private EMultilevelSensorType(int value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Code as an int, for example 0x22 for TARGET_TEMPERATURE.
	 */
	public int getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
