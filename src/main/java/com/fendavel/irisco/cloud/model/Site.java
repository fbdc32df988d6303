package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site of the user's site list: its id and name, whether entering it asks for the panel PIN,
 * whether its address is still missing, whether the user is its grand master (owner), and its
 * billing details. The last login reply and the last error code of the site are kept with it.
 */
public class Site implements Parcelable {

	private int id;
	private String name;
	private boolean requirePin;
	private boolean siteDetailsMissing;
	private boolean userGrandMaster;
	private SiteBillingDetails siteBillingDetails;
	private int lastError;
	private SiteLogin siteLogin;

	public Site() {
		super();
	}

	public Site(JSONObject jsonObject) {
		fromJson(jsonObject);
	}

	/**
	 * A missing or null key keeps the field as it was.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("requirePin"))
				requirePin = jsonObject.getBoolean("requirePin");

			if (!jsonObject.isNull("siteDetailsMissing"))
				siteDetailsMissing = jsonObject.getBoolean("siteDetailsMissing");

			if (!jsonObject.isNull("userGrandMaster"))
				userGrandMaster = jsonObject.getBoolean("userGrandMaster");

			if (!jsonObject.isNull("siteBillingDetails"))
				siteBillingDetails = new SiteBillingDetails(jsonObject.getJSONObject("siteBillingDetails"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes over every field of the other site, so an object that is already shared shows the
	 * newer data.
	 */
	public void fromJson(Site site) {
		id = site.id;
		name = site.name;
		requirePin = site.requirePin;
		siteDetailsMissing = site.siteDetailsMissing;
		userGrandMaster = site.userGrandMaster;
		siteBillingDetails = site.siteBillingDetails;
		lastError = site.lastError;
		siteLogin = site.siteLogin;
	}

	public Site copy() {
		Site site = new Site();
		site.fromJson(this);
		return site;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isRequirePin() {
		return requirePin;
	}

	public boolean isSiteDetailsMissing() {
		return siteDetailsMissing;
	}

	public boolean isUserGrandMaster() {
		return userGrandMaster;
	}

	public SiteBillingDetails getSiteBillingDetails() {
		return siteBillingDetails;
	}

	/**
	 * The status of the last failed call for this site (e.g. 401), 0 when none.
	 */
	public int getLastErrorCode() {
		return lastError;
	}

	public void setLastError(int lastError) {
		this.lastError = lastError;
	}

	/**
	 * The reply of the last login to this site, or null before one.
	 */
	public SiteLogin getSiteLogin() {
		return siteLogin;
	}

	public void setLoginData(SiteLogin siteLogin) {
		this.siteLogin = siteLogin;
	}

	/**
	 * The login reply is not carried in a Parcel.
	 */
	protected Site(Parcel in) {
		id = in.readInt();
		name = in.readString();
		requirePin = in.readByte() != 0;
		siteDetailsMissing = in.readByte() != 0;
		userGrandMaster = in.readByte() != 0;
		siteBillingDetails = in.readParcelable(SiteBillingDetails.class.getClassLoader());
		lastError = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeByte((byte) (requirePin ? 1 : 0));
		dest.writeByte((byte) (siteDetailsMissing ? 1 : 0));
		dest.writeByte((byte) (userGrandMaster ? 1 : 0));
		dest.writeParcelable(siteBillingDetails, flags);
		dest.writeInt(lastError);
	}

	public static final Creator<Site> CREATOR = new Creator<Site>() {
		@Override
		public Site createFromParcel(Parcel in) {
			return new Site(in);
		}

		@Override
		public Site[] newArray(int size) {
			return new Site[size];
		}
	};

	@Override
	public String toString() {
		return "Site{" +
				"id=" + id +
				", name='" + name + '\'' +
				", requirePin=" + requirePin +
				", siteDetailsMissing=" + siteDetailsMissing +
				", userGrandMaster=" + userGrandMaster +
				", siteBillingDetails=" + siteBillingDetails +
				", lastError=" + lastError +
				'}';
	}
}
