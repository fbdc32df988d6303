/*
 * Parses the reply to an email validation key check and carries it as a Parcelable, so the next
 * screen can read and edit it. fromJson gives the whole reply to a new ResponseState and copies
 * the error text out of it only when the reply has an error field. It then reads the four strings
 * of "response" that are present and not null. The Parcel constructor and writeToParcel move the
 * same six fields in the same order.
 */
package com.fendavel.irisco.cloud.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to checking an email validation key: the current user name, the name and phone to
 * confirm, and the new email when the key confirms an email change. The user edits name and
 * phone on the next screen, so the object travels in a Bundle.
 */
public class UserVerifyGet implements Parcelable {

    private ResponseState responseState = new ResponseState();
    /**
     * Held apart from responseState; getErrorText reads this field, not the state, and the field
     * is parcelled on its own.
     */
    private String errorText;
    private String currentUsername;
    private String name;
    private String phone;
    private String newEmail;

    public UserVerifyGet() {
        super();
    }

    public void fromJson(JSONObject jsonObject) {
        try {
            // A new ResponseState is made on each call, so a result set earlier through setResult
            // is dropped.
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            // The error text is kept only when the reply carries one, so a confirmed key leaves
            // getErrorText null.
            if (!jsonObject.isNull("errorText") || !jsonObject.isNull("validationErrors")) {
                errorText = responseState.getErrorText();
            }

            // Absent or JSON null keys leave their fields null.
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("currentUsername")) {
                    currentUsername = jObjResp.getString("currentUsername");
                }
                if (!jObjResp.isNull("name")) {
                    name = jObjResp.getString("name");
                }
                if (!jObjResp.isNull("phone")) {
                    phone = jObjResp.getString("phone");
                }
                if (!jObjResp.isNull("newEmail")) {
                    newEmail = jObjResp.getString("newEmail");
                }
            }
        } catch (JSONException e) {
            // Parsing stops at the first JSONException; fields read before it keep their values.
            e.printStackTrace();
        }
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    /**
     * Null when the reply carried no error.
     */
    public String getErrorText() {
        return errorText;
    }

    public String getCurrentUsername() {
        return currentUsername;
    }

    public String getName() {
        return name;
    }

    /**
     * name and phone are the only fields with setters; the values set here are what writeToParcel
     * sends on.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNewEmail() {
        return newEmail;
    }

    /**
     * Reads in writeToParcel's order. A null string written with writeString reads back as null,
     * so errorText stays null for a confirmed key.
     */
    protected UserVerifyGet(Parcel in) {
        responseState = in.readParcelable(ResponseState.class.getClassLoader());
        errorText = in.readString();
        currentUsername = in.readString();
        name = in.readString();
        phone = in.readString();
        newEmail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(responseState, flags);
        dest.writeString(errorText);
        dest.writeString(currentUsername);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(newEmail);
    }

    public static final Creator<UserVerifyGet> CREATOR = new Creator<UserVerifyGet>() {
        @Override
        public UserVerifyGet createFromParcel(Parcel in) {
            return new UserVerifyGet(in);
        }

        @Override
        public UserVerifyGet[] newArray(int size) {
            return new UserVerifyGet[size];
        }
    };

    @Override
    public String toString() {
        return "UserVerifyGet{" +
                "responseState=" + responseState +
                ", currentUsername='" + currentUsername + '\'' +
                ", name='" + name + '\'' +
                ", newEmail='" + newEmail + '\'' +
                '}';
    }
}
