/*
 * Parses the server's reply to confirming a self registration. fromJson hands the whole object to
 * a fresh ResponseState for the shared envelope, then reads createResult from the nested
 * "response" object. The getters read back that state and the code. setResult writes into the
 * current ResponseState, so a value set before fromJson is dropped when fromJson replaces it.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to confirming a self registration with its validation key. "response.createResult" is a
 * CreateResult code, 0 when the account and site were created.
 */
public class UserConfirmationResponse {
    private ResponseState responseState = new ResponseState();
    private int createResult;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("createResult")) {
                    // Keeps its default 0 when "response" or "createResult" is absent or JSON
                    // null, which is the same value the class comment gives for a created account.
                    createResult = jObjResp.getInt("createResult");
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

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getCreateResult() {
        return createResult;
    }

    @Override
    public String toString() {
        return "UserConfirmationResponse{" +
                "responseState=" + responseState +
                ", createResult=" + createResult +
                '}';
    }
}
