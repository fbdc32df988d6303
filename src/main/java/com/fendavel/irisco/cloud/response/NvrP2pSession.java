/*
 * Parses a cloud reply that sets up a peer-to-peer session with a video recorder. fromJson fills a
 * fresh ResponseState, then copies the top-level status and result into this object's own fields,
 * then reads the channels, uid, token, timeout and channel number from the nested "response"
 * object. A creation timestamp is taken when a uid arrives or a result of 0 is set, and updateTime
 * can refresh it later. isExpired measures elapsed seconds from that timestamp against the timeout
 * less a 20 second margin. isError reads this object's own result and status, not the copies held
 * in responseState.
 */
package com.fendavel.irisco.cloud.response;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NvrP2pSession {


    private ResponseState responseState = new ResponseState();
    private int[] channels;
    private String p2pUid;
    private int status;
    private int result;
    private int p2pSessionTimeOut;
    /**
     * Stays -1 until a reply carries "channelNo"; a later reply without the key leaves the earlier
     * value in place.
     */
    private int channelNo = -1;
    private String authenticationToken;

    /**
     * Epoch milliseconds, 0 until stamped; with 0 the elapsed time in isExpired is huge, so an
     * unstamped session reports expired.
     */
    private long creationTime;

    public void fromJson(JSONObject response) {

        try {
            responseState = new ResponseState();
            responseState.fromJson(response);

            // When "status" is absent the previous value is kept, so isError still sees 0 (and
            // reports an error) on a fresh object.
            if (!response.isNull("status")) {
                setStatus(response.getInt("status"));
            }

            if (!response.isNull("result")) {
                setResult(response.getInt("result"));
            } else {
                // Assigned directly rather than through setResult, so a missing result does not
                // stamp creationTime.
                result = 0;
            }

            if (!response.isNull("response")) {
                JSONObject nvrP2pSession = response.getJSONObject("response");

                if (!nvrP2pSession.isNull("channels")) {
                    JSONArray channelsJsonArray = nvrP2pSession.getJSONArray("channels");

                    int channelsLength = channelsJsonArray.length();

                    // The array is replaced with one sized exactly to the reply; if "channels" is
                    // absent, any earlier array is kept.
                    channels = new int[channelsLength];

                    for (int i = 0; i < channelsLength; i++) {

                        channels[i] = channelsJsonArray.getInt(i);
                    }
                }

                if (!nvrP2pSession.isNull("p2pUid")) {
                    p2pUid = nvrP2pSession.getString("p2pUid");

                    if (p2pUid != null) {
                        // A new uid means a new session, so the expiry clock restarts here.
                        creationTime = System.currentTimeMillis();
                    }
                }


                if (!nvrP2pSession.isNull("authenticationToken")) {
                    authenticationToken = nvrP2pSession.getString("authenticationToken");
                }

                if (!nvrP2pSession.isNull("p2pSessionTimeOut")) {
                    p2pSessionTimeOut = nvrP2pSession.getInt("p2pSessionTimeOut");
                }

                if (!nvrP2pSession.isNull("channelNo")) {

                    channelNo = nvrP2pSession.getInt("channelNo");
                }
            }
        } catch (JSONException e) {
            // A field of the wrong type aborts parsing at that point; fields read before it keep
            // their new values and later ones keep their old values.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public void setResponseState(ResponseState responseState) {
        this.responseState = responseState;
    }

    public String getP2pUid() {
        return p2pUid;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public int getP2pSessionTimeOut() {
        return p2pSessionTimeOut;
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
        // Result 0 counts as success and restarts the expiry clock, the same as receiving a uid.
        if (this.result == 0) {
            creationTime = System.currentTimeMillis();
        }
    }


    @Override
    public String toString() {
        return "NvrP2pSession{" +
                "responseState=" + responseState +
                ", channels=" + Arrays.toString(channels) +
                ", p2pUid='" + p2pUid + '\'' +
                ", authenticationToken='" + authenticationToken + '\'' +
                ", p2pSessionTimeOut=" + p2pSessionTimeOut +
                ", channelNo=" + channelNo +
                '}';
    }

    public void updateTime() {
        creationTime = System.currentTimeMillis();
    }

    public boolean isExpired() {

        // Integer division truncates, so 2999 ms counts as 2 seconds.
        long sessionDuration = (System.currentTimeMillis() - creationTime) / 1000;

        // The 20 second margin retires the session early: with a timeout of 300, the session
        // reports expired once 280 seconds have passed. A timeout of 0 (key never received) gives
        // a threshold of -20, so the session is always expired.
        return ((sessionDuration) >= (getP2pSessionTimeOut() - 20));
    }

    public boolean isError() {

        // Either check alone marks an error: result 0 with status 500 is an error, and so is
        // result 3 with status 200; only result 0 with status 200 passes.
        if (this.result != 0) {
            return true;
        }
        if (this.status != 200) {
            return true;
        }
        return false;
    }

}
