/*
 * Parses the reply to an admin-password change. ResponseState takes the top-level object. The
 * current and maximum login-attempt counts are read from that same top level, not from inside
 * "response".
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

public class NvrChangeAdminPassword {
    private ResponseState responseState = new ResponseState();
    /**
     * Both counts default to 0. They keep their previous values when a reply lacks them, because
     * fromJson sets only keys that are present.
     */
    private int currentLoginAttempt;
    private int maxLoginAttempts;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("currentLoginAttempt")) {
                setCurrentLoginAttempt(jsonObject.getInt("currentLoginAttempt"));
            }
            if (!jsonObject.isNull("maxLoginAttempts")) {
                setMaxLoginAttempts(jsonObject.getInt("maxLoginAttempts"));
            }
            if (!jsonObject.isNull("response")) {
                jsonObject.getJSONObject("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    /**
     * Replaces the state object outright; a later fromJson replaces it again.
     */
    public void setResponseState(ResponseState responseState) {
        this.responseState = responseState;
    }

    public int getCurrentLoginAttempt() {
        return currentLoginAttempt;
    }

    public void setCurrentLoginAttempt(int currentLoginAttempt) {
        this.currentLoginAttempt = currentLoginAttempt;
    }

    public int getMaxLoginAttempts() {
        return maxLoginAttempts;
    }

    public void setMaxLoginAttempts(int maxLoginAttempts) {
        this.maxLoginAttempts = maxLoginAttempts;
    }
}
