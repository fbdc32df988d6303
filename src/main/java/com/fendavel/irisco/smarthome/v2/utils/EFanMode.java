/*
 * Fan modes carried by thermostat fan-mode calls and kept in local storage.
 */
package com.fendavel.irisco.smarthome.v2.utils;

public enum EFanMode {
	AUTO_LOW, LOW, AUTO_HIGH, HIGH, AUTO_MEDIUM, MEDIUM, CIRCULATION, HUMIDITY_CIRCULATION, LEFT_AND_RIGHT, UP_AND_DOWN, QUIET
}
