/*
 * Holds a site's billing data, a class version number and a BasicAccess object, filled either from
 * a JSON object or from an Android Parcel. The JSON path reads each key only when it is present
 * and not null, while the Parcel path restores the two fields in the same order writeToParcel
 * wrote them.
 */
package com.fendavel.irisco.cloud.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteBillingDetails implements Parcelable {

    private int classVersion;
    private BasicAccess basicAccess;
    private String TAG = "SiteBillingDetails";

    /**
     * Starts with an empty BasicAccess so the getter returns an object before any data arrives.
     */
    public SiteBillingDetails() {
        basicAccess = new BasicAccess();
    }


    public int getClassVersion() {
        return classVersion;
    }

    public void setClassVersion(int classVersion) {
        this.classVersion = classVersion;
    }

    public BasicAccess getBasicAccess() {
        return basicAccess;
    }

    public void setBasicAccess(BasicAccess basicAccess) {
        this.basicAccess = basicAccess;
    }

    /**
     * Unlike the no-argument constructor, this one leaves basicAccess null when the JSON has no
     * "basicAccess" key.
     */
    public SiteBillingDetails(JSONObject siteBillingDetails) {
        fromJson(siteBillingDetails);
    }

    /**
     * A JSONException is logged at info level and swallowed, so keys parsed before the failure
     * keep their new values and the rest keep their earlier ones.
     */
    private void fromJson(JSONObject siteBillingDetails) {
        try {

            if (!siteBillingDetails.isNull("classVersion")) {
                setClassVersion(siteBillingDetails.getInt("classVersion"));
            }

            if (!siteBillingDetails.isNull("basicAccess")) {
                basicAccess = new BasicAccess(siteBillingDetails.getJSONObject("basicAccess"));
                setBasicAccess(basicAccess);
            }

        } catch (JSONException e) {
            Log.i(TAG, "fromJson: " + e);
        }
    }

    /**
     * Must read the int first and the parcelable second, matching writeToParcel; changing the
     * order on only one side breaks the round trip.
     */
    protected SiteBillingDetails(Parcel in) {
        classVersion = in.readInt();
        basicAccess = in.readParcelable(BasicAccess.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(classVersion);
        dest.writeParcelable(basicAccess, flags);
    }

    @Override
    public String toString() {
        return "SiteBillingDetails{" +
                ", classVersion=" + classVersion +
                ", basicAccess=" + basicAccess +
                '}';
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<SiteBillingDetails> CREATOR = new Creator<SiteBillingDetails>() {
        @Override
        public SiteBillingDetails createFromParcel(Parcel in) {
            return new SiteBillingDetails(in);
        }

        @Override
        public SiteBillingDetails[] newArray(int size) {
            return new SiteBillingDetails[size];
        }
    };
}
