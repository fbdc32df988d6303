/*
 * Tracks an end user's billing: a numeric state with entry and end times kept as strings, read
 * from JSON by the second constructor, plus a list of sites set separately. isUserHaveToPay scans
 * those sites' basic-access subscription states, and next90Days is a date helper.
 */
package com.fendavel.irisco.cloud.model;

import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.utils.LogDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EndUserBillingContext {
	/**
	 * Log tag used when the JSON constructor reports a parse failure.
	 */
	private String TAG = "EndUserBillingContext";
	private int state;
	private String stateEnteredAt;
	private String stateEndsAt;
	private ArrayList<Site> sites;
	
	public EndUserBillingContext() {
		super();
		this.state = 0;
	}
	
	/**
	 * A JSONException is logged through LogDebug.i, and fields after the failing key keep their
	 * defaults. Sites are not read here, so setSites must be called before isUserHaveToPay.
	 */
	public EndUserBillingContext(JSONObject jsonObject) {
		super();
		try { 
		if (!jsonObject.isNull("state")) {
			setState(jsonObject.getInt("state"));
		}
		if (!jsonObject.isNull("stateEnteredAt"))
		setStateEnteredAt(jsonObject.getString("stateEnteredAt"));

		if (!jsonObject.isNull("stateEndsAt"))
			setStateEndsAt(jsonObject.getString("stateEndsAt"));

		} catch (JSONException e) {
		LogDebug.i(TAG, "JSONException "+e);
		}
	}
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStateEnteredAt() {
		return stateEnteredAt;
	}

	public void setStateEnteredAt(String stateEnteredAt) {
		this.stateEnteredAt = stateEnteredAt;
	}	
	
	public String getStateEndsAt() {
		return stateEndsAt;
	}

	/**
	 * Adds 90 calendar days using Calendar, so month lengths are respected: 1 January of a
	 * non-leap year gives 1 April (31 + 28 + 31 = 90). A null date makes setTime throw, which is
	 * caught, and null is returned.
	 */
	public Date next90Days(Date date){
		try{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, 90);
		return c.getTime();
		}catch( Exception e){}
		return null;
	}
	
	public void setStateEndsAt(String stateEndsAt) {
		this.stateEndsAt = stateEndsAt;
	}
	
    /**
     * Returns true at the first site whose basic-access state is outside the three allowed states.
     * Sites without billing details or basic access are skipped, and a null sites list gives
     * false.
     */
    public boolean isUserHaveToPay(){
    	
    	if(sites != null){//if user have a site
    		for(Site site:sites){
    			SiteBillingDetails sBD = site.getSiteBillingDetails();
	    		if(sBD != null){
		    		if(sBD.getBasicAccess() != null){
			    		BasicAccess bA = sBD.getBasicAccess();
			    		if(bA != null){
				    		if(
				    				bA.getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey() &&
				    				bA.getSiteSubscriptionState() != SubscriptionState.Active.getKey() &&
				    				bA.getSiteSubscriptionState() != SubscriptionState.OwnerHasToPay.getKey()
				    				){
				    			return true;
				    		}
			    		}
		    		}
	    		}
    		}
    	}
    	
    	return false;// return false if all sites are in states: NotRequired,Active,OwnerHasToPay
    }

	public void setSites(ArrayList<Site> sites) {
		this.sites = sites;
	}

}
