/*
 * Drives the security features end to end: arming and disarming, groups, not-ready arming with
 * bypass, detectors, outputs and door locks. Each test first shapes the cloud-side `state` (open
 * zones, exit delays, PINs), then opens a site and acts through SecurityJobsBase. It then waits
 * until both `state` and the visible rows agree. In the waits, `armedState` goes to 3 with the
 * "armed" labels and back to 1 with "disarmed" for the Home partitions, and 2 goes with partial
 * arming. `zoneStatus` 2 goes with bypassed and 0 with ready.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.fragments.SecurityGroupsFragment;
import com.fendavel.irisco.fragments.SecurityScreenFragment;

import org.junit.Test;

import cloudstandin.CloudState;

/**
 * The security screens' jobs from the app's start: arm and disarm, groups, arming while not
 * ready, detectors, outputs and door locks.
 */
public class SecurityJobsTest extends SecurityJobsBase {

    @Test
    public void fullArmAndDisarmBothPartitionsAskTheSitePinAndShowTheExitDelay() {
        // Zone 5 is closed so the Home partitions are ready, and the 30-second exit delay keeps
        // the countdown showing while the wait checks it.
        state.setZoneOpen(HOME, 5, false);
        state.setExitDelay(HOME, 30);
        openHomeSite();
        // the PIN entered at the site login holds for a while; after a restart the site asks again
        restartProcess();
        // The app is launched again in the new process, and the wait shows it returning straight
        // to the security screen.
        screen.launch(app);
        screen.waitFor("the security screen after the restart", () -> screen.isOn(MainScreen.class)
                && row("House").contains(app.getString(R.string.disarmed)));

        screen.click(R.id.imageArmed);
        // A wrong PIN first: the PIN field must carry the wrong-PIN error, and partition 1 must
        // stay as it was, before the right PIN is tried.
        enterPin("9999");
        screen.waitFor("the wrong PIN mark", () -> app.getString(R.string.wrong_pin).equals(String.valueOf(
                ((TextView) screen.view(R.id.textViewErrorDialogPinCode)).getError())));
        assertEquals(1, state.armedState(HOME, 1));
        enterPin(CloudState.PIN);
        screen.waitFor("both partitions armed, counting down", () -> state.armedState(HOME, 1) == 3 && state.armedState(HOME, 2) == 3
                && row("House").contains(app.getString(R.string.armed)) && row("Garage").contains(app.getString(R.string.armed))
                && exitDelayShown("House") && exitDelayShown("Garage"));

        // No PIN is entered for the disarm, and the wait still requires both partitions and rows
        // to turn disarmed.
        screen.click(R.id.imageDisarmed);
        screen.waitFor("both partitions disarmed", () -> state.armedState(HOME, 1) == 1 && state.armedState(HOME, 2) == 1
                && row("House").contains(app.getString(R.string.disarmed)) && row("Garage").contains(app.getString(R.string.disarmed))
                && !exitDelayShown("House"));
    }

    @Test
    public void partialArmLeavesTheOpenInteriorZoneOut() {
        // Only interior zone 2 is left open, and a partial arm must still reach both partitions.
        state.setZoneOpen(HOME, 5, false);
        state.setZoneOpen(HOME, 2, true);
        openHomeSite();
        screen.click(R.id.imagePartial);
        screen.waitFor("both partitions partially armed", () -> state.armedState(HOME, 1) == 2 && state.armedState(HOME, 2) == 2
                && row("House").contains(app.getString(R.string.partial_armed)) && row("Garage").contains(app.getString(R.string.partial_armed)));
    }

    @Test
    public void perimeterArmAsksTheSitePinAsTheOtherArmingsDo() {
        // Giving the Beach House a PIN makes opening it ask for one, unlike openBeachHouse.
        state.setPin(BEACH, CloudState.PIN);
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Beach House");
        enterPin(CloudState.PIN);
        screen.waitFor("the security screen", () -> screen.view(R.id.buttonPerimeterEL) != null);
        // After the restart, the perimeter arm itself must ask for the PIN again.
        restartProcess();
        screen.launch(app);
        screen.waitFor("the security screen after the restart", () -> screen.view(R.id.buttonPerimeterEL) != null);
        screen.click(R.id.buttonPerimeterEL);
        enterPin(CloudState.PIN);
        // This site's panel is read through partition 0, which goes to 4 for a perimeter arm.
        screen.waitFor("perimeter armed", () -> state.armedState(BEACH, 0) == 4 && screen.shows(app.getString(R.string.perimeter_armed)));
    }

