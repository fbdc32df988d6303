/*
 * Holds a camera peer-to-peer session from a server reply. fromJson reads status and result from
 * the top level, and the uid, token and timeout in seconds from "response". A success result
 * stamps creationTime through setResult. isExpired measures the age since that stamp against the
 * timeout, with a 20-second margin. equals and hashCode cover the parsed fields but not
 * creationTime.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewP2PCameraSession {
    private int status;
    /**
     * Set to -1 until a result is read, so an unparsed session is not success and isError reports
     * it.
     */
    private int result = -1;
    private String p2pUid;
    private String authenticationToken;
    private int p2pSessionTimeOut;
    /**
     * Wall-clock millis of the last success stamp; it stays 0 until setResult(0) or
     * updateCreateTime runs.
     */
    private long creationTime;

    public void fromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("status")) {
                setStatus(jsonObject.getInt("status"));
            }
            if (!jsonObject.isNull("result")) {
                setResult(jsonObject.getInt("result"));
            } else {
                // A missing result counts as success. It is written to the field directly, so
                // unlike setResult(0) it does not stamp creationTime.
                result = 0;
            }
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("p2pUid")) {
                    setP2pUid(jObjResp.getString("p2pUid"));
                }
                if (!jObjResp.isNull("authenticationToken")) {
                    setAuthenticationToken(jObjResp.getString("authenticationToken"));
                }
                if (!jObjResp.isNull("p2pSessionTimeOut")) {
                    setP2pSessionTimeOut(jObjResp.getInt("p2pSessionTimeOut"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
        // Only a success code of 0 stamps the time; any other result keeps the previous stamp.
        if (result == 0) {
            creationTime = System.currentTimeMillis();
        }
    }

    public String getP2pUid() {
        return p2pUid;
    }

    public void setP2pUid(String p2pUid) {
        this.p2pUid = p2pUid;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public int getP2pSessionTimeOut() {
        return p2pSessionTimeOut;
    }

    public void setP2pSessionTimeOut(int p2pSessionTimeOut) {
        this.p2pSessionTimeOut = p2pSessionTimeOut;
    }

    public boolean isError() {
        // Status must be exactly 200 and result exactly 0. A reply without a status leaves it at
        // 0, so that reply counts as an error.
        return result != 0 || status != 200;
    }

    @Override
    public String toString() {
        return "NewP2PCameraSession{" +
                "status=" + status +
                ", result=" + result +
                ", p2pUid='" + p2pUid + '\'' +
                ", authenticationToken='" + authenticationToken + '\'' +
                ", p2pSessionTimeOut=" + p2pSessionTimeOut +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NewP2PCameraSession that = (NewP2PCameraSession) o;

        if (status != that.status) return false;
        if (result != that.result) return false;
        if (p2pSessionTimeOut != that.p2pSessionTimeOut) return false;
        if (p2pUid != null ? !p2pUid.equals(that.p2pUid) : that.p2pUid != null) return false;
        return authenticationToken != null ? authenticationToken.equals(that.authenticationToken) : that.authenticationToken == null;

    }

    @Override
    public int hashCode() {
        int result1 = status;
        result1 = 31 * result1 + result;
        result1 = 31 * result1 + (p2pUid != null ? p2pUid.hashCode() : 0);
        result1 = 31 * result1 + (authenticationToken != null ? authenticationToken.hashCode() : 0);
        result1 = 31 * result1 + p2pSessionTimeOut;
        return result1;
    }

    /**
     * Restarts the expiry clock without touching any other field.
     */
    public void updateCreateTime() {
        creationTime = System.currentTimeMillis();
    }

    /**
     * Example with a 300-second timeout: elapsed millis are truncated to whole seconds, so 279999
     * ms gives 279, and 279 >= 280 is false. 280000 ms gives 280 and reads as expired, so expiry
     * comes 20 seconds before the timeout. Any timeout of 20 or less reads as expired at once.
     */
    public boolean isExpired() {
        final long timeMillis = System.currentTimeMillis();
        final long timeout = (timeMillis - creationTime) / 1000;
        final int i = (int) timeout;
        final int i1 = getP2pSessionTimeOut();
        return i >= i1 - 20;
    }
}
