/*
 * Carries the details used to create a site: name, equipment type and id, panel PIN, time zone id
 * and optional location details, and converts them to and from JSON. fromJson reads each key only
 * when it is present and non-null, and passes "siteLocationDetails" to SiteDetails. toJson writes
 * every scalar key, and adds the nested object only when it is set. Parse failures are printed
 * only when LogDebug.isDebug() returns true; otherwise they are swallowed silently and the
 * remaining keys are skipped.
 */
package com.fendavel.irisco.cloud.model;

import com.fendavel.irisco.utils.LogDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSite {
	private String siteName;
	private int equipmentType;
	private String equipmentId;
	private String controlPanelPin;
	private int timeZoneId;
	private SiteDetails siteLocationDetails;
	
	public void fromJson(JSONObject jsonObject) {
		try {

			if (!jsonObject.isNull("siteName"))
				setSiteName(jsonObject.getString("siteName"));
			
			if (!jsonObject.isNull("equipmentType"))
				setEquipmentType(jsonObject.getInt("equipmentType"));

			if (!jsonObject.isNull("equipmentId"))
				setEquipmentId(jsonObject.getString("equipmentId"));

			if (!jsonObject.isNull("controlPanelPin"))
				setControlPanelPin(jsonObject.getString("controlPanelPin"));

			if (!jsonObject.isNull("timeZoneId"))
				setTimeZoneId(jsonObject.getInt("timeZoneId"));

			if (!jsonObject.isNull("siteLocationDetails")) {
				siteLocationDetails = new SiteDetails();
				JSONObject obj = jsonObject.getJSONObject("siteLocationDetails");
				siteLocationDetails.fromJson(obj);
			}

		} catch (JSONException e) {
			if (LogDebug.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Changes the object as it serializes: a null PIN is replaced by "" in the field itself, so
	 * after this call getControlPanelPin returns "" rather than null.
	 */
	public JSONObject toJson() throws JSONException {

		JSONObject json = new JSONObject();
		
		// In org.json, put with a null value removes the key, so a null siteName or equipmentId is
		// left out of the output rather than written as null.
		json.put("siteName", getSiteName());
		
		json.put("equipmentType", getEquipmentType());

		json.put("equipmentId", getEquipmentId());

		// a missing pin is sent as an empty string
		if(getControlPanelPin()==null)
			setControlPanelPin("");
		
		json.put("controlPanelPin", getControlPanelPin());

		json.put("timeZoneId", getTimeZoneId());

		// Leaving out the key when no location is set keeps the output free of an empty nested
		// object.
		if (siteLocationDetails != null)
			json.put("siteLocationDetails", siteLocationDetails.toJson());

		return json;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public int getEquipmentType() {
		return equipmentType;
	}

	public void setEquipmentType(int equipmentType) {
		this.equipmentType = equipmentType;
	}

	public String getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getControlPanelPin() {
		return controlPanelPin;
	}

	public void setControlPanelPin(String controlPanelPin) {
		this.controlPanelPin = controlPanelPin;
	}

	public int getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public SiteDetails getSiteLocationDetails() {
		return siteLocationDetails;
	}

	public void setSiteLocationDetails(SiteDetails siteLocationDetails) {
		this.siteLocationDetails = siteLocationDetails;
	}

	@Override
	public String toString() {
		return "CreateSite{" +
				"siteName='" + siteName + '\'' +
				", equipmentType=" + equipmentType +
				", equipmentId='" + equipmentId + '\'' +
				", controlPanelPin='" + controlPanelPin + '\'' +
				", timeZoneId=" + timeZoneId +
				", siteLocationDetails=" + siteLocationDetails +
				'}';
	}
}
