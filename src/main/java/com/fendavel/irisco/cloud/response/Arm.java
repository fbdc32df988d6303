package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to an arm request for the whole system. Result and status are read from responseState,
 * and the panel status from the "response" object.
 */
public class Arm {

    private ResponseState responseState = new ResponseState();
    private ControlPanelState controlPanelState;

    public void fromJson(JSONObject response) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(response);

            // Without "response", the panel state stays null on a fresh instance or keeps its
            // earlier value.
            if (!response.isNull("response")) {
                controlPanelState = new ControlPanelState();
                JSONObject panelStateJson = response.getJSONObject("response");
                ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
                controlPanelStatus.fromJson(panelStateJson);
                controlPanelState.setStatus(controlPanelStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public ControlPanelState getControlPanelState() {
        return controlPanelState;
    }

    @Override
    public String toString() {
        return "Arm{" +
                "responseState=" + responseState +
                ", controlPanelState=" + controlPanelState +
                '}';
    }
}
