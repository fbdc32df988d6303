/*
 * Backs an expandable list of the home-automation devices in one group. organizeAndOrderDataList
 * pulls the group and its devices from RGSystem's HAManager, puts them under one header per device
 * type string, and sorts the headers by key and the devices by lower-cased name. getGroupView
 * draws a type header, and getChildView fills a recycled row, choosing per device type which of
 * the on/off button, seek bar and icon button are shown and what a tap or drag does. Taps and
 * finished drags build a DeviceArray and pass it to makePostRequestUpdateDevices, which
 * authenticates, posts it through ICAPI.execute and then calls organizeAndNotifyDataSetInvalidated
 * to rebuild the data on the UI thread and redraw. Seek-bar commands wait one second and are keyed
 * by device uid in runnableHashMap, so a newer action on a row replaces an older pending one; two
 * flags hold back rebuilds while a dimmer thumb is dragged.
 */
package com.fendavel.irisco.smarthome.base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.main.ThermostatFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Rows are recycled between devices of different types, so each type branch sets the visibility of
 * the on/off button, the seek-bar area and the icon button itself rather than trusting what the
 * previous device left.
 */
public class DevicesListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "DevicesListAdapter";

    private LayoutInflater inflater;
    /**
     * Ordered result of organizeAndOrderDataList: one pair per type key, holding that type's
     * devices sorted by name. getGroupCount, getGroup, getChildrenCount and getChild all index
     * into it, so list-view positions are positions here. It is cleared and refilled in place on
     * each rebuild.
     */
    private ArrayList<Pair<String, ArrayList<RiscoProtoBuffer.Device>>> devicesTypesList;
    private FragmentActivity fragmentActivity;
    /**
     * The group whose devices are listed. Each rebuild swaps it for the HAManager's current group
     * with the same uid, so later reads see that group's refreshed device uid list.
     */
    private RiscoProtoBuffer.Group group;
    private int groupIndex = 0;
    /**
     * Pending delayed seek-bar command per device uid. A drag end or an icon tap for the same uid
     * first removes the stored runnable from the seek bar's queue, so the later action replaces
     * the earlier one instead of both being sent.
     */
    private HashMap<Integer, Runnable> runnableHashMap;
    /**
     * True while a dimmer thumb is dragged; list refreshes requested meanwhile are held until release.
     */
    private boolean mIsListUpdateDisabled;
    /**
     * Set when organizeAndNotifyDataSetInvalidated is asked to rebuild while mIsListUpdateDisabled
     * is true; the dimmer's onStopTrackingTouch reads and clears it. Both flags are only touched
     * on the UI thread, in seek-bar callbacks and inside runOnUiThread.
     */
    private boolean mIsListUpdatePending;

    /**
     * Both constructors fill devicesTypesList at once through organizeAndOrderDataList, so the
     * adapter can answer getGroupCount as soon as it exists. Rows appear only if the HAManager
     * already holds the group's devices.
     */
    public DevicesListAdapter(LayoutInflater inflater, FragmentActivity fragmentActivity, RiscoProtoBuffer.Group group, int groupIndex) {
        this.inflater = inflater;
        this.groupIndex = groupIndex;
        this.fragmentActivity = fragmentActivity;
        this.group = group;
        devicesTypesList = new ArrayList<>();
        runnableHashMap = new HashMap<>();
        organizeAndOrderDataList();
    }

    /**
     * This constructor leaves groupIndex at its initial value 0.
     */
    public DevicesListAdapter(LayoutInflater inflater, ArrayList<Pair<String, ArrayList<RiscoProtoBuffer.Device>>> list,
                              FragmentActivity fragmentActivity, RiscoProtoBuffer.Group group) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.group = group;
        devicesTypesList = new ArrayList<>();
        runnableHashMap = new HashMap<>();
        organizeAndOrderDataList();
    }

    /**
     * Rebuilds devicesTypesList from scratch in five steps: refresh the group, gather its devices
     * in the group's uid order, bucket them by type string, merge dimmers into the on/off bucket,
     * then order the buckets and the devices inside them.
     */
    private void organizeAndOrderDataList() {
        devicesTypesList.clear();
        List<RiscoProtoBuffer.Group> deviceGroups= RGSystem.getInstance().getHaManager().getGroups();

        // refresh group devices list if not deleted
        for(RiscoProtoBuffer.Group iterGroup : deviceGroups) {
            // Matching is by uid, so an updated copy of the same group replaces the held one. If
            // no group matches, the old group and its device uids are kept and its devices are
            // still looked up.
            if(iterGroup.getUid() == group.getUid()) {
                group = iterGroup;
                break;
            }
        }

        List<RiscoProtoBuffer.Device> groupDevices = new ArrayList<>();
        // For each uid in the group the whole device list is scanned, so a uid with no device is
        // skipped. contains uses the device's equals, so a device listed twice in the group is
        // added once.
        for (int groupDeviceUid : group.getDeviceList()) {
            List<RiscoProtoBuffer.Device> devices = RGSystem.getInstance().getHaManager().getDevices();
            for (RiscoProtoBuffer.Device device : devices) {
                if (device.getUid() == groupDeviceUid && !groupDevices.contains(device)) {
                    groupDevices.add(device);
                }
            }
        }
        
        // Keys are the strings returned by getDeviceTypeStr, the same strings getDeviceTypeName
        // and setChildViewByDeviceType switch on.
        HashMap<String, ArrayList<RiscoProtoBuffer.Device>> devicesMap = new HashMap<>();
        for (RiscoProtoBuffer.Device device : groupDevices) {
            String deviceType = RGSystem.getInstance().getHaManager().getDeviceTypeStr(device);
            if (devicesMap.containsKey(deviceType)) {
                devicesMap.get(deviceType).add(device);
            } else {
                ArrayList<RiscoProtoBuffer.Device> deviceTypeList = new ArrayList<>();
                deviceTypeList.add(device);
                devicesMap.put(deviceType, deviceTypeList);
            }
        }

        // Dimmers join the on/off bucket only when both kinds exist. With dimmers alone they keep
        // their own MULTILEVEL_SWITCH header, which getDeviceTypeName also labels as lighting.
        // Merged dimmers still draw as dimmers, since getChildView asks each device for its own
        // type again.
        if (devicesMap.get("BINARY_SWITCH")!=null && devicesMap.get("MULTILEVEL_SWITCH")!=null) {
            devicesMap.get("BINARY_SWITCH").addAll(devicesMap.get("MULTILEVEL_SWITCH"));
            devicesMap.remove("MULTILEVEL_SWITCH");
        }

        // TreeSet orders the keys by String order, e.g. THERMOSTAT, BINARY_SWITCH, SHUTTER become
        // BINARY_SWITCH, SHUTTER, THERMOSTAT. Header order follows these keys, not the translated
        // labels shown.
        TreeSet<String> treeSet = new TreeSet<>(devicesMap.keySet());
        for (String deviceType : treeSet) {
            ArrayList<RiscoProtoBuffer.Device> devices = devicesMap.get(deviceType);
            // Names are compared after toLowerCase with the default locale, so "kitchen" and
            // "Hall" order as Hall, kitchen. The map's list is sorted in place and the same list
            // object goes into the pair.
            Collections.sort(devices, (device1, device2) ->
                    device1.getName().toLowerCase().compareTo(device2.getName().toLowerCase()));
            devicesTypesList.add(new Pair<>(deviceType, devices));
        }
    }

    @Override
    public int getGroupCount() {
        return devicesTypesList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition must be below getGroupCount; a position outside the list throws from
        // ArrayList.get.
        return devicesTypesList.get(groupPosition).second.size();
    }

    @Override
    public Pair<String, ArrayList<RiscoProtoBuffer.Device>> getGroup(int groupPosition) {
        return devicesTypesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return devicesTypesList.get(groupPosition).second.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (view == null) {
            // Inflated without a parent. The layout's root is the CheckedTextView itself, which is
            // why the holder stores the cast root view.
            view = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_row, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.checkedTextView = (CheckedTextView) view;
            view.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }

        // getInstance may return null, and then the header keeps the layout's own background.
        DesignController designController = DesignController.getInstance(fragmentActivity);
        if (designController != null) {
            designController.setTabViewBackgroundColor(view);
        }

        Pair<String, ArrayList<RiscoProtoBuffer.Device>> group1 = getGroup(groupPosition);
        groupViewHolder.checkedTextView.setText(getDeviceTypeName(group1.first));
        // The checked state follows expand and collapse on each redraw of the header.
        groupViewHolder.checkedTextView.setChecked(isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // A recycled row already has its holder in the tag. Only a fresh inflation looks up the
        // child views and fetches a DesignController for this row's context.
        if (view == null) {
            view = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_group_details, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.relativeLayoutDevice = view.findViewById(R.id.relativeLayoutDevice);
            childViewHolder.textViewName = view.findViewById(R.id.textViewName);
            childViewHolder.textViewDescription = view.findViewById(R.id.textViewDescription);
            childViewHolder.buttonOnOff = view.findViewById(R.id.buttonOnOff);
            childViewHolder.relativeLayoutSeekBar = view.findViewById(R.id.relativeLayoutSeekBar);
            childViewHolder.buttonViewLamp = view.findViewById(R.id.buttonViewLamp);
            childViewHolder.progressBarActivate = view.findViewById(R.id.progressBarActivate);
            childViewHolder.seekBarStrength = view.findViewById(R.id.seekBarStrength);
            childViewHolder.imageViewMinus = view.findViewById(R.id.imageViewMinus);
            childViewHolder.imageViewPlus = view.findViewById(R.id.imageViewPlus);
            childViewHolder.progressBarActivate = view.findViewById(R.id.progressBarActivate);
            childViewHolder.designController = DesignController.getInstance(view.getContext());
            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        RiscoProtoBuffer.Device localDevice = (RiscoProtoBuffer.Device) getChild(groupPosition, childPosition);
        Log.i(TAG, String.format("Device Name %s", localDevice.getName()));

        setDeviceName(localDevice, childViewHolder);
        setDeviceDescription(localDevice, childViewHolder);
        // The type is read from the device, not from the bucket key, so a dimmer merged under
        // BINARY_SWITCH still gets the dimmer controls. The name is set before this call, and the
        // dimmer branch relies on that: it captures the name text just set so its delayed command
        // can recognise the row later.
        setChildViewByDeviceType(childViewHolder, localDevice, RGSystem.getInstance().getHaManager().getDeviceTypeStr(localDevice));
        return view;
    }

    /**
     * Returns a string resource id for a header key. Any key without a case, including a type
     * string not listed here, gets the "other" label.
     */
    private int getDeviceTypeName(String deviceTypeStr){
        switch(deviceTypeStr){
            case "BINARY_SWITCH":
            case "MULTILEVEL_SWITCH":
                return R.string.lighting;
            case "THERMOSTAT":
                return R.string.climate_control;
            case "SHUTTER":
                return R.string.shutters_and_curtains;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                return R.string.door_locks;
            case "BOILER":
                return R.string.water_heater;
            default:
                return R.string.other;
        }
    }

    /**
     * The text comes from getStateText, which is empty for types it does not handle.
     */
    private void setDeviceDescription(RiscoProtoBuffer.Device device, ChildViewHolder deviceListViewHolder) {
        String description = getStateText(device);
        deviceListViewHolder.textViewDescription.setText(description);
    }

    /**
     * Fallback order is name, then product description, then the device string, "#" and the uid;
     * e.g. uid 12 with neither name nor description shows the device string followed by "#12".
     */
    private void setDeviceName(RiscoProtoBuffer.Device device, ChildViewHolder childViewHolder) {
        if (device.getName() != null && !device.getName().equals("")) {
            childViewHolder.textViewName.setText(device.getName());
        } else if (!TextUtils.isEmpty(device.getProductDescription())) {
            childViewHolder.textViewName.setText(device.getProductDescription());
        } else {
            childViewHolder.textViewName.setText(fragmentActivity.getString(R.string.device) + "#" + device.getUid());
        }
    }

    /**
     * Dispatches on the device's own type string. Types with no case fall to the generic on/off
     * branch, which drives them through SWITCH_BINARY.
     */
    private void setChildViewByDeviceType(ChildViewHolder avh, RiscoProtoBuffer.Device device, String deviceTypeStr) {
        switch (deviceTypeStr) {
            case "BINARY_SWITCH":
                setChildViewByDeviceTypeBinarySwitch(avh, device);
                break;
            case "MULTILEVEL_SWITCH":
                setChildViewByDeviceMultiLevelSwitch(avh, device);
                break;
            case "THERMOSTAT":
                setChildViewByDeviceTypeClimateControl(avh, device);
                break;
            case "SHUTTER":
                setChildViewByDeviceMultiLevelSwitchShutter(avh, device);
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                // A specific type other than keypad door lock or barrier add-on shows no control.
                // getStateText derives the same value by splitting the type string.
                String deviceSpecificType = HAManager.getDeviceTypeStrSpecific(device);
                if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    setChildViewByDeviceTypeDoorLock(avh, device);
                } else if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    setChildViewByDeviceTypeGarageDoor(avh, device);
                } else {
                    // With an unrecognised specific type only the name and the description remain;
                    // the icon's listener is also removed.
                    avh.buttonOnOff.setVisibility(Button.GONE);
                    avh.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
                    avh.buttonViewLamp.setVisibility(View.GONE);
                    avh.buttonViewLamp.setOnClickListener(null);
                    avh.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
                }
                break;
            case "BOILER":
                setChildViewByDeviceTypeWaterHeater(avh, device);
                break;
            default:
                setChildViewByDeviceTypeDefault(avh, device);
                break;
        }
    }

    // Boiler (Water Heater) View Lamp
    private void setChildViewByDeviceTypeWaterHeater(ChildViewHolder cvh, final RiscoProtoBuffer.Device device) {
        // Water-heater rows show only the boiler icon. A dead device or one without SWITCH_BINARY
        // data gets the off icon and a tap that only shows an error; otherwise the icon mirrors
        // the on state and a tap toggles it.
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        cvh.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        cvh.buttonViewLamp.setVisibility(View.VISIBLE);
        cvh.buttonOnOff.setVisibility(Button.GONE);

        // device is dead or has no data: show the off icon and an error on click
        if (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "SWITCH_BINARY")) {
            cvh.buttonViewLamp.setSelected(false);
            cvh.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            cvh.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_off));
            cvh.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                }
            });
        } else {
            if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                cvh.buttonOnOff.setText(fragmentActivity.getString(R.string.turn_on));
                cvh.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_on));
                cvh.buttonViewLamp.setSelected(true);
            } else {
                cvh.buttonOnOff.setText(fragmentActivity.getString(R.string.turn_off));
                cvh.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_boiler_off));
                cvh.buttonViewLamp.setSelected(false);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
            lp.setMargins(0, 0, 10, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            cvh.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            // The tap makes the icon non-clickable and shows the spinner until a refresh rebinds
            // the row; setOnClickListener during that rebind makes the icon clickable again.
            cvh.buttonViewLamp.setOnClickListener(view -> {
                cvh.buttonViewLamp.setClickable(false);
                cvh.progressBarActivate.setVisibility(ProgressBar.VISIBLE);

                // toggle the state
                float currentState = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") ? 0 : 255;
                // Sends 0 when the device reads as on and 255 when it reads as off. The on state
                // is read at tap time from the device object captured when the row was bound.
                RiscoProtoBuffer.DeviceArray updatedDevice = haManager.buildDeviceArray(1, currentState,
                        "SWITCH_BINARY", device.getUid(), device.getStatus());
                makePostRequestUpdateDevices(updatedDevice);
            });
        }
    }

    /**
     * Turns a shutter level into text. -1914 gives the unknown text. Other values are capped at
     * 99, scaled by 100/99 and rounded: 99 gives 100 and reads fully opened, 0 reads fully closed,
     * and 50 gives 50.505, rounded to 51, shown through the "opened" format.
     */
    private String getStateTextShutter(int shutterState) {
        String stateText;
        if (shutterState == -1914) {
            stateText = fragmentActivity.getString(R.string.unknown);
        } else {
            int shutterStateToShow = (Math.round((shutterState > 99 ? 99 : shutterState) * (100f / 99f)));
            // Only exactly 100 and 0 after scaling get the fully opened or closed wording; every
            // other result goes through the percent format.
            switch (shutterStateToShow) {
                case 100:
                    stateText = fragmentActivity.getText(R.string.fully_opened).toString();
                    break;
                case 0:
                    stateText = fragmentActivity.getText(R.string.fully_closed).toString();
                    break;
                default:
                    stateText = String.format(Locale.getDefault(), fragmentActivity.getString(R.string.value_opened), shutterStateToShow);
                    break;
            }
        }

        return stateText;
    }

    /**
     * Builds the row's description per type key, checking aliveness and data first where the type
     * needs them. Any type without a case, and an entry-control device whose specific type is
     * neither keypad door lock nor barrier add-on, returns an empty string.
     */
    private String getStateText(RiscoProtoBuffer.Device localDevice) {
        String stateText = "";

        HAManager haManager = RGSystem.getInstance().getHaManager();
        String deviceTypeStr = haManager.getDeviceTypeStr(localDevice);
        switch (deviceTypeStr) {
            case "BINARY_SWITCH":
                if (!haManager.isDeviceAlive(localDevice) || !haManager.isDeviceHasData(localDevice, "SWITCH_BINARY")) {
                    stateText = fragmentActivity.getString(R.string.device_not_alive);
                } else {
                    if (haManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY")) {
                        stateText = fragmentActivity.getString(R.string.on);
                    } else {
                        stateText = fragmentActivity.getString(R.string.off);
                    }
                }
                break;
            case "BOILER":
                if (!haManager.isDeviceAlive(localDevice) || !haManager.isDeviceHasData(localDevice, "SWITCH_BINARY")) {
                    stateText = fragmentActivity.getString(R.string.device_not_alive);
                } else {
                    if (haManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY")) {
                        stateText = fragmentActivity.getString(R.string.on);
                    } else {
                        stateText = fragmentActivity.getString(R.string.off);
                    }
                }
                break;
            case "THERMOSTAT":
                // "N/A" stays unless the setpoint function and its property with id 1 both exist.
                // The float is printed with String.valueOf, so 21 shows as 21.0°C. Thermostats get
                // no aliveness check.
                stateText = "N/A";
                RiscoProtoBuffer.Function onFunction = RGSystem.getInstance().getHaManager().getFunction(localDevice, "THERMOSTAT_SETPOINT");
                if (onFunction != null) {
                    RiscoProtoBuffer.Property onProperty = RGSystem.getInstance().getHaManager().getProperty(onFunction, 1);
                    if (onProperty != null) {
                        float temperature = onProperty.getValueFloat();
                        stateText = String.valueOf(temperature) + "°C";
                    }
                }
                break;
            case "MULTILEVEL_SWITCH":
                if (!haManager.isDeviceAlive(localDevice) || !haManager.isDeviceHasData(localDevice, "SWITCH_MULTILEVEL")) {
                    stateText = fragmentActivity.getString(R.string.device_not_alive);
                } else {
                    // Uses the display value, e.g. 40 gives on, dimmer and 40%; 0 or less gives
                    // off.
                    int strength = haManager.getMultiLevelSwitchValueToShow(localDevice);
                    if (strength > 0) {
                        stateText = fragmentActivity.getString(R.string.on) + ", " + fragmentActivity.getString(R.string.dimmer) + " " + String.valueOf(strength) + "%";
                    } else {
                        stateText = fragmentActivity.getString(R.string.off);
                    }
                }
                break;
            case "SHUTTER":
                if (!haManager.isDeviceAlive(localDevice) || !haManager.isDeviceHasData(localDevice, "SWITCH_MULTILEVEL")) {
                    stateText = fragmentActivity.getString(R.string.device_not_alive);
                } else {
                    // Shutters pass the raw level, which getStateTextShutter caps and scales
                    // itself.
                    int shutterStateToShow = haManager.getMultiLevelSwitchValue(localDevice);
                    stateText = getStateTextShutter(shutterStateToShow);
                }
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                // When the comma-separated type string has fewer than three entries, the specific
                // type stays empty, neither branch below matches, and the text stays empty.
                String deviceSpecificType = "";

                String deviceType = localDevice.getType();
                String[] properties = deviceType.split(",");
                // the specific type is the third comma-separated entry
                if (properties.length > 2) {
                    deviceSpecificType = properties[2];
                }

                if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    // Any lock value above zero reads as locked, with the battery text appended in
                    // parentheses, e.g. locked (battery:80%). Unlike the barrier branch, there is
                    // no aliveness or data check.
                    stateText = haManager.getDoorLockValue(localDevice) > 0 ? fragmentActivity.getString(R.string.locked) : fragmentActivity.getString(R.string.unlocked);
                    stateText += " (" + fragmentActivity.getString(R.string.battary) + ":" + getBatteryPercent(localDevice) + ")";
                } else if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    if (!haManager.isDeviceAlive(localDevice) || !haManager.isDeviceHasData(localDevice, "BARRIER_OPERATOR_SET")) {
                        stateText = fragmentActivity.getString(R.string.device_not_alive);
                    } else {
                        // Barrier values map as 0 closed, 255 open and 253 door problem; any other
                        // value is shown as open.
                        int barriarState = haManager.getFunctionValue(localDevice, "BARRIER_OPERATOR_SET");
                        if (barriarState == 0) {
                            stateText = fragmentActivity.getString(R.string.closed);
                        } else if (barriarState == 255) {
                            stateText = fragmentActivity.getString(R.string.open);
                        } else if (barriarState == 253) {
                            stateText = fragmentActivity.getString(R.string.door_problem);
                        } else {
                            stateText = fragmentActivity.getString(R.string.open);
                        }
                    }
                }
                break;
            case "default":
                break;
        }
        return stateText;
    }

    /**
     * Thermostat rows show only the on/off button, relabelled with the set text; it opens
     * ThermostatFragment for this device instead of sending a command.
     */
    private void setChildViewByDeviceTypeClimateControl(ChildViewHolder childViewHolder, RiscoProtoBuffer.Device localDevice) {
        hideSeekBarAndLampShowOnOff(childViewHolder);
        childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
        childViewHolder.buttonOnOff.setText(R.string.set);
        childViewHolder.buttonOnOff.setSelected(false);

        childViewHolder.buttonOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The device goes to the fragment as a Parcelable under the key DEVICE. The title
                // uses the name, or the product description when the name is empty, and is also
                // stored in SharedState.
                bundle.putParcelable("DEVICE", localDevice);
                ThermostatFragment homeAutomationDeviceThermostatFragment = new ThermostatFragment();
                homeAutomationDeviceThermostatFragment.setArguments(bundle);
                String deviceName;
                if (!TextUtils.isEmpty(localDevice.getName())) {
                    deviceName = localDevice.getName();
                } else {
                    deviceName = localDevice.getProductDescription();
                }

                fragmentActivity.setTitle(deviceName);
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(deviceName);
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                // The fragment replaces frame_container and the transaction joins the back stack,
                // so back returns to this list.
                fragmentTransaction.replace(R.id.frame_container, homeAutomationDeviceThermostatFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        childViewHolder.designController.setButtonImageColor(childViewHolder.buttonOnOff);
    }

    private void hideSeekBarAndLampShowOnOff(ChildViewHolder childViewHolder) {
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.GONE);
        childViewHolder.buttonOnOff.setVisibility(Button.VISIBLE);
    }

    /**
     * Dimmer rows show the seek bar and the lamp icon, with the bar set from the device's level. A
     * lamp tap sends 0 or 90 at once, and a drag sends the released position one second after
     * release.
     */
    private void setChildViewByDeviceMultiLevelSwitch(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        final HAManager mHAManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.VISIBLE);
        // The old listener is removed before setProgress because the recycled bar may still carry
        // a listener bound to another device, which would react to this programmatic change.
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(null);
        childViewHolder.seekBarStrength.setProgress(mHAManager.getMultiLevelSwitchValue(localDevice));
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);

        RGSystem rgSystem = RGSystem.getInstance();
        RGColorMap colorMap = RGColorMap.getInstance();

        // In the three named designs the progress track is tinted white, but only when RGColorMap
        // holds colors; the shutter branch tints without that check.
        if (rgSystem.isFalckDesign() || rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign()) {
            if (colorMap.getColors().size() > 0) {
                Drawable drawableSeekBar = childViewHolder.seekBarStrength.getProgressDrawable();
                drawableSeekBar.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                childViewHolder.seekBarStrength.setProgressDrawable(drawableSeekBar);
            }
        }

        // A dead device or one without SWITCH_MULTILEVEL data shows the off lamp and disables the
        // bar and the minus and plus images. The lamp stays clickable, and its listener reports
        // the error.
        if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "SWITCH_MULTILEVEL")) {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.seekBarStrength.setEnabled(false);
            childViewHolder.imageViewMinus.setEnabled(false);
            childViewHolder.imageViewPlus.setEnabled(false);
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
        } else {
            childViewHolder.seekBarStrength.setEnabled(true);
            childViewHolder.imageViewMinus.setEnabled(true);
            childViewHolder.imageViewPlus.setEnabled(true);

            if (mHAManager.isSwitchDeviceOn(localDevice, "SWITCH_MULTILEVEL")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
        lp.setMargins(0, 0, 10, 0);
        lp.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);

        childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap repeats the bind-time aliveness and data check on the same captured
                // device.
                if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "SWITCH_MULTILEVEL")) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                } else {
                    // A pending delayed drag command for this uid is removed first, so it cannot
                    // follow and undo the tap's command.
                    if (runnableHashMap.containsKey(localDevice.getUid())) {
                        Runnable originalRunnable = runnableHashMap.get(localDevice.getUid());
                        childViewHolder.seekBarStrength.removeCallbacks(originalRunnable);
                    }
                    // Icon and bar stay non-clickable until a refresh rebinds the row;
                    // setOnClickListener on rebind makes the icon clickable again.
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.seekBarStrength.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);

                    int currentStrength = mHAManager.getMultiLevelSwitchValueToShow(localDevice);
                    int newStrength = Math.round(childViewHolder.seekBarStrength.getProgress() * 99 / 99);

                    // The three conditions reduce to one rule: a bar above zero with a current
                    // value of zero or more turns the lamp off and sends 0; any other case turns
                    // it on at 90. E.g. bar 40 and current 40 sends 0; bar 0 sends 90 whatever the
                    // current value.
                    if (currentStrength > 0 && currentStrength == newStrength
                            || currentStrength > 0 && newStrength > 0
                            || currentStrength == 0 && newStrength > 0) {
                        childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                        childViewHolder.buttonViewLamp.setSelected(false);
                        childViewHolder.seekBarStrength.setProgress(0);
                        newStrength = 0;
                    } else {
                        childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                        childViewHolder.buttonViewLamp.setSelected(true);
                        childViewHolder.seekBarStrength.setProgress(90);
                        newStrength = 90;
                    }
                    // The bar and icon already show the chosen level before any reply; the next
                    // rebuild redraws them from the HAManager's data.
                    RiscoProtoBuffer.DeviceArray updatedDevice = mHAManager.buildDeviceArray(1, newStrength, "SWITCH_MULTILEVEL",
                            localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDevice);
                }
            }
        });

        // The name shown at bind time is kept so the delayed runnable can tell whether this
        // recycled row still shows the same device before showing its spinner.
        final String localDeviceName = childViewHolder.textViewName.getText().toString();
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Per-bind listener state. progressValueInitial is the position to snap back to, and
            // shouldHandle says whether the current touch may change the level. It starts false,
            // so no change is accepted before a touch begins.
            private int progressValue = 0;
            private boolean shouldHandle = false;
            private int progressValueInitial = childViewHolder.seekBarStrength.getProgress();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While shouldHandle is false, any change, from touch or from code, is undone by
                // restoring progressValueInitial. The nested callback this restore causes sets the
                // same value again, which fires nothing, so the loop stops there.
                if (!shouldHandle) {
                    seekBar.setProgress(progressValueInitial);
                    return;
                }

                progressValue = progress;
                String strengthText;
                // During the drag only the icon and the description change, e.g. progress 40 shows
                // on, dimmer and 40%, and progress 0 shows off. Nothing is sent until release.
                if (progressValue == 0) {
                    childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                    childViewHolder.buttonViewLamp.setSelected(false);
                    strengthText = fragmentActivity.getText(R.string.off).toString();
                } else {
                    childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                    childViewHolder.buttonViewLamp.setSelected(true);
                    int scalledProgressValue = Math.round((1.0f * progressValue * 99) / 99);
                    strengthText = fragmentActivity.getText(R.string.on) + ", " + fragmentActivity.getText(R.string.dimmer) + " " + String.valueOf(scalledProgressValue) + "%";
                }

                childViewHolder.textViewDescription.setText(strengthText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged, list refreshes are held back. This stops a reply for
                // any device from rebuilding this row and moving the thumb under the finger. The
                // flag clears on release. A held refresh then runs at once only if no command
                // follows; otherwise the command's reply rebuilds the list.
                mIsListUpdateDisabled = true;
                // The start position is saved so that a refused drag snaps back to it. Only
                // aliveness is checked here, not SWITCH_MULTILEVEL data.
                progressValueInitial = seekBar.getProgress();
                if (!mHAManager.isDeviceAlive(localDevice)) {
                    shouldHandle = false;
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                } else {
                    shouldHandle = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsListUpdateDisabled = false;
                boolean runHeldRefresh = mIsListUpdatePending && !shouldHandle;
                mIsListUpdatePending = false;
                if (runHeldRefresh) {
                    organizeAndNotifyDataSetInvalidated();
                }
                // A refused drag ends here, and an accepted one goes on to schedule the command.
                if (!shouldHandle) {
                    return;
                }

                // The released position is captured now, so the delayed runnable sends this value
                // even if the bar moves afterwards.
                final int lumianceValue = seekBar.getProgress();
                Runnable updateRunnable = new Runnable() {

                    @Override
                    public void run() {
                        childViewHolder.buttonViewLamp.setClickable(false);
                        childViewHolder.seekBarStrength.setClickable(false);
                        // Clickability is cleared even if the row now shows another device, but
                        // the spinner appears only when the name still matches the captured one.
                        if (childViewHolder.textViewName.getText().toString().equals(localDeviceName)) {
                            childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                        }
                        RiscoProtoBuffer.DeviceArray updatedDevice = mHAManager.buildDeviceArray(1, lumianceValue, "SWITCH_MULTILEVEL",
                                localDevice.getUid(), localDevice.getStatus());
                        makePostRequestUpdateDevices(updatedDevice);
                    }
                };

                // Replaces any earlier pending command for this uid, so repeated drags on this row
                // within one second send only the last position.
                if (runnableHashMap.containsKey(localDevice.getUid())) {
                    Runnable originalRunnable = runnableHashMap.get(localDevice.getUid());
                    childViewHolder.seekBarStrength.removeCallbacks(originalRunnable);
                }
                runnableHashMap.put(localDevice.getUid(), updateRunnable);
                childViewHolder.seekBarStrength.postDelayed(updateRunnable, 1000);
            }


        });

    }

    // Shutters and Curtains
    private void setChildViewByDeviceMultiLevelSwitchShutter(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        // Shutter rows reuse the dimmer controls with the bar capped at 99, roller icons, and down
        // and up images in place of minus and plus. A tap sends 0 or 99 at once, and a drag sends
        // the released level one second after release.
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.VISIBLE);

        int shutterLevelValue = haManager.getMultiLevelSwitchValue(localDevice);
        // The bar's range becomes 0 to 99, the levels getStateTextShutter and
        // getDrawableResourceShutter expect, with 99 as fully open.
        childViewHolder.seekBarStrength.setMax(99);
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(null);
        childViewHolder.seekBarStrength.setProgress(shutterLevelValue);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        childViewHolder.buttonViewLamp.setImageResource(getDrawableResourceShutter(shutterLevelValue));
        childViewHolder.imageViewMinus.setImageResource(R.drawable.ha_roller_down);
        childViewHolder.imageViewPlus.setImageResource(R.drawable.ha_roller_up);

        // Selected means not fully closed, so any level above 0 selects the icon.
        if (shutterLevelValue == 0) {
            childViewHolder.buttonViewLamp.setSelected(false);
        } else {
            childViewHolder.buttonViewLamp.setSelected(true);
        }

        RGSystem rgSystem = RGSystem.getInstance();
        if (rgSystem.isFalckDesign() || rgSystem.isUnifiedDesign() || rgSystem.isColoredDesign()) {
            Drawable drawableSeekBar = childViewHolder.seekBarStrength.getProgressDrawable();
            drawableSeekBar.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            childViewHolder.seekBarStrength.setProgressDrawable(drawableSeekBar);
        }

        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(200, 200);
        layoutParameters.setMargins(0, 0, 10, 0);
        layoutParameters.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
        layoutParameters.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        childViewHolder.progressBarActivate.setVisibility(View.INVISIBLE);
        childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only aliveness is checked on tap; the dimmer also requires SWITCH_MULTILEVEL
                // data.
                if (!haManager.isDeviceAlive(localDevice)) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                } else {
                    if (runnableHashMap.containsKey(localDevice.getUid())) {
                        Runnable originalRunnable = runnableHashMap.get(localDevice.getUid());
                        childViewHolder.seekBarStrength.removeCallbacks(originalRunnable);
                    }
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.seekBarStrength.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);

                    int newStrength;
                    // The bar position, not the device value, decides the action: any opening
                    // closes fully with 0, and a closed bar opens fully with 99.
                    if (childViewHolder.seekBarStrength.getProgress() > 0) {
                        childViewHolder.buttonViewLamp.setImageResource(R.drawable.ha_roller_closed);
                        childViewHolder.buttonViewLamp.setSelected(false);
                        childViewHolder.seekBarStrength.setProgress(0);
                        newStrength = 0;
                    } else {
                        childViewHolder.buttonViewLamp.setImageResource(R.drawable.ha_roller_open);
                        childViewHolder.buttonViewLamp.setSelected(true);
                        childViewHolder.seekBarStrength.setProgress(99);
                        newStrength = 99;
                    }

                    RiscoProtoBuffer.DeviceArray updatedDevice = haManager.buildDeviceArray(1, newStrength, "SWITCH_MULTILEVEL",
                            localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDevice);
                }
            }
        });

        // Uses the same snap-back and delayed-send scheme as the dimmer listener, but it never
        // sets mIsListUpdateDisabled, so a refresh during a shutter drag rebuilds the list at
        // once.
        childViewHolder.seekBarStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressValue = 0;
            int progressValueInitial = childViewHolder.seekBarStrength.getProgress();
            boolean shouldHandle = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!shouldHandle) {
                    seekBar.setProgress(progressValueInitial);
                    return;
                }
                progressValue = progress;

                if (progressValue == 0) {
                    childViewHolder.buttonViewLamp.setImageResource(R.drawable.ha_roller_closed);
                    childViewHolder.buttonViewLamp.setSelected(false);
                } else {
                    childViewHolder.buttonViewLamp.setImageResource(getDrawableResourceShutter(progressValue));
                    childViewHolder.buttonViewLamp.setSelected(true);
                }
                // E.g. dragging to 50 shows the opened text with 51, because of
                // getStateTextShutter's scaling.
                String shutterText = getStateTextShutter(progressValue);
                childViewHolder.textViewDescription.setText(shutterText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressValueInitial = seekBar.getProgress();
                if (!haManager.isDeviceAlive(localDevice)) {
                    shouldHandle = false;
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                            fragmentActivity.getString(R.string.device_unavailable_message),
                            fragmentActivity.getString(R.string.general_error));
                } else {
                    shouldHandle = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!shouldHandle) {
                    return;
                }

                final int newShutterValue = seekBar.getProgress();
                Runnable updateRunnable = new Runnable() {

                    @Override
                    public void run() {
                        childViewHolder.buttonViewLamp.setClickable(false);
                        childViewHolder.seekBarStrength.setClickable(false);
                        childViewHolder.progressBarActivate.setVisibility(View.VISIBLE);
                        RiscoProtoBuffer.DeviceArray updatedDevice = haManager.buildDeviceArray(1, newShutterValue, "SWITCH_MULTILEVEL",
                                localDevice.getUid(), localDevice.getStatus());
                        makePostRequestUpdateDevices(updatedDevice);
                    }
                };

                if (runnableHashMap.containsKey(localDevice.getUid())) {
                    Runnable originalRunnable = runnableHashMap.get(localDevice.getUid());
                    childViewHolder.seekBarStrength.removeCallbacks(originalRunnable);
                }
                runnableHashMap.put(localDevice.getUid(), updateRunnable);
                // Spinner and non-clickable state start only when the runnable runs, one second
                // after release. Unlike the dimmer, this runnable shows the spinner without
                // checking the row's name.
                childViewHolder.seekBarStrength.postDelayed(updateRunnable, 1000);
            }
        });

    }

    /**
     * Maps a level to a roller icon. Values above 99 count as 99; 1–25, 26–50, 51–75 and 76–98
     * pick the 20, 40, 60 and 80 percent images, 99 picks the open image, and 0 or less keeps the
     * closed image.
     */
    public static int getDrawableResourceShutter(int strength) {
        int drawableResource = R.drawable.ha_roller_closed;
        strength = strength > 99 ? 99 : strength;

        if (strength > 0 && strength <= 25) {
            drawableResource = R.drawable.ha_roller_20_opened;
        } else if (strength > 25 && strength <= 50) {
            drawableResource = R.drawable.ha_roller_40_opened;
        } else if (strength > 50 && strength <= 75) {
            drawableResource = R.drawable.ha_roller_60_opened;
        } else if (strength > 75 && strength < 99) {
            drawableResource = R.drawable.ha_roller_80_opened;
        } else if (strength == 99) {
            drawableResource = R.drawable.ha_roller_open;
        }

        return drawableResource;
    }

    // Door Lock View Lamp
    private void setChildViewByDeviceTypeDoorLock(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        // Door-lock rows show only the lock icon. What a tap does depends on aliveness and
        // DOOR_LOCK_OPERATION_SET data, but the icon depends only on the data, so a dead device
        // with data still shows its last lock state.
        final HAManager mHAManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);

        // set lock/unlock action according to current state
        if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "DOOR_LOCK_OPERATION_SET")) {
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                }
            });
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
            lp.setMargins(0, 0, 10, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);

                    // toggle the states
                    float currentState = mHAManager.isSwitchDeviceOn(localDevice, "DOOR_LOCK_OPERATION_SET") ? 0 : 255;
                    // Sends 0 when isSwitchDeviceOn reads the lock as set and 255 otherwise; the
                    // same reading picks the locked icon below.
                    RiscoProtoBuffer.DeviceArray updatedDevice = mHAManager.buildDeviceArray(1, currentState,
                        "DOOR_LOCK_OPERATION_SET", localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDevice);
                }
            });
        }

        // set the lock icon according to the current state
        if (mHAManager.isDeviceHasData(localDevice, "DOOR_LOCK_OPERATION_SET")) {
            if (mHAManager.isSwitchDeviceOn(localDevice, "DOOR_LOCK_OPERATION_SET")) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_locked));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_unlocked));
                childViewHolder.buttonViewLamp.setSelected(true);
            }
        } else {
            // Without data the unlocked image is shown and the icon is selected.
            childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_door_unlocked));
            childViewHolder.buttonViewLamp.setSelected(true);
        }
    }

    // Garage Door View Lamp
    private void setChildViewByDeviceTypeGarageDoor(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        // Garage-door rows show only the barrier icon. A tap toggles the barrier when the device
        // is alive and has BARRIER_OPERATOR_SET data, and shows an error otherwise.
        final HAManager mHAManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);

        // device is dead or without valid status, show an error on click
        if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "BARRIER_OPERATOR_SET")) {
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                }
            });
        // device is alive & has data, perform action
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
            lp.setMargins(0, 0, 10, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);

                    // toggle the states
                    float currentState = mHAManager.isSwitchDeviceOn(localDevice, "BARRIER_OPERATOR_SET") ? 0 : 255;
                    // A barrier that isSwitchDeviceOn reads as on is sent 0, and any other is sent
                    // 255.
                    RiscoProtoBuffer.DeviceArray updatedDevice = mHAManager.buildDeviceArray(1, currentState, "BARRIER_OPERATOR_SET",
                            localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDevice);
                }
            });
        }

        // device has status, set relevant view according to current state
        if (mHAManager.isDeviceHasData(localDevice, "BARRIER_OPERATOR_SET")) {
            // The icon follows the same values as the barrier text in getStateText: 0 closed, 255
            // open, 253 the stopped image, and any other value the open image.
            int barrierState = mHAManager.getFunctionValue(localDevice, "BARRIER_OPERATOR_SET");
            if (barrierState == 0) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_closed));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else if (barrierState == 255) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_open));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else if (barrierState == 253) {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_stopped));
                childViewHolder.buttonViewLamp.setSelected(false);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_open));
                childViewHolder.buttonViewLamp.setSelected(true);
            }
        // device is without status, reset view
        } else {
            // This path is reached only without data, which also took the error branch above, so
            // the icon is already unselected.
            childViewHolder.buttonViewLamp.setImageDrawable(DesignController.ResourcesCompatSupport(fragmentActivity, R.drawable.ha_garage_closed));
        }
    }

    /**
     * Lamp icon for on/off switches. A dead device or one without SWITCH_BINARY data gets the off
     * lamp and an error on tap; otherwise a tap sends 0 when on and 255 when off.
     */
    private void setChildViewByDeviceTypeBinarySwitch(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        final HAManager mHAManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);

        if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "SWITCH_BINARY")) {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);

            childViewHolder.buttonViewLamp.setOnClickListener(view -> DialogManager.getInstance().showErrorDialog(fragmentActivity,
                    fragmentActivity.getString(R.string.device_unavailable_message),
                    fragmentActivity.getString(R.string.general_error)));
        } else {
            if (mHAManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_lamp_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }

            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(200, 200);
            layoutparams.setMargins(0, 0, 10, 0);
            layoutparams.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            layoutparams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);
                    float currentState = mHAManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY") ? 0 : 255;
                    RiscoProtoBuffer.DeviceArray updatedDevice = mHAManager.buildDeviceArray(1, currentState,
                            "SWITCH_BINARY", localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDevice);
                }
            });
        }
    }

    /**
     * Same behaviour as the on/off switch, with the generic images. Each type that
     * setChildViewByDeviceType does not list is driven through SWITCH_BINARY here.
     */
    private void setChildViewByDeviceTypeDefault(final ChildViewHolder childViewHolder, final RiscoProtoBuffer.Device localDevice) {
        final HAManager mHAManager = RGSystem.getInstance().getHaManager();
        childViewHolder.buttonOnOff.setVisibility(Button.GONE);
        childViewHolder.relativeLayoutSeekBar.setVisibility(RelativeLayout.GONE);
        childViewHolder.buttonViewLamp.setVisibility(View.VISIBLE);
        if (!mHAManager.isDeviceAlive(localDevice) || !mHAManager.isDeviceHasData(localDevice, "SWITCH_BINARY")) {
            childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_off));
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setSelected(false);

            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity,
                        fragmentActivity.getString(R.string.device_unavailable_message), fragmentActivity.getString(R.string.general_error));
                }
            });

        } else {
            if (mHAManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY")) {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_on));
                childViewHolder.buttonViewLamp.setSelected(true);
            } else {
                childViewHolder.buttonViewLamp.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_generic_off));
                childViewHolder.buttonViewLamp.setSelected(false);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
            lp.setMargins(0, 0, 10, 0);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.buttonViewLamp);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            childViewHolder.progressBarActivate.setVisibility(ProgressBar.INVISIBLE);
            childViewHolder.buttonViewLamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.buttonViewLamp.setClickable(false);
                    childViewHolder.progressBarActivate.setVisibility(ProgressBar.VISIBLE);
                    
                    // send command
                    float currentState = mHAManager.isSwitchDeviceOn(localDevice, "SWITCH_BINARY") ? 0 : 255;
                    RiscoProtoBuffer.DeviceArray updatedDeviceArray = mHAManager.buildDeviceArray(1, currentState, "SWITCH_BINARY",
                            localDevice.getUid(), localDevice.getStatus());
                    makePostRequestUpdateDevices(updatedDeviceArray);
                }
            });
        }
    }

    /**
     * Reads property 1 of the BATTERY function as a float and truncates it, e.g. 87.6 gives 87%.
     * 255 shows as 0%, -1914 shows the unknown text, and a missing function or property gives N/A.
     */
    private String getBatteryPercent(RiscoProtoBuffer.Device localDevice) {
        String batteryPercent = "N/A";
        RiscoProtoBuffer.Function function = RGSystem.getInstance().getHaManager().getFunction(localDevice, "BATTERY");
        if (function != null) {
            RiscoProtoBuffer.Property property = RGSystem.getInstance().getHaManager().getProperty(function, 1);
            if (property != null) {
                float batteryValue = property.getValueFloat();
                int batteryInt = (int) batteryValue;
                if (batteryInt == 255) {
                    batteryValue = 0;
                }

                if (batteryInt == -1914) {
                    batteryPercent = fragmentActivity.getString(R.string.unknown);
                } else {
                    batteryPercent = String.valueOf((int) batteryValue) + "%";
                }
            }
        }

        return batteryPercent;
    }

    /**
     * Hands one task to ICAPI.execute that authenticates, posts the DeviceArray and handles the
     * reply. Authentication failure, an error reply and an error with no reply each show a dialog
     * and rebuild the list; a successful reply first writes the sent values into the HAManager. A
     * null reply without an error, a collected activity or a false canReturnResponseToActivity end
     * the task with no dialog and no rebuild.
     */
    private void makePostRequestUpdateDevices(RiscoProtoBuffer.DeviceArray deviceArray) {
        // The task holds the activity only weakly, so a finished activity can be collected; each
        // later use reads the reference again and stops when it is empty.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(fragmentActivity);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ICAPI icapi = new ICAPI();
                RGUser rgUser = RGUser.getInstance();
                RGSystem rgSystem = RGSystem.getInstance();
                // Authentication runs before every command, using the stored user name and
                // password.
                boolean authenticated = icapi.authenticate(weakActivity.get(),
                        rgUser.getUserName(),
                        rgUser.getPassword());

                // If authentication fails an error is shown and the list is rebuilt, so a button
                // disabled by its click is enabled again.
                if (!authenticated) {
                    final FragmentActivity authActivity = weakActivity.get();
                    if (authActivity == null) {
                        return;
                    }
                    DialogManager.getInstance().showErrorDialog(authActivity,
                            authActivity.getString(R.string.general_error), authActivity.getString(R.string.connection_error));
                    organizeAndNotifyDataSetInvalidated();
                    return;
                }

                // POSTs the serialized DeviceArray to device/ with the token type, token, session
                // id and site id stored for the current user name.
                ResponseProtoBuf response = icapi.haRequest(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        rgUser.getICAPISiteId(rgUser.getUserName()),
                        "POST",
                        "device/",
                        deviceArray.toByteArray());

                final FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                if (!ICAPI.canReturnResponseToActivity())
                    return;

                // A reply body means the server answered; isError then separates a refused
                // operation from success.
                if (response.getResponse() != null) {
                    LogDebug.i(TAG, "makePostRequestUpdateDevices, onResponse, response=" + response);

                    if (!response.isError()) {
                        // The sent values are applied to the HAManager before the rebuild, so the
                        // rebuilt rows show the new state.
                        RGSystem.getInstance().getHaManager().updateData(deviceArray);
                        organizeAndNotifyDataSetInvalidated();
                    } else {
                        DialogManager.getInstance().showErrorDialog(activity,
                                activity.getString(R.string.restricted_operation), activity.getString(R.string.general_error));
                        organizeAndNotifyDataSetInvalidated();
                    }
                } else {
                    if (response.isError()) {
                        String message = response.getErrorResponse();
                        String title = activity.getString(R.string.connection_error);
                        LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + message);

                        // When the activity is MainScreen and reports no connection, the
                        // no-network text and title replace the server's message.
                        if (activity instanceof MainScreen) {
                            MainScreen mainScreen = (MainScreen) activity;
                            if (!mainScreen.isConnected()) {
                                message = activity.getResources().getString(R.string.no_network_error);
                                title = activity.getResources().getString(R.string.no_network);
                            }
                        }

                        // A null error message falls back to the general error text.
                        if (message == null) {
                            message = fragmentActivity.getString(R.string.general_error);
                        }

                        DialogManager.getInstance().showErrorDialog(activity, message, title);
                        organizeAndNotifyDataSetInvalidated();
                    }
                }
            }
        };

        ICAPI.execute(task);
    }

    /**
     * Can be called from the request task; the body runs through runOnUiThread, so the list data
     * and the drag flags change only on the UI thread. A rebuild redraws the rows, which resets
     * their listeners and the icon's clickability.
     */
    public void organizeAndNotifyDataSetInvalidated() {
        fragmentActivity.runOnUiThread(() -> {
            LogDebug.i(TAG, "organizeAndNotifyDataSetInvalidated");
            // A refresh requested during a dimmer drag is held until the thumb is released.
            if (mIsListUpdateDisabled) {
                mIsListUpdatePending = true;
                return;
            }
            // The rebuild must finish before notifyDataSetChanged, so the list view's next
            // getGroupCount and getChild calls see the new buckets.
            organizeAndOrderDataList();
            notifyDataSetChanged();
       });
    }

    /**
     * Rows take no selection; all interaction goes through the button, icon and bar inside each
     * row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Holder kept in a header view's tag; the header's root view is the CheckedTextView.
     */
    static class GroupViewHolder {
        CheckedTextView checkedTextView;
    }

    /**
     * Views of one device row, looked up once when the row is inflated and reused each time it is
     * recycled; designController comes from that row's context.
     */
    static class ChildViewHolder {
        RelativeLayout relativeLayoutDevice;
        View headerLine;
        TextView textViewName;
        TextView textViewDescription;
        Button buttonOnOff;
        RelativeLayout relativeLayoutSeekBar;
        ImageButton buttonViewLamp;
        ProgressBar progressBarActivate;
        SeekBar seekBarStrength;
        ImageView imageViewMinus;
        ImageView imageViewPlus;
        DesignController designController;
    }

}
