package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A monitoring station assigned to the site, with its on-demand report settings (null when it has
 * none).
 */
public class MS {

	private MSDSettings onDemand;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("onDemand")) {
				onDemand = new MSDSettings();
				onDemand.fromJson(jsonObject.getJSONObject("onDemand"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public MSDSettings getOnDemand() {
		return onDemand;
	}

	public void setOnDemand(MSDSettings onDemand) {
		this.onDemand = onDemand;
	}

	@Override
	public String toString() {
		return "MS{onDemand=" + onDemand + "}";
	}
}
