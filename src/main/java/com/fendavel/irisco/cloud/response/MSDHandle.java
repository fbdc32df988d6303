/*
 * Wraps a reply that carries only a result and status. fromJson hands the whole object to a new
 * ResponseState, and the getters read through to it.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONObject;

public class MSDHandle {
    private ResponseState responseState = new ResponseState();

    public void fromJson(JSONObject jObj) {
        // There is no catch here, so whatever ResponseState.fromJson lets through reaches the
        // caller.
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

    public int getStatus() {
        return responseState.getStatus();
    }

    @Override
    public String toString() {
        return "MSDHandle{" +
                "responseState=" + responseState +
                '}';
    }
}
