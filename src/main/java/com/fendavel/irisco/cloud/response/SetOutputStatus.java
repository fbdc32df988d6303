/*
 * Parses the cloud reply to a request that changes an output's state. fromJson rebuilds the
 * ResponseState from the top-level fields and, when a "response" object is present, wraps it in a
 * ControlPanelState through ControlPanelStatus. Result, status and error text are read through the
 * ResponseState.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class SetOutputStatus {

    private ResponseState responseState = new ResponseState();
    private ControlPanelState controlPanelState;


    public void fromJson(JSONObject response) {


        try {
            responseState = new ResponseState();

            responseState.fromJson(response);


            // Without a "response" object, controlPanelState keeps its earlier value, which is
            // null on a fresh object.
            if (!response.isNull("response")) {

                controlPanelState = new ControlPanelState();
                JSONObject panelStateJson = response.getJSONObject("response");
                ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
                controlPanelStatus.fromJson(panelStateJson);
                controlPanelState.setStatus(controlPanelStatus);


            }
        } catch (JSONException e) {
            // A failure is printed and swallowed, so the panel state may be partly filled or
            // unchanged.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    /**
     * Writes into the current ResponseState, which the next fromJson call replaces, so a result
     * set beforehand is lost.
     */
    public void setResult(int result) {

        responseState.setResult(result);
    }

    public String getErrorText() {

        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public ControlPanelState getControlPanelState() {
        return controlPanelState;
    }

    @Override
    public String toString() {
        return "SetOutputStatus{" +
                "responseState=" + responseState +
                ", controlPanelState=" + controlPanelState +
                '}';
    }

}
