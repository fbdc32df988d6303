/*
 * Parses the cloud reply to a rule trigger request. fromJson rebuilds the ResponseState from the
 * top-level fields and, when a "response" object is present, builds a ControlPanelState from it.
 * Result and status are read through getResponseState, as the class has no getters of its own for
 * them.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRuleTrigger {

    private ResponseState responseState = new ResponseState();
    private ControlPanelState controlPanelState;


    public void fromJson(JSONObject response) {


        try {
            responseState = new ResponseState();
            responseState.fromJson(response);


            // When "response" is missing, controlPanelState keeps its earlier value, null on a
            // fresh object.
            if (!response.isNull("response")) {

                controlPanelState = new ControlPanelState();
                JSONObject panelStateJson = response.getJSONObject("response");
                ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
                controlPanelStatus.fromJson(panelStateJson);
                controlPanelState.setStatus(controlPanelStatus);
            }
        }  catch (JSONException e) {
            // A JSON error is printed and swallowed; responseState keeps the fields it parsed
            // before the failure.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }


    /**
     * Writes into the current ResponseState, so it must come after fromJson, which replaces that
     * object.
     */
    public void setResult(int result) {

        responseState.setResult(result);
    }



    public ControlPanelState getControlPanelState() {
        return controlPanelState;
    }

    @Override
    public String toString() {
        return "SetRuleTrigger{" +
                "responseState=" + responseState +
                ", controlPanelState=" + controlPanelState +
                '}';
    }
}
