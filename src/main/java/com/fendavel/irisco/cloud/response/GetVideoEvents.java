/*
 * Parses a page of video events. The "response" object carries totalCount and a "videoEvents"
 * array, and each element becomes a VideoEvent in array order, while ResponseState reads the
 * top-level object. totalCount is taken as sent and is not checked against the list length.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.VideoEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoEvents {
    private ResponseState responseState = new ResponseState();
    private int totalCount;
    /**
     * Null until a reply containing "videoEvents" is parsed, so callers must handle null as well
     * as an empty list.
     */
    private ArrayList<VideoEvent> videoEvents;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("totalCount")) {
                    setTotalCount(jObjResp.getInt("totalCount"));
                }
                if (!jObjResp.isNull("videoEvents")) {
                    // The field is replaced before the array is read. The local of the same name
                    // shadows it, which is why the adds go through this.videoEvents. If an element
                    // fails, the events before it stay in the new list.
                    this.videoEvents = new ArrayList<>();
                    JSONArray videoEvents = jObjResp.getJSONArray("videoEvents");
                    final int length = videoEvents.length();
                    for (int i = 0; i < length; i++) {
                        final JSONObject videoEventObject = videoEvents.getJSONObject(i);
                        final VideoEvent videoEvent = new VideoEvent();
                        videoEvent.fromJson(videoEventObject);
                        this.videoEvents.add(videoEvent);
                    }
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
        this.responseState.setResult(result);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ArrayList<VideoEvent> getVideoEvents() {
        return videoEvents;
    }

    public void setVideoEvents(ArrayList<VideoEvent> videoEvents) {
        this.videoEvents = videoEvents;
    }

    @Override
    public String toString() {
        return "GetVideoEvents{" +
                "responseState=" + responseState +
                ", totalCount=" + totalCount +
                ", videoEvents=" + videoEvents +
                '}';
    }
}
