package com.fendavel.irisco.cloud.model;

import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network video recorder of the site. authType selects how its P2P session authenticates (19
 * when the cloud gives none). The P2P manager that registers it is kept as its API.
 */
public class NVR {

	private int id;
	private String name;
	private int authType = 19;
	private RiscoDahuaP2PNvr api;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("authType"))
				authType = jsonObject.getInt("authType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAPI(RiscoDahuaP2PNvr api) {
		this.api = api;
	}

	@Override
	public String toString() {
		return "NVR{" +
				"id=" + id +
				", name='" + name + '\'' +
				", authType=" + authType +
				'}';
	}
}
