/*
 * Shows each home-automation rule as a collapsible row in an expandable list, sorted by name, with
 * a short text built from the rule's first schedule and its event codes. Expanding a row shows one
 * child with the rule's action devices and an edit link. The group row's button, shown only for
 * manual rules, sends an activation request through ICAPI after a connectivity check and shows a
 * progress bar until the request finishes. The edit link replaces the activity's frame container
 * with a RuleFragmentV2 for that rule and puts it on the back stack. The activity passed in is
 * used for strings, dialogs and fragment transactions throughout.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DateTime;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Schedule;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.v2.utils.bi.ActionAddressBasicInformation;
import com.fendavel.irisco.smarthome.v2.utils.runnables.ActivateRuleRunnable;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.SquareButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RulesListAdapterV2 extends BaseExpandableListAdapter {

    private FragmentActivity fragmentActivity;
    private LayoutInflater inflater;
    /**
     * Holds the same list object the caller passes in, so the constructor's sort and later reads
     * by position act on that shared list.
     */
    private ArrayList<Rule> rules;

    public RulesListAdapterV2(LayoutInflater inflater, ArrayList<Rule> rules, FragmentActivity activity) {
        super();
        this.inflater = inflater;
        this.fragmentActivity = activity;
        this.rules = rules;

        // Sorts in place, ignoring case, so "alarm" comes before "Blinds"; group positions used by
        // the other methods index into this sorted order.
        Collections.sort(rules, (object1, object2) -> object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase()));
    }

    @Override
    public int getGroupCount() {
        return this.rules.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each rule has exactly one child row, which shows that same rule's details.
        return 1;
    }

    @Override
    public Rule getGroup(int groupPosition) {
        return rules.get(groupPosition);
    }

    @Override
    public Rule getChild(int groupPosition, int childPosition) {
        return rules.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which only works because hasStableIds returns false, so the list does not
        // rely on ids to track rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view = null;
        GroupViewHolder holder = null;

        // Reuses the recycled row and its holder when one is passed in; otherwise it inflates the
        // layout and caches the looked-up views in a new holder kept in the view's tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.ha_presets_list_row, null);
            holder = new GroupViewHolder();

            holder.checkedTextViewName = (CheckedTextView) view.findViewById(R.id.checkedTextViewName);
            holder.textViewDescription = (GeneralTextView) view.findViewById(R.id.textViewDescription);
            holder.buttonOnOff = (SquareButton) view.findViewById(R.id.buttonOnOff);
            holder.progressBarActivate = (ProgressBar) view.findViewById(R.id.progressBarActivate);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }

        final Rule rule = getGroup(groupPosition);

        // design initiations
        if (RGSystem.getInstance().isFalckDesign()) {
            holder.buttonOnOff.setSelected(true);
        }

        // Only rules flagged as manual get the activation button; INVISIBLE rather than GONE keeps
        // its space, so row layouts line up either way.
        if (rule.getIsManually()) {
            holder.buttonOnOff.setVisibility(View.VISIBLE);
        } else {
            holder.buttonOnOff.setVisibility(View.INVISIBLE);
        }

        holder.checkedTextViewName.setText(rule.getName());
        setDescription(holder.textViewDescription, rule);
        // The checked mark follows the expanded state of the group.
        holder.checkedTextViewName.setChecked(isExpanded);

        // A final copy of the holder is needed so the click lambda and the runnable's callbacks
        // can reach the progress bar.
        final GroupViewHolder groupHolder = holder;
        holder.buttonOnOff.setOnClickListener(v -> {
            // The connectivity check runs only when the host is a MainScreen or an
            // AppLaunchActivity; on failure it shows the no-network dialog and sends nothing. Any
            // other activity type skips the check.
            if (fragmentActivity instanceof MainScreen) {
                if (!((MainScreen) fragmentActivity).isConnected()) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.no_network_error), fragmentActivity.getString(R.string.no_network));
                    return;
                }
            }
            if (fragmentActivity instanceof AppLaunchActivity) {
                if (!((AppLaunchActivity) fragmentActivity).isConnected()) {
                    DialogManager.getInstance().showErrorDialog(fragmentActivity, fragmentActivity.getString(R.string.no_network_error), fragmentActivity.getString(R.string.no_network));
                    return;
                }
            }

            // The progress bar is shown before the request is queued and hidden in onFinish, which
            // runs after the error and timeout toasts as well as after success.
            groupHolder.progressBarActivate.setVisibility(View.VISIBLE);
            ICAPI.execute(new ActivateRuleRunnable(null, fragmentActivity, null, rule) {

                @Override
                protected void onError(ResponseProtoBuf response) {
                    Toast.makeText(getActivity(), response.getErrorResponse(), Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onTimeout(ResponseProtoBuf response) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_1037), Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    // The activity may be gone by the time the request finishes, so the progress
                    // bar is hidden on the UI thread only when it is still available.
                    Activity act = getActivity();
                    if (act != null) {
                        act.runOnUiThread(() -> groupHolder.progressBarActivate.setVisibility(View.INVISIBLE));
                    }
                }

            });
        });

        return view;
    }

    private void setDescription(TextView description, Rule rule) {

        // With both schedules and events, the text has two lines: the next-schedule text, then
        // "trigger by" and the event labels. With only one kind, only that part is shown; with
        // neither, the view is GONE, so it takes no space.
        if (rule.getScheduleList() != null && rule.getScheduleList().size() > 0 && rule.getEventList() != null && rule.getEventList().size() > 0) {
            description.setVisibility(View.VISIBLE);
            String timeDescription = getScheduleDescription(rule);
            String eventsDescription = getEventDescription(rule.getEventList());
            description.setText(timeDescription + "\n" + this.fragmentActivity.getString(R.string.trigger_by) + ": " + eventsDescription);
        } else if (rule.getScheduleList() != null && rule.getScheduleList().size() > 0) {
            description.setVisibility(View.VISIBLE);
            description.setText(getScheduleDescription(rule));
        } else if (rule.getEventList() != null && rule.getEventList().size() > 0) {
            description.setVisibility(View.VISIBLE);
            String eventsDescription = getEventDescription(rule.getEventList());
            description.setText(this.fragmentActivity.getString(R.string.trigger_by) + ": " + eventsDescription);
        } else {
            description.setVisibility(View.GONE);
        }
    }

    public String getScheduleDescription(Rule rule) {

        String result = "";
        List<Schedule> schedules = rule.getScheduleList();
        // Only the first schedule is described, and only when it lists at least one weekday; that
        // guarantees a non-empty day list for findNextDay's min call. Otherwise the result stays
        // empty.
        if (schedules != null && rule.getScheduleList().size() > 0) {
            Schedule schedule = rule.getSchedule(0);
            if (schedule.getDayOfWeekList().size() > 0) {
                // The day index follows findNextSchedule2's numbering, 0 for Sunday to 6 for
                // Saturday. A day value outside that range falls to default and adds no day name,
                // but the time is still appended.
                int nextSchedule = findNextSchedule2(schedule);
                result = this.fragmentActivity.getString(R.string.next_schedule) + ": ";

                switch (nextSchedule) {
                    case 0:
                        result += this.fragmentActivity.getString(R.string.sunday_short);
                        break;
                    case 1:
                        result += this.fragmentActivity.getString(R.string.monday_short);
                        break;
                    case 2:
                        result += this.fragmentActivity.getString(R.string.tuesday_short);
                        break;
                    case 3:
                        result += this.fragmentActivity.getString(R.string.wednesday_short);
                        break;
                    case 4:
                        result += this.fragmentActivity.getString(R.string.thursday_short);
                        break;
                    case 5:
                        result += this.fragmentActivity.getString(R.string.friday_short);
                        break;
                    case 6:
                        result += this.fragmentActivity.getString(R.string.saturday_short);
                        break;
                    default:
                        break;
                }

                // Pads hour and minute to two digits, so 9 and 5 give "09:05".
                String hour = (schedule.getDateTime().getHour() < 10 ? "0" : "") + schedule.getDateTime().getHour();
                String minutes = (schedule.getDateTime().getMinutes() < 10 ? "0" : "") + schedule.getDateTime().getMinutes();
                result += " " + fragmentActivity.getString(R.string.at) + " " + hour + ":" + minutes;
            }

        }
        return result;
    }

    /*
     * day 0 = sunday, 1 = monday ...
     *
     * @return next day closes by the date
     */
    private int findNextSchedule2(Schedule schedule) {

        Date date = new GregorianCalendar().getTime();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = calendar.get(Calendar.MINUTE);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 matches
        // the schedule's 0-based numbering.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        List<Integer> days = schedule.getDayOfWeekList();
        DateTime dateTime = schedule.getDateTime();

        int result = -1;

        // Today counts only if its scheduled time is still ahead. For days {1,3,5}, Wednesday (3)
        // at 14:30 and a schedule at 14:15: the hours match, 15 is not after 30, so findNextDay
        // gives 5 (Friday). A minute equal to now also moves to the next day.
        if (days.contains(currentDay)) { // check if we have alarm for this day

            if (dateTime.getHour() == currentHour) {

                if (dateTime.getMinutes() > currentMinutes) { // dateTime time is today
                    result = currentDay;
                } else {
                    result = findNextDay(days, currentDay);
                }

            } else if (dateTime.getHour() < currentHour) {

                result = findNextDay(days, currentDay);

            } else {
                result = currentDay;
            }

        } else {
            result = findNextDay(days, currentDay);
        }
        return result;
    }

    private int findNextDay(List<Integer> days, int currentDay) {

        // 10 is a sentinel above any day index 0 to 6; the loop keeps the smallest listed day
        // strictly after today.
        int result = 10;
        for (Integer day : days) {
            if (currentDay < day && day < result) {
                result = day;
            }
        }

        //if we have 10 it means we need return first
        if (result == 10) {
            // No later day this week means the result wraps to the earliest listed day next week.
            // For days {1,3} on Friday (5) that gives 1; for days {3} on Wednesday after the time
            // has passed it gives 3, a week on. The list is never empty here because
            // getScheduleDescription checks its size first.
            result = Collections.min(days);
        }

        return result;
    }

    private String getEventDescription(List<Integer> events) {
        String result = "";

        // Each label is added at most once, however many of its codes appear, and the labels are
        // appended directly in the order arm, disarm, alarm.
        if (events.contains(13) || events.contains(14) || events.contains(15)) {
            result += this.fragmentActivity.getString(R.string.arm);
        }

        if (events.contains(16) || events.contains(109) || events.contains(110)) {
            result += this.fragmentActivity.getString(R.string.disarm);
        }

        if (events.contains(3)) {
            result += this.fragmentActivity.getString(R.string.alarm);
        }

        // The result is empty if no listed code matches, which still leaves "trigger by: " with
        // nothing after it in setDescription.
        return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = null;
        ChildViewHolder holder = null;

        if (convertView == null) {
            view = inflater.inflate(R.layout.ha_preset_list_group_child, null);
            holder = new ChildViewHolder();

            holder.textViewDevices = ((GeneralTextView) view.findViewById(R.id.textViewDevices));

            holder.textViewEdit = (TextView) view.findViewById(R.id.textViewEdit);
            // The themed edit-link colour is applied once, when the row is inflated; without a
            // color-map entry the layout's own colour stays.
            ComplexColor color = RGColorMap.getInstance().getColor("mainButtonColor");
            if (color != null) holder.textViewEdit.setTextColor(color.getHexColor());

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ChildViewHolder) view.getTag();
        }

        // check grand master before allow to edit the rule
        if (!RGSystem.getInstance().getSite().isUserGrandMaster()) {
            // Only a grand master user may edit rules, so for anyone else the edit link is removed
            // from the layout.
            holder.textViewEdit.setVisibility(View.GONE);
        }

        final Rule rule = getGroup(groupPosition);
        holder.textViewDevices.setText(ActionAddressBasicInformation.getAddressInfo(fragmentActivity, rule.getActionList()));

        holder.textViewEdit.setOnClickListener(v -> {
            // enter current rule
            Bundle args = new Bundle();
            // These are the same argument keys that the list fragment's addRule sets with
            // isNewRule true; here they carry the chosen rule's uid and mark it as an existing
            // rule.
            args.putInt("ruleUid", rule.getUid());
            args.putBoolean("isNewRule", false);
            fragmentActivity.setTitle(rule.getName());
            // A resource id of -1 is stored alongside the rule name, so the action-bar title is
            // kept as the rule name string rather than a string resource.
            SharedState.setActionBarTitleStringResourceId(-1);
            SharedState.setActionBarTitleString(rule.getName());

            RuleFragmentV2 ruleFragment = new RuleFragmentV2();
            ruleFragment.setArguments(args);

            FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, ruleFragment, "RuleFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding to the back stack lets the back action return from the rule editor to this
            // list.
            transaction.addToBackStack(null);
            transaction.commit();
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows take no selection; the edit link handles its own clicks.
        return false;
    }

    /**
     * Cached view references for a group row, created on inflate and read back from the view's tag
     * on reuse.
     */
    static class GroupViewHolder {
        CheckedTextView checkedTextViewName;
        GeneralTextView textViewDescription;
        SquareButton buttonOnOff;
        ProgressBar progressBarActivate;
    }

    static class ChildViewHolder {

        TextView textViewEdit;
        GeneralTextView textViewDevices;

    }

}
