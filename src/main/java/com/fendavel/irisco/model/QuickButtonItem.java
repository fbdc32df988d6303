/*
 * Models one configurable quick-action button: what it triggers (arm, disarm, utility output,
 * home-automation device or rule, panic), its label, and its icon and on/off state drawn from live
 * system data. The constructor or setAction(int) turns the action type and stored ids into a
 * Runnable, which executeAction() runs later through QuickButtonUtils with this item as the result
 * listener. Request callbacks clear the loading flag and are passed on to an optional outer
 * ICAPIListener. Items are saved to JSON and rebuilt from it, and the static factories choose the
 * QuickButtonItemV2 subclass whenever the system's HAManager is an HAManagerV2.
 */
package com.fendavel.irisco.model;

import android.app.Activity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPIListener;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.managers.PanicManager;
import com.fendavel.irisco.smarthome.base.DevicesListAdapter;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.smarthome.v2.SmartHomeCategory;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ICAPIListener for its own requests, so it can clear its loading flag before passing
 * each callback on to mICAPIListener.
 */
public class QuickButtonItem implements ICAPIListener {
    /**
     * Action type codes are stored in JSON as plain ints, so changing a value breaks buttons that
     * were already saved.
     */
    public static final int ACTION_TYPE_FULL_ARM = 1;
    public static final int ACTION_TYPE_FULL_DISARM = 2;
    public static final int ACTION_TYPE_PARTIAL_ARM = 3;
    public static final int ACTION_TYPE_PERIMETER_ARM = 4;
    public static final int ACTION_TYPE_PARTITION_ARM = 5;
    public static final int ACTION_TYPE_PARTITION_DISARM = 6;
    public static final int ACTION_TYPE_UTILITY_OUTPUT = 7;
    public static final int ACTION_TYPE_UTILITY_OUTPUT_TOGGLE = 8;
    public static final int ACTION_TYPE_HA_DEVICE_BINARY_SWITCH = 9;
    public static final int ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH = 10;
    public static final int ACTION_TYPE_HA_DEVICE_BOILER = 11;
    public static final int ACTION_TYPE_HA_DEVICE_THERMOSTAT = 12;
    public static final int ACTION_TYPE_HA_DEVICE_SHUTTER = 13;
    public static final int ACTION_TYPE_HA_DEVICE_DOOR_LOCK = 14;
    public static final int ACTION_TYPE_HA_RULE = 15;
    public static final int ACTION_TYPE_PARTITION_PARTIAL_ARM = 16;
    public static final int ACTION_TYPE_HA_DEVICE_GARAGE_DOOR = 17;
    public static final int ACTION_TYPE_PANIC = 18;

    /**
     * Icon codes are chosen separately from the action type; getQuickButtonDisplay maps each code
     * to a drawable, and some codes also read live device state.
     */
    public static final int ICON_ID_SECURITY = 1;
    public static final int ICON_ID_ARMED = 2;
    public static final int ICON_ID_DISARMED = 3;
    public static final int ICON_ID_PARTIALARMED = 4;
    public static final int ICON_ID_PERIMETERARMED = 5;
    public static final int ICON_ID_UTILITY_OUTPUT = 6;
    public static final int ICON_ID_HA = 7;
    public static final int ICON_ID_HA_DEVICE = 8;
    public static final int ICON_ID_HA_RULE = 9;
    public static final int ICON_ID_PANIC = 10;
    private static final String TAG = "QuickButtonItem";
    /**
     * Set by callers while a request is pending; cleared by each of the four ICAPIListener
     * callbacks at the end of the class.
     */
    private boolean mIsLoadingVisible;
    private int mActionType;
    private String mLabel;
    private int mCameraId;
    /**
     * The ids start at -1 to mean unset, and equals and hashCode ignore negative ids. mCameraId,
     * mIconId and mActionType start at 0 instead.
     */
    private int mPartitionId = -1;
    private int mUtilityOutputDeviceId = -1;
    private int mHaDeviceUid = -1;
    private int mRuleUid = -1;
    private int mIconId;
    /**
     * Optional outer listener; every callback received by this item is forwarded to it when it is
     * non-null.
     */
    private ICAPIListener mICAPIListener;
    /**
     * Built by setAction(int) from the action type. It reads the id fields when it runs, not when
     * it is built, so later id changes still take effect.
     */
    private Runnable mRunnableAction;
    /**
     * Held weakly so a saved button doesn't keep a finished Activity alive; each action returns
     * quietly once the reference has been cleared.
     */
    private WeakReference<Activity> mWeakActivity;

