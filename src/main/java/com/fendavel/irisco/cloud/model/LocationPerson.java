/*
 * Collects the user's address through setters and turns it into the JSON object that toJson
 * returns. There are no getters and no parsing, so data only flows one way, from the setters into
 * the request body.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address part of a PersonInfoViewModel, sent when the user's details are updated.
 */
public class LocationPerson {

	private String address1;
	private String address2;
	/**
	 * The three int fields are always written by toJson and are 0 when their setter was never
	 * called.
	 */
	private int countryId;
	private String gps;
	private String state;
	private int isoCode;
	private int timeZoneId;
	private String town;
	private String zipCode;
	private String phone1;
	private String phone2;

	/**
	 * A null string leaves its key out.
	 */
	public JSONObject toJson() throws JSONException {
		// Each call builds a new object, so later setter calls don't change a JSON object that was
		// already returned.
		JSONObject json = new JSONObject();
		json.put("address1", address1);
		json.put("address2", address2);
		json.put("countryId", countryId);
		json.put("gps", gps);
		json.put("state", state);
		json.put("isoCode", isoCode);
		json.put("timeZoneId", timeZoneId);
		json.put("town", town);
		json.put("zipCode", zipCode);
		json.put("phone1", phone1);
		json.put("phone2", phone2);
		return json;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setIsoCode(int isoCode) {
		this.isoCode = isoCode;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	/**
	 * Prints only some of the fields: address2, gps, both phones, isoCode and timeZoneId are left
	 * out of the text.
	 */
	@Override
	public String toString() {
		return "LocationPerson{" +
				"address1='" + address1 + '\'' +
				", countryId=" + countryId +
				", state='" + state + '\'' +
				", town='" + town + '\'' +
				", zipCode='" + zipCode + '\'' +
				'}';
	}
}
