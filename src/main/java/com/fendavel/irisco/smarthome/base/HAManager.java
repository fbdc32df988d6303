/*
 * Keeps an in-memory copy of a home-automation site's devices, groups and rules, fetched from the
 * server through ICAPI, and posts device commands back to it. createHAManagerForSite picks this
 * class or HAManagerV2 from the site's smart-home major version and caches one instance statically
 * until the site UUID changes. getHADevices runs one background chain: devices, then groups (which
 * need the devices to build the default group), then rules, then rule triggers. updateData merges
 * partial device updates into the cached list, and the remaining helpers read function and
 * property values from the protobuf messages. OnPostRequestEvents carries the success and error
 * callbacks for command posts.
 */
package com.fendavel.irisco.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.RuleTrigger;
import com.fendavel.irisco.cloud.response.GetRuleTriggers;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.VersionUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * (H)ome(A)utomation Manager V1
 */
public class HAManager {
    private static final String TAG = "HAManager";
    public static final int ON = 0;

    /**
     * Bundle of optional success and error callbacks for a post request, plus flags that choose
     * whether each callback runs on the calling thread or is posted to the main looper.
     */
    public static class OnPostRequestEvents {

        public interface OnSuccessEvent {
            void onSuccess();
        }

        public interface OnErrorEvent {
            void onError(int errorCode, String errorTitle, String errorMessage);
        }

        /**
         * The builder mutates the single instance created in its constructor, and build returns
         * that same object, so builder calls made after build still change it.
         */
        public static class Builder {
            public Builder() {
                events = new OnPostRequestEvents();
            }

            public OnPostRequestEvents build() {
                return events;
            }

            /**
             * Installs an error callback that shows an error dialog on the main thread, passing
             * the message before the title. Because the two-argument errorEvent leaves
             * displayDialog false, the loading dialog of a post request is still dismissed when
             * this callback fires.
             */
            public Builder defaultHandling(Activity activity) {
                errorEvent((errorCode, errorTitle, errorMessage) -> DialogManager.getInstance().showErrorDialog(activity, errorMessage, errorTitle),
                        true);
                return this;
            }

            public Builder successEvent(OnSuccessEvent event, boolean runOnUiThread) {
                events.onSuccessEvent = event;
                events.onSuccessEventUI = runOnUiThread;
                return this;
            }

            /**
             * displayDialog is read by makeSynchronousPostRequestUpdate: when true, the loading
             * dialog is not dismissed after an error, so the error callback is left to handle it.
             */
            public Builder errorEvent(OnErrorEvent event, boolean runOnUiThread, boolean displayDialog) {
                events.onErrorEvent = event;
                events.onErrorEventUI = runOnUiThread;
                events.onErrorEventDisplayDialog = displayDialog;
                return this;
            }

            /**
             * Resets displayDialog to false, overwriting any value set earlier on this builder.
             */
            public Builder errorEvent(OnErrorEvent event, boolean runOnUiThread) {
                errorEvent(event, runOnUiThread, false);
                return this;
            }

            private final OnPostRequestEvents events;
        }

