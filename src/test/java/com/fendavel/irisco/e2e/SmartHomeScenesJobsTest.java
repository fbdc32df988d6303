/*
 * Exercises scenes of both generations from the app's start: listing them, running one by hand,
 * creating one with a device action, schedule and events, and editing then deleting one.
 * openScenes reaches the list, menu drives the current screen's options menu, and the other
 * helpers fill in the editor's sub-screens for device, schedule, events and partitions. Each
 * outcome is checked twice: in the gateway state through scenes, sceneTrigger and sceneRuns, and
 * on the list through sceneRow. As the assertions read the trigger type, running by hand carries
 * 1, a schedule 2 and events 4.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.homeautomation.rule.RuleFragment;
import com.fendavel.irisco.homeautomation.rule.RuleScheduleFragment;
import com.fendavel.irisco.homeautomation.rule.RulesListFragment;
import com.fendavel.irisco.smarthome.v2.ui.rules.ActionAddressFragment;
import com.fendavel.irisco.smarthome.v2.ui.rules.RuleFragmentV2;
import com.fendavel.irisco.smarthome.v2.ui.rules.RuleScheduleFragmentV2;
import com.fendavel.irisco.smarthome.v2.ui.rules.RulesListFragmentV2;
import com.fendavel.irisco.system.RGSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Scenes ("presets") of both generations, from the app's start: list, run, create, edit, delete. */
public class SmartHomeScenesJobsTest extends SmartHomeAppTest {

    // ---------------------------------------------------------------- helpers

    /** From the app's start to the scenes list (the groups screen's Presets button). */
    private void openScenes(boolean v2) {
        // The Presets button sits on the groups screen, so the groups must be open first; the wait
        // then checks the scenes fragment of the right generation and that its list exists.
        openSmartHome(v2);
        screen.click(R.id.globalGroupsButtonPresets);
        screen.waitFor("the scenes", () -> (v2 ? screen.visibleFragment(R.id.frame_container) instanceof RulesListFragmentV2
                : screen.visibleFragment(R.id.frame_container) instanceof RulesListFragment) && screen.view(R.id.expandableListPresets) != null);
    }

    /** Taps an item of the screen's options menu, which must be showing it. */
    private void menu(int id) {
        // The menu is built afresh on each call: the activity's own onCreatePanelMenu fills a
        // RoboMenu, so only items the current screen offers can be found. The chosen item goes
        // back through onMenuItemSelected as a real tap would, and idle lets the screen change it
        // starts run.
        Menu menu = new RoboMenu(screen.current());
        screen.current().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("no menu item " + id + ":\n" + screen.describe(), item);
        screen.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        screen.idle();
    }

    private View sceneRow(String name) {
        // find looks only at rows on screen, so a scene scrolled out of view counts as missing.
        View row = find(screen.view(R.id.expandableListPresets), R.id.checkedTextViewName, name);
        if (row == null) throw new AssertionError("no scene " + name + ":\n" + screen.describe());
        return row;
    }

    /** Expands a scene's row (unless it still is) and taps its Edit link. */
    private void editScene(String name) {
        ViewGroup list = screen.view(R.id.expandableListPresets);
        // An expanded scene's details, with its Edit link, sit in the list child right after the
        // scene's row.
        View below = list.getChildAt(list.indexOfChild(sceneRow(name)) + 1);
        // When that child is missing, as after the last row, or lacks the link, the scene is
        // collapsed, so a tap on its name expands it.
        if (below == null || below.findViewById(R.id.textViewEdit) == null) {
            screen.clickListItem(R.id.expandableListPresets, name);
            // The row is looked up again after the click, since expanding can rebuild the list's
            // children.
            below = list.getChildAt(list.indexOfChild(sceneRow(name)) + 1);
        }
        below.findViewById(R.id.textViewEdit).performClick();
        screen.idle();
    }

    private static int uidOf(Map<Integer, String> scenes, String name) {
        // Scans every entry and returns the first uid whose name matches, or -1 when none does.
        for (Map.Entry<Integer, String> e : scenes.entrySet()) if (e.getValue().equals(name)) return e.getKey();
        return -1;
    }

