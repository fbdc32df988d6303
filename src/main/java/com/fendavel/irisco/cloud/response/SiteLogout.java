/*
 * Parses the logout reply into a result state and the top-level "response" value read as a string.
 * A missing or null "response" is skipped and keeps its earlier value, and a JSONException is
 * printed and swallowed.
 */
package com.fendavel.irisco.cloud.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site Logout
 *
 */
public class SiteLogout {

	private ResponseState responseState;
	private String response;

	public SiteLogout() {
		responseState = new ResponseState();
	}

	public void fromJson(JSONObject siteLogout) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(siteLogout);

			if (!siteLogout.isNull("response")) {
				this.response = siteLogout.getString("response");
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

	/**
	 * Set response state
	 * @param result result
	 */
	public void setResult(int result) {
		// Updates the responseState made in the constructor or replaced by fromJson.
		responseState.setResult(result);
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}


	@Override
	public String toString() {
		return "SiteLogout{" +
				"responseState=" + responseState +
				", response='" + response + '\'' +
				'}';
	}
}
