/*
 * Parses the login reply. fromJson hands the whole object to a fresh ResponseState for the status
 * and error text, then copies the four token fields from the nested response object; the getters
 * return them unchanged.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to /api/auth/login: the access token, its type ("Bearer") and expiry (UTC, in
 * ICAPI.DATE_FORMAT), and the refresh token, all read from the "response" object.
 */
public class AuthLogin {
    private ResponseState responseState = new ResponseState();
    private String accessToken;
    private String tokenType;
    private String expiresAt;
    private String refreshToken;

    public void fromJson(JSONObject jsonObject) {
        try {
            // A new ResponseState on each call drops the status of an earlier parse, but the token
            // fields are not cleared, so a reply without a token keeps the one read before.
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            // Without a response object, as on an error reply, only the envelope is filled and the
            // tokens stay null on a new object.
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("accessToken")) {
                    accessToken = jObjResp.getString("accessToken");
                }
                if (!jObjResp.isNull("tokenType")) {
                    tokenType = jObjResp.getString("tokenType");
                }
                if (!jObjResp.isNull("expiresAt")) {
                    expiresAt = jObjResp.getString("expiresAt");
                }
                if (!jObjResp.isNull("refreshToken")) {
                    refreshToken = jObjResp.getString("refreshToken");
                }
            }
        } catch (JSONException e) {
            // A wrongly typed value ends parsing here: tokens read before it keep their values,
            // and the rest stay as they were.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The tokens are left out.
     */
    @Override
    public String toString() {
        return "AuthLogin{" +
                "responseState=" + responseState +
                ", tokenType='" + tokenType + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                '}';
    }
}
