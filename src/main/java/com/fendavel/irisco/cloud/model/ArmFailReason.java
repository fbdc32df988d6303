package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why a partition could not arm: the source (a sensor or the partition), the id of that sensor or
 * partition, and the reason codes.
 */
public class ArmFailReason {

	private ArmFailSource source;
	private int id;
	private List<ArmFailReasonCode> reasonCodes;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("source"))
				source = ArmFailSource.fromJsonValue(jsonObject.get("source"));

			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("reasonCodes")) {
				reasonCodes = new ArrayList<>();
				JSONArray array = jsonObject.getJSONArray("reasonCodes");
				for (int i = 0; i < array.length(); i++)
					reasonCodes.add(new ArmFailReasonCode(array.getString(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArmFailSource getSource() {
		return source;
	}

	public int getId() {
		return id;
	}

	public List<ArmFailReasonCode> getReasonCodes() {
		return reasonCodes;
	}

	@Override
	public String toString() {
		return "ArmFailReason{" +
				"source=" + source +
				", id=" + id +
				", reasonCodes=" + reasonCodes +
				'}';
	}
}
