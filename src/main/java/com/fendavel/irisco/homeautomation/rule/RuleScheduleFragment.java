/*
 * Lets the user pick the days and time for the first schedule of a rule. onCreateView fills seven
 * day check boxes and a 24-hour time picker from getInitialSchedule and wires Save and Remove.
 * Both buttons go through close, which calls onScheduleChosen and then pops the back stack. The
 * two protected methods are the points where the source of the schedule and its receiver are
 * chosen; the rest only needs mCheckBoxesDays and mTimePicker set up by onCreateView first.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

/**
 * Edits the weekly schedule of a rule: the days (0 Sunday to 6 Saturday) and the time it runs at.
 * Save hands the schedule to the rule screen it was opened from and goes back; a schedule without
 * days, or Remove, takes the schedule off the rule (null). This one serves the first-version rule
 * screen (RuleFragment), which passes its rule as "RULE".
 */
public class RuleScheduleFragment extends Fragment {

    /**
     * Bundle key read by getInitialSchedule; a value that is not a RiscoProtoBuffer.Rule counts as
     * no schedule.
     */
    public static final String RULE = "RULE";

    /**
     * Index i of this array is the day number written to the schedule, so the order Sunday to
     * Saturday must match DAY_NAMES and the stored day values.
     */
    private static final int[] DAY_CHECK_BOXES = {R.id.checkBoxDay0RuleSchedule, R.id.checkBoxDay1RuleSchedule,
            R.id.checkBoxDay2RuleSchedule, R.id.checkBoxDay3RuleSchedule, R.id.checkBoxDay4RuleSchedule,
            R.id.checkBoxDay5RuleSchedule, R.id.checkBoxDay6RuleSchedule};
    private static final int[] DAY_NAMES = {R.string.sunday_short, R.string.monday_short, R.string.tuesday_short,
            R.string.wednesday_short, R.string.thursday_short, R.string.friday_short, R.string.saturday_short};

    /**
     * Index in this list is the day of week; refilled on each onCreateView.
     */
    private final ArrayList<CheckBox> mCheckBoxesDays = new ArrayList<>();
    private TimePicker mTimePicker;

    public RuleScheduleFragment() {
    }

    /**
     * The schedule being edited, or null when the rule has none.
     */
    protected RiscoProtoBuffer.Schedule getInitialSchedule() {
        // Only schedule 0 of the rule is edited; with two schedules, the second is neither shown
        // nor passed on.
        Object rule = getArguments() != null ? getArguments().get(RULE) : null;
        if (rule instanceof RiscoProtoBuffer.Rule && ((RiscoProtoBuffer.Rule) rule).getScheduleCount() > 0) {
            return ((RiscoProtoBuffer.Rule) rule).getSchedule(0);
        }
        return null;
    }

    /**
     * Hands the chosen schedule (null: none) to the rule screen.
     */
    protected void onScheduleChosen(RiscoProtoBuffer.Schedule schedule) {
        FragmentActivity activity = getActivity();
        // With the fragment detached there is no activity to search, so nothing is handed over.
        if (activity == null) {
            return;
        }
        // If no fragment with RuleFragment.TAG is a RuleFragment, the chosen schedule is not
        // passed anywhere.
        Fragment ruleFragment = activity.getSupportFragmentManager().findFragmentByTag(RuleFragment.TAG);
        if (ruleFragment instanceof RuleFragment) {
            ((RuleFragment) ruleFragment).updateSchedule(schedule);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rule_schedule, container, false);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePickerRuleSchedule);
        Button buttonSave = (Button) view.findViewById(R.id.buttonSaveRuleSchedule);
        Button buttonRemove = (Button) view.findViewById(R.id.buttonRemoveRuleSchedule);
        // The view is rebuilt when the fragment returns from the back stack, so boxes from the old
        // view must not stay in the list.
        mCheckBoxesDays.clear();
        for (int i = 0; i < DAY_CHECK_BOXES.length; i++) {
            CheckBox checkBox = (CheckBox) view.findViewById(DAY_CHECK_BOXES[i]);
            checkBox.setText(DAY_NAMES[i]);
            mCheckBoxesDays.add(checkBox);
        }
        // Hours are read and written as 0 to 23, matching the schedule's hour field.
        mTimePicker.setIs24HourView(true);

        RiscoProtoBuffer.Schedule schedule = getInitialSchedule();
        if (schedule != null) {
            for (int day : schedule.getDayOfWeekList()) {
                // Day values outside 0 to 6 are skipped rather than indexing past the seven boxes;
                // a stored day 7 checks nothing.
                if (day >= 0 && day < mCheckBoxesDays.size()) {
                    mCheckBoxesDays.get(day).setChecked(true);
                }
            }
            mTimePicker.setHour(schedule.getDateTime().getHour());
            mTimePicker.setMinute(schedule.getDateTime().getMinutes());
        }
        // Remove shows only when there is a schedule with at least one day to remove.
        buttonRemove.setVisibility(schedule != null && schedule.getDayOfWeekCount() > 0 ? View.VISIBLE : View.GONE);

        // Save with no day checked gives null from buildSchedule and so acts like Remove.
        buttonSave.setOnClickListener(v -> close(buildSchedule()));
        buttonRemove.setOnClickListener(v -> close(null));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.styleMainButton(buttonSave);
            for (CheckBox checkBox : mCheckBoxesDays) {
                designController.styleCheckBox(checkBox);
            }
        }
        return view;
    }

    /**
     * The checked days at the picked time, or null when no day is checked.
     */
    private RiscoProtoBuffer.Schedule buildSchedule() {
        ArrayList<Integer> days = new ArrayList<>();
        for (int i = 0; i < mCheckBoxesDays.size(); i++) {
            if (mCheckBoxesDays.get(i).isChecked()) {
                // The day number is the box index: Monday and Wednesday checked give days [1, 3].
                days.add(i);
            }
        }
        if (days.isEmpty()) {
            return null;
        }
        // A picker at 07:30 gives hour 7 and minutes 30.
        return RiscoProtoBuffer.Schedule.newBuilder()
                .addAllDayOfWeek(days)
                .setDateTime(RiscoProtoBuffer.DateTime.newBuilder()
                        .setHour(mTimePicker.getHour())
                        .setMinutes(mTimePicker.getMinute())
                        .build())
                .build();
    }

    private void close(RiscoProtoBuffer.Schedule schedule) {
        // The schedule is handed to the rule screen before the pop, so that screen already holds
        // it when it is shown again.
        onScheduleChosen(schedule);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }
}
