/*
 * Base class for thermostat or air-conditioner rules. It answers read questions from a device
 * proto: on/off state, modes, fan modes, setpoint temperatures, units and limits. Subclasses
 * supply the write operations turn, setMode, setFanMode and setTemperature, each taking an
 * Activity and an HAManager.OnPostRequestEvents listener. Reads go through Utils helpers and
 * through FunctionSetPoint over the thermostat setpoint function. Setpoint mode lookups fall back
 * from the mode the setpoint function reports to the first supported mode that has a setpoint
 * name. Several readers default a missing unit to CELCIUS. No fields hold device state, so every
 * answer depends only on the proto passed in.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.rules;

import android.app.Activity;

import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.irisco.smarthome.v2.utils.EFanMode;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Temperature;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;

import java.util.List;

public abstract class ACAbstractRules {

    private static final String TAG = ACAbstractRules.class.getSimpleName();

    /**
     * This is true when any function of the device, not just the mode function, has a uid-1
     * property whose enum strings include OFF. isOn and canTurnOnOff use it to decide whether
     * power is expressed through the mode.
     */
    static boolean isModeOffSupported(RiscoProtoBuffer.Device deviceProto) {
        return StreamUtils.getInstance().anyMatch(deviceProto.getFunctionList(),
                function -> StreamUtils.getInstance().filterFirst(function.getPropertyList(),
                        property -> property.getUid() == 1 && property.getValueStrEnumList().contains(EMode.OFF.name())) != null);
    }

    public boolean isOn(RiscoProtoBuffer.Device deviceProto) {
        // With an OFF mode available, the device counts as on whenever its current mode is
        // anything other than OFF, including null.
        if (isModeOffSupported(deviceProto)) {
            return getCurrentMode(deviceProto) != EMode.OFF;
        }

        // Without an OFF mode, the BASIC function's uid-1 value decides, with -1 passed as the
        // lookup default. -1 or any positive value means on, so 0 gives off and 255 gives on.
        int propertyValueAsInt = Utils.getPropertyValueAsInt(deviceProto, EFunctionName.BASIC, 1, -1);
        return (propertyValueAsInt == -1 || propertyValueAsInt > 0);
    }

    public boolean canTurnOnOff(RiscoProtoBuffer.Device deviceProto) {
        // Power can be switched either through an OFF mode or through a BASIC function.
        return isModeOffSupported(deviceProto) || Utils.getFunctionByName(deviceProto, EFunctionName.BASIC) != null;
    }

    public abstract void turn(Activity activity, RiscoProtoBuffer.Device deviceProto, boolean isOn, HAManager.OnPostRequestEvents listener);

    public EMode getCurrentMode(RiscoProtoBuffer.Device device) {
        return Utils.getCurrentMode(device);
    }

    public abstract void setMode(Activity activity, RiscoProtoBuffer.Device deviceProto, EMode mode, HAManager.OnPostRequestEvents listener);

    /**
     * getCurrentSetpointMode and getCurrentSetPointTemperatureUnit call this through this, so an
     * override changes their fallback mode as well.
     */
    public List<EMode> getModes(RiscoProtoBuffer.Device device) {
        return Utils.getThermostatModes(device);
    }

    /**
     * This counts the raw enum strings on uid 1 of the thermostat mode function, and returns 0
     * when that property is absent.
     */
    public int getModesCount(RiscoProtoBuffer.Device deviceProto) {
        RiscoProtoBuffer.Property property = Utils.getProperty(deviceProto, EFunctionName.THERMOSTAT_MODE, 1);
        return property == null ? 0 : property.getValueStrEnumList().size();
    }

    public EFanMode getCurrentFanMode(RiscoProtoBuffer.Device device) {
        return Utils.getCurrentFanMode(device);
    }

    public abstract void setFanMode(Activity activity, RiscoProtoBuffer.Device deviceProto, EFanMode mode, HAManager.OnPostRequestEvents listener);

    public List<EFanMode> getFanModes(RiscoProtoBuffer.Device device) {
        return Utils.getThermostatFanModes(device);
    }

    /**
     * Same counting as getModesCount, but over uid 1 of the fan-mode function.
     */
    public int getFanModesCount(RiscoProtoBuffer.Device deviceProto) {
        RiscoProtoBuffer.Property property = Utils.getProperty(deviceProto, EFunctionName.THERMOSTAT_FAN_MODE, 1);
        return property == null ? 0 : property.getValueStrEnumList().size();
    }

    /**
     * COOL reads temperature uid 2 and unit uid 33. Any other mode, including null, reads uid 1
     * and uid 50. A missing temperature makes the whole result null, while a missing unit falls
     * back to CELCIUS. Example: HEAT with uid 1 = 21.5 and no uid 50 gives Temperature(HEAT, 21.5,
     * CELCIUS).
     */
    public Temperature getTemperature(RiscoProtoBuffer.Device deviceProto, EMode thermostatSetpointFunctionMode) {
        RiscoProtoBuffer.Function thermostatSetpoint = Utils.getFunctionByName(deviceProto, EFunctionName.THERMOSTAT_SETPOINT);
        if (thermostatSetpoint == null) return null;

        Float temperature = StreamUtils.getInstance().<RiscoProtoBuffer.Property, Float>filterAndMapAndFindFirst(thermostatSetpoint.getPropertyList(),
                property -> property.getUid() == (thermostatSetpointFunctionMode == EMode.COOL ? 2 : 1),
                property -> property.getValue().getFloatValue(), false, null);
        if (temperature == null) return null;

        ETemperatureUnit temperatureUnit = StreamUtils.getInstance().<RiscoProtoBuffer.Property, ETemperatureUnit>filterAndMapAndFindFirst(thermostatSetpoint.getPropertyList(),
                property -> property.getUid() == (thermostatSetpointFunctionMode == EMode.COOL ? 33 : 50),
                property -> ETemperatureUnit.byName(property.getValue().getStringValue()), true, null);
        if (temperatureUnit == null) {
            temperatureUnit = ETemperatureUnit.CELCIUS;
        }

        return new Temperature(thermostatSetpointFunctionMode, temperature, temperatureUnit);
    }

    /**
     * The mode the setpoint function reports wins. Otherwise the first mode from getModes that has
     * a setpoint name is used. The result is null when the device has no setpoint function or
     * neither source yields a mode.
     */
    public EMode getCurrentSetpointMode(RiscoProtoBuffer.Device deviceProto) {
        RiscoProtoBuffer.Function thermostatSetpoint = Utils.getFunctionByName(deviceProto, EFunctionName.THERMOSTAT_SETPOINT);
        if (thermostatSetpoint != null) {
            FunctionSetPoint functionSetPoint = new FunctionSetPoint(thermostatSetpoint);
            EMode currentMode = functionSetPoint.getCurrentMode();
            if (currentMode == null) {
                List<EMode> modes = this.getModes(deviceProto);
                currentMode = modes == null ? null : StreamUtils.getInstance().filterFirst(modes, mode -> mode.getSetpointName() != null);
            }

            return currentMode;
        }

        return null;
    }

    public Temperature getTemperature(RiscoProtoBuffer.Device deviceProto) {
        RiscoProtoBuffer.Function thermostatSetpoint = Utils.getFunctionByName(deviceProto, EFunctionName.THERMOSTAT_SETPOINT);
        if (thermostatSetpoint == null) {
            return null;
        }

        // The mode is resolved first, and then the two-argument overload reads that mode's
        // temperature and unit.
        EMode thermostatSetpointFunctionMode = getCurrentSetpointMode(deviceProto);
        if (thermostatSetpointFunctionMode == null) {
            return null;
        }

        return getTemperature(deviceProto, thermostatSetpointFunctionMode);
    }

    /**
     * This uses the same mode fallback as getCurrentSetpointMode, but reads the unit through
     * FunctionSetPoint with no CELCIUS default. A resolved mode other than HEAT or COOL therefore
     * returns null.
     */
    public ETemperatureUnit getCurrentSetPointTemperatureUnit(RiscoProtoBuffer.Device deviceProto) {
        RiscoProtoBuffer.Function thermostatSetpoint = Utils.getFunctionByName(deviceProto, EFunctionName.THERMOSTAT_SETPOINT);
        if (thermostatSetpoint != null) {
            SetPointApi functionSetPoint = new FunctionSetPoint(thermostatSetpoint);
            EMode currentMode = functionSetPoint.getCurrentMode();
            if (currentMode == null) {
                List<EMode> modes = this.getModes(deviceProto);
                currentMode = modes == null ? null : StreamUtils.getInstance().filterFirst(modes, mode -> mode.getSetpointName() != null);
            }
            if (currentMode != null) {
                return functionSetPoint.getCurrentTemperatureUnit(currentMode);
            }
        }

        return null;
    }

    /**
     * The caller picks the mode here, and the unit comes from Utils rather than FunctionSetPoint.
     */
    public ETemperatureUnit getCurrentSetPointTemperatureUnit(RiscoProtoBuffer.Device deviceProto, EMode mode) {
        return Utils.getThermostatSetpointCurrentTemperatureUnit(deviceProto, mode);
    }

    /**
     * A multilevel sensor reading is preferred. Without one, the current setpoint temperature is
     * shown instead, and that can itself be null.
     */
    public Temperature getRoomTemperature(RiscoProtoBuffer.Device deviceProto) {
        Temperature sensorTemperature = Utils.getSensorMultilevelTemperature(deviceProto);
        return sensorTemperature == null ? getTemperature(deviceProto) : sensorTemperature;
    }

    /**
     * Builds, without sending, the Temperature a caller passes to setTemperature. A null mode
     * becomes the mode the function reports, then COOL, and this path does not consult getModes.
     * The unit is that mode's unit, or CELCIUS when unknown. Example: mode null, function reports
     * HEAT, no uid 50 gives Temperature(HEAT, temperature, CELCIUS). The result is null when the
     * device has no setpoint function.
     */
    public Temperature prepareSetTemperature(RiscoProtoBuffer.Device deviceProto, float temperature, EMode mode) {
        RiscoProtoBuffer.Function thermostatSetpoint = Utils.getFunctionByName(deviceProto, EFunctionName.THERMOSTAT_SETPOINT);
        if (thermostatSetpoint != null) {
            SetPointApi functionSetPoint = new FunctionSetPoint(thermostatSetpoint);
            if (mode == null) {
                mode = functionSetPoint.getCurrentMode();
                if (mode == null) {
                    // No mode available, so default to COOL
                    mode = EMode.COOL;
                }
            }
            ETemperatureUnit temperatureUnit = functionSetPoint.getCurrentTemperatureUnit(mode);
            if (temperatureUnit == null) {
                temperatureUnit = ETemperatureUnit.CELCIUS;
            }

            return new Temperature(mode, temperature, temperatureUnit);
        }

        return null;
    }

    public abstract void setTemperature(Activity activity, RiscoProtoBuffer.Device deviceProto, Temperature temperature, HAManager.OnPostRequestEvents listener);

    public Temperature getMinimumTemperature(RiscoProtoBuffer.Device deviceProto, EMode defaultMode) {
        // null is passed as the default temperature here, unlike the three-argument overload.
        return Utils.getThermostatSetpointMinimumTemperature(deviceProto, defaultMode, null);
    }

    public Temperature getMinimumTemperature(RiscoProtoBuffer.Device deviceProto, EMode defaultMode, Temperature defaultTemperature) {
        Temperature temperature = Utils.getThermostatSetpointMinimumTemperature(deviceProto, defaultMode, defaultTemperature);
        // If Utils still yields null, the caller's default is returned directly, so a non-null
        // default guarantees a non-null result.
        return temperature == null ? defaultTemperature : temperature;
    }

    public Temperature getMaximumTemperature(RiscoProtoBuffer.Device deviceProto, EMode defaultMode) {
        // null is passed as the default temperature, mirroring getMinimumTemperature.
        return Utils.getThermostatSetpointMaximumTemperature(deviceProto, defaultMode, null);
    }

    public Temperature getMaximumTemperature(RiscoProtoBuffer.Device deviceProto, EMode defaultMode, Temperature defaultTemperature) {
        Temperature temperature = Utils.getThermostatSetpointMaximumTemperature(deviceProto, defaultMode, defaultTemperature);
        // A null from Utils falls back to the caller's default, as in getMinimumTemperature.
        return temperature == null ? defaultTemperature : temperature;
    }
}
