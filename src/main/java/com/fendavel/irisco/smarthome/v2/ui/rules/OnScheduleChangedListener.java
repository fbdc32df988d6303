package com.fendavel.irisco.smarthome.v2.ui.rules;

import com.fendavel.irisco.cloud.RiscoProtoBuffer.Schedule;

/**
 * Gets the schedule chosen in RuleScheduleFragmentV2; null means the rule has no schedule.
 */
public interface OnScheduleChangedListener {
    void onScheduleChanged(Schedule schedule);
}
