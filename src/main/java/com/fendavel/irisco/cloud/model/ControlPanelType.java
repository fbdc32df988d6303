/*
 * Integer codes 0 to 6 naming control panel models, for comparing against int type fields.
 */
package com.fendavel.irisco.cloud.model;

public class ControlPanelType {
	
	public static final int TYPE_iConnect=				0;
	public static final int TYPE_CommPact=				1;
	public static final int TYPE_2Connect=				2;
	public static final int TYPE_Agility=				3;
	public static final int TYPE_Agility_with_partitioning=	4;
	public static final int TYPE_LightSys=				5;
	public static final int TYPE_ProSys=				6;

}
