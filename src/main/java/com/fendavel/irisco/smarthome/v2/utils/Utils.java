/*
 * Static helpers for the smart home screens that read, merge, build and edit protobuf device
 * messages. Device lists are merged per uid, with fields set on the newer message winning, and
 * devices missing from the known list are fetched through an API helper. Lookup methods walk a
 * device's functions by name and then their properties by numeric uid, returning defaults or null
 * when something is absent. Builder methods produce small one-function device messages for
 * commands, while the update methods rewrite one property inside an existing device builder.
 * Several methods read the live device list and the groups from the shared HA manager singleton,
 * and the rest handle display concerns such as screen density, labels and post requests.
 */
package com.fendavel.irisco.smarthome.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.SmartHomeCategory;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class Utils {

    /**
     * Log tag passed to every LogDebug.e call in this class.
     */
    private static final String TAG = "Utils";
    /**
     * Priority order for choosing a device's main function: getMainFunction returns the first
     * entry the device has, and getSecondaryFunctions and isPortableSlave draw their candidates
     * from this same list.
     */
    private static final List<EFunctionName> MAIN_FUNCTIONS;

    static {
        // Order matters because earlier entries outrank later ones: a device with both
        // SWITCH_BINARY and BASIC gets SWITCH_BINARY as its main function.
        MAIN_FUNCTIONS = new CopyOnWriteArrayList<>(Arrays.asList(
                EFunctionName.BARRIER_OPERATOR,
                EFunctionName.ROLLER_SHUTTER,
                EFunctionName.DOOR_LOCK,
                EFunctionName.SWITCH_BINARY,
                EFunctionName.THERMOSTAT_FAN_MODE,
                EFunctionName.THERMOSTAT_MODE,
                EFunctionName.THERMOSTAT_SETPOINT,
                EFunctionName.BASIC
        ));
    }


    /**
     * Returns a fresh ArrayList copy on each call, so callers may sort or edit it without touching
     * the shared priority list.
     */
    public static List<EFunctionName> getMainFunctions() {
        return new ArrayList<>(MAIN_FUNCTIONS);
    }

    private Utils() {
    }

    /**
     * Builds a uid to lastUpdated map over the array's devices, so two snapshots can be compared
     * with changed without comparing whole devices.
     */
    public static Map<Integer, Integer> mapDeviceArrayToLastUpdated(RiscoProtoBuffer.DeviceArray deviceArray) {
        return StreamUtils.getInstance().collectionToMap(deviceArray.getDeviceList(), RiscoProtoBuffer.Device::getUid, RiscoProtoBuffer.Device::getLastUpdated);
    }

    /**
     * Reports true when the maps differ in size or any key of a maps to a different value in b;
     * with equal sizes a key missing from b reads as null there, so {1=5} against {2=5} gives
     * true. Both maps must be non-null.
     */
    public static boolean changed(Map<Integer, Integer> a, Map<Integer, Integer> b) {
        if (a.size() != b.size())
            return true;
        // Only a's keys are checked; equal sizes plus every a key matching means b can hold no
        // extra keys.
        for (Map.Entry<Integer, Integer> entry : a.entrySet()) {
            if (!Objects.equals(entry.getValue(), b.get(entry.getKey())))
                return true;
        }
        return false;
    }

    /**
     * Returns the first argument that is neither null nor empty, else defValue; a null varargs
     * array also yields defValue. Example: best("", "", "Lamp") gives "Lamp", and best("x", null,
     * "") gives "x".
     */
    public static String best(String defValue, String... vs) {
        if (vs != null) {
            for (String s : vs) {
                if (s != null && !s.isEmpty())
                    return s;
            }
        }
        return defValue;
    }

    /**
     * Merges two property lists by uid, with B treated as the newer copy: the result follows B's
     * order and size, so properties only in A are dropped, and a B property with no A match is
     * taken as it is.
     */
    public static List<RiscoProtoBuffer.Property> mergeProperties(List<RiscoProtoBuffer.Property> propertiesA, List<RiscoProtoBuffer.Property> propertiesB) {
        List<RiscoProtoBuffer.Property> properties = new ArrayList<>();
        for (RiscoProtoBuffer.Property propertyB : propertiesB) {
            RiscoProtoBuffer.Property propertyA = StreamUtils.getInstance().filterFirst(propertiesA, pa -> pa.getUid() == propertyB.getUid());
            if (propertyA == null) {
                properties.add(propertyB);
                continue;
            }
            // Field by field, B wins where its has flag is set and A fills the rest; for name and
            // units a set but empty B string still falls back to A through best, so B name "" with
            // A name "Lamp" gives "Lamp". Enum lists are taken whole from B when non-empty,
            // otherwise from A, and are never concatenated.
            properties.add(RiscoProtoBuffer.Property.newBuilder()
                    .setUid(propertyB.getUid())
                    .setName(propertyB.hasName() ? best("", propertyB.getName(), propertyA.getName()) : propertyA.getName())
                    .setValueFloat(propertyB.hasValueFloat() ? propertyB.getValueFloat() : propertyA.getValueFloat())
                    .setValueMin(propertyB.hasValueMin() ? propertyB.getValueMin() : propertyA.getValueMin())
                    .setValueMax(propertyB.hasValueMax() ? propertyB.getValueMax() : propertyA.getValueMax())
                    .setValueStep(propertyB.hasValueStep() ? propertyB.getValueStep() : propertyA.getValueStep())
                    .addAllValueIntEnum(propertyB.getValueIntEnumList().isEmpty() ? propertyA.getValueIntEnumList() : propertyB.getValueIntEnumList())
                    .setIsEditable(propertyB.hasIsEditable() ? propertyB.getIsEditable() : propertyA.getIsEditable())
                    .setUnits(propertyB.hasUnits() ? best("", propertyB.getUnits(), propertyA.getUnits()) : propertyA.getUnits())
                    .setValue(propertyB.hasValue() ? propertyB.getValue() : propertyA.getValue())
                    .addAllValueStrEnum(propertyB.getValueStrEnumList().isEmpty() ? propertyA.getValueStrEnumList() : propertyB.getValueStrEnumList())
                    .build()
            );
        }
        return properties;
    }

    /**
     * Merges function lists by name with the same rules as mergeProperties: the result follows B's
     * order, functions only in A are dropped, and matched pairs get their properties merged and
     * keep B's end point when B sets one.
     */
    public static List<RiscoProtoBuffer.Function> mergeFunctions(List<RiscoProtoBuffer.Function> functionsA, List<RiscoProtoBuffer.Function> functionsB) {
        List<RiscoProtoBuffer.Function> functions = new ArrayList<>();
        for (RiscoProtoBuffer.Function functionB : functionsB) {
            // Names are compared as raw strings with equals, not through EFunctionName, so any
            // spelling or case difference leaves two functions unmatched.
            RiscoProtoBuffer.Function functionA = StreamUtils.getInstance().filterFirst(functionsA, fa -> fa.getName().equals(functionB.getName()));
            if (functionA == null) {
                functions.add(functionB);
                continue;
            }
            functions.add(RiscoProtoBuffer.Function.newBuilder()
                    .setName(functionB.getName())
                    .addAllProperty(mergeProperties(functionA.getPropertyList(), functionB.getPropertyList()))
                    .setEndPoint(functionB.hasEndPoint() ? functionB.getEndPoint() : functionA.getEndPoint())
                    .build()
            );
        }
        return functions;
    }

    /**
     * Builds a device combining A and B, with B as the newer copy: the uid comes from B, each
     * optional field comes from B when B sets it and otherwise from A, and string fields pass
     * through best so an empty B string falls back to A's value.
     */
    public static RiscoProtoBuffer.Device mergeDevice(RiscoProtoBuffer.Device deviceA, RiscoProtoBuffer.Device deviceB) {
        // Protocol is the one string with a non-empty default: if B sets it but both B's and A's
        // values are empty, the result is "ZWAVE". Functions are merged last through
        // mergeFunctions, so functions present only on A are lost.
        RiscoProtoBuffer.Device.Builder builder = RiscoProtoBuffer.Device.newBuilder()
                .setName(deviceB.hasName() ? best("", deviceB.getName(), deviceA.getName()) : deviceA.getName())
                .setUid(deviceB.getUid())
                .setType(deviceB.hasType() ? best("", deviceB.getType(), deviceA.getType()) : deviceA.getType())
                .setStatus(deviceB.hasStatus() ? deviceB.getStatus() : deviceA.getStatus())
                .setVendor(deviceB.hasVendor() ? best("", deviceB.getVendor(), deviceA.getVendor()) : deviceA.getVendor())
                .setVersion(deviceB.hasVersion() ? best("", deviceB.getVersion(), deviceA.getVersion()) : deviceA.getVersion())
                .setProductDescription(deviceB.hasProductDescription() ? best("", deviceB.getProductDescription(), deviceA.getProductDescription()) : deviceA.getProductDescription())
                .setSerialNumber(deviceB.hasSerialNumber() ? best("", deviceB.getSerialNumber(), deviceA.getSerialNumber()) : deviceA.getSerialNumber())
                .setProtocol(deviceB.hasProtocol() ? best("ZWAVE", deviceB.getProtocol(), deviceA.getProtocol()) : deviceA.getProtocol())
                .setWakeupQueueLength(deviceB.hasWakeupQueueLength() ? deviceB.getWakeupQueueLength() : deviceA.getWakeupQueueLength())
                .setCommonZone(deviceB.hasCommonZone() ? deviceB.getCommonZone() : deviceA.getCommonZone())
                .setExitOpen(deviceB.hasExitOpen() ? deviceB.getExitOpen() : deviceA.getExitOpen())
                .setInternal(deviceB.hasInternal() ? deviceB.getInternal() : deviceA.getInternal())
                .setProtocolId(deviceB.hasProtocolId() ? deviceB.getProtocolId() : deviceA.getProtocolId())
                .setBypassState(deviceB.hasBypassState() ? deviceB.getBypassState() : deviceA.getBypassState())
                .setEntryDelay(deviceB.hasEntryDelay() ? deviceB.getEntryDelay() : deviceA.getEntryDelay())
                .setExitDelay(deviceB.hasExitDelay() ? deviceB.getExitDelay() : deviceA.getExitDelay())
                .setForceArm(deviceB.hasForceArm() ? deviceB.getForceArm() : deviceA.getForceArm())
                .setInstallationStatus(deviceB.hasInstallationStatus() ? deviceB.getInstallationStatus() : deviceA.getInstallationStatus())
                .setNoMotion(deviceB.hasNoMotion() ? deviceB.getNoMotion() : deviceA.getNoMotion())
                .setSubDeviceId(deviceB.hasSubDeviceId() ? deviceB.getSubDeviceId() : deviceA.getSubDeviceId())
                .setSecurityFailed(deviceB.hasSecurityFailed() ? deviceB.getSecurityFailed() : deviceA.getSecurityFailed())
                .setLastUpdated(deviceB.hasLastUpdated() ? deviceB.getLastUpdated() : deviceA.getLastUpdated())
                .addAllFunction(mergeFunctions(deviceA.getFunctionList(), deviceB.getFunctionList()));
        // Category is copied only from B; when B lacks it the merged device has no category even
        // if A had one.
        if (deviceB.hasCategory())
            builder.setCategory(deviceB.getCategory());
        return builder.build();
    }

    /**
     * Rebuilds the device list from B, the newer array, against A, the known one: the output
     * follows B's order and holds only B's uids, so devices present only in A are left out. Each B
     * device either reuses A's copy, is merged with it when both lastUpdated stamps exist and
     * differ, or is fetched by uid through oApi when A lacks it; devices that cannot be obtained
     * are logged and skipped.
     */
    public static RiscoProtoBuffer.DeviceArray mergeList(ICAPIHelper oApi, RiscoProtoBuffer.DeviceArray deviceArrayA, RiscoProtoBuffer.DeviceArray deviceArrayB) {
        RiscoProtoBuffer.DeviceArray.Builder builder = RiscoProtoBuffer.DeviceArray.newBuilder();
        // Indexes A's devices by uid so each B device is matched without scanning A again.
        TreeMap<Integer, RiscoProtoBuffer.Device> deviceMap = new TreeMap<>(StreamUtils.getInstance().collectionToMap(deviceArrayA.getDeviceList(), RiscoProtoBuffer.Device::getUid, d -> d));
        for (RiscoProtoBuffer.Device deviceB : deviceArrayB.getDeviceList()) {
            // Set only inside the lookup lambda, so afterwards it tells whether this uid came from
            // the API rather than from A; a new flag is made for every B device.
            AtomicBoolean recovered = new AtomicBoolean(false);
            //Devices missing from the known list are fetched through the API helper
            RiscoProtoBuffer.Device deviceA = StreamUtils.getInstance().computeIfAbsent(deviceMap, deviceB.getUid(), uid -> {
                // The flag is set only after get returns, so an exception from get leaves it false
                // and the device reaches the final log-and-skip branch, while a null buffer or a
                // parse failure leaves it true with a null result.
                try {
                    // The request path is the literal "device/info/" followed by the decimal uid,
                    // so uid 12 asks for "device/info/12".
                    byte[] buffer = oApi.get("device/info/" + uid);
                    recovered.set(true);
                    return buffer != null ? RiscoProtoBuffer.Device.parseFrom(buffer) : null;
                } catch (Throwable err) {
                    LogDebug.e(TAG, err.getMessage(), err);
                }
                return null;
            });
            // A fetched device is added as fetched, with no merge against B since there is no A
            // copy to combine with; a fetch that gave nothing skips this uid.
            if (recovered.get()) {
                if (deviceA == null) {
                    LogDebug.e(TAG, "We couldn't recetreive the device");
                    continue;
                }
                builder.addDevice(deviceA);
                continue;
            }
            if (deviceA != null) {
                // Merge only when both stamps exist and differ; if either side lacks lastUpdated,
                // or they are equal, A's copy is kept unchanged even if B's other fields differ.
                // Example: A stamp 10 with B stamp 11 merges, while A 10 with B 10 keeps A.
                if (deviceA.hasLastUpdated() && deviceB.hasLastUpdated() && deviceB.getLastUpdated() != deviceA.getLastUpdated()) {
                    builder.addDevice(mergeDevice(deviceA, deviceB));
                    continue;
                }
                builder.addDevice(deviceA);
                continue;
            }
            // Reached when the lookup yields no device and the flag was never set, such as when
            // get threw.
            LogDebug.e(TAG, "We couldn't recetreive the device");
        }
        return builder.build();
    }


    /**
     * True when any of the device's functions matches one of the given names through
     * EFunctionName.in.
     */
    public static boolean hasFunction(RiscoProtoBuffer.Device device, EFunctionName... names) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), function -> EFunctionName.in(function.getName(), names));
    }

    /**
     * Returns a function whose name matches through EFunctionName.in, or null when none does; the
     * property lookups below rely on that null.
     */
    public static RiscoProtoBuffer.Function getFunctionByName(RiscoProtoBuffer.Device device, EFunctionName name) {
        return StreamUtils.getInstance().filterFirst(device.getFunctionList(), function -> EFunctionName.in(function.getName(), name));
    }

    /**
     * Linear search giving the position of the first function whose name resolves to an
     * EFunctionName equal to name, or -1; unnamed functions are skipped. The update methods use
     * this position to remove and re-add the function on a builder.
     */
    public static int getFunctionIndexByName(List<RiscoProtoBuffer.Function> list, EFunctionName name) {
        for (int index = 0; index < list.size(); index++) {
            RiscoProtoBuffer.Function f = list.get(index);
            if (f.hasName() && EFunctionName.getByFunctionName(f.getName()) == name) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Two-step lookup: the function by name, then the property by numeric uid inside it; null when
     * either is missing.
     */
    public static RiscoProtoBuffer.Property getProperty(RiscoProtoBuffer.Device device, EFunctionName name, int uid) {
        RiscoProtoBuffer.Function function = getFunctionByName(device, name);
        if (function == null)
            return null;
        return StreamUtils.getInstance().filterFirst(function.getPropertyList(), p -> p.getUid() == uid);
    }

    public static RiscoProtoBuffer.Property getProperty(Collection<RiscoProtoBuffer.Property> properties, int uid) {
        return StreamUtils.getInstance().filterFirst(properties, p -> p.getUid() == uid);
    }

    public static RiscoProtoBuffer.Property getProperty(RiscoProtoBuffer.Function function, int uid) {
        return getProperty(function.getPropertyList(), uid);
    }

    /**
     * Index of the first property with a set uid equal to uid, or -1; like getFunctionIndexByName
     * it feeds the remove-and-re-add steps of the update methods.
     */
    public static int getPropertyIndexById(List<RiscoProtoBuffer.Property> list, int uid) {
        for (int index = 0; index < list.size(); index++) {
            RiscoProtoBuffer.Property property = list.get(index);
            if (property.hasUid() && property.getUid() == uid) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the found property's int field, or defaultValue only when no property has that uid;
     * a property whose value holds another type still returns whatever its int field holds.
     */
    public static int getPropertyValueAsInt(Collection<RiscoProtoBuffer.Property> properties, int uid, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(properties, uid);
        return property != null ? property.getValue().getIntValue() : defaultValue;
    }

    /**
     * Same as the list overload, but scoped to one named function of the device.
     */
    public static int getPropertyValueAsInt(RiscoProtoBuffer.Device device, EFunctionName name, int uid, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, name, uid);
        return property != null ? property.getValue().getIntValue() : defaultValue;
    }

    public static float getPropertyValueAsFloat(RiscoProtoBuffer.Device device, EFunctionName name, int uid, float defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, name, uid);
        return property != null ? property.getValue().getFloatValue() : defaultValue;
    }

    /**
     * Uses the StreamUtils filter-map-first helper on one function's properties; defaultValue
     * comes back when no property has the uid.
     */
    public static float getPropertyValueAsFloat(RiscoProtoBuffer.Function function, int uid, float defaultValue) {
        return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), x -> x.getUid() == uid, x -> x.getValue().getFloatValue(), true, defaultValue);
    }

    public static String getPropertyValueAsString(Collection<RiscoProtoBuffer.Property> properties, int uid, String defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(properties, uid);
        return property != null ? property.getValue().getStringValue() : defaultValue;
    }

    public static String getPropertyValueAsString(RiscoProtoBuffer.Device device, EFunctionName name, int uid, String defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, name, uid);
        return property != null ? property.getValue().getStringValue() : defaultValue;
    }

    /**
     * String counterpart of the float helper above, with defaultValue returned when no property
     * has the uid.
     */
    public static String getPropertyValueAsString(RiscoProtoBuffer.Function function, int uid, String defaultValue) {
        return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), x -> x.getUid() == uid, x -> x.getValue().getStringValue(), false, defaultValue);
    }

    /**
     * Reads battery property 1; a sub device, meaning subDeviceId set and non-zero, that has no
     * battery property of its own borrows the value of its root from getRootDevice. Example: a sub
     * device with protocolId 7 reads the battery of the device with protocolId 7 whose subDeviceId
     * is 0 or unset.
     */
    public static int getBatteryLevel(RiscoProtoBuffer.Device device, int defaultValue) {
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.BATTERY, 1);
        if (property == null && device.hasProtocolId() && device.hasSubDeviceId() && device.getSubDeviceId() != 0) {
            RiscoProtoBuffer.Device root = getRootDevice(device.getProtocolId());
            if (root != null) {
                property = getProperty(root, EFunctionName.BATTERY, 1);
            }
        }
        return property != null ? property.getValue().getIntValue() : defaultValue;
    }

    /**
     * Tries property 256 of the multilevel sensor first as a Celsius reading, then 257 as
     * Fahrenheit; the returned Temperature carries no mode, and null means neither property
     * exists.
     */
    public static Temperature getSensorMultilevelTemperature(RiscoProtoBuffer.Device device) {
        ETemperatureUnit units = ETemperatureUnit.CELCIUS;
        RiscoProtoBuffer.Property property = getProperty(device, EFunctionName.SENSOR_MULTILEVEL, 256);
        if (property == null) {
            units = ETemperatureUnit.FAHRENHEIT;
            property = getProperty(device, EFunctionName.SENSOR_MULTILEVEL, 257);
        }
        return property != null ? new Temperature(null, property.getValue().getFloatValue(), units) : null;
    }

    /**
     * Builds a command device carrying only the uid and one function named by setter, whose
     * property 1 holds intValue; shared by the multilevel switch and roller shutter calls.
     * Example: uid 4 with value 50 gives device 4 with one property set to int 50.
     */
    private static RiscoProtoBuffer.Device createMultilevelProgressCall(int uid, String setter, int intValue) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(setter)
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2) //Int
                                        .setIntValue(intValue)
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * The value is sent as given; no range check is applied here.
     */
    public static RiscoProtoBuffer.Device createSwitchMultilevelCall(int uid, int intValue) {
        return createMultilevelProgressCall(uid, EFunctionName.SWITCH_MULTILEVEL.getSetter(), intValue);
    }

    public static RiscoProtoBuffer.Device createRollerShutterCall(int uid, int intValue) {
        return createMultilevelProgressCall(uid, EFunctionName.ROLLER_SHUTTER.getSetter(), intValue);
    }

    /**
     * Same one-property message shape as createMultilevelProgressCall, built inline with the
     * binary switch setter.
     */
    public static RiscoProtoBuffer.Device createSwitchBinaryCall(int uid, int intValue) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.SWITCH_BINARY.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2) //Int
                                        .setIntValue(intValue)
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Same shape again, named with the BASIC setter.
     */
    public static RiscoProtoBuffer.Device createBasicCall(int uid, int intValue) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.BASIC.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(2) //Int
                                        .setIntValue(intValue)
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Sends a string state rather than an int: true becomes "DOOR_SECURED" and false becomes
     * "DOOR_UNSECURED".
     */
    public static RiscoProtoBuffer.Device createDoorLockCall(int uid, boolean enabled) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.DOOR_LOCK.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(enabled ? "DOOR_SECURED" : "DOOR_UNSECURED")
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * True maps to "CLOSED" and false to "OPEN", so the flag means closed, not open.
     */
    public static RiscoProtoBuffer.Device createBarrierOperatorCall(int uid, boolean enabled) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.BARRIER_OPERATOR.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(enabled ? "CLOSED" : "OPEN")
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Sends the enum constant's name as the string value, so EMode.COOL is sent as "COOL".
     */
    public static RiscoProtoBuffer.Device createThermostatModeCall(int uid, EMode mode) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_MODE.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(mode.name())
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Same as the mode call, sending the EFanMode constant's name under the fan mode setter.
     */
    public static RiscoProtoBuffer.Device createThermostatFanModeCall(int uid, EFanMode mode) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_FAN_MODE.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(1) //Basic
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(mode.name())
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Builds one setpoint function with three properties chosen by mode: COOL uses uid 2 for the
     * level, "COOLING" at 23 and 33 for units, and every other mode uses 1, "HEATING" at 23 and
     * 50. Example: HEAT, 21.5 and CELCIUS give float 21.5 at uid 1, "HEATING" at 23 and "CELCIUS"
     * at 50; any unit other than CELCIUS is sent as "FAHRENHEIT".
     */
    public static RiscoProtoBuffer.Device createThermostatSetPointCall(int uid, EMode mode, float pointingTemperature, ETemperatureUnit units) {
        return RiscoProtoBuffer.Device.newBuilder()
                .setUid(uid)
                .addFunction(RiscoProtoBuffer.Function.newBuilder()
                        .setName(EFunctionName.THERMOSTAT_SETPOINT.getSetter())
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid((mode == EMode.COOL ? 2 : 1)) //Setpoint level
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(3) //Float
                                        .setFloatValue(pointingTemperature)
                                        .build()
                                ).build()
                        )
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid(23) //State
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(mode == EMode.COOL ? "COOLING" : "HEATING")
                                        .build()
                                ).build()
                        )
                        .addProperty(RiscoProtoBuffer.Property.newBuilder()
                                .setUid((mode == EMode.COOL ? 33 : 50)) //Units
                                .setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
                                        .setType(5) //String
                                        .setStringValue(units == ETemperatureUnit.CELCIUS ? "CELCIUS" : "FAHRENHEIT")
                                        .build()
                                ).build()
                        ).build()
                ).build();
    }

    /**
     * Walks MAIN_FUNCTIONS in priority order and returns the first one the device has; a device
     * with none of them still gets BASIC, so the result is never null and may name a function the
     * device lacks.
     */
    public static EFunctionName getMainFunction(RiscoProtoBuffer.Device device) {
        for (EFunctionName name : MAIN_FUNCTIONS) {
            if (getFunctionByName(device, name) != null)
                return name;
        }
        return EFunctionName.BASIC;
    }

    // We Remove the main function
    public static List<EFunctionName> getSecondaryFunctions(RiscoProtoBuffer.Device device) {
        // Secondary functions are only the MAIN_FUNCTIONS entries the device carries besides its
        // main one, so functions outside that list, such as a battery, never appear. A null device
        // or a device with no functions gives an empty list.
        List<EFunctionName> names = new ArrayList<>();
        if (device == null)
            return names;
        List<RiscoProtoBuffer.Function> functions = device.getFunctionList();
        if (functions == null || functions.size() == 0)
            return names;
        EFunctionName main = getMainFunction(device);
        // A copy, so the removals below leave the shared priority list untouched.
        ArrayList<EFunctionName> filters = new ArrayList<EFunctionName>(MAIN_FUNCTIONS);
        //We remove the current main from the filters
        filters.remove(main);
        //If the main function is a thermostat one, all thermostat functions are excluded
        EFunctionName[] thermostatFunctions = new EFunctionName[]{EFunctionName.THERMOSTAT_FAN_MODE, EFunctionName.THERMOSTAT_MODE, EFunctionName.THERMOSTAT_SETPOINT};
        // When the main function's getter matches one of the three thermostat functions, the other
        // two are removed as well. Example: main THERMOSTAT_FAN_MODE removes all three, leaving
        // only non-thermostat candidates.
        if (EFunctionName.in(main.getGetter(), thermostatFunctions))
            filters.removeAll(Arrays.asList(thermostatFunctions));
        for (int index = 0, count = functions.size(); index < count; index++) {
            RiscoProtoBuffer.Function f = functions.get(index);
            EFunctionName id = EFunctionName.getByFunctionName(f.getName());
            // Matching uses the raw name through EFunctionName.in while the added value is the
            // getByFunctionName lookup; results keep the device's function order.
            if (EFunctionName.in(f.getName(), filters.toArray(new EFunctionName[0]))) {
                names.add(id);
            }
        }
        return names;
    }

    /**
     * Scans the live device list held by the HA manager for the root of a protocol id: the first
     * device with that protocolId whose subDeviceId is unset or 0. Returns null when the live list
     * has no value yet or no root matches.
     */
    public static RiscoProtoBuffer.Device getRootDevice(int protocolId) {
        RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        if (deviceArray != null) {
            for (RiscoProtoBuffer.Device d : deviceArray.getDeviceList()) {
                if (d.hasProtocolId() && d.getProtocolId() == protocolId && (!d.hasSubDeviceId() || d.getSubDeviceId() == 0))
                    return d;
            }
        }
        return null;
    }

    /**
     * Judges from the root device when the given one is a sub device: first by its wake-up
     * property, then by whether any of its main functions has no editable property.
     */
    public static boolean isPortableSlave(RiscoProtoBuffer.Device device) {
        List<EFunctionName> mainFunctions = Utils.getMainFunctions();
        //We recover the master if exists
        if (device.hasProtocolId() && device.hasSubDeviceId() && device.getSubDeviceId() != 0) {
            // Without a root the device itself is checked.
            RiscoProtoBuffer.Device master = getRootDevice(device.getProtocolId());
            if (master != null)
                device = master;
        }
        //A wake up value of 0 marks the device as portable
        if (getPropertyValueAsInt(device, EFunctionName.WAKE_UP, 1, -1) == 0)
            return true;
        // A missing wake-up property reads as -1 and does not count as portable. Functions whose
        // names fail to resolve are treated as non-main here instead of aborting the check.
        List<RiscoProtoBuffer.Function> mainFunctionsList = StreamUtils.getInstance()
                .filterList(
                        device.getFunctionList(),
                        f -> {
                            try {
                                return mainFunctions.contains(EFunctionName.getByFunctionName(f.getName()));
                            } catch (Throwable err) {
                                return false;
                            }
                        }
                );
        // True when at least one main function has no property with isEditable set.
        return StreamUtils.getInstance().anyMatch(mainFunctionsList, f -> StreamUtils.getInstance().noneMatch(f.getPropertyList(), RiscoProtoBuffer.Property::getIsEditable));
    }

    /**
     * True when any named function resolves to an EFunctionName in the CLIMATE_CONTROL set; a
     * lookup that throws counts as no match, so unknown function names never break the check.
     */
    public static boolean isClimateControl(RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), f -> {
            try {
                return f.hasName() && EFunctionName.CLIMATE_CONTROL.contains(EFunctionName.getByFunctionName(f.getName()));
            } catch (Throwable err) {
                return false;
            }
        });
    }

    /**
     * Same test as isClimateControl, against the SHUTTERS set.
     */
    public static boolean isShutter(RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), f -> {
            try {
                return f.hasName() && EFunctionName.SHUTTERS.contains(EFunctionName.getByFunctionName(f.getName()));
            } catch (Throwable err) {
                return false;
            }
        });
    }

    /**
     * Same test as isClimateControl, against the LOCKS set.
     */
    public static boolean isLock(RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), f -> {
            try {
                return f.hasName() && EFunctionName.LOCKS.contains(EFunctionName.getByFunctionName(f.getName()));
            } catch (Throwable err) {
                return false;
            }
        });
    }

    /**
     * Same test as isClimateControl, against the LIGHTS set.
     */
    public static boolean isLight(RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().anyMatch(device.getFunctionList(), f -> {
            try {
                return f.hasName() && EFunctionName.LIGHTS.contains(EFunctionName.getByFunctionName(f.getName()));
            } catch (Throwable err) {
                return false;
            }
        });
    }

    /**
     * Turns an identifier into title-case words: underscores become spaces, empty pieces from
     * repeated separators are dropped, each word gets an upper-case first letter and lower-case
     * rest, and the words are joined with single spaces. Example: "THERMOSTAT__fan_MODE" gives
     * "Thermostat Fan Mode", and a one-letter word is simply upper-cased. A null str throws.
     */
    public static String capitalize(String str) {
        List<String> vs = StreamUtils.getInstance().filterList(Arrays.asList(str.replace('_', ' ').split(" ")), i -> !i.isEmpty());
        return StreamUtils.getInstance().toString(
                StreamUtils.getInstance().adaptCollectionToList(
                        vs,
                        i -> i.length() == 1 ? i.toUpperCase() : (i.substring(0, 1).toUpperCase() + i.substring(1).toLowerCase())
                ),
                " "
        );
    }

    /**
     * Maps each function name to its EFunctionName and keeps only names that resolve to a non-null
     * value.
     */
    public static Collection<EFunctionName> getFunctions(RiscoProtoBuffer.Device device) {
        return StreamUtils.getInstance().adaptCollectionToList(
                device.getFunctionList(),
                f -> EFunctionName.getByFunctionName(f.getName()),
                false,
                id -> id != null
        );
    }

    /**
     * True when any element of vs is also contained in fs.
     */
    public static boolean contains(Collection<EFunctionName> vs, Collection<EFunctionName> fs) {
        return StreamUtils.getInstance().anyMatch(
                vs,
                fs::contains
        );
    }

    /**
     * Returns the first element of vs, in vs's iteration order, that fs contains, so the caller's
     * ordering of vs sets the priority.
     */
    public static EFunctionName getfirst(Collection<EFunctionName> vs, Collection<EFunctionName> fs) {
        return StreamUtils.getInstance().filterFirst(
                vs,
                fs::contains
        );
    }

    /**
     * Lists the modes the device offers from the string enum of THERMOSTAT_MODE property 1;
     * entries that are not EMode constants are logged and dropped. Returns null, not an empty
     * list, when the property is absent.
     */
    public static List<EMode> getThermostatModes(RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property p = getProperty(device, EFunctionName.THERMOSTAT_MODE, 1);
        return p != null ? StreamUtils.getInstance().adaptCollectionToList(
                p.getValueStrEnumList(),
                s -> {
                    try {
                        return EMode.valueOf(s);
                    } catch (Throwable err) {
                        LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", s, err.getMessage()), err);
                        return null;
                    }
                },
                false,
                id -> id != null
        ) : null;
    }

    /**
     * Fan mode counterpart: reads the string enum of THERMOSTAT_FAN_MODE property 1, drops and
     * logs entries that are not EFanMode constants, and gives null when the property is absent.
     */
    public static List<EFanMode> getThermostatFanModes(RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property p = getProperty(device, EFunctionName.THERMOSTAT_FAN_MODE, 1);
        return p != null ? StreamUtils.getInstance().adaptCollectionToList(
                p.getValueStrEnumList(),
                s -> {
                    try {
                        return EFanMode.valueOf(s);
                    } catch (Throwable err) {
                        LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", s, err.getMessage()), err);
                        return null;
                    }
                },
                false,
                id -> id != null
        ) : null;
    }

    /**
     * Delegates to FunctionSetPoint built over the device's setpoint function; null when the
     * device has no setpoint function.
     */
    public static ETemperatureUnit getThermostatSetpointCurrentTemperatureUnit(RiscoProtoBuffer.Device device, EMode mode) {
        RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        return function != null ? (new FunctionSetPoint(function)).getCurrentTemperatureUnit(mode) : null;
    }

    /**
     * Reads the lower limit for a mode from the setpoint function: property 22 for HEAT, 31 for
     * any other mode. The fallback is returned when the function or that property is missing, and
     * the unit comes from the setpoint's current unit, defaulting to Celsius when that is unknown.
     */
    public static Temperature getThermostatSetpointMinimumTemperature(RiscoProtoBuffer.Device device, EMode mode, Temperature fallback) {
        RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        if (function != null) {
            Float f = StreamUtils.getInstance().filterAndMapAndFindFirst(
                    function.getPropertyList(),
                    x -> x.getUid() == (mode == EMode.HEAT ? 22 : 31),
                    x -> x.getValue().getFloatValue(),
                    true,
                    null
            );
            if (f == null)
                return fallback;
            ETemperatureUnit unit = getThermostatSetpointCurrentTemperatureUnit(device, mode);
            return new Temperature(
                    mode,
                    f,
                    unit == null ? ETemperatureUnit.CELCIUS : unit
            );
        }
        return fallback;
    }

    /**
     * Lists modes from the string enum of setpoint property 23, converting each through
     * EMode.bySetpointName; entries that fail are logged and dropped, and an absent property gives
     * null.
     */
    public static List<EMode> getThermostatSetpointModes(RiscoProtoBuffer.Device device) {
        RiscoProtoBuffer.Property p = getProperty(device, EFunctionName.THERMOSTAT_SETPOINT, 23);
        return p != null ? StreamUtils.getInstance().adaptCollectionToList(
                p.getValueStrEnumList(),
                s -> {
                    try {
                        return EMode.bySetpointName(s);
                    } catch (Throwable err) {
                        LogDebug.e(TAG, String.format("Error converting setpoint mode [%s] to EMode: %s", s, err.getMessage()), err);
                        return null;
                    }
                },
                false,
                id -> id != null
        ) : null;
    }

    /**
     * Upper-limit counterpart of the minimum lookup: property 21 for HEAT, 32 for any other mode,
     * with the same fallback and unit rules.
     */
    public static Temperature getThermostatSetpointMaximumTemperature(RiscoProtoBuffer.Device device, EMode mode, Temperature fallback) {
        RiscoProtoBuffer.Function function = getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
        if (function != null) {
            Float f = StreamUtils.getInstance().filterAndMapAndFindFirst(
                    function.getPropertyList(),
                    x -> x.getUid() == (mode == EMode.HEAT ? 21 : 32),
                    x -> x.getValue().getFloatValue(),
                    false,
                    null
            );
            if (f == null)
                return fallback;
            ETemperatureUnit unit = getThermostatSetpointCurrentTemperatureUnit(device, mode);
            return new Temperature(
                    mode,
                    f,
                    unit == null ? ETemperatureUnit.CELCIUS : unit
            );
        }
        return fallback;
    }

    /**
     * Parses THERMOSTAT_MODE property 1 as an EMode by constant name; returns null when the
     * property is missing or its text is not a constant, logging the latter case.
     */
    public static EMode getCurrentMode(RiscoProtoBuffer.Device device) {
        String value = getPropertyValueAsString(device, EFunctionName.THERMOSTAT_MODE, 1, null);
        if (value != null) {
            try {
                return EMode.valueOf(value);
            } catch (Throwable err) {
                LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", value, err.getMessage()), err);
            }
        }
        return null;
    }

    /**
     * Same parse, but reads uid 1 straight from the action address's value list, with no function
     * name to narrow the search.
     */
    public static EMode getCurrentMode(RiscoProtoBuffer.ActionAddress actionAddress) {
        String value = getPropertyValueAsString(actionAddress.getValuesList(), 1, null);
        if (value != null) {
            try {
                return EMode.valueOf(value);
            } catch (Throwable err) {
                LogDebug.e(TAG, String.format("Error converting mode [%s] to EMode: %s", value, err.getMessage()), err);
            }
        }
        return null;
    }


    /**
     * Fan mode parse of uid 1 in the action address's value list; null when missing or not an
     * EFanMode constant.
     */
    public static EFanMode getCurrentFanMode(RiscoProtoBuffer.ActionAddress actionAddress) {
        String value = getPropertyValueAsString(actionAddress.getValuesList(), 1, null);
        if (value != null) {
            try {
                return EFanMode.valueOf(value);
            } catch (Throwable err) {
                LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", value, err.getMessage()), err);
            }
        }
        return null;
    }

    /**
     * Parses THERMOSTAT_FAN_MODE property 1 as an EFanMode, with null for a missing property or
     * unknown text.
     */
    public static EFanMode getCurrentFanMode(RiscoProtoBuffer.Device device) {
        String value = getPropertyValueAsString(device, EFunctionName.THERMOSTAT_FAN_MODE, 1, null);
        if (value != null) {
            try {
                return EFanMode.valueOf(value);
            } catch (Throwable err) {
                LogDebug.e(TAG, String.format("Error converting fan mode [%s] to EFanMode: %s", value, err.getMessage()), err);
            }
        }
        return null;
    }

    /**
     * Groups the requested live devices under the HA manager's groups, sorted by lower-cased name.
     * Each group lists its matching devices in its own device order, so a device in two groups
     * appears in both, and groups with no match are absent from the map. Requested live devices
     * that no group lists go to the first sorted group, and uids with no live device are dropped.
     */
    public static Map<RiscoProtoBuffer.Group, List<RiscoProtoBuffer.Device>> groupCurrentDevices(Collection<Integer> uids) {
        List<RiscoProtoBuffer.Group> groups = new ArrayList<>(RGSystem.getInstance().getHaManager().getGroups());
        // Lower-casing makes the sort ignore case, so "alarm" comes before "Zone"; this order also
        // picks the default group.
        Collections.sort(groups, (ga, gb) -> ga.getName().toLowerCase().compareTo(gb.getName().toLowerCase()));
        RiscoProtoBuffer.DeviceArray deviceArray = RGSystem.getInstance().getHaManager().getLiveDevices().getValue();
        // No live data yet: an empty array is used so no device is matched.
        if (deviceArray == null)
            deviceArray = RiscoProtoBuffer.DeviceArray.getDefaultInstance();
        Map<Integer, RiscoProtoBuffer.Device> deviceMap = new HashMap<>();
        for (RiscoProtoBuffer.Device d : deviceArray.getDeviceList()) {
            if (d.hasUid() && uids.contains(d.getUid()))
                deviceMap.put(d.getUid(), d);
        }
        // Keyed by Group messages, which compare by value, so equal groups share one entry.
        Map<RiscoProtoBuffer.Group, List<RiscoProtoBuffer.Device>> elements = new HashMap<>();
        // Requires at least one group: get(0) throws on an empty list even when every device is
        // already grouped.
        RiscoProtoBuffer.Group defaultGroup = groups.get(0);
        Set<Integer> foundUids = new HashSet<>();
        for (RiscoProtoBuffer.Group group : groups) {
            for (Integer uid : group.getDeviceList()) {
                if (deviceMap.containsKey(uid)) {
                    foundUids.add(uid);
                    List<RiscoProtoBuffer.Device> devices = elements.get(group);
                    if (devices == null) {
                        devices = new ArrayList<>();
                        elements.put(group, devices);
                    }
                    devices.add(deviceMap.get(uid));
                }
            }
        }
        // Example: uids {1,2,3} with live devices 1 and 2 and only device 1 grouped; removing the
        // found uids leaves {2,3}, keeping live uids leaves {2}, and device 2 joins the first
        // group.
        Set<Integer> notFoundUids = new HashSet<>(uids);
        notFoundUids.removeAll(foundUids);
        notFoundUids.retainAll(deviceMap.keySet());
        if (!notFoundUids.isEmpty()) {
            List<RiscoProtoBuffer.Device> devices = elements.computeIfAbsent(defaultGroup, x -> new ArrayList<>());
            for (Integer uid : notFoundUids)
                devices.add(deviceMap.get(uid));
        }
        return elements;
    }


    /**
     * Rewrites the string value of property uid index inside the named function of a device
     * builder; nothing changes when the function or property is missing. The function is copied,
     * the old property removed and a copy with string type 5 appended, then the function is
     * removed and re-added, so both end up last in their lists. Other fields of the old
     * PropertyValue are carried over, since the new value is built from it.
     */
    public static void updateStringProperty(RiscoProtoBuffer.Device.Builder deviceBuilder, EFunctionName functionName, int index, String value) {
        final int functionId = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionId != -1) {
            RiscoProtoBuffer.Function.Builder f = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionId));
            final int propertyId = getPropertyIndexById(f.getPropertyList(), index);
            if (propertyId != -1) {
                RiscoProtoBuffer.Property p = f.getPropertyList().get(propertyId);
                // Removing by position before appending keeps exactly one property with this uid
                // in the function.
                f.removeProperty(propertyId);
                RiscoProtoBuffer.PropertyValue oldValue = p.getValue();
                // The device builder still holds the old function until this removal; without it
                // the device would carry the function twice.
                deviceBuilder.removeFunction(functionId);
                deviceBuilder.addFunction(f.addProperty(RiscoProtoBuffer.Property.newBuilder(p).setValue(RiscoProtoBuffer.PropertyValue.newBuilder(oldValue).setType(5).setStringValue(value).build()).build()));
            }
        }
    }

    /**
     * Float counterpart of updateStringProperty, writing type 3 and the float value with the same
     * reordering of function and property.
     */
    public static void updateFloatProperty(RiscoProtoBuffer.Device.Builder deviceBuilder, EFunctionName functionName, int index, float value) {
        final int functionId = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionId != -1) {
            RiscoProtoBuffer.Function.Builder f = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionId));
            final int propertyId = getPropertyIndexById(f.getPropertyList(), index);
            if (propertyId != -1) {
                RiscoProtoBuffer.Property p = f.getPropertyList().get(propertyId);
                f.removeProperty(propertyId);
                RiscoProtoBuffer.PropertyValue oldValue = p.getValue();
                deviceBuilder.removeFunction(functionId);
                deviceBuilder.addFunction(f.addProperty(RiscoProtoBuffer.Property.newBuilder(p).setValue(RiscoProtoBuffer.PropertyValue.newBuilder(oldValue).setType(3).setFloatValue(value).build()).build()));
            }
        }
    }

    /**
     * Int counterpart of updateStringProperty, writing type 2 and the int value with the same
     * reordering.
     */
    public static void updateIntProperty(RiscoProtoBuffer.Device.Builder deviceBuilder, EFunctionName functionName, int index, int value) {
        final int functionId = getFunctionIndexByName(deviceBuilder.getFunctionList(), functionName);
        if (functionId != -1) {
            RiscoProtoBuffer.Function.Builder f = RiscoProtoBuffer.Function.newBuilder(deviceBuilder.getFunctionList().get(functionId));
            final int propertyId = getPropertyIndexById(f.getPropertyList(), index);
            if (propertyId != -1) {
                RiscoProtoBuffer.Property p = f.getPropertyList().get(propertyId);
                f.removeProperty(propertyId);
                RiscoProtoBuffer.PropertyValue oldValue = p.getValue();
                deviceBuilder.removeFunction(functionId);
                deviceBuilder.addFunction(f.addProperty(RiscoProtoBuffer.Property.newBuilder(p).setValue(RiscoProtoBuffer.PropertyValue.newBuilder(oldValue).setType(2).setIntValue(value).build()).build()));
            }
        }
    }

    /**
     * Writes the EMode constant name into THERMOSTAT_MODE property 1, so COOL becomes "COOL".
     */
    public static void updateThermostatMode(RiscoProtoBuffer.Device.Builder deviceBuilder, EMode mode) {
        updateStringProperty(
                deviceBuilder,
                EFunctionName.THERMOSTAT_MODE,
                1, //Basic
                mode.name()
        );
    }

    /**
     * Writes the mode's setpoint name into setpoint property 1; a mode without one is refused with
     * IllegalArgumentException before the builder is touched.
     */
    public static void updateThermostatSetpointMode(RiscoProtoBuffer.Device.Builder deviceBuilder, EMode mode) {
        if (mode.getSetpointName() == null)
            throw new IllegalArgumentException("Only mode with setpoint equivalent allowed");
        updateStringProperty(
                deviceBuilder,
                EFunctionName.THERMOSTAT_SETPOINT,
                1, //Basic
                mode.getSetpointName()
        );
    }

    /**
     * Writes the mode's setpoint name into state property 23, then the temperature into property 2
     * for COOL or property 1 for any other mode; the unit is not written. Throws before any change
     * when the mode has no setpoint name.
     */
    public static void updateThermostatSetpoint(RiscoProtoBuffer.Device.Builder deviceBuilder, Temperature temperature) {
        if (temperature.getMode().getSetpointName() == null)
            throw new IllegalArgumentException("Only mode with setpoint equivalent allowed");
        updateStringProperty(
                deviceBuilder,
                EFunctionName.THERMOSTAT_SETPOINT,
                23, //State
                temperature.getMode().getSetpointName()
        );
        if (temperature.getMode() == EMode.COOL) {
            updateFloatProperty(
                    deviceBuilder,
                    EFunctionName.THERMOSTAT_SETPOINT,
                    2, //Cool Setpoint Level
                    temperature.getTemperature()
            );
        } else {
            updateFloatProperty(
                    deviceBuilder,
                    EFunctionName.THERMOSTAT_SETPOINT,
                    1, //Heat Setpoint Level
                    temperature.getTemperature()
            );
        }
    }


    /**
     * Alive when no status is reported or the status equals 1; any other status counts as not
     * alive.
     */
    public static boolean isDeviceAlive(RiscoProtoBuffer.Device device) {
        return !device.hasStatus() || device.getStatus() == 1;
    }

    /**
     * Maps a category name to a string resource id; a name that is not a SmartHomeCategory
     * constant, null included, makes valueOf throw, is logged and falls to the "other" label, as
     * do categories without a case.
     */
    public static int getDeviceTypeName(String type) {
        try {
            SmartHomeCategory category = SmartHomeCategory.valueOf(type);
            switch (category) {
                case LIGHT:
                    return R.string.lights;
                case BLINDS:
                    return R.string.blinds;
                case PLUG:
                    return R.string.shv2_group_plugs;
                case SENSOR:
                    return R.string.shv2_group_sensors;
                case DOOR:
                    return R.string.doors;
                case CLIMATE:
                    return R.string.climate;
                case WATER_HEATER:
                    return R.string.water_heater;
                case CONTROLS:
                    return R.string.controls;
                default:
                    break;
            }
        } catch (Throwable err) {
            LogDebug.e(TAG, err.getMessage(), err);
        }
        return R.string.shv2_group_other;
    }

    /**
     * Buckets the screen's densityDpi into a Density value by exact match; unlisted values such as
     * 200 fall back to XHDPI. Example: 420 dpi gives XXHDPI and 213 gives HDPI.
     */
    public static Density getDeviceDensityString(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case 120:
                return Density.LDPI;
            case 240:
            case 213:
                return Density.HDPI;
            case 160:
                return Density.MDPI;
            case 320:
            case 300:
            case 280:
            case 260:
                return Density.XHDPI;
            case 400:
            case 360:
            case 480:
            case 440:
            case 420:
            case 340:
                return Density.XXHDPI;
            case 640:
            case 560:
                return Density.XXXHDPI;
            default:
                return Density.XHDPI;
        }
    }

    /**
     * Screen size in density-independent units: pixels divided by the density scale, rounded.
     * Example: 1080 by 1920 pixels at density 2.625 give 411 by 731.
     */
    public static Point getViewPort(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return new Point(Math.round(displaymetrics.widthPixels / displaymetrics.density), Math.round(displaymetrics.heightPixels / displaymetrics.density));
    }

    /**
     * Posts a device update through the HA manager, using the application's current activity for
     * the request, dialogs and error callback, while defaultHandling gets the passed activity. On
     * success only successRunnable runs; on error, on the UI thread, errorEvent runs or, when it
     * is null, an error dialog shows, and then end runs, so in this code end runs only after an
     * error.
     */
    public static void makeSynchronousPostRequestUpdateDevice(final RiscoProtoBuffer.Device newDevice, Runnable successRunnable, HAManager.OnPostRequestEvents.OnErrorEvent errorEvent, Activity activity, Runnable end) {
        // The cast requires the activity's application to be a RiscoApplication.
        final Activity currentActivity = ((RiscoApplication) activity.getApplication()).getCurrentActivity();
        RGSystem.getInstance().getHaManager().makeSynchronousPostRequestUpdateDevice(
                currentActivity,
                newDevice,
                new HAManager.OnPostRequestEvents.Builder()
                        .defaultHandling(activity)
                        .successEvent(
                                () -> {
                                    if (successRunnable != null)
                                        successRunnable.run();
                                },
                                true
                        ).errorEvent(
                        (code, desc, title) -> currentActivity.runOnUiThread(() -> {
                            if (errorEvent != null)
                                errorEvent.onError(code, desc, title);
                            else
                                DialogManager.getInstance().showErrorDialog(currentActivity, title, desc);
                            if (end != null)
                                end.run();
                        }),
                        true
                        , true
                ).build()
        );
    }

    /**
     * Overload with no custom error handler, so errors show the default error dialog.
     */
    public static void makeSynchronousPostRequestUpdateDevice(final RiscoProtoBuffer.Device newDevice, Runnable successRunnable, Activity activity, Runnable end) {
        makeSynchronousPostRequestUpdateDevice(newDevice, successRunnable, null, activity, end);
    }

    /**
     * Maps a mode or fan name to display text, case-insensitively and accepting underscore or
     * space forms; names with a string resource use it, AUTO combinations join two resources with
     * a space, and every other name is returned unchanged. Example: "auto_low" gives the auto
     * label, a space, then the low label. A null input throws.
     */
    public static String translate(final Context context, final String vlanguage) {
        if (vlanguage.equalsIgnoreCase("AUTO_LOW") || vlanguage.equalsIgnoreCase("AUTO LOW"))
            return context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_low);
        else if (vlanguage.equalsIgnoreCase("LOW"))
            return context.getString(R.string.ac_fan_low);
        else if (vlanguage.equalsIgnoreCase("AUTO_HIGH") || vlanguage.equalsIgnoreCase("AUTO HIGH"))
            return context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_high);
        else if (vlanguage.equalsIgnoreCase("HIGH"))
            return context.getString(R.string.ac_fan_high);
        else if (vlanguage.equalsIgnoreCase("AUTO_MEDIUM") || vlanguage.equalsIgnoreCase("AUTO MEDIUM"))
            return context.getString(R.string.ac_mode_auto) + " " + context.getString(R.string.ac_fan_medium);
        else if (vlanguage.equalsIgnoreCase("MEDIUM"))
            return context.getString(R.string.ac_fan_medium);
        else if (vlanguage.equalsIgnoreCase("CIRCULATION"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("HUMIDITY_CIRCULATION") || vlanguage.equalsIgnoreCase("HUMIDITY CIRCULATION"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("LEFT_AND_RIGHT") || vlanguage.equalsIgnoreCase("LEFT AND RIGHT"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("UP_AND_DOWN") || vlanguage.equalsIgnoreCase("UP AND DOWN"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("QUIET"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("OFF"))
            return context.getString(R.string.ac_off);
        else if (vlanguage.equalsIgnoreCase("HEATING") || vlanguage.equalsIgnoreCase("HEAT"))
            return context.getString(R.string.heating);
        else if (vlanguage.equalsIgnoreCase("COOLING") || vlanguage.equalsIgnoreCase("COOL"))
            return context.getString(R.string.cooling);
        else if (vlanguage.equalsIgnoreCase("AUTO"))
            return context.getString(R.string.ac_mode_auto);
        else if (vlanguage.equalsIgnoreCase("AUXILIARY"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("RESUME"))
            return context.getString(R.string.ac_mode_resume);
        else if (vlanguage.equalsIgnoreCase("FAN"))
            return context.getString(R.string.ac_fan);
        else if (vlanguage.equalsIgnoreCase("FURNACE"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("DRY"))
            return context.getString(R.string.ac_mode_dry);
        else if (vlanguage.equalsIgnoreCase("MOIST"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("AUTO_CHANGEOVER") || vlanguage.equalsIgnoreCase("AUTO CHANGEOVER"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("ENERGY_HEAT") || vlanguage.equalsIgnoreCase("ENERGY HEAT"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("ENERGY_COOL") || vlanguage.equalsIgnoreCase("ENERGY COOL"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("AWAY"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("FULL_POWER") || vlanguage.equalsIgnoreCase("FULL POWER"))
            return vlanguage;
        else if (vlanguage.equalsIgnoreCase("MANUFACTURER_SPECIFIC") || vlanguage.equalsIgnoreCase("MANUFACTURER SPECIFIC"))
            return vlanguage;
        else
            return vlanguage;
    }

    /**
     * Inclusive range test with the value first: between(5, 1, 5) is true and between(6, 1, 5) is
     * false.
     */
    public static boolean between(int x, int a, int b) {
        return x >= a && x <= b;
    }

    /**
     * Same inclusive test with the value as the middle argument: in(1, 5, 5) is true, so argument
     * order differs from between.
     */
    public static boolean in(int a, int x, int b) {
        return x >= a && x <= b;
    }
}
