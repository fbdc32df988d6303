package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The control panel part of the site details; its cpid is the panel id pushes refer to.
 */
public class ControlPanel {

	private String cpid;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("cpid"))
				cpid = jsonObject.getString("cpid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCpid() {
		return cpid;
	}

	@Override
	public String toString() {
		return "ControlPanel{cpid='" + cpid + "'}";
	}
}
