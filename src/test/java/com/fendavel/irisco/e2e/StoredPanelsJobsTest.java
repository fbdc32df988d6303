package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.PanelsActivity;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.DataStorageManager;

import org.json.JSONObject;
import org.junit.Test;

import cloudstandin.CloudState;

/** Switching to a panel login that an older version of the app stored on the device. */
public class StoredPanelsJobsTest extends AccountSitesBase {

    @Test
    public void panelErrorAtLaunchOffersTheStoredPanelsAndSwitchesToOne() throws Exception {
        openHomeSite();
        // What an older install left: its version (so this one starts as an upgrade, with no cached
        // replies), the panel login, and the site stored under its user name.
        DataStorageManager.saveToSharedPreferences(app, "prefversioncodeandname", "1_0.9");
        new DataStorageManager(app).saveMultiPanelData(CloudState.LEGACY_EMAIL, new JSONObject().put("username", CloudState.LEGACY_EMAIL)
                .put("password", CloudState.LEGACY_PASSWORD).put("pincode", CloudState.WORKSHOP_PIN)
                .put("panelId", String.valueOf(CloudState.WORKSHOP)).toString());
        RGUser.getInstance().setICAPISiteId(String.valueOf(CloudState.WORKSHOP), CloudState.LEGACY_EMAIL);
        state.setGetStateStatus(CloudState.HOME, 503);
        restartProcess();
        screen.launch(app);
        screen.waitFor("the stored panels", () -> screen.isOn(PanelsActivity.class) && listShows(R.id.listViewMultiPanel, CloudState.LEGACY_EMAIL));
        screen.clickListItem(R.id.listViewMultiPanel, CloudState.LEGACY_EMAIL);
        screen.waitFor("the Workshop's main screen", () -> screen.isOn(MainScreen.class)
                && "Workshop".contentEquals(((TextView) screen.view(R.id.textViewDrawerSiteName)).getText()));
        assertTrue(state.hasSession(CloudState.LEGACY_EMAIL, CloudState.WORKSHOP));
        assertEquals("the panel switched to is the current one", CloudState.LEGACY_EMAIL,
                new DataStorageManager(app).getCurrentPanelData("currentpanel"));
    }
}
