/*
 * Drives the version 1 thermostat of the Beach House and the version 2 air conditioner of the Home
 * site through their control screens, checking both the text on screen and the property values the
 * gateway state records. Each test reaches the control fragment the same way: openSmartHome, then
 * openGroup, then a click on the device row's button. The version 2 test also checks that
 * LocalStorage keeps the chosen setpoint, mode and fan speed, and that switching off and on again
 * brings back heating with the fan still high.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.main.ThermostatFragment;
import com.fendavel.irisco.smarthome.v2.ui.thermostat.AirConditionerFragment;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.utils.LocalStorage;

import org.junit.Test;

/** The thermostat (v1) and the air conditioner (v2), from the app's start. */
public class SmartHomeClimateJobsTest extends SmartHomeAppTest {

    /** A tap at the top of a circular slider: the middle of its arc. */
    private void tapTopOf(View arc) {
        // Both events carry the same point and start time, so the slider sees a tap rather than a
        // drag. An x at half the width and a y at a tenth of the height fall near the top centre
        // of the arc. The idle call lets the slider's listeners run before the caller reads the
        // new text.
        long t = SystemClock.uptimeMillis();
        float x = arc.getWidth() / 2f, y = arc.getHeight() * 0.1f;
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        screen.idle();
    }

    /**
     * The id must name a TextView on the current screen; the cast fails for any other kind of
     * view.
     */
    private String text(int id) {
        return ((TextView) screen.view(id)).getText().toString();
    }

    @Test
    public void v1ThermostatSetsTheSetpoint() {
        openSmartHome(false);
        openGroup("Ground floor");
        row("Thermostat").findViewById(R.id.buttonOnOff).performClick();
        screen.waitFor("the thermostat", () -> screen.visibleFragment(R.id.frame_container) instanceof ThermostatFragment);
        assertEquals("21°C", text(R.id.textViewTemperature));
        assertEquals("19.5°", text(R.id.textViewCurrentlyTemp));
        assertEquals("70.0%", text(R.id.textViewBattery));

        // the arc spans 14..30 °C: its middle is 22 °C
        tapTopOf(screen.view(R.id.seekArcThermostat));
        assertEquals("22°C", text(R.id.textViewTemperature));
        // Version 1 keeps the setpoint in valueFloat, so the float read of Beach House device 7
        // must reach exactly 22.
        screen.waitFor("the new setpoint", () -> property(BEACH, 7, "THERMOSTAT_SETPOINT", 1).getValueFloat() == 22f);
        // the thermostat sleeps: it takes the change when it wakes up, every 60 minutes
        screen.waitFor("the wake-up note", () -> screen.shows(app.getString(R.string.battery_device_set_confirmation_message_android, 60)));
    }

    private float acFloat(String function, int uid) {
        return property(HOME, 7, function, uid).getValue().getFloatValue();
    }

    private String acString(String function) {
        return property(HOME, 7, function, 1).getValue().getStringValue();
    }

    @Test
    public void v2AirConditionerSetpointModeFanAndPower() {
        openSmartHome(true);
        openGroup("Living room");
        row("Living room AC").findViewById(R.id.sh2_primary_button).performClick();
        screen.waitFor("the air conditioner", () -> screen.visibleFragment(R.id.frame_container) instanceof AirConditionerFragment);
        assertEquals("23.5 °C", text(R.id.ac_current_temerature));
        assertEquals("24.0 °C", text(R.id.textViewTemperature));
        LocalStorage storage = LocalStorage.getLocalStorage();

        // setpoint: cooling spans 16..30 °C, the middle of the arc is 23 °C
        tapTopOf(screen.view(R.id.seekArcAcTemperature2));
        // Version 2 keeps the setpoint in the value's float, read here from the property with uid
        // 2 of device 7 rather than the uid 1 that acString uses.
        screen.waitFor("the cooling setpoint", () -> acFloat("THERMOSTAT_SETPOINT_SET", 2) == 23f);
        assertEquals("23.0 °C", text(R.id.textViewTemperature));
        // The -1 default keeps the wait from passing before anything is stored under the key for
        // the COOL mode.
        screen.waitFor("the setpoint kept", () -> storage.getFloat("device.7.thermostat.setpoint.mode.COOL.temperature", -1) == 23f);

        // mode
        screen.click(R.id.buttonAcMode);
        // The row text is built the way the dialog labels its modes, translated and then
        // capitalized, so the click finds the HEAT row.
        screen.clickListItem(R.id.list, Utils.capitalize(Utils.translate(app, "HEAT")));
        screen.waitFor("heating", () -> "HEAT".equals(acString("THERMOSTAT_MODE_SET")));
        screen.waitFor("the mode kept", () -> "HEAT".equals(storage.getString("device.7.thermostat.mode.currentMode", null)));

        // fan speed
        screen.click(R.id.buttonAcFan);
        screen.clickListItem(R.id.list, Utils.capitalize(Utils.translate(app, "HIGH")));
        screen.waitFor("the fan high", () -> "HIGH".equals(acString("THERMOSTAT_FAN_MODE_SET")));
        screen.waitFor("the fan kept", () -> "HIGH".equals(storage.getString("device.7.thermostat.fanmode.currentMode", null)));

        // off, and on again with the last mode and fan speed
        screen.click(R.id.buttonAcButtonOnOff);
        screen.waitFor("the AC off", () -> "OFF".equals(acString("THERMOSTAT_MODE_SET")));
        screen.waitFor("off shown", () -> text(R.id.deviceOnOffState).equals(app.getString(R.string.off)));
        screen.click(R.id.buttonAcButtonOnOff);
        // Coming back on must restore the last mode, HEAT, rather than a default, and the fan
        // speed must still be HIGH.
        screen.waitFor("the AC on in heating", () -> "HEAT".equals(acString("THERMOSTAT_MODE_SET")));
        assertEquals("HIGH", acString("THERMOSTAT_FAN_MODE_SET"));
        screen.waitFor("on shown", () -> text(R.id.deviceOnOffState).equals(app.getString(R.string.on)));
    }
}
