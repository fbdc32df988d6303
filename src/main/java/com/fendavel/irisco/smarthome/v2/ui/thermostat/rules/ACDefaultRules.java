/*
 * Turns thermostat requests (mode, fan mode, on/off, target temperature) into a DeviceArray of
 * command devices and sends each batch in one synchronous post through the HA manager from
 * RGSystem. Commands go into one builder, so the array order is the order in which they were
 * added. Setpoint values come from local storage first and fall back to the device's own function
 * data, and a missing unit is always taken as Celsius. setMode, setFanMode and turnOn share
 * buildModeCall to add the setpoint that goes with a chosen mode.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.rules;

import android.app.Activity;

import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DeviceArray.Builder;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Function;
import com.fendavel.irisco.smarthome.base.HAManager.OnPostRequestEvents;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageFanMode;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageMode;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageSetPoint;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Temperature;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LocalStorage;

import java.util.List;

/**
 * Default rule set; ACRuleFactory returns it for every device.
 */
class ACDefaultRules extends ACAbstractRules {

	@SuppressWarnings("unused")
	private static final String TAG = ACDefaultRules.class.getSimpleName();

	public ACDefaultRules() {
	}

	/**
	 * Appends at most one setpoint call for the given mode and otherwise adds nothing. HEAT and
	 * COOL look up their own stored temperature, then the device's setpoint function. Any other
	 * mode except OFF uses the mode last stored locally and that mode's stored temperature, with
	 * no device fallback.
	 */
	void buildModeCall(Device originalDevice, EMode mode, Builder builder,
			LocalStorage localStorage) {
		// For OFF nothing is appended, and the caller's mode call goes out without a setpoint.
		if (mode == EMode.OFF) {
			return;
		} else if ((mode == EMode.HEAT) || (mode == EMode.COOL)) {

			SetPointApi setPointApi = new LocalStorageSetPoint(
					originalDevice.getUid(), localStorage);
			Float temperature = setPointApi.getCurrentTemperature(mode);

			// No stored value for this mode, so the setpoint is read from the device itself.
			// setPointApi is replaced so that the unit read below comes from the same source as
			// the temperature.
			if (temperature == null) {
				// check original device
				setPointApi = new FunctionSetPoint(originalDevice);
				temperature = setPointApi.getCurrentTemperature(mode);
			}

			// Neither source has a temperature, so no setpoint call is added.
			if (temperature == null) {
				return;
			}

			ETemperatureUnit temperatureUnit = setPointApi
					.getCurrentTemperatureUnit(mode);
			if (temperatureUnit == null) {
				temperatureUnit = ETemperatureUnit.CELCIUS;
			}

			Device setpointCall = Utils.createThermostatSetPointCall(
					originalDevice.getUid(), mode, temperature, temperatureUnit);
			builder.addDevice(setpointCall);

		} else {

			// Modes without their own setpoint, such as FAN or AUTO, reuse the stored mode's
			// setpoint. For example, requesting FAN while storage holds COOL at 22 appends a COOL
			// setpoint of 22.
			SetPointApi setPointApi = new LocalStorageSetPoint(
					originalDevice.getUid(), localStorage);

			EMode currentMode = setPointApi.getCurrentMode();
			if (currentMode == null) {
				return;
			}

			Float currentTemperature = setPointApi
					.getCurrentTemperature(currentMode);
			if (currentTemperature == null) {
				return;
			}

			ETemperatureUnit temperatureUnit = setPointApi
					.getCurrentTemperatureUnit(currentMode);
			if (temperatureUnit == null) {
				temperatureUnit = ETemperatureUnit.CELCIUS;
			}

			Device setpointCall = Utils.createThermostatSetPointCall(
					originalDevice.getUid(), currentMode, currentTemperature,
					temperatureUnit);
			builder.addDevice(setpointCall);
		}
	}

	/**
	 * Same as above, using the shared LocalStorage instance.
	 */
	private void buildModeCall(Device originalDevice, EMode mode,
			Builder builder) {
		buildModeCall(originalDevice, mode, builder,
				LocalStorage.getLocalStorage());
	}

	/**
	 * Sends the mode call first and its setpoint second. For HEAT with a stored 21 the batch is
	 * [mode HEAT, setpoint HEAT 21], and for OFF it is just [mode OFF].
	 */
	@Override
	public void setMode(Activity activity, Device affectedDevice, EMode mode,
			OnPostRequestEvents requestEvents) {
		Builder builder = DeviceArray.newBuilder();

		Device modeCall = Utils.createThermostatModeCall(
				affectedDevice.getUid(), mode);
		builder.addDevice(modeCall);

		buildModeCall(affectedDevice, mode, builder);

		RGSystem
				.getInstance()
				.getHaManager()
				.makeSynchronousPostRequestUpdateDevices(activity,
						builder.build(), requestEvents);
	}

