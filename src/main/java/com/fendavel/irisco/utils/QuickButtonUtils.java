package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.ICAPIListener;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.cloud.response.QuickButtonResponse;
import com.fendavel.irisco.managers.PanicManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.smarthome.v2.listeners.OnBarrierOperatorClick;
import com.fendavel.irisco.smarthome.v2.listeners.OnDoorLockClick;
import com.fendavel.irisco.smarthome.v2.listeners.OnRollerShutterClick;
import com.fendavel.irisco.smarthome.v2.listeners.OnSwitchBinaryClick;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

/**
 * What each quick button does, and which buttons a site can show.
 * <ul>
 * <li>Whole-system actions send ControlPanel/Arm with the arm mode the security screen uses: 1 full
 * arm, 0 disarm, 2 partial, 4 perimeter.</li>
 * <li>Partition actions send ControlPanel/PartArm for that partition with the armed state the
 * security screen uses: 3 armed, 1 disarmed, 2 partial.</li>
 * <li>Outputs send ControlPanel/SetOutputStatus: a pulse output gets command 1, a toggle output the
 * opposite of its last command.</li>
 * <li>Smart-home devices are toggled as their row in the device list toggles them, rules are
 * activated, and the panic button starts the panic countdown (or cancels a panic in progress).</li>
 * </ul>
 * Each result reaches the button's listener through onRequestDone: the panel's response (Arm,
 * PartArm, SetOutputStatus), or a QuickButtonResponse for smart-home actions. A request that
 * cannot be made reaches onRequestFailed.
 */
public class QuickButtonUtils {

    private static final String TAG = "QuickButtonUtils";

    private static final int ARM_MODE_DISARM = 0;
    private static final int ARM_MODE_FULL = 1;
    private static final int ARM_MODE_PARTIAL = 2;
    private static final int ARM_MODE_PERIMETER = 4;

    private static final int PARTITION_STATE_DISARMED = 1;
    private static final int PARTITION_STATE_PARTIAL = 2;
    private static final int PARTITION_STATE_ARMED = 3;

    private static QuickButtonUtils sInstance;

    public static synchronized QuickButtonUtils getInstance() {
        if (sInstance == null) {
            sInstance = new QuickButtonUtils();
        }
        return sInstance;
    }

    /*------------------------------------ security ------------------------------------------*/

    public static void fullArm(Activity activity, ICAPIListener listener) {
        arm(activity, ARM_MODE_FULL, listener);
    }

    public static void fullDisarm(Activity activity, ICAPIListener listener) {
        arm(activity, ARM_MODE_DISARM, listener);
    }

    public static void partialArm(Activity activity, ICAPIListener listener) {
        arm(activity, ARM_MODE_PARTIAL, listener);
    }

    public static void perimeterArm(Activity activity, ICAPIListener listener) {
        arm(activity, ARM_MODE_PERIMETER, listener);
    }

    public static void partitionArm(int partitionId, Activity activity, ICAPIListener listener) {
        partitionArm(activity, partitionId, PARTITION_STATE_ARMED, listener);
    }

    public static void partitionDisarm(int partitionId, Activity activity, ICAPIListener listener) {
        partitionArm(activity, partitionId, PARTITION_STATE_DISARMED, listener);
    }

    public static void partitionPartialArm(int partitionId, Activity activity, ICAPIListener listener) {
        partitionArm(activity, partitionId, PARTITION_STATE_PARTIAL, listener);
    }

    /**
     * EL panels are panel types 0 to 2, the ones that can arm the perimeter.
     */
    public static boolean isELPanel() {
        RGSystem system = RGSystem.getInstance();
        return system != null && system.canPerformPerimeterArm();
    }

