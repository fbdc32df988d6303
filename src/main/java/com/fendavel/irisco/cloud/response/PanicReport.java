/*
 * Parses the cloud reply to a panic report. fromJson rebuilds the ResponseState from the top-level
 * fields and, when a "response" object is present, turns it into a ControlPanelState and reads an
 * optional cancellation token from the same object. Result, status and error text are read from
 * the ResponseState, not stored here.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicReport {

    private ResponseState responseState = new ResponseState();

    private ControlPanelState controlPanelState;
    /**
     * Stays null when the reply has no token; a reply without it keeps any token from an earlier
     * parse.
     */
    private String cancellationToken;


    public void fromJson(JSONObject response) {


        try {
            responseState = new ResponseState();
            responseState.fromJson(response);



            // The nested object is parsed as a full panel status; without it, controlPanelState
            // keeps whatever it held before, which is null on a new object.
            if (!response.isNull("response")) {

                controlPanelState = new ControlPanelState();
                JSONObject panelStateJson = response.getJSONObject("response");
                ControlPanelStatus controlPanelStatus = new ControlPanelStatus();
                controlPanelStatus.fromJson(panelStateJson);
                controlPanelState.setStatus(controlPanelStatus);
            }

            // The same "response" object is read a second time, so the token comes from the same
            // JSON as the panel status.
            if (!response.isNull("response")) {
                JSONObject panicRreportRes = response.getJSONObject("response");


                if (!panicRreportRes.isNull("cancellationToken")) {

                    cancellationToken = panicRreportRes.getString("cancellationToken");

                }
            }

        } catch (JSONException e) {
            // A JSON error is printed and swallowed, leaving the object partly filled; callers see
            // only what responseState recorded before the failure.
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
     * Writes into the current ResponseState, which fromJson replaces, so a result set before
     * parsing is lost.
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

    public String getCancellationToken() {
        return cancellationToken;
    }

    public void setCancellationToken(String cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    @Override
    public String toString() {
        return "PanicReport{" +
                "responseState=" + responseState +
                ", controlPanelState=" + controlPanelState +
                ", cancellationToken='" + cancellationToken + '\'' +
                '}';
    }
}
