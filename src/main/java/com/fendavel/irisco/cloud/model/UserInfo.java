/*
 * Holds the signed-in user read from JSON by fromJson, with the address nested as a LocationUser,
 * and passes it between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must walk the fields in the same order, because a Parcel is read back by position.
 * Booleans travel as single bytes, 1 for true and 0 for false. Only name, sendUpdates and location
 * have setters.
 */
package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as /api/ic/user/info returns it: id, name, email, verification state, the
 * date until which an unverified user may still use the app, access level, terms and marketing
 * choices, and the user's address.
 */
public class UserInfo implements Parcelable {

	private int userId;
	private String name;
	private String email;
	private boolean emailVerified;
	private String unverifiedUserAllowedUntil;
	private boolean userVerificationPending;
	private boolean aboveCompanyAccess;
	private boolean termsAndConditionsAccepted;
	private boolean sendUpdates;
	private LocationUser location;

	public UserInfo() {
		super();
	}

	/**
	 * A missing or null key keeps the field's old value, and booleans stay false when they are
	 * never given. After a read throws, the later keys are skipped and the fields set so far stay.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("userId"))
				userId = jsonObject.getInt("userId");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("email"))
				email = jsonObject.getString("email");

			if (!jsonObject.isNull("emailVerified"))
				emailVerified = jsonObject.getBoolean("emailVerified");

			if (!jsonObject.isNull("unverifiedUserAllowedUntil"))
				unverifiedUserAllowedUntil = jsonObject.getString("unverifiedUserAllowedUntil");

			if (!jsonObject.isNull("userVerificationPending"))
				userVerificationPending = jsonObject.getBoolean("userVerificationPending");

			if (!jsonObject.isNull("aboveCompanyAccess"))
				aboveCompanyAccess = jsonObject.getBoolean("aboveCompanyAccess");

			if (!jsonObject.isNull("termsAndConditionsAccepted"))
				termsAndConditionsAccepted = jsonObject.getBoolean("termsAndConditionsAccepted");

			if (!jsonObject.isNull("sendUpdates"))
				sendUpdates = jsonObject.getBoolean("sendUpdates");

			// location is assigned a new LocationUser before getJSONObject runs. So a "location"
			// value that isn't an object leaves an empty LocationUser in place of the old one.
			// Errors inside the nested fromJson are caught by LocationUser itself.
			if (!jsonObject.isNull("location")) {
				location = new LocationUser();
				location.fromJson(jsonObject.getJSONObject("location"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	/**
	 * In ICAPI.DATE_FORMAT; null for a verified user.
	 */
	public String getUnverifiedUserAllowedUntil() {
		return unverifiedUserAllowedUntil;
	}

	public boolean isUserVerificationPending() {
		return userVerificationPending;
	}

	public boolean isAboveCompanyAccess() {
		return aboveCompanyAccess;
	}

	public boolean isTermsAndConditionsAccepted() {
		return termsAndConditionsAccepted;
	}

	public boolean isSendUpdates() {
		return sendUpdates;
	}

	public void setSendUpdates(boolean sendUpdates) {
		this.sendUpdates = sendUpdates;
	}

	public LocationUser getLocation() {
		return location;
	}

	public void setLocation(LocationUser location) {
		this.location = location;
	}

	/**
	 * Reads in the order writeToParcel wrote: userId, name, email, emailVerified,
	 * unverifiedUserAllowedUntil, userVerificationPending, aboveCompanyAccess,
	 * termsAndConditionsAccepted, sendUpdates, location. The LocationUser class loader lets
	 * readParcelable find that type's CREATOR.
	 */
	protected UserInfo(Parcel in) {
		userId = in.readInt();
		name = in.readString();
		email = in.readString();
		emailVerified = in.readByte() != 0;
		unverifiedUserAllowedUntil = in.readString();
		userVerificationPending = in.readByte() != 0;
		aboveCompanyAccess = in.readByte() != 0;
		termsAndConditionsAccepted = in.readByte() != 0;
		sendUpdates = in.readByte() != 0;
		location = in.readParcelable(LocationUser.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userId);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeByte((byte) (emailVerified ? 1 : 0));
		dest.writeString(unverifiedUserAllowedUntil);
		dest.writeByte((byte) (userVerificationPending ? 1 : 0));
		dest.writeByte((byte) (aboveCompanyAccess ? 1 : 0));
		dest.writeByte((byte) (termsAndConditionsAccepted ? 1 : 0));
		dest.writeByte((byte) (sendUpdates ? 1 : 0));
		// A null location is written as a null entry and read back as null.
		dest.writeParcelable(location, flags);
	}

	/**
	 * Used by Android to rebuild a UserInfo from a Parcel through the protected constructor.
	 */
	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	/**
	 * Leaves the verification, access, terms and update flags out of the text.
	 */
	@Override
	public String toString() {
		return "UserInfo{" +
				"userId=" + userId +
				", name='" + name + '\'' +
				", email='" + email + '\'' +
				", emailVerified=" + emailVerified +
				", unverifiedUserAllowedUntil='" + unverifiedUserAllowedUntil + '\'' +
				", location=" + location +
				'}';
	}
}
