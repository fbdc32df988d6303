package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The smart home part of the site details. A major version of 2 or more selects the V2 managers.
 */
public class SmartHome {

	private int versionMajor;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("versionMajor"))
				versionMajor = jsonObject.getInt("versionMajor");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	@Override
	public String toString() {
		return "SmartHome{versionMajor=" + versionMajor + "}";
	}
}
