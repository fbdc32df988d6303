package com.fendavel.irisco.model;

import android.app.Activity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.DevicesListAdapter;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.SmartHomeCategory;

/**
 * A quick button of a site with the second smart-home version, whose devices are typed by
 * SmartHomeCategory names instead of the first version's type names.
 */
public class QuickButtonItemV2 extends QuickButtonItem {

    public QuickButtonItemV2(Activity activity) {
        super(activity);
    }

    public QuickButtonItemV2(Activity activity, int actionType, String label, int cameraId, int partitionId, int uoDeviceId, int haDeviceUid, int ruleId) {
        super(activity, actionType, label, cameraId, partitionId, uoDeviceId, haDeviceUid, ruleId);
    }

    /**
     * Lights and plugs show on when switched on at any level, water heaters like boilers, blinds
     * by how far they are open. Doors and other categories are drawn as in the first version.
     */
    @Override
    protected QuickButtonDisplay getQuickButtonDisplay(HAManager haManager, RiscoProtoBuffer.Device device, String type) {
        if (device == null) {
            return super.getQuickButtonDisplay(haManager, device, type);
        }
        if (SmartHomeCategory.LIGHT.name().equals(type) || SmartHomeCategory.PLUG.name().equals(type)) {
            boolean on = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY") || haManager.isSwitchDeviceOn(device, "SWITCH_MULTILEVEL");
            return new QuickButtonDisplay(on ? R.drawable.ha_lamp_on : R.drawable.ha_lamp_off, on);
        }
        if (SmartHomeCategory.WATER_HEATER.name().equals(type)) {
            boolean on = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY");
            return new QuickButtonDisplay(on ? R.drawable.ha_boiler_on : R.drawable.ha_boiler_off, on);
        }
        if (SmartHomeCategory.CLIMATE.name().equals(type)) {
            return new QuickButtonDisplay(R.drawable.quickbuttons_climate, false);
        }
        if (SmartHomeCategory.BLINDS.name().equals(type)) {
            int value = haManager.getMultiLevelSwitchValue(device);
            return new QuickButtonDisplay(DevicesListAdapter.getDrawableResourceShutter(value), value > 0);
        }
        if (SmartHomeCategory.DOOR.name().equals(type)) {
            return super.getQuickButtonDisplay(haManager, device, "DOOR");
        }
        return super.getQuickButtonDisplay(haManager, device, type);
    }
}
