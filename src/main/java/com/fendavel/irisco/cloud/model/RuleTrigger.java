/*
 * Holds one rule trigger, read from JSON by fromJson, changed through setters and written back by
 * toJson; toJsonRuleIds collects only the ids of a list of triggers. Both integer lists are parsed
 * with toList and written as JSON arrays under the same keys, so reading and writing match.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel side trigger of a smart home rule: the rule id, a type bit mask (4 = triggered by
 * panel events) and the panel event ids and partitions it listens to.
 */
public class RuleTrigger {

	private int ruleId;
	private int type;
	private ArrayList<Integer> cpEventIds;
	private ArrayList<Integer> partitions;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("ruleId"))
				ruleId = jsonObject.getInt("ruleId");

			if (!jsonObject.isNull("type"))
				type = jsonObject.getInt("type");

			// Each list is replaced by a new one when its key is present. A missing key keeps the
			// old list, which is null on a fresh object.
			if (!jsonObject.isNull("cpEventIds"))
				cpEventIds = toList(jsonObject.getJSONArray("cpEventIds"));

			if (!jsonObject.isNull("partitions"))
				partitions = toList(jsonObject.getJSONArray("partitions"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ruleId", ruleId);
		json.put("type", type);
		// A null list is written as [], so the receiver always gets both arrays. For example, a
		// trigger parsed from JSON without "partitions" is sent with "partitions":[].
		json.put("cpEventIds", new JSONArray(cpEventIds == null ? new ArrayList<Integer>() : cpEventIds));
		json.put("partitions", new JSONArray(partitions == null ? new ArrayList<Integer>() : partitions));
		return json;
	}

	/**
	 * The rule ids of the given triggers, e.g. [3,7].
	 */
	public static JSONArray toJsonRuleIds(ArrayList<RuleTrigger> triggers) {
		JSONArray array = new JSONArray();
		if (triggers != null) {
			for (RuleTrigger trigger : triggers)
				array.put(trigger.getRuleId());
		}
		return array;
	}

	/**
	 * Reads every element as an int, in order. An element that can't be read as an int throws, and
	 * fromJson then skips the remaining keys.
	 */
	private static ArrayList<Integer> toList(JSONArray array) throws JSONException {
		ArrayList<Integer> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getInt(i));
		return list;
	}

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<Integer> getCpEventIds() {
		return cpEventIds;
	}

	public void setCpEventIds(ArrayList<Integer> cpEventIds) {
		this.cpEventIds = cpEventIds;
	}

	public ArrayList<Integer> getPartitions() {
		return partitions;
	}

	public void setPartitions(ArrayList<Integer> partitions) {
		this.partitions = partitions;
	}

	@Override
	public String toString() {
		return "RuleTrigger{" +
				"ruleId=" + ruleId +
				", type=" + type +
				", cpEventIds=" + cpEventIds +
				", partitions=" + partitions +
				'}';
	}
}
