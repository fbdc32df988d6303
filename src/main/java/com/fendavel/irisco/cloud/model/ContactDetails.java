/*
 * Holds one postal address with a phone. It is filled through setters, turned into a JSON object
 * by toJson for a request body, and carried between Android components as a Parcelable. The parcel
 * constructor reads the six fields in the same order writeToParcel writes them, so the two must
 * change together.
 */
package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address with a phone, entered during registration for the user or for the new site.
 */
public class ContactDetails implements Parcelable {

	private int countryId;
	private String countryState;
	private String city;
	private String address;
	private String zipCode;
	private String phone;

	public ContactDetails() {
		super();
	}

	/**
	 * A null string leaves its key out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// countryId is a primitive int and is always sent, so an unset id goes out as 0.
		json.put("countryId", countryId);
		json.put("countryState", countryState);
		json.put("city", city);
		json.put("address", address);
		json.put("zipCode", zipCode);
		json.put("phone", phone);
		return json;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public String getCountryState() {
		return countryState;
	}

	public void setCountryState(String countryState) {
		this.countryState = countryState;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * CREATOR calls this; each read must match the type and position of the matching write, or
	 * every later field reads the wrong bytes.
	 */
	protected ContactDetails(Parcel in) {
		countryId = in.readInt();
		countryState = in.readString();
		city = in.readString();
		address = in.readString();
		zipCode = in.readString();
		phone = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null and readString gives null back for it, so unset fields survive
		// the round trip.
		dest.writeInt(countryId);
		dest.writeString(countryState);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeString(zipCode);
		dest.writeString(phone);
	}

	/**
	 * Android finds this field by its name to rebuild instances, so it must stay public, static
	 * and named CREATOR.
	 */
	public static final Creator<ContactDetails> CREATOR = new Creator<ContactDetails>() {
		@Override
		public ContactDetails createFromParcel(Parcel in) {
			return new ContactDetails(in);
		}

		@Override
		public ContactDetails[] newArray(int size) {
			return new ContactDetails[size];
		}
	};

	@Override
	public String toString() {
		return "ContactDetails{" +
				"countryId=" + countryId +
				", countryState='" + countryState + '\'' +
				", city='" + city + '\'' +
				", address='" + address + '\'' +
				", zipCode='" + zipCode + '\'' +
				", phone='" + phone + '\'' +
				'}';
	}
}
