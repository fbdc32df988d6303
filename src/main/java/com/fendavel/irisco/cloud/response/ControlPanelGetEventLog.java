/*
 * Parses one event log reply. fromJson fills a fresh ResponseState from the envelope, then reads
 * the count and turns each entry of the events array into a ControlPanelEvent, in reply order.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the panel event log: "response.totalCount" (all events newer than the asked date)
 * and "response.controlPanelEventsList", newest first.
 */
public class ControlPanelGetEventLog {
    private ResponseState responseState = new ResponseState();
    private int totalCount;
    private ArrayList<ControlPanelEvent> controlPanelEventsList;

    public void fromJson(JSONObject jsonObject) {
        try {
            // Because fromJson swaps in a new ResponseState, a setResult call made before parsing
            // is lost; call it afterwards to override the parsed result.
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("totalCount")) {
                    totalCount = jObjResp.getInt("totalCount");
                }
                // A missing list leaves the earlier list (null on a new object); totalCount
                // likewise keeps its old value when its key is absent.
                if (!jObjResp.isNull("controlPanelEventsList")) {
                    controlPanelEventsList = new ArrayList<>();
                    JSONArray array = jObjResp.getJSONArray("controlPanelEventsList");
                    // If an entry is not a JSON object, the exception ends the loop and the list
                    // keeps the events parsed before it, for example 3 of 5 when the fourth is
                    // bad.
                    for (int i = 0; i < array.length(); i++) {
                        ControlPanelEvent event = new ControlPanelEvent();
                        event.fromJson(array.getJSONObject(i));
                        controlPanelEventsList.add(event);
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
        responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Null until a reply with the list has been parsed.
     */
    public ArrayList<ControlPanelEvent> getControlPanelEventsList() {
        return controlPanelEventsList;
    }

    @Override
    public String toString() {
        return "ControlPanelGetEventLog{" +
                "responseState=" + responseState +
                ", totalCount=" + totalCount +
                ", controlPanelEventsList=" + controlPanelEventsList +
                '}';
    }
}
