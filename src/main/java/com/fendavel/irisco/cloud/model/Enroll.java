/*
 * Gathers registration input in one mutable object: account name and password, language and app
 * ids, the first site's name, icon, equipment, pin and time zone, plus the user and site contact
 * details and the marketing consent. Screens pass it along as a Parcelable. toJson then turns it
 * into the registration request body, with the two contact details nested as JSON objects.
 */
package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a new user enters while registering (account, contact details, first site and its
 * address), collected over several screens and sent to /api/wuws/Register/enroll. It travels
 * between the screens in a Bundle under TAG.
 */
public class Enroll implements Parcelable {

	public static final String TAG = "Enroll";

	/**
	 * These four fields are public and some also have accessors, so direct access and the
	 * accessors change the same value.
	 */
	public String useranme;
	public ContactDetails userContactDetails;
	public ContactDetails siteLocationDetails;
	public boolean isAgredToReceiveMarketingInformation;

	private String name;
	private String password;
	private String langId;
	private String appId;
	private String postRegistrationBaseUrl;
	private String siteName;
	private SiteIcon siteIcon;
	private String equipmentId;
	private int equipmentType;
	private String sitePin;
	private int timeZoneId;

	public Enroll() {
		super();
	}

	/**
	 * The user name (an email address) goes out as "userName", as in the login body. A null
	 * string or absent part leaves its key out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userName", useranme);
		json.put("name", name);
		json.put("password", password);
		json.put("langId", langId);
		json.put("appId", appId);
		json.put("postRegistrationBaseUrl", postRegistrationBaseUrl);
		json.put("siteName", siteName);
		if (siteIcon != null)
			json.put("siteIcon", siteIcon.name());
		json.put("equipmentId", equipmentId);
		// Int fields are always sent, so an unset equipment type or time zone goes out as 0.
		json.put("equipmentType", equipmentType);
		json.put("sitePin", sitePin);
		json.put("timeZoneId", timeZoneId);
		if (userContactDetails != null)
			json.put("userContactDetails", userContactDetails.toJson());
		if (siteLocationDetails != null)
			json.put("siteLocationDetails", siteLocationDetails.toJson());
		// The consent flag is always sent, and is false unless set.
		json.put("agreeToReceiveMarketingInformation", isAgredToReceiveMarketingInformation);
		return json;
	}

	public String getUseranme() {
		return useranme;
	}

	public void setUseranme(String useranme) {
		this.useranme = useranme;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLangId(String langId) {
		this.langId = langId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setPostRegistrationBaseUrl(String postRegistrationBaseUrl) {
		this.postRegistrationBaseUrl = postRegistrationBaseUrl;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public SiteIcon getSiteIcon() {
		return siteIcon;
	}

	public void setSiteIcon(SiteIcon siteIcon) {
		this.siteIcon = siteIcon;
	}

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public void setEquipmentType(int equipmentType) {
		this.equipmentType = equipmentType;
	}

	public void setSitePin(String sitePin) {
		this.sitePin = sitePin;
	}

	public int getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public ContactDetails getUserContactDetails() {
		return userContactDetails;
	}

	public void setUserContactDetails(ContactDetails userContactDetails) {
		this.userContactDetails = userContactDetails;
	}

	/**
	 * Sets the public consent flag that toJson sends as agreeToReceiveMarketingInformation.
	 */
	public void setAgredToReceiveMarketingInformation(boolean agred) {
		this.isAgredToReceiveMarketingInformation = agred;
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them. Both contact details are read
	 * with the ContactDetails class loader so readParcelable can find its CREATOR, and a null
	 * written for either comes back as null.
	 */
	protected Enroll(Parcel in) {
		useranme = in.readString();
		userContactDetails = in.readParcelable(ContactDetails.class.getClassLoader());
		siteLocationDetails = in.readParcelable(ContactDetails.class.getClassLoader());
		// The flag travels as one byte: 1 for true and 0 for false.
		isAgredToReceiveMarketingInformation = in.readByte() != 0;
		name = in.readString();
		password = in.readString();
		langId = in.readString();
		appId = in.readString();
		postRegistrationBaseUrl = in.readString();
		siteName = in.readString();
		String icon = in.readString();
		// A null string means no icon. Any other value must be a SiteIcon constant name, because
		// valueOf throws IllegalArgumentException for an unknown name.
		siteIcon = icon == null ? null : SiteIcon.valueOf(icon);
		equipmentId = in.readString();
		equipmentType = in.readInt();
		sitePin = in.readString();
		timeZoneId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is the parcel layout; keep it equal to the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(useranme);
		dest.writeParcelable(userContactDetails, flags);
		dest.writeParcelable(siteLocationDetails, flags);
		dest.writeByte((byte) (isAgredToReceiveMarketingInformation ? 1 : 0));
		dest.writeString(name);
		dest.writeString(password);
		dest.writeString(langId);
		dest.writeString(appId);
		dest.writeString(postRegistrationBaseUrl);
		dest.writeString(siteName);
		// The icon is written as its name so the constructor can rebuild it with SiteIcon.valueOf;
		// with no icon, a null string is written.
		dest.writeString(siteIcon == null ? null : siteIcon.name());
		dest.writeString(equipmentId);
		dest.writeInt(equipmentType);
		dest.writeString(sitePin);
		dest.writeInt(timeZoneId);
	}

	/**
	 * Android rebuilds instances through this static field, so its name and modifiers must stay as
	 * they are.
	 */
	public static final Creator<Enroll> CREATOR = new Creator<Enroll>() {
		@Override
		public Enroll createFromParcel(Parcel in) {
			return new Enroll(in);
		}

		@Override
		public Enroll[] newArray(int size) {
			return new Enroll[size];
		}
	};

	@Override
	public String toString() {
		// Leaves out the password, site pin, language, app id, post-registration URL and consent
		// flag.
		return "Enroll{" +
				"useranme='" + useranme + '\'' +
				", name='" + name + '\'' +
				", siteName='" + siteName + '\'' +
				", siteIcon=" + siteIcon +
				", equipmentId='" + equipmentId + '\'' +
				", equipmentType=" + equipmentType +
				", timeZoneId=" + timeZoneId +
				", userContactDetails=" + userContactDetails +
				", siteLocationDetails=" + siteLocationDetails +
				'}';
	}
}
