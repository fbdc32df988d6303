/*
 * Parses a rule trigger reply. fromJson fills a fresh ResponseState from the envelope and builds
 * one RuleTrigger per entry of the triggers array, in reply order; getStatus and setStatus go
 * through that state.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.RuleTrigger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel side triggers of the asked smart home rules, from "response.ruleTriggers".
 */
public class GetRuleTriggers {
    private ResponseState responseState = new ResponseState();
    private ArrayList<RuleTrigger> ruleTriggers;

    public void fromJson(JSONObject jsonObject) {
        try {
            // Replacing the state here means a setStatus call made before fromJson is discarded.
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                // With no array the earlier list stays. A non-object entry stops the loop, keeping
                // the triggers already added, and only a stack trace is printed.
                if (!jObjResp.isNull("ruleTriggers")) {
                    ruleTriggers = new ArrayList<>();
                    JSONArray array = jObjResp.getJSONArray("ruleTriggers");
                    for (int i = 0; i < array.length(); i++) {
                        RuleTrigger trigger = new RuleTrigger();
                        trigger.fromJson(array.getJSONObject(i));
                        ruleTriggers.add(trigger);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public void setStatus(int status) {
        responseState.setStatus(status);
    }

    /**
     * Null until a reply with the list has been parsed.
     */
    public ArrayList<RuleTrigger> getRuleTriggers() {
        return ruleTriggers;
    }

    @Override
    public String toString() {
        return "GetRuleTriggers{" +
                "responseState=" + responseState +
                ", ruleTriggers=" + ruleTriggers +
                '}';
    }
}
