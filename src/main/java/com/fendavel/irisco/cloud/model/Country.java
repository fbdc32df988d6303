/*
 * Parses one country entry of the country index from JSON into read-only fields: a numeric id, a
 * display name and three ISO code strings.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country of the country index, with its ISO codes.
 */
public class Country {

	private int id;
	private String name;
	private String isoAlpha2;
	private String isoAlpha3;
	private String isoNumeric;

	public void fromJson(JSONObject jsonObject) {
		// Keys are read in order; a value of the wrong type throws, and the catch stops parsing,
		// so fields before it keep their values and the rest stay at their defaults.
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("isoAlpha2"))
				isoAlpha2 = jsonObject.getString("isoAlpha2");

			if (!jsonObject.isNull("isoAlpha3"))
				isoAlpha3 = jsonObject.getString("isoAlpha3");

			if (!jsonObject.isNull("isoNumeric"))
				isoNumeric = jsonObject.getString("isoNumeric");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIsoAlpha2() {
		return isoAlpha2;
	}

	public String getIsoAlpha3() {
		return isoAlpha3;
	}

	public String getIsoNumeric() {
		return isoNumeric;
	}

	@Override
	public String toString() {
		// Prints only id, name and isoAlpha2.
		return "Country{" +
				"id=" + id +
				", name='" + name + '\'' +
				", isoAlpha2='" + isoAlpha2 + '\'' +
				'}';
	}
}
