/*
 * Lets the user pick a group and then a device, shows the controls that device's functions call
 * for (an on/off switch, a multilevel bar, a climate control), and on save turns the control state
 * into ActionAddress messages handed to a listener. onCreateView groups and sorts the devices and
 * fills the group spinner. Choosing a group resets every control and fills the device spinner.
 * Choosing a device sets newDevice, classifies its functions through
 * getActionAddressFunctionAvailable and shows the matching controls, which are pre-filled from the
 * ACTIONS argument in edit mode. The static build overloads produce the messages, and the instance
 * build combines them using the same classification.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Function;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Group;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Property;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.PropertyValue;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.irisco.smarthome.v2.components.multilevel.RiscoMultilevel;
import com.fendavel.irisco.smarthome.v2.ui.rules.adapters.DeviceArrayAdapter;
import com.fendavel.irisco.smarthome.v2.ui.rules.adapters.GroupArrayAdapter;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Temperature;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The listener is fixed at construction. When it is null, saving still passes validation and pops
 * the back stack, but no list is delivered.
 */
public class ActionAddressFragment extends Fragment {

    private static final String TAG = "ActionAddressFragment";
    /**
     * Argument key read with a default of true when absent. False puts the fragment in edit mode,
     * where the ACTIONS list must be present.
     */
    public static final String IS_NEW_DEVICE = "isNewDevice";
    /**
     * Argument key for the saved ActionAddress list, read only in edit mode.
     */
    public static final String ACTIONS = "ACTIONS";
    /**
     * Argument key for the integer list of device uids that Utils.groupCurrentDevices turns into
     * groupsMap.
     */
    public static final String DEVICES_UID_LIST = "DEVICES_UID_LIST";
    /**
     * May be null when the no-argument constructor is used.
     */
    private final OnActionAddressChangedListenerV3 addressChangedListener;
    /**
     * Non-null only in edit mode. Its presence is what makes a device selection overwrite the
     * controls with saved values.
     */
    private ArrayList<ActionAddress> addresses;
    private Spinner spinnerEndPoints;
    private Spinner spinnerGroups;
    private Switch switchOnOff;
    private RiscoMultilevel multilevelBar;
    private RiscoClimateControl climateControl;
    /**
     * Built in onCreateView. Its keys fill the group spinner and each value list is sorted by
     * display name.
     */
    private Map<Group, List<Device>> groupsMap;
    /**
     * The device currently chosen in the device spinner. It is cleared on every group change, and
     * saveChanges refuses to save while it is null.
     */
    private Device newDevice;

    /**
     * Used only to decide whether a thermostat or multilevel device also gets the switch. BASIC is
     * left out, so BASIC alone does not add a switch to such devices.
     */
    public static final Collection<EFunctionName> ON_OFF_FUNCTIONS_NO_BASIC = Arrays.asList(
            EFunctionName.BARRIER_OPERATOR,
            EFunctionName.DOOR_LOCK,
            EFunctionName.SWITCH_BINARY);

    /**
     * Order matters: showSwitch walks this list and reads the first function the device actually
     * has.
     */
    public static final Collection<EFunctionName> ON_OFF_FUNCTIONS = Arrays.asList(
            EFunctionName.BARRIER_OPERATOR,
            EFunctionName.DOOR_LOCK,
            EFunctionName.SWITCH_BINARY,
            EFunctionName.BASIC);
    private static final Collection<EFunctionName> THERMOSTAT_FUNCTIONS = Arrays.asList(
            EFunctionName.THERMOSTAT_SETPOINT,
            EFunctionName.THERMOSTAT_MODE,
            EFunctionName.THERMOSTAT_FAN_MODE);
    private static final Collection<EFunctionName> MULTILEVEL_FUNCTIONS = Arrays.asList(EFunctionName.SWITCH_MULTILEVEL, EFunctionName.ROLLER_SHUTTER);

