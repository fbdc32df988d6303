/*
 * Maps one utility output between JSON and fields. fromJson fills the four fields from a parsed
 * status object, and toJson and toJsonArray rebuild objects with the same four keys, so a round
 * trip keeps deviceID, deviceType, deviceName and lastCommand.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility output (home automation device) of the panel status. lastCommand 1 means on.
 */
public class UtilityOutput {

	private int deviceID;
	private int deviceType;
	private String deviceName;
	private int lastCommand;

	/**
	 * Each key is read only when present and not JSON null, so a missing key keeps the field's
	 * earlier value (0 or null on a new object). A value of the wrong type throws inside the try:
	 * the trace is printed, the keys after it are not read, and fields set before it keep their
	 * new values.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("deviceID"))
				deviceID = jsonObject.getInt("deviceID");

			if (!jsonObject.isNull("deviceType"))
				deviceType = jsonObject.getInt("deviceType");

			if (!jsonObject.isNull("deviceName"))
				deviceName = jsonObject.getString("deviceName");

			if (!jsonObject.isNull("lastCommand"))
				setLastCommand(jsonObject.getInt("lastCommand"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("deviceID", deviceID);
		json.put("deviceType", deviceType);
		// A null deviceName removes the key, so the object then carries only three keys.
		json.put("deviceName", deviceName);
		json.put("lastCommand", lastCommand);
		return json;
	}

	public static JSONArray toJsonArray(ArrayList<UtilityOutput> outputs) throws JSONException {
		JSONArray array = new JSONArray();
		if (outputs != null) {
			for (UtilityOutput output : outputs)
				array.put(output.toJson());
		}
		return array;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getLastCommand() {
		return lastCommand;
	}

	public void setLastCommand(int lastCommand) {
		this.lastCommand = lastCommand;
	}

	@Override
	public String toString() {
		return "UtilityOutput{" +
				"deviceID=" + deviceID +
				", deviceType=" + deviceType +
				", deviceName='" + deviceName + '\'' +
				", lastCommand=" + lastCommand +
				'}';
	}
}
