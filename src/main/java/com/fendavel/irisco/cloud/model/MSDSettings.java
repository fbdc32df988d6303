/*
 * Holds the on-demand settings read from JSON. fromJson goes through the setters, so each field is
 * assigned only in its setter.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitoring station on-demand report settings: the type and the scheduled start and end, as
 * ICAPI date strings.
 */
public class MSDSettings {

	private int type;
	private String schedStart;
	private String schedEnd;

	/**
	 * A missing or null key keeps its value, so type stays 0 and both dates stay null when none
	 * are sent. After a read throws, the later keys are skipped.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("type"))
				setType(jsonObject.getInt("type"));

			if (!jsonObject.isNull("schedStart"))
				setSchedStart(jsonObject.getString("schedStart"));

			if (!jsonObject.isNull("schedEnd"))
				setSchedEnd(jsonObject.getString("schedEnd"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSchedStart() {
		return schedStart;
	}

	public void setSchedStart(String schedStart) {
		this.schedStart = schedStart;
	}

	public String getSchedEnd() {
		return schedEnd;
	}

	public void setSchedEnd(String schedEnd) {
		this.schedEnd = schedEnd;
	}

	@Override
	public String toString() {
		return "MSDSettings{" +
				"type=" + type +
				", schedStart='" + schedStart + '\'' +
				", schedEnd='" + schedEnd + '\'' +
				'}';
	}
}
