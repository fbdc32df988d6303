/*
 * Holds when the account password was last changed, read as a raw string from a JSON object; no
 * date parsing is done here.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInfo {


    private String passwordLastChangedAt;

    public PasswordInfo() {}

    public String getPasswordLastChangedAt() {
        return passwordLastChangedAt;
    }

    public void setPasswordLastChangedAt(String passwordLastChangedAt) {
        this.passwordLastChangedAt = passwordLastChangedAt;
    }

    @Override
    public String toString() {
        return "PasswordInfo{" +
                "passwordLastChangedAt='" + passwordLastChangedAt + '\'' +
                '}';
    }

    public void fromJson(JSONObject passwordInfoJson) {

        // An absent or JSON-null key leaves the earlier value untouched.
        if (!passwordInfoJson.isNull("passwordLastChangedAt")) {

            // A value that cannot be read as a string is printed and ignored, keeping the old
            // value.
            try {
                setPasswordLastChangedAt(passwordInfoJson.getString("passwordLastChangedAt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
