/*
 * Parses a single-country reply. The top-level object feeds ResponseState, and the whole
 * "response" object goes to Country.fromJson with no field checks here.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Country;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryResponse {
    private ResponseState responseState = new ResponseState();
    private Country country;

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");

                // country stays null when "response" is absent or JSON null, so callers check it
                // before use. A non-object "response" throws and is only printed.
                country = new Country();
                country.fromJson(jObjResp);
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

    public Country getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "CountryResponse{" +
                "responseState=" + responseState +
                ", country=" + country +
                '}';
    }
}
