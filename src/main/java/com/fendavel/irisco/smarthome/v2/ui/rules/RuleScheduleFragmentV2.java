package com.fendavel.irisco.smarthome.v2.ui.rules;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.homeautomation.rule.RuleScheduleFragment;

/**
 * The schedule editor for the second-version rule screen: it gets the schedule as "SCHEDULE" and
 * the tag of the calling fragment as "CALLING_FRAGMENT_TAG", and reports the result to that
 * fragment's OnScheduleChangedListener.
 */
public class RuleScheduleFragmentV2 extends RuleScheduleFragment {

    public static final String SCHEDULE = "SCHEDULE";
    public static final String CALLING_FRAGMENT_TAG = "CALLING_FRAGMENT_TAG";

    public RuleScheduleFragmentV2() {
    }

    @Override
    protected RiscoProtoBuffer.Schedule getInitialSchedule() {
        Object schedule = getArguments() != null ? getArguments().get(SCHEDULE) : null;
        return schedule instanceof RiscoProtoBuffer.Schedule ? (RiscoProtoBuffer.Schedule) schedule : null;
    }

    @Override
    protected void onScheduleChosen(RiscoProtoBuffer.Schedule schedule) {
        FragmentActivity activity = getActivity();
        String tag = getArguments() != null ? getArguments().getString(CALLING_FRAGMENT_TAG) : null;
        if (activity == null || tag == null) {
            return;
        }
        Fragment caller = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (caller instanceof OnScheduleChangedListener) {
            ((OnScheduleChangedListener) caller).onScheduleChanged(schedule);
        }
    }
}
