/*
 * Holds one time zone entry, its id and name, filled from JSON by fromJson.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time zone of the time zone index: its id and display name.
 */
public class Timezone {

	private int id;
	private String name;

	/**
	 * A missing or null key keeps the old value, so id stays 0 and name stays null when the entry
	 * lacks them.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Timezone{id=" + id + ", name='" + name + "'}";
	}
}
