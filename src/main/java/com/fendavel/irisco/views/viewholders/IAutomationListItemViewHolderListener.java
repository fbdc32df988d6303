package com.fendavel.irisco.views.viewholders;

import com.fendavel.irisco.cloud.model.UtilityOutput;

/**
 * Row actions of the automation list: pulse, on/off, and door lock (command 0 unlocks, 1 locks).
 */
public interface IAutomationListItemViewHolderListener
{
    void onClick(UtilityOutput device);

    void onCheckedChanged(UtilityOutput device, boolean checked);

    void onDoorLockButtonPressed(UtilityOutput device, int command);
}
