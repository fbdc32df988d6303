/*
 * Holds one partition's state as parsed by fromJson and lets callers change the id and states
 * through setters before toJson and toJsonPartitions build request entries. Parsing and writing
 * are not symmetric: fromJson also reads the exit delay, the groups and the last arm fail reasons,
 * but toJson sends only the id and the three states.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One partition of the panel status. Armed state: 1 disarmed, 2 partial, 3 armed. Alarm state 1
 * or 2 is an alarm. Ready state 0 is not ready.
 */
public class Partition {

	private int id;
	private int armedState;
	private int alarmState;
	private int readyState;
	private int exitDelayTO;
	/**
	 * Null until a reply carries "groups"; an empty array gives an empty list.
	 */
	private ArrayList<Group> groups;
	private List<ArmFailReason> lastArmFailReasons;

	/**
	 * A missing or null key keeps the field as it was.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				setId(jsonObject.getInt("id"));

			if (!jsonObject.isNull("armedState"))
				setArmedState(jsonObject.getInt("armedState"));

			if (!jsonObject.isNull("alarmState"))
				setAlarmState(jsonObject.getInt("alarmState"));

			if (!jsonObject.isNull("readyState"))
				setReadyState(jsonObject.getInt("readyState"));

			if (!jsonObject.isNull("exitDelayTO"))
				exitDelayTO = jsonObject.getInt("exitDelayTO");

			// Each list is replaced by a new one when its key is present, so entries from an
			// earlier call never pile up, and every element is filled by its own type's fromJson.
			// If an element read throws, the list keeps the elements added before it and the later
			// keys are skipped.
			if (!jsonObject.isNull("groups")) {
				groups = new ArrayList<>();
				JSONArray array = jsonObject.getJSONArray("groups");
				for (int i = 0; i < array.length(); i++) {
					Group group = new Group();
					group.fromJson(array.getJSONObject(i));
					groups.add(group);
				}
			}

			if (!jsonObject.isNull("lastArmFailReasons")) {
				lastArmFailReasons = new ArrayList<>();
				JSONArray array = jsonObject.getJSONArray("lastArmFailReasons");
				for (int i = 0; i < array.length(); i++) {
					ArmFailReason reason = new ArmFailReason();
					reason.fromJson(array.getJSONObject(i));
					lastArmFailReasons.add(reason);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A request entry carries the id and the states that the arm screens copy into it.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("armedState", armedState);
		json.put("alarmState", alarmState);
		json.put("readyState", readyState);
		return json;
	}

	/**
	 * A null list gives an empty array. For example, partitions with ids 1 and 2 give
	 * [{"id":1,...},{"id":2,...}] in list order.
	 */
	public static JSONArray toJsonPartitions(ArrayList<Partition> partitions) throws JSONException {
		JSONArray array = new JSONArray();
		if (partitions != null) {
			for (Partition partition : partitions)
				array.put(partition.toJson());
		}
		return array;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getArmedState() {
		return armedState;
	}

	public void setArmedState(int armedState) {
		this.armedState = armedState;
	}

	public int getAlarmState() {
		return alarmState;
	}

	public void setAlarmState(int alarmState) {
		this.alarmState = alarmState;
	}

	public int getReadyState() {
		return readyState;
	}

	public void setReadyState(int readyState) {
		this.readyState = readyState;
	}

	public int getExitDelayTO() {
		return exitDelayTO;
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	/**
	 * Returns the stored list itself; it is null until a reply carries the key.
	 */
	public List<ArmFailReason> getLastArmFailReasons() {
		return lastArmFailReasons;
	}

	@Override
	public String toString() {
		return "Partition{" +
				"id=" + id +
				", armedState=" + armedState +
				", alarmState=" + alarmState +
				", readyState=" + readyState +
				", exitDelayTO=" + exitDelayTO +
				", groups=" + groups +
				", lastArmFailReasons=" + lastArmFailReasons +
				'}';
	}
}
