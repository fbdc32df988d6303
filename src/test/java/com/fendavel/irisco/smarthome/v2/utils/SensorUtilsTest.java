package com.fendavel.irisco.smarthome.v2.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A multilevel sensor's reading is indexed by its type and its scale together. */
public class SensorUtilsTest {

    @Test
    public void eachScaleOfASensorTypeHasItsOwnIndex() {
        assertEquals(0x0001, SensorUtils.getSensorIndex(EMultilevelSensorType.TEMPERATURE, (byte) 0));
        assertEquals(0x0201, SensorUtils.getSensorIndex(EMultilevelSensorType.TEMPERATURE, (byte) 2));
    }
}