    /**
     * Results come back through the three AtomicBoolean out-parameters. Example: a device with
     * SWITCH_MULTILEVEL and BASIC gets isMultilevel true and isOnOff false, because BASIC is not
     * in the no-basic list. A device with neither thermostat nor multilevel functions gets isOnOff
     * true even if it has no on/off function, which leaves the on/off build to log the problem.
     */
    static void getActionAddressFunctionAvailable(Device newDevice, AtomicBoolean isOnOff, AtomicBoolean isMultilevel, AtomicBoolean isThermostat) {
        Collection<EFunctionName> functions = Utils.getFunctions(newDevice);
        isThermostat.set(Utils.contains(functions, THERMOSTAT_FUNCTIONS));
        isMultilevel.set(Utils.contains(functions, MULTILEVEL_FUNCTIONS));
        // For thermostat or multilevel devices the switch appears only with a real on/off
        // function. Every other device falls back to the switch.
        if (isThermostat.get() || isMultilevel.get()) {
            isOnOff.set(Utils.contains(functions, ON_OFF_FUNCTIONS_NO_BASIC));
        } else {
            isOnOff.set(true);
        }
    }

    /**
     * Appends at most one message, built from the device uid, the chosen function's setter name
     * and a single property with uid 1. The value mapping is: barrier OPEN/CLOSED, door lock
     * DOOR_UNSECURED/DOOR_SECURED, and binary or basic as int 100/0. When no on/off function
     * matches, nothing is appended and only a log line is written.
     */
    static void build(Device device, Collection<EFunctionName> functions, boolean isOn, Collection<ActionAddress> actions) {
        EFunctionName fName = Utils.getfirst(ON_OFF_FUNCTIONS, functions);
        if(fName != null) {
            ActionAddress.Builder builder = ActionAddress.newBuilder().setDeviceUid(device.getUid()).setFunctionName(fName.getSetter());
            switch (fName) {
                case BARRIER_OPERATOR:
                    actions.add(builder.addValues(
                            Property
                                    .newBuilder()
                                    .setUid(1)
                                    .setValue(PropertyValue
                                            .newBuilder()
                                            .setType(5)
                                            .setStringValue(isOn ? "OPEN" : "CLOSED")
                                            .build())
                                    .build())
                            .build());
                    break;
                // For a lock, "on" means unsecured, so a checked switch produces DOOR_UNSECURED.
                case DOOR_LOCK:
                    actions.add(builder.addValues(
                            Property
                                    .newBuilder()
                                    .setUid(1)
                                    .setValue(PropertyValue
                                            .newBuilder()
                                            .setType(5)
                                            .setStringValue(isOn ? "DOOR_UNSECURED" : "DOOR_SECURED")
                                            .build())
                                    .build())
                            .build());
                    break;
                // Both share the integer form. Example: a checked switch gives int 100 with type
                // 2, an unchecked one gives 0.
                case SWITCH_BINARY:
                case BASIC:
                    actions.add(builder.addValues(
                            Property
                                    .newBuilder()
                                    .setUid(1)
                                    .setValue(PropertyValue
                                            .newBuilder()
                                            .setType(2)
                                            .setIntValue(isOn ? 100 : 0)
                                            .build())
                                    .build())
                            .build());
                    break;
            }
        } else {
            // Nothing is appended here. The caller still returns its list, which may be empty.
            LogDebug.e(TAG, String.format("No functions on/off found, it must be a mistake, device %s should have onr of the following: %s", device.getName(), ON_OFF_FUNCTIONS));
        }
    }

    /**
     * Writes the progress unchanged as the int value of property uid 1, with no clamping here.
     * Example: a bar at 30 yields int 30 for SWITCH_MULTILEVEL or ROLLER_SHUTTER, whichever
     * getfirst returns.
     */
    static void build(Device device, Collection<EFunctionName> functions, int progress, Collection<ActionAddress> actions) {
        EFunctionName fName = Utils.getfirst(functions, MULTILEVEL_FUNCTIONS);
        if(fName != null) {
            actions.add(ActionAddress.newBuilder().setFunctionName(fName.getSetter()).setDeviceUid(device.getUid())
                    .addValues(
                            Property
                                    .newBuilder()
                                    .setUid(1)
                                    .setValue(PropertyValue
                                            .newBuilder()
                                            .setType(2)
                                            .setIntValue(progress)
                                            .build())
                                    .build())
                    .build());
        } else {
            LogDebug.e(TAG, String.format("No functions multilevel found, it must be a mistake, device %s should have onr of the following: %s", device.getName(),MULTILEVEL_FUNCTIONS));
        }
    }

