package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the site details "unifiedDesign" list: a design file known by its name, and the
 * url it is downloaded from.
 */
public class UnifiedDesign {

	private String name;
	private String url;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("url"))
				url = jsonObject.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "UnifiedDesign{name='" + name + "', url='" + url + "'}";
	}
}
