/*
 * End-to-end checks of the quick buttons under a camera, driven through Screen from a real app
 * start, with each effect read back from CloudState. The first test ticks rows in the chooser,
 * saves, then runs each button and waits for its trace in the backend. The second reorders by a
 * long-press drag, deletes one, applies the set to every camera, restarts and logs in again to
 * find the cloud copy shown on another camera. Buttons are found by walking the visible views
 * under the quick-button ViewPager. The saved list is read back as the JSON array kept under KEY
 * and filtered by camId.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.QuickButtonView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloudstandin.CloudState;

/**
 * The quick buttons under a camera, from the app's start: adding them from the chooser, running
 * their actions, editing the order, removing one, applying them to all cameras; the choice is kept
 * in the cloud and comes back on the next login.
 */
public class QuickButtonJobsTest extends CameraTestBase {

    /**
     * Name of the app setting that holds the JSON array of quick buttons for the site
     * CloudState.HOME; savedButtons reads it for the CloudState.EMAIL account.
     */
    private static final String KEY = "quickbuttons_" + CloudState.HOME;

    @Test
    public void addedButtonsRunArmDisarmOutputDeviceRuleAndPanic() throws JSONException {
        // The returned scene id is kept so the wait after the Lights off tap can look for this
        // exact scene in sceneRuns.
        int lightsOff = state.addManualScene(CloudState.HOME, "Lights off", 1, "SWITCH_BINARY_SET", 0);
        // Uses the variant that first waits until HAManager holds devices and rules, which the
        // home automation choices below rely on.
        openCameraWithSmartHome("Front door");
        waitForLiveVideo();
        screen.click(R.id.buttonEditQuickButtonsCameraFragment);
        screen.click(R.id.buttonAddQuickButtonsCameraFragment);
        // clickListItem reads the list through screen.view, so the chooser must be on screen
        // before the first choose.
        screen.waitFor("the chooser", () -> screen.view(R.id.listViewQuickButtonsSelectionFragment) != null);
        choose(app.getString(R.string.nav_drawer_items), app.getString(R.string.all_system_disarmed));
        // A null group ticks a row in the group already opened by the previous call.
        choose(null, app.getString(R.string.panic_button));
        choose(app.getString(R.string.utility_outputs), "Gate opener");
        // The four leading spaces are part of the match: clickListItem needs a row text exactly
        // equal to the argument.
        choose(app.getString(R.string.home_automation), "    " + app.getString(R.string.presets));
        choose(null, "Lights off");
        screen.click(R.id.buttonSaveQuickButtonsSelectionFragment);
        screen.waitFor("the camera with its new buttons", () -> cameraScreen() != null && quickButton("Lights off") != null);
        // The count is of the entries the cloud holds for camera 1 after the save, not of the rows
        // ticked above.
        assertEquals(6, savedButtons(1).size());

        run("Full arm");
        // Waits on CloudState's armed state for index 1 rather than on the screen, so the check
        // covers the command reaching the backend.
        screen.waitFor("armed", () -> state.armedState(CloudState.HOME, 1) == 3);
        run(app.getString(R.string.all_system_disarmed));
        // Both indexes must read 1 again, not only the one the Full arm step changed.
        screen.waitFor("disarmed", () -> state.armedState(CloudState.HOME, 1) == 1 && state.armedState(CloudState.HOME, 2) == 1);
        run("Gate opener");
        screen.waitFor("the gate pulsed", () -> state.eventNames(CloudState.HOME).contains("Output pulsed - Gate opener"));
        run("Front door");
        screen.waitFor("the door unlocked", () -> state.device(CloudState.HOME, 4).toString().contains("DOOR_UNSECURED"));
        run("Lights off");
        screen.waitFor("the scene run", () -> state.sceneRuns(CloudState.HOME).contains(lightsOff));
        // panic: held for the three second count-down, then sent at once
        View panic = quickButton(app.getString(R.string.panic_button)).getQuickButton();
        // The down and up events share this down time t, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        panic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The question appears while the finger is still down, because each waitFor round runs the
        // main looper for 10 ms of looper time, which lets the countdown elapse.
        screen.waitFor("the send-panic question", () -> screen.view(R.id.buttonSendNow) != null);
        // The up's event time, 3.5 s after the down, lies past the countdown; it is only a
        // timestamp, as the clock was already moved by the wait.
        panic.dispatchTouchEvent(MotionEvent.obtain(t, t + 3500, MotionEvent.ACTION_UP, 5, 5, 0));
        screen.click(R.id.buttonSendNow);
        screen.waitFor("the panic report", () -> state.lastPanicReport(CloudState.HOME) != null);
    }

