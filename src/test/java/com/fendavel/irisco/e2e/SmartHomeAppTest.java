package com.fendavel.irisco.e2e;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.homeautomation.main.DevicesListFragment;
import com.fendavel.irisco.homeautomation.main.DevicesListV2Fragment;
import com.fendavel.irisco.homeautomation.main.GroupsListFragment;
import com.fendavel.irisco.smarthome.v2.GroupsListFragmentV2;
import com.fendavel.irisco.system.RGSystem;

import org.robolectric.annotation.Config;

import cloudstandin.CloudState;

/**
 * What the smart-home job tests share: the way from the app's start to the smart-home screens of
 * the Home site (version 2) or the Beach House (version 1), the device rows, and the gateway's
 * state. A tall screen keeps every row of a group on it.
 */
@Config(qualifiers = "w411dp-h1400dp")
public abstract class SmartHomeAppTest extends AppTest {

    static final int HOME = CloudState.HOME, BEACH = CloudState.BEACH_HOUSE;

    /** From the app's start to the smart-home groups of the Home site (v2) or the Beach House (v1). */
    void openSmartHome(boolean v2) {
        if (v2) {
            openHomeSite();
        } else {
            logInToSites();
            screen.clickListItem(R.id.listViewSitesFragment, "Beach House");
            screen.waitFor("the security screen", () -> screen.isOn(MainScreen.class)
                    && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment);
        }
        // the devices, groups and scenes load in the background after the site's login
        screen.waitFor("the smart home data", () -> {
            com.fendavel.irisco.smarthome.base.HAManager m = RGSystem.getInstance().getHaManager();
            return m.getGroups() != null && m.getRules() != null && (!v2 || m.getLiveDevices().getValue() != null);
        });
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.home_automation).toUpperCase());
        screen.waitFor("the groups", () -> (v2 ? screen.visibleFragment(R.id.frame_container) instanceof GroupsListFragmentV2
                : screen.visibleFragment(R.id.frame_container) instanceof GroupsListFragment) && screen.view(R.id.listViewAreas) != null);
    }

    /** Taps a group's row and waits for its devices. */
    void openGroup(String name) {
        ViewGroup list = screen.view(R.id.listViewAreas);
        View row = find(list, R.id.textViewGroupName, name);
        if (row == null) throw new AssertionError("no group " + name + ":\n" + screen.describe());
        row.findViewById(R.id.relativeLayoutGroup).performClick();
        screen.waitFor("the devices of " + name, () -> (screen.visibleFragment(R.id.frame_container) instanceof DevicesListV2Fragment
                || screen.visibleFragment(R.id.frame_container) instanceof DevicesListFragment) && screen.current().getTitle().toString().equals(name));
    }

    /** Back from a group's devices to the groups. */
    void backToGroups() {
        screen.current().onBackPressed();
        screen.waitFor("the groups", () -> screen.view(R.id.listViewAreas) != null);
    }

    /** The on-screen child of a list whose text view (id) shows the text, or null. */
    static View find(ViewGroup list, int id, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View t = child.findViewById(id);
            if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) return child;
        }
        return null;
    }

    /** A device row of the open group (v2 rows name the device in sh2_device_name_text, v1 rows in textViewName). */
    View row(String device) {
        ViewGroup list = screen.view(R.id.expandableListViewDeviceGroupElements);
        View row = find(list, R.id.sh2_device_name_text, device);
        if (row == null) row = find(list, R.id.textViewName, device);
        if (row == null) throw new AssertionError("no row " + device + ":\n" + screen.describe());
        return row;
    }

    /** The second line of a device row: its state. */
    String rowState(String device) {
        View row = row(device);
        TextView t = row.findViewById(R.id.sh2_device_description_text);
        if (t == null) t = row.findViewById(R.id.textViewDescription);
        return t.getText().toString();
    }

    void waitForRow(String device, String state) {
        screen.waitFor(device + " showing " + state, () -> rowState(device).contains(state));
    }

    /** Drags a level bar to a fraction of its width and lets go. */
    void slide(View bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        screen.idle();
    }

    /** A property of a device's function as the gateway keeps it (version 2: its value; version 1: its valueFloat). */
    RiscoProtoBuffer.Property property(int site, int device, String function, int uid) {
        for (RiscoProtoBuffer.Function f : state.device(site, device).getFunctionList())
            if (f.getName().equals(function))
                for (RiscoProtoBuffer.Property p : f.getPropertyList())
                    if (p.getUid() == uid) return p;
        return null;
    }

    /** Like Screen.waitFor, for things that take longer than its 20 seconds (the v2 poller waits 15 s between passes). */
    void waitLong(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ":\n" + screen.describe());
            screen.idle();
            SystemClock.sleep(15);
        }
    }

    int intValue(int device, String function) {
        return property(HOME, device, function, 1).getValue().getIntValue();
    }

    String stringValue(int device, String function) {
        return property(HOME, device, function, 1).getValue().getStringValue();
    }
}
