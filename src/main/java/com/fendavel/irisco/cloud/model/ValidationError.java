package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a reply's "validationErrors": the message for a field the server rejected. It is
 * parcelable because ResponseState carries the list in its parcel.
 */
public class ValidationError implements Parcelable {

	private String errorText;

	public ValidationError() {
		super();
	}

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("errorText"))
				errorText = jsonObject.getString("errorText");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getErrorText() {
		return errorText;
	}

	protected ValidationError(Parcel in) {
		errorText = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(errorText);
	}

	public static final Creator<ValidationError> CREATOR = new Creator<ValidationError>() {
		@Override
		public ValidationError createFromParcel(Parcel in) {
			return new ValidationError(in);
		}

		@Override
		public ValidationError[] newArray(int size) {
			return new ValidationError[size];
		}
	};

	@Override
	public String toString() {
		return "ValidationError{errorText='" + errorText + "'}";
	}
}
