/*
 * Shows the devices of one home-automation group in an expandable list. Each top-level row is a
 * device type, and each child row is one device with its controls. `organizeAndOrderDataList`
 * reads the current live devices from the HA manager, keeps those whose uid is in the group, and
 * fills `devicesTypesList`. All the adapter getters index into that list. `getChildView` binds a
 * row through a chain of setters that pick a primary button, an optional seekbar, secondary
 * functions and sensor readings. Clicks send a post request through `Utils` with a local success
 * update and `this::refresh`, which rebuilds the list from the HA manager and rebinds every row.
 */
package com.fendavel.irisco.smarthome.v2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons.DummyButton;
import com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons.PopupButton;
import com.fendavel.irisco.smarthome.v2.components.dialogs.popupbuttons.PopupButtonDialog;
import com.fendavel.irisco.smarthome.v2.components.multilevel.RiscoMultilevel;
import com.fendavel.irisco.smarthome.v2.listeners.OnSwitchBinaryClick;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.AirConditionerFragment;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.rules.ACRuleFactory;
import com.fendavel.irisco.smarthome.v2.utils.EMultilevelSensorType;
import com.fendavel.irisco.smarthome.v2.utils.StringResources;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.bi.BasicInformation;
import com.fendavel.irisco.smarthome.v2.utils.streams.FilterApi;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DevicesListAdapterV2 extends BaseExpandableListAdapter {

    private static final String TAG = "DevicesListAdapterV2";
    /**
     * Maps sensor scale strings under keys of the form "sml_" plus a property uid, which the
     * sensor section looks up. It is filled once, when the class loads, from the raw `sml`
     * resource. If parsing fails, the error is logged, the map stays empty and every lookup falls
     * back to the property name.
     */
    private static final Map<String, String> SENSOR_SCALES = new ConcurrentHashMap<>();
    static {
        try {
            SENSOR_SCALES.putAll(StringResources.parse(RiscoApplication.getCurrentInstance().getBaseContext(), R.raw.sml).getMap());
        } catch (Throwable throwable) {
            LogDebug.e(TAG, throwable.getMessage(), throwable);
        }
    }

    /**
     * Returns the result of `Utils.isDeviceAlive` and also shows the unavailable-device error
     * dialog when that is false. Click handlers store the result in an `AtomicBoolean` before
     * sending a request, so `RemoteErrorEvent` can later choose which message to show.
     */
    private static boolean isDeviceAlive(Activity activity, RiscoProtoBuffer.Device device) {
        if (!Utils.isDeviceAlive(device)) {
            DialogManager.getInstance().showErrorDialog(activity, activity.getString(com.fendavel.irisco.R.string.device_unavailable_message), activity.getString(R.string.general_error));
            return false;
        }
        return true;
    }

    private LayoutInflater inflater;
    private FragmentActivity fragmentActivity;
    private RiscoProtoBuffer.Group group;
    /**
     * Holds one pair per device-type string, ordered by key, with each list sorted by lower-cased
     * device name. It is cleared and refilled in place, never reassigned, and every count, group
     * and child getter reads from it.
     */
    private ArrayList<Pair<String, List<RiscoProtoBuffer.Device>>> devicesTypesList;
    private final ExpandableListView parent;

    public DevicesListAdapterV2(LayoutInflater inflater, FragmentActivity fragmentActivity, final RiscoProtoBuffer.Group group, final ExpandableListView parent) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.group = group;
        this.devicesTypesList = new ArrayList<>();
        this.parent = parent;
        // The first build uses the group exactly as passed in (no deep update). The list stays
        // empty if the HA manager has no live devices yet.
        organizeAndOrderDataList(false);
    }

    /**
     * Returns true when the AC rules for this device report no current setpoint mode.
     * `createThermostat` then binds a click that only shows the missing-setpoint dialog.
     */
    private boolean airCondFault(RiscoProtoBuffer.Device device) {
        return ACRuleFactory.getRules(device).getCurrentSetpointMode(device) == null;
    }

    /**
     * Rebuilds `devicesTypesList` from live data. It filters the live devices to the group's uids,
     * buckets them by `HAManager.getDeviceTypeStr`, sorts the buckets by key and sorts each bucket
     * by name. With `deepUpdate` true it first swaps in the latest copy of the group from the HA
     * manager.
     */
    private void organizeAndOrderDataList(boolean deepUpdate) {
        if (group == null) {
            LogDebug.e(TAG, "Group not attach for organizeAndOrderDataList(boolean)");
            return;
        }

        RiscoProtoBuffer.Group target = null;
        // A deep update looks the group up again by uid, so changes to its membership are picked
        // up. If the uid is gone, the stale group is kept and only a warning is logged.
        if (deepUpdate) {
            target = StreamUtils.getInstance().filterFirst(
                    RGSystem.getInstance().getHaManager().getGroups(),
                    grp -> grp.getUid() == group.getUid()
            );
            if (target == null)
                LogDebug.w(TAG, "Group not found in organizeAndOrderDataList(boolean), using the last one.");
            else
                group = target;
        }

        final List<Integer> tmpList = group.getDeviceList();
        final HAManager masterTmp = RGSystem.getInstance().getHaManager();

        final LiveData<RiscoProtoBuffer.DeviceArray> ld = masterTmp.getLiveDevices();
        final RiscoProtoBuffer.DeviceArray newDeviceArray = ld == null ? null : ld.getValue();

        // With no live device array the method returns before clearing, so the list keeps whatever
        // it held from the last successful build.
        if (newDeviceArray == null)
            return;

        final List<RiscoProtoBuffer.Device> localDevices = StreamUtils.getInstance().filterList(
                newDeviceArray.getDeviceList(),
                device -> tmpList.contains(device.getUid()));
        final HAManager haManager = RGSystem.getInstance().getHaManager();
        final Map<String, List<RiscoProtoBuffer.Device>> localHashMap = StreamUtils.getInstance().collectionToMapStringAndList(localDevices,
                haManager::getDeviceTypeStr);


        // `TreeMap` orders the type keys by natural String order, so group rows appear in that
        // order. For example, keys "b" and "a" become rows "a" then "b".
        final Map<String, List<RiscoProtoBuffer.Device>> treeMap = new TreeMap<>(localHashMap);
        devicesTypesList.clear();
        devicesTypesList.addAll(StreamUtils.getInstance().adaptCollectionToList(treeMap.entrySet(), stringListEntry -> {
            // Sorts each bucket in place, ignoring case. For example, names "Bedroom" and "alarm"
            // end up as "alarm", "Bedroom".
            Collections.sort(stringListEntry.getValue(), (d1, d2) -> d1.getName().toLowerCase().compareTo(d2.getName().toLowerCase()));
            return new Pair<>(stringListEntry.getKey(), stringListEntry.getValue());
        }));
    }


    @Override
    public int getGroupCount() {
        return devicesTypesList.size();
    }

    /**
     * Positions must be within `devicesTypesList` and its inner lists; an out-of-range position
     * throws from `List.get`.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return devicesTypesList.get(groupPosition).second.size();
    }

    @Override
    public Pair<String, List<RiscoProtoBuffer.Device>> getGroup(int groupPosition) {
        return devicesTypesList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return devicesTypesList.get(groupPosition).second.get(childPosition);
    }

    /**
     * Every group and child id is 0. With `hasStableIds` false the list view does not use these
     * ids to match items across data changes.
     */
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

    /**
     * Reuses the recycled view through its tag, or inflates a new row whose root view is itself
     * the `CheckedTextView`. The checked state mirrors whether the group is expanded, and the
     * label comes from the type key through `Utils.getDeviceTypeName`.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ha_device_group_elements_expandable_list_row, null);
            viewHolder = new GroupViewHolder();
            viewHolder.checkedTextView = (CheckedTextView) convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // `DesignController.getInstance` can return null, in which case the row keeps its layout
        // background.
        DesignController designController = DesignController.getInstance(fragmentActivity);
        if (designController != null) {
            designController.setTabViewBackgroundColor(convertView);
        }

        final Pair<String, List<RiscoProtoBuffer.Device>> group = getGroup(groupPosition);
        viewHolder.checkedTextView.setText(Utils.getDeviceTypeName(group.first));
        viewHolder.checkedTextView.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The stored device can be older than the live data, so the block below looks up the same
        // uid in the current live array. It binds that copy when one is found and otherwise keeps
        // the stored one.
        RiscoProtoBuffer.Device current = (RiscoProtoBuffer.Device) getChild(groupPosition, childPosition);
        {
            final int uid = current.getUid();
            final RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
            if (deviceArray != null && deviceArray.getDeviceList() != null) {
                final RiscoProtoBuffer.Device newCurrent = StreamUtils.getInstance().filterFirst(
                        RGSystem.getInstance().getHaManager().getLiveDevices().getValue().getDeviceList(),
                        device -> device.getUid() == uid);
                if (newCurrent != null)
                    current = newCurrent;
            }
        }

        ChildViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.smarthome2_listitem2, null);
            viewHolder = new ChildViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }


        // Name and description are set first, then `setChildViewByDeviceType` sets visibility and
        // listeners on every control. A recycled row therefore loses any state left by the
        // previous device.
        setDeviceName(current, viewHolder);
        setDeviceDescription(current, viewHolder);
        setChildViewByDeviceType(viewHolder, current);

        return convertView;
    }

    private void setDeviceDescription(final RiscoProtoBuffer.Device current, final ChildViewHolder viewHolder) {
        final String description = BasicInformation.getBasicInfo(fragmentActivity, current);
        viewHolder.deviceDecription.setText(description);
    }


    /**
     * Falls back from name to product description, then to the device string resource with "#" and
     * the uid. For example, uid 12 with both texts empty gives "<device> #12".
     */
    private void setDeviceName(final RiscoProtoBuffer.Device current, final ChildViewHolder viewHolder) {
        if (!TextUtils.isEmpty(current.getName())) {
            viewHolder.deviceName.setText(current.getName());
        } else if (!TextUtils.isEmpty(current.getProductDescription())) {
            viewHolder.deviceName.setText(current.getProductDescription());
        } else {
            viewHolder.deviceName.setText(String.format("%s %s%d", fragmentActivity.getString(R.string.device), "#", current.getUid()));
        }
    }

    /**
     * Picks the icon from the value and the device category. A missing category, or a value that
     * `SmartHomeCategory.byValue` does not map, is treated as `LIGHT`.
     */
    private void setSwitchBinaryState(final RiscoProtoBuffer.Device current, final ImageButton imageButton, final boolean value) {
        SmartHomeCategory category1 = SmartHomeCategory.LIGHT;
        if (current.hasCategory()) {
            category1 = SmartHomeCategory.byValue(current.getCategory());
            if (category1 == null) {
                category1 = SmartHomeCategory.LIGHT;
            }
        }
        // `WATER_HEATER` uses the boiler on/off drawables; every other category uses the lamp
        // on/off drawables.
        imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(value ? category1 == SmartHomeCategory.WATER_HEATER ? R.drawable.ha_boiler_on : R.drawable.ha_lamp_on : category1 == SmartHomeCategory.WATER_HEATER ? R.drawable.ha_boiler_off : R.drawable.ha_lamp_off, null));
        imageButton.setSelected(value);
    }

    /**
     * For a sub-device (it has a protocol id and a non-zero sub-device id), this calls
     * `Utils.getRootDevice` with the protocol id before running the action. The runnable may be
     * null, in which case nothing else happens.
     */
    private void handleCall(RiscoProtoBuffer.Device current, Runnable runnable) {
        if (current.hasProtocolId() && current.hasSubDeviceId() && current.getSubDeviceId() != 0) {
            Utils.getRootDevice(current.getProtocolId());
        }
        if (runnable != null) runnable.run();
    }

    /**
     * Property 1 of `SWITCH_BINARY` defaults to 0 when absent, and -1 is read as 100. So 0 shows
     * off, while 37 or -1 shows on.
     */
    private void createSwitchBinary(RiscoProtoBuffer.Device current, final ImageButton imageButton, ChildViewHolder viewHolder) {
        final int currentValue100 = Utils.getPropertyValueAsInt(current, EFunctionName.SWITCH_BINARY, 1, 0);
        final boolean currentValue = (currentValue100 == -1 ? 100 : currentValue100) > 0;

        setSwitchBinaryState(current, imageButton,
                currentValue
        );

        imageButton.setEnabled(true);
        // The click re-reads the value from the device captured at bind time, not from live data.
        // It requests 100 when that value is 0 and 0 for anything else.
        imageButton.setOnClickListener(v -> {

            final int toggledValue100 = Utils.getPropertyValueAsInt(current, EFunctionName.SWITCH_BINARY, 1, 0);
            final int toggledValue = toggledValue100 == 0 ? 100 : 0;
            // On success the icon is updated, and the description is rebuilt from a builder copy
            // with the new value. The bound device object itself is left unchanged until `refresh`
            // rebinds the row.
            final OnSwitchBinaryClick onSwitchBinaryClick = new OnSwitchBinaryClick(current, () -> {
                setSwitchBinaryState(current, imageButton, toggledValue != 0);

                final RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                Utils.updateIntProperty(builder, EFunctionName.SWITCH_BINARY, 1, toggledValue);

                setDeviceDescription(builder.build(), viewHolder);
            }, fragmentActivity, this::refresh);
            onSwitchBinaryClick.run();
        });
    }


    private void setBasicState(final ImageButton imageButton, final boolean value) {
        imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(value ? R.drawable.ha_generic_on : R.drawable.ha_generic_off, null));
        imageButton.setSelected(value);
    }

    /**
     * A non-zero `BASIC` property 1 shows the generic on icon. A click requests the opposite
     * state: 0 becomes 100, and anything else becomes 0.
     */
    private void createBasic(final RiscoProtoBuffer.Device current, final ImageButton imageButton, ChildViewHolder viewHolder) {

        final int intValue = Utils.getPropertyValueAsInt(current, EFunctionName.BASIC, 1, 0);
        setBasicState(imageButton, intValue != 0);

        imageButton.setEnabled(true);
        imageButton.setOnClickListener(v -> {

            handleCall(current, () -> {

                // Liveness is checked when clicked, and the dialog appears then. The request is
                // still sent either way; the flag only decides which error text `RemoteErrorEvent`
                // shows if the request fails.
                final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), current));

                final int toggledValue = Utils.getPropertyValueAsInt(current, EFunctionName.BASIC, 1, 0) == 0 ? 100 : 0;

                Utils.makeSynchronousPostRequestUpdateDevice(Utils.createBasicCall(current.getUid(), toggledValue), () -> {
                    setBasicState(imageButton, toggledValue != 0);
                    final RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                    Utils.updateIntProperty(builder, EFunctionName.BASIC, 1, toggledValue);
                    setDeviceDescription(builder.build(), viewHolder);

                }, new RemoteErrorEvent(alive, getActivity()), fragmentActivity, this::refresh);
            });
        });
    }

    /**
     * The selected state is the inverse of locked: an unlocked door shows as selected.
     */
    private void setDoorLockState(final ImageButton imageButton, final boolean value) {
        imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(value ? R.drawable.ha_door_locked : R.drawable.ha_door_unlocked, null));
        imageButton.setSelected(!value);
    }

    private void createDoorLock(final RiscoProtoBuffer.Device current, final ImageButton imageButton, ChildViewHolder viewHolder) {
        // A missing property defaults to "DOOR_UNSECURED". Any value other than "DOOR_SECURED"
        // counts as unlocked, so a click requests locking. The target is fixed at bind time, not
        // at click time.
        final String intValueStr = Utils.getPropertyValueAsString(current, EFunctionName.DOOR_LOCK, 1, "DOOR_UNSECURED");
        final boolean toggledValue = !"DOOR_SECURED".equals(intValueStr);

        setDoorLockState(imageButton, "DOOR_SECURED".equals(intValueStr));

        imageButton.setEnabled(true);
        imageButton.setOnClickListener(v -> {

            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), current));

            handleCall(current, () -> {
                Utils.makeSynchronousPostRequestUpdateDevice(Utils.createDoorLockCall(current.getUid(), toggledValue), () -> {
                    setDoorLockState(imageButton, toggledValue);
                    final RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                    Utils.updateStringProperty(builder, EFunctionName.DOOR_LOCK, 1, toggledValue ? "DOOR_SECURED" : "DOOR_UNSECURED");
                    setDeviceDescription(builder.build(), viewHolder);

                }, new RemoteErrorEvent(alive, getActivity()), fragmentActivity, this::refresh);
            });
        });
    }

    /**
     * The stopped icon takes priority over open or closed. The selected state is true whenever the
     * value is not "closed", including while stopped.
     */
    private void setBarrierOperatorState(final ImageButton imageButton, final boolean value, final boolean stopped) {

        if (stopped) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_garage_stopped, null));
        } else {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(value ? R.drawable.ha_garage_closed : R.drawable.ha_garage_open, null));
        }
        imageButton.setSelected(!value);
    }

    private void createBarrierOperator(final RiscoProtoBuffer.Device current, final ImageButton imageButton, ChildViewHolder viewHolder) {
        final String intValueStr = Utils.getPropertyValueAsString(current, EFunctionName.BARRIER_OPERATOR, 1, "CLOSED");
        final int intValueShutter = Utils.getPropertyValueAsInt(current, EFunctionName.BARRIER_OPERATOR, 2, -1);
        final boolean closedGarage = "CLOSED".equals(intValueStr);
        // Stopped means the status string is neither "CLOSED" nor "OPEN" and property 2 is neither
        // 0 nor 100. For example, an unknown status with property 2 at 50, or absent (default -1),
        // shows stopped. The same status with property 2 at 100 shows the open icon.
        final boolean isStopped = !"CLOSED".equals(intValueStr) && !"OPEN".equals(intValueStr) && !(intValueShutter == 0) && !(intValueShutter == 100);
        // A closed barrier requests opening (false); any other state, stopped included, requests
        // closing (true).
        final boolean toggledValue = !closedGarage;

        setBarrierOperatorState(imageButton, closedGarage, isStopped);

        imageButton.setEnabled(true);
        imageButton.setOnClickListener(v -> {

            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), current));

            handleCall(current, () -> {
                Utils.makeSynchronousPostRequestUpdateDevice(Utils.createBarrierOperatorCall(current.getUid(), toggledValue), () -> {
                    setBarrierOperatorState(imageButton, toggledValue, false);
                    final RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                    Utils.updateStringProperty(builder, EFunctionName.BARRIER_OPERATOR, 1, toggledValue ? "CLOSED" : "OPEN");
                    setDeviceDescription(builder.build(), viewHolder);

                }, new RemoteErrorEvent(alive, getActivity()), fragmentActivity, this::refresh);
            });
        });
    }

    /**
     * Chooses one of six icons from the bounds passed to `Utils.in`. Any value outside every
     * listed range, such as a negative one, falls back to the 40-opened icon. The selected state
     * is true for any value above 0.
     */
    private void setRollerShutterState(final ImageButton imageButton, final int value) {
        if (value == 0) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_closed, null));
        } else if (Utils.in(1, value, 39)) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_20_opened, null));
        } else if (Utils.in(40, value, 59)) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_40_opened, null));
        } else if (Utils.in(60, value, 79)) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_60_opened, null));
        } else if (Utils.in(80, value, 98)) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_80_opened, null));
        } else if (Utils.in(99, value, 100)) {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_open, null));
        } else {
            imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_roller_40_opened, null));
        }
        imageButton.setSelected(value > 0);
    }

    private void createRollerShutter(final RiscoProtoBuffer.Device current, final ImageButton imageButton, ChildViewHolder viewHolder) {
        final int curVal = Utils.getPropertyValueAsInt(current, EFunctionName.ROLLER_SHUTTER, 1, 0);
        setRollerShutterState(imageButton, curVal);

        imageButton.setOnClickListener(v -> {

            final AtomicInteger newVal = new AtomicInteger(0);

            // A fully closed shutter (0) is sent to 100; any other current value is sent to 0,
            // since `newVal` starts at 0. The current value is the one read at bind time.
            if (curVal == 0) {
                newVal.set(100);
            } else if (curVal < 100 || curVal == 100) {
                newVal.set(0);
            }

            // The local property update uses the function resolved from the shutter's setter name,
            // not `ROLLER_SHUTTER` itself.
            final EFunctionName eFunctionName = EFunctionName.getByFunctionName(EFunctionName.ROLLER_SHUTTER.getSetter());


            final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), current));

            // Unlike the other controls, this request does not go through `handleCall`. On success
            // it also moves the seekbar, so both controls show the new position.
            Utils.makeSynchronousPostRequestUpdateDevice(Utils.createRollerShutterCall(current.getUid(), newVal.intValue()), () -> {
                RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                Utils.updateIntProperty(builder, eFunctionName, 1, newVal.get());
                setDeviceDescription(builder.build(), viewHolder);
                viewHolder.multilevelSeekBar.progress(newVal.get());
                setRollerShutterState(imageButton, newVal.get());
            }, new RemoteErrorEvent(alive, getActivity()), fragmentActivity, this::refresh);
        });

        imageButton.setEnabled(true);
    }

    /**
     * Only the selected state changes here; the AC icon is set once in `createThermostat`,
     * whatever the state.
     */
    private void setThermostatState(final ImageButton imageButton, final boolean value) {
        imageButton.setSelected(value);
    }

    private void createThermostat(final RiscoProtoBuffer.Device current, final ImageButton imageButton) {
        imageButton.setEnabled(true);
        imageButton.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.ha_air_conditioner_on, null));
        setThermostatState(imageButton, ACRuleFactory.getRules(current).isOn(current));

        // When the setpoint mode is missing, a click only shows the error dialog, with no liveness
        // check and no navigation.
        if (airCondFault(current)) {
            imageButton.setOnClickListener(v -> {
                DialogManager.getInstance().showErrorDialog(getActivity(), getActivity().getString(R.string.ac_master_missing_set_point_message), getActivity().getString(R.string.ac_master_missing_set_point_title));

            });
        } else {
            // For a live device the click opens `AirConditionerFragment` with the device under the
            // "DEVICE" key. The fragment replaces `frame_container` and is added to the back
            // stack, so Back returns to this list.
            imageButton.setOnClickListener(v -> {

                if (!isDeviceAlive(getActivity(), current))
                    return;

                handleCall(current, () -> {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("DEVICE", current);

                    AirConditionerFragment airConditionerFragment = new AirConditionerFragment();
                    airConditionerFragment.setArguments(bundle);

                    // The title falls back to the product description only when the name is empty.
                    final String title = !TextUtils.isEmpty(current.getName()) ? current.getName() : current.getProductDescription();
                    ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity().setTitle(title);


                    FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, airConditionerFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                });
            });
        }
    }

    /**
     * Dispatches a function to the builder for its control; the three thermostat functions all
     * share one builder. A `DummyButton` stays hidden, since it is only used to collect a drawable
     * and a listener. Unhandled functions hide the button.
     */
    private void createScreenButton(RiscoProtoBuffer.Device current, EFunctionName name, final ImageButton imageButton, ChildViewHolder viewHolder) {
        imageButton.setVisibility(imageButton instanceof DummyButton ? View.GONE : View.VISIBLE);
        switch (name) {
            case ROLLER_SHUTTER:
                createRollerShutter(current, imageButton, viewHolder);
                break;
            case BARRIER_OPERATOR:
                createBarrierOperator(current, imageButton, viewHolder);
                break;
            case DOOR_LOCK:
                createDoorLock(current, imageButton, viewHolder);
                break;
            case SWITCH_BINARY:
                createSwitchBinary(current, imageButton, viewHolder);
                break;
            case THERMOSTAT_FAN_MODE:
            case THERMOSTAT_MODE:
            case THERMOSTAT_SETPOINT:
                createThermostat(current, imageButton);
                break;
            case BASIC:
                createBasic(current, imageButton, viewHolder);
                break;
            default:
                imageButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Portable slave rows show no seekbar, primary button or "more" text. Only the name, the
     * description and the sensor section set by the caller remain.
     */
    private void setChildViewByDeviceTypePhysical(ChildViewHolder viewHolder, RiscoProtoBuffer.Device current) {
        viewHolder.seekbarVisible(false);
        viewHolder.primaryButton.setVisibility(View.GONE);
        viewHolder.moreText.setVisibility(View.GONE);
    }

    /**
     * Takes at most five functions (i from 0 to 4), so seven secondary functions give five popup
     * entries. Each pass reconfigures the same dummy button and then copies its drawable, listener
     * and selected state into a `PopupButton`. The copy must follow `createScreenButton`, or it
     * would capture the previous function's state.
     */
    private void setSecondaryFunctions(final RiscoProtoBuffer.Device current, List<EFunctionName> functionNames, ChildViewHolder viewHolder) {
        viewHolder.moreText.setVisibility(View.VISIBLE);
        Collection<PopupButton> collection = new ArrayList<>();
        for (int i = 0; i < functionNames.size() && i <= 4; i++) {
            EFunctionName eFunctionName = functionNames.get(i);
            createScreenButton(current, eFunctionName, viewHolder.dummybutton, viewHolder);
            collection.add(new PopupButton(viewHolder.dummybutton.getDrawable(), viewHolder.dummybutton.getOnClickListener(), viewHolder.dummybutton.isSelected()));
        }
        viewHolder.dummybutton.setVisibility(View.GONE);

        // Holds -1 when idle, the time of `ACTION_DOWN` during a press, and `Long.MAX_VALUE` once
        // the popup has been shown for that press.
        final AtomicLong lastPressTime = new AtomicLong(-1);

        // A press held for more than 5 seconds opens the popup with the secondary functions
        viewHolder.primaryButton.setOnTouchListener((v, event) -> {
            LogDebug.i("AAA", "******* Action: " + event.getAction());
            // No timer is used: the popup opens only when a later touch event of the same press
            // arrives more than 5000 ms after `ACTION_DOWN`. A down followed by an up 300 ms later
            // reaches the elapsed-time check, fails it and returns false, so the normal click
            // still fires.
            if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                lastPressTime.set(System.currentTimeMillis());
            } else if (lastPressTime.get() != Long.MAX_VALUE) {
                if (System.currentTimeMillis() - lastPressTime.get() > 5000) {
                    PopupButtonDialog dialog = new PopupButtonDialog(getActivity(), current.getName(), collection);
                    dialog.show();
                    lastPressTime.set(Long.MAX_VALUE);
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                lastPressTime.set(-1);
            }

            return false;
        });
    }

    /**
     * A device with `SWITCH_MULTILEVEL` or `ROLLER_SHUTTER` gets the seekbar. Its type is
     * `MULTILEVEL` when both are present, while the initial progress is read from `ROLLER_SHUTTER`
     * whenever that function exists.
     */
    private void setChildViewByDeviceTypeOther(ChildViewHolder viewHolder, RiscoProtoBuffer.Device current) {
        boolean multilevel = Utils.hasFunction(current, EFunctionName.SWITCH_MULTILEVEL);
        boolean rollerShutter = Utils.hasFunction(current, EFunctionName.ROLLER_SHUTTER);

        if (multilevel || rollerShutter) {

            viewHolder.multilevelSeekBar.setType(multilevel ? RiscoMultilevel.DeviceType.MULTILEVEL : RiscoMultilevel.DeviceType.SHUTTER);
            viewHolder.seekbarVisible(true);
            viewHolder.multilevelSeekBar.progress(
                    Utils.getPropertyValueAsInt(
                            current,
                            rollerShutter ? EFunctionName.ROLLER_SHUTTER : EFunctionName.SWITCH_MULTILEVEL,
                            1,
                            0));

            // On a seekbar change the target is the first of the device's functions named
            // `SWITCH_MULTILEVEL` or `ROLLER_SHUTTER`, and the matching call type is sent. If
            // neither is found, no request is sent.
            viewHolder.multilevelSeekBar.changeValueListener((multilevel1, toggledValue) -> {

                final AtomicBoolean alive = new AtomicBoolean(isDeviceAlive(getActivity(), current));

                final RiscoProtoBuffer.Function function = StreamUtils.getInstance().filterFirst(
                        current.getFunctionList(),
                        function1 -> EFunctionName.in(function1.getName(),
                                EFunctionName.SWITCH_MULTILEVEL,
                                EFunctionName.ROLLER_SHUTTER
                        )
                );

                if (function != null) {
                    final EFunctionName eFunctionName = EFunctionName.getByFunctionName(function.getName());
                    Utils.makeSynchronousPostRequestUpdateDevice(eFunctionName == EFunctionName.ROLLER_SHUTTER ?
                            Utils.createRollerShutterCall(current.getUid(), toggledValue) :
                            Utils.createSwitchMultilevelCall(current.getUid(), toggledValue), () -> {

                        final RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder(current);
                        Utils.updateIntProperty(builder, eFunctionName, 1, toggledValue);
                        setDeviceDescription(builder.build(), viewHolder);
                        // Only a shutter has a position icon on the primary button, so only that
                        // case updates it.
                        if (eFunctionName == EFunctionName.ROLLER_SHUTTER) {
                            setRollerShutterState(viewHolder.primaryButton, toggledValue);
                        }
                    }, new RemoteErrorEvent(alive, getActivity()), fragmentActivity, this::refresh);
                }
            });
        } else {
            viewHolder.seekbarVisible(false);
        }

        EFunctionName mainFunction = Utils.getMainFunction(current);
        // When a seekbar is shown, a `BASIC` main function is dropped, which hides the primary
        // button.
        if (mainFunction == EFunctionName.BASIC) {
            if (multilevel || rollerShutter) {
                mainFunction = null;
            }
        }

        if (mainFunction != null) {
            createScreenButton(current, mainFunction, viewHolder.primaryButton, viewHolder);
            List<EFunctionName> secondaryFunctions = Utils.getSecondaryFunctions(current);
            // `BASIC` is dropped from the secondary functions so it never appears in the popup;
            // `List.remove(Object)` removes only its first occurrence.
            secondaryFunctions.remove(EFunctionName.BASIC);
            if (secondaryFunctions.size() != 0) {
                setSecondaryFunctions(current, secondaryFunctions, viewHolder);
            } else {
                viewHolder.moreText.setVisibility(View.GONE);
                // Clearing the touch listener keeps a recycled row from opening the previous
                // device's popup.
                viewHolder.primaryButton.setOnTouchListener(null);
            }
        } else {
            viewHolder.moreText.setVisibility(View.GONE);
            viewHolder.primaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the control layout by device kind, then shows or hides the sensor section
     * independently of that choice.
     */
    private void setChildViewByDeviceType(ChildViewHolder viewHolder, RiscoProtoBuffer.Device current) {
        if (Utils.isPortableSlave(current))
            setChildViewByDeviceTypePhysical(viewHolder, current);
        else
            setChildViewByDeviceTypeOther(viewHolder, current);

        if (Utils.hasFunction(current, EFunctionName.SENSOR_MULTILEVEL)) {
            final Activity activity = getActivity();
            final String packageName = activity.getPackageName();

            // Only properties with uid below 0xffff become lines of the form "type: value scale".
            final List<String> dataAsList = StreamUtils.getInstance().adaptCollectionToList(
                    Utils.getFunctionByName(current, EFunctionName.SENSOR_MULTILEVEL).getPropertyList(),
                    property -> {
                        final String key = "sml_" + property.getUid();
                        String scale;
                        try {
                            scale = SENSOR_SCALES.get(key);
                            if (scale == null)
                                scale = property.getName();
                        } catch (Throwable throwable) {
                            scale = property.getName();
                        }

                        // The type number is the uid shifted right by 8, so uid 0x0102 gives type
                        // 1 and scale key "sml_258". With uids below 0xffff the type is at most
                        // 255, which becomes negative once cast to byte.
                        final int typeNumber = (property.getUid() >> 8);
                        final EMultilevelSensorType type = EMultilevelSensorType.byValue((byte) typeNumber);
                        final String indexStr = "sensor_type_" + typeNumber;
                        // `getIdentifier` returns 0 when no "sensor_type_N" string exists, and
                        // `getString(0)` then throws. The catch falls back to the enum label, or
                        // "Unknown Type (0x…)" when the enum has no entry.
                        final int id = activity.getResources().getIdentifier(indexStr, "string", packageName);
                        String typeStr;
                        try {
                            typeStr = activity.getString(id);
                        } catch (Throwable throwable) {
                            typeStr = type == null ? String.format("Unknown Type (0x%s)", Integer.toHexString(typeNumber)) : type.getLabel();
                        }
                        // Uses `String.format` without a locale, so the decimal separator follows
                        // the device locale. A value of 21.04 prints as "21.0".
                        return typeStr + ": " + String.format("%.1f", property.getValue().getFloatValue()) + " " + scale;
                    },
                    true,
                    ((FilterApi<RiscoProtoBuffer.Property>) property -> property.getUid() < 0xffff));

            String data = StreamUtils.getInstance().toString(dataAsList, "\n");
            // Each bind starts the section expanded with the down chevron, resetting whatever
            // collapsed state a recycled row had.
            viewHolder.sensors.setVisibility(View.VISIBLE);
            viewHolder.sensorsExpander.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down_14x7, 0);
            viewHolder.sensors.setText(data);

            // The expander click reaches the holder through a weak reference and does nothing once
            // it has been collected. Each click toggles the sensor text and swaps the chevron.
            final WeakReference<ChildViewHolder> reference = new WeakReference<>(viewHolder);
            viewHolder.sensorsExpander.setVisibility(View.VISIBLE);
            viewHolder.sensorsExpander.setOnClickListener(v -> {
                final ChildViewHolder holder = reference.get();
                if (holder == null)
                    return;

                if (holder.sensors.getVisibility() == View.VISIBLE) {
                    holder.sensors.setVisibility(View.GONE);
                    holder.sensorsExpander.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right_7x14, 0);
                } else {
                    holder.sensors.setVisibility(View.VISIBLE);
                    holder.sensorsExpander.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down_14x7, 0);
                }
            });
        } else {
            viewHolder.sensors.setVisibility(View.GONE);
            viewHolder.sensorsExpander.setVisibility(View.GONE);
        }
    }


    static class GroupViewHolder {
        CheckedTextView checkedTextView;
    }

    /**
     * Looks up the row's views once per inflated row and caches them. The seekbar's upper limit is
     * set to 99, and the "more" text and dummy button start hidden.
     */
    private static class ChildViewHolder {
        private TextView deviceName;
        private TextView deviceDecription;
        private RiscoMultilevel multilevelSeekBar;
        private TextView moreText;
        private ImageButton primaryButton;
        private DummyButton dummybutton;

        private TextView sensorsExpander;
        private TextView sensors;

        private ChildViewHolder(View convertView) {
            this.deviceName = convertView.findViewById(R.id.sh2_device_name_text);
            this.deviceDecription = convertView.findViewById(R.id.sh2_device_description_text);
            this.multilevelSeekBar = convertView.findViewById(R.id.sh2_multilevel_seekbar);
            this.multilevelSeekBar.max(99);
            this.primaryButton = convertView.findViewById(R.id.sh2_primary_button);
            this.moreText = convertView.findViewById(R.id.moreText);
            this.moreText.setVisibility(View.GONE);
            this.dummybutton = convertView.findViewById(R.id.dummyButton);
            this.dummybutton.setVisibility(View.GONE);

            this.sensorsExpander = convertView.findViewById(R.id.sensors_expander);
            this.sensors = convertView.findViewById(R.id.sh2_sensor_text);
        }

        private void seekbarVisible(boolean seekbarVisible) {
            if (seekbarVisible) {
                this.multilevelSeekBar.setVisibility(View.VISIBLE);
            } else {
                this.multilevelSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a dialog when a device post request fails. It uses the activity passed in, or the
     * application's current activity when that is null.
     */
    private static class RemoteErrorEvent implements HAManager.OnPostRequestEvents.OnErrorEvent {
        private final AtomicBoolean alive;
        private final Activity activity;

        private RemoteErrorEvent(AtomicBoolean alive, Activity activity) {
            this.alive = alive;
            this.activity = activity == null ? RiscoApplication.getCurrentInstance().getCurrentActivity() : activity;
        }

        @Override
        public void onError(int v, String s1, String s2) {
            if (!alive.get()) {
                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            } else {
                DialogManager.getInstance().showErrorDialog(activity, s2, s1);
            }
        }
    }


    /**
     * Rebuilds from the HA manager with a deep update, so group membership and device states come
     * from current data. It then calls `notifyDataSetChanged` so every visible row is rebound.
     */
    public void organizeAndNotifyDataSetInvalidated() {
        LogDebug.i(TAG, "organizeAndNotifyDataSetInvalidated");
        organizeAndOrderDataList(true);
        notifyDataSetChanged();
    }

    /**
     * Returns the application's current activity, which can differ from `fragmentActivity`;
     * dialogs are shown on it.
     */
    private Activity getActivity() {
        return ((RiscoApplication) fragmentActivity.getApplication()).getCurrentActivity();
    }

    /**
     * Passed as the refresh callback to every device request. The copy, clear and re-add keep the
     * same entries in the same order, and the deep rebuild that follows replaces them.
     */
    public void refresh() {
        ArrayList<Pair<String, List<RiscoProtoBuffer.Device>>> val = new ArrayList<>(devicesTypesList);
        devicesTypesList.clear();
        devicesTypesList.addAll(val);
        organizeAndNotifyDataSetInvalidated();
    }

    /**
     * Sums the sizes of all type buckets; buckets of 2 and 3 devices give 5.
     */
    public int getDeviceCount() {
        int count = 0;
        for (final Pair<String, List<RiscoProtoBuffer.Device>> pair : devicesTypesList)
            count += pair.second.size();
        return count;
    }
}
