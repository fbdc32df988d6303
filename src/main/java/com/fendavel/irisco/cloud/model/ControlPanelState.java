/*
 * Holds the connection and status snapshot of one control panel, filled from a JSON object by
 * fromJson. Each scalar key is copied only when it is present and non-null, so absent keys leave
 * the field at its previous or default value. The "status" object is passed to a new
 * ControlPanelStatus, which parses its own children. A JSONException is printed and ends parsing
 * at that point, so fields read before it keep their new values and later ones stay unchanged.
 * toString prints every field for logging.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelState {

	private boolean isOnline;
	private int type;
	private int media;
	private String lastConnectedTime;
	private String lastLogUpdate;
	private String lastStatusUpdate;
	private String lastEvReported;
	/**
	 * Declared as Object, so setFeatures accepts any value, while fromJson always stores the
	 * string form.
	 */
	private Object features;
	private ControlPanelStatus status;
	
	
	public ControlPanelState() {
		super();
	}

	/**
	 * Nothing is reset before reading, so calling this on a second snapshot only overwrites the
	 * fields whose keys appear in it.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {

			if (!jsonObject.isNull("isOnline"))
				setOnline(jsonObject.getBoolean("isOnline"));

			if (!jsonObject.isNull("type"))
				setType(jsonObject.getInt("type"));

			if (!jsonObject.isNull("media"))
				setMedia(jsonObject.getInt("media"));

			if (!jsonObject.isNull("lastConnectedTime"))
				setLastConnectedTime(jsonObject.getString("lastConnectedTime"));

			if (!jsonObject.isNull("lastLogUpdate"))
				setLastLogUpdate(jsonObject.getString("lastLogUpdate"));

			if (!jsonObject.isNull("lastStatusUpdate"))
				setLastStatusUpdate(jsonObject.getString("lastStatusUpdate"));
			
			if (!jsonObject.isNull("lastEvReported"))
				setLastEvReported(jsonObject.getString("lastEvReported"));
			
			// features are kept as their raw string form
			if (!jsonObject.isNull("features"))
				setFeatures(jsonObject.getString("features"));
			
			
			// The status object is replaced only when "status" is present; if the key is missing
			// or null, any earlier status stays attached.
			if (!jsonObject.isNull("status")) {
				JSONObject statusObject = jsonObject.getJSONObject("status");
				status = new ControlPanelStatus();
				status.fromJson(statusObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMedia() {
		return media;
	}

	public void setMedia(int media) {
		this.media = media;
	}

	public String getLastConnectedTime() {
		return lastConnectedTime;
	}

	public void setLastConnectedTime(String lastConnectedTime) {
		this.lastConnectedTime = lastConnectedTime;
	}

	public String getLastLogUpdate() {
		return lastLogUpdate;
	}

	public void setLastLogUpdate(String lastLogUpdate) {
		this.lastLogUpdate = lastLogUpdate;
	}

	public String getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	public void setLastStatusUpdate(String lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	public String getLastEvReported() {
		return lastEvReported;
	}

	public void setLastEvReported(String lastEvReported) {
		this.lastEvReported = lastEvReported;
	}

	public Object getFeatures() {
		return features;
	}

	public void setFeatures(Object features) {
		this.features = features;
	}

	public ControlPanelStatus getStatus() {
		return status;
	}

	public void setStatus(ControlPanelStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "ControlPanelState{" +
				"isOnline=" + isOnline +
				", type=" + type +
				", media=" + media +
				", lastConnectedTime='" + lastConnectedTime + '\'' +
				", lastLogUpdate='" + lastLogUpdate + '\'' +
				", lastStatusUpdate='" + lastStatusUpdate + '\'' +
				", lastEvReported='" + lastEvReported + '\'' +
				", features=" + features +
				", status=" + status +
				'}';
	}
}
