/*
 * Hosts two fragments in a bare FragmentActivity under Robolectric, without the app's own
 * activities. The first test opens the rooted-device message as a plain replace and checks its
 * title and hidden secondary button. The second puts a ScheduleCaller under a tag, opens
 * RuleScheduleFragmentV2 on the back stack with arguments naming that tag and a schedule, changes
 * a day, saves, and checks that the edited schedule reaches the caller and the back stack is
 * popped.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.v2.ui.rules.OnScheduleChangedListener;
import com.fendavel.irisco.smarthome.v2.ui.rules.RuleScheduleFragmentV2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric builds this plain Application instead of the one the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RootedDeviceAndScheduleScreensTest {

    /** Stands in for RuleFragmentV2: it receives the schedule. */
    public static class ScheduleCaller extends Fragment implements OnScheduleChangedListener {
        /**
         * Null until the schedule screen calls back.
         */
        RiscoProtoBuffer.Schedule schedule;

        @Override
        public void onScheduleChanged(RiscoProtoBuffer.Schedule schedule) {
            this.schedule = schedule;
        }
    }

    @Test
    public void rootedDeviceMessageOpensAsTheLaunchScreenDoes() {
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction synchronously, so the views can be looked up on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new RootedDeviceMsgFragment()).commitNow();

        TextView title = activity.findViewById(R.id.textViewTitleMessageScreen);
        assertEquals(activity.getString(R.string.rooted_device_title), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSecondaryMessageScreen).getVisibility());
    }

    @Test
    public void scheduleScreenHandsTheScheduleBackToItsCaller() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ScheduleCaller caller = new ScheduleCaller();
        // The tag given here is the one the schedule screen's arguments carry to point it at this
        // caller.
        fragmentManager.beginTransaction().replace(android.R.id.content, caller, "RuleFragment").commitNow();

        // As RuleFragmentV2's schedule row opens it: Mondays at 07:05.
        Bundle args = new Bundle();
        args.putString("CALLING_FRAGMENT_TAG", caller.getTag());
        // Day 1 is the value behind checkBoxDay1RuleSchedule, checked below.
        args.putParcelable("SCHEDULE", RiscoProtoBuffer.Schedule.newBuilder().addDayOfWeek(1)
                .setDateTime(RiscoProtoBuffer.DateTime.newBuilder().setHour(7).setMinutes(5)).build());
        RuleScheduleFragmentV2 scheduleFragment = new RuleScheduleFragmentV2();
        scheduleFragment.setArguments(args);
        // commitNow cannot be used with addToBackStack, so this commits asynchronously and the
        // main looper is idled to run it.
        fragmentManager.beginTransaction().replace(android.R.id.content, scheduleFragment).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();

        View view = scheduleFragment.requireView();
        assertTrue(((CheckBox) view.findViewById(R.id.checkBoxDay1RuleSchedule)).isChecked());
        ((CheckBox) view.findViewById(R.id.checkBoxDay3RuleSchedule)).setChecked(true);
        // Saving posts work to the main thread; the idle that follows runs it before the checks.
        view.findViewById(R.id.buttonSaveRuleSchedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(caller.schedule);
        // Order matters: the original day 1 comes first, then the added day 3.
        assertEquals(Arrays.asList(1, 3), caller.schedule.getDayOfWeekList());
        // The time passes through unchanged as 07:05.
        assertEquals(7, caller.schedule.getDateTime().getHour());
        assertEquals(5, caller.schedule.getDateTime().getMinutes());
        // Back on the rule screen.
        assertEquals(0, fragmentManager.getBackStackEntryCount());
    }
}
