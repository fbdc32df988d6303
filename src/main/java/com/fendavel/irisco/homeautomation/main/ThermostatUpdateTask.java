/*
 * Sends a thermostat setpoint to the server and reports the outcome in dialogs. run authenticates
 * the stored user, then posts the serialized device array to the device endpoint with the user's
 * token, session and site. Once the fragment and activity can still take a result, it shows an
 * error dialog, or, on an empty response body, updates the local device data and shows a
 * confirmation with the wake-up interval. The fragment is held only through a weak reference,
 * checked before authenticating and again after the request.
 */
package com.fendavel.irisco.homeautomation.main;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;

import java.lang.ref.WeakReference;

class ThermostatUpdateTask implements Runnable {
	final ThermostatSeekArcListener listener;
	final WeakReference weakThermostat;
	final RiscoProtoBuffer.DeviceArray newDeviceArray;

	ThermostatUpdateTask(final ThermostatSeekArcListener listener, WeakReference thermostatRef, RiscoProtoBuffer.DeviceArray newDeviceArray) {
		this.listener = listener;
		this.weakThermostat =thermostatRef;
		this.newDeviceArray =newDeviceArray;
	}

	@Override
	public void run() {
		ThermostatFragment fragment =(ThermostatFragment) this.weakThermostat.get();
		if (null == fragment) {
			return;
		}
		//authenticate with the IC
		RGUser user = RGUser.getInstance();
		RGSystem system = RGSystem.getInstance();
		ICAPI api = new ICAPI();
		// A failed authentication closes the loading dialog; authenticate shows any error itself.
		if (!api.authenticate(fragment.getActivity(), user.getUserName(), user.getPassword())) {
			DialogManager.getInstance().dismissDialogLoading();
			return;
		}
		//send data to IC
		String url = system.getElasURL();
		String authorizationTokenType = user.getAuthorizationTokenType(user.getUserName());
		String authorizationToken = user.getAuthorizationToken(user.getUserName());
		String cookie = user.getICAPISessionId(user.getUserName());
		String siteId = user.getICAPISiteId(user.getUserName());
		ResponseProtoBuf response =  api.haRequest(url, authorizationTokenType, authorizationToken, cookie, siteId, "POST", "device/", newDeviceArray.toByteArray());

		// The request can outlast the screen, so when the fragment or activity can no longer take
		// the response, the task returns without any dialog call.
		if (!ICAPI.canReturnResponseToFragment((Fragment) weakThermostat.get()) || !ICAPI.canReturnResponseToActivity())
			return;

		// A null response that is not flagged as an error ends the task with no dialog call.
		if (response.getResponse() == null) {
			if (!response.isError()) {
				return;
			}
			String message = response.getErrorResponse();
			LogDebug.i("ThermostatFragment", "seekArcThermostat, runnable onErrorResponse, message=" + message);
			DialogManager.getInstance().dismissDialog();
			// A missing error text falls back to the general error string.
			if (null == message) {
				message = fragment.getString(R.string.general_error);
			}
			//show error dialog with message content
			DialogManager.getInstance().showErrorDialog(fragment.getActivity(), message, fragment.getString(R.string.connection_error));
			return;
		}
		LogDebug.i("ThermostatFragment", "seekArcThermostat, runnable onResponse, response=" + response);
		//response was received
		DialogManager.getInstance().dismissDialog();

		// An empty response body is taken as accepted, and the sent array is passed to
		// HAManager.updateData before the confirmation is built.
		if (response.getResponseString().equals("")) {
			RGSystem.getInstance().getHaManager().updateData(newDeviceArray);
			RiscoProtoBuffer.Function f = RGSystem.getInstance().getHaManager().getFunction(listener.thermostat.device, "WAKE_UP");
			// A device with no WAKE_UP function or property ends the update with no success
			// dialog.
			if (f == null) {
				return;
			}
			RiscoProtoBuffer.Property wakeUpProp = RGSystem.getInstance().getHaManager().getProperty(f, 1);
			if (wakeUpProp == null) {
				return;
			}
			// The cast happens before the integer division, so a value of 3599 gives 3599 / 60 =
			// 59, not 60.
			int batteryIntervalMinutes = (int)wakeUpProp.getValueFloat() / 60;
			String message = fragment.getString(R.string.battery_device_set_confirmation_message_android,
					batteryIntervalMinutes);

			DialogManager.getInstance().showSuccessDialog(fragment.getActivity(), message, fragment.getString(R.string.success));
		}
		else {
			String lockFailMsg = fragment.getString(R.string.restricted_operation);
			String lockFailTitile = fragment.getString(R.string.general_error);
			DialogManager.getInstance().showErrorDialog(fragment.getActivity(), lockFailMsg, lockFailTitile);
		}
	}
}
