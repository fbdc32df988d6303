package com.fendavel.irisco.homeautomation.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.SeekArc;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Shows the setpoint arc, current temperature and battery for the device passed in the "DEVICE"
 * argument. It refreshes from the devices broadcast only while resumed.
 */
public class ThermostatFragment extends Fragment {
	// BEGIN MEMBERS
	private static final String TAG = "ThermostatFragment";

	private static final String DEGREE_SIGN = "\u00B0";
	private static final String CELZIOS = DEGREE_SIGN + "C";
	private static final String NOT_AVAILABLE = "N/A";

	/**
	 * These are the defaults kept when the setpoint property reports no usable bounds.
	 */
	private int minTemp = 14;
	private int maxTemp = 99;

	int temperature = 0; // Actual temperature for display
	int mTemperatureOnStartTrackingTouch = 0; // Temperature when start user touched the user arc
	/**
	 * This is the number of progress units per degree. The arc max is (maxTemp - minTemp) * step,
	 * e.g. 14..99 with step 1 gives 85.
	 */
	private int step = 1;

	RiscoProtoBuffer.Device device;

	private LinearLayout linearLayoutCurrentlyTemp;
	private TextView textViewCurrentlyTemp;
	private TextView textViewBattery;
	SeekArc seekArcThermostat;
	TextView textViewTemperature;
	// END MEMBERS

	// BEGIN BROADCAST RECEIVERS

	Runnable runnable;

	private boolean receiverRegistered = false;

	private BroadcastReceiver devicesHasChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogDebug.i(TAG, "devicesHasChangedReceiver, onReceive");

