package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's name, password and address, the body of POST /api/ic/user.
 */
public class PersonInfoViewModel {

	private String name;
	private String password;
	private LocationPerson location;

	/**
	 * A null name or password leaves its key out; location is left out when absent.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("password", password);
		if (location != null)
			json.put("location", location.toJson());
		return json;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLocation(LocationPerson location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return "PersonInfoViewModel{" +
				"name='" + name + '\'' +
				", location=" + location +
				'}';
	}
}
