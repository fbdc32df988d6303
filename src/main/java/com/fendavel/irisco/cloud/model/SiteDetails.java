/*
 * Holds a site's name and address, filled by fromJson or the setters and written by toJson into a
 * request. Both directions use the same keys (siteName, countryId, state, city, address, zipCode,
 * timeZoneId, phone), so a parsed object sent with toJson carries the values it was read with.
 */
package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name and address of a site as the user enters them, for creating a site or updating its
 * details.
 */
public class SiteDetails {

	private String siteName;
	/**
	 * countryId and timeZoneId are plain ints that start at 0, and toJson always writes them, so
	 * an unset one goes out as 0.
	 */
	private int countryId;
	private String state;
	private String city;
	private String address;
	private String zipCode;
	private int timeZoneId;
	private String phone;

	/**
	 * A missing or null key keeps the field as it was.
	 */
	public void fromJson(JSONObject jsonObject) {
		// Every field goes through its setter, and a missing or null key keeps the earlier value.
		// When a read throws, e.g. on a non-numeric countryId, the keys after it are not read and
		// the fields already set stay.
		try {
			if (!jsonObject.isNull("siteName"))
				setSiteName(jsonObject.getString("siteName"));

			if (!jsonObject.isNull("countryId"))
				setCountryId(jsonObject.getInt("countryId"));

			if (!jsonObject.isNull("state"))
				setState(jsonObject.getString("state"));

			if (!jsonObject.isNull("city"))
				setCity(jsonObject.getString("city"));

			if (!jsonObject.isNull("address"))
				setAddress(jsonObject.getString("address"));

			if (!jsonObject.isNull("zipCode"))
				setZipCode(jsonObject.getString("zipCode"));

			if (!jsonObject.isNull("timeZoneId"))
				setTimeZoneId(jsonObject.getInt("timeZoneId"));

			if (!jsonObject.isNull("phone"))
				setPhone(jsonObject.getString("phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null string leaves its key out.
	 */
	public JSONObject toJson() throws JSONException {
		// Builds a new object from the current fields on each call.
		JSONObject json = new JSONObject();
		json.put("siteName", siteName);
		json.put("countryId", countryId);
		json.put("state", state);
		json.put("city", city);
		json.put("address", address);
		json.put("zipCode", zipCode);
		json.put("timeZoneId", timeZoneId);
		json.put("phone", phone);
		return json;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public int getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String toString() {
		return "SiteDetails{" +
				"siteName='" + siteName + '\'' +
				", countryId=" + countryId +
				", state='" + state + '\'' +
				", city='" + city + '\'' +
				", address='" + address + '\'' +
				", zipCode='" + zipCode + '\'' +
				", timeZoneId=" + timeZoneId +
				", phone='" + phone + '\'' +
				'}';
	}
}
