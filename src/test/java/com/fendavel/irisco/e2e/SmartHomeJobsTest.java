/*
 * Exercises the device rows of both smart-home generations from the app's start: version 2 on the
 * Home site, version 1 on the Beach House. Each test opens a group through openSmartHome and
 * openGroup, acts on a row's button or level bar, waits until the gateway state holds the new
 * value and then until the row text follows. Version 2 values are read as integers or strings
 * through intValue and stringValue, version 1 values as floats through floatValue. One test
 * changes the gateway state directly and waits for the app's poller to pick the change up.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;

import org.junit.Test;

/** Smart-home devices of both generations, from the app's start: groups, device rows and their controls. */
public class SmartHomeJobsTest extends SmartHomeAppTest {

    // ---------------------------------------------------------------- version 2

    @Test
    public void v2LoadsGroupsAndBrowsesAGroupsDevices() {
        openSmartHome(true);
        // The default group's name comes from the app's resources, so it is looked up rather than
        // written out.
        for (String g : new String[]{"Living room", "Bedroom", "Entrance", app.getString(R.string.default_group_name)})
            assertTrue(g, screen.shows(g));
        assertEquals(3, RGSystem.getInstance().getHaManager().getRules().size());
        openGroup("Living room");
        // row throws when a name is missing, so calling it for each name asserts that every one of
        // these devices has a row.
        for (String d : new String[]{"Living room light", "Dining room dimmer", "Living room AC", "Hall sensor"})
            row(d);
        assertTrue(screen.shows(app.getString(R.string.lights)));
        assertEquals("On", rowState("Living room light"));
    }

    @Test
    public void v2SwitchAndBasicDevicesTurnOnAndOff() {
        openSmartHome(true);
        openGroup("Living room");
        row("Living room light").findViewById(R.id.sh2_primary_button).performClick();
        // A tap on a light that is on switches it off, so SWITCH_BINARY_SET of device 1 must drop
        // to 0 before the row text is checked.
        screen.waitFor("the light off", () -> intValue(1, "SWITCH_BINARY_SET") == 0);
        waitForRow("Living room light", "Off");
        // The button's selected state follows the on state, so it must be cleared once the light
        // is off.
        assertFalse(row("Living room light").findViewById(R.id.sh2_primary_button).isSelected());

        backToGroups();
        openGroup(app.getString(R.string.default_group_name));
        assertEquals("Off", rowState("Water heater"));
        row("Water heater").findViewById(R.id.sh2_primary_button).performClick();
        // The water heater is a basic device: on is stored as 100 under BASIC_SET.
        screen.waitFor("the water heater on", () -> intValue(6, "BASIC_SET") == 100);
        waitForRow("Water heater", "On");
    }

