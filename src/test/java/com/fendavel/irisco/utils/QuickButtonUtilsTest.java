/*
 * Checks QuickButtonUtils.filter against a site that is set up in the RGSystem singleton. The site
 * has a panel state parsed from a getState reply with a chosen panel type, partition 1 and utility
 * output 5. Buttons are dropped when their partition or output is not in those lists, and with
 * panel type 5 the perimeter-arm and panic buttons are dropped too. The remaining buttons keep
 * their order, and isELPanel is checked for the same panel type.
 */
package com.fendavel.irisco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.system.RGSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The quick-button strip shows only the buttons the current site can run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuickButtonUtilsTest {

    /**
     * Builds a button for the given action, labelled "b" plus the action number. The value 7 and
     * the trailing -1, -1 are the same for every button. -1 is passed for a partition or output
     * the action does not use.
     */
    private static QuickButtonItem button(int actionType, int partitionId, int outputId) {
        return new QuickButtonItem(null, actionType, "b" + actionType, 7, partitionId, outputId, -1, -1);
    }

    /**
     * Overwrites the site held by the RGSystem singleton, so each test sets its own panel type
     * before filtering.
     */
    private static void panel(int panelType) throws Exception {
        RGSystem system = RGSystem.getInstance(RuntimeEnvironment.getApplication());
        ControlPanelGetState state = new ControlPanelGetState();
        // The panel type is spliced into the JSON of a successful getState reply whose only
        // partition is partition 1.
        state.fromJson(new JSONObject("{\"status\":200,\"result\":0,\"response\":{\"id\":1,\"state\":{\"isOnline\":true,"
                + "\"status\":{\"type\":" + panelType + ",\"partitions\":[{\"id\":1,\"armedState\":1}]}}}}"));
        system.setControlPanelState(state);

        Partition partition = new Partition();
        partition.setId(1);
        system.setArrayPartitions(new ArrayList<>(Arrays.asList(partition)));
        UtilityOutput output = new UtilityOutput();
        output.setDeviceID(5);
        system.setArrayUtilityOutput(new ArrayList<>(Arrays.asList(output)));
    }

    @Test
    public void buttonsForMissingPartitionsOutputsAndFeaturesAreDropped() throws Exception {
        panel(5);
        List<QuickButtonItem> all = Arrays.asList(
                button(QuickButtonItem.ACTION_TYPE_FULL_ARM, -1, -1),
                button(QuickButtonItem.ACTION_TYPE_PERIMETER_ARM, -1, -1),
                button(QuickButtonItem.ACTION_TYPE_PARTITION_ARM, 1, -1),
                button(QuickButtonItem.ACTION_TYPE_PARTITION_DISARM, 9, -1),
                button(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT_TOGGLE, -1, 5),
                button(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT, -1, 6),
                button(QuickButtonItem.ACTION_TYPE_PANIC, -1, -1));

        // A null first argument is accepted, and the result depends on the singleton's site set up
        // above.
        ArrayList<QuickButtonItem> shown = QuickButtonUtils.filter(null, all);

        // Of the seven buttons, three are kept: full arm, arm of partition 1 and toggle of output
        // 5. The other four are dropped: perimeter arm on type 5, disarm of partition 9, output 6
        // and panic.
        assertEquals(Arrays.asList(all.get(0), all.get(2), all.get(4)), shown);
        // Type 5 does not count as an EL panel; type 1 in the next test does, and there the
        // perimeter-arm button is kept.
        assertFalse(QuickButtonUtils.isELPanel());
    }

    @Test
    public void perimeterArmIsShownOnPanelsThatHaveIt() throws Exception {
        panel(1);
        List<QuickButtonItem> all = Arrays.asList(button(QuickButtonItem.ACTION_TYPE_PERIMETER_ARM, -1, -1));

        assertEquals(all, QuickButtonUtils.filter(null, all));
        assertTrue(QuickButtonUtils.isELPanel());
    }
}
