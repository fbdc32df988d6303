/*
 * Reads the installer company's proprietor flag from site details JSON and exposes it read-only;
 * toString prints only that flag.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company (installer) part of the site details.
 */
public class Company {

	private boolean proprietor;

	public void fromJson(JSONObject jsonObject) {
		// An absent or null key leaves proprietor false.
		try {
			if (!jsonObject.isNull("proprietor"))
				proprietor = jsonObject.getBoolean("proprietor");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isProprietor() {
		return proprietor;
	}

	@Override
	public String toString() {
		return "Company{proprietor=" + proprietor + "}";
	}
}
