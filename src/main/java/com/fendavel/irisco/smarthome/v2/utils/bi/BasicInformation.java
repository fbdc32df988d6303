/*
 * Builds a device's status text from its function list. getBasicInfo sorts the functions by name
 * and maps each known one through BASIC_INFO_MAP to a localized line, hiding BASIC in some cases.
 * When the device is neither alive nor a portable slave, the lines are replaced by a not-alive
 * message. A sub-device without its own battery function borrows one from its root device and
 * shows that line first. The nested formatters read properties by uid and may return null; nulls
 * are dropped and the lines are joined with a newline and a space.
 */
package com.fendavel.irisco.smarthome.v2.utils.bi;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gets information about the device from the function list.
 * <p>
 * Available string for basic information depending on functions:<br>
 * <ul>
 *     <li>{@link EFunctionName#BARRIER_OPERATOR}</li>
 *     <li>{@link EFunctionName#BASIC}</li>
 *     <li>{@link EFunctionName#ROLLER_SHUTTER}</li>
 *     <li>{@link EFunctionName#SWITCH_BINARY}</li>
 *     <li>{@link EFunctionName#DOOR_LOCK}</li>
 *     <li>{@link EFunctionName#SWITCH_MULTILEVEL}</li>
 *     <li>{@link EFunctionName#BATTERY}</li>
 *     <li>{@link EFunctionName#THERMOSTAT_SETPOINT}</li>
 * </ul>
 */
public class BasicInformation {

    /**
     * Unlike the action-address table, this one includes BATTERY and has no thermostat mode or
     * fan-mode entries, so those functions yield no line.
     */
    private static final Map<EFunctionName, BasicInformationApi> BASIC_INFO_MAP = new HashMap<EFunctionName, BasicInformationApi>(new HashMap<EFunctionName, BasicInformationApi>() {
        {
            put(EFunctionName.BASIC, new BasicBI());
            put(EFunctionName.BARRIER_OPERATOR, new BarrierOperatorBI());
            put(EFunctionName.BATTERY, new BatteryBI());
            put(EFunctionName.DOOR_LOCK, new DoorLockBI());
            put(EFunctionName.SWITCH_BINARY, new SwitchBinaryBI());
            put(EFunctionName.SWITCH_MULTILEVEL, new SwitchMultilevelBI());
            put(EFunctionName.ROLLER_SHUTTER, new RollerShutterBI());
            put(EFunctionName.THERMOSTAT_SETPOINT, new ThermostatSetPointBI());
        }
    });

    private BasicInformation() {
    }

    /**
     * Gets basic info of the device.
     *
     * @param context Context.
     * @param d       Device.
     * @return Basic information.
     */
    public static String getBasicInfo(Context context, RiscoProtoBuffer.Device d) {
        // BASIC is shown only when Utils.hasFunction reports false for SWITCH_MULTILEVEL and
        // ROLLER_SHUTTER and BASIC is the device's main function.
        boolean showBasic = !Utils.hasFunction(d, EFunctionName.SWITCH_MULTILEVEL, EFunctionName.ROLLER_SHUTTER) && Utils.getMainFunction(d) == EFunctionName.BASIC;
        // AtomicBoolean gives the lambda a flag it can change, since captured locals must be
        // effectively final.
        AtomicBoolean battery = new AtomicBoolean(false);
        // A TreeMap keyed by function name makes the output order alphabetical by function name.
        Map<String, RiscoProtoBuffer.Function> sortedFunctions = new TreeMap<>(StreamUtils.getInstance().collectionToMap(d.getFunctionList(), RiscoProtoBuffer.Function::getName, p -> p));
        List<String> str;
        if (Utils.isPortableSlave(d) || Utils.isDeviceAlive(d)) {
            str = StreamUtils.getInstance().adaptCollectionToList(sortedFunctions.values(),
                    p -> {
                        EFunctionName functionName = EFunctionName.getByFunctionName(p.getName());
                        // && binds tighter than ||, so this drops BASIC when it is hidden, and any
                        // name that EFunctionName does not know.
                        if (functionName == EFunctionName.BASIC && !showBasic || functionName == null) {
                            return null;
                        } else {
                            // The flag is set whenever a BATTERY function exists, even if its
                            // formatter then returns null, and in that case no root battery is
                            // borrowed.
                            if (functionName == EFunctionName.BATTERY) {
                                battery.set(true);
                            }
                            BasicInformationApi bi = BASIC_INFO_MAP.get(functionName);
                            return bi != null ? bi.get(context, p) : null;
                        }
                    }, true, a -> a != null);
        } else {
            // This is a mutable list, so the battery line can still be inserted at index 0 below.
            str = new ArrayList<>(Collections.singleton(context.getString(R.string.device_not_alive)));
        }
        if (!battery.get()) {
            // Only a sub-device without its own battery borrows the root device's battery
            // function; here that means a sub-device id above 0 and a protocol id.
            // Utils.getRootDevice finds the root from the protocol id.
            if (d.hasProtocolId() && d.hasSubDeviceId() && d.getSubDeviceId() > 0) {
                RiscoProtoBuffer.Device protocol = Utils.getRootDevice(d.getProtocolId());
                if (protocol != null) {
                    RiscoProtoBuffer.Function batteryFunction = Utils.getFunctionByName(protocol, EFunctionName.BATTERY);
                    if (batteryFunction != null) {
                        // Index 0 puts the battery line first; a null result is removed by the
                        // filter below.
                        str.add(0, BASIC_INFO_MAP.get(EFunctionName.BATTERY).get(context, batteryFunction));
                    }
                }
            }
        }
        str = StreamUtils.getInstance().filterList(str, s -> s != null);
        // Lines are separated by a newline followed by a space.
        return StreamUtils.getInstance().toString(str, "\n ");
    }

    @FunctionalInterface
    private interface BasicInformationApi {
        String get(Context context, RiscoProtoBuffer.Function function);
    }

    private static class SwitchBinaryBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            // For uid 1, an int of 0 gives the off text and any other value the on text.
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), p -> p.getUid() == 1, p -> (p.getValue().getIntValue() == 0 ? context.getText(R.string.off) : context.getText(R.string.on)).toString(), false, null);
        }
    }

    private static class BasicBI extends SwitchBinaryBI {
    }

    private static class SwitchMultilevelBI implements BasicInformationApi {

        /**
         * Clamps the level to 0..99 before formatting, so 150 shows as the dimmer text followed by
         * ": 99%", and -5 as ": 0%".
         */
        protected String displayText(Context context, int value) {
            if (value < 0) {
                value = 0;
            } else if (value > 99) {
                value = 99;
            }
            return context.getText(R.string.dimmer).toString() + ": " + value + "%";
        }

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), p -> p.getUid() == 1, p -> displayText(context, p.getValue().getIntValue()), false, null);
        }
    }

    private static class RollerShutterBI extends SwitchMultilevelBI {

        @Override
        protected String displayText(Context context, int value) {
            // Values at or below 0 use the fully closed text and values at or above 99 the fully
            // opened text. Values in between go into the value_opened template. If formatting
            // throws, the stack trace is printed and an empty string is returned, which the null
            // filter in getBasicInfo keeps.
            if (value <= 0) {
                return context.getText(R.string.fully_closed).toString();
            } else if (value >= 99) {
                return context.getText(R.string.fully_opened).toString();
            }

            try {
                return String.format(context.getText(R.string.value_opened).toString(), value);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    private static class DoorLockBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            final RiscoProtoBuffer.Property doorLock = StreamUtils.getInstance().filterFirst(function.getPropertyList(), p -> p.getUid() == 1);
            if (doorLock == null) {
                return null;
            }
            // Only DOOR_SECURED reads as locked; every other value shows unlocked.
            if ("DOOR_SECURED".equals(doorLock.getValue().getStringValue())) {
                return context.getText(R.string.locked).toString();
            } else {
                return context.getText(R.string.unlocked).toString();
            }
        }
    }

    private static class BatteryBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            // Level 0 shows the low-battery text. Any other level, e.g. 80, shows the battery
            // label followed by ": 80%".
            return StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), p -> p.getUid() == 1, p -> p.getValue().getIntValue() == 0 ? context.getString(R.string.low_battery) : context.getString(R.string.battary) + ": " + p.getValue().getIntValue() + "%", false, null);
        }
    }

    private static class BarrierOperatorBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            final RiscoProtoBuffer.Property barrierOperatorInfo = StreamUtils.getInstance().filterFirst(function.getPropertyList(), p -> p.getUid() == 1);
            if (barrierOperatorInfo == null) {
                return null;
            }

            // Tri-state: true means closed, false open and null unknown. The uid 1 string decides
            // first; otherwise uid 2 means open at 100 and closed at 0.
            Boolean isClosed;
            if ("CLOSED".equals(barrierOperatorInfo.getValue().getStringValue())) {
                isClosed = true;
            } else if ("OPEN".equals(barrierOperatorInfo.getValue().getStringValue())) {
                isClosed = false;
            } else {
                final RiscoProtoBuffer.Property barrierOperatorInfo2 = StreamUtils.getInstance().filterFirst(function.getPropertyList(), p -> p.getUid() == 2);
                if (barrierOperatorInfo2 == null) {
                    isClosed = null;
                } else if (barrierOperatorInfo2.getValue().getIntValue() == 100) {
                    isClosed = false;
                } else if (barrierOperatorInfo2.getValue().getIntValue() == 0) {
                    isClosed = true;
                } else {
                    isClosed = null;
                }
            }

            // When the state is unknown, a uid 2 value is shown as a percentage through
            // value_opened; e.g. 40 fills the template with 40. With no uid 2, the result is null.
            if (isClosed == null) {
                final RiscoProtoBuffer.Property barrierOpened = StreamUtils.getInstance().filterFirst(function.getPropertyList(), p -> p.getUid() == 2);
                if (barrierOpened != null) {
                    return String.format(Locale.getDefault(), context.getString(R.string.value_opened), barrierOpened.getValue().getIntValue());
                }
                return null;
            }

            if (isClosed) {
                return context.getText(R.string.closed).toString();
            }

            return context.getText(R.string.garage_door_open).toString();
        }
    }

    private static class ThermostatSetPointBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.Function function) {
            // Uses the same mode, unit and temperature uids as the action-address version, but a
            // missing unit stays null instead of defaulting to Celsius.
            final List<String> modeList = StreamUtils.getInstance().adaptCollectionToList(function.getPropertyList(), p -> p.getValue().getStringValue(), false, p -> p.getUid() == 23);
            final String mode = StreamUtils.getInstance().filterFirst(modeList, modeName -> "HEATING".equals(modeName) || "COOLING".equals(modeName));

            final List<String> tempUnitUid = StreamUtils.getInstance().adaptCollectionToList(function.getPropertyList(), p -> p.getValue().getStringValue(), false, p -> p.getUid() == ("HEATING".equals(mode) ? 50 : 33));
            final List<String> tempUnitList = StreamUtils.getInstance().adaptCollectionToList(tempUnitUid, tempUnit -> context.getString("CELCIUS".equals(tempUnit) ? R.string.shv2_celcius : R.string.shv2_fahrenheit), false, tempUnit -> "CELCIUS".equals(tempUnit) || "FAHRENHEIT".equals(tempUnit));
            final String tempUnit = tempUnitList.isEmpty() ? null : tempUnitList.get(0);

            final Float temperature = StreamUtils.getInstance().filterAndMapAndFindFirst(function.getPropertyList(), p -> p.getUid() == ("HEATING".equals(mode) ? 1 : 2), p -> p.getValue().getFloatValue(), false, null);

            // Unlike the action-address version, either mode or temperature is enough; the result
            // is null only when both are missing.
            if (mode == null && temperature == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();

            if (temperature != null) {
                sb.append(context.getText(R.string.ac_temperature).toString());
                sb.append(": ");
                // Formats to one decimal in the default format locale, e.g. 21.46 becomes 21.5.
                sb.append(String.format("%.1f", temperature));

                if (tempUnit != null) {
                    sb.append(' ');
                    sb.append(tempUnit);
                }
            }

            if (mode != null) {
                String m = Utils.translate(context, mode).toUpperCase();
                // With a temperature already written, the mode goes in brackets after it, giving
                // the temperature label, ": 21.5", the unit and then "(MODE)". Without a
                // temperature, the mode gets its own label, giving the mode label followed by ":
                // MODE".
                boolean addBrackets = sb.length() > 0;
                if (addBrackets) {
                    sb.append(" (");
                } else {
                    sb.append(context.getText(R.string.ac_mode).toString());
                    sb.append(": ");
                }
                sb.append(m);
                if (addBrackets) {
                    sb.append(")");
                }
            }

            return sb.toString();
        }
    }
}
