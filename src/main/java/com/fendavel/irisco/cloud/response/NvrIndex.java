/*
 * Parses a list of NVRs in which "response" must be a JSON array. After ResponseState reads the
 * top-level object, each element becomes an NVR through NVR.fromJson, in array order.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.NVR;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NvrIndex {
    private ResponseState responseState = new ResponseState();
    /**
     * Starts empty, so getNvrs returns an empty list, not null, on a fresh instance.
     */
    private ArrayList<NVR> nvrs = new ArrayList<>();

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("response")) {
                JSONArray response = jsonObject.getJSONArray("response");

                // Assigned only after getJSONArray succeeds, so a non-array "response" throws
                // first and the earlier list stays. An element that fails mid-loop leaves a
                // partial new list.
                nvrs = new ArrayList<>();

                final int length = response.length();
                for (int i = 0; i < length; i++) {
                    JSONObject nvrObj = response.getJSONObject(i);
                    NVR nvr = new NVR();
                    nvr.fromJson(nvrObj);
                    nvrs.add(nvr);
                }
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

    public ArrayList<NVR> getNvrs() {
        return nvrs;
    }

    public void setNvrs(ArrayList<NVR> nvrs) {
        this.nvrs = nvrs;
    }

    @Override
    public String toString() {
        return "NvrIndex{" +
                "responseState=" + responseState +
                ", nvrs=" + nvrs +
                '}';
    }
}
