/*
 * Parses a follower reply whose "response" may be either a JSON array or a single object. An array
 * fills arrayFollowers with one Follower per element, in order; an object fills response. Only one
 * branch runs per parse, so on a fresh instance one of the two getters returns null. ResponseState
 * reads the top-level object before either branch.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Follower;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerResponse {
    private ResponseState responseState = new ResponseState();
    private Follower response;
    private ArrayList<Follower> arrayFollowers;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            // optJSONArray yields null for a missing key, JSON null or a non-array value. The
            // array test therefore comes first, and an object falls through to the second branch.
            // Any other value, such as a string, leaves both fields untouched.
            if (jsonObject.optJSONArray("response") != null) {
                // A new list per array reply. The single-object field is not cleared, so a reused
                // instance can hold both.
                arrayFollowers = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                final int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Follower follower = new Follower();
                    follower.fromJson(object);
                    arrayFollowers.add(follower);
                }
            } else if (jsonObject.optJSONObject("response") != null) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                jsonObject.optJSONArray("");
                response = new Follower();
                response.fromJson(jObjResp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public Follower getResponse() {
        return response;
    }

    public void setResponse(Follower response) {
        this.response = response;
    }

    public ArrayList<Follower> getArrayFollowers() {
        return arrayFollowers;
    }

    public void setArrayFollowers(ArrayList<Follower> arrayFollowers) {
        this.arrayFollowers = arrayFollowers;
    }

    @Override
    public String toString() {
        return "FollowerResponse{" +
                "responseState=" + responseState +
                ", response=" + response +
                ", arrayFollowers=" + arrayFollowers +
                '}';
    }
}