    @Test
    public void v2DimmerAndRollerShutterTakeTheirLevels() {
        openSmartHome(true);
        openGroup("Living room");
        View bar = row("Dining room dimmer").findViewById(R.id.sh2_multilevel_seekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        slide(bar, 0.75f);
        // The drop at three quarters of the bar's width is expected to give 74, not 75; the
        // fraction and the expected level go together, so changing one means changing both.
        screen.waitFor("the dimmer at 74", () -> intValue(2, "SWITCH_MULTILEVEL_SET") == 74);
        waitForRow("Dining room dimmer", "Dimmer: 74%");

        backToGroups();
        openGroup("Bedroom");
        assertEquals(app.getString(R.string.fully_opened), rowState("Bedroom shutter"));
        // The shutter starts fully opened, so its primary button closes it and ROLLER_SHUTTER_SET
        // goes to 0.
        row("Bedroom shutter").findViewById(R.id.sh2_primary_button).performClick();
        screen.waitFor("the shutter closed", () -> intValue(3, "ROLLER_SHUTTER_SET") == 0);
        waitForRow("Bedroom shutter", app.getString(R.string.fully_closed));
        // Half the bar's width gives exactly 50, which the row shows as 50% opened.
        slide(row("Bedroom shutter").findViewById(R.id.sh2_multilevel_seekbar), 0.5f);
        screen.waitFor("the shutter half open", () -> intValue(3, "ROLLER_SHUTTER_SET") == 50);
        waitForRow("Bedroom shutter", "50% opened");
    }

    @Test
    public void v2DoorLockAndGarageDoorOpen() {
        openSmartHome(true);
        openGroup("Entrance");
        assertTrue(rowState("Front door lock").contains("Locked"));
        row("Front door lock").findViewById(R.id.sh2_primary_button).performClick();
        // Unlocking is stored as a string value, not a number, under DOOR_LOCK_OPERATION_SET.
        screen.waitFor("the door unlocked", () -> "DOOR_UNSECURED".equals(stringValue(4, "DOOR_LOCK_OPERATION_SET")));
        waitForRow("Front door lock", "Unlocked");

        assertEquals(app.getString(R.string.closed), rowState("Garage door"));
        row("Garage door").findViewById(R.id.sh2_primary_button).performClick();
        screen.waitFor("the garage open", () -> "OPEN".equals(stringValue(5, "BARRIER_OPERATOR_SET")));
        waitForRow("Garage door", app.getString(R.string.garage_door_open));
    }

    @Test
    public void v2UnavailableDeviceShowsItsMessage() {
        openSmartHome(true);
        openGroup("Entrance");
        assertEquals(app.getString(R.string.device_not_alive), rowState("Patio light"));
        // The patio light is not alive: a tap only brings up the unavailable message, and its
        // switch value stays 0.
        row("Patio light").findViewById(R.id.sh2_primary_button).performClick();
        screen.waitFor("the unavailable message", () -> screen.shows(app.getString(R.string.device_unavailable_message)));
        assertEquals(0, intValue(9, "SWITCH_BINARY_SET"));
    }

    @Test
    public void v2SleepingDeviceAsksToConfirmTheWakeUp() {
        openSmartHome(true);
        openGroup("Bedroom");
        assertTrue(rowState("Radiator valve").contains("Off"));
        row("Radiator valve").findViewById(R.id.sh2_primary_button).performClick();
        String message = app.getString(R.string.shv2_wakeup_message, 4);
        screen.waitFor("the wake-up message", () -> screen.shows(message));
        // The new value, 100, is already in the gateway state while the wake-up message is still
        // showing; confirming it lets the row show On.
        assertEquals(100, intValue(10, "SWITCH_BINARY_SET"));
        screen.click(R.id.alertPositiveButton);
        waitForRow("Radiator valve", "On");
    }

    @Test
    public void v2PollerShowsAChangeMadeAtTheDevice() {
        openSmartHome(true);
        openGroup("Living room");
        assertEquals("On", rowState("Living room light"));
        // These calls change the gateway state behind the app's back, as a change made at the
        // device itself would.
        state.setDeviceValue(HOME, 1, "SWITCH_BINARY_SET", 0);
        state.setDeviceValue(HOME, 2, "SWITCH_MULTILEVEL_SET", 10);
        // waitLong rather than waitFor, since the poller can take 15 seconds before its next pass.
        waitLong("the light off on the screen", () -> rowState("Living room light").equals("Off"));
        waitForRow("Dining room dimmer", "Dimmer: 10%");
    }

    @Test
    public void sensorsAndBatteriesShowOnTheRows() {
        openSmartHome(true);
        openGroup("Living room");
        View sensor = row("Hall sensor");
        // On a sensor row the state line shows the battery; the readings sit in a separate text
        // view.
        assertEquals("Battery: 65%", rowState("Hall sensor"));
        String readings = ((TextView) sensor.findViewById(R.id.sh2_sensor_text)).getText().toString();
        // the scales come from raw/sml: sml_256 is °C, sml_1281 g/m³
        assertTrue(readings, readings.contains("Temperature: 21.0 °C"));
        assertTrue(readings, readings.contains("Relative Humidity: 45.0 g/m³"));
        sensor.findViewById(R.id.sensors_expander).performClick();
        // The expander folds the readings away, leaving their view GONE.
        assertEquals(View.GONE, sensor.findViewById(R.id.sh2_sensor_text).getVisibility());
        assertTrue(((TextView) row("Living room AC").findViewById(R.id.sh2_sensor_text)).getText().toString().contains("Temperature: 23.5 °C"));
        backToGroups();
        openGroup("Entrance");
        // On the lock's row the battery is only part of the state line, hence contains rather than
        // equals.
        assertTrue(rowState("Front door lock"), rowState("Front door lock").contains("Battery: 80%"));
    }

    // ---------------------------------------------------------------- version 1

    @Test
    public void v1LoadsGroupsAndBrowsesAGroupsDevices() {
        openSmartHome(false);
        for (String g : new String[]{"Ground floor", "Outside", app.getString(R.string.default_group_name)})
            assertTrue(g, screen.shows(g));
        // The Beach House has 2 scenes, against the Home site's 3.
        assertEquals(2, RGSystem.getInstance().getHaManager().getRules().size());
        openGroup("Ground floor");
        assertEquals("On", rowState("Porch light"));
        // A version 1 dimmer row joins the on state and the level in one line.
        assertEquals("On, Dimmer 40%", rowState("Lounge dimmer"));
        assertEquals(app.getString(R.string.fully_opened), rowState("Lounge shutter"));
        assertEquals("21.0°C", rowState("Thermostat"));
        backToGroups();
        openGroup("Outside");
        assertEquals("Locked (Battery:75%)", rowState("Front door lock"));
    }

    /**
     * Version 1 keeps a property's value in valueFloat; this reads the uid 1 property of a Beach
     * House device.
     */
    float floatValue(int device, String function) {
        return property(BEACH, device, function, 1).getValueFloat();
    }

    @Test
    public void v1SwitchDimmerShutterAndBoiler() {
        openSmartHome(false);
        openGroup("Ground floor");
        row("Porch light").findViewById(R.id.buttonViewLamp).performClick();
        // Version 1 stores off as 0 and on as 255, as the boiler below shows.
        screen.waitFor("the porch light off", () -> floatValue(1, "SWITCH_BINARY") == 0);
        waitForRow("Porch light", "Off");

        android.widget.SeekBar dimmer = row("Lounge dimmer").findViewById(R.id.seekBarStrength);
        slide(dimmer, 0.7f);
        // The level is read back from the SeekBar, since the bar's own range decides what 0.7 of
        // its width becomes; it must exceed the starting 40 for the change to be visible.
        int level = dimmer.getProgress();
        assertTrue("level " + level, level > 40);
        screen.waitFor("the dimmer level", () -> floatValue(2, "SWITCH_MULTILEVEL") == level);
        waitForRow("Lounge dimmer", "On, Dimmer " + level + "%");

        row("Lounge shutter").findViewById(R.id.buttonViewLamp).performClick();
        screen.waitFor("the shutter closed", () -> floatValue(3, "SWITCH_MULTILEVEL") == 0);
        waitForRow("Lounge shutter", app.getString(R.string.fully_closed));

        backToGroups();
        openGroup(app.getString(R.string.default_group_name));
        assertEquals("Off", rowState("Boiler"));
        row("Boiler").findViewById(R.id.buttonViewLamp).performClick();
        screen.waitFor("the boiler on", () -> floatValue(4, "SWITCH_BINARY") == 255);
        waitForRow("Boiler", "On");
    }

    @Test
    public void v1DoorLockGarageDoorAndAnUnavailableDevice() {
        openSmartHome(false);
        openGroup("Outside");
        row("Front door lock").findViewById(R.id.buttonViewLamp).performClick();
        // Unlocking a version 1 lock stores 0, and opening the garage door stores 255.
        screen.waitFor("the door unlocked", () -> floatValue(5, "DOOR_LOCK_OPERATION_SET") == 0);
        waitForRow("Front door lock", "Unlocked");

        assertEquals(app.getString(R.string.closed), rowState("Garage door"));
        row("Garage door").findViewById(R.id.buttonViewLamp).performClick();
        screen.waitFor("the garage open", () -> floatValue(6, "BARRIER_OPERATOR_SET") == 255);
        waitForRow("Garage door", app.getString(R.string.open));

        assertEquals(app.getString(R.string.device_not_alive), rowState("Terrace light"));
        // The terrace light is not alive, so the tap only brings up the unavailable message.
        row("Terrace light").findViewById(R.id.buttonViewLamp).performClick();
        screen.waitFor("the unavailable message", () -> screen.shows(app.getString(R.string.device_unavailable_message)));
    }
}