    /**
     * Leaves the action type at 0 and the action null, so executeAction does nothing until
     * setAction is called. The static factories build items this way and then set every field.
     */
    public QuickButtonItem(Activity activity) {
        this.mWeakActivity = new WeakReference<>(activity);
    }

    public QuickButtonItem(Activity activity, int actionType, String label, int cameraId, int partitionId, int uoDeviceId, int haDeviceUid, int ruleId) {
        this.mWeakActivity = new WeakReference<>(activity);
        this.mActionType = actionType;
        this.mLabel = label;
        this.mCameraId = cameraId;
        this.mPartitionId = partitionId;
        this.mUtilityOutputDeviceId = uoDeviceId;
        this.mHaDeviceUid = haDeviceUid;
        this.mRuleUid = ruleId;
        // Must come after the id fields are set. It stores actionType a second time and picks the
        // matching Runnable.
        setAction(actionType);
    }

    public int getActionType() {
        return mActionType;
    }

    public void setActionType(int mActionType) {
        this.mActionType = mActionType;
    }

    /**
     * Security labels are built from localized strings and live partition names, so they follow
     * the current language and any renaming; every other type returns the stored mLabel. If the
     * activity has been collected, mLabel is returned for all types.
     */
    public String getLabel() {
        Activity activity = mWeakActivity.get();

        if (activity != null) {
            if (mActionType == ACTION_TYPE_PARTITION_PARTIAL_ARM) {
                // For example, a partition named "Ground" gives "Ground " followed by the
                // localized partial-arm text.
                return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.partial_arm);
            }
            if (mActionType == ACTION_TYPE_PANIC) {
                return activity.getString(R.string.panic_button);
            }
            switch (mActionType) {
                case ACTION_TYPE_FULL_ARM:
                    return activity.getString(R.string.full_system_arm);
                case ACTION_TYPE_FULL_DISARM:
                    return activity.getString(R.string.all_system_disarmed);
                case ACTION_TYPE_PARTIAL_ARM:
                    return activity.getString(R.string.partial_arm);
                case ACTION_TYPE_PERIMETER_ARM:
                    return activity.getString(R.string.perimeter_arm);
                case ACTION_TYPE_PARTITION_ARM:
                    return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.arm);
                case ACTION_TYPE_PARTITION_DISARM:
                    return RGSystem.getInstance().getPartitionName(mPartitionId) + " " + activity.getString(R.string.disarm);
            }
        }

        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void setCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }

    public int getPartitionId() {
        return mPartitionId;
    }

    public void setPartitionId(int mPartitionId) {
        this.mPartitionId = mPartitionId;
    }

    public int getUtilityOutputDeviceId() {
        return mUtilityOutputDeviceId;
    }

    public void setUtilityOutputDeviceId(int mUtilityOutputDeviceId) {
        this.mUtilityOutputDeviceId = mUtilityOutputDeviceId;
    }

    public int getHaDeviceUid() {
        return mHaDeviceUid;
    }

    public void setHaDeviceUid(int haDeviceUid) {
        this.mHaDeviceUid = haDeviceUid;
    }

    public int getRuleUid() {
        return mRuleUid;
    }

    public void setRuleUid(int mRuleUid) {
        this.mRuleUid = mRuleUid;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        this.mIconId = iconId;
    }

    /**
     * Maps the icon code to a drawable and an on flag. The utility-output, HA-device and panic
     * codes depend on current system state, so the result changes as that state changes. Each call
     * builds a new QuickButtonDisplay.
     */
    public QuickButtonDisplay getQuickButtonDisplay() {
        switch (mIconId) {
            case ICON_ID_SECURITY:
                return new QuickButtonDisplay(R.drawable.quickbuttons_security, false);
            case ICON_ID_ARMED:
                return new QuickButtonDisplay(R.drawable.quickbuttons_redlock, false);
            case ICON_ID_DISARMED:
                return new QuickButtonDisplay(R.drawable.quickbuttons_greenlock, false);
            case ICON_ID_PARTIALARMED:
                return new QuickButtonDisplay(R.drawable.quickbuttons_yellowlock, false);
            case ICON_ID_PERIMETERARMED:
                return new QuickButtonDisplay(R.drawable.quickbuttons_bluelock, false);
            case ICON_ID_UTILITY_OUTPUT:
                // Only toggle-type utility outputs can show as on; a plain utility-output button
                // always uses the off form.
                if (mActionType == ACTION_TYPE_UTILITY_OUTPUT_TOGGLE) {
                    UtilityOutput uo = null;
                    ArrayList<UtilityOutput> arrayUtilities = RGSystem.getInstance().getArrayUtilityOutput();
                    // Linear search of the system's outputs by device id. When no output matches,
                    // for example because the output was removed from the panel, the button shows
                    // as off.
                    for (int j = 0; j < arrayUtilities.size(); j++) {
                        UtilityOutput output = arrayUtilities.get(j);
                        if (output.getDeviceID() == mUtilityOutputDeviceId) {
                            uo = output;
                            break;
                        }
                    }
                    if (uo != null) {
                        // Only a last command of exactly 1 counts as on; any other value,
                        // including 0, shows off.
                        if (uo.getLastCommand() == 1) {
                            return new QuickButtonDisplay(R.drawable.quickbuttons_uo, true);
                        } else {
                            return new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                        }
                    } else {
                        return new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                    }
                } else {
                    return new QuickButtonDisplay(R.drawable.quickbuttons_uo, false);
                }
            case ICON_ID_HA:
                return new QuickButtonDisplay(R.drawable.quickbuttons_smarthome, false);
            case ICON_ID_HA_DEVICE: {
                // Looks up the device by the stored uid and hands it, with its type string, to the
                // overload below, which holds the per-type rules.
                HAManager haManager = RGSystem.getInstance().getHaManager();
                RiscoProtoBuffer.Device device = HAManager.findDeviceByUid(haManager.getDevices(), mHaDeviceUid);
                String type = haManager.getDeviceTypeStr(device);

                return getQuickButtonDisplay(haManager, device, type);
            }
            case ICON_ID_HA_RULE:
                return new QuickButtonDisplay(R.drawable.quickbuttons_rule, false);
            case ICON_ID_PANIC:
                // The cancel icon is shown while PanicManager reports that a panic can still be
                // cancelled, so the same button reads as cancel in that state.
                if (PanicManager.getInstance().canCancel()) {
                    return new QuickButtonDisplay(R.drawable.panic_cancel, false);
                }
                return new QuickButtonDisplay(R.drawable.panic_icon, false);
            default:
                // Icon code 0 (never set) lands here. A perimeter-arm button then still gets the
                // blue lock, and any other type gets the generic icon.
                if (mActionType == ACTION_TYPE_PERIMETER_ARM) {
                    return new QuickButtonDisplay(R.drawable.quickbuttons_bluelock, false);
                }
                return new QuickButtonDisplay(R.drawable.ha_generic_on, false);
        }
    }

    /**
     * Protected, so a subclass can replace the mapping from HA device type to icon. Types not
     * matched below, and door devices whose specific type or barrier value is not recognized, fall
     * back to the generic devices icon.
     */
    protected QuickButtonDisplay getQuickButtonDisplay(HAManager haManager, RiscoProtoBuffer.Device device, String type) {
        switch (type) {
            case "BINARY_SWITCH" :
                // The same switch lookup is used for binary switches and boilers; multilevel
                // switches are checked with their own function name.
                if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                    return new QuickButtonDisplay(R.drawable.ha_lamp_on, true);
                } else {
                    return new QuickButtonDisplay(R.drawable.ha_lamp_off, false);
                }

            case "MULTILEVEL_SWITCH" :
                if (haManager.isSwitchDeviceOn(device, "SWITCH_MULTILEVEL")) {
                    return new QuickButtonDisplay(R.drawable.ha_lamp_on, true);
                } else {
                    return new QuickButtonDisplay(R.drawable.ha_lamp_off, false);
                }

            case "BOILER":
                if (haManager.isSwitchDeviceOn(device, "SWITCH_BINARY")) {
                    return new QuickButtonDisplay(R.drawable.ha_boiler_on, true);
                } else {
                    return new QuickButtonDisplay(R.drawable.ha_boiler_off, false);
                }

            case "THERMOSTAT":
                return new QuickButtonDisplay(R.drawable.quickbuttons_climate, false);

            case "SHUTTER":
                // The shutter level picks one of several drawables through DevicesListAdapter. Any
                // positive level counts as on; for example, 50 shows the half-open drawable with
                // the on flag, while 0 is off.
                int value = haManager.getMultiLevelSwitchValue(device);
                QuickButtonDisplay quickButtonDisplay = new QuickButtonDisplay();
                quickButtonDisplay.setIconResourceId(DevicesListAdapter.getDrawableResourceShutter(value));
                if (value > 0) {
                    quickButtonDisplay.setOn(true);
                }
                return quickButtonDisplay;

            case "GENERIC_TYPE_ENTRY_CONTROL":
            case "DOOR": {
                // Entry-control and door devices are told apart by their specific type, compared
                // without regard to case.
                String specificType = HAManager.getDeviceTypeStrSpecific(device);
                if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    // For locks the flag is inverted: a locked door is shown as off, and an
                    // unlocked door is shown as on.
                    if (haManager.isSwitchDeviceOn(device, "DOOR_LOCK_OPERATION_SET")) {
                        return new QuickButtonDisplay(R.drawable.ha_door_locked, false);
                    } else {
                        return new QuickButtonDisplay(R.drawable.ha_door_unlocked, true);
                    }
                } else if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    // A barrier with no operator data is shown as closed. Values 0, 255 and 253
                    // map to closed, open (on) and stopped. Any other value leaves this block and
                    // reaches the generic icon after the break.
                    if (haManager.isDeviceHasData(device, "BARRIER_OPERATOR_SET")) {
                        int val = haManager.getFunctionValue(device, "BARRIER_OPERATOR_SET");
                        if (val == 0) {
                            return new QuickButtonDisplay(R.drawable.ha_garage_closed, false);
                        } else if (val == 255) {
                            return new QuickButtonDisplay(R.drawable.ha_garage_open, true);
                        } else if (val == 253) {
                            return new QuickButtonDisplay(R.drawable.ha_garage_stopped, false);
                        }
                    } else {
                        return new QuickButtonDisplay(R.drawable.ha_garage_closed, false);
                    }
                }
            }
            break;
        }
        return new QuickButtonDisplay(R.drawable.quickbuttons_devices, false);
    }

	public Activity getActivity() {
		return mWeakActivity.get();
	}
	
	/**
	 * Replacing the activity doesn't rebuild the Runnable; the existing lambdas read mWeakActivity
	 * when they run, so they pick up the new reference.
	 */
	public void setActivity(Activity activity) {
		this.mWeakActivity = new WeakReference<>(activity);
	}

    public Runnable getAction() {
        return mRunnableAction;
    }

    /**
     * Sets a custom Runnable directly. A later call to setAction(int) overwrites it.
     */
    public void setAction(Runnable action) {
        this.mRunnableAction = action;
    }

    /**
     * Also records actionType in mActionType. An unknown type leaves the previous Runnable in
     * place, so executeAction can still run an earlier action. Each lambda captures this item, not
     * copies of its ids, so the ids are read at run time.
     */
    public void setAction(int actionType) {
        this.mActionType = actionType;
        switch (actionType) {
            case ACTION_TYPE_FULL_ARM:
                mRunnableAction = () -> {
                    // Unlike the other cases, full arm takes its activity from
                    // ConstantsRisco.getActivity() instead of this item's weak reference, so it
                    // still runs after that reference has been cleared.
                    Activity activity = ConstantsRisco.getActivity();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.fullArm(activity, this);
                };
                break;
            case ACTION_TYPE_FULL_DISARM:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.fullDisarm(activity, this);
                };
                break;
            case ACTION_TYPE_PARTIAL_ARM:
            // Partial and perimeter arm share one lambda that branches on the captured actionType
            // parameter; a later setActionType call doesn't change which branch runs.
            case ACTION_TYPE_PERIMETER_ARM:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    if (actionType == ACTION_TYPE_PARTIAL_ARM) {
                        QuickButtonUtils.partialArm(activity, this);
                    } else {
                        QuickButtonUtils.perimeterArm(activity, this);
                    }
                };
                break;
            case ACTION_TYPE_PARTITION_ARM:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.partitionArm(mPartitionId, activity, this);
                };
                break;
            case ACTION_TYPE_PARTITION_DISARM:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.partitionDisarm(mPartitionId, activity, this);
                };
                break;
            case ACTION_TYPE_UTILITY_OUTPUT:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    // The activity is checked but not passed on; the utility-output calls take
                    // only the device id and this item as listener.
                    QuickButtonUtils.utilityOutputSwitch(mUtilityOutputDeviceId, this);
                };
                break;
            case ACTION_TYPE_UTILITY_OUTPUT_TOGGLE:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.utilityOutputToggle(mUtilityOutputDeviceId, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_BINARY_SWITCH:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    // Some HA calls go through QuickButtonUtils.getInstance(), while others, such
                    // as the multilevel switch, rule and partition calls, use static methods.
                    // Callers must keep whichever form each call uses.
                    QuickButtonUtils.getInstance().homeAutomationDeviceBinarySwitch(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.homeAutomationDeviceMultilevelSwitch(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_BOILER:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.getInstance().homeAutomationDeviceBoiler(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_THERMOSTAT:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.getInstance().homeAutomationDeviceThermostat(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_SHUTTER:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.getInstance().homeAutomationDeviceShutter(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_DOOR_LOCK:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.getInstance().homeAutomationDeviceDoorLock(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_HA_RULE:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.homeAutomationRuleSwitch(activity, mRuleUid, this);
                };
                break;
            case ACTION_TYPE_PARTITION_PARTIAL_ARM:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.partitionPartialArm(mPartitionId, activity, this);
                };
                break;
            case ACTION_TYPE_HA_DEVICE_GARAGE_DOOR:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    QuickButtonUtils.getInstance().homeAutomationDeviceGarageDoor(activity, mHaDeviceUid, this);
                };
                break;
            case ACTION_TYPE_PANIC:
                mRunnableAction = () -> {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    // Panic passes the outer listener instead of this item, so this item's
                    // callbacks don't run for panic requests and mIsLoadingVisible is not cleared
                    // by them.
                    QuickButtonUtils.panicButton(activity, getICAPIListener());
                };
                break;
        }
    }

    /**
     * Does nothing when no action has been set, for example when an item built with the
     * one-argument constructor never had setAction called.
     */
    public void executeAction() {
        if (mRunnableAction != null) {
            mRunnableAction.run();
        }
    }

    public ICAPIListener getICAPIListener() {
        return mICAPIListener;
    }

    public void setICAPIListener(ICAPIListener mICAPIListener) {
        this.mICAPIListener = mICAPIListener;
    }

    public void setIsLoadingVisible(boolean isLoadingVisible) {
        this.mIsLoadingVisible = isLoadingVisible;
    }

    public boolean getIsLoadingVisible() {
        return mIsLoadingVisible;
    }

    /**
     * Saves only the configuration fields. The loading flag, listener, activity and Runnable are
     * left out, so fromJSON has to rebuild the action. mLabel is stored as set, not the computed
     * text from getLabel.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("actionType", mActionType);
        jsonObject.put("label", mLabel);
        jsonObject.put("camId", mCameraId);
        jsonObject.put("partitionId", mPartitionId);
        jsonObject.put("uoDeviceId", mUtilityOutputDeviceId);
        jsonObject.put("haDeviceUid", mHaDeviceUid);
        jsonObject.put("iconId", mIconId);
        jsonObject.put("ruleUid", mRuleUid);

        return jsonObject;
    }

    /**
     * Each key that is missing or JSON null is skipped and keeps its default, so older saves
     * without ruleUid keep -1. A key holding a value of the wrong type throws JSONException, which
     * stops the whole load.
     */
    public static QuickButtonItem fromJSON(Activity activity, JSONObject jsonObject) throws JSONException {
        QuickButtonItem quickButtonItem;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        boolean isHAManagerV2 = haManager instanceof HAManagerV2;
        if (isHAManagerV2) {
            quickButtonItem = new QuickButtonItemV2(activity);
        } else {
            quickButtonItem = new QuickButtonItem(activity);
        }
        if (!jsonObject.isNull("actionType")) {
            quickButtonItem.setActionType(jsonObject.getInt("actionType"));
        }
        if (!jsonObject.isNull("label")) {
            quickButtonItem.setLabel(jsonObject.getString("label"));
        }
        if (!jsonObject.isNull("camId")) {
            quickButtonItem.setCameraId(jsonObject.getInt("camId"));
        }
        if (!jsonObject.isNull("partitionId")) {
            quickButtonItem.setPartitionId(jsonObject.getInt("partitionId"));
        }
        if (!jsonObject.isNull("uoDeviceId")) {
            quickButtonItem.setUtilityOutputDeviceId(jsonObject.getInt("uoDeviceId"));
        }
        if (!jsonObject.isNull("haDeviceUid")) {
            int deviceUId = jsonObject.getInt("haDeviceUid");
            quickButtonItem.setHaDeviceUid(deviceUId);
            // With the V2 manager, a button whose device now reports the WATER_HEATER category is
            // switched to the boiler action, whatever type was saved. If the device is not found,
            // the saved type is kept.
            if (isHAManagerV2) {
                RiscoProtoBuffer.Device device = haManager.getDeviceByDeviceUid(deviceUId);
                if (device != null) {
                    String type = haManager.getDeviceTypeStr(device);
                    if (SmartHomeCategory.WATER_HEATER.name().equals(type)) {
                        quickButtonItem.setActionType(ACTION_TYPE_HA_DEVICE_BOILER);
                    }
                }
            }
        }
        if (!jsonObject.isNull("ruleUid")) {
            quickButtonItem.setRuleUid(jsonObject.getInt("ruleUid"));
        }
        if (!jsonObject.isNull("iconId")) {
            quickButtonItem.setIconId(jsonObject.getInt("iconId"));
        }
        // Runs last so that the Runnable matches the final action type, including the boiler
        // override above.
        quickButtonItem.setAction(quickButtonItem.getActionType());

        return quickButtonItem;
    }

    /**
     * Copies the configuration and the outer listener but not the loading flag. The label is
     * copied through getLabel, so security buttons get their computed localized text stored as a
     * fixed mLabel in the copy. The action is rebuilt, so a custom Runnable is not carried over.
     */
    public static QuickButtonItem fromQuickButtonItem(QuickButtonItem quickButtonItem) {
        QuickButtonItem clone;
        boolean isHAManagerV2 = RGSystem.getInstance().getHaManager() instanceof HAManagerV2;
        if (isHAManagerV2) {
            clone = new QuickButtonItemV2(quickButtonItem.getActivity());
        } else {
            clone = new QuickButtonItem(quickButtonItem.getActivity());
        }

        clone.setActionType(quickButtonItem.getActionType());
        clone.setLabel(quickButtonItem.getLabel());
        clone.setCameraId(quickButtonItem.getCameraId());
        clone.setPartitionId(quickButtonItem.getPartitionId());
        clone.setUtilityOutputDeviceId(quickButtonItem.getUtilityOutputDeviceId());
        clone.setHaDeviceUid(quickButtonItem.getHaDeviceUid());
        clone.setRuleUid(quickButtonItem.getRuleUid());
        clone.setIconId(quickButtonItem.getIconId());
        clone.setICAPIListener(quickButtonItem.getICAPIListener());
        clone.setAction(quickButtonItem.getActionType());

        return clone;
    }

    /**
     * Like fromQuickButtonItem, but it takes the activity and camera id from the caller and leaves
     * the listener unset.
     */
    public static QuickButtonItem fromQuickButtonListItem(Activity bindedActivity, int cameraId, QuickButtonListItem listItem) {
        QuickButtonItem clone;
        boolean isHAManagerV2 = RGSystem.getInstance().getHaManager() instanceof HAManagerV2;
        if (isHAManagerV2) {
            clone = new QuickButtonItemV2(bindedActivity);
        } else {
            clone = new QuickButtonItem(bindedActivity);
        }

        clone.setActionType(listItem.getActionType());
        clone.setLabel(listItem.getLabel());
        clone.setCameraId(cameraId);
        clone.setPartitionId(listItem.getPartitionId());
        clone.setUtilityOutputDeviceId(listItem.getUtilityOutputDeviceId());
        clone.setHaDeviceUid(listItem.getHaDeviceUid());
        clone.setRuleUid(listItem.getRuleUid());
        clone.setIconId(listItem.getIconId());
        clone.setAction(listItem.getActionType());

        return clone;
    }

    /**
     * Keeps list order. An exception from any item stops the whole conversion and discards the
     * partial array.
     */
    public static JSONArray toJSONArray(ArrayList<QuickButtonItem> quickButtonItemList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int size = quickButtonItemList.size();
        for (int i = 0; i < size; i++) {
            QuickButtonItem quickButtonItem = quickButtonItemList.get(i);
            JSONObject jsonObject = quickButtonItem.toJSON();
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Each callback clears the loading flag before forwarding, so the outer listener already sees
     * the button as idle when it redraws.
     */
    @Override
    public void onRequestDone(Object jsonObj) {
        mIsLoadingVisible = false;
        if (mICAPIListener != null) {
            mICAPIListener.onRequestDone(jsonObj);
        }
    }

    @Override
    public void onRequestFailed(String requestType, Object data) {
        mIsLoadingVisible = false;
        if (mICAPIListener != null) {
            mICAPIListener.onRequestFailed(requestType, data);
        }
    }

    @Override
    public void onResponse(String response) {
        mIsLoadingVisible = false;
        if (mICAPIListener != null) {
            mICAPIListener.onResponse(response);
        }
    }


    @Override
    public void onErrorResponse(String errorMsg) {
        mIsLoadingVisible = false;
        if (mICAPIListener != null) {
            mICAPIListener.onErrorResponse(errorMsg);
        }
    }

    @Override
    public String toString() {
        return "QuickButtonItem{" +
                "mActionType=" + mActionType +
                ", mLabel='" + mLabel + '\'' +
                ", mCameraId=" + mCameraId +
                ", mPartitionId=" + mPartitionId +
                ", mUtilityOutputDeviceId=" + mUtilityOutputDeviceId +
                ", mHaDeviceUid=" + mHaDeviceUid +
                ", mRuleUid=" + mRuleUid +
                ", mIconId=" + mIconId +
                '}';
    }

    /**
     * Identity is based on the camera, ids and icon; action type and label are ignored. Two
     * negative ids count as the same unset value, so partition -1 matches -5. A negative id never
     * equals a non-negative one: for example, -1 against 2 returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof QuickButtonItem)) return false;

        QuickButtonItem other = (QuickButtonItem) obj;

        if (mCameraId != other.mCameraId) return false;
        if ((mPartitionId >= 0 || other.mPartitionId >= 0) && (mPartitionId != other.mPartitionId)) {
            return false;
        }
        if ((mUtilityOutputDeviceId >= 0 || other.mUtilityOutputDeviceId >= 0) && (mUtilityOutputDeviceId != other.mUtilityOutputDeviceId)) {
            return false;
        }
        if ((mHaDeviceUid >= 0 || other.mHaDeviceUid >= 0) && (mHaDeviceUid != other.mHaDeviceUid)) {
            return false;
        }
        if ((mRuleUid >= 0 || other.mRuleUid >= 0) && (mRuleUid != other.mRuleUid)) {
            return false;
        }
        // Both icons negative counts as a match, the same way as the ids above.
        return (mIconId < 0 && other.mIconId < 0) || (mIconId == other.mIconId);
    }

    /**
     * Negative ids and icons are left out, in line with equals treating all negative values as
     * equal. For example, partitions -1 and -5 produce the same hash. The camera id is always
     * included.
     */
    @Override
    public int hashCode() {
        List<Object> list = new ArrayList<>();

        list.add(mCameraId);
        if (mPartitionId >= 0) list.add(mPartitionId);
        if (mUtilityOutputDeviceId >= 0) list.add(mUtilityOutputDeviceId);
        if (mHaDeviceUid >= 0) list.add(mHaDeviceUid);
        if (mRuleUid >= 0) list.add(mRuleUid);
        if (mIconId >= 0) list.add(mIconId);

        Object[] objects = list.toArray();
        return Objects.hash(objects);
    }
}
