/*
 * Reads thermostat setpoint state directly from a device's setpoint function by scanning its
 * property list for fixed uids: the active mode, and, for HEAT and COOL, the target temperature
 * and its unit. Each constructor narrows its argument to that property collection. The collection
 * is stored by reference and rescanned on every call, so nothing is cached. print and reset do
 * nothing because no state is kept here.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.impl;

import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api.SetPointApi;
import com.fendavel.irisco.smarthome.v2.utils.EMode;
import com.fendavel.irisco.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;

import java.util.Collection;

public class FunctionSetPoint implements SetPointApi {
    private final Collection<RiscoProtoBuffer.Property> properties;

    public FunctionSetPoint(Collection<RiscoProtoBuffer.Property> properties) {
        this.properties = properties;
    }

    public FunctionSetPoint(RiscoProtoBuffer.Function function) {
        this(function.getPropertyList());
    }

    public FunctionSetPoint(RiscoProtoBuffer.Device device) {
        this(Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT));
    }

    @Override
    public EMode getCurrentMode() {
        // The mode comes from the string value of the property with uid 23, converted to an EMode
        // by bySetpointName.
        return StreamUtils.getInstance().<RiscoProtoBuffer.Property, EMode>filterAndMapAndFindFirst(properties,
                property -> property.getUid() == 23,
                property -> EMode.bySetpointName(property.getValue().getStringValue()),
                true,
                null);
    }

    @Override
    public Float getCurrentTemperature(EMode mode) {
        final int uid;
        // Only HEAT and COOL map to a temperature uid (1 and 2). Any other mode returns null
        // without scanning, and a null mode throws NullPointerException from the switch.
        switch (mode) {
            case HEAT:
                uid = 1;
                break;
            case COOL:
                uid = 2;
                break;
            default:
                return null;
        }

        return StreamUtils.getInstance().filterAndMapAndFindFirst(properties,
                property -> property.getUid() == uid,
                property -> property.getValue().getFloatValue(),
                true,
                null);
    }

    @Override
    public ETemperatureUnit getCurrentTemperatureUnit(EMode mode) {
        final int uid;
        // The unit uids are 50 for HEAT and 33 for COOL, the same pairs that
        // ACAbstractRules.getTemperature reads.
        switch (mode) {
            case HEAT:
                uid = 50;
                break;
            case COOL:
                uid = 33;
                break;
            default:
                return null;
        }

        return StreamUtils.getInstance().filterAndMapAndFindFirst(properties,
                property -> property.getUid() == uid,
                property -> ETemperatureUnit.byName(property.getValue().getStringValue()),
                true,
                null);
    }

    /**
     * Empty, as there is no stored state to log or clear.
     */
    @Override
    public void print(String category, String name) {
    }

    @Override
    public void reset() {
    }
}
