package com.fendavel.irisco.homeautomation.rule;

import java.util.ArrayList;

/**
 * Gets the panel event ids chosen in EventDialogFragment when Done is pressed.
 */
public interface EventDialogListener {
    void onClickDone(ArrayList<Integer> eventIdList);
}