			// Updates the views on the UI thread. updateThermostat runs last and also resets
			// mTemperatureOnStartTrackingTouch, so a refresh never counts as a user change.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setCurrentlyTemp();
					setBattery();
					updateThermostat();
				}
			});
		}
	};
	// END BROADCAST RECEIVERS

	// BEGIN Fragment Lifecycle - Manage Fragment lifecycle
	// ##################################################################################

	/**
	 * Called when the fragment is first created.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
	}

	/**
	 * onCreateView - Called when fragment should create its view object hierarchy; let's do it.
	 * @param inflater
	 * @param container
	 * @param savedInstanceState Bundle
	 * @return Fragment's view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without devices there is nothing to show
		HAManager haManager2 = RGSystem.getInstance().getHaManager();
		// The empty layout leaves every view field null. onResume registers no receiver for it
		// so that none of the view setters run against it.
		if ((haManager2 == null) || (haManager2.getDevices() == null) || (haManager2.getDevices().size() == 0)) {
			return inflater.inflate(R.layout.empty_list_layout, container, false);
		}

		View v = inflater.inflate(R.layout.ha_thermostat_layout, container, false);

		linearLayoutCurrentlyTemp = (LinearLayout)v.findViewById(R.id.linearLayoutCurrentlyTemp);
		textViewCurrentlyTemp = (TextView)v.findViewById(R.id.textViewCurrentlyTemp);
		textViewBattery = (TextView)v.findViewById(R.id.textViewBattery);

		// Declarations - Thermostat
		seekArcThermostat = (SeekArc)v.findViewById(R.id.seekArcThermostat);
		textViewTemperature = (TextView)v.findViewById(R.id.textViewTemperature);

		// After a second, expose the arc radius as the content description
		seekArcThermostat.postDelayed(new Runnable() {

			@Override
			public void run() {
				String reportStr = String.valueOf(seekArcThermostat.getArcRadius());
				seekArcThermostat.setContentDescription(reportStr);
			}
		}, 1000);

		// Change gui
		DesignController dc = DesignController.getInstance(getActivity());
		if (dc != null) {
			dc.setTabViewBackgroundColor(linearLayoutCurrentlyTemp);
			dc.setTabViewBackgroundColor(v.findViewById(R.id.linearLayoutBattery));
		}

		// Must be read before the set* calls, since each one looks up its function by this device.
		device = getArguments().getParcelable("DEVICE");

		setCurrentlyTemp();

		setBattery();

		// Thermostat
		setThermostat();

		return v;
	}

	/**
	 * onResume - Called right before fragments activity runs
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Without devices, leave this screen
		HAManager haManager = RGSystem.getInstance().getHaManager();
		// onPause unregisters only what was registered here. Otherwise unregisterReceiver would be
		// called for a receiver never registered, which Android rejects with
		// IllegalArgumentException.
		if ((haManager == null) || (haManager.getDevices() == null) || (haManager.getDevices().size() == 0)) {
			// Pops the whole back stack, not only this fragment.
			getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return;
		}

		if (seekArcThermostat == null) {
			return;
		}

		// Register for receiving broadcast when getDevices update new Devices
		IntentFilter devicesHasChangedIntentFilter = new IntentFilter("risco.homeautomation.devices.broadcast");
		getActivity().registerReceiver(devicesHasChangedReceiver, devicesHasChangedIntentFilter);
		receiverRegistered = true;
	}

	/**
	 * onPause - Called right after fragments paused
	 *     If Fragment was in focus and onPause called, we end with no current focus.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// The receiver is unregistered only when onResume registered it
		if (!receiverRegistered) {
			return;
		}

		getActivity().unregisterReceiver(devicesHasChangedReceiver);
		receiverRegistered = false;
	}

	// ##################################################################################
	// END Fragment Lifecycle

	private void setThermostat() {
		RiscoProtoBuffer.Function f = RGSystem.getInstance().getHaManager().getFunction(device, "THERMOSTAT_SETPOINT");
		if (f == null) {
			setThermostatNA();
			return;
		}

		RiscoProtoBuffer.Property prop = RGSystem.getInstance().getHaManager().getProperty(f, 1);
		if (prop == null) {
			setThermostatNA();
			return;
		}

		// A reported min of -1 or lower keeps the default 14.
		if (prop.getValueMin() > -1) {
			minTemp = (int)prop.getValueMin();
		}

		// The max is compared with the reported min, not with minTemp, and is applied only when
		// strictly greater.
		if (prop.getValueMax() > prop.getValueMin()) {
			maxTemp = (int)prop.getValueMax();
		}

		seekArcThermostat.setMax((maxTemp - minTemp) * step);

		// Progress is the offset from minTemp, e.g. a setpoint of 21 with min 14 gives progress 7.
		seekArcThermostat.setProgress((int)prop.getValueFloat() - minTemp);
		temperature = (int)prop.getValueFloat();
		LogDebug.i(TAG, "setThermostat, temperature=" + temperature);
		textViewTemperature.setText(String.valueOf(temperature) + CELZIOS);

		// ### Listener ###
		final WeakReference<ThermostatFragment> weakRefThermostatFragment = new WeakReference<ThermostatFragment>(this);
		// The listener gets both a strong reference for UI work and a weak one that it hands to
		// the background request.
		seekArcThermostat.setOnSeekArcChangeListener(new ThermostatSeekArcListener(this, weakRefThermostatFragment));
	}

	/**
	 * Replaces any working listener, so releasing the arc shows an error instead of sending a
	 * setpoint.
	 */
	private void setThermostatNA() {
		textViewTemperature.setText(NOT_AVAILABLE);

		final ThermostatFragment fragment = this;
		seekArcThermostat.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
				DialogManager.getInstance().showErrorDialog(fragment.getActivity(), getString(R.string.device_unavailable_message), getString(R.string.general_error));
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {}
		});
	}

	private void updateThermostat() {
		RiscoProtoBuffer.Function f = RGSystem.getInstance().getHaManager().getFunction(device, "THERMOSTAT_SETPOINT");
		if (f != null) {
			RiscoProtoBuffer.Property prop = RGSystem.getInstance().getHaManager().getProperty(f, 1);
			if (prop != null) {
				seekArcThermostat.setProgress((int)prop.getValueFloat() - minTemp);
				// Both are set together so the next release without movement sends nothing.
				mTemperatureOnStartTrackingTouch = temperature = (int)prop.getValueFloat();
				LogDebug.i(TAG, "updateThermostat, temperature=" + temperature);
				textViewTemperature.setText(String.valueOf(temperature) + CELZIOS);

			}
			else {
				setThermostatNA();
			}
		}
		else {
			setThermostatNA();
		}
	}

	private void setBattery() {
		RiscoProtoBuffer.Function f2 = RGSystem.getInstance().getHaManager().getFunction(device, "BATTERY");
		String batteryText = "";
		RiscoProtoBuffer.Property p = null;
		if (f2 != null) {
			p = RGSystem.getInstance().getHaManager().getProperty(f2, 1);
			if (p != null) {
				float batteryVal = p.getValueFloat();
				// A reading of 255 is displayed as 0%.
				if ((int)batteryVal == 255) { // 0xff == 255 (int)
					batteryVal = 0;
				}
				// This value shows the unknown text instead of a percentage. Other values display
				// as a float, e.g. "80.0%".
				if ((int)batteryVal == -1914) { // 0xFFFFF886 == -1914 (int)
					batteryText = getString(R.string.unknown);
				}
				else {
					batteryText = String.valueOf(batteryVal) + "%";
				}
			}
		}
		// N/A covers both a missing BATTERY function and a missing property, since p stays null in
		// either case.
		if (p == null) {
			batteryText = NOT_AVAILABLE;
		}
		textViewBattery.setText(batteryText);
	}

	private void setCurrentlyTemp() {
		RiscoProtoBuffer.Function f = RGSystem.getInstance().getHaManager().getFunction(device, "SENSOR_MULTILEVEL");
		if (f == null) {
			// The whole row is hidden without a multilevel sensor, while a missing property only
			// shows N/A.
			linearLayoutCurrentlyTemp.setVisibility(View.GONE);
		}
		else {
			RiscoProtoBuffer.Property prop = RGSystem.getInstance().getHaManager().getProperty(f, 1);
			String currTemp = (prop != null) ? String.valueOf(prop.getValueFloat()) + DEGREE_SIGN : NOT_AVAILABLE;
			textViewCurrentlyTemp.setText(currTemp);
		}
	}

	/**
	 * calcDegreeByProgreess - Convert progress to temperature.
	 *     minTemp<=temperature<=maxTemp AND
	 *     0<=progress<=(maxTemp-minTemp)*step
	 * @param progress argumen to calculate.
	 * @return Calculated temperature.
	 */
	protected int calcDegreeByProgreess(int progress) {
		// Integer division, e.g. step 2, min 14, progress 7 gives 3 + 14 = 17.
		return progress / step + minTemp;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up/home item is handled here. Returning false leaves other items to other
		// handlers.
		if (item.getItemId() != android.R.id.home) {
			return false;
		}

		backButtonWasPressed();
		return true;
	}

	private void backButtonWasPressed() {
		// Set the Action Bar to former State
		getActivity().setTitle(getResources().getString(R.string.devices));
		SharedState.setActionBarTitleStringResourceId(R.string.devices);

		// Pop back the former fragment from backStack
		getActivity().onBackPressed();
	}
}
