/*
 * Parses a reply whose "response" is an array of sites. After ResponseState reads the top-level
 * object, each element becomes a Site through Site.fromJson, in array order.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllForUnverifiedUser {
    private ResponseState responseState = new ResponseState();
    /**
     * Null until a non-null "response" is parsed, so a reply without one gives null, not an empty
     * list.
     */
    private ArrayList<Site> sites;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);
            if (!jsonObject.isNull("response")) {
                // The list is created before getJSONArray runs. A "response" that is an object
                // rather than an array throws there and leaves sites as an empty list, not null.
                sites = new ArrayList<>();

                JSONArray jsonArray = jsonObject.getJSONArray("response");
                final int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Site site = new Site();
                    site.fromJson(object);
                    sites.add(site);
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

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public ArrayList<Site> getSites() {
        return sites;
    }

    public void setSites(ArrayList<Site> sites) {
        this.sites = sites;
    }

    @Override
    public String toString() {
        return "GetAllForUnverifiedUser{" +
                "responseState=" + responseState +
                ", sites=" + sites +
                '}';
    }
}