	/**
	 * Sends a fan-mode change, first switching the unit on when it has a mode function but isOn
	 * reports it off. The turn-on mode is the stored one, else COOL, else HEAT, else the first
	 * mode the device lists. It is written back to local storage and sent with its setpoint ahead
	 * of the fan call, which always comes last.
	 */
	@Override
	public void setFanMode(Activity activity, Device affectedDevice,
			EFanMode mode, final OnPostRequestEvents requestEvents) {

		Builder builder = DeviceArray.newBuilder();

		Function functionMode = Utils.getFunctionByName(affectedDevice,
				EFunctionName.THERMOSTAT_MODE);
		if (functionMode != null) {
			if (!isOn(affectedDevice)) {
				// turn on
				EMode turnOnMode = new LocalStorageMode(
						affectedDevice.getUid(),
						LocalStorage.getLocalStorage()).getCurrentMode();
				if (turnOnMode == null) {
					List<EMode> list = Utils.getThermostatModes(affectedDevice);
					if (list != null && !list.isEmpty()) {
						if (list.contains(EMode.COOL)) {
							turnOnMode = EMode.COOL;
						} else if (list.contains(EMode.HEAT)) {
							turnOnMode = EMode.HEAT;
						} else {
							turnOnMode = list.get(0);
						}
					}
				}
				// With no stored mode and no listed modes, only the fan call is sent.
				if (turnOnMode != null) {
					new LocalStorageMode(affectedDevice.getUid(), LocalStorage
							.getLocalStorage()).currentMode(turnOnMode);
					builder.addDevice(Utils.createThermostatModeCall(
							affectedDevice.getUid(), turnOnMode));
					buildModeCall(affectedDevice, turnOnMode, builder);
				}
			}
		}

		Device command = Utils.createThermostatFanModeCall(
				affectedDevice.getUid(), mode);
		builder.addDevice(command);

		RGSystem
				.getInstance()
				.getHaManager()
				.makeSynchronousPostRequestUpdateDevices(activity,
						builder.build(), requestEvents);
	}

	/**
	 * Prefers a thermostat OFF mode call; devices without one are switched off through the BASIC
	 * function with value 0.
	 */
	private void turnOff(Activity activity, Device affectedDevice,
			final OnPostRequestEvents requestEvents) {

		Builder builder = DeviceArray.newBuilder();

		boolean modeOff = isModeOffSupported(affectedDevice);
		if (modeOff) {
			builder.addDevice(Utils.createThermostatModeCall(
					affectedDevice.getUid(), EMode.OFF));
		} else {
			if (Utils.getFunctionByName(affectedDevice, EFunctionName.BASIC) == null) {
				// With neither an OFF mode nor BASIC, no request is made, so requestEvents is
				// never invoked.
				return;
			}

			builder.addDevice(Utils.createBasicCall(affectedDevice.getUid(), 0));
		}

		RGSystem
				.getInstance()
				.getHaManager()
				.makeSynchronousPostRequestUpdateDevices(activity,
						builder.build(), requestEvents);
	}

