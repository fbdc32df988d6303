/*
 * Maps numeric device category codes 13 through 21 to named categories; byValue scans linearly and
 * returns null for any other code, such as 12 or 22.
 */
package com.fendavel.irisco.smarthome.v2;

public enum SmartHomeCategory {
    LIGHT(13),
    BLINDS(14),
    PLUG(15),
    SENSOR(16),
    DOOR(17),
    CLIMATE(18),
    WATER_HEATER(19),
    CONTROLS(20),
    OTHER(21);

    private int val;

    SmartHomeCategory(int val) {
        this.val = val;
    }

    public static SmartHomeCategory byValue(int value) {
        for (SmartHomeCategory smartHomeCategory: values()) {
            if (smartHomeCategory.getValue() == value) {
                return smartHomeCategory;
            }
        }

        return null;
    }

    public int getValue() {
        return val;
    }
}
