/*
 * Holds the site address read from JSON. fromJson copies each present, non-null key into its
 * field, and the getters return the fields as stored. Nothing is written back to JSON, so values
 * change only through a later fromJson call on the same instance.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site address of the site details. countryId stays -1 when the site has no country.
 */
public class Location {

	private String address1;
	private String address2;
	private String town;
	private String zip;
	private String state;
	private String countryCode;
	private int countryId = -1;
	/**
	 * Null until a "phones" key is read; from then on a new list holds the array's entries in
	 * order.
	 */
	private ArrayList<String> phones;

	/**
	 * A missing or null key keeps the field as it was, so the site details can refill an existing
	 * object.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("address1"))
				address1 = jsonObject.getString("address1");

			if (!jsonObject.isNull("address2"))
				address2 = jsonObject.getString("address2");

			if (!jsonObject.isNull("town"))
				town = jsonObject.getString("town");

			if (!jsonObject.isNull("zip"))
				zip = jsonObject.getString("zip");

			if (!jsonObject.isNull("state"))
				state = jsonObject.getString("state");

			if (!jsonObject.isNull("countryCode"))
				countryCode = jsonObject.getString("countryCode");

			if (!jsonObject.isNull("countryId"))
				countryId = jsonObject.getInt("countryId");

			// The list is replaced before it is filled, so phones from an earlier call are
			// dropped. If reading an entry throws, the caught exception leaves the partly filled
			// list in place, e.g. two of three numbers.
			if (!jsonObject.isNull("phones")) {
				phones = new ArrayList<>();
				JSONArray array = jsonObject.getJSONArray("phones");
				for (int i = 0; i < array.length(); i++)
					phones.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getTown() {
		return town;
	}

	public String getZip() {
		return zip;
	}

	public String getState() {
		return state;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public int getCountryId() {
		return countryId;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this object.
	 */
	public ArrayList<String> getPhones() {
		return phones;
	}

	@Override
	public String toString() {
		return "Location{" +
				"address1='" + address1 + '\'' +
				", address2='" + address2 + '\'' +
				", town='" + town + '\'' +
				", zip='" + zip + '\'' +
				", state='" + state + '\'' +
				", countryCode='" + countryCode + '\'' +
				", countryId=" + countryId +
				", phones=" + phones +
				'}';
	}
}
