/*
 * Wraps a reply that has only a response state, exposing its result, status, error text and
 * validation errors. fromJson replaces the ResponseState on each call, so every getter describes
 * the latest reply.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ValidationError;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSDSetup {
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

    /**
     * Returns whatever list the ResponseState built; no copy is made here.
     */
    public ArrayList<ValidationError> getValidationErrors() {
        return responseState.getValidationErrors();
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    @Override
    public String toString() {
        return "MSDSetup{" +
                "responseState=" + responseState +
                '}';
    }
}