    private static void select(Spinner spinner, String name) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The spinners hold protobuf groups, devices or other items; groups and devices match
            // by name, anything else by toString.
            String n = item instanceof RiscoProtoBuffer.Group ? ((RiscoProtoBuffer.Group) item).getName()
                    : item instanceof RiscoProtoBuffer.Device ? ((RiscoProtoBuffer.Device) item).getName() : item.toString();
            if (n.equals(name)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + name + " to choose");
    }

    /** Ticks the rows of the event dialog showing these texts, and taps Done. */
    private void pickEvents(String... events) {
        // Each text must match a row on screen; clicking a check box toggles it, so a row already
        // ticked would be cleared.
        screen.waitFor("the events", () -> screen.view(R.id.listViewEvents) != null);
        ListView list = screen.view(R.id.listViewEvents);
        for (String e : events) {
            View row = find(list, R.id.textViewEvent, e);
            row.findViewById(R.id.checkBoxIsTriggered).performClick();
        }
        screen.click(R.id.buttonDone);
    }

    /** In the partitions dialog, taps the named rows and OK. */
    private void togglePartitions(String... names) {
        // The partitions dialog is taken as the latest AlertDialog; the wait covers its opening
        // after the caller's click.
        screen.waitFor("the partitions", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (String n : names) {
            // Child i stands for adapter position i only while the list shows from its top, as a
            // short unscrolled list does; each click toggles that partition.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (n.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(list.getChildAt(i), i, i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
    }

    /** Ticks the schedule's days and sets its time, then Save. */
    private void setSchedule(int hour, int minutes, int... days) {
        // days index the seven check boxes Day0 to Day6; the tests' schedules show 0 is Sunday, 5
        // Friday and 6 Saturday. Each click toggles its day, so a day already ticked would be
        // cleared.
        for (int d : days) ((CheckBox) screen.view(new int[]{R.id.checkBoxDay0RuleSchedule, R.id.checkBoxDay1RuleSchedule,
                R.id.checkBoxDay2RuleSchedule, R.id.checkBoxDay3RuleSchedule, R.id.checkBoxDay4RuleSchedule,
                R.id.checkBoxDay5RuleSchedule, R.id.checkBoxDay6RuleSchedule}[d])).performClick();
        TimePicker picker = screen.view(R.id.timePickerRuleSchedule);
        picker.setHour(hour);
        picker.setMinute(minutes);
        screen.click(R.id.buttonSaveRuleSchedule);
    }

    private static boolean contains(JSONArray a, int v) {
        // A null array, as optJSONArray gives for a missing key, contains nothing.
        for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) == v) return true;
        return false;
    }

    // ---------------------------------------------------------------- version 2

    @Test
    public void v2ListsScenesAndRunsOne() {
        openScenes(true);
        assertTrue(screen.shows("Good night"));
        assertTrue(screen.shows("Away"));
        TextView welcome = sceneRow("Welcome home").findViewById(R.id.textViewDescription);
        // Welcome home runs on disarming, so its row describes the trigger instead of a schedule.
        assertEquals(app.getString(R.string.trigger_by) + ": " + app.getString(R.string.disarm), welcome.getText().toString());
        // only scenes that run by hand have a run button
        assertEquals(View.INVISIBLE, sceneRow("Welcome home").findViewById(R.id.buttonOnOff).getVisibility());
        String night = ((TextView) sceneRow("Good night").findViewById(R.id.textViewDescription)).getText().toString();
        // Good night has a schedule: its row starts with the next-schedule label and ends with its
        // time.
        assertTrue(night, night.startsWith(app.getString(R.string.next_schedule)) && night.endsWith(" at 22:30"));

        sceneRow("Good night").findViewById(R.id.buttonOnOff).performClick();
        // Scene 1 is Good night; running it turns device 1, the living room light, off.
        screen.waitFor("the scene run", () -> state.sceneRuns(HOME).contains(1));
        assertEquals(0, intValue(1, "SWITCH_BINARY_SET"));
    }

    @Test
    public void v2CreatesASceneWithDeviceActionsScheduleEventsAndPartitions() {
        openScenes(true);
        // Add Preset opens an empty version 2 editor.
        menu(R.id.menuItemAddPreset);
        screen.waitFor("the new scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragmentV2);
        ((EditText) screen.view(R.id.editTextRuleName)).setText("Movie night");

        // a device action: the dimmer to 30%
        screen.click(R.id.textViewAddDevice);
        screen.waitFor("the device picker", () -> screen.visibleFragment(R.id.frame_container) instanceof ActionAddressFragment);
        // The group comes first, and idle lets the device spinner refill with that group's devices
        // before one is chosen.
        select(screen.view(R.id.shv2_group_spinner), "Living room");
        screen.idle();
        select(screen.view(R.id.shv2_device_spinner), "Dining room dimmer");
        // The wait covers the level bar appearing for the chosen dimmer.
        screen.waitFor("the level bar", () -> screen.view(R.id.riscoMultilevel).getVisibility() == View.VISIBLE);
        slide(screen.view(R.id.riscoMultilevel), 0.3f);
        // The level is read back from the widget, not worked out from 0.3, and it is what the
        // saved action and the run must hold.
        int level = ((com.fendavel.irisco.smarthome.v2.components.multilevel.RiscoMultilevel) screen.view(R.id.riscoMultilevel)).getProgress();
        menu(R.id.menuItemSave);
        // Saving the action returns to the editor, which now lists the dimmer.
        screen.waitFor("the scene again", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragmentV2
                && find(screen.view(R.id.listViewDevices), R.id.textViewDeviceName, "Dining room dimmer") != null);

        // a schedule: Friday and Saturday at 20:15
        screen.view(R.id.linearLayoutSchedule).performClick();
        screen.waitFor("the schedule", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleScheduleFragmentV2);
        // Days 5 and 6 give Fri and Sat, shown in version 2 with a space after the comma.
        setSchedule(20, 15, 5, 6);
        screen.waitFor("the scene with its schedule", () -> screen.view(R.id.textViewScheduleData) != null
                && ((TextView) screen.view(R.id.textViewScheduleData)).getText().toString().equals("Fri, Sat at 20:15"));

        // events: when armed, in the House only
        screen.view(R.id.linearLayoutEvent).performClick();
        pickEvents(app.getString(R.string.arm));
        assertEquals(app.getString(R.string.arm), ((TextView) screen.view(R.id.textViewsEventData)).getText().toString());
        // Partitions read as all until some are toggled.
        assertEquals(app.getString(R.string.all_partitions), ((TextView) screen.view(R.id.textViewsPartitionData)).getText().toString());
        screen.view(R.id.linearLayoutPartition).performClick();
        // Toggling Garage off leaves House as the only partition shown.
        togglePartitions("Garage");
        assertEquals("House", ((TextView) screen.view(R.id.textViewsPartitionData)).getText().toString());

        menu(R.id.menuItemSave);
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragmentV2
                && screen.shows("Movie night"));
        int uid = uidOf(state.scenes(HOME), "Movie night");
        // The gateway state gives the new scene a uid; the -1 from uidOf would mean it was never
        // saved.
        assertTrue(uid > 0);
        JSONObject trigger = state.sceneTrigger(HOME, uid);
        // All three bits: by hand, schedule and event, matching the editor's choices and the run
        // button used below.
        assertEquals(1 | 2 | 4, trigger.optInt("type"));
        assertTrue(contains(trigger.optJSONArray("cpEventIds"), 13));
        // With Garage toggled off, partition 1 stays in the trigger and partition 2 is left out.
        assertTrue(contains(trigger.optJSONArray("partitions"), 1));
        assertFalse(contains(trigger.optJSONArray("partitions"), 2));
        RiscoProtoBuffer.Rule saved = null;
        // The app's own copy of the rule must carry the widget's level in its first action's first
        // value.
        for (RiscoProtoBuffer.Rule r : RGSystem.getInstance().getHaManager().getRules()) if (r.getUid() == uid) saved = r;
        assertEquals(level, saved.getAction(0).getValues(0).getValue().getIntValue());

        // it runs by hand
        sceneRow("Movie night").findViewById(R.id.buttonOnOff).performClick();
        // Running the new scene must both log its uid and set device 2, the dimmer, to the saved
        // level.
        screen.waitFor("the new scene run", () -> state.sceneRuns(HOME).contains(uid)
                && intValue(2, "SWITCH_MULTILEVEL_SET") == level);
    }

    @Test
    public void v2EditsASceneThenDeletesIt() {
        openScenes(true);
        // editScene expands Good night if needed and taps its Edit link.
        editScene("Good night");
        screen.waitFor("the scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragmentV2
                && screen.view(R.id.editTextRuleName) != null);
        assertEquals("Good night", ((EditText) screen.view(R.id.editTextRuleName)).getText().toString());
        // The editor lists Good night's existing action on the front door lock.
        assertTrue(find(screen.view(R.id.listViewDevices), R.id.textViewDeviceName, "Front door lock") != null);
        // no longer by hand, but when disarmed
        screen.view(R.id.checkBoxManualTrigger).performClick();
        // Unticking manual and adding the disarm event leave the schedule and event bits, 2 | 4,
        // checked below.
        screen.view(R.id.linearLayoutEvent).performClick();
        pickEvents(app.getString(R.string.disarm));
        ((EditText) screen.view(R.id.editTextRuleName)).setText("Night");
        menu(R.id.menuItemSave);
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragmentV2
                && screen.shows("Night") && !screen.shows("Good night"));
        // Editing keeps uid 1 and renames that scene in place rather than adding a new one.
        assertEquals("Night", state.scenes(HOME).get(1));
        assertEquals(2 | 4, state.sceneTrigger(HOME, 1).optInt("type"));
        assertTrue(contains(state.sceneTrigger(HOME, 1).optJSONArray("cpEventIds"), 16));
        // With manual off, the run button is hidden again.
        assertEquals(View.INVISIBLE, sceneRow("Night").findViewById(R.id.buttonOnOff).getVisibility());

        editScene("Night");
        screen.waitFor("the scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragmentV2);
        // Delete asks first; only the positive button removes the scene from the gateway state.
        menu(R.id.menuItemDelete);
        screen.waitFor("the delete question", () -> screen.shows(app.getString(R.string.delete_rule_message)));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the scene gone", () -> !state.scenes(HOME).containsKey(1));
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragmentV2
                && !screen.shows("Night"));
    }

    // ---------------------------------------------------------------- version 1

    @Test
    public void v1ListsScenesAndRunsOne() {
        openScenes(false);
        assertTrue(screen.shows("Evening"));
        assertEquals(app.getString(R.string.trigger_by) + ": " + app.getString(R.string.arm),
                ((TextView) sceneRow("Leaving").findViewById(R.id.textViewDescription)).getText().toString());
        // Leaving runs on arming only, so it has no run button.
        assertEquals(View.INVISIBLE, sceneRow("Leaving").findViewById(R.id.buttonOnOff).getVisibility());
        sceneRow("Evening").findViewById(R.id.buttonOnOff).performClick();
        screen.waitFor("the scene run", () -> state.sceneRuns(BEACH).contains(1));
        // Evening sets Beach House device 2, the lounge dimmer, to 60; the zero delta makes the
        // float match exact.
        assertEquals(60f, property(BEACH, 2, "SWITCH_MULTILEVEL", 1).getValueFloat(), 0);
    }

    @Test
    public void v1CreatesASceneWithADeviceActionScheduleAndEvents() {
        openScenes(false);
        menu(R.id.menuItemAddPreset);
        screen.waitFor("the new scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragment);
        ((EditText) screen.view(R.id.editTextRuleName)).setText("Lock up");

        screen.click(R.id.textViewAddDevice);
        screen.waitFor("the device picker", () -> screen.visibleFragment(R.id.frame_container) instanceof com.fendavel.irisco.homeautomation.rule.DeviceFragment);
        // As in version 2, the group is chosen first so the device spinner holds that group's
        // devices.
        select(screen.view(R.id.spinnerGroups), "Outside");
        screen.idle();
        select(screen.view(R.id.spinnerDevices), "Front door lock");
        screen.waitFor("the switch", () -> screen.view(R.id.switchOnOff).getVisibility() == View.VISIBLE);
        // The switch sets the lock's action; the run below expects it to lock, storing 255.
        screen.view(R.id.switchOnOff).performClick();
        menu(R.id.menuItemSave);
        screen.waitFor("the scene again", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragment
                && screen.shows("Front door lock ("));

        screen.view(R.id.linearLayoutSchedule).performClick();
        screen.waitFor("the schedule", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleScheduleFragment);
        // Days 0 and 6 give Sun and Sat, shown in version 1 with no space after the comma.
        setSchedule(23, 0, 0, 6);
        screen.waitFor("the scene with its schedule", () -> screen.view(R.id.textViewScheduleData) != null
                && ((TextView) screen.view(R.id.textViewScheduleData)).getText().toString().equals("Sun,Sat at 23:00"));
        screen.view(R.id.linearLayoutEvent).performClick();
        pickEvents(app.getString(R.string.disarm));
        // the Beach House panel has no partitions to choose
        assertEquals(View.GONE, screen.view(R.id.linearLayoutPartition).getVisibility());

        menu(R.id.menuItemSave);
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragment
                && screen.shows("Lock up"));
        int uid = uidOf(state.scenes(BEACH), "Lock up");
        JSONObject trigger = state.sceneTrigger(BEACH, uid);
        // By hand, schedule and event, as in version 2.
        assertEquals(1 | 2 | 4, trigger.optInt("type"));
        assertTrue(contains(trigger.optJSONArray("cpEventIds"), 109));
        sceneRow("Lock up").findViewById(R.id.buttonOnOff).performClick();
        // The run must be logged and device 5, the front door lock, must hold 255, locked.
        screen.waitFor("the lock locked by the scene", () -> state.sceneRuns(BEACH).contains(uid)
                && property(BEACH, 5, "DOOR_LOCK_OPERATION_SET", 1).getValueFloat() == 255f);
    }

    @Test
    public void v1EditsASceneThenDeletesIt() {
        openScenes(false);
        editScene("Leaving");
        screen.waitFor("the scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragment
                && screen.view(R.id.editTextRuleName) != null);
        // Leaving starts with actions on the boiler and the front door lock.
        assertTrue(screen.shows("Boiler (") && screen.shows("Front door lock ("));
        // also by hand, and renamed
        screen.view(R.id.checkBoxManualTrigger).performClick();
        ((EditText) screen.view(R.id.editTextRuleName)).setText("Going out");
        menu(R.id.menuItemSave);
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragment
                && screen.shows("Going out"));
        // Leaving is scene 2 and keeps its uid when renamed.
        assertEquals("Going out", state.scenes(BEACH).get(2));
        // Adding manual to an event-only scene gives 1 | 4.
        assertEquals(1 | 4, state.sceneTrigger(BEACH, 2).optInt("type"));
        // Now run by hand, the scene shows its run button.
        assertEquals(View.VISIBLE, sceneRow("Going out").findViewById(R.id.buttonOnOff).getVisibility());

        editScene("Going out");
        screen.waitFor("the scene", () -> screen.visibleFragment(R.id.frame_container) instanceof RuleFragment);
        // As in version 2, delete asks first and the gateway state must then lose uid 2.
        menu(R.id.menuItemDelete);
        screen.waitFor("the delete question", () -> screen.shows(app.getString(R.string.delete_rule_message)));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the scene gone", () -> !state.scenes(BEACH).containsKey(2));
        screen.waitFor("the scenes list", () -> screen.visibleFragment(R.id.frame_container) instanceof RulesListFragment
                && !screen.shows("Going out"));
    }
}
