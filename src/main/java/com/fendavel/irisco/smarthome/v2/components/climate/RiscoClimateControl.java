/*
 * A compound Android view that shows and edits a climate device: on/off state, operating mode, fan
 * mode and setpoint temperature. initControl inflates the layout, wraps the thermometer, mode and
 * fan buttons in functionality objects, and wires clicks so that one shared list view serves both
 * the mode and fan pickers while a seek arc serves the temperature. device() loads a protobuf
 * device through an ACAbstractRules object, shows only the sections whose functions the device
 * exposes, and ends with refresh(), which pushes the held state back into the views. User edits
 * reach callers through the optional listener setters, and only when the change is meant to be
 * published.
 */
package com.fendavel.irisco.smarthome.v2.components.climate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnFanModeChangeEvent;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnModeChangeEvent;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnOnOff;
import com.fendavel.irisco.smarthome.v2.components.climate.events.OnTemperatureChangeEvent;
import com.fendavel.irisco.smarthome.v2.components.climate.functionalities.EnumFunctionality;
import com.fendavel.irisco.smarthome.v2.components.climate.functionalities.TemperatureFunctionality;
import com.fendavel.irisco.smarthome.v2.components.enumlist.EnumAdapter;
import com.fendavel.irisco.smarthome.v2.components.seekarc.SeekArc2;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.rules.ACAbstractRules;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Temperature;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.CircularImageButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiscoClimateControl extends LinearLayout {
    /**
     * Icon for each mode, used for the mode button and the mode picker rows; OFF shares the fan
     * icon. Modes missing here get the adapter's fallback icon in the list.
     */
    private static final Map<EMode, Integer> EMODE_TO_RES = new HashMap<EMode, Integer>(
            new HashMap<EMode, Integer>() {{
                put(EMode.OFF, R.drawable.ha_ac_mode_fan_48);
                put(EMode.AUTO, R.drawable.ha_ac_mode_autonew_48);
                put(EMode.HEAT, R.drawable.ha_ac_mode_heat_48);
                put(EMode.DRY, R.drawable.ha_ac_mode_drynew_48);
                put(EMode.COOL, R.drawable.ha_ac_mode_cool_48);
                put(EMode.FAN, R.drawable.ha_ac_mode_fan_48);
                put(EMode.FURNACE, R.drawable.ha_ac_mode_furnace_48);
                put(EMode.MOIST, R.drawable.ha_ac_mode_moist_48);
                put(EMode.AUXILIARY, R.drawable.ha_ac_mode_auxiliary_48);
                put(EMode.AUTO_CHANGEOVER, R.drawable.ha_ac_mode_autochange_48);
                put(EMode.MANUFACTURER_SPECIFIC, R.drawable.ha_ac_mode_manufactur_48);
                put(EMode.ENERGY_COOL, R.drawable.ha_ac_mode_enery_cool_48);
                put(EMode.ENERGY_HEAT, R.drawable.ha_ac_mode_enery_heat_48);
                put(EMode.AWAY, R.drawable.ha_ac_mode_away_48);
                put(EMode.FULL_POWER, R.drawable.ha_ac_mode_muscle_48);
            }});

    /**
     * Icon for each fan mode, used for the fan button and the fan picker rows, with ha_fan_96 as
     * the picker's fallback.
     */
    private static final Map<EFanMode, Integer> EFANMODE_TO_RES = new HashMap<EFanMode, Integer>(
            new HashMap<EFanMode, Integer>() {{
                put(EFanMode.AUTO_LOW, R.drawable.ha_ac_fan_mode_auto_low);
                put(EFanMode.AUTO_MEDIUM, R.drawable.ha_ac_fan_mode_auto_medium);
                put(EFanMode.AUTO_HIGH, R.drawable.ha_ac_fan_mode_auto_high);
                put(EFanMode.LOW, R.drawable.ha_ac_fan_mode_low);
                put(EFanMode.MEDIUM, R.drawable.ha_ac_fan_mode_medium);
                put(EFanMode.HIGH, R.drawable.ha_ac_fan_mode_high);
                put(EFanMode.CIRCULATION, R.drawable.ha_ac_fan_mode_circulation);
                put(EFanMode.HUMIDITY_CIRCULATION, R.drawable.ha_ac_fan_mode_humidity_circulation);
                put(EFanMode.LEFT_AND_RIGHT, R.drawable.ha_ac_fan_mode_left_right);
                put(EFanMode.UP_AND_DOWN, R.drawable.ha_ac_fan_mode_up_down);
                put(EFanMode.QUIET, R.drawable.ha_ac_fan_mode_quiet);
            }});

    /**
     * Fallback bounds of 10 and 30 degrees Celsius, passed to the rules when they have no
     * device-specific minimum or maximum.
     */
    public static final Temperature DEFAULT_MIN_TEMP = new Temperature(EMode.COOL, (float) 10.0, ETemperatureUnit.CELCIUS);
    public static final Temperature DEFAULT_MAX_TEMP = new Temperature(EMode.COOL, (float) 30.0, ETemperatureUnit.CELCIUS);

    private static final String TAG = RiscoClimateControl.class.getSimpleName();
    /**
     * Optional listeners; each is null-checked before it is called, so leaving one unset just
     * drops that kind of event.
     */
    private OnModeChangeEvent onModeChangeEvent;
    private OnFanModeChangeEvent onFanModeChangeEvent;
    private OnTemperatureChangeEvent onTemperatureChangeEvent;
    private OnOnOff onOnOff;

    /**
     * One list view shared by the mode and fan pickers; whichever button was clicked last decides
     * its adapter and item click handler.
     */
    private ListView ha_enum_list_list;
    private View ha_ac_temperature;
    private FrameLayout seekArcContainerAcTemperature;
    private SeekArc2 seekArcAcTemperature2;
    private ImageButton buttonAcButtonOnOff;
    private TextView textViewTemperature;
    private TemperatureFunctionality thermometer;
    private EnumFunctionality<EMode> mode;
    private EnumFunctionality<EFanMode> fanMode;
    private TextView deviceOnOffState;
    private TextView deviceName;
    /**
     * Starts as on, and only changes through onOff() while supportOnOff is true.
     */
    private boolean onOff = true;
    private boolean supportOnOff = true;
    private TextView setpointModeText;
    private View xxhdpiSetpoint;
    RGColorMap colorMap;
    /**
     * Chooses whether the on/off icon is set as the button background or as its image.
     */
    private boolean xxhdpi = false;

    /**
     * Each constructor ends in initControl, so every child view exists before any public setter is
     * called.
     */
    public RiscoClimateControl(Context context) {
        super(context);
        initControl();
    }

    public RiscoClimateControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads a boolean "xxhdpi" attribute from the app's own namespace, defaulting to false.
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }

    public RiscoClimateControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }

    public RiscoClimateControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        xxhdpi = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "xxhdpi", false);
        initControl();
    }

    public void initControl() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        colorMap = RGColorMap.getInstance();
       xxhdpi =false;

        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout.
        View view = inflater.inflate(R.layout.shv2_comp_climate_control, this);
        buttonAcButtonOnOff = view.findViewById(R.id.buttonAcButtonOnOff);
        deviceOnOffState = view.findViewById(R.id.deviceOnOffState);
        // Each tap toggles the held state and publishes it, but onOff() ignores the tap when
        // on/off is not supported.
        buttonAcButtonOnOff.setOnClickListener(v -> onOff(!onOff, true));

        seekArcContainerAcTemperature = (FrameLayout) view.findViewById(R.id.seekArcContainerAcTemperature);

        deviceName = (TextView) view.findViewById(R.id.deviceName);
        seekArcAcTemperature2 = (SeekArc2) view.findViewById(R.id.seekArcAcTemperature2);
        // Only the end of a drag is acted on, so a single temperature is sent per gesture instead
        // of one per progress step.
        seekArcAcTemperature2.setOnSeekArcChangeListener(new SeekArc2.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc2 seekArc, float progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekArc2 seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc2 seekArc) {
                float temperature = translateToThermostatTemperature(seekArc.getProgress());
                LogDebug.i(TAG, "Stop Tracking Thermostat: " + temperature);
                // Skipping an unchanged value avoids a redundant publish when the user lets go at
                // the same setpoint.
                if (temperature != getThermometer().getTemperature()) {
                    thermometer.temperature(temperature, true);
                }
            }
        });

        ha_enum_list_list = (ListView) view.findViewById(R.id.list);

        // The picker list starts hidden at run time but stays visible in the layout editor
        // preview.
        if (!isInEditMode()) {
            ha_enum_list_list.setVisibility(GONE);
        }else{
            ha_enum_list_list.setVisibility(VISIBLE);
        }

        ha_ac_temperature = view.findViewById(R.id.ha_ac_temperature);
        seekArcContainerAcTemperature.setVisibility(VISIBLE);

        textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);
        setpointModeText = (TextView) findViewById(R.id.setpointModeText);
        // The anonymous subclass keeps the arc, the large temperature text and the button label in
        // step with every temperature, bound and setpoint change made through the functionality.
        thermometer = new TemperatureFunctionality(
                (CircularImageButton) view.findViewById(R.id.buttonAcThermometer),
                (TextView) view.findViewById(R.id.buttonAcThermometerLabelTextView),
                (TextView) view.findViewById(R.id.buttonAcThermometerTextView),
                null) {
            @Override
            public TemperatureFunctionality temperature(float temperature, boolean publish) {
                // Converts the temperature to a 0 to 100 arc position; with bounds 10 and 30, a
                // value of 22 gives (12 / 20) * 100 = 60.
                float progress = (temperature - getMinTemperature()) / (getMaxTemperature() - getMinTemperature()) * 100;
                seekArcAcTemperature2.setProgressV2(progress);
                // One decimal place plus the unit label, so 22 is shown as "22.0" followed by the
                // label.
                String temperatureText = String.format("%.1f %s", temperature, thermometer.getUnit().getLabel());
                textViewTemperature.setText(temperatureText);
                this.getText().setText(temperatureText);
                // The base class is called after the views are updated and before the listener, so
                // the listener sees the new stored temperature.
                super.temperature(temperature, publish);
                if (publish && onTemperatureChangeEvent != null) {
                    onTemperatureChangeEvent.onTemperatureChange(RiscoClimateControl.this, temperature);
                }
                return this;
            }

            @Override
            public TemperatureFunctionality minTemperature(float minTemp) {
                // The arc always works in percent, so its limits are pinned to 0 and 100 while the
                // real bounds are stored by the base class.
                seekArcAcTemperature2.setmMinTemp(0);
                return super.minTemperature(minTemp);
            }

            @Override
            public TemperatureFunctionality maxTemperature(float maxTemp) {
                seekArcAcTemperature2.setmMaxTemp(100);
                return super.maxTemperature(maxTemp);
            }

            @Override
            public TemperatureFunctionality setpoint(EMode mode) {
                // Modes without a setpoint name leave the caption showing the previous setpoint
                // mode.
                if (mode.getSetpointName() != null) {
                    setpointModeText.setText(Utils.capitalize(Utils.translate(getContext(), mode.getSetpointName())));
                }
                return super.setpoint(mode);
            }
        }.visibility(View.GONE);
        // Gives the setpoint caption a starting value before any device is loaded.
        thermometer.setpoint(EMode.COOL);//init default value
        // Mode and fan controls start hidden; device() shows them only when the device exposes the
        // matching function.
        mode = (new EnumFunctionality<EMode>(
                (CircularImageButton) view.findViewById(R.id.buttonAcMode),
                (TextView) view.findViewById(R.id.buttonModeLabelName),
                (TextView) view.findViewById(R.id.buttonModeName),
                  findViewById(R.id.ll_mode)
                )).visibility(View.GONE);

        fanMode = (new EnumFunctionality<EFanMode>(
                (CircularImageButton) view.findViewById(R.id.buttonAcFan),
                (TextView) view.findViewById(R.id.buttonFunModeLabelName),
                (TextView) view.findViewById(R.id.buttonFunModeName),
                  findViewById(R.id.ll_fan)
        )).visibility(View.GONE);

        // Switching to the temperature view hides the picker list, shows the arc and moves the
        // highlight to the thermometer button.
        thermometer.getButton().setOnClickListener(v -> {
            seekArcContainerAcTemperature.setVisibility(VISIBLE);
            if (xxhdpiSetpoint != null){
                xxhdpiSetpoint.setVisibility(View.VISIBLE);
            }
            ha_enum_list_list.setVisibility(View.GONE);
            thermometer.getButton().setBackground( getContext().getDrawable(R.drawable.bg_selected));
            mode.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setSelected(false);
            fanMode.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));

        });


        // The thermometer view is the one shown first, so its button starts highlighted.
        thermometer.getButton().setBackground( getContext().getDrawable(R.drawable.bg_selected));

        // Opening the mode picker hides the arc and rebuilds the adapter from the current mode
        // list on every click, so changes made by device() are picked up.
        mode.getButton().setOnClickListener(v -> {
            mode.getButton().setSelected(true);
            seekArcContainerAcTemperature.setVisibility(View.GONE);
            if (xxhdpiSetpoint != null){
                xxhdpiSetpoint.setVisibility(View.GONE);
            }
            List<EMode> list = getMode().getEnums();
            EnumAdapter adapter = new EnumAdapter<EMode>(inflater, list, EMODE_TO_RES, R.drawable.ha_ac_mode_fan_48, getContext());
            // indexOf gives -1 when the current value is not in the list.
            adapter.setSelected(list.indexOf(getMode().getValue()));
            ha_enum_list_list.setAdapter(adapter);
            ha_enum_list_list.setOnItemClickListener((parent, view1, position, id) -> {
                EMode select = (EMode) adapter.getItem(position);
                // The new mode is stored, labelled and, if it has a setpoint name, also becomes
                // the thermometer's setpoint mode before the listener is told.
                mode.value(select);
                mode.getText().setText(Utils.capitalize(Utils.translate(getContext(), mode.getValue().name())));
                if (mode.getValue().getSetpointName() != null) {
                    thermometer.setpoint(mode.getValue());
                }
                if (onModeChangeEvent != null) onModeChangeEvent.onModeChange(RiscoClimateControl.this, select);

                mode.getButton().setBackground( getContext().getDrawable(R.drawable.bg_selected));
                // The icon is looked up again from the stored value, so the button shows what the
                // functionality now holds.
                mode.getButton().setImageDrawable(getContext().getDrawable(EMODE_TO_RES.get(EMode.valueOf(mode.getValue().name()))));
                adapter.setSelected(position);
                // Setting the same adapter again makes the list redraw with the new selected row.
                ha_enum_list_list.setAdapter(adapter);
            });

            // All three buttons go back to the plain background here, including the mode button,
            // which is marked through setSelected(true) instead.
            thermometer.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            fanMode.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            ha_enum_list_list.setVisibility(View.VISIBLE);
        });

        // Same flow as the mode picker, but for fan modes; choosing a fan mode does not change the
        // setpoint.
        fanMode.getButton().setOnClickListener(v -> {
                seekArcContainerAcTemperature.setVisibility(View.GONE);
                if (xxhdpiSetpoint != null){
                    xxhdpiSetpoint.setVisibility(View.GONE);
                }
                List list = getFanMode().getEnums();
                EnumAdapter adapter = new EnumAdapter(inflater, list, EFANMODE_TO_RES, R.drawable.ha_fan_96, getContext());
                adapter.setSelected(list.indexOf(getFanMode().getValue()));
            ha_enum_list_list.setAdapter(adapter);
            ha_enum_list_list.setOnItemClickListener((parent, view1, position, id) -> {
                    EFanMode select = (EFanMode) adapter.getItem(position);

                    fanMode.value(select);
                    fanMode.getText().setText(Utils.capitalize(Utils.translate(getContext(), fanMode.getValue().name())));
                    if (onFanModeChangeEvent != null) {
                        onFanModeChangeEvent.onFanModeChange(RiscoClimateControl.this, select);
                    }

                    fanMode.getButton().setBackground( getContext().getDrawable(R.drawable.bg_selected));
                   fanMode.getButton().setImageDrawable(getContext().getDrawable(EFANMODE_TO_RES.get(EFanMode.valueOf(fanMode.getValue().name()))));
                    adapter.setSelected(position);
                    ha_enum_list_list.setAdapter(adapter);

                });
            thermometer.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setBackground( getContext().getDrawable(R.drawable.circular_button_item));
            mode.getButton().setSelected(false);
            // Unlike the mode picker, the fan button keeps the highlighted background while its
            // list is open.
            fanMode.getButton().setBackground( getContext().getDrawable(R.drawable.bg_selected));
            ha_enum_list_list.setVisibility(View.VISIBLE);
        });

        // Both buttons step the setpoint by half a degree and publish the result.
        findViewById(R.id.buttonIncrease).setOnClickListener(v -> increaseThermostatTemperature(true));
        findViewById(R.id.buttonDecrease).setOnClickListener(v -> increaseThermostatTemperature(false));

        ComplexColor complexColor;
        // The panel colors are changed only when the color map defines the camera control
        // background color; otherwise the layout's own backgrounds stay.
        if ((complexColor = colorMap.getColor("cameraControlViewBackgroundColor")) != null) {
            view.findViewById(R.id.ha_top_pannel).setBackground(complexColor.getDrawableColor());
            ComplexColor complexColor2 = colorMap.getColor("screenBackgroundColor");
            view.findViewById(R.id.ha_ac_temperature).setBackground(complexColor2.getDrawableColor());
        }

    }

    public boolean isOnOff() {
        return onOff;
    }

    public boolean isSupportOnOff() {
        return supportOnOff;
    }

    /**
     * Disabling the button blocks taps, and onOff() then also ignores programmatic changes.
     */
    public RiscoClimateControl supportOnOff(boolean supportOnOff) {
        this.supportOnOff = supportOnOff;
        buttonAcButtonOnOff.setEnabled(supportOnOff);
        return this;
    }

    /**
     * Updates the state label, the icon and the stored flag, and notifies the listener only when
     * publish is true, so loading device state does not echo back.
     */
    public RiscoClimateControl onOff(boolean onOff, boolean publish) {
        if (!supportOnOff) {
            return this;
        }
        deviceOnOffState.setText(onOff ? R.string.on : R.string.off);


        if (xxhdpi){
            buttonAcButtonOnOff.setBackgroundResource(onOff ? R.drawable.ha_on_48 : R.drawable.ha_off_48);
        }else{
            buttonAcButtonOnOff.setImageResource(onOff ? R.drawable.ha_on_48 : R.drawable.ha_off_48);
        }

        this.onOff = onOff;

        if (publish && onOnOff != null) {
            onOnOff.onOnOff(this, onOff);
        }

        return this;
    }

    public RiscoClimateControl deviceName(String deviceName) {
        this.deviceName.setText(deviceName);
        return this;
    }

    public TemperatureFunctionality getThermometer() {
        return thermometer;
    }

    public EnumFunctionality<EMode> getMode() {
        return mode;
    }

    public EnumFunctionality<EFanMode> getFanMode() {
        return fanMode;
    }

    // Maps arc progress (0-100) onto the thermometer range, truncated to 0.5 steps
    private float translateToThermostatTemperature(float ratio) {
        // Example with bounds 10 and 30 and progress 61: 10 + 20 / 100 * 61 = 22.2, doubled to
        // 44.4, cast to 44, halved to 22.0. The cast cuts toward zero, and the modulo 200 wraps
        // any result at 100 degrees back toward zero.
        float difference = getThermometer().getMaxTemperature() - getThermometer().getMinTemperature();
        float value = getThermometer().getMinTemperature() + (difference / 100f * ratio);
        int newValue1 = (int) (value * 2) % 200;
        return (float) (newValue1 * 0.5);
    }

    private void increaseThermostatTemperature(boolean increase) {
        float temperature = thermometer.getTemperature() + (increase ? 0.5f : -0.5f);
        // A step that leaves the inclusive bounds is dropped rather than clamped; at 30.0 with a
        // maximum of 30, an increase gives 30.5 and nothing changes.
        if (temperature >= thermometer.getMinTemperature() && temperature <= thermometer.getMaxTemperature()) {
            thermometer.temperature(temperature, true);
        }
    }


    /**
     * Re-applies the stored state to the views without publishing anything.
     */
    public void refresh() {
        // The current state is passed back in with publish false, which redraws the on/off label
        // and icon without notifying the listener.
        this.onOff(isOnOff(), false);
        EMode curMode = mode.getValue();
        if(curMode != null) {
            mode.getText().setText(Utils.capitalize(Utils.translate(getContext(), curMode.name())));
            if(curMode.getSetpointName() != null) {
                thermometer.setpoint(curMode);
            }
        }
        EFanMode curFanMode = fanMode.getValue();
        if(curFanMode != null) {
            fanMode.getText().setText(Utils.capitalize(Utils.translate(getContext(), curFanMode.name())));
        }
        // The bounds are re-applied before the temperature, because the arc position is computed
        // from them.
        thermometer.maxTemperature(thermometer.getMaxTemperature());
        thermometer.minTemperature(thermometer.getMinTemperature());
        thermometer.temperature(thermometer.getTemperature(), false);
        thermometer.setpoint(thermometer.getSetpoint());
        thermometer.unit(thermometer.getUnit());
    }

    /**
     * Loads one device: each section is shown only if the device has that function, and its values
     * come from the rules with fallbacks where the rules return null.
     */
    public RiscoClimateControl device(RiscoProtoBuffer.Device device, ACAbstractRules rules) {
        this.deviceName(device.hasName() ? device.getName() : "");

        RiscoProtoBuffer.Function fanModeFunction = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE);
        this.getFanMode().visibility(fanModeFunction != null ? View.VISIBLE : View.GONE);
        // When the rules return no fan mode list, the section stays visible with its previous
        // choices.
        if(fanModeFunction != null) {
            List<EFanMode> fanModeList = rules.getFanModes(device);
            if(fanModeList != null) {
                EFanMode curFanMode = rules.getCurrentFanMode(device);
                // With no current fan mode from the rules, the first supported one is used.
                if(curFanMode == null && !fanModeList.isEmpty()) {
                    curFanMode = fanModeList.get(0);
                }
                if(curFanMode != null) {
                    this.getFanMode().value(curFanMode);
                }
                this.getFanMode().setEnums(fanModeList);
                if(curFanMode != null) {
                    this.getFanMode().getButton().setImageDrawable(getContext().getDrawable(EFANMODE_TO_RES.get(curFanMode)));
                }
            }
        }

        RiscoProtoBuffer.Function modeFunction = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE);
        this.getMode().visibility(modeFunction != null ? View.VISIBLE : View.GONE);
        List<EMode> modeList = null;
        // OFF and RESUME are given to removeIf before the list is set as the mode choices, and the
        // current mode is then checked against that list.
        if(modeFunction != null && (modeList = Utils.getThermostatModes(device)) != null) {
            StreamUtils.getInstance().removeIf(modeList,
                    mode -> mode == EMode.OFF || mode == EMode.RESUME);
            this.getMode().setEnums(modeList);

            EMode curMode = rules.getCurrentMode(device);
            if(curMode == null && !modeList.isEmpty()) {
                curMode = modeList.get(0);
            }
            // A current mode outside the offered list is not applied; the value falls back to
            // EMode's last recorded mode, which is shared by every instance.
            if(curMode != null && modeList.contains(curMode)) {
                this.getMode().value(curMode);
                this.getMode().getButton().setImageDrawable(getContext().getDrawable(EMODE_TO_RES.get(curMode)));
                EMode.setLastMode(curMode);
            } else {
                this.getMode().value(EMode.getLastMode());
            }
        }

        RiscoProtoBuffer.Function setpointFunction = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        this.getThermometer().visibility(setpointFunction != null ? View.VISIBLE : View.GONE);
        if(setpointFunction != null) {
            // Setpoint mode fallback order: the rules' setpoint mode, then the current mode if it
            // has a setpoint name, then the first offered mode with one, then the device's first
            // setpoint mode, and finally COOL.
            EMode curSetpointMode = rules.getCurrentSetpointMode(device);
            if(curSetpointMode == null) {
                curSetpointMode = rules.getCurrentMode(device);
                if(curSetpointMode == null || curSetpointMode.getSetpointName() == null) {
                    curSetpointMode = null;
                }
                if(curSetpointMode == null && modeList != null) {
                    curSetpointMode = StreamUtils.getInstance().filterFirst(modeList,
                            mode -> mode.getSetpointName() != null);
                }
            }
            if(curSetpointMode == null) {
                List<EMode> modes = Utils.getThermostatSetpointModes(device);
                if(modes != null && !modes.isEmpty()) {
                    curSetpointMode = modes.get(0);
                } else {
                    curSetpointMode = EMode.COOL;
                }
            }
            this.getThermometer().setpoint(curSetpointMode);

            // Minimum temperature for the setpoint mode; its unit becomes the thermometer unit
            Temperature minimumTemperature = rules.getMinimumTemperature(device,
                    curSetpointMode, DEFAULT_MIN_TEMP);
            this.getThermometer().minTemperature(minimumTemperature.getTemperature());
            this.getThermometer().unit(minimumTemperature.getUnit());

            // Maximum temperature for the setpoint mode
            Temperature maximumTemperature = rules.getMaximumTemperature(device,
                    curSetpointMode, DEFAULT_MAX_TEMP);
            this.getThermometer().maxTemperature(maximumTemperature.getTemperature());

            // Current temperature of the device
            Temperature temperature = rules.getTemperature(device);
            // A null reading keeps the previously held temperature.
            if(temperature != null) {
                this.getThermometer().temperature(temperature.getTemperature(), false);
            }
        }

        // Support is set before onOff(), so an unsupported device leaves the on/off state
        // unchanged.
        this.supportOnOff(rules.canTurnOnOff(device));
        this.onOff(!this.isSupportOnOff() || rules.isOn(device), false);

        // Redraws every section once all values above have been stored.
        refresh();

        return this;
    }

    /**
     * Each setter returns this so calls can be chained; passing null stops that kind of event.
     */
    public RiscoClimateControl setOnTemperatureChangeEvent(OnTemperatureChangeEvent onTemperatureChangeEvent) {
        this.onTemperatureChangeEvent = onTemperatureChangeEvent;
        return this;
    }

    public RiscoClimateControl setOnModeChangeEvent(OnModeChangeEvent onModeChangeEvent) {
        this.onModeChangeEvent = onModeChangeEvent;
        return this;
    }

    public RiscoClimateControl setOnFanModeChangeEvent(OnFanModeChangeEvent onFanModeChangeEvent) {
        this.onFanModeChangeEvent = onFanModeChangeEvent;
        return this;
    }

    public RiscoClimateControl setOnOnOffEvent(OnOnOff onOnOff) {
        this.onOnOff = onOnOff;
        return this;
    }
}