        /**
         * Does nothing when no success callback is set. With the UI flag set, a fresh main-looper
         * Handler posts the call, so it runs later even if the caller is already on the main
         * thread.
         */
        public void onSuccess() {
            if (onSuccessEvent != null) {
                if (onSuccessEventUI) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> onSuccessEvent.onSuccess());
                } else {
                    onSuccessEvent.onSuccess();
                }
            }
        }

        /**
         * Same dispatch rule as onSuccess: nothing without a callback, otherwise a direct call or
         * a post to the main looper, with the arguments captured unchanged.
         */
        public void onError(int errorCode, String errorTitle, String errorMessage) {
            if (onErrorEvent != null) {
                if (onErrorEventUI) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> onErrorEvent.onError(errorCode, errorTitle, errorMessage));
                } else {
                    onErrorEvent.onError(errorCode, errorTitle, errorMessage);
                }
            }
        }

        public boolean isOnErrorEventDisplayDialog() {
            return onErrorEventDisplayDialog;
        }

        /**
         * All flags default to false, so a bare instance runs its callbacks on the calling thread
         * and lets the loading dialog be dismissed after errors.
         */
        public OnPostRequestEvents() {
            onSuccessEventUI = false;
            onErrorEventUI = false;
            onErrorEventDisplayDialog = false;
        }

        private OnSuccessEvent onSuccessEvent;
        private OnErrorEvent onErrorEvent;
        private boolean onSuccessEventUI;
        private boolean onErrorEventUI;
        private boolean onErrorEventDisplayDialog;
    }

    /**
     * Static map from a rule uid, written as a decimal string (rule 12 becomes "12"), to that
     * rule's trigger partitions. It is shared by every manager instance and filled in
     * addRuleTriggersToRules.
     */
    public static Hashtable<String, ArrayList<Integer>> eventParitions = new Hashtable<String, ArrayList<Integer>>();

    /**
     * Device, group and rule lists stay null until the server responses arrive. Callers that
     * iterate them, such as getRuleByUid, need them loaded first.
     */
    private ArrayList<RiscoProtoBuffer.Device> devices;
    private ArrayList<RiscoProtoBuffer.Group> groups;
    private ArrayList<RiscoProtoBuffer.Rule> rules;
    private boolean isPanelOnLine = false;
    /**
     * Set while a getHADevices fetch is in flight, so that overlapping calls are dropped and not
     * queued.
     */
    private final AtomicBoolean gettingHADevices = new AtomicBoolean(false);
    private final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Cached manager and the site details it was created for; both are guarded by the synchronized
     * static methods.
     */
    private static HAManager lastManager = null;
    private static SiteGetDetails lastSiteDetails = null;

    /**
     * <summary>
     * Creates the appropriate HAManager (V1 or V2) instance for the site version
     * and keeps it statically.
     * </summary>
     */
    public static synchronized HAManager createHAManagerForSite(SiteGetDetails siteDetails) {
        // Starts from the V1 class; only a site that reports smart-home major version 2 or higher
        // switches to HAManagerV2.
        Class haManagerClass = HAManager.class;

        if ((siteDetails != null) && siteDetails.getSmartHome() != null && siteDetails.getSmartHome().getVersionMajor() >= 2)
            haManagerClass = HAManagerV2.class;


        // A different site UUID stops the current system's automatic status refresh and drops the
        // cache. The check needs both the new and the cached details to be non-null, so a null
        // argument never resets the cache.
        if ((siteDetails != null) && (lastSiteDetails != null) && (!Objects.equals(siteDetails.getSiteUUID(), lastSiteDetails.getSiteUUID()))) {
            if (lastManager != null && RGSystem.getInstance() != null) {
                RGSystem.getInstance().stopAutoStatusRefresh();
            }
            lastSiteDetails = null;
            lastManager = null;
        }

        try {
            // An existing instance is reused only when its exact class matches. For example, the
            // same site going from major version 1 to 2 yields a fresh HAManagerV2. newInstance
            // needs a public no-argument constructor, and lastSiteDetails is only updated when an
            // instance is created.
            if (lastManager == null || !lastManager.getClass().equals(haManagerClass)) {
                lastManager = (HAManager) haManagerClass.newInstance();
                lastSiteDetails = siteDetails;
            }
            return lastManager;
        } catch (Throwable e) {
            // Any reflection failure, including one thrown by the constructor, is rethrown as an
            // unchecked IllegalStateException.
            throw new IllegalStateException("Should be able to instantiate the HAManager but couldn't: " + e.getMessage());
        }
    }

    /**
     * Forces the next createHAManagerForSite call to build a new instance whatever the site.
     */
    public static synchronized void clearSavedInstance() {
        lastManager = null;
        lastSiteDetails = null;
    }

    /**
     * Takes the first SWITCH_MULTILEVEL function that has properties and truncates its first
     * property's float to int, so 42.7 gives 42. It returns 0 when no such function exists, so
     * "off" and "missing" look the same.
     */
    public int getMultiLevelSwitchValueToShow(RiscoProtoBuffer.Device device) {
        //function SWITCH_MULTILEVEL, property = value, valueFloat
        int value = 0;
        if (device.getFunctionList() != null) {
            for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
                if (function.getName().equals(FUNC_SWITCH_MULTILEVEL) && (function.getPropertyList() != null) && (function.getPropertyCount() > 0)) {
                    value = (int) function.getProperty(0).getValueFloat();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Same lookup and truncation as getMultiLevelSwitchValueToShow: first matching function,
     * property 0, cast to int, and 0 when nothing matches.
     */
    public int getMultiLevelSwitchValue(RiscoProtoBuffer.Device device) {
        //function SWITCH_MULTILEVEL, property = value, valueFloat
        int value = 0;
        List<RiscoProtoBuffer.Function> functions = device.getFunctionList();
        if (functions != null) {
            for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
                if (function.getName().equals(FUNC_SWITCH_MULTILEVEL) && (function.getPropertyList() != null) && (function.getPropertyCount() > 0)) {
                    value = (int) function.getProperty(0).getValueFloat();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Returns the first DOOR_LOCK_OPERATION_SET function's property 0 value, truncated to int, and
     * 0 when the device has no such function with properties.
     */
    public int getDoorLockValue(RiscoProtoBuffer.Device device) {
        //function DOOR_LOCK_OPERATION_SET, property[0] valueFloat
        int value = 0;
        List<RiscoProtoBuffer.Function> functions = device.getFunctionList();
        if (functions != null) {
            for (int i = 0, len = functions.size(); i < len; i++) {
                RiscoProtoBuffer.Function function = functions.get(i);
                if ((function.getName().equals(FUNC_DOORLOCK)) && (function.getPropertyList() != null) && (function.getPropertyCount() > 0)) {
                    value = (int) function.getProperty(0).getValueFloat();
                    function.getProperty(0).getName();
                    function.getProperty(0).getUid();
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * The loop has no break, so when several functions share the name, the last one with
     * properties supplies the value. When none match, the result is 0.
     */
    public int getFunctionValue(RiscoProtoBuffer.Device device, String function) {
        int value = 0;
        List<RiscoProtoBuffer.Function> functions = device.getFunctionList();
        if (functions != null) {
            for (int i = 0, len = functions.size(); i < len; i++) {
                RiscoProtoBuffer.Function func = functions.get(i);
                if ((func.getName().equals(function)) && (func.getPropertyList() != null) && (func.getPropertyCount() > 0)) {
                    value = (int) func.getProperty(0).getValueFloat();
                }
            }
        }
        return value;
    }

    /**
     * Stops at the first function of that name that has properties: a value above 0 means on, so 0
     * or a negative value means off. A function with the right name but no properties is skipped
     * and the search goes on. The device's function list must not be null.
     */
    public boolean isSwitchDeviceOn(RiscoProtoBuffer.Device device, String functionType) {
        boolean isOn = false;
        for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
            if (function.getName().equals(functionType) && (function.getPropertyCount() > 0)) {
                if (function.getProperty(0).getValueFloat() > 0) {
                    isOn = true;
                }
                break;
            }
        }
        return isOn;
    }

    /**
     * First function whose name matches exactly (case-sensitive), or null. Unlike the value
     * helpers, it does not require properties.
     */
    public RiscoProtoBuffer.Function getFunction(RiscoProtoBuffer.Device device, String functionType) {
        for (RiscoProtoBuffer.Function function : device.getFunctionList()) {
            if (function.getName().equals(functionType)) {
                return function;
            }
        }
        return null;
    }

    /**
     * Matches on property uid, not list position, and returns null when the function has no
     * property with that uid.
     */
    public RiscoProtoBuffer.Property getProperty(RiscoProtoBuffer.Function function, int propertyId) {
        if (function.getPropertyList() != null) {
            for (RiscoProtoBuffer.Property property : function.getPropertyList()) {
                if (property.getUid() == propertyId) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Only status 1 counts as alive; every other status value reads as not alive.
     */
    public boolean isDeviceAlive(RiscoProtoBuffer.Device device) {
        return device.getStatus() == 1;
    }

    /**
     * True only when the named function exists and has at least one property, which is the same
     * condition the value getters need before they read property 0.
     */
    public boolean isDeviceHasData(RiscoProtoBuffer.Device device, String functionType) {
        RiscoProtoBuffer.Function function = getFunction(device, functionType);
        return function != null && function.getPropertyList() != null && function.getPropertyList().size() > 0;
    }


    /**
     * Merges a partial device update into the cached list. It does nothing until devices have been
     * loaded. Unknown devices are appended whole. For known devices, the status is replaced and
     * matching properties get their value, with functions matched by name and properties by uid.
     * Functions or properties that the cached device lacks are ignored and never added.
     */
    public void updateData(RiscoProtoBuffer.DeviceArray responseDeviceArray) {
        if (devices == null)
            return;
        ArrayList<RiscoProtoBuffer.Device> responseDeviceList = new ArrayList<>(responseDeviceArray.getDeviceList());
        for (RiscoProtoBuffer.Device responseDevice : responseDeviceList) {
            int index = findIndex(devices, responseDevice);
            if (index >= 0) {
                RiscoProtoBuffer.Device existingDevice = devices.get(index);
                // Protobuf messages are immutable, so each level is rebuilt through a builder
                // seeded from the cached message, and the finished device replaces the old one in
                // the list.
                RiscoProtoBuffer.Device.Builder deviceBuilder = RiscoProtoBuffer.Device.newBuilder(existingDevice);
                deviceBuilder.setStatus(responseDevice.getStatus());
                for (RiscoProtoBuffer.Function responseFunction : responseDevice.getFunctionList()) {
                    // The index is taken from the unmodified cached device. That is valid for the
                    // builder because the builder was seeded from that device and setFunction
                    // keeps positions.
                    int indexFunction = findIndex(existingDevice.getFunctionList(), responseFunction);
                    if (indexFunction >= 0) {
                        RiscoProtoBuffer.Function existingFunction = existingDevice.getFunction(indexFunction);
                        RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder(existingFunction);
                        for (RiscoProtoBuffer.Property responseProperty : responseFunction.getPropertyList()) {
                            int indexProperty = findIndex(existingFunction.getPropertyList(), responseProperty);
                            if (indexProperty >= 0) {
                                RiscoProtoBuffer.Property property = existingFunction.getPropertyList().get(indexProperty);
                                RiscoProtoBuffer.Property.Builder propertyBuilder = RiscoProtoBuffer.Property.newBuilder(property);
                                // Site version 1 carries property values in valueFloat and other
                                // versions in value, so only the field used by the current site is
                                // copied.
                                if (VersionUtils.getSiteVersion() == 1) {
                                    propertyBuilder.setValueFloat(responseProperty.getValueFloat());
                                } else {
                                    propertyBuilder.setValue(responseProperty.getValue());
                                }
                                functionBuilder.setProperty(indexProperty, propertyBuilder.build());
                            }
                        }
                        deviceBuilder.setFunction(indexFunction, functionBuilder.build());
                    }
                }
                RiscoProtoBuffer.Device newDevice = deviceBuilder.build();
                if (devices != null) {
                    devices.set(index, newDevice);
                }
            } else {
                devices.add(responseDevice);
            }
        }
    }

    /**
     * Index of the first function with the same name, or -1; updateData uses it to pair response
     * functions with cached ones.
     */
    private int findIndex(List<RiscoProtoBuffer.Function> functions, RiscoProtoBuffer.Function checkingFunction) {
        int result = -1;
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i).getName().equals(checkingFunction.getName())) {
                result = i;
                break;
            }
        }
        return result;
    }


    /**
     * Devices are identified by uid only; returns the first match or -1.
     */
    private int findIndex(ArrayList<RiscoProtoBuffer.Device> devices, RiscoProtoBuffer.Device checkingDevice) {
        int result = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getUid() == checkingDevice.getUid()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Properties are paired by uid; the result is -1 when the list has no such property.
     */
    public int findIndex(List<RiscoProtoBuffer.Property> properties, RiscoProtoBuffer.Property property) {
        int result = -1;
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getUid() == property.getUid()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Rules are identified by uid. Callers such as updateRuleSchedule and addRuleTriggersToRules
     * pass the result straight to set, which throws on -1.
     */
    public int findIndex(List<RiscoProtoBuffer.Rule> rules, RiscoProtoBuffer.Rule rule) {
        int result = -1;
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getUid() == rule.getUid()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Wraps one property value in one function of one device. makeSynchronousPostRequestUpdate
     * treats the resulting single-device array as one command and sends it without a CallTimeout
     * header.
     */
    public RiscoProtoBuffer.DeviceArray buildDeviceArray(int propertyUid, float propertyValue, String functionName, int deviceUid, int deviceStatus) {
        RiscoProtoBuffer.Property.Builder propertyBuilder = RiscoProtoBuffer.Property.newBuilder();
        propertyBuilder.setUid(propertyUid);
        propertyBuilder.setValueFloat(propertyValue);
        RiscoProtoBuffer.Property protoProperty = propertyBuilder.build();

        RiscoProtoBuffer.Function.Builder functionBuilder = RiscoProtoBuffer.Function.newBuilder();
        functionBuilder.addProperty(protoProperty);
        functionBuilder.setName(functionName);
        RiscoProtoBuffer.Function protoFunction = functionBuilder.build();

        RiscoProtoBuffer.Device.Builder deviceBuilder = RiscoProtoBuffer.Device.newBuilder();
        deviceBuilder.addFunction(protoFunction);
        deviceBuilder.setUid(deviceUid);
        deviceBuilder.setStatus(deviceStatus);
        RiscoProtoBuffer.Device protoDevice = deviceBuilder.build();

        RiscoProtoBuffer.DeviceArray.Builder deviceArrayBuilder = RiscoProtoBuffer.DeviceArray.newBuilder();
        deviceArrayBuilder.addDevice(protoDevice);
        return deviceArrayBuilder.build();
    }

    /**
     * Collects every device that no group lists into one extra group with the given name, appended
     * last. No group is added when deviceList is null or every device already belongs to a group.
     */
    private void addDefaultGroup(ArrayList<RiscoProtoBuffer.Group> groupList, ArrayList<RiscoProtoBuffer.Device> deviceList, String defaultGroupName) {
        RiscoProtoBuffer.Group.Builder groupBuilder = RiscoProtoBuffer.Group.newBuilder();
        if (deviceList != null) {
            for (RiscoProtoBuffer.Device device : deviceList) {
                if (!isDeviceExistInGroups(device, groupList)) {
                    groupBuilder.addDevice(device.getUid()); // Device without a group
                }
            }
            if (groupBuilder.getDeviceCount() > 0) {
                groupBuilder.setName(defaultGroupName);
                groupList.add(groupBuilder.build());
            }
        }
    }

    /**
     * Nested scan over all groups' device uid lists. The Integer is unboxed for the comparison,
     * and the scan stops at the first hit.
     */
    private boolean isDeviceExistInGroups(RiscoProtoBuffer.Device device, ArrayList<RiscoProtoBuffer.Group> groupList) {
        boolean result = false;
        for (RiscoProtoBuffer.Group checkingGroup : groupList) {
            for (Integer deviceId : checkingGroup.getDeviceList()) {
                if (deviceId == device.getUid()) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Uses the devices field to build the default group, so the devices must be stored first;
     * getHADevices does so before it requests groups.
     */
    public void setGroupsFromResponse(List<RiscoProtoBuffer.Group> groupList, String defaultGroupName) {
        groups = new ArrayList<>(groupList);
        addDefaultGroup(groups, devices, defaultGroupName);
    }

    /**
     * Same grouping without touching the manager's state: the caller supplies the devices and gets
     * a new list back.
     */
    public ArrayList<RiscoProtoBuffer.Group> setGroupsFromResponse2(List<RiscoProtoBuffer.Group> groupList, ArrayList<RiscoProtoBuffer.Device> devices, String defaultGroupName) {
        ArrayList<RiscoProtoBuffer.Group> groups = new ArrayList<>(groupList);
        addDefaultGroup(groups, devices, defaultGroupName);

        return groups;
    }

    // region [ Virtual Methods ]

    /**
     * <summary>
     * Make a call to the CS in order to get all devices, groups and rules from the panel.
     * </summary>
     */
    public void getHADevices(Context givenContext) {
        // The check and set happen together under the lock, so only one caller can start a fetch;
        // a second caller during a fetch returns at once. The flag is cleared in the finally block
        // of the background task, whatever the outcome.
        LOCK.lock();
        try {
            if (gettingHADevices.get()) return;
            gettingHADevices.set(true);
        } finally {
            LOCK.unlock();
        }

        // The group name is resolved from the Context before the task starts, so the task does not
        // need the Context later.
        String defaultGroupName = givenContext.getString(R.string.default_group_name);
        ICAPI.execute(() -> {
            try {
                RGUser user = RGUser.getInstance();
                RGSystem system = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();
                // If the response cannot be returned or authentication fails, nothing is stored
                // and the online flag is left as it was.
                if (ICAPI.canReturnResponseToActivity()) {
                    if (icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())) {
                        ResponseProtoBuf responseProtoBuf;
                        responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "device/info/", null);

                        if (responseProtoBuf.getResponse() != null) {
                            try {
                                RiscoProtoBuffer.DeviceArray responseDeviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(responseProtoBuf.getResponse());
                                LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + responseDeviceArray.getDeviceCount());
                                // Results are written to whatever manager RGSystem currently
                                // holds, not necessarily this instance. Groups, rules and triggers
                                // are then fetched one after another in the same task.
                                RGSystem.getInstance().getHaManager().setDevices(new ArrayList<>(responseDeviceArray.getDeviceList()));
                                RGSystem.getInstance().getHaManager().setIsPanelOnLine(true);
                                RGSystem.getInstance().getHaManager().makeRequestGetGroups(defaultGroupName);
                            } catch (InvalidProtocolBufferException e) {
                                e.printStackTrace();
                            }
                        } else if (responseProtoBuf.isError()) {
                            LogDebug.i(TAG, "getHADevices, onErrorResponse, message=" + responseProtoBuf.getErrorResponse());
                            RGSystem.getInstance().getHaManager().setIsPanelOnLine(false);
                        }
                    }
                }
            } finally {
                gettingHADevices.set(false);
            }
        });
    }

    /**
     * Blocking call that authenticates again and then fetches the groups. On a good parse, it
     * stores the groups (plus the default group) and continues to the rules.
     */
    public void makeRequestGetGroups(String defaultGroupName) {
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();

        ICAPI icapi = new ICAPI();
        if (!ICAPI.canReturnResponseToActivity())
            return;

        if (!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword()))
            return;

        ResponseProtoBuf responseProtoBuf;

        responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "group/", null);
        if (responseProtoBuf.getResponse() != null) {
            LogDebug.i(TAG, "makeRequestGetGroups, onResponse, response=" + responseProtoBuf);
            try {
                RiscoProtoBuffer.GroupArray groupArray = RiscoProtoBuffer.GroupArray.parseFrom(responseProtoBuf.getResponse());
                setGroupsFromResponse(groupArray.getGroupList(), defaultGroupName);
                makeRequestGetRules();
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else if (responseProtoBuf.isError()) {
            LogDebug.i(TAG, "makeRequestGetGroups, onErrorResponse, message=" + responseProtoBuf.getErrorResponse());
        }
    }

    /**
     * Fetches the rules, then authenticates again and asks for the triggers of every rule uid,
     * merging them into the stored rules through addRuleTriggersToRules.
     */
    private void makeRequestGetRules() {
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();

        ICAPI icapi = new ICAPI();
        if (!ICAPI.canReturnResponseToActivity())
            return;

        if (!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword()))
            return;

        ResponseProtoBuf responseProtoBuf;

        responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "GET", "rule/", null);
        if (responseProtoBuf.getResponse() != null) {
            LogDebug.i(TAG, "makeRequestGetRules, onResponse, response=" + responseProtoBuf);
            try {
                RiscoProtoBuffer.RuleArray ruleArray = RiscoProtoBuffer.RuleArray.parseFrom(responseProtoBuf.getResponse());
                LogDebug.i(TAG, "rules count=" + ruleArray.getRuleCount());
                // The rules are stored before the trigger request, so they stay available even if
                // that request is skipped or fails.
                rules = new ArrayList<>(ruleArray.getRuleList());

                ArrayList<RuleTrigger> triggers = new ArrayList<>();
                for (RiscoProtoBuffer.Rule rule : rules) {
                    RuleTrigger trigger = new RuleTrigger();
                    trigger.setRuleId(rule.getUid());
                    triggers.add(trigger);
                }

                // With no rules there is nothing to ask triggers for, so the second request is not
                // sent.
                if (triggers.size() == 0)
                    return;

                icapi = new ICAPI();
                if (!ICAPI.canReturnResponseToActivity())
                    return;

                if (!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword()))
                    return;

                GetRuleTriggers ruleTriggers = icapi.getRuleTriggers(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), triggers);

                addRuleTriggersToRules(rules, ruleTriggers);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else if (responseProtoBuf.isError()) {
            LogDebug.i(TAG, "makeRequestGetRules, onErrorResponse, message=" + responseProtoBuf.getErrorResponse());
            // On an explicit error the rules become an empty list rather than null, so rule
            // lookups iterate nothing.
            rules = new ArrayList<>();
        }
    }

    /**
     * Null-safe linear search that returns the first rule with the uid, or null.
     */
    public RiscoProtoBuffer.Rule findRuleByUid(ArrayList<RiscoProtoBuffer.Rule> rules, int ruleUid) {
        if (rules == null) {
            return null;
        }
        RiscoProtoBuffer.Rule foundRule = null;
        for (RiscoProtoBuffer.Rule rule : rules) {
            if (rule.getUid() == ruleUid) {
                foundRule = rule;
                break;
            }
        }
        return foundRule;
    }

    /**
     * Static and null-safe: a null list is treated as empty, so the result is null.
     */
    public static RiscoProtoBuffer.Device findDeviceByUid(ArrayList<RiscoProtoBuffer.Device> devices, int deviceUid) {
        RiscoProtoBuffer.Device foundDevice = null;
        int len = (devices != null ? devices.size() : 0);
        for (int i = 0; i < len; i++) {
            RiscoProtoBuffer.Device device = devices.get(i);
            if (device.getUid() == deviceUid) {
                foundDevice = device;
                break;
            }
        }
        return foundDevice;
    }

    /**
     * The getters return the live lists themselves, so callers that change them change the
     * manager's state.
     */
    public ArrayList<RiscoProtoBuffer.Device> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<RiscoProtoBuffer.Device> devices) {
        this.devices = devices;
    }

    public ArrayList<RiscoProtoBuffer.Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<RiscoProtoBuffer.Group> groups) {
        this.groups = groups;
    }

    public ArrayList<RiscoProtoBuffer.Rule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<RiscoProtoBuffer.Rule> rules) {
        this.rules = rules;
    }

    /**
     * Any exception during the scan is swallowed, so a null device list gives null rather than
     * throwing.
     */
    public RiscoProtoBuffer.Device getDeviceByDeviceUid(int devUid) {
        RiscoProtoBuffer.Device device = null;
        try {
            for (RiscoProtoBuffer.Device dev : devices) {
                if (dev.getUid() == devUid) {
                    device = dev;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return device;
    }

    /**
     * Unlike getDeviceByDeviceUid, this iterates rules directly and throws NullPointerException if
     * the rules are not loaded. It returns null when no rule has the uid.
     */
    public RiscoProtoBuffer.Rule getRuleByUid(int ruleUid) {
        RiscoProtoBuffer.Rule rule = null;
        for (RiscoProtoBuffer.Rule checkingRule : rules) {
            if (checkingRule.getUid() == ruleUid) {
                rule = checkingRule;
                break;
            }
        }
        return rule;
    }

    /**
     * Rebuilds the rule's first schedule with the new hour, minutes and day list, then replaces
     * all schedules with that single one. A rule with schedules [A, B] ends with only [A'] after
     * the call. The rule must exist and have at least one schedule.
     */
    public void updateRuleSchedule(int ruleUid, List<Integer> days, Integer hour, Integer minutes) {
        RiscoProtoBuffer.Rule rule = getRuleByUid(ruleUid);
        RiscoProtoBuffer.Rule.Builder builder = RiscoProtoBuffer.Rule.newBuilder(rule);
        RiscoProtoBuffer.Schedule.Builder scheduleBuilder = RiscoProtoBuffer.Schedule.newBuilder(builder.getSchedule(0));
        RiscoProtoBuffer.DateTime.Builder dateTimeBuilder = RiscoProtoBuffer.DateTime.newBuilder(scheduleBuilder.getDateTime());
        dateTimeBuilder.setHour(hour);
        dateTimeBuilder.setMinutes(minutes);
        scheduleBuilder.setDateTime(dateTimeBuilder);
        scheduleBuilder.clearDayOfWeek();
        scheduleBuilder.addAllDayOfWeek(days);
        builder.clearSchedule();
        builder.addSchedule(scheduleBuilder);
        RiscoProtoBuffer.Rule newRule = builder.build();
        int index = findIndex(rules, newRule);
        rules.set(index, newRule);
    }

    public void addNewRule(RiscoProtoBuffer.Rule newRule) {
        rules.add(newRule);
    }

    /**
     * Replaces by position; the caller must supply a valid index for the current list.
     */
    public void updateRule(RiscoProtoBuffer.Rule rule, int index) {
        rules.set(index, rule);
    }

    /**
     * Removal is by uid, and a rule that is not found is silently ignored.
     */
    public void removeRule(RiscoProtoBuffer.Rule ruleToRemove) {
        int index = findIndex(rules, ruleToRemove);
        if (index >= 0) {
            rules.remove(index);
        }
    }

    /**
     * For each returned trigger, it finds the rule by uid and, when bit value 4 is set in the
     * trigger type (for example, type 6), appends its event ids to the events already on the rule.
     * It stores non-null partitions in the static map and writes the rebuilt rule back at its
     * index. A null response or a null trigger list leaves the rules unchanged.
     */
    public void addRuleTriggersToRules(ArrayList<RiscoProtoBuffer.Rule> rules, GetRuleTriggers ruleTriggers) {
        if (ruleTriggers == null || ruleTriggers.getRuleTriggers() == null) {
            return;
        }
        ArrayList<RuleTrigger> triggers = ruleTriggers.getRuleTriggers();
        for (int i = 0, len = triggers.size(); i < len; i++) {
            RuleTrigger trigger = triggers.get(i);
            RiscoProtoBuffer.Rule protoRule = findRuleByUid(rules, trigger.getRuleId());
            RiscoProtoBuffer.Rule.Builder protoBuilder = RiscoProtoBuffer.Rule.newBuilder(protoRule);
            if ((trigger.getType() & 4) != 0) {
                protoBuilder.addAllEvent(trigger.getCpEventIds());
            }
            // Keep the trigger's partitions per rule uid
            protoRule = protoBuilder.build();
            ArrayList<Integer> partitions = trigger.getPartitions();
            if (partitions != null) {
                eventParitions.put("" + protoRule.getUid(), partitions);
            }
            rules.set(findIndex(rules, protoRule), protoRule);
        }
    }

    /**
     * Null when no partitions were stored for the rule; the key is the uid's decimal string.
     */
    public static ArrayList<Integer> getRulePartitions(int ruleUid) {
        return eventParitions.get("" + ruleUid);
    }

    /**
     * Stores the list under the decimal-string key, replacing any earlier entry for that rule.
     */
    public static void setRulePartitions(int ruleUid, ArrayList<Integer> partitions) {
        if (eventParitions.get(ruleUid) != null) {
            eventParitions.get(ruleUid).clear();
        }
        eventParitions.put("" + ruleUid, partitions);
    }

    /**
     * The device type is a comma-separated string, and its second field is the base type. A binary
     * switch whose description contains the model marker, "boiler" or "countdown" becomes BOILER;
     * a multilevel switch described as a "roller shutter" becomes SHUTTER; any type containing
     * "thermostat" becomes THERMOSTAT. A type with one field gives "", and a null device gives "".
     */
    public String getDeviceTypeStr(RiscoProtoBuffer.Device device) {
        if (device == null) {
            return "";
        }
        String stringType = "";
        String[] currentDevice = device.getType().split(",");
        String deviceDesc = null;
        if (currentDevice.length > 1) {
            stringType = currentDevice[1];
        }
        deviceDesc = device.getProductDescription();

        // The model marker is matched case-sensitively, while the other words are matched on the
        // Locale.US-lowercased description. The description must not be null.
        if (stringType.equals(BINARY_SWITCH) && (deviceDesc.contains("SIR-321") || deviceDesc.toLowerCase(Locale.US).contains("boiler") || deviceDesc.toLowerCase(Locale.US).contains("countdown"))) {
            stringType = BOILER;
        } else if (stringType.equals(MULTILEVEL_SWITCH) && (deviceDesc.toLowerCase(Locale.US).contains("roller shutter"))) {
            stringType = SHUTTER;
        } else if (stringType.toLowerCase().contains("thermostat")) {
            stringType = THERMOSTAT;
        }
        return stringType;
    }

    /**
     * Returns the third comma-separated field and throws ArrayIndexOutOfBoundsException when the
     * type has fewer than three fields.
     */
    public static String getDeviceTypeStrSpecific(RiscoProtoBuffer.Device device) {
        String[] currentDevice = device.getType().split(",");
        return currentDevice[2];
    }


    public void setIsPanelOnLine(boolean isOnline) {
        isPanelOnLine = isOnline;
    }

    public boolean getIsPanelOnLine() {
        return isPanelOnLine;
    }

    /**
     * Returns false as soon as any action targets a known device that is alive. Actions whose
     * device uid is not found count as not alive, so a rule with no actions returns true. It reads
     * the manager currently held by RGSystem.
     */
    public static boolean areDevicesAllNotAlive(RiscoProtoBuffer.Rule rule) {
        RiscoProtoBuffer.Rule.Builder ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(rule);
        List<RiscoProtoBuffer.ActionAddress> addresses = ruleBuilder.getActionList();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        for (int i = 0, len = addresses.size(); i < len; i++) {
            RiscoProtoBuffer.ActionAddress actionAddress = addresses.get(i);
            RiscoProtoBuffer.Device device = haManager.getDeviceByDeviceUid(actionAddress.getDeviceUid());
            if (device != null && haManager.isDeviceAlive(device)) {
                return false;
            }
        }
        return true;
    }

    /**
     * <summary>
     * This method is just for internal use.
     * Call the CS to apply a device array of command request.
     * </summary>
     */
    private void makeSynchronousPostRequestUpdate(String url, Activity givenActivity, AbstractMessageLite<?, ?> message, OnPostRequestEvents givenEvents) {
        // Shows a loading dialog, then authenticates and posts the message inside ICAPI.execute,
        // and reports back through givenEvents. The finally block dismisses the loading dialog on
        // every path, except after an error whose events set displayDialog.
        DialogManager.getInstance().showLoadingDialog(givenActivity, givenActivity.getString(R.string.loading));
        // True by default; only the error branch can clear it, when the events ask for their own
        // error dialog.
        AtomicBoolean mustDissmiss = new AtomicBoolean(true);
        ICAPI.execute(() -> {
            try {
                RGUser user = RGUser.getInstance();
                RGSystem system = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();

                if (!icapi.authenticate(givenActivity, user.getUserName(), user.getPassword())) {
                    if (givenEvents != null) {
                        // On authentication failure, the error callback gets status 401; the
                        // loading dialog is still dismissed.
                        givenEvents.onError(401, givenActivity.getString(R.string.authentication_failed), givenActivity.getString(R.string.general_error));
                    }
                    return;
                }
                ResponseProtoBuf responseProtoBuf;
                if (message instanceof RiscoProtoBuffer.DeviceArray) {
                    int commands = ((RiscoProtoBuffer.DeviceArray) message).getDeviceList().size();
                    // Multi-device arrays get a server timeout of 30 seconds plus 10 for each
                    // extra device, so 3 devices send CallTimeout 50. A single-device array gets
                    // no header, a lone Device always gets 30, and any other message type is
                    // posted without a header.
                    if (commands > 1) {
                        responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
                                "POST", url, message.toByteArray(), new KeyVal("CallTimeout", Integer.toString(30 + ((commands - 1) * 10))));
                    } else {
                        responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
                                "POST", url, message.toByteArray());
                    }
                } else if (message instanceof RiscoProtoBuffer.Device) {
                    responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
                            "POST", url, message.toByteArray(), new KeyVal("CallTimeout", "30"));
                } else {
                    responseProtoBuf = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()),
                            "POST", url, message.toByteArray());
                }
                // If the response cannot be returned, no callback fires and only the dialog
                // dismissal runs.
                if (!ICAPI.canReturnResponseToActivity())
                    return;

                // An error with no events is only followed by the dialog dismissal. On an error,
                // the title and text depend on whether a MainScreen reports itself disconnected;
                // any other activity gets the device-call-failed texts.
                if (responseProtoBuf.isError() && givenEvents != null) {
                    String errorMessage = responseProtoBuf.getErrorResponse();
                    givenActivity.getString(R.string.connection_error);
                    LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + errorMessage);
                    String title;
                    String descriptor;
                    if (givenActivity instanceof MainScreen && !((MainScreen) givenActivity).isConnected()) {
                        descriptor = givenActivity.getResources().getString(R.string.no_network_error);
                        title = givenActivity.getResources().getString(R.string.no_network);
                    } else {
                        descriptor = givenActivity.getString(R.string.shv2_device_call_failed_message);
                        title = givenActivity.getString(R.string.shv2_device_call_failed_title);
                    }
                    if (descriptor == null) {
                        descriptor = givenActivity.getString(R.string.general_error);
                    }
                    // Decided before the callback runs, so an error handler that keeps its own
                    // dialog does not have it dismissed by the finally block.
                    mustDissmiss.set(!givenEvents.isOnErrorEventDisplayDialog());
                    givenEvents.onError(responseProtoBuf.getStatusCode(), title, descriptor);
                } else if (!responseProtoBuf.isError()) {
                    if (givenEvents != null) {
                        // Only a lone Device or a one-device array is checked for a wake-up
                        // function; larger arrays go straight to onSuccess.
                        RiscoProtoBuffer.Device deviceToCheck = null;
                        if (message instanceof RiscoProtoBuffer.Device) deviceToCheck = (RiscoProtoBuffer.Device) message;
                        else if (message instanceof RiscoProtoBuffer.DeviceArray) {
                            RiscoProtoBuffer.DeviceArray deviceArray = (RiscoProtoBuffer.DeviceArray) message;
                            if ((!deviceArray.getDeviceList().isEmpty()) && (deviceArray.getDeviceList().size() == 1))
                                deviceToCheck = deviceArray.getDevice(0);
                        }

                        if (deviceToCheck != null) {
                            // Get the latest device from the live devices
                            int deviceUuid = deviceToCheck.getUid();
                            // Prefers the latest copy of the same uid from getLiveDevices(),
                            // falling back to the posted message when none is found.
                            RiscoProtoBuffer.Device freshDevice = StreamUtils.getInstance().filterFirst(getLiveDevices().getValue().getDeviceList(), (d) -> d.getUid() == deviceUuid);
                            if (freshDevice != null) deviceToCheck = freshDevice;
                            // For a device with a WAKE_UP function, a dialog shows the wait in
                            // hours, or an "unknown" text when the property is missing (-1).
                            // onSuccess fires only when OK is pressed, and the negative button
                            // does nothing.
                            if (Utils.getFunctionByName(deviceToCheck, EFunctionName.WAKE_UP) != null) {
                                int hoursToWait = Utils.getPropertyValueAsInt(deviceToCheck, EFunctionName.WAKE_UP, 1, -1);
                                givenActivity.runOnUiThread(() -> {
                                    RiscoAlertDialog dialog = new RiscoAlertDialog(givenActivity, givenActivity.getResources().getString(R.string.shv2_wakeup_title),
                                            (hoursToWait == -1) ? givenActivity.getResources().getString(R.string.shv2_wakeup_message_unknown) :
                                            givenActivity.getResources().getString(R.string.shv2_wakeup_message, hoursToWait),
                                            "OK", false);
                                    dialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                                        @Override
                                        public void onPositiveButtonPressed() {
                                            givenEvents.onSuccess();
                                        }

                                        @Override
                                        public void onNegativeButtonPressed() {
                                            // Nothing should happen here
                                        }
                                    });
                                    dialog.show();
                                });
                            } else {
                                givenEvents.onSuccess();
                            }
                        } else {
                            givenEvents.onSuccess();
                        }
                    }
                }
            } finally {
                if (mustDissmiss.get()) {
                    DialogManager.getInstance().dismissDialog();
                }
            }
        });
    }

    /**
     * Single-device commands go to the "device/function" endpoint with a fixed 30-second
     * CallTimeout.
     */
    public void makeSynchronousPostRequestUpdateDevice(Activity givenActivity, RiscoProtoBuffer.Device device, OnPostRequestEvents givenEvents) {
        makeSynchronousPostRequestUpdate("device/function", givenActivity, device, givenEvents);
    }

    /**
     * Device arrays go to the "device/functions" endpoint, with the timeout scaled by device
     * count.
     */
    public void makeSynchronousPostRequestUpdateDevices(Activity givenActivity, RiscoProtoBuffer.DeviceArray deviceArray, OnPostRequestEvents givenEvents) {
        makeSynchronousPostRequestUpdate("device/functions", givenActivity, deviceArray, givenEvents);
    }

    /**
     * Unsupported here; makeSynchronousPostRequestUpdate reads it when it checks for a wake-up
     * function.
     */
    public LiveData<RiscoProtoBuffer.DeviceArray> getLiveDevices() {
        throw new UnsupportedOperationException();
    }

    public void stopAllRequest() {
        // Nothing to stop in this implementation
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HAManager haManager = (HAManager) o;
        return isPanelOnLine == haManager.isPanelOnLine && Objects.equals(devices, haManager.devices) && Objects.equals(groups, haManager.groups) && Objects.equals(rules, haManager.rules);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(devices, groups, rules, isPanelOnLine);
    }

    public static int getBasicSetMaxValue() {
        return 255;
    }
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE = 99;
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE_TO_SHOW = 99;
    public static final int MAX_MULTI_LEVEL_SWITCH_VALUE_SHUTTER = 99;


    public static final int GARAGE_DOOR_VALUE_CLOSED = 0;
    public static final int GARAGE_DOOR_VALUE_OPEN = 255;
    public static final int GARAGE_DOOR_VALUE_PROBLEM = 253;

    public static final String DEVICE = "DEVICE";
    public static final String GROUP = "GROUP";
    public static final String GROUP_INDEX = "GROUP_INDEX";

    public static final String REQUEST_DEVICE_UPDATE = "REQUEST_DEVICE_UPDATE";
    public static final String REQUEST_DATA = "REQUEST_DATA";
    public static final String URL_SUFFIX_RULE = "rule/";

    public static final String HA_DEVICES_STATE_CHANGED_BROADCAST = "risco.homeautomation.devices.broadcast";

    /**
     * Function names compared by exact, case-sensitive equality with Function.getName() in the
     * value helpers above.
     */
    public static final String FUNC_BATTERY = "BATTERY";
    public static final String FUNC_TEMPERATURE = "SENSOR_MULTILEVEL";
    public static final String FUNC_SWITCH_BINARY = "SWITCH_BINARY";
    public static final String FUNC_SWITCH_MULTILEVEL = "SWITCH_MULTILEVEL";
    public static final String FUNC_THERMOSTAT_SETPOINT = "THERMOSTAT_SETPOINT";
    public static final String FUNC_DOORLOCK = "DOOR_LOCK_OPERATION_SET";
    public static final String FUNC_GARAGEDOOR = "BARRIER_OPERATOR_SET";
    public static final String FUNC_WAKE_UP = "WAKE_UP";

    /**
     * Base type names compared with the second field of a device type in getDeviceTypeStr; BOILER,
     * SHUTTER and THERMOSTAT are the values it returns after its description checks.
     */
    public static final String BINARY_SWITCH = "BINARY_SWITCH";
    public static final String MULTILEVEL_SWITCH = "MULTILEVEL_SWITCH";
    public static final String BOILER = "BOILER";
    public static final String DOOR = "DOOR";
    public static final String DOOR_LOCK = "GENERIC_TYPE_ENTRY_CONTROL";
    public static final String DOOR_LOCK_SPECIFIC = "SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK";
    public static final String SHUTTER = "SHUTTER";
    public static final String GARAGE_DOOR_SPECIFIC = "SPECIFIC_TYPE_SECURE_BARRIER_ADDON";
    public static final String THERMOSTAT = "THERMOSTAT";
}
