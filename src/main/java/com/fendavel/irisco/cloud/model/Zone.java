package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zone (detector) of the panel status. Status 1 is open, 2 bypassed, 3 the request to remove
 * a bypass; zone type 0 is a zone not in use. presenceMuted 1 is muted, 2 cannot be muted.
 */
public class Zone implements Cloneable {

	private int zoneID;
	private int zoneType;
	private int status;
	private boolean trouble;
	private String zoneName;
	private int part;
	private int partAssocMask;
	private String partAssocCSV;
	private int presenceMuted;
	private PirCam pirCam;

	/**
	 * A missing or null key keeps the field as it was. pirCam is set only for a zone that carries
	 * a PIR camera.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("zoneID"))
				setZoneID(jsonObject.getInt("zoneID"));

			if (!jsonObject.isNull("zoneType"))
				setZoneType(jsonObject.getInt("zoneType"));

			if (!jsonObject.isNull("status"))
				setStatus(jsonObject.getInt("status"));

			if (!jsonObject.isNull("trouble"))
				setTrouble(jsonObject.getBoolean("trouble"));

			if (!jsonObject.isNull("zoneName"))
				setZoneName(jsonObject.getString("zoneName"));

			if (!jsonObject.isNull("part"))
				setPart(jsonObject.getInt("part"));

			if (!jsonObject.isNull("partAssocMask"))
				setPartAssocMask(jsonObject.getInt("partAssocMask"));

			if (!jsonObject.isNull("partAssocCSV"))
				partAssocCSV = jsonObject.getString("partAssocCSV");

			if (!jsonObject.isNull("presenceMuted"))
				presenceMuted = jsonObject.getInt("presenceMuted");

			if (!jsonObject.isNull("pirCam"))
				pirCam = new PirCam(jsonObject.getJSONObject("pirCam"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("zoneID", zoneID);
		json.put("zoneType", zoneType);
		json.put("status", status);
		json.put("trouble", trouble);
		json.put("zoneName", zoneName);
		json.put("part", part);
		json.put("partAssocMask", partAssocMask);
		return json;
	}

	public static JSONArray toJsonArray(ArrayList<Zone> zones) throws JSONException {
		JSONArray array = new JSONArray();
		if (zones != null) {
			for (Zone zone : zones)
				array.put(zone.toJson());
		}
		return array;
	}

	public int getZoneID() {
		return zoneID;
	}

	public void setZoneID(int zoneID) {
		this.zoneID = zoneID;
	}

	public int getZoneType() {
		return zoneType;
	}

	public void setZoneType(int zoneType) {
		this.zoneType = zoneType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isTrouble() {
		return trouble;
	}

	public void setTrouble(boolean trouble) {
		this.trouble = trouble;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public int getPart() {
		return part;
	}

	public void setPart(int part) {
		this.part = part;
	}

	public int getPartAssocMask() {
		return partAssocMask;
	}

	public void setPartAssocMask(int partAssocMask) {
		this.partAssocMask = partAssocMask;
	}

	/**
	 * Comma-separated ids of the partitions the zone belongs to, e.g. "1,2".
	 */
	public String getPartAssocCSV() {
		return partAssocCSV;
	}

	public int getPresenceMuted() {
		return presenceMuted;
	}

	public PirCam getPirCam() {
		return pirCam;
	}

	/**
	 * A shallow copy; the copy shares the PIR camera object.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "Zone{" +
				"zoneID=" + zoneID +
				", zoneType=" + zoneType +
				", status=" + status +
				", trouble=" + trouble +
				", zoneName='" + zoneName + '\'' +
				", part=" + part +
				", partAssocMask=" + partAssocMask +
				", partAssocCSV='" + partAssocCSV + '\'' +
				", presenceMuted=" + presenceMuted +
				", pirCam=" + pirCam +
				'}';
	}

	/**
	 * The PIR camera of a zone. Its snapshot settings are sent back unchanged as "snapshotInfo"
	 * when the camera is triggered.
	 */
	public static class PirCam {

		private final JSONObject json;

		public PirCam(JSONObject json) {
			this.json = json;
		}

		public JSONObject toJson() {
			return json;
		}

		@Override
		public String toString() {
			return String.valueOf(json);
		}
	}
}
