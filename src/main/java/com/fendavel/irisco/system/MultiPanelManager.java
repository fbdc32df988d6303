package com.fendavel.irisco.system;

import android.content.Context;

import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.LogDebug;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The panel accounts stored on this device that the user can switch between. Each is kept
 * encrypted in DataStorageManager's multi-panel storage under its user name, as
 * {"username","password","pincode","image","panelId"}. switchToPanel records which one is current.
 */
public class MultiPanelManager {

    private static final String TAG = "MultiPanelManager";
    static final String KEY_CURRENT_PANEL = "currentpanel";

    private final DataStorageManager mStorage;

    public MultiPanelManager(Context context) {
        mStorage = new DataStorageManager(context);
    }

    /**
     * Every stored panel that can be read, ordered by user name; never null.
     */
    public ArrayList<ControlPanel> getAllPanels() {
        ArrayList<ControlPanel> panels = new ArrayList<>();
        ArrayList<String> usernames = mStorage.getAllMultiPanelkeys();
        Collections.sort(usernames);
        for (String username : usernames) {
            ControlPanel panel = getPanelForUser(username);
            if (panel != null) {
                panels.add(panel);
            }
        }
        return panels;
    }

    /**
     * The stored panel of a user name, or null when there is none or it cannot be read.
     */
    public ControlPanel getPanelForUser(String username) {
        if (username == null) {
            return null;
        }
        String data = mStorage.getMultiPanelData(username);
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            ControlPanel panel = new ControlPanel();
            panel.setUsername(json.optString("username", username));
            panel.setPassword(json.has("password") ? json.getString("password") : null);
            panel.setPincode(json.has("pincode") ? json.getString("pincode") : null);
            panel.setImage(json.has("image") ? json.getString("image") : null);
            panel.setPanelId(json.has("panelId") ? json.getString("panelId") : username);
            return panel;
        } catch (JSONException e) {
            LogDebug.e(TAG, "unreadable panel for " + username);
            return null;
        }
    }

    /**
     * Makes the stored panel of the user name the current one; false when there is no such panel.
     */
    public boolean switchToPanel(String username) {
        if (getPanelForUser(username) == null) {
            return false;
        }
        return mStorage.saveCurrentPanelData(KEY_CURRENT_PANEL, username);
    }

    /**
     * Forgets the stored panel of the user name, and that it was current.
     */
    public boolean deletePanelForUser(String username) {
        if (username == null) {
            return false;
        }
        if (username.equals(mStorage.getCurrentPanelData(KEY_CURRENT_PANEL))) {
            mStorage.deleteCurrentPanelData(KEY_CURRENT_PANEL);
        }
        return mStorage.deleteMultiPanelData(username);
    }
}
