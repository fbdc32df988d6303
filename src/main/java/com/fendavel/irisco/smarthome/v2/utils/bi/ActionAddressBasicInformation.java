/*
 * Builds a sorted, newline-joined summary of what a set of action addresses will do to their
 * devices. getAddressInfo resolves each address's function name to an EFunctionName, picks the
 * matching formatter from BASIC_INFO_MAP, and can prefix the device's name. An address is left out
 * when its formatter is missing, returns null or throws. Each formatter reads property values from
 * the address by uid and fills a localized string template from the given Context's resources.
 */
package com.fendavel.irisco.smarthome.v2.utils.bi;

import android.content.Context;
import android.content.res.Resources;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionAddressBasicInformation {

    /**
     * Fixed function-to-formatter table, built with an anonymous HashMap initializer and copied
     * into a plain HashMap. Functions without an entry, such as BATTERY, produce no line.
     */
    private static final Map<EFunctionName, BasicInformationApi> BASIC_INFO_MAP = new HashMap<EFunctionName, BasicInformationApi>(new HashMap<EFunctionName, BasicInformationApi>(){
        {
            put(EFunctionName.BASIC, new BasicBI());
            put(EFunctionName.BARRIER_OPERATOR, new BarrierOperatorBI());
            put(EFunctionName.DOOR_LOCK, new DoorLockBI());
            put(EFunctionName.SWITCH_BINARY, new SwitchBinaryBI());
            put(EFunctionName.SWITCH_MULTILEVEL, new SwitchMultilevelBI());
            put(EFunctionName.ROLLER_SHUTTER, new RollerShutterBI());
            put(EFunctionName.THERMOSTAT_SETPOINT, new ThermostatSetPointBI());
            put(EFunctionName.THERMOSTAT_MODE, new ThermostatModeBI());
            put(EFunctionName.THERMOSTAT_FAN_MODE, new ThermostatFanModeBI());
        }
    });

    /**
     * Only static methods are used, so there are no instances.
     */
    private ActionAddressBasicInformation() {

    }

    /**
     * showName controls the device-name prefix. The device is looked up by uid through RGSystem's
     * HA manager, and if the lookup or a formatter throws, the catch drops only that address.
     * Lines are sorted as plain strings, so named lines order by device name, e.g. "Door: ..."
     * before "Lamp: ...".
     */
    public static String getAddressInfo(Context context, Collection<RiscoProtoBuffer.ActionAddress> addressCollection, boolean showName) {
        final List<String> addressStringList = StreamUtils.getInstance().adaptCollectionToList(addressCollection, address -> {
            try {
                final EFunctionName eFunctionName = EFunctionName.getByFunctionName(address.getFunctionName());
                final RiscoProtoBuffer.Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(address.getDeviceUid());
                String name = "";
                if (showName) {
                    // A device with an empty name is labelled by its product description instead.
                    name = (device.getName().equals("") ? device.getProductDescription() : device.getName()) + ": ";
                }
                final BasicInformationApi basicInformationApi = BASIC_INFO_MAP.get(eFunctionName);
                if (basicInformationApi != null) {
                    final String info = basicInformationApi.get(context, address);
                    // A null from the formatter stays null, so a device prefix is never output on
                    // its own.
                    return info == null ? null : name + info;
                }
            } catch (Throwable t) {
                // the address is skipped
            }
            return null;
        }, false, address -> address != null);

        // Removes the nulls left by skipped addresses before sorting, because String::compareTo
        // would throw on a null.
        final List<String> filtered = StreamUtils.getInstance().filterList(addressStringList, s -> s != null);
        Collections.sort(filtered, String::compareTo);
        final String basicInfo = StreamUtils.getInstance().toString(filtered, "\n");
        return basicInfo;
    }

    /**
     * Same as the three-argument form with device names shown.
     */
    public static String getAddressInfo(Context context, Collection<RiscoProtoBuffer.ActionAddress> addressCollection) {
        return getAddressInfo(context, addressCollection, true);
    }

    /**
     * Formatter contract: returns the line text for one address, or null when the needed property
     * is absent.
     */
    @FunctionalInterface
    private interface BasicInformationApi {
        String get(Context context, RiscoProtoBuffer.ActionAddress aa);
    }

    private static class SwitchBinaryBI implements BasicInformationApi{

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            // Reads the property with uid 1. An int of 0 selects the close word and any other
            // value the open word, which then fills the prefix template.
            final RiscoProtoBuffer.Property onOff = StreamUtils.getInstance().filterFirst(aa.getValuesList(), p -> p.getUid() == 1);
            if (onOff == null) {
                return null;
            }
            final Resources resources = context.getResources();
            return resources.getString(R.string.aabi_switch_binary_prefix, onOff.getValue().getIntValue() == 0 ? resources.getString(R.string.aabi_switch_binary_close) : resources.getString(R.string.aabi_switch_binary_open));
        }
    }

    /**
     * BASIC addresses use the binary-switch formatting unchanged.
     */
    private static class BasicBI extends SwitchBinaryBI {
    }

    private static class SwitchMultilevelBI implements BasicInformationApi {

        /**
         * Template for in-between levels; RollerShutterBI overrides only this.
         */
        protected int getLabelResource() {
            return R.string.aabi_switch_ml_dimmer_prefix;
        }

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            return StreamUtils.getInstance().filterAndMapAndFindFirst(aa.getValuesList(), p -> p.getUid() == 1, p -> {
                final Resources resources = context.getResources();
                int value = p.getValue().getIntValue();
                // Levels 99 and 100 both read as fully open, and 0 reads as fully closed. Any
                // other level, e.g. 42, goes into the label template with 42 as its argument, and
                // this includes negative values.
                if (value == 100 || value == 99) {
                    return resources.getString(R.string.fully_open);
                } else if (value == 0) {
                    return resources.getString(R.string.fully_close);
                } else {
                    return resources.getString(getLabelResource(), value);
                }
            }, true, null);
        }
    }

    private static class RollerShutterBI extends SwitchMultilevelBI {

        @Override
        protected int getLabelResource() {
            return R.string.aabi_switch_ml_roller_shutter_prefix;
        }
    }

    private static class DoorLockBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            final RiscoProtoBuffer.Property doorStatus = StreamUtils.getInstance().filterFirst(aa.getValuesList(), p -> p.getUid() == 1);
            if (doorStatus == null) {
                return null;
            }
            final Resources resources = context.getResources();
            // Only the exact string DOOR_SECURED counts as closed; every other value, including an
            // empty one, shows the open word.
            return resources.getString(R.string.aabi_door_lock_prefix, "DOOR_SECURED".equals(doorStatus.getValue().getStringValue()) ? resources.getString(R.string.aabi_door_lock_1_close) : resources.getString(R.string.aabi_door_lock_1_open));
        }
    }

    private static class BarrierOperatorBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            final RiscoProtoBuffer.Property barrierOperatorInfo = StreamUtils.getInstance().filterFirst(aa.getValuesList(), p -> p.getUid() == 1);
            if (barrierOperatorInfo == null) {
                return null;
            }
            final Resources resources = context.getResources();
            // Only CLOSED counts as closed, and the barrier template reuses the door-lock close
            // and open words.
            return resources.getString(R.string.aabi_barrier_operator_prefix, "CLOSED".equals(barrierOperatorInfo.getValue().getStringValue()) ? resources.getString(R.string.aabi_door_lock_1_close) : resources.getString(R.string.aabi_door_lock_1_open));
        }
    }

    private static class ThermostatSetPointBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            // The mode is the first uid 23 value that reads HEATING or COOLING; other values are
            // ignored.
            final List<String> modeList = StreamUtils.getInstance().adaptCollectionToList(aa.getValuesList(), p -> p.getValue().getStringValue(), true, p -> p.getUid() == 23);
            final String mode = StreamUtils.getInstance().filterFirst(modeList, modeName -> "HEATING".equals(modeName) || "COOLING".equals(modeName));

            // The unit and temperature uids depend on the mode. HEATING reads the unit from uid 50
            // and the temperature from uid 1. Any other case, including no mode, reads uid 33 and
            // uid 2.
            final List<String> tempUnitUid = StreamUtils.getInstance().adaptCollectionToList(aa.getValuesList(), p -> p.getValue().getStringValue(), true, p -> p.getUid() == ("HEATING".equals(mode) ? 50 : 33));
            // Only CELCIUS or FAHRENHEIT unit values are mapped to localized labels; when none is
            // found, the Celsius label is used.
            final List<String> tempUnitList = StreamUtils.getInstance().adaptCollectionToList(tempUnitUid, tempUnit -> context.getString("CELCIUS".equals(tempUnit) ? R.string.shv2_celcius : R.string.shv2_fahrenheit), true, tempUnit -> "CELCIUS".equals(tempUnit) || "FAHRENHEIT".equals(tempUnit));
            final String tempUnit = tempUnitList.isEmpty() ? context.getString(R.string.shv2_celcius) : tempUnitList.get(0);

            final Float temperature = StreamUtils.getInstance().filterAndMapAndFindFirst(aa.getValuesList(), p -> p.getUid() == ("HEATING".equals(mode) ? 1 : 2), p -> p.getValue().getFloatValue(), true, null);

            // Both mode and temperature are required. Example: HEATING with uid 1 = 21.5 and uid
            // 50 = FAHRENHEIT fills the template with the translated mode, 21.5 and the Fahrenheit
            // label.
            if (mode == null || temperature == null) {
                return null;
            }

            final Resources resources = context.getResources();

            return resources.getString(R.string.aabi_thermostat_setpoint_prefix, Utils.translate(context, mode), temperature, tempUnit);
        }
    }

    private static class ThermostatModeBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            final RiscoProtoBuffer.Property mode = StreamUtils.getInstance().filterFirst(aa.getValuesList(), p -> p.getUid() == 1);
            if (mode == null) {
                return null;
            }

            final Resources r = context.getResources();

            // The uid 1 string is translated by Utils.translate, capitalized and put into the mode
            // template. ThermostatFanModeBI does the same with the fan-mode template.
            return r.getString(R.string.aabi_thermostat_mode_prefix, Utils.capitalize(Utils.translate(context, mode.getValue().getStringValue())));
        }
    }

    private static class ThermostatFanModeBI implements BasicInformationApi {

        @Override
        public String get(Context context, RiscoProtoBuffer.ActionAddress aa) {
            final RiscoProtoBuffer.Property mode = StreamUtils.getInstance().filterFirst(aa.getValuesList(), p -> p.getUid() == 1);
            if (mode == null) {
                return null;
            }

            final Resources r = context.getResources();

            return r.getString(R.string.aabi_thermostat_fan_mode_prefix, Utils.capitalize(Utils.translate(context, mode.getValue().getStringValue())));
        }
    }
}
