/*
 * Holds a user's address and two phone numbers, filled from JSON by fromJson or through setters,
 * and passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, because a Parcel is read back by position and not by
 * name.
 */
package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address and phones of a user, part of UserInfo.
 */
public class LocationUser implements Parcelable {

	private String town;
	private String address1;
	private String zipCode;
	private int countryId;
	private String state;
	private String phone1;
	private String phone2;

	public LocationUser() {
		super();
	}

	/**
	 * A missing or null key keeps its field, so countryId stays 0 when it is never given. When a
	 * read throws, the keys after it are skipped and the fields already read stay set.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("town"))
				town = jsonObject.getString("town");

			if (!jsonObject.isNull("address1"))
				address1 = jsonObject.getString("address1");

			if (!jsonObject.isNull("zipCode"))
				zipCode = jsonObject.getString("zipCode");

			if (!jsonObject.isNull("countryId"))
				countryId = jsonObject.getInt("countryId");

			if (!jsonObject.isNull("state"))
				state = jsonObject.getString("state");

			if (!jsonObject.isNull("phone1"))
				phone1 = jsonObject.getString("phone1");

			if (!jsonObject.isNull("phone2"))
				phone2 = jsonObject.getString("phone2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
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

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	/**
	 * Reads in the order writeToParcel wrote: town, address1, zipCode, countryId, state, phone1,
	 * phone2. A new field must be added at the same place in both methods.
	 */
	protected LocationUser(Parcel in) {
		town = in.readString();
		address1 = in.readString();
		zipCode = in.readString();
		countryId = in.readInt();
		state = in.readString();
		phone1 = in.readString();
		phone2 = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(town);
		dest.writeString(address1);
		dest.writeString(zipCode);
		dest.writeInt(countryId);
		dest.writeString(state);
		dest.writeString(phone1);
		dest.writeString(phone2);
	}

	/**
	 * Lets Parcel.readParcelable, as UserInfo calls it, rebuild this type; newArray only makes an
	 * empty array of the given size.
	 */
	public static final Creator<LocationUser> CREATOR = new Creator<LocationUser>() {
		@Override
		public LocationUser createFromParcel(Parcel in) {
			return new LocationUser(in);
		}

		@Override
		public LocationUser[] newArray(int size) {
			return new LocationUser[size];
		}
	};

	/**
	 * Leaves both phones out of the text.
	 */
	@Override
	public String toString() {
		return "LocationUser{" +
				"town='" + town + '\'' +
				", address1='" + address1 + '\'' +
				", zipCode='" + zipCode + '\'' +
				", countryId=" + countryId +
				", state='" + state + '\'' +
				'}';
	}
}
