/*
 * Maps protocol function-name strings to a fixed set of device capabilities, each holding a getter
 * string and a setter string, and groups the constants into category collections. Lookups compare
 * a raw name against both strings, so either the get form or the set form of a name finds its
 * constant.
 */
package com.fendavel.irisco.smarthome.v2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Enumeration representing function names
 */
public enum EFunctionName {

    BASIC("BASIC_SET"),
    BARRIER_OPERATOR("BARRIER_OPERATOR_SET"),
    BATTERY("BATTERY_GET"),
    DOOR_LOCK("DOOR_LOCK_OPERATION_GET", "DOOR_LOCK_OPERATION_SET"),
    ROLLER_SHUTTER("ROLLER_SHUTTER_SET"),
    SENSOR_MULTILEVEL("SENSOR_MULTILEVEL_GET"),
    SWITCH_BINARY("SWITCH_BINARY_SET"),
    SWITCH_MULTILEVEL("SWITCH_MULTILEVEL_SET"),
    SWITCH_COLOR("SWITCH_COLOR_SET"),
    THERMOSTAT_FAN_MODE("THERMOSTAT_FAN_MODE_SET"),
    THERMOSTAT_MODE("THERMOSTAT_MODE_SET"),
    THERMOSTAT_SETPOINT("THERMOSTAT_SETPOINT_SET"),
    WAKE_UP("WAKE_UP_INTERVAL_SET");


    /**
     * These collections come from Arrays.asList or singleton, so they cannot grow or shrink: add
     * or remove throws UnsupportedOperationException.
     */
    public static final Collection<EFunctionName> CLIMATE_CONTROL =
            Arrays.asList(
                    THERMOSTAT_SETPOINT,
                    THERMOSTAT_MODE,
                    THERMOSTAT_FAN_MODE);

    public static final Collection<EFunctionName> SHUTTERS = Collections.<EFunctionName>singleton(ROLLER_SHUTTER);
    public static final Collection<EFunctionName> LOCKS = Arrays.asList(DOOR_LOCK, BARRIER_OPERATOR);
    public static final Collection<EFunctionName> LIGHTS = Arrays.asList(SWITCH_BINARY, SWITCH_MULTILEVEL);

    private final String getter;
    private final String setter;

    /**
     * Scans the constants in declaration order and returns the first whose setter or getter equals
     * the name exactly, case included; a null name or no match gives null. For example,
     * "DOOR_LOCK_OPERATION_GET" returns DOOR_LOCK.
     */
    public static EFunctionName getByFunctionName(String functionName) {
        if (functionName != null) {
            for (EFunctionName value : values()) {
                if (value.setter.equals(functionName) || value.getter.equals(functionName)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same matching as getByFunctionName but only against the given constants; a null
     * name or an empty argument list gives false. For example, "ROLLER_SHUTTER_SET" is in
     * ROLLER_SHUTTER but not in SWITCH_BINARY.
     */
    public static boolean in(String functionName, EFunctionName...functions) {
        if (functionName != null) {
            for (EFunctionName func : functions) {
                if (func.setter.equals(functionName) || func.getter.equals(functionName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One string serves both roles, so BASIC has getter and setter both equal to "BASIC_SET".
     */
    EFunctionName(String bidirectional) {
        this(bidirectional, bidirectional);
    }

    EFunctionName(String getter, String setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public String getGetter() {
        return getter;
    }

    public String getSetter() {
        return setter;
    }

}
