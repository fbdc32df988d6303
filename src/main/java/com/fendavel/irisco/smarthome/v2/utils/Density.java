/*
 * Screen density buckets, numbered from 0 for LDPI up to 5 for XXXHDPI.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public enum Density {
	LDPI(0), MDPI(1), HDPI(2), XHDPI(3), XXHDPI(4), XXXHDPI(5);

	private final int value;

	private Density(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
