package com.fendavel.irisco.cloud.model;

import org.json.JSONObject;

/**
 * An entry of the site details "eventGroupsAlertTypes" list. No caller reads its fields, so the
 * entry is kept as the JSON object it came from.
 */
public class EventGroupAlertType {

	private JSONObject json;

	public void fromJson(JSONObject jsonObject) {
		json = jsonObject;
	}

	@Override
	public String toString() {
		return "EventGroupAlertType" + json;
	}
}