	/**
	 * Restores the unit to its remembered state. Mode, fan mode and setpoint each come from local
	 * storage first and the device second, and are added in the order mode, fan, setpoint. Devices
	 * with none of the three thermostat functions get a BASIC call with value 100 instead.
	 */
	private void turnOn(Activity activity, Device affectedDevice,
			final OnPostRequestEvents requestEvents) {

		Builder builder = DeviceArray.newBuilder();

		Function functionSetPoint = Utils.getFunctionByName(affectedDevice,
				EFunctionName.THERMOSTAT_SETPOINT);

		Function functionMode = Utils.getFunctionByName(affectedDevice,
				EFunctionName.THERMOSTAT_MODE);

		Function functionFanMode = Utils.getFunctionByName(affectedDevice,
				EFunctionName.THERMOSTAT_FAN_MODE);

		if ((functionSetPoint != null) || (functionMode != null)
				|| (functionFanMode != null)) {
			Device setpointCall = null;
			EMode mode = null;

			if (functionSetPoint != null) {
				SetPointApi setPointApi = new LocalStorageSetPoint(
						affectedDevice.getUid(), LocalStorage.getLocalStorage());
				mode = setPointApi.getCurrentMode();
				// The fallback reads the mode and setpoint from the setpoint function rather than
				// from the whole device.
				if (mode == null) {
					// check original device
					setPointApi = new FunctionSetPoint(functionSetPoint);
					mode = setPointApi.getCurrentMode();
				}

				if (mode != null) {
					Float temperature = setPointApi.getCurrentTemperature(mode);
					if (temperature != null) {

						ETemperatureUnit temperatureUnit = setPointApi
								.getCurrentTemperatureUnit(mode);
						if (temperatureUnit == null) {
							temperatureUnit = ETemperatureUnit.CELCIUS;
						}

						setpointCall = Utils.createThermostatSetPointCall(
								affectedDevice.getUid(), mode, temperature,
								temperatureUnit);
					}
				}

			}

			if (functionMode != null) {
				EMode modeCall = new LocalStorageMode(affectedDevice.getUid(),
						LocalStorage.getLocalStorage()).getCurrentMode();
				// With no stored mode, the device's own mode is reused. If the device reports OFF,
				// the unit is switched on in the mode found with the setpoint. If that mode is
				// null too, no mode call is added.
				if (modeCall == null) {
					modeCall = getCurrentMode(affectedDevice);
					if (modeCall == EMode.OFF) {
						modeCall = mode;
					}
				} else {
					mode = modeCall;
				}

				if (modeCall != null) {
					builder.addDevice(Utils.createThermostatModeCall(
							affectedDevice.getUid(), modeCall));
				}
			}

			if (functionFanMode != null) {
				EFanMode fanMode = new LocalStorageFanMode(
						affectedDevice.getUid(), LocalStorage
								.getLocalStorage()).getCurrentMode();
				// With no stored fan mode, the device's current fan mode is sent again.
				if (fanMode == null) {
					fanMode = getCurrentFanMode(affectedDevice);
				}

				if (fanMode != null) {
					builder.addDevice(Utils.createThermostatFanModeCall(
							affectedDevice.getUid(), fanMode));
				}
			}

			// The setpoint goes last, after the mode and fan calls.
			if (setpointCall != null) {
				builder.addDevice(setpointCall);
			}
		} else {
			if (Utils.getFunctionByName(affectedDevice, EFunctionName.BASIC) != null) {
				builder.addDevice(Utils.createBasicCall(affectedDevice.getUid(),
						100));
			}
		}

		DeviceArray deviceArray = builder.build();

		// When there is nothing to send (no stored or device values and no BASIC), the request is
		// skipped and requestEvents is not called.
		if (!deviceArray.getDeviceList().isEmpty()) {
			RGSystem
					.getInstance()
					.getHaManager()
					.makeSynchronousPostRequestUpdateDevices(activity,
							deviceArray, requestEvents);
		}
	}

	@Override
	public void turn(Activity activity, Device affectedDevice, boolean value,
			OnPostRequestEvents requestEvents) {
		if (value) {
			turnOn(activity, affectedDevice, requestEvents);
		} else {
			turnOff(activity, affectedDevice, requestEvents);
		}
	}

	/**
	 * Sends a setpoint for the temperature's own mode and unit, using Celsius when the unit is
	 * unset. When the device reports a different, non-null mode, a mode call is added first. A
	 * device that is OFF is switched to the temperature's mode, so OFF with HEAT 21 gives [mode
	 * HEAT, setpoint HEAT 21]. Otherwise the device's current mode is sent again.
	 */
	@Override
	public void setTemperature(Activity activity, Device affectedDevice,
			Temperature temperature, OnPostRequestEvents requestEvents) {

		Builder builder = DeviceArray.newBuilder();

		EMode mode = getCurrentMode(affectedDevice);
		if (mode != temperature.getMode() && (mode != null)) {

			// set newMode requested

			if (mode == EMode.OFF) {
				mode = temperature.getMode();
			}

			builder.addDevice(Utils.createThermostatModeCall(
					affectedDevice.getUid(), mode));
		}

		builder.addDevice(Utils.createThermostatSetPointCall(
				affectedDevice.getUid(), temperature.getMode(),
				temperature.getTemperature(),
				temperature.getUnit() == null ? ETemperatureUnit.CELCIUS
						: temperature.getUnit()));

		RGSystem
				.getInstance()
				.getHaManager()
				.makeSynchronousPostRequestUpdateDevices(activity,
						builder.build(), requestEvents);
	}

}
