/*
 * Parses a country list reply. ResponseState takes the top-level object, and the "response" object
 * gives totalRows and a "rows" array. Each row becomes a Country through Country.fromJson, kept in
 * array order. totalRows is stored as sent, not counted from the rows, so it need not match the
 * list size.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryIndex {
    private ResponseState responseState = new ResponseState();
    private int totalRows;
    /**
     * Starts as an empty list, so getArrayCountries returns an empty list rather than null when no
     * rows were ever parsed.
     */
    private ArrayList<Country> arrayCountries = new ArrayList<>();

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("totalRows")) {
                    setTotalRows(jObjResp.getInt("totalRows"));
                }

                if (!jObjResp.isNull("rows")) {
                    JSONArray rows = jObjResp.getJSONArray("rows");

                    // A fresh list per parse replaces earlier rows instead of appending. If one
                    // row fails to parse, the countries before it stay in the list.
                    arrayCountries = new ArrayList<>();

                    for (int i = 0, size = rows.length(); i < size; i++) {
                        JSONObject country = rows.getJSONObject(i);

                        Country okCountry = new Country();
                        okCountry.fromJson(country);

                        arrayCountries.add(okCountry);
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

    public int getResult() {
        return responseState.getResult();
    }

    /**
     * Writes into the current ResponseState, which the next fromJson replaces, so a result set
     * before parsing is lost.
     */
    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public ArrayList<Country> getArrayCountries() {
        return arrayCountries;
    }

    public void setArrayCountries(ArrayList<Country> arrayCountries) {
        this.arrayCountries = arrayCountries;
    }

    @Override
    public String toString() {
        return "CountryIndex{" +
                "responseState=" + responseState +
                ", totalRows=" + totalRows +
                ", arrayCountries=" + arrayCountries +
                '}';
    }
}
