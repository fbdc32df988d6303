/*
 * Parses a single-NVR reply. ResponseState reads the top-level object, and the "response" object
 * goes whole to NVR.fromJson with no field checks here.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.NVR;

import org.json.JSONException;
import org.json.JSONObject;

public class NvrDetails {
    private ResponseState responseState = new ResponseState();
    private NVR nvr;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                // A new NVR is built per parse. When "response" is missing, the previous nvr stays
                // in place, which is null on a fresh instance.
                nvr = new NVR();
                nvr.fromJson(jObjResp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResponseState(ResponseState responseState) {
        this.responseState = responseState;
    }

    public NVR getNvr() {
        return nvr;
    }

    public void setNvr(NVR nvr) {
        this.nvr = nvr;
    }

    @Override
    public String toString() {
        return "NvrDetails{" +
                "responseState=" + responseState +
                ", nvr=" + nvr +
                '}';
    }
}
