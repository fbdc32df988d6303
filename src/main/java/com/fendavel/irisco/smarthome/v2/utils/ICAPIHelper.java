/*
 * Wraps an authenticated ICAPI client for HA requests against the system's Elas URL. On first use
 * the client is created, authenticated with the stored user name and password, and cached per
 * helper instance. get and post both send the user's token type, token, session id and site id.
 * Each returns the response body, throws an IOException after logging when the response is an
 * error, or returns null when there is neither.
 */
package com.fendavel.irisco.smarthome.v2.utils;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;

import java.io.IOException;

public class ICAPIHelper {

	private static final String TAG = ICAPIHelper.class.getSimpleName();

	private ICAPI icapi;

	/**
	 * If authentication fails, the field is reset to null so the next call tries again, and this
	 * call throws IllegalStateException, which get and post pass on unchecked.
	 */
	public ICAPI getICAPI() {
		if (icapi == null) {
			final RGUser user = RGUser.getInstance();
			RGSystem.getInstance();

			icapi = new ICAPI();
			boolean authenticated = icapi.authenticate(
                    ConstantsRisco.getActivity(), user.getUserName(),
					user.getPassword());
			if (!authenticated) {
				icapi = null;
				throw new IllegalStateException("User is not authenticated");
			}
		}
		return icapi;
	}

	public byte[] get(String urlEnd) throws IOException {
		final RGSystem system = RGSystem.getInstance();
		final RGUser user = RGUser.getInstance();

		ResponseProtoBuf getResponse = getICAPI().haRequest(
				system.getElasURL(),
				user.getAuthorizationTokenType(user.getUserName()),
				user.getAuthorizationToken(user.getUserName()),
				user.getICAPISessionId(user.getUserName()),
				user.getICAPISiteId(user.getUserName()), "GET", urlEnd, null);

		// A body is returned even if the error flag is also set; the error branch runs only when
		// there is no body.
		if (getResponse.getResponse() != null) {
			return getResponse.getResponse();
		} else if (getResponse.isError()) {
			String error = String.format(
					"Error when getting %s from ICAPI with code %d (%s)",
					urlEnd, getResponse.getStatusCode(),
					getResponse.getErrorResponse());
			LogDebug.e(TAG, error);
			throw new IOException(error);
		} else {
			// With neither a body nor an error the result is null, which callers must handle.
			return null;
		}

	}

	@SuppressWarnings("unused")
	public byte[] post(String urlEnd, byte[] body) throws IOException {
		final RGSystem system = RGSystem.getInstance();
		final RGUser user = RGUser.getInstance();

		ResponseProtoBuf getResponse = getICAPI().haRequest(
				system.getElasURL(),
				user.getAuthorizationTokenType(user.getUserName()),
				user.getAuthorizationToken(user.getUserName()),
				user.getICAPISessionId(user.getUserName()),
				user.getICAPISiteId(user.getUserName()), "POST", urlEnd, body);

		if (getResponse.getResponse() != null) {
			return getResponse.getResponse();
		} else if (getResponse.isError()) {
			String error = String.format(
					"Error when getting %s from ICAPI with code %d (%s)",
					urlEnd, getResponse.getStatusCode(),
					getResponse.getErrorResponse());
			LogDebug.e(TAG, error);
			throw new IOException(error);
		} else {
			return null;
		}

	}

	/**
	 * Serializes the device and posts it to /device/function. The response body is dropped, and
	 * failures surface as IOException.
	 */
	public void postFunctionCall(RiscoProtoBuffer.Device device) throws IOException {
		post("/device/function", device.toByteArray());
	}
}
