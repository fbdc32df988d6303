/*
 * Holds one key and value pair, either set through the two-argument constructor or filled from
 * JSON by fromJson. The no-argument constructor leaves both fields null until fromJson runs.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A key and value pair, as {"key":..,"val":..}. Also used for extra request headers.
 */
public class KeyVal {

	private String key;
	private String val;

	public KeyVal() {
		super();
	}

	public KeyVal(String key, String val) {
		this.key = key;
		this.val = val;
	}

	/**
	 * A missing or null key leaves its field as it was. If reading "key" throws, "val" is not read
	 * at all.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("key"))
				key = jsonObject.getString("key");

			if (!jsonObject.isNull("val"))
				val = jsonObject.getString("val");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getKey() {
		return key;
	}

	public String getVal() {
		return val;
	}

	@Override
	public String toString() {
		return "KeyVal{" +
				"key='" + key + '\'' +
				", val='" + val + '\'' +
				'}';
	}
}