    @Test
    public void perimeterArmOfAPanelWithoutPartitionsDisarmsAndFullArmCountsDown() {
        // The site opens without a PIN here, and the disarm and arm buttons must be enabled before
        // each is used.
        openBeachHouse();
        screen.click(R.id.buttonPerimeterEL);
        screen.waitFor("perimeter armed", () -> state.armedState(BEACH, 0) == 4
                && screen.shows(app.getString(R.string.perimeter_armed)) && screen.view(R.id.buttonDisarmEL).isEnabled());
        screen.click(R.id.buttonDisarmEL);
        screen.waitFor("disarmed", () -> state.armedState(BEACH, 0) == 0 && screen.shows(app.getString(R.string.disarmed))
                && screen.view(R.id.buttonArmEL).isEnabled());
        // The exit delay is set only before the full arm, so the earlier perimeter arm and disarm
        // run without it.
        state.setExitDelay(BEACH, 20);
        screen.click(R.id.buttonArmEL);
        // The regex accepts 0 to 20, the countdown from its starting 20 down through values such
        // as 17. It rejects 21 and anything past the delay.
        screen.waitFor("armed with the exit-delay countdown", () -> state.armedState(BEACH, 0) == 1
                && screen.shows(app.getString(R.string.armed))
                && screen.view(R.id.textViewExitDelaySecurityScreenEl).getVisibility() == View.VISIBLE
                && ((TextView) screen.view(R.id.textViewExitDelaySecurityScreenEl)).getText().toString().matches("1?[0-9]|20"));
    }

    @Test
    public void aPartitionsGroupsAndTheGlobalGroupsArmAndDisarmOnlyExplains() {
        state.setZoneOpen(HOME, 5, false);
        openHomeSite();
        // Tapping a partition's element opens its groups, titled with the partition's name.
        element("House").performClick();
        screen.waitFor("the House groups", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityGroupsFragment
                && row("A").contains(app.getString(R.string.disarmed)) && row("B").contains(app.getString(R.string.disarmed)));
        assertEquals("House", screen.current().getTitle().toString());
        // The groups screen must survive the activity being recreated, as on a rotation.
        screen.recreate();
        screen.waitFor("the House groups after a rotation", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityGroupsFragment
                && !row("A").isEmpty());

        // Arming from the House groups arms partition 1 only, and the Garage stays as it was.
        screen.click(R.id.imageArmed);
        screen.waitFor("the House groups armed", () -> state.armedState(HOME, 1) == 3
                && row("A").contains(app.getString(R.string.armed)) && row("B").contains(app.getString(R.string.armed)));
        assertEquals(1, state.armedState(HOME, 2));

        // Disarming here only shows a note, and the House stays armed until the dialog is closed.
        screen.click(R.id.imageDisarmed);
        screen.waitFor("the disarm note", () -> screen.shows(app.getString(R.string.disarm_groups_message)));
        assertEquals(3, state.armedState(HOME, 1));
        screen.click(R.id.alertPositiveButton);

        pressBack();
        screen.waitFor("the security screen again", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && row("House").contains(app.getString(R.string.armed)));
        // The global groups list every group, and arming there also arms the Garage's groups C and
        // D.
        screen.click(R.id.globalGroupsButton);
        screen.waitFor("the global groups", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityGroupsFragment
                && row("A").contains(app.getString(R.string.armed)) && row("C").contains(app.getString(R.string.disarmed))
                && row("D").contains(app.getString(R.string.disarmed)));
        screen.click(R.id.imageArmed);
        screen.waitFor("every group armed", () -> state.armedState(HOME, 2) == 3
                && row("C").contains(app.getString(R.string.armed)) && row("D").contains(app.getString(R.string.armed)));
    }

    @Test
    public void aPartitionsSingleOpenDetectorIsBypassedThenItsGroupsArm() {
        // Zone 5 is left open here, as it is by default, so the Garage starts not ready.
        openHomeSite();
        assertTrue(row("Garage").contains(app.getString(R.string.not_ready)));
        element("Garage").performClick();
        screen.waitFor("the Garage groups", () -> row("C").contains(app.getString(R.string.not_ready)));
        screen.click(R.id.imageArmed);
        // With a single open detector, the arm offers to bypass that detector by its name.
        screen.waitFor("the not-ready dialog", () -> screen.shows(app.getString(R.string.bypass_message_on_arm, "Garage door")));
        screen.click(R.id.alertPositiveButton);
        // Accepting bypasses zone 5 and arms the Garage alone, while the House stays as it was.
        screen.waitFor("the Garage armed with its door bypassed", () -> state.zoneStatus(HOME, 5) == 2 && state.armedState(HOME, 2) == 3
                && row("C").contains(app.getString(R.string.armed)) && row("D").contains(app.getString(R.string.armed)));
        assertEquals(1, state.armedState(HOME, 1));
    }

