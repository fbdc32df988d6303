/*
 * Parses a state list reply. fromJson fills a fresh ResponseState from the envelope and copies
 * each entry of the states array as a string, in reply order.
 */
package com.fendavel.irisco.cloud.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The states (regions) of a country by name, from "response.states".
 */
public class StateIndex {
    private ResponseState responseState = new ResponseState();
    /**
     * Starts empty and is only ever replaced by a new list, so getStates never returns null.
     */
    private ArrayList<String> states = new ArrayList<>();

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("states")) {
                    // The new list is assigned before the loop, so a failure partway leaves the
                    // states read so far; an absent array keeps the earlier list.
                    states = new ArrayList<>();
                    JSONArray array = jObjResp.getJSONArray("states");
                    for (int i = 0; i < array.length(); i++) {
                        states.add(array.getString(i));
                    }
                }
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

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public ArrayList<String> getStates() {
        return states;
    }

    @Override
    public String toString() {
        return "StateIndex{" +
                "responseState=" + responseState +
                ", states=" + states +
                '}';
    }
}