    /**
     * When isOn is false, only a THERMOSTAT_MODE message carrying OFF is added, and temperature,
     * mode and fan mode are ignored. Otherwise up to three messages are added in the order mode,
     * fan mode, setpoint, each one only for a non-null argument.
     */
    static void build(Device device, boolean isOn, Temperature temperature, EMode mode, EFanMode fanMode, Collection<ActionAddress> actions) {
        if (!isOn) {
            actions.add(ActionAddress.newBuilder().setFunctionName(EFunctionName.THERMOSTAT_MODE.getSetter()).setDeviceUid(device.getUid())
                    .addValues(
                            Property
                                    .newBuilder()
                                    .setUid(1)
                                    .setValue(PropertyValue
                                            .newBuilder()
                                            .setType(5)
                                            .setStringValue(EMode.OFF.name())
                                            .build())
                                    .build())
                    .build());
        } else {
            if (mode != null) {
                actions.add(ActionAddress.newBuilder().setFunctionName(EFunctionName.THERMOSTAT_MODE.getSetter()).setDeviceUid(device.getUid())
                        .addValues(
                                Property
                                        .newBuilder()
                                        .setUid(1)
                                        .setValue(PropertyValue
                                                .newBuilder()
                                                .setType(5)
                                                .setStringValue(mode.name())
                                                .build())
                                        .build())
                        .build());
            }
            if (fanMode != null) {
                actions.add(ActionAddress.newBuilder().setFunctionName(EFunctionName.THERMOSTAT_FAN_MODE.getSetter()).setDeviceUid(device.getUid())
                        .addValues(
                                Property
                                        .newBuilder()
                                        .setUid(1)
                                        .setValue(PropertyValue
                                                .newBuilder()
                                                .setType(5)
                                                .setStringValue(fanMode.name())
                                                .build())
                                        .build())
                        .build());
            }
            // The setpoint message carries three properties whose uids depend on whether the mode
            // is COOL. Example: COOL at 24 in Celsius gives float 24 under uid 2, "COOLING" under
            // uid 23 and "CELCIUS" under uid 33. Any other mode, HEAT included, uses uids 1 and 50
            // with "HEATING".
            if (temperature != null) {
                actions.add(ActionAddress.newBuilder().setFunctionName(EFunctionName.THERMOSTAT_SETPOINT.getSetter()).setDeviceUid(device.getUid())
                        .addValues(
                                Property
                                        .newBuilder()
                                        .setUid(temperature.getMode() == EMode.COOL ? 2 : 1)
                                        .setValue(PropertyValue
                                                .newBuilder()
                                                .setType(3)
                                                .setFloatValue(temperature.getTemperature())
                                                .build())
                                        .build())
                        .addValues(
                                Property
                                        .newBuilder()
                                        .setUid(23)
                                        .setValue(PropertyValue
                                                .newBuilder()
                                                .setType(5)
                                                .setStringValue(temperature.getMode() == EMode.COOL ? "COOLING" : "HEATING")
                                                .build())
                                        .build())
                        .addValues(
                                Property
                                        .newBuilder()
                                        .setUid(temperature.getMode() == EMode.COOL ? 33 : 50)
                                        .setValue(PropertyValue
                                                .newBuilder()
                                                .setType(5)
                                                .setStringValue(temperature.getUnit() == ETemperatureUnit.FAHRENHEIT ? "FAHRENHEIT" : "CELCIUS")
                                                .build())
                                        .build())
                        .build());
            }
        }
    }

