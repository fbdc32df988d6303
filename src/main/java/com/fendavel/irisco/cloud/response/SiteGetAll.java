/*
 * Parses the reply that lists a user's sites: the top-level result fields and login-attempt
 * counters, then, under "response", a billing context and an array of Site objects.
 * RiscoPay.appSupportBilling() decides whether the billing context is read from the JSON or
 * replaced by an empty one. A JSONException ends parsing early, and whatever was set before it is
 * kept.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site Get All
 *
 */
public class SiteGetAll {

    /**
     * Null until fromJson sets it, and it stays null when billing is supported but the response
     * carries no "endUserBillingContext".
     */
    private EndUserBillingContext endUserBillingContext;
	private ResponseState responseState;
    private int currentLoginAttempt;
    private int maxLoginAttempts;
    private ArrayList<Site> arraySites;

    public EndUserBillingContext getEndUserBillingContext() {
        return endUserBillingContext;
    }

    public void setEndUserBillingContext(EndUserBillingContext endUserBillingContext) {
        this.endUserBillingContext = endUserBillingContext;
    }

    public SiteGetAll() {
        this.responseState = new ResponseState();
    }

	/**
	 * Does not run the no-argument constructor, but fromJson creates responseState first, so
	 * setResult still has an object to update.
	 */
	public SiteGetAll(JSONObject siteGetAll ) {
		fromJson(siteGetAll);
	}

	public void fromJson(JSONObject siteGetAll) {
		try {
			this.responseState = new ResponseState();
			this.responseState.fromJson(siteGetAll);

            // The login-attempt counters come from the top level, not from "response", and stay 0
            // when absent.
            if(!siteGetAll.isNull("currentLoginAttempt")) {
                this.currentLoginAttempt = siteGetAll.getInt("currentLoginAttempt");
            }

            if(!siteGetAll.isNull("maxLoginAttempts")) {
                this.maxLoginAttempts = siteGetAll.getInt("maxLoginAttempts");
            }

            if(!siteGetAll.isNull("response")) {
                JSONObject siteGetAllResponse = siteGetAll.getJSONObject("response");

                // When billing is not supported, any context in the JSON is ignored and an empty
                // EndUserBillingContext is stored instead.
                if (RiscoPay.appSupportBilling()){
                    if(!siteGetAllResponse.isNull("endUserBillingContext")) {
                        JSONObject endUserBillingContextJson = siteGetAllResponse.getJSONObject("endUserBillingContext");
                        setEndUserBillingContext(new EndUserBillingContext(endUserBillingContextJson));
                    }
                } else {
                    setEndUserBillingContext(new EndUserBillingContext());
                }

                if(!siteGetAllResponse.isNull("sites")) {
                    JSONArray sitesJson = siteGetAllResponse.getJSONArray("sites");
                    int s = sitesJson.length();
                    // Each parse replaces the list with a new one; if a site entry throws
                    // mid-loop, the list keeps the sites added before it.
                    arraySites = new ArrayList<>();
                    for (int i = 0; i < s; i++) {
                        JSONObject siteJson = sitesJson.getJSONObject(i);
                        Site site = new Site(siteJson);
                        arraySites.add(site);
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Response State
	 * @return response state
	 */
	public ResponseState getResponseState() {
		return responseState;
	}

	/**
	 * Set response state
	 * @param result result
	 */
	public void setResult(int result) {
		responseState.setResult(result);
	}

    public int getCurrentLoginAttempt() {
        return currentLoginAttempt;
    }

    public int getMaxLoginAttempts() {
        return maxLoginAttempts;
    }

    /**
     * Returns null when no "sites" array was parsed and setSites was never called.
     */
    public ArrayList<Site> getSites() {
        return arraySites;
    }

    public void setSites(ArrayList<Site> arraySites) {
        this.arraySites = arraySites;
    }


    @Override
    public String toString() {
        return "SiteGetAll{" +
                "responseState=" + responseState +
                ", currentLoginAttempt=" + currentLoginAttempt +
                ", maxLoginAttempts=" + maxLoginAttempts +
                ", arraySites=" + arraySites +
                '}';
    }
}