    private static void arm(Activity activity, int armMode, ICAPIListener listener) {
        request(activity, listener, () -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            return new ICAPI().controlPanelArm(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), armMode);
        });
    }

    private static void partitionArm(Activity activity, int partitionId, int armedState, ICAPIListener listener) {
        request(activity, listener, () -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            // Like the security screen, the request carries a fresh partition with only the id,
            // the new armed state and the current alarm and ready states.
            Partition newPartition = new Partition();
            newPartition.setId(partitionId);
            newPartition.setArmedState(armedState);
            Partition current = system.getPartition(partitionId);
            if (current != null) {
                newPartition.setAlarmState(current.getAlarmState());
                newPartition.setReadyState(current.getReadyState());
            }
            ArrayList<Partition> partitions = new ArrayList<>();
            partitions.add(newPartition);
            return new ICAPI().controlPanelPartArm(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), partitions);
        });
    }

    /*------------------------------------ outputs -------------------------------------------*/

    /**
     * A pulse output: command 1 each time.
     */
    public static void utilityOutputSwitch(int deviceId, ICAPIListener listener) {
        setOutput(deviceId, false, listener);
    }

    /**
     * An on/off output: the opposite of its last command.
     */
    public static void utilityOutputToggle(int deviceId, ICAPIListener listener) {
        setOutput(deviceId, true, listener);
    }

    private static void setOutput(int deviceId, boolean toggle, ICAPIListener listener) {
        UtilityOutput output = findOutput(deviceId);
        if (output == null) {
            failed(listener, null);
            return;
        }
        UtilityOutput command = new UtilityOutput();
        command.setDeviceID(output.getDeviceID());
        command.setDeviceType(output.getDeviceType());
        command.setLastCommand(toggle && output.getLastCommand() == 1 ? 0 : 1);
        request(ConstantsRisco.getActivity(), listener, () -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ArrayList<UtilityOutput> devices = new ArrayList<>();
            devices.add(command);
            return new ICAPI().setOutputStatus(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), devices);
        });
    }

    private static UtilityOutput findOutput(int deviceId) {
        ArrayList<UtilityOutput> outputs = RGSystem.getInstance().getArrayUtilityOutput();
        if (outputs != null) {
            for (UtilityOutput output : outputs) {
                if (output.getDeviceID() == deviceId) {
                    return output;
                }
            }
        }
        return null;
    }

    /*------------------------------------ smart home ----------------------------------------*/

    public void homeAutomationDeviceBinarySwitch(Activity activity, int deviceUid, ICAPIListener listener) {
        toggleBinary(activity, deviceUid, "SWITCH_BINARY", listener);
    }

    public void homeAutomationDeviceBoiler(Activity activity, int deviceUid, ICAPIListener listener) {
        toggleBinary(activity, deviceUid, "SWITCH_BINARY", listener);
    }

    public void homeAutomationDeviceDoorLock(Activity activity, int deviceUid, ICAPIListener listener) {
        toggleBinary(activity, deviceUid, "DOOR_LOCK_OPERATION_SET", listener);
    }

    public void homeAutomationDeviceGarageDoor(Activity activity, int deviceUid, ICAPIListener listener) {
        toggleBinary(activity, deviceUid, "BARRIER_OPERATOR_SET", listener);
    }

    /**
     * A dimmer goes off when it is on at any level, and to 90 when it is off, as its row does.
     */
    public static void homeAutomationDeviceMultilevelSwitch(Activity activity, int deviceUid, ICAPIListener listener) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Device device = findDevice(haManager, deviceUid);
        if (device == null) {
            failed(listener, activity == null ? null : activity.getString(R.string.device_unavailable_message));
            return;
        }
        if (haManager instanceof HAManagerV2) {
            int current = Utils.getPropertyValueAsInt(device, EFunctionName.SWITCH_MULTILEVEL, 1, 0);
            Utils.makeSynchronousPostRequestUpdateDevice(Utils.createSwitchMultilevelCall(deviceUid, current > 0 ? 0 : 99),
                    () -> done(listener), activity, () -> doneWithoutChange(listener));
            return;
        }
        float value = haManager.getMultiLevelSwitchValue(device) > 0 ? 0 : 90;
        postDeviceArray(activity, listener, haManager.buildDeviceArray(1, value, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus()));
    }

    /**
     * A shutter that is open at all closes, a closed one opens fully, as its row does.
     */
    public void homeAutomationDeviceShutter(Activity activity, int deviceUid, ICAPIListener listener) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Device device = findDevice(haManager, deviceUid);
        if (device == null) {
            failed(listener, activity == null ? null : activity.getString(R.string.device_unavailable_message));
            return;
        }
        if (haManager instanceof HAManagerV2) {
            new OnRollerShutterClick(device, () -> done(listener), activity, () -> doneWithoutChange(listener)).run();
            return;
        }
        float value = haManager.getMultiLevelSwitchValue(device) > 0 ? 0 : 99;
        postDeviceArray(activity, listener, haManager.buildDeviceArray(1, value, "SWITCH_MULTILEVEL", device.getUid(), device.getStatus()));
    }

    /**
     * A thermostat has no on/off to toggle, so its button shows the current set point.
     */
    public void homeAutomationDeviceThermostat(Activity activity, int deviceUid, ICAPIListener listener) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Device device = findDevice(haManager, deviceUid);
        String message = null;
        if (device != null) {
            RiscoProtoBuffer.Function function = haManager.getFunction(device, "THERMOSTAT_SETPOINT");
            RiscoProtoBuffer.Property property = function == null ? null : haManager.getProperty(function, 1);
            if (property != null) {
                float temperature = VersionUtils.getSiteVersion() == 1 ? property.getValueFloat() : property.getValue().getFloatValue();
                message = temperature + "°C";
            }
        }
        if (message == null && activity != null) {
            message = activity.getString(R.string.device_unavailable_message);
        }
        if (listener != null) {
            listener.onRequestDone(new QuickButtonResponse(message, false, device != null));
        }
    }

    /**
     * Runs a rule now, as the rules list's activate action does.
     */
    public static void homeAutomationRuleSwitch(Activity activity, int ruleUid, ICAPIListener listener) {
        request(activity, listener, () -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ResponseProtoBuf response = new ICAPI().haRequest(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()),
                    "POST", "rule/status/" + ruleUid + "/", ByteBuffer.allocate(4).putInt(ruleUid).array());
            return haResult(response);
        });
    }

    /**
     * On a first-version site the device's function is sent 0 when it is on and 255 when off, as
     * its row does. A second-version site uses the device list's own click actions.
     */
    private static void toggleBinary(Activity activity, int deviceUid, String functionName, ICAPIListener listener) {
        HAManager haManager = RGSystem.getInstance().getHaManager();
        RiscoProtoBuffer.Device device = findDevice(haManager, deviceUid);
        if (device == null) {
            failed(listener, activity == null ? null : activity.getString(R.string.device_unavailable_message));
            return;
        }
        if (haManager instanceof HAManagerV2) {
            Runnable success = () -> done(listener);
            Runnable end = () -> doneWithoutChange(listener);
            switch (functionName) {
                case "DOOR_LOCK_OPERATION_SET":
                    new OnDoorLockClick(device, success, activity, end).run();
                    break;
                case "BARRIER_OPERATOR_SET":
                    new OnBarrierOperatorClick(device, success, activity, end).run();
                    break;
                default:
                    new OnSwitchBinaryClick(device, success, activity, end).run();
                    break;
            }
            return;
        }
        float value = haManager.isSwitchDeviceOn(device, functionName) ? 0 : 255;
        postDeviceArray(activity, listener, haManager.buildDeviceArray(1, value, functionName, device.getUid(), device.getStatus()));
    }

    private static RiscoProtoBuffer.Device findDevice(HAManager haManager, int deviceUid) {
        if (haManager == null || haManager.getDevices() == null) {
            return null;
        }
        return HAManager.findDeviceByUid(haManager.getDevices(), deviceUid);
    }

    /**
     * Sends the command as the first-version device list does, and on success stores the sent
     * values so the button shows the new state at once.
     */
    private static void postDeviceArray(Activity activity, ICAPIListener listener, RiscoProtoBuffer.DeviceArray deviceArray) {
        request(activity, listener, () -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ResponseProtoBuf response = new ICAPI().haRequest(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()),
                    "POST", "device/", deviceArray.toByteArray());
            QuickButtonResponse result = haResult(response);
            if (result.getIsSuccess()) {
                system.getHaManager().updateData(deviceArray);
            }
            return result;
        });
    }

    private static QuickButtonResponse haResult(ResponseProtoBuf response) {
        if (response == null || response.isError()) {
            Context context = RiscoApplication.getCurrentInstance();
            return new QuickButtonResponse(context.getString(R.string.restricted_operation), false, false);
        }
        return new QuickButtonResponse(null, true, true);
    }

    private static void done(ICAPIListener listener) {
        if (listener != null) {
            listener.onRequestDone(new QuickButtonResponse(null, true, true));
        }
    }

    /**
     * The device call failed and showed its own error; the button only has to recover.
     */
    private static void doneWithoutChange(ICAPIListener listener) {
        if (listener != null) {
            listener.onRequestDone(new QuickButtonResponse(null, false, false));
        }
    }

    /*------------------------------------ panic ---------------------------------------------*/

    /**
     * A panic in progress is cancelled; otherwise the panic countdown starts, and the listener
     * hears when the panic was sent or dropped.
     */
    public static void panicButton(Activity activity, ICAPIListener listener) {
        PanicManager panicManager = PanicManager.getInstance();
        if (panicManager.canCancel()) {
            panicManager.addICAPIListener(listener);
            panicManager.panicCancel();
        } else {
            panicManager.setPendingICAPIListener(listener);
            panicManager.show();
        }
    }

    /*------------------------------------ lists ---------------------------------------------*/

    /**
     * The buttons this site can still run: security buttons need a panel (partition buttons
     * their partition, perimeter arm a panel type that has it), output buttons their output,
     * smart-home buttons a smart home, and the panic button the user's panic permission. The
     * order is kept. The context is not needed.
     */
    public static ArrayList<QuickButtonItem> filter(Context context, List<QuickButtonItem> items) {
        ArrayList<QuickButtonItem> supported = new ArrayList<>();
        if (items == null) {
            return supported;
        }
        RGSystem system = RGSystem.getInstance();
        for (QuickButtonItem item : items) {
            if (isSupported(system, item)) {
                supported.add(item);
            }
        }
        return supported;
    }

    private static boolean isSupported(RGSystem system, QuickButtonItem item) {
        switch (item.getActionType()) {
            case QuickButtonItem.ACTION_TYPE_FULL_ARM:
            case QuickButtonItem.ACTION_TYPE_FULL_DISARM:
            case QuickButtonItem.ACTION_TYPE_PARTIAL_ARM:
                return system.hasPanel();
            case QuickButtonItem.ACTION_TYPE_PERIMETER_ARM:
                return system.hasPanel() && system.canPerformPerimeterArm();
            case QuickButtonItem.ACTION_TYPE_PARTITION_ARM:
            case QuickButtonItem.ACTION_TYPE_PARTITION_DISARM:
            case QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM:
                return system.hasPanel() && system.getPartition(item.getPartitionId()) != null;
            case QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT:
            case QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT_TOGGLE:
                return findOutput(item.getUtilityOutputDeviceId()) != null;
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_THERMOSTAT:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK:
            case QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR:
            case QuickButtonItem.ACTION_TYPE_HA_RULE:
                return system.hasSmartHome();
            case QuickButtonItem.ACTION_TYPE_PANIC:
                return PanicManager.isPanicEnabled();
            default:
                return false;
        }
    }

    /**
     * Drops smart-home buttons whose device or rule is no longer on the site, once the devices
     * and rules have been loaded; until then they are kept.
     */
    public static ArrayList<QuickButtonItem> filterHA(ArrayList<QuickButtonItem> items) {
        ArrayList<QuickButtonItem> kept = new ArrayList<>();
        if (items == null) {
            return kept;
        }
        HAManager haManager = RGSystem.getInstance().getHaManager();
        for (QuickButtonItem item : items) {
            int actionType = item.getActionType();
            if (actionType == QuickButtonItem.ACTION_TYPE_HA_RULE) {
                if (haManager == null || haManager.getRules() == null || haManager.getRuleByUid(item.getRuleUid()) != null) {
                    kept.add(item);
                }
            } else if (isHADeviceAction(actionType)) {
                if (haManager == null || haManager.getDevices() == null
                        || HAManager.findDeviceByUid(haManager.getDevices(), item.getHaDeviceUid()) != null) {
                    kept.add(item);
                }
            } else {
                kept.add(item);
            }
        }
        return kept;
    }

    private static boolean isHADeviceAction(int actionType) {
        return actionType >= QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH && actionType <= QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK
                || actionType == QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR;
    }

    /**
     * Gives every camera of the site (IP cameras and PIR cameras) a copy of this camera's
     * buttons, and with save set stores them on the server.
     */
    public static void quickButtonsApplyToAll(Activity activity, int cameraId, boolean save) {
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        HashMap<Integer, ArrayList<QuickButtonItem>> map = user.getQuickButtonItems();
        ArrayList<QuickButtonItem> source = user.getQuickButtonItems(cameraId);
        for (int otherCameraId : siteCameraIds(system)) {
            if (otherCameraId == cameraId) {
                continue;
            }
            ArrayList<QuickButtonItem> copies = new ArrayList<>();
            for (QuickButtonItem item : source) {
                QuickButtonItem copy = QuickButtonItem.fromQuickButtonItem(item);
                copy.setCameraId(otherCameraId);
                copy.setActivity(activity);
                copies.add(copy);
            }
            map.put(otherCameraId, copies);
        }
        if (!save) {
            return;
        }
        ICAPI.execute(() -> {
            ICAPI icapi = new ICAPI();
            if (!icapi.authenticate(activity, user.getUserName(), user.getPassword())) {
                return;
            }
            AppSettingsSet result = icapi.appSettingsSetQuickButtons(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()), map);
            if (result.getResult() != 0) {
                LogDebug.w(TAG, "quick buttons not saved, result " + result.getResult());
            }
        });
    }

    private static ArrayList<Integer> siteCameraIds(RGSystem system) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (system.getArrayIpCameras() != null) {
            for (IpCamera camera : system.getArrayIpCameras()) {
                ids.add(camera.getId());
            }
        }
        if (system.getArrayZones() != null) {
            for (Zone zone : system.getArrayZones()) {
                if (zone.getPirCam() != null && !ids.contains(zone.getZoneID())) {
                    ids.add(zone.getZoneID());
                }
            }
        }
        return ids;
    }

    /*------------------------------------ requests ------------------------------------------*/

    /**
     * Runs the request off the UI thread after authenticating, and hands its result to the
     * listener's onRequestDone. A failed authentication reaches onRequestFailed.
     */
    private static void request(Activity activity, ICAPIListener listener, Supplier<Object> request) {
        ICAPI.execute(() -> {
            RGUser user = RGUser.getInstance();
            if (!new ICAPI().authenticate(activity, user.getUserName(), user.getPassword())) {
                failed(listener, RiscoApplication.getCurrentInstance().getString(R.string.authentication_failed));
                return;
            }
            Object result;
            try {
                result = request.get();
            } catch (RuntimeException e) {
                LogDebug.e(TAG, "request failed: " + e);
                failed(listener, null);
                return;
            }
            if (listener != null) {
                listener.onRequestDone(result);
            }
        });
    }

    private static void failed(ICAPIListener listener, String message) {
        if (listener != null) {
            listener.onRequestFailed(message, null);
        }
    }
}
