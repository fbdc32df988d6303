/*
 * Parses an invitation reply and carries the result between screens as a Parcelable. fromJson
 * first gives the whole reply to a new ResponseState, then copies each field of the nested
 * "response" object that is present and not JSON null. writeToParcel and the Parcel constructor
 * must move the same fields in the same order, ResponseState first, because a Parcel has no field
 * names. A new field has to be added to both, at the same position.
 */
package com.fendavel.irisco.cloud.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an invitation holds about the invited person and the site: name, email, phones, address,
 * the site name, and whether the person has no account yet. It travels between the registration
 * screens in a Bundle under TAG.
 */
public class UserInvitationInfo implements Parcelable {

    public static final String TAG = "UserInvitationInfo";

    /**
     * Starts as an empty state so the delegating getters work before fromJson runs; fromJson and
     * the Parcel constructor replace it.
     */
    private ResponseState responseState = new ResponseState();
    private String name;
    private String email;
    private String phone1;
    private String phone2;
    /**
     * Stays 0 when the reply has no countryId.
     */
    private int countryId;
    private String countryState;
    private String city;
    private String address;
    private String zipCode;
    private String siteName;
    /**
     * False unless the reply sends "newUser" as true.
     */
    private boolean newUser;

    public UserInvitationInfo() {
        super();
    }

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            // A key that is absent or JSON null leaves its field as it was: null for strings, and
            // 0 or false on a new object.
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("name")) {
                    name = jObjResp.getString("name");
                }
                if (!jObjResp.isNull("email")) {
                    email = jObjResp.getString("email");
                }
                if (!jObjResp.isNull("phone1")) {
                    phone1 = jObjResp.getString("phone1");
                }
                if (!jObjResp.isNull("phone2")) {
                    phone2 = jObjResp.getString("phone2");
                }
                if (!jObjResp.isNull("countryId")) {
                    countryId = jObjResp.getInt("countryId");
                }
                if (!jObjResp.isNull("countryState")) {
                    countryState = jObjResp.getString("countryState");
                }
                if (!jObjResp.isNull("city")) {
                    city = jObjResp.getString("city");
                }
                if (!jObjResp.isNull("address")) {
                    address = jObjResp.getString("address");
                }
                if (!jObjResp.isNull("zipCode")) {
                    zipCode = jObjResp.getString("zipCode");
                }
                if (!jObjResp.isNull("siteName")) {
                    siteName = jObjResp.getString("siteName");
                }
                if (!jObjResp.isNull("newUser")) {
                    newUser = jObjResp.getBoolean("newUser");
                }
            }
        } catch (JSONException e) {
            // A JSONException ends parsing at that key. This happens, for example, when "response"
            // is not an object or when getInt or getBoolean can't convert a value. Fields read
            // before it keep their values, later ones are not read, and only the stack trace
            // records it.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryState() {
        return countryState;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getSiteName() {
        return siteName;
    }

    public boolean isNewUser() {
        return newUser;
    }

    /**
     * Rebuilds the object from a Parcel by reading fields in the exact order writeToParcel wrote
     * them. ResponseState's class loader is passed so the nested Parcelable can be created.
     */
    protected UserInvitationInfo(Parcel in) {
        responseState = in.readParcelable(ResponseState.class.getClassLoader());
        name = in.readString();
        email = in.readString();
        phone1 = in.readString();
        phone2 = in.readString();
        countryId = in.readInt();
        countryState = in.readString();
        city = in.readString();
        address = in.readString();
        zipCode = in.readString();
        siteName = in.readString();
        // The boolean travels as a byte: writeToParcel stores 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        newUser = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The order here is the parcel layout; keep it equal to the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(responseState, flags);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone1);
        dest.writeString(phone2);
        dest.writeInt(countryId);
        dest.writeString(countryState);
        dest.writeString(city);
        dest.writeString(address);
        dest.writeString(zipCode);
        dest.writeString(siteName);
        dest.writeByte((byte) (newUser ? 1 : 0));
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild the object from a Bundle,
     * and it calls the Parcel constructor to do so.
     */
    public static final Creator<UserInvitationInfo> CREATOR = new Creator<UserInvitationInfo>() {
        @Override
        public UserInvitationInfo createFromParcel(Parcel in) {
            return new UserInvitationInfo(in);
        }

        @Override
        public UserInvitationInfo[] newArray(int size) {
            return new UserInvitationInfo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out the phones, country, city, address and zip code, so log lines show only the
        // state, name, email, site and new-user flag.
        return "UserInvitationInfo{" +
                "responseState=" + responseState +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", siteName='" + siteName + '\'' +
                ", newUser=" + newUser +
                '}';
    }
}
