/*
 * Parses a follower from JSON, lets screens edit the name, contacts and per-channel alert group
 * lists through setters, and builds JSON to send back with toJson. fromJson and toJson use the
 * same keys, so a parsed follower written back carries the same id and group lists.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A follower of the site: someone who gets alerts by email or SMS. The active groups lists hold
 * the alert group numbers switched on for each channel (1 alarm, 2 elderly care, 3 SOS, 4 arm and
 * system status, 7 faults, 8 maintenance, ...). A new follower has id 0 until the cloud gives it
 * one.
 */
public class Follower {

	private int followerId;
	private String name;
	private String email;
	private String phone;
	private ArrayList<Integer> activeGroupsPerEmail;
	private ArrayList<Integer> activeGroupsPerSMS;

	public void fromJson(JSONObject jsonObject) {
		// Keys are read in order, and a wrong-typed value, including a non-integer group entry,
		// throws and is caught. Later keys then stay unset: for example, a bad email list leaves
		// the SMS list null.
		try {
			if (!jsonObject.isNull("followerId"))
				followerId = jsonObject.getInt("followerId");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("email"))
				email = jsonObject.getString("email");

			if (!jsonObject.isNull("phone"))
				phone = jsonObject.getString("phone");

			if (!jsonObject.isNull("activeGroupsPerEmail"))
				activeGroupsPerEmail = toList(jsonObject.getJSONArray("activeGroupsPerEmail"));

			if (!jsonObject.isNull("activeGroupsPerSMS"))
				activeGroupsPerSMS = toList(jsonObject.getJSONArray("activeGroupsPerSMS"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null string or list leaves its key out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Always sent, so an unset id goes out as 0.
		json.put("followerId", followerId);
		json.put("name", name);
		json.put("email", email);
		json.put("phone", phone);
		if (activeGroupsPerEmail != null)
			json.put("activeGroupsPerEmail", new JSONArray(activeGroupsPerEmail));
		if (activeGroupsPerSMS != null)
			json.put("activeGroupsPerSMS", new JSONArray(activeGroupsPerSMS));
		return json;
	}

	/**
	 * Copies the array into a new list in the same order. An empty array gives an empty list
	 * rather than null, while an absent key leaves the field null.
	 */
	private static ArrayList<Integer> toList(JSONArray array) throws JSONException {
		ArrayList<Integer> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getInt(i));
		return list;
	}

	public int getFollowerId() {
		return followerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Returns the stored list itself, so a caller who changes it changes this follower's groups
	 * without calling the setter.
	 */
	public ArrayList<Integer> getActiveGroupsPerEmail() {
		return activeGroupsPerEmail;
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setActiveGroupsPerEmail(ArrayList<Integer> activeGroupsPerEmail) {
		this.activeGroupsPerEmail = activeGroupsPerEmail;
	}

	public ArrayList<Integer> getActiveGroupsPerSMS() {
		return activeGroupsPerSMS;
	}

	public void setActiveGroupsPerSMS(ArrayList<Integer> activeGroupsPerSMS) {
		this.activeGroupsPerSMS = activeGroupsPerSMS;
	}

	@Override
	public String toString() {
		return "Follower{" +
				"followerId=" + followerId +
				", name='" + name + '\'' +
				", email='" + email + '\'' +
				", activeGroupsPerEmail=" + activeGroupsPerEmail +
				", activeGroupsPerSMS=" + activeGroupsPerSMS +
				'}';
	}
}
