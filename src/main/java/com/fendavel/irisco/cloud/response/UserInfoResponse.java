/*
 * Parses the reply that carries the signed-in user's details. A fresh ResponseState reads the
 * envelope and, when "response" is present, a new UserInfo parses that object. A JSONException is
 * printed and swallowed, so whatever was parsed before it stays in place.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to /api/ic/user/info; the whole "response" object is parsed by UserInfo.
 */
public class UserInfoResponse {
    private ResponseState responseState = new ResponseState();
    private UserInfo userInfo;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                // userInfo is assigned only on this path, so on a reused object a reply without
                // "response" keeps the previous UserInfo.
                userInfo = new UserInfo();
                userInfo.fromJson(jsonObject.getJSONObject("response"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    /**
     * Null when the reply had no "response".
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "UserInfoResponse{" +
                "responseState=" + responseState +
                ", userInfo=" + userInfo +
                '}';
    }
}
