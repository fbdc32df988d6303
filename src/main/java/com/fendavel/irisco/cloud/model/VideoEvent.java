package com.fendavel.irisco.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video event (the images and clips recorded for one panel event). It is kept as the JSON
 * object it came from, which is also what travels in a Parcel.
 */
public class VideoEvent implements Parcelable {

	private JSONObject json = new JSONObject();

	public VideoEvent() {
		super();
	}

	public void fromJson(JSONObject jsonObject) {
		json = jsonObject;
	}

	public JSONObject toJson() {
		return json;
	}

	protected VideoEvent(Parcel in) {
		try {
			json = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
	}

	public static final Creator<VideoEvent> CREATOR = new Creator<VideoEvent>() {
		@Override
		public VideoEvent createFromParcel(Parcel in) {
			return new VideoEvent(in);
		}

		@Override
		public VideoEvent[] newArray(int size) {
			return new VideoEvent[size];
		}
	};

	@Override
	public String toString() {
		return "VideoEvent" + json;
	}
}
