/*
 * Holds one device type code, PARTITION, equal to 21.
 */
package com.fendavel.irisco.cloud.model;

public class DevType {
	
	public static final int PARTITION=21;

}
