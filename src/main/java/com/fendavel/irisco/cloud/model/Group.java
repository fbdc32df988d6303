package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group (A, B, C, D) of a partition. State 1 means the group is not ready; 2 and 3 are the
 * partial and full armed states that RGSystem writes back after a request.
 */
public class Group {

	private int id;
	private int partId;
	private int state;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("partId"))
				partId = jsonObject.getInt("partId");

			if (!jsonObject.isNull("state"))
				state = jsonObject.getInt("state");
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

	public int getPartId() {
		return partId;
	}

	public void setPartId(int partId) {
		this.partId = partId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Group{" +
				"id=" + id +
				", partId=" + partId +
				", state=" + state +
				'}';
	}
}
