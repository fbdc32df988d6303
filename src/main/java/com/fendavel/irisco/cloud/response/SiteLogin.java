/*
 * Parses the reply to a site login: the result and status, then from "response" a session id, an
 * expiry string and optional billing details. The billing details object is created up front so
 * its getter returns an object even when the reply has none, and a parsed "siteBillingDetails"
 * replaces it.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site Login
 *
 */
public class SiteLogin {

    /**
     * Starts as an empty SiteBillingDetails holding an empty BasicAccess, and is kept as is when
     * the response has no billing key.
     */
    private SiteBillingDetails siteBillingDetails = new SiteBillingDetails();

    public SiteBillingDetails getSiteBillingDetails() {
        return siteBillingDetails;
    }

    public void setSiteBillingDetails(SiteBillingDetails siteBillingDetails) {
        this.siteBillingDetails = siteBillingDetails;
    }

    private ResponseState responseState;
	private String sessionId;
	private String expiresAt;

	public SiteLogin() {
		responseState = new ResponseState();
	}

	/**
	 * A JSONException stops parsing at the failing key, while responseState and values parsed
	 * before it stay set; missing keys leave the earlier session id and expiry unchanged.
	 */
	public void fromJson(JSONObject siteLogin) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(siteLogin);

			if(!siteLogin.isNull("response")) {
				JSONObject response = siteLogin.getJSONObject("response");

				if (!response.isNull("sessionId")) {
					this.setSessionId(response.getString("sessionId"));
				}

				// The expiry is stored as the raw string from the server, with no date parsing.
				if (!response.isNull("expiresAt")) {
					this.setExpiresAt(response.getString("expiresAt").toString());
				}

				if (!response.isNull("siteBillingDetails")) {
					this.siteBillingDetails = new SiteBillingDetails(response.getJSONObject("siteBillingDetails"));
					this.setSiteBillingDetails(siteBillingDetails);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Response state - represents result which relates to HTTP/JSon errors (404,403...etc)
	 * @return responseState
	 */
	public ResponseState getResponseState() {
		return responseState;
	}


	public int getResult() {
		return responseState.getResult();
	}

	/**
	 * Set response state
	 * @param result result
	 */
	public void setResult(int result) {
		responseState.setResult(result);
	}

	public String getErrorText() {
		return responseState.getErrorText();
	}

	public int getStatus() {
		return responseState.getStatus();
	}

	/**
	 * Session id
	 * @return session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	/**
	 * Session expiry time
	 * @return Expires at
	 */
	public String getExpiresAt() {
		return expiresAt;
	}

	/**
	 * Set Session Expiry
	 * @param expiresAt
	 */
	public void setExpiresAt(String expiresAt) {
		this.expiresAt = expiresAt;
	}

	@Override
	public String toString() {
		return "SiteLogin{" +
				"responseState=" + responseState +
				", sessionId='" + sessionId + '\'' +
				", expiresAt='" + expiresAt + '\'' +
				", siteBillingDetails=" + siteBillingDetails +
				'}';
	}
}
