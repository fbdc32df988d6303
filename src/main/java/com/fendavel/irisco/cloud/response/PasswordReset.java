/*
 * Parses the reply to a password reset request: the shared ResponseState from the top-level
 * fields, then the optional email and name from the nested "response" object. Result, status and
 * error text are read through the ResponseState.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset {

    private ResponseState responseState = new ResponseState();
    private String email;
    private String name;

    public PasswordReset() {
    }

    public void fromJson(JSONObject response) {


        try {
            responseState = new ResponseState();
            // Result starts at 0 so that a reply without a "result" key reads as success;
            // ResponseState.fromJson only overwrites keys that are present.
            responseState.setResult(0);

            responseState.fromJson(response);

            if (!response.isNull("response")) {

                JSONObject passwordResetJson = response.getJSONObject("response");

                // Each key is optional; a missing one keeps the value from any earlier parse.
                if (!passwordResetJson.isNull("email")) {
                    setEmail(passwordResetJson.getString("email"));

                }
                if (!passwordResetJson.isNull("name")) {

                    setName(passwordResetJson.getString("name"));
                }

            }
        } catch (JSONException e) {
            // A JSON error is printed and swallowed, so email and name may be only partly filled.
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

    public String getErrorText() {

        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Only the response state is printed, so the email and name never show up in log output.
        return "PasswordReset{" +
                "responseState=" + responseState +
                '}';
    }
}
