/*
 * Shows and controls one air conditioner, which is passed in the fragment arguments under
 * "DEVICE". onCreateView builds the screen, picks a rule set for the device from ACRuleFactory,
 * and wires a RiscoClimateControl whose temperature, mode, fan-mode and on/off events call back
 * into this fragment. Each event sends a command through the rules, with a post-request handler
 * whose success callback updates local storage and the control. The fragment also observes the
 * home-automation manager's live device list and re-binds the control whenever a device with the
 * same uid arrives. Refreshing is switched on in onResume and off in onPause, which also removes
 * the observer.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnFanModeChangeEvent;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnModeChangeEvent;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnOnOff;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnTemperatureChangeEvent;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageFanMode;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageMode;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.LocalStorageSetPoint;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.rules.ACAbstractRules;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.rules.ACRuleFactory;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Temperature;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.LocalStorage;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class AirConditionerFragment extends Fragment implements Observer<RiscoProtoBuffer.DeviceArray>, OnTemperatureChangeEvent, OnModeChangeEvent, OnFanModeChangeEvent, OnOnOff {

    private static final String TAG = "AirConditionerFragment";

    /**
     * Starts null and is set from the arguments in onCreateView; every command handler reads it,
     * and onChanged replaces it with newer snapshots.
     */
    private Device device;
    private ACAbstractRules rules;
    private RiscoClimateControl climateControl;

    public AirConditionerFragment() {
        this.device = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments or a missing "DEVICE" entry fail fast with IllegalArgumentException
        // rather than drawing an empty screen.
        final Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("Bundle cannot be null");

        this.device = args.getParcelable("DEVICE");
        if (this.device == null)
            throw new IllegalArgumentException("Device cannot be null");

        final View acView = inflater.inflate(R.layout.ha_air_conditioner_layout, container, false);

        // The rules are chosen once from the initial device and are reused for all later commands,
        // room-temperature reads and re-binds.
        rules = ACRuleFactory.getRules(this.device);

        RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);

        ((GeneralTextView) acView.findViewById(R.id.textViewTitleCameraFragment)).setText(this.device.getName());
        climateControl = acView.findViewById(R.id.climate_control);
        // The control's builder-style setters return the control itself, so all four event kinds
        // route back to this fragment.
        climateControl
                .device(this.device, rules)
                .setOnTemperatureChangeEvent(this)
                .setOnModeChangeEvent(this)
                .setOnFanModeChangeEvent(this)
                .setOnOnOffEvent(this);

        /** back button action */
        ImageButton imageButtonBack = acView.findViewById(R.id.imageButtonBackAcFragment);

        ImageView imageViewMenu = acView.findViewById(R.id.image_menu);
        TextView tvBattery = acView.findViewById(R.id.tv_battery);
        ImageView imageBattery = acView.findViewById(R.id.image_battery);


        // The room temperature row appears only when the device has a multilevel temperature
        // sensor value; if the sensor exists but the rules return null, the text keeps its layout
        // default.
        if (Utils.getSensorMultilevelTemperature(this.device) != null){
            Temperature temperature = rules.getRoomTemperature(device);
            TextView currentTemperature = acView.findViewById(R.id.ac_current_temerature);
            if (temperature != null) {
                // String.format uses the default locale, so 22.46 shows as "22.5" (or "22,5" in a
                // comma locale), followed by the unit's label.
                currentTemperature.setText(String.format("%.1f %s",temperature.getTemperature(), temperature.getUnit().getLabel()));
            }
        }else{
            acView.findViewById(R.id.temperature_layout).setVisibility(View.GONE);
            acView.findViewById(R.id.separator_layout).setVisibility(View.GONE);
        }
        int batteryValue = Utils.getBatteryLevel(this.device, 0);
        tvBattery.setText(batteryValue + " %");
        // Icon buckets: 0–25 gives ha_battery_25, 26–50 gives _50, 51–75 gives _75, and anything
        // above gives _100; for example, 60 shows "60 %" with ha_battery_75.
        if (batteryValue <= 25){
            imageBattery.setImageResource(R.drawable.ha_battery_25);
        }else if (batteryValue <= 50){
            imageBattery.setImageResource(R.drawable.ha_battery_50);
        }else if (batteryValue <= 75){
            imageBattery.setImageResource(R.drawable.ha_battery_75);
        }else {
            imageBattery.setImageResource(R.drawable.ha_battery_100);
        }

        setAppLogo(imageViewMenu);

        imageButtonBack.setOnClickListener(v -> {
            // The null check covers a click that arrives after the fragment has been detached from
            // its activity.
            final FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            activity.onBackPressed();
        });

        // Styling runs only when a design controller exists, and each RGColorMap lookup may return
        // null, which leaves that element with its layout styling.
        final DesignController designController = DesignController.getInstance(getContext());
        if (designController != null) {
            designController.setGlobalGroupsToolBarBackground(acView.findViewById(R.id.relativeLayoutHeaderPlayerFragment));
            final ComplexColor tabViewColor = RGColorMap.getInstance().getColor("tabViewColor");
            if (tabViewColor != null)
                acView.findViewById(R.id.temperature_battery_ll).setBackground(tabViewColor.getDrawableColor());
            designController.setGlobalGroupsButtonIconColor(acView.findViewById(R.id.imageButtonBackAcFragment).getBackground());
            final ComplexColor fontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (fontColor != null) {
                ((TextView) acView.findViewById(R.id.textViewTitleCameraFragment)).setTextColor(fontColor.getHexColor());
                ((ImageView) acView.findViewById(R.id.imageButtonBackAcFragment)).getDrawable().getCurrent().setTint(fontColor.getHexColor());
            }
        }

        return acView;
    }



    private void setAppLogo(ImageView logo){
        // The cast requires the logo's parent to be a RelativeLayout; the image is sized to wrap
        // its content and shows the small logo as its background.
        RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        viewLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        viewLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        logo.setLayoutParams(viewLayoutParams);
        logo.setBackgroundResource(R.drawable.risco_small_logo);
    }

    @Override
    public void onResume() {
        super.onResume();
        RGSystem.getInstance().setHomeAutomationRefreshState(true);
        final FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        // The host activity must be MainScreen, or this cast throws ClassCastException.
        MainScreen mainScreen = (MainScreen) activity;
        mainScreen.actionBarHide();
        mainScreen.actionBarLock(true);

        final HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no manager or no known devices, the whole back stack is popped, which leaves this
        // screen, and observation is not restarted.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        // LiveData accepts a repeat registration of the same observer with the same owner, so this
        // restores the observer that onPause removed without duplicating the one from
        // onCreateView.
        RGSystem.getInstance().getHaManager().getLiveDevices().observe(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        RGSystem.getInstance().setHomeAutomationRefreshState(false);
        RGSystem.getInstance().getHaManager();
        try{
            // Any Throwable thrown while removing the observer is caught and ignored, so onPause
            // always finishes.
            RGSystem.getInstance().getHaManager().getLiveDevices().removeObserver(this);
        }catch (Throwable throwable){

        }

    }

    @Override
    public void onChanged(RiscoProtoBuffer.DeviceArray deviceArray) {
        // Matches by uid against the held device; for a match, that newer snapshot replaces the
        // field and the control is re-bound with the unchanged rules.
        StreamUtils.getInstance().ifPresent(deviceArray.getDeviceList(), device -> device.getUid() == this.device.getUid(), device -> {
            this.device = device;
            climateControl.device(device, rules);
        });

    }

    @Override
    public boolean onTemperatureChange(RiscoClimateControl climateControl, float temperature) {
        // The current nanoTime in base 32 serves only as a label passed to both print calls, so
        // the BEFORE and AFTER dumps from one change can be paired.
        String currClient = Long.toString(System.nanoTime(), 32);
        new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).print(currClient, "BEFORE");
        // The rules turn the raw float into a Temperature for this device; the same t is reused in
        // the success callback.
        Temperature t = rules.prepareSetTemperature(device, temperature, null);
        rules.setTemperature(getActivity(), device, t,
                new HAManager.OnPostRequestEvents.Builder().defaultHandling(getActivity()).successEvent(() -> {
                    // On success, the stored set point for t's mode records its value, becomes the
                    // current mode and records the unit, using CELCIUS when t has none;
                    // climateControl.onOff(true, false) is then called.
                    new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).currentTemperature(t.getMode(), t.getTemperature()).currentMode(t.getMode()).currentTemperatureUnit(t.getMode(), t.getUnit() == null ? ETemperatureUnit.CELCIUS : t.getUnit());
                    new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).print(currClient, "AFTER");
                    this.climateControl.onOff(true,false);

                }, true).build());

        // Every handler returns true right after sending its request, before the outcome is known.
        return true;
    }

    @Override
    public boolean onModeChange(RiscoClimateControl climateControl, EMode mode) {
        // The mode is sent first; local storage and the control change only inside the success
        // callback.
        rules.setMode(getActivity(), device, mode,
                    new HAManager.OnPostRequestEvents.Builder().defaultHandling(getActivity()).successEvent(() -> {
                        new LocalStorageMode(device.getUid(), LocalStorage.getLocalStorage()).currentMode(mode);
                        // Only HEAT and COOL also move the set point store to the new mode and
                        // rebuild the device with that mode's set point; other modes only record
                        // the mode.
                        if (mode == EMode.HEAT || mode == EMode.COOL){
                            new LocalStorageSetPoint(device.getUid(), LocalStorage.getLocalStorage()).currentMode(mode);
                            // This builder, named device, shadows the field, so this.device below
                            // still means the held device, which is left unchanged here.
                            Device.Builder device = Device.newBuilder(this.device);
                            Utils.updateThermostatMode(device, mode);
                            Utils.updateThermostatSetpointMode(device, mode);
                            SetPointApi localStorageSetPoint = new LocalStorageSetPoint(this.device.getUid(), LocalStorage.getLocalStorage());
                            // Local storage is tried first, then the device's own data through
                            // FunctionSetPoint; if neither has a value, the callback returns
                            // without re-binding the control. For example, switching to COOL with
                            // a stored 24.0 and no stored unit yields Temperature(COOL, 24.0,
                            // CELCIUS).
                            Float currentTemperature = localStorageSetPoint.getCurrentTemperature(mode);
                            if (currentTemperature == null) {
                                localStorageSetPoint = new FunctionSetPoint(this.device);
                                currentTemperature = localStorageSetPoint.getCurrentTemperature(mode);
                            }
                            if (currentTemperature == null)
                                return;
                            // The unit comes from whichever source supplied the temperature.
                            ETemperatureUnit eTemperatureUnit = localStorageSetPoint.getCurrentTemperatureUnit(mode);
                            Temperature t = new Temperature(mode, currentTemperature, eTemperatureUnit == null ? ETemperatureUnit.CELCIUS : eTemperatureUnit);
                            Utils.updateThermostatSetpoint(device, t);
                            this.climateControl.device(device.build(), rules);




                            this.climateControl.onOff(true,false);
                        }
                    }, true).build());


        return true;
    }

    @Override
    public boolean onFanModeChange(RiscoClimateControl climateControl, EFanMode fanMode) {
        DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        rules.setFanMode(getActivity(), device, fanMode,
                new HAManager.OnPostRequestEvents.Builder().defaultHandling(getActivity()).successEvent(() -> {
                    // On success, the fan mode is stored locally and climateControl.onOff(true,
                    // false) is called; the device itself is not rebuilt.
                    new LocalStorageFanMode(device.getUid(), LocalStorage.getLocalStorage()).currentMode(fanMode);
                    this.climateControl.onOff(true,false);
                }, true).build());

        return true;
    }

    @Override
    public boolean onOnOff(RiscoClimateControl climateControl, boolean state) {
        // Switching on or off stores nothing locally; on success the control refreshes itself
        // instead of being re-bound.
        rules.turn(getActivity(), device, state,
                new HAManager.OnPostRequestEvents.Builder().defaultHandling(getActivity()).successEvent(() -> {
                    this.climateControl.refresh();
                }, true).build());
        return true;
    }
}
