/*
 * Checks, under Robolectric with a plain Application, how MultiPanelManager reads panel accounts
 * that were saved through DataStorageManager. The helper writes each account as a JSON object
 * keyed by its user name. The single test then drives one manager through four stages: an empty
 * list, two stored accounts, a switch that records the current panel, and a delete.
 */
package com.fendavel.irisco.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.utils.DataStorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The stored panel accounts decide where login goes (the panels screen when any exist) and what a
 * panel switch logs in with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultiPanelManagerTest {

    /**
     * Stores a panel as the manager reads it: a JSON text with username, password and pincode,
     * saved under the user name. The test fails at once if the save reports false.
     */
    private static void store(Context context, String username, String password, String pincode) throws Exception {
        JSONObject panel = new JSONObject().put("username", username).put("password", password).put("pincode", pincode);
        assertTrue(new DataStorageManager(context).saveMultiPanelData(username, panel.toString()));
    }

    @Test
    public void storedPanelsAreListedFoundSwitchedToAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MultiPanelManager manager = new MultiPanelManager(context);
        // Nothing has been stored yet in this test's application, so the list starts empty.
        assertTrue(manager.getAllPanels().isEmpty());

        store(context, "bob@example.com", "pw-bob", "1234");
        store(context, "ann@example.com", "pw-ann", "5678");

        ArrayList<ControlPanel> panels = manager.getAllPanels();
        assertEquals(2, panels.size());
        // The list is not in storing order: the account saved second is expected at index 0.
        assertEquals("ann@example.com", panels.get(0).getUsername());
        ControlPanel bob = manager.getPanelForUser("bob@example.com");
        assertEquals("pw-bob", bob.getPassword());
        assertTrue(bob.isValidInfo());
        // An unknown user name gives null, not an empty panel.
        assertNull(manager.getPanelForUser("nobody@example.com"));

        assertTrue(manager.switchToPanel("bob@example.com"));
        // The switch is seen in storage: the user name is written under KEY_CURRENT_PANEL.
        assertEquals("bob@example.com", new DataStorageManager(context).getCurrentPanelData(MultiPanelManager.KEY_CURRENT_PANEL));

        assertTrue(manager.deletePanelForUser("bob@example.com"));
        assertNull(manager.getPanelForUser("bob@example.com"));
        // Deleting the panel that is current also clears the current-panel record, and the other
        // account stays listed.
        assertNull(new DataStorageManager(context).getCurrentPanelData(MultiPanelManager.KEY_CURRENT_PANEL));
        assertEquals(1, manager.getAllPanels().size());
    }
}
