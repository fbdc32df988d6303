/*
 * Parses an enrollment reply. ResponseState takes the top-level object, and the "response" object
 * may give a createResult and a siteId, each read only when present and non-null. Getters for
 * result, status, error text and its code id read through to the ResponseState.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Enroll {
    /**
     * Five distinct public codes, 111 through 115, defined for callers; the parsing here never
     * sets them.
     */
    public static final int SCHEME_NOT_SUPPORTED_ERROR = 111;
    public static final int CLIENT_CERTIFICATE_ERROR = 112;
    public static final int TIMEOUT_ERROR = 113;
    public static final int PARSING_ERROR = 114;
    public static final int SERVER_CERTIFICATE_ERROR = 115;

    private ResponseState responseState = new ResponseState();
    private int createResult;
    /**
     * Both ints default to 0, and a missing key leaves that 0, which cannot be told apart from a 0
     * that was sent.
     */
    private int siteId;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("createResult")) {
                    setCreateResult(jObjResp.getInt("createResult"));
                }
                if (!jObjResp.isNull("siteId")) {
                    setSiteId(jObjResp.getInt("siteId"));
                }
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

    /**
     * Goes into the current ResponseState; a later fromJson swaps in a new one and drops this
     * value.
     */
    public void setResult(int result) {
        this.responseState.setResult(result);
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

    public int getCreateResult() {
        return createResult;
    }

    public void setCreateResult(int createResult) {
        this.createResult = createResult;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString() {
        return "Enroll{" +
                "responseState=" + responseState +
                ", createResult=" + createResult +
                ", siteId=" + siteId +
                '}';
    }
}
