/*
 * Lists the open zones by name under the open-zone message, using the base dialog's layout.
 * setOpenZoneData must be called before the view is created, because the lines are built at that
 * point.
 */
package com.fendavel.irisco.dialogs;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Zone;

import java.util.ArrayList;

/**
 * Shown when an operation failed while zones were open: lists the open zones by name.
 */
public class DialogSystemOpenZone extends DialogSystemReadyMoreInfo {

    private ArrayList<Zone> mOpenZones;

    public static DialogSystemOpenZone newINSTANCE(String siteId) {
        DialogSystemOpenZone dialog = new DialogSystemOpenZone();
        dialog.mSiteId = siteId;
        return dialog;
    }

    public void setOpenZoneData(ArrayList<Zone> openZones) {
        mOpenZones = openZones;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.system_open_zones);
    }

    @Override
    protected void buildLines() {
        // A null zone list gives no lines, so the base hides the list, and null zones are skipped.
        mLines.clear();
        if (mOpenZones == null) {
            return;
        }
        for (Zone zone : mOpenZones) {
            if (zone != null) {
                mLines.add(zone.getZoneName());
            }
        }
    }
}
