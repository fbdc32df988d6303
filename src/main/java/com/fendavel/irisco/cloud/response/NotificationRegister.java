package com.fendavel.irisco.cloud.response;

import org.json.JSONObject;

/**
 * Reply to registering or unregistering a push token. Status 200 means the token was recorded.
 */
public class NotificationRegister {
    private ResponseState responseState = new ResponseState();

    public void fromJson(JSONObject jObj) {
        responseState = new ResponseState();
        responseState.fromJson(jObj);
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public void setStatus(int status) {
        this.responseState.setStatus(status);
    }

    @Override
    public String toString() {
        return "NotificationRegister{" +
                "responseState=" + responseState +
                '}';
    }
}