    /**
     * Leaves the listener null, so saves are validated but not delivered.
     */
    public ActionAddressFragment() {
        this(null);
    }

    public ActionAddressFragment(OnActionAddressChangedListenerV3 addressChangedListener) {
        this.addressChangedListener = addressChangedListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the save item is shown.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both the arguments and the activity are required, and their absence is treated as a
        // caller error.
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            throw new IllegalStateException("Bundle is null, check caller is sending the data!");
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity is null, check caller is attaching this to an activity!");
        }

        // Without a manager, devices or rules, a placeholder view is returned early. In that case
        // the spinner and control fields stay unset and none of the listeners are installed.
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getRules() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView textView = view.findViewById(R.id.emptyListViewMessage);
            textView.setText(R.string.empty_ha_list);
            return view;
        }

        View view = inflater.inflate(R.layout.shv2_ha_add_change_scene_layout, container, false);
        spinnerGroups = view.findViewById(R.id.shv2_group_spinner);
        spinnerEndPoints = view.findViewById(R.id.shv2_device_spinner);
        multilevelBar = view.findViewById(R.id.riscoMultilevel);
        boolean isNewDevice = bundle.getBoolean(IS_NEW_DEVICE, true);
        ArrayList<Integer> devices = bundle.getIntegerArrayList(DEVICES_UID_LIST);
        switchOnOff = view.findViewById(R.id.shv2_switchOnOff);
        // Starts unchecked, so a save before any state is loaded builds the "off" value.
        switchOnOff.setChecked(false);
        climateControl = view.findViewById(R.id.climate_control);

        // Hides every control until a device is chosen. With a null device these calls only change
        // visibility.
        showThermostat(false, null);
        showSeekBarProgress(false, null);
        showSwitch(false, null);
        // Each value list is sorted in place next, and the spinners show those same list objects.
        groupsMap = Utils.groupCurrentDevices(devices);

        for (List<Device> sortedDeviceList : groupsMap.values()) {
            // Compares lowercased display names, using the product description when the name is
            // empty. Example: "Kitchen" against an unnamed device described as "Alarm Panel" sorts
            // the panel first, since "alarm panel" < "kitchen".
            Collections.sort(sortedDeviceList, (d1, d2) -> {
                String name1 = d1.getName().equals("") ? d1.getProductDescription() : d1.getName();
                String name2 = d2.getName().equals("") ? d2.getProductDescription() : d2.getName();
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            });
        }
        setupSpinnerGroups(activity);

        // Edit mode needs the saved ACTIONS list, and its absence throws instead of silently
        // falling back to creating.
        if (!isNewDevice) {
            addresses = bundle.getParcelableArrayList(ACTIONS);
            if (addresses == null) {
                throw new IllegalStateException("The lsit of actions is null, you are in edit mode it forbidden!");
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        FragmentActivity activity = getActivity();
        // If the devices disappeared while the fragment was away, the whole back stack is popped,
        // including this fragment.
        if ((haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) && activity != null) {
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save icon is tinted through the design controller before the superclass call.
        inflater.inflate(R.menu.main_with_save_end_point, menu);
        MenuItem item = menu.findItem(R.id.menuItemSave);
        DesignController designController = DesignController.getInstance(getActivity());
        designController.setActionBarMenuIconColor(item, R.drawable.ha_green_check_icon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home delegates to the activity's back handling. Save pops this fragment only when
        // saveChanges succeeds. Both the save path and unknown items end by returning false.
        switch (item.getItemId()) {
            case android.R.id.home:
                backButtonWasPressed();
                return true;
            case R.id.menuItemSave:
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return false;
                }
                if (saveChanges(activity)) {
                    activity.getSupportFragmentManager().popBackStack();
                }
        }

        return false;
    }

    private void backButtonWasPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * The group spinner entries follow the iteration order of groupsMap's key set.
     */
    private void setupSpinnerGroups(FragmentActivity activity) {
        final GroupArrayAdapter groupArrayAdapter =
                new GroupArrayAdapter(activity, R.layout.simple_spinner_item, groupsMap.keySet().toArray(new Group[0]));

        groupArrayAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

        final DesignController designController = DesignController.getInstance(getActivity());
        // The popup background is replaced only for non-default design controllers, and only when
        // the named color resolves to a drawable.
        if (!(designController instanceof DefaultDesignController)) {
            final Drawable drawable = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
            if (drawable != null) {
                spinnerGroups.setPopupBackgroundDrawable(drawable);
            }
        }

        spinnerGroups.setAdapter(groupArrayAdapter);

        spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Clearing the selection and hiding the controls first means a save made after a
                // group change cannot use a device or control state from the previous group.
                newDevice = null;
                showSeekBarProgress(false, null);
                showThermostat(false, null);
                showSwitch(false, null);
                Group group = (Group) parent.getAdapter().getItem(position);
                // A group missing from the map yields an empty list, which leaves the device
                // spinner empty and newDevice null.
                List<Device> devicesList = StreamUtils.getInstance().computeIfAbsent(groupsMap, group, g -> new ArrayList<>());
                setupSpinnerDevices(activity, devicesList);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
    }

    /**
     * Builds the device spinner over devicesList. Adapter positions match list indices because the
     * array is made from that same list.
     */
    protected void setupSpinnerDevices(FragmentActivity activity, final List<Device> devicesList) {
        final DeviceArrayAdapter devicesArrayAdapter =
                new DeviceArrayAdapter(activity, R.layout.simple_spinner_item, devicesList.toArray(new Device[0]));

        devicesArrayAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

        final DesignController designController = DesignController.getInstance(getActivity());
        if (!(designController instanceof DefaultDesignController)) {
            final Drawable drawable = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
            if (drawable != null) {
                spinnerEndPoints.setPopupBackgroundDrawable(drawable);
            }
        }

        spinnerEndPoints.setAdapter(devicesArrayAdapter);

        spinnerEndPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The flags are recomputed from scratch for each selection, so every control's
                // visibility follows the newly chosen device.
                newDevice = devicesList.get(position);
                AtomicBoolean isOnOff = new AtomicBoolean(false);
                AtomicBoolean isMultilevel = new AtomicBoolean(false);
                AtomicBoolean isThermostat = new AtomicBoolean(false);
                getActionAddressFunctionAvailable(newDevice, isOnOff, isMultilevel, isThermostat);
                // Each show call also hides its control when its flag is false, so controls from
                // the previous device do not linger.
                showThermostat(isThermostat.get(), newDevice);
                showSwitch(isOnOff.get(), newDevice);
                showSeekBarProgress(isMultilevel.get(), newDevice);
                // Runs after the show calls, so in edit mode the saved values overwrite the
                // device's live state shown by those calls.
                if (addresses != null) {
                    setupAddresses(newDevice);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
    }

    /**
     * Hides the climate control when disabled, or when the device is null. Each sub-control (fan
     * mode, mode, thermometer) is shown only if the device has the matching function.
     */
    private void showThermostat(boolean isEnable, Device dev) {
        climateControl.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        if (dev != null && isEnable) {
            climateControl.deviceName(dev.getName());
            Function fanModeFunction = Utils.getFunctionByName(dev, EFunctionName.THERMOSTAT_FAN_MODE);
            climateControl.getFanMode().visibility(fanModeFunction != null ? View.VISIBLE : View.GONE);

            if (fanModeFunction != null) {
                climateControl.getFanMode().setEnums(Utils.getThermostatFanModes(dev));
            }
            boolean supportOnOff = false;
            List<EMode> modes = null;
            Function modeFunction = Utils.getFunctionByName(dev, EFunctionName.THERMOSTAT_MODE);
            climateControl.getMode().visibility(modeFunction != null ? View.VISIBLE : View.GONE);
            if (modeFunction != null) {
                modes = Utils.getThermostatModes(dev);
                // OFF is not offered as a mode. Its presence instead enables the on/off toggle
                // through supportOnOff, and RESUME is never offered.
                if (modes.contains(EMode.OFF)) {
                    supportOnOff = true;
                    modes.remove(EMode.OFF);
                }
                modes.remove(EMode.RESUME);
                climateControl.getMode().setEnums(modes);
                EMode currentMode = Utils.getCurrentMode(dev);
                if (currentMode != null) {
                    climateControl.getMode().value(currentMode);
                }
            }

            Function setPointFunction = Utils.getFunctionByName(dev, EFunctionName.THERMOSTAT_SETPOINT);
            climateControl.getThermometer().visibility(setPointFunction != null ? View.VISIBLE : View.GONE);
            // Picks the setpoint to show: the first remaining mode that has a setpoint name, else
            // the device's first setpoint mode, else COOL. Example: a device without a mode
            // function and with no setpoint modes falls through to COOL.
            if (setPointFunction != null) {
                EMode mode = null;
                if (modes != null) {
                    mode = StreamUtils.getInstance().filterFirst(modes, (m) -> m.getSetpointName() != null);
                }
                if (mode == null) {
                    List<EMode> setPointModes = Utils.getThermostatSetpointModes(dev);
                    mode = setPointModes != null && !setPointModes.isEmpty() ? setPointModes.get(0) : EMode.COOL;
                }
                setSetPointDetails(dev, mode);
            }

            climateControl.supportOnOff(supportOnOff);

            // Only a switch to HEAT or COOL reloads the thermometer's limits and temperature.
            // Other modes keep the current setpoint details.
            climateControl.setOnModeChangeEvent((climateControl, mode) -> {
                if (mode == EMode.HEAT || mode == EMode.COOL) {
                    setSetPointDetails(dev, mode);
                }
                return true;
            });
            climateControl.getThermometer().getButton().callOnClick();
            climateControl.refresh();
        }
    }

    /**
     * Each value falls back to what the thermometer already holds when the lookup returns null.
     * The unit is taken from the minimum temperature only, and the current temperature comes from
     * the device's own setpoint data for that mode.
     */
    private void setSetPointDetails(Device dev, EMode mode) {
        climateControl.getThermometer().setpoint(mode);
        Temperature tempMin = Utils.getThermostatSetpointMinimumTemperature(dev, mode, RiscoClimateControl.DEFAULT_MIN_TEMP);
        if (tempMin != null) {
            climateControl.getThermometer().minTemperature(tempMin.getTemperature());
            climateControl.getThermometer().unit(tempMin.getUnit());
        }
        Temperature tempMax = Utils.getThermostatSetpointMaximumTemperature(dev, mode, RiscoClimateControl.DEFAULT_MAX_TEMP);
        if (tempMax != null) {
            climateControl.getThermometer().maxTemperature(tempMax.getTemperature());
        }
        FunctionSetPoint functionsSetPoint = new FunctionSetPoint(dev);
        Float temp = functionsSetPoint.getCurrentTemperature(mode);
        if (temp != null) {
            climateControl.getThermometer().temperature(temp, false);
        }
    }

    /**
     * Reads the first multilevel function the device has, checking SWITCH_MULTILEVEL before
     * ROLLER_SHUTTER. The bar starts at property uid 1, or at 50 when that property is missing or
     * no function is found.
     */
    private void showSeekBarProgress(boolean isEnable, Device dev) {

        if (isEnable) {
            Function multiFunction = null;
            for (EFunctionName funcName : MULTILEVEL_FUNCTIONS) {
                multiFunction = Utils.getFunctionByName(dev, funcName);
                if (multiFunction != null) {
                    break;
                }
            }
            int value = 50;
            if (multiFunction != null) {
                value = Utils.getPropertyValueAsInt(multiFunction.getPropertyList(), 1, 50);
            }
            multilevelBar.setVisibility(View.VISIBLE);
            multilevelBar.progress(value);
        } else {
            multilevelBar.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first on/off function in ON_OFF_FUNCTIONS order, so a device with both DOOR_LOCK
     * and BASIC reflects the lock. A missing property counts as on for barrier and lock (the
     * defaults match the "on" strings) but as off for binary and basic, which default to 0. With
     * no function found, the switch is unchecked.
     */
    private void showSwitch(boolean isEnabled, Device dev) {
        if (isEnabled) {
            Function func = null;
            for (EFunctionName funcName : ON_OFF_FUNCTIONS) {
                func = Utils.getFunctionByName(dev, funcName);
                if (func != null) {
                    break;
                }
            }
            boolean isItOn = false;
            if (func != null) {
                isItOn = true;
                // Any function name outside the four on/off names leaves the switch unchecked.
                switch (EFunctionName.getByFunctionName(func.getName())) {
                    case BARRIER_OPERATOR:
                        isItOn = "OPEN".equals(Utils.getPropertyValueAsString(func.getPropertyList(), 1, "OPEN"));
                        break;
                    case DOOR_LOCK:
                        isItOn = "DOOR_UNSECURED".equals(Utils.getPropertyValueAsString(func.getPropertyList(), 1, "DOOR_UNSECURED"));
                        break;
                    case SWITCH_BINARY:
                    case BASIC:
                        isItOn = Utils.getPropertyValueAsInt(func.getPropertyList(), 1, 0) != 0;
                        break;
                    default:
                        isItOn = false;
                        break;
                }
            }
            switchOnOff.setVisibility(View.VISIBLE);
            switchOnOff.setChecked(isItOn);
        } else {
            switchOnOff.setVisibility(View.GONE);
        }
        switchOnOff.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false only when no device is selected. Otherwise the listener, when one is
     * available, receives the built list, even an empty one.
     */
    private boolean saveChanges(FragmentActivity activity) {
        if (newDevice == null) {
            Toast.makeText(activity, R.string.no_device_was_selected, Toast.LENGTH_LONG).show();
            return false;
        }
        if (addressChangedListener != null) {
            addressChangedListener.onActionAddressChanged(build(newDevice));
        }
        return true;
    }

    /**
     * Recomputes the flags from the device instead of trusting what is visible. Sections are
     * appended in the order on/off, multilevel, thermostat. Example: a thermostat that supports
     * OFF, with its toggle off, yields a single OFF mode message.
     */
    private List<ActionAddress> build(Device device) {
        List<ActionAddress> actionAddressList = new ArrayList<>();
        Collection<EFunctionName> functions = Utils.getFunctions(device);
        AtomicBoolean isOnOff = new AtomicBoolean(false);
        AtomicBoolean isMultilevel = new AtomicBoolean(false);
        AtomicBoolean isThermostat = new AtomicBoolean(false);
        getActionAddressFunctionAvailable(device, isOnOff, isMultilevel, isThermostat);
        if (isOnOff.get()) {
            Utils.getfirst(functions, ON_OFF_FUNCTIONS);
            build(device, functions, switchOnOff.isChecked(), actionAddressList);
        }
        if (isMultilevel.get()) {
            build(device, functions, multilevelBar.getProgress(), actionAddressList);
        }
        if (isThermostat.get()) {
            boolean isOn = true;
            // Off only when the device supports OFF and the toggle is off. A thermostat without
            // OFF support always builds as on.
            if(climateControl.isSupportOnOff() && !climateControl.isOnOff()) {
                isOn = false;
            }
            Temperature temperature = null;
            EMode mode = null;
            EFanMode fanMode = null;
            // Each value is taken only when the device has the matching function. The rest stay
            // null, so the static build skips them.
            if (isOn) {
                Function tempF = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
                // The setpoint message is built from the thermometer's current setpoint mode,
                // temperature and unit, not from the device.
                temperature = tempF == null ? null : new Temperature(climateControl.getThermometer().getSetpoint(), climateControl.getThermometer().getTemperature(), climateControl.getThermometer().getUnit());
                Function modeF = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE);
                mode = modeF == null ? null : climateControl.getMode().getValue();
                Function fanModeF = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE);
                fanMode = fanModeF != null ? climateControl.getFanMode().getValue() : null;
            }
            build(device, isOn, temperature, mode, fanMode, actionAddressList);
        }
        return actionAddressList;
    }

    /**
     * Applies only the saved addresses whose device uid equals dev's, through the predicate passed
     * to forEachNoException, and writes each one into the matching control.
     */
    private void setupAddresses(Device dev) {
        if (addresses != null) {
            AtomicBoolean refresh = new AtomicBoolean(false);
            StreamUtils.getInstance().forEachNoException(addresses, (address) -> {
                EFunctionName fName = EFunctionName.getByFunctionName(address.getFunctionName());
                if (fName != null) {
                    // Any thermostat address also sets the climate control's device name.
                    if (THERMOSTAT_FUNCTIONS.contains(fName)) {
                        climateControl.deviceName(dev.getName());
                    }
                    switch (fName) {
                        case BARRIER_OPERATOR:
                        case DOOR_LOCK:
                        case SWITCH_BINARY:
                        case BASIC:
                            boolean isItOn = false;
                            if (fName == EFunctionName.BARRIER_OPERATOR) {
                                isItOn = "OPEN".equals(Utils.getPropertyValueAsString(address.getValuesList(), 1, "OPEN"));
                            } else if (fName == EFunctionName.DOOR_LOCK) {
                                isItOn = "DOOR_UNSECURED".equals(Utils.getPropertyValueAsString(address.getValuesList(), 1, "DOOR_UNSECURED"));
                            } else {
                                // Any positive int counts as on. Example: 100 checks the switch
                                // and 0 clears it.
                                isItOn = Utils.getPropertyValueAsInt(address.getValuesList(), 1, 0) > 0;
                            }
                            switchOnOff.setChecked(isItOn);
                            break;
                        case THERMOSTAT_SETPOINT:
                            // The mode, temperature and unit are all read from the saved
                            // properties rather than the device. Nothing changes when the
                            // properties give no mode.
                            FunctionSetPoint setPoint = new FunctionSetPoint(address.getValuesList());
                            EMode mode = setPoint.getCurrentMode();
                            if (mode != null) {
                                climateControl.getThermometer().setpoint(mode);
                                Float temp = setPoint.getCurrentTemperature(mode);
                                if (temp != null) {
                                    climateControl.getThermometer().temperature(temp, false);
                                }
                                ETemperatureUnit unit = setPoint.getCurrentTemperatureUnit(mode);
                                if (unit != null) {
                                    climateControl.getThermometer().unit(unit);
                                }
                            }
                            break;
                        case THERMOSTAT_MODE:
                            EMode currentMode = Utils.getCurrentMode(address);
                            if (currentMode != null) {
                                // A saved OFF only turns the toggle off and leaves the mode
                                // selection as it was.
                                if (currentMode == EMode.OFF) {
                                    climateControl.onOff(false, false);
                                } else {
                                    climateControl.onOff(true, false);
                                    climateControl.getMode().value(currentMode);
                                }
                                // The refresh flag lives outside the loop and is never reset, so
                                // once set it also refreshes after every later matching address.
                                refresh.set(true);
                            }
                            break;
                        case THERMOSTAT_FAN_MODE:
                            EFanMode fanMode = Utils.getCurrentFanMode(address);
                            if (fanMode != null) {
                                climateControl.getFanMode().value(fanMode);
                                refresh.set(true);
                            }
                            break;
                        case SWITCH_MULTILEVEL:
                        case ROLLER_SHUTTER:
                            // A missing property gives 0 here, whereas showSeekBarProgress
                            // defaults to 50.
                            multilevelBar.progress(Utils.getPropertyValueAsInt(address.getValuesList(), 1, 0));
                            break;
                    }
                    if(refresh.get()) {
                        climateControl.refresh();
                    }
                }
            }, a -> a.getDeviceUid() == dev.getUid());
        }
    }

    /**
     * Receives the list built on save. The list may be empty when none of the device's function
     * groups produced a message.
     */
    public interface OnActionAddressChangedListenerV3 {

        void onActionAddressChanged(final List<ActionAddress> actionAddresses);
    }
}
