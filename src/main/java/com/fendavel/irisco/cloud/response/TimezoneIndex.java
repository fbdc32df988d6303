/*
 * Parses a time zone index reply. fromJson fills a fresh ResponseState from the envelope, stores
 * the total row count, and builds one Timezone per entry of the rows array, in reply order.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Timezone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the time zone index, in the same shape as CountryIndex: "response.totalRows" and
 * "response.rows".
 */
public class TimezoneIndex {
    private ResponseState responseState = new ResponseState();
    /**
     * Copied as sent. It keeps its earlier value (0 on a new object) when the key is absent, and
     * need not equal the number of timezones parsed from this page.
     */
    private int totalRows;
    /**
     * Never null: it starts empty and is replaced only by a new list.
     */
    private ArrayList<Timezone> timezones = new ArrayList<>();

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("totalRows")) {
                    totalRows = jObjResp.getInt("totalRows");
                }
                if (!jObjResp.isNull("rows")) {
                    timezones = new ArrayList<>();
                    JSONArray rows = jObjResp.getJSONArray("rows");
                    // A non-object row throws and ends parsing, leaving the timezones built before
                    // it; the exception is only printed.
                    for (int i = 0; i < rows.length(); i++) {
                        Timezone timezone = new Timezone();
                        timezone.fromJson(rows.getJSONObject(i));
                        timezones.add(timezone);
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

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getTotalRows() {
        return totalRows;
    }

    public ArrayList<Timezone> getTimezones() {
        return timezones;
    }

    @Override
    public String toString() {
        return "TimezoneIndex{" +
                "responseState=" + responseState +
                ", totalRows=" + totalRows +
                ", timezones=" + timezones +
                '}';
    }
}
