package com.fendavel.irisco.cloud.model;

/**
 * What made a partition refuse to arm, as the "source" of an ArmFailReason.
 */
public enum ArmFailSource {
	Sensor,
	Partition,
	NotReady;

	/**
	 * Accepts the name ("Sensor") or the ordinal (0). Anything else gives null.
	 */
	public static ArmFailSource fromJsonValue(Object value) {
		if (value instanceof Number) {
			int i = ((Number) value).intValue();
			return i >= 0 && i < values().length ? values()[i] : null;
		}
		for (ArmFailSource source : values()) {
			if (source.name().equalsIgnoreCase(String.valueOf(value)))
				return source;
		}
		return null;
	}
}