    @Test
    public void severalOpenDetectorsOfferMoreInfoAndTheDetectorsScreen() {
        // Zone 1 is opened as well, so two detectors block the arm and the dialog speaks of
        // several open zones.
        state.setZoneOpen(HOME, 1, true);
        openHomeSite();
        screen.click(R.id.globalGroupsButton);
        screen.waitFor("the global groups", () -> row("A").contains(app.getString(R.string.not_ready)));
        screen.click(R.id.imageArmed);
        screen.waitFor("the not-ready dialog", () -> screen.shows(app.getString(R.string.multiple_zones_open_message)));
        // "More info" arms nothing and explains that the groups are not ready.
        screen.click(R.id.more_info_text_view);
        screen.waitFor("the groups not armed", () -> screen.shows(app.getString(R.string.system_groups_not_ready)));
        assertEquals(1, state.armedState(HOME, 1));
        assertEquals(1, state.armedState(HOME, 2));
        screen.click(R.id.buttonOkDialogSystemReady);

        screen.click(R.id.imageArmed);
        screen.waitFor("the not-ready dialog again", () -> screen.shows(app.getString(R.string.multiple_zones_open_message)));
        // On the second try the positive button leads to the detectors screen, which lists both
        // open detectors.
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the detectors screen", () -> screen.visibleFragment(R.id.frame_container) instanceof DetectorsFragment
                && screen.shows("Front door") && screen.shows("Garage door"));
    }

    @Test
    public void detectorsListByPartitionBypassUnbypassAndMute() {
        openHomeSite();
        openDrawerItem(R.string.nav_drawer_items_2);
        // Both rows are searched with rowView, since a detector may lie below the visible part of
        // the list.
        screen.waitFor("the detectors", () -> screen.visibleFragment(R.id.frame_container) instanceof DetectorsFragment
                && rowView(R.id.recycler_view, "Front door") != null && rowView(R.id.recycler_view, "Garage motion") != null);
        Spinner spinner = screen.view(R.id.detectors_sort_spinner);
        // Filtering by the Garage partition must leave exactly its two detectors.
        spinner.setSelection(position(spinner, "Garage"));
        screen.waitFor("the Garage detectors alone", () -> listSize(R.id.recycler_view) == 2
                && rowView(R.id.recycler_view, "Garage door") != null && rowView(R.id.recycler_view, "Garage motion") != null);

        // Three taps on the same detector walk through the offers in turn: bypass it, take the
        // bypass off, then mute it.
        tapRow(R.id.recycler_view, "Garage motion");
        screen.waitFor("the bypass offer", () -> screen.shows(app.getString(R.string.bypass_message, "Garage motion", app.getString(R.string.ready))));
        screen.click(R.id.buttonOk);
        screen.waitFor("Garage motion bypassed", () -> state.zoneStatus(HOME, 6) == 2 && rowTexts(R.id.recycler_view, "Garage motion").contains(app.getString(R.string.bypassed)));

        tapRow(R.id.recycler_view, "Garage motion");
        screen.waitFor("the unbypass offer", () -> screen.shows(app.getString(R.string.unbypass_message, "Garage motion")));
        screen.click(R.id.buttonOk);
        screen.waitFor("Garage motion back", () -> state.zoneStatus(HOME, 6) == 0 && rowTexts(R.id.recycler_view, "Garage motion").contains(app.getString(R.string.ready)));

        tapRow(R.id.recycler_view, "Garage motion");
        screen.waitFor("the mute offer", () -> screen.shows(app.getString(R.string.set_presence_confirmation, app.getString(R.string.mute))));
        screen.click(R.id.buttonMute);
        screen.waitFor("Garage motion muted", () -> state.zoneMuted(HOME, 6));
    }

    @Test
    public void aRefusedBypassRestoresTheDetectorAndAnArmedPartitionIsOnlyExplained() {
        openHomeSite();
        screen.click(R.id.imageArmed);
        // Arming with everything ready shows the ready dialog, which is closed before the drawer
        // is used.
        screen.waitFor("the house armed", () -> state.armedState(HOME, 1) == 3 && screen.view(R.id.buttonOkDialogSystemReady) != null);
        screen.click(R.id.buttonOkDialogSystemReady);
        openDrawerItem(R.string.nav_drawer_items_2);
        screen.waitFor("the detectors", () -> screen.visibleFragment(R.id.frame_container) instanceof DetectorsFragment
                && rowView(R.id.recycler_view, "Garage motion") != null);
        // Front door lies in the armed House, so the app explains instead of offering a bypass,
        // and the zone stays at 0.
        tapRow(R.id.recycler_view, "Front door");
        screen.waitFor("the armed note", () -> screen.shows(app.getString(R.string.bypass_message_sys_not_disarmed, "Front door")));
        screen.click(R.id.alertPositiveButton);
        assertEquals(0, state.zoneStatus(HOME, 1));

        // the Garage is armed at the keypad; the app still shows it disarmed and the cloud refuses the bypass
        state.armAtKeypad(HOME, 2, 3);
        // The offer text is built once, so the first wait and the last one compare the same
        // string.
        String offer = app.getString(R.string.bypass_message, "Garage motion", app.getString(R.string.ready));
        tapRow(R.id.recycler_view, "Garage motion");
        screen.waitFor("the bypass offer", () -> screen.shows(offer));
        screen.click(R.id.buttonOk);
        // The refusal text comes from the cloud side, and the zone must still be unbypassed
        // afterwards.
        screen.waitFor("the refusal", () -> screen.shows("A zone of an armed partition cannot be bypassed."));
        assertEquals(0, state.zoneStatus(HOME, 6));
        screen.click(R.id.buttonOkDialogErrorMessage);
        // offered as before (or, once the app has fetched the keypad's arm, explained), not as bypassed
        String note = app.getString(R.string.bypass_message_sys_not_disarmed, "Garage motion");
        tapRow(R.id.recycler_view, "Garage motion");
        // Either dialog passes, depending on whether the app has already learned of the keypad
        // arm.
        screen.waitFor("the detector as it was", () -> screen.shows(offer) || screen.shows(note));
    }

    @Test
    public void outputsPulseAndSwitchAndDoorsLockAndUnlock() {
        openHomeSite();
        openDrawerItem(R.string.utility_outputs);
        // The outputs list must leave out door locks, just as the door-lock list later leaves out
        // outputs.
        screen.waitFor("the outputs", () -> screen.shows("Porch light") && screen.shows("Gate opener") && !screen.shows("Front door lock"));
        rowView(R.id.recycler_view, "Porch light").findViewById(R.id.deviceOnOffButton).performClick();
        screen.waitFor("the porch light on", () -> state.outputCommand(HOME, 1) == 1);
        rowView(R.id.recycler_view, "Garden sprinkler").findViewById(R.id.deviceOnOffButton).performClick();
        screen.waitFor("the sprinkler on", () -> state.outputCommand(HOME, 2) == 1);
        rowView(R.id.recycler_view, "Porch light").findViewById(R.id.deviceOnOffButton).performClick();
        // After the porch light is switched off, its switch must be unchecked while the
        // sprinkler's stays checked, so each row keeps its own state.
        screen.waitFor("the porch light off", () -> state.outputCommand(HOME, 1) == 0
                && !((Checkable) rowView(R.id.recycler_view, "Porch light").findViewById(R.id.deviceOnOffButton)).isChecked()
                && ((Checkable) rowView(R.id.recycler_view, "Garden sprinkler").findViewById(R.id.deviceOnOffButton)).isChecked());
        rowView(R.id.recycler_view, "Gate opener").findViewById(R.id.devicePulseButton).performClick();
        // A pulse is checked through the first event name rather than an output command.
        screen.waitFor("the gate pulsed", () -> state.eventNames(HOME).get(0).equals("Output pulsed - Gate opener"));

        openDrawerItem(R.string.door_locks);
        screen.waitFor("the door locks", () -> screen.shows("Front door lock") && screen.shows("Back door lock") && !screen.shows("Porch light"));
        // Unlocking sets output 5 to 0 and locking sets it back to 1, and the other lock, output
        // 4, must stay at 1.
        rowView(R.id.recycler_view, "Back door lock").findViewById(R.id.buttonDoorUnLock).performClick();
        screen.waitFor("the back door unlocked", () -> state.outputCommand(HOME, 5) == 0);
        rowView(R.id.recycler_view, "Back door lock").findViewById(R.id.buttonDoorLock).performClick();
        screen.waitFor("the back door locked", () -> state.outputCommand(HOME, 5) == 1 && state.eventNames(HOME).get(0).equals("Door locked - Back door lock"));
        assertEquals(1, state.outputCommand(HOME, 4));
    }

    @Test
    public void aSiteWithoutDoorLocksSaysSo() {
        // A site with no locks shows the empty-list text, and its outputs still load afterwards.
        openBeachHouse();
        openDrawerItem(R.string.door_locks);
        screen.waitFor("the empty list", () -> screen.shows(app.getString(R.string.empty_automation_list)));
        openDrawerItem(R.string.utility_outputs);
        screen.waitFor("the outputs", () -> screen.shows("Hall light"));
    }
}
