/*
 * Shows the rules of the home automation manager in an expandable list, or an empty message when
 * there are no rules or no devices list. Rule and device data come from the RGSystem singleton,
 * and the action bar title is kept in SharedState alongside the activity title on each navigation.
 * The static openRule is shared by the menu's add item and the adapter's edit link, both opening
 * the editor on the back stack. onResume leaves the whole stack when the manager has no devices,
 * and otherwise refreshes the list.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.ui.rules.RulesListAdapterV2;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

/**
 * The scenes ("presets") of a first-version smart home: one row per rule with its schedule and
 * trigger events and, for manual rules, a button that runs it; the expanded row lists the
 * rule's devices and, for the grand master, an edit link. The grand master can add a rule from
 * the menu. Editing and adding open RuleFragment.
 */
public class RulesListFragment extends Fragment {

    /**
     * Null while the empty layout is shown.
     */
    private ExpandableListView expandableListPresets;
    /**
     * Null while the empty layout is shown; onResume checks for that.
     */
    private RulesListAdapterV2 presetsListAdapter;
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HAManager haManager = RGSystem.getInstance().getHaManager();

        // An empty but non-null devices list still shows the rule list here; onResume handles that
        // case.
        if (haManager == null || haManager.getRules() == null || haManager.getRules().size() == 0 || haManager.getDevices() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyText = (TextView) view.findViewById(R.id.emptyListViewMessage);
            emptyText.setText(R.string.no_presets_message);
            DesignController design = DesignController.getInstance(getActivity());
            if (design != null && !(design instanceof DefaultDesignController)) {
                // Tints the message background with the design's screen colour, white when the
                // design has none.
                DesignController.setColor(emptyText.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
            return view;
        }

        View view = inflater.inflate(R.layout.ha_presets_list_layout, container, false);
        expandableListPresets = (ExpandableListView) view.findViewById(R.id.expandableListPresets);
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setListDivider(expandableListPresets);
        }
        // The adapter uses the manager's rules list, so notifyDataSetChanged in onResume shows
        // changes made to it.
        presetsListAdapter = new RulesListAdapterV1(inflater, haManager.getRules(), getActivity());
        expandableListPresets.setAdapter(presetsListAdapter);
        expandableListPresets.setOnGroupExpandListener(groupPosition -> {
            // Only one rule stays expanded.
            if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                expandableListPresets.collapseGroup(lastExpandedPosition);
            }
            lastExpandedPosition = groupPosition;
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a site or for users that are not grand master, the add item is not offered.
        if (RGSystem.getInstance().getSite() == null || !RGSystem.getInstance().getSite().isUserGrandMaster()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        inflater.inflate(R.menu.main_with_add_preset, menu);
        MenuItem menuItemAddPreset = menu.findItem(R.id.menuItemAddPreset);
        DesignController.getInstance(getActivity()).setActionBarMenuIconColor(menuItemAddPreset, R.drawable.multi_panel_plus);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The title and its stored resource id are set before going back so the previous
                // screen shows "location".
                getActivity().setTitle(getString(R.string.location));
                SharedState.setActionBarTitleStringResourceId(R.string.location);
                getActivity().onBackPressed();
                return true;
            case R.id.menuItemAddPreset:
                getActivity().setTitle(R.string.new_preset);
                SharedState.setActionBarTitleStringResourceId(R.string.new_preset);
                // A null rule opens the editor for a new rule.
                openRule(getActivity(), null);
                return true;
        }
        // Other item ids are left to the activity and other fragments.
        return false;
    }

    /**
     * Opens the rule editor on the rule, or on a new rule when rule is null. The editor gets the
     * tag RuleFragment.TAG, by which its schedule screen finds it.
     */
    static void openRule(FragmentActivity activity, RiscoProtoBuffer.Rule rule) {
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle();
        // The editor gets only the uid of an existing rule, not the rule itself.
        args.putBoolean(RuleFragment.IS_NEW_RULE, rule == null);
        if (rule != null) {
            args.putInt(RuleFragment.RULE_UID, rule.getUid());
        }
        RuleFragment ruleFragment = new RuleFragment();
        ruleFragment.setArguments(args);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, ruleFragment, RuleFragment.TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Back from the editor returns to this list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no devices the whole back stack is popped and the title is not set.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        if (presetsListAdapter != null) {
            presetsListAdapter.notifyDataSetChanged();
        }
        getActivity().setTitle(R.string.presets);
        SharedState.setActionBarTitleStringResourceId(R.string.presets);
    }

    /**
     * The rule rows of the second-version list (name, description, run button); the expanded row
     * names the devices of the first-version actions and edits in RuleFragment.
     */
    private static class RulesListAdapterV1 extends RulesListAdapterV2 {

        /**
         * Kept for inflating child rows and for the edit link's navigation.
         */
        private final LayoutInflater inflater;
        private final FragmentActivity activity;

        RulesListAdapterV1(LayoutInflater inflater, ArrayList<RiscoProtoBuffer.Rule> rules, FragmentActivity activity) {
            super(inflater, rules, activity);
            this.inflater = inflater;
            this.activity = activity;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row is reused; its texts and listener are all reset below.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.ha_preset_list_group_child, parent, false);
            TextView textViewDevices = (TextView) view.findViewById(R.id.textViewDevices);
            TextView textViewEdit = (TextView) view.findViewById(R.id.textViewEdit);
            final RiscoProtoBuffer.Rule rule = getGroup(groupPosition);

            StringBuilder devices = new StringBuilder();
            HAManager haManager = RGSystem.getInstance().getHaManager();
            // Each action's device uid is looked up; for uids 4 and 9 where 9 is unknown, one line
            // is shown.
            for (RiscoProtoBuffer.ActionAddress action : rule.getActionList()) {
                RiscoProtoBuffer.Device device = haManager != null ? haManager.getDeviceByDeviceUid(action.getDeviceUid()) : null;
                if (device == null) {
                    continue;
                }
                // Puts a line break between names, never before the first.
                if (devices.length() > 0) {
                    devices.append('\n');
                }
                // A device with an empty name is shown by its product description.
                devices.append(device.getName().equals("") ? device.getProductDescription() : device.getName());
            }
            textViewDevices.setText(devices.toString());

            // Checked on each bind, so the link follows the current site's user.
            boolean isGrandMaster = RGSystem.getInstance().getSite() != null && RGSystem.getInstance().getSite().isUserGrandMaster();
            textViewEdit.setVisibility(isGrandMaster ? View.VISIBLE : View.GONE);
            textViewEdit.setOnClickListener(v -> {
                activity.setTitle(rule.getName());
                // The rule name is stored as a plain title string, with -1 in place of a resource
                // id.
                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(rule.getName());
                openRule(activity, rule);
            });
            return view;
        }
    }
}