    @Test
    public void orderRemovalAndApplyToAllAreSavedAndComeBackOnTheNextLogin() throws Exception {
        openCamera("Front door");
        waitForLiveVideo();
        // Front door must show two buttons here: after the swap the saved types read 14 then 1, so
        // before.get(0) has type 1 and before.get(1) type 14.
        List<String> before = labels();
        screen.click(R.id.buttonEditQuickButtonsCameraFragment);
        // a long press, then the first button dragged past the second
        View first = quickButton(before.get(0)).getQuickButton();
        // The drag is measured in button widths; with a width of 200 the five moves end at x = 10
        // + 5 * 50 = 260, a quarter width past the next slot.
        float slot = quickButton(before.get(0)).getWidth();
        long t = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The hold comes before any move so the press counts as long; the move times start at t +
        // 700 to match.
        pass(700);
        for (int i = 1; i <= 5; i++)
            first.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 + i * 30, MotionEvent.ACTION_MOVE, 10 + i * slot / 4f, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10 + 5 * slot / 4f, 10, 0));
        // The saved order is awaited before the shown one, so a reorder seen only on screen would
        // fail here.
        screen.waitFor("the new order saved", () -> savedTypes(1).equals(Arrays.asList(14, 1)));
        screen.waitFor("the new order shown", () -> labels().equals(Arrays.asList(before.get(1), before.get(0))));
        // a button removed: its X, then Yes
        quickButton(before.get(1)).findViewById(R.id.buttonDeleteQuickButtonLayout).performClick();
        // The question's text is delete_contact_message formatted with the camera's name.
        screen.waitFor("the delete question", () -> screen.shows(app.getString(R.string.delete_contact_message, "Front door")));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the removal saved", () -> savedTypes(1).equals(Arrays.asList(1)));
        // the buttons applied to all the site's cameras
        screen.click(R.id.buttonApplyToAllQuickButtonsCameraFragment);
        // Cameras 2, 16 and 4 each get the single remaining type 1 button.
        screen.waitFor("the buttons saved for every camera", () -> savedTypes(2).equals(Arrays.asList(1))
                && savedTypes(16).equals(Arrays.asList(1)) && savedTypes(4).equals(Arrays.asList(1)));
        // the next login gets them from the cloud
        restartApp();
        screen.launch(app);
        screen.waitFor("the main screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment);
        // The drawer row is matched upper-cased because clickListItem compares whole texts.
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_1).toUpperCase());
        screen.waitFor("the camera list", () -> !rowNames().isEmpty());
        // Garden was not edited in this test, so its buttons can only come from the applied set
        // kept in the cloud.
        tapRow(R.id.recyclerViewCamerasFragment, "Garden");
        // after the restart the live view asks for the PIN again
        screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        // The one label left, before.get(0), must be all that Garden shows.
        screen.waitFor("the Garden camera with the applied buttons", () -> cameraScreen() != null && labels().equals(Arrays.asList(before.get(0))));
    }

    // ------------------------------------------------------------------ helpers

    /** The camera, once the site's smart home devices and scenes have loaded (in the background after the login). */
    void openCameraWithSmartHome(String camera) {
        openCameras();
        screen.waitFor("the smart home data", () -> {
            HAManager m = RGSystem.getInstance().getHaManager();
            // Devices must be non-empty, while rules only need to exist and may be an empty list.
            return m.getDevices() != null && !m.getDevices().isEmpty() && m.getRules() != null;
        });
        tapRow(R.id.recyclerViewCamerasFragment, camera);
        screen.waitFor("the camera screen", () -> cameraScreen() != null);
    }

    /** Opens the group when given, then ticks the row. */
    void choose(String group, String row) {
        // clickListItem fails when no row shows the text, so a group not yet opened makes the row
        // tap fail.
        if (group != null)
            screen.clickListItem(R.id.listViewQuickButtonsSelectionFragment, group);
        screen.clickListItem(R.id.listViewQuickButtonsSelectionFragment, row);
    }

    /** The shown quick button with that label, on any page of the pager; null when there is none. */
    QuickButtonView quickButton(String label) {
        // A missing pager gives an empty search and so null, not an exception.
        ViewPager pager = screen.view(R.id.viewPagerQuickButtonsFragmentCamera);
        List<QuickButtonView> found = new ArrayList<>();
        if (pager != null)
            buttons(pager, found);
        for (QuickButtonView b : found)
            if (label.equals(b.getTextViewLabel().getText().toString()))
                return b;
        return null;
    }

    /**
     * Labels across all pages in view-tree order, which the order checks rely on; unlike
     * quickButton it expects the pager to be shown.
     */
    List<String> labels() {
        ViewPager pager = screen.view(R.id.viewPagerQuickButtonsFragmentCamera);
        List<QuickButtonView> found = new ArrayList<>();
        buttons(pager, found);
        List<String> labels = new ArrayList<>();
        for (QuickButtonView b : found)
            labels.add(b.getTextViewLabel().getText().toString());
        return labels;
    }

    static void buttons(View view, List<QuickButtonView> out) {
        // Hidden views are skipped with their whole subtree, so buttons on hidden pages are not
        // collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof QuickButtonView) {
            out.add((QuickButtonView) view);
            // The search stops at a QuickButtonView and does not look at its children.
            return;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), out);
    }

    /** Turns the pager to the button's page, as a swipe does, and taps it. */
    void run(String label) {
        QuickButtonView button = quickButton(label);
        assertNotNull("no quick button " + label + ": " + labels(), button);
        ViewPager pager = screen.view(R.id.viewPagerQuickButtonsFragmentCamera);
        View page = button;
        // Climbs from the button to the pager's direct child, the page that holds it.
        while (page.getParent() != pager)
            page = (View) page.getParent();
        // The page's tag must be its Integer position in the pager; false turns the page without
        // the scroll animation.
        pager.setCurrentItem((int) page.getTag(), false);
        // The looper runs once so the page change settles before the tap.
        screen.idle();
        button.getQuickButton().performClick();
        screen.idle();
    }

    /** The quick buttons the cloud keeps for a camera. */
    List<JSONObject> savedButtons(int cameraId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String saved = state.appSetting(CloudState.EMAIL, KEY);
        // An absent setting counts as no saved buttons.
        JSONArray array = saved == null ? new JSONArray() : new JSONArray(saved);
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optInt("camId") == cameraId)
                list.add(array.getJSONObject(i));
        return list;
    }

    /**
     * Action types in their saved order; a missing actionType reads as 0.
     */
    List<Integer> savedTypes(int cameraId) {
        List<Integer> labels = new ArrayList<>();
        try {
            for (JSONObject o : savedButtons(cameraId))
                labels.add(o.optInt("actionType"));
        } catch (JSONException e) {
            // The JSONException becomes an AssertionError so this can be called inside waitFor's
            // BooleanSupplier lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return labels;
    }
}
