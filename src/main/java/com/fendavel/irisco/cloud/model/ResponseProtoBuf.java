package com.fendavel.irisco.cloud.model;

import java.nio.charset.StandardCharsets;

/**
 * Reply of a smart home protobuf request: the HTTP status code, the body bytes of a 2xx reply,
 * the error text of any other reply, and an error flag set by ICAPI.
 */
public class ResponseProtoBuf {

	private int statusCode;
	private byte[] response;
	private String errorResponse;
	private boolean error;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Null when the reply was not 2xx or the request failed.
	 */
	public byte[] getResponse() {
		return response;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}

	/**
	 * The body as UTF-8 text; "" when there is none.
	 */
	public String getResponseString() {
		return response == null ? "" : new String(response, StandardCharsets.UTF_8);
	}

	public String getErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(String errorResponse) {
		this.errorResponse = errorResponse;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "ResponseProtoBuf{" +
				"statusCode=" + statusCode +
				", response=" + (response == null ? "null" : response.length + " bytes") +
				", errorResponse='" + errorResponse + '\'' +
				", error=" + error +
				'}';
	}
}
