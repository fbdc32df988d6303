/*
 * Turns touches on the thermostat arc into a setpoint change. When a touch starts, the current
 * temperature is saved. Each progress change recomputes the displayed temperature, and a release
 * that ends on a different degree shows a loading dialog and queues a send. The listener reads and
 * writes the fragment's fields directly (temperature, mTemperatureOnStartTrackingTouch, runnable)
 * and hands the server call to ThermostatUpdateTask.
 */
package com.fendavel.irisco.homeautomation.main;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.SeekArc;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;

import java.lang.ref.WeakReference;

class ThermostatSeekArcListener implements SeekArc.OnSeekArcChangeListener {
	final ThermostatFragment thermostat;
	final WeakReference weakThermostat;

	ThermostatSeekArcListener(ThermostatFragment thermostat, WeakReference weakThermostat) {
		this.thermostat = thermostat;
		this.weakThermostat = weakThermostat;
	}

	@Override
	public void onStopTrackingTouch(SeekArc seekArc) {
		LogDebug.i("ThermostatFragment", "seekArcThermostat, onStopTrackingTouch, progress=" + seekArc.getProgress());

		// Comparing with the value saved in onStartTrackingTouch skips the dialog and the request
		// when a drag ends on the degree it started from.
		if (this.thermostat.mTemperatureOnStartTrackingTouch == this.thermostat.temperature) {
			// Didn't change anything, no work to do on server
			return;
		}

		// The loading dialog opened here is closed later by ThermostatUpdateTask, when
		// authentication fails or a response or error arrives.
		DialogManager.getInstance().showLoadingDialog(this.thermostat.getActivity(), this.thermostat.getString(R.string.updating));

		// Post the runnable to server
		this.thermostat.seekArcThermostat.removeCallbacks(this.thermostat.runnable);
		// Any earlier runnable still queued on the arc is removed first, so repeated releases
		// leave one pending send. The device array is built inside the runnable, so it carries the
		// temperature current when the runnable runs. It stops if the weak reference has been
		// cleared.
		this.thermostat.runnable = () -> {
			if (weakThermostat.get() == null) {
				return;
			}
			final RiscoProtoBuffer.DeviceArray newDeviceArray = RGSystem.getInstance().getHaManager().buildDeviceArray(1, this.thermostat.temperature, "THERMOSTAT_SETPOINT",
					this.thermostat.device.getUid(), this.thermostat.device.getStatus());
			ICAPI.execute(new ThermostatUpdateTask(this, weakThermostat,newDeviceArray));
		};

		this.thermostat.seekArcThermostat.postDelayed(this.thermostat.runnable, 0);
	}

	@Override
	public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
		LogDebug.i("ThermostatFragment", "seekArcThermostat, onProgressChanged, progress=" + progress + ", fromUser=" + fromUser);

		// With minTemp 14 and step 1, progress 8 gives 8 / 1 + 14 = 22. The field and the text
		// change only when the whole degree differs.
		int temp = this.thermostat.calcDegreeByProgreess(progress);
		if (this.thermostat.temperature != temp) {
			this.thermostat.temperature = this.thermostat.calcDegreeByProgreess(progress);
			this.thermostat.textViewTemperature.setText(String.valueOf(this.thermostat.temperature) + "\u00B0C");
			LogDebug.i("ThermostatFragment", "seekArcThermostat, onProgressChanged, temperature=" + this.thermostat.temperature);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekArc seekArc) {
		//Save the temperature in the start of tracking.
		this.thermostat.mTemperatureOnStartTrackingTouch = this.thermostat.temperature;
	}
}
