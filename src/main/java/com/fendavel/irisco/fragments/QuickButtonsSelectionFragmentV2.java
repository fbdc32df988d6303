/*
 * Limits the quick-button device picker inherited from QuickButtonsSelectionFragment to four main
 * device functions, and gives each accepted device an action code and an icon. allowDevice and
 * decorateQuickButton both take the function from Utils.getMainFunction, so each allowed function
 * has a matching switch case.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.smarthome.v2.EFunctionName;
import com.fendavel.irisco.smarthome.v2.SmartHomeCategory;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

import java.util.Arrays;
import java.util.Collection;

public class QuickButtonsSelectionFragmentV2 extends QuickButtonsSelectionFragment {

    /**
     * Devices whose main function is not in this list are rejected by allowDevice; each entry here
     * has its own case in decorateQuickButton.
     */
    private static final Collection<EFunctionName> ALLOWED_FUNCTIONS = Arrays.asList(EFunctionName.BARRIER_OPERATOR, EFunctionName.DOOR_LOCK, EFunctionName.ROLLER_SHUTTER, EFunctionName.SWITCH_BINARY);

    public QuickButtonsSelectionFragmentV2() {
        super();
    }

    public QuickButtonsSelectionFragmentV2(int cameraId) {
        super(cameraId);
    }

    @Override
    protected void decorateQuickButton(String category, QuickButtonListItem item, RiscoProtoBuffer.Device device) {
        EFunctionName functionName = Utils.getMainFunction(device);

        // action type codes handled by the quick buttons list
        switch (functionName) {
            case SWITCH_BINARY:
                item.setActionType(9);
                // Binary switches all get action code 9, but the boiler icon is used only when the
                // category string equals "WATER_HEATER"; any other category, including null, gets
                // the light icon.
                item.setIconResourceId(SmartHomeCategory.WATER_HEATER.name().equals(category) ? R.drawable.quickbuttons_boiler : R.drawable.quickbuttons_light);
                break;
            case ROLLER_SHUTTER:
                item.setActionType(13);
                item.setIconResourceId(R.drawable.quickbuttons_rollershutter);
                break;
            case DOOR_LOCK:
                item.setActionType(14);
                item.setIconResourceId(R.drawable.quickbuttons_door_lock);
                break;
            // Barrier operators reuse the door-lock icon but carry their own action code, 17.
            case BARRIER_OPERATOR:
                item.setActionType(17);
                item.setIconResourceId(R.drawable.quickbuttons_door_lock);
                break;
            // A function outside the four cases leaves the item's action type and icon as they
            // were.
            default:
                break;
        }
    }

    @Override
    protected boolean allowDevice(RiscoProtoBuffer.Device device, String category) {
        EFunctionName functionName = Utils.getMainFunction(device);
        // The category argument plays no part here; only the device's main function decides.
        return ALLOWED_FUNCTIONS.contains(functionName);
    }
}
