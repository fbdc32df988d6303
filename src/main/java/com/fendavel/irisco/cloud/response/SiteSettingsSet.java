package com.fendavel.irisco.cloud.response;

import org.json.JSONObject;

/**
 * Reply to attaching site settings. Only the envelope parsed by ResponseState is kept.
 */
public class SiteSettingsSet {
    private ResponseState responseState = new ResponseState();

    public void fromJson(JSONObject jObj) {
        responseState = new ResponseState();
        responseState.fromJson(jObj);
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    @Override
    public String toString() {
        return "SiteSettingsSet{" +
                "responseState=" + responseState +
                '}';
    }
}
