/*
 * Generic wrapper for a cloud reply whose payload is kept as raw JSON. The constructor flag
 * decides whether "response" is read as a JSON object or a JSON array, and each lands in its own
 * field. Result, status and error details come from a ResponseState rebuilt on every fromJson
 * call. isError combines a sticky failure flag set by setResult(-1) with the result and status in
 * the ResponseState.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ValidationError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseJson {

    private ResponseState responseState;
    private JSONObject response;
    private JSONArray responseArray;
    /**
     * Must match the reply's shape: getJSONObject on an array, or getJSONArray on an object,
     * throws and leaves the payload unset.
     */
    private boolean responceAsArray = false;
    /**
     * Survives fromJson, because parsing replaces only responseState.
     */
    private boolean isErrorSet = false;

    public ResponseJson(boolean isResponceAsArray) {
        responceAsArray = isResponceAsArray;
        responseState = new ResponseState();
    }

    public ResponseJson() {
        this(false);
    }

    public void fromJson(JSONObject responseJSON) {

        try {
            responseState = new ResponseState();
            responseState.fromJson(responseJSON);
            if (!responseJSON.isNull("response")) {
                if (!responceAsArray) {
                    // Only one of response and responseArray is filled; the other keeps its
                    // earlier value, null on a fresh object.
                    setResponse(responseJSON.getJSONObject("response"));
                } else {
                    setResponse(responseJSON.getJSONArray("response"));
                }
            }

        } catch (JSONException e) {
            // A failure is printed and swallowed; responseState already holds whatever fields were
            // parsed before it.
            e.printStackTrace();
        }
    }

    /**
     * Private overload, so only fromJson stores array payloads; the public setter takes an object.
     */
    private void setResponse(JSONArray response) {
        this.responseArray = response;
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    /**
     * Once -1 has been set, isError returns true for the life of the object.
     */
    public void setResult(int result) {
        if (result == -1) {
            isErrorSet = true;
        }
        responseState.setResult(result);
    }

    public ArrayList<ValidationError> getValidationErrors() {
        return responseState.getValidationErrors();
    }

    public String getErrorText() {

        return responseState.getErrorText();
    }

    public String getErrorTextCodeID() {
        return responseState.getErrorTextCodeID();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public JSONObject getResponse() {
        return response;
    }

    public JSONArray getResponseAsArray() {
        return responseArray;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ResponseJson{" +
                "responseState=" + responseState +
                ", response=" + response +
                '}';
    }

    public boolean isError() {
        boolean isError = true;
        if (isErrorSet) {
            return true;
        }
        // With a result of 0 and status 200 this returns false; result 0 with status 404, or
        // result 2 with status 200, returns true.
        if (responseState.getStatus() == 0 &&
                responseState.getErrorText() == null &&
                responseState.getErrorTextCodeID() == null) {
            isError = false;
        } else if (responseState.getResult() == -1 || responseState.getResult() != 0 ||
                responseState.getStatus() != 200) {
            isError = true;
        } else {
            isError = false;
        }
        return isError;
    }
}
