/*
 * Parses a reply carrying one video event. The top-level object goes to ResponseState, and the
 * "response" object goes whole to VideoEvent.fromJson with no checks here.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.VideoEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoEventByUID {
    private ResponseState responseState = new ResponseState();
    /**
     * Null while no reply with a non-null "response" has been parsed. Each parse that has one
     * builds a new VideoEvent instead of updating the old one.
     */
    private VideoEvent videoEvent;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                videoEvent = new VideoEvent();
                videoEvent.fromJson(jObjResp);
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
        this.responseState.setResult(result);
    }

    /**
     * The text comes from the ResponseState built by the latest fromJson.
     */
    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public VideoEvent getVideoEvent() {
        return videoEvent;
    }

    public void setVideoEvent(VideoEvent videoEvent) {
        this.videoEvent = videoEvent;
    }

    @Override
    public String toString() {
        return "GetVideoEventByUID{" +
                "responseState=" + responseState +
                ", videoEvent=" + videoEvent +
                '}';
    }
}
