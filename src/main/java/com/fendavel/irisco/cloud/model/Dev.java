package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device of a DevCollection: its number (a partition id for DevType.PARTITION) and its
 * description (the name shown for it).
 */
public class Dev {

	private int num;
	private String desc;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("num"))
				num = jsonObject.getInt("num");

			if (!jsonObject.isNull("desc"))
				desc = jsonObject.getString("desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getNum() {
		return num;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		return "Dev{" +
				"num=" + num +
				", desc='" + desc + '\'' +
				'}';
	}
}
