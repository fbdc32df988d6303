/*
 * Hosts the rule list: it shows an empty-state message when there are no rules or no devices, and
 * otherwise builds a RulesListAdapterV2 over the HAManager's rules in an expandable list that
 * keeps only one row open at a time. Grand master users get an add item in the menu that opens a
 * blank RuleFragmentV2 on the back stack. On each resume it leaves the whole back stack if there
 * are no devices; otherwise it refreshes the list and sets the action-bar title.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class RulesListFragmentV2 extends Fragment {

    private ExpandableListView expandableListPresets;
    private RulesListAdapterV2 presetsListAdapter;
    /**
     * Position of the currently open group, or -1 when none has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the add-rule item from onCreateOptionsMenu appears in the action bar.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HAManager haManager = RGSystem.getInstance().getHaManager();

        // The empty-state layout is used when the manager is missing, has no rules or has no
        // device list. In that case setList never runs, so the adapter stays null.
        if (haManager == null || haManager.getRules() == null || (haManager.getRules()).size() == 0 || haManager.getDevices() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyText = (TextView) view.findViewById(R.id.emptyListViewMessage);
            emptyText.setText(R.string.no_presets_message);

            DesignController design = DesignController.getInstance(getActivity());
            // Only non-default designs recolour the empty message's background, with white as the
            // fallback colour.
            if (!(design instanceof DefaultDesignController)) {
                DesignController.setColor(emptyText.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
            return view;
        }

        View view = inflater.inflate(R.layout.ha_presets_list_layout, container, false);
        setList(view, inflater);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // check for grand master
        if (!RGSystem.getInstance().getSite().isUserGrandMaster()) {
            // Users who are not grand masters get no add item, matching the adapter hiding the
            // edit link for them.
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
                backButtonWasPressed();
                return true;
            case R.id.menuItemAddPreset:
                addRule();
                // The add item opens the editor but still returns false, so the event is not
                // reported as consumed.
                break;
        }
        return false;
    }

    private void backButtonWasPressed() {
        // Sets the title for the screen that back returns to before popping this fragment.
        this.getActivity().setTitle(getString(R.string.location));
        SharedState.setActionBarTitleStringResourceId(R.string.location);
        getActivity().onBackPressed();
    }

    private void setList(View view, LayoutInflater inflater) {

        expandableListPresets = (ExpandableListView) view.findViewById(R.id.expandableListPresets);

        //set list divider
        DesignController estate = DesignController.getInstance(getActivity());
        if (estate != null) {
            estate.setListDivider(expandableListPresets);
        }

        // The adapter's constructor sorts this rules list by name in place.
        presetsListAdapter = new RulesListAdapterV2(inflater, RGSystem.getInstance().getHaManager().getRules(), getActivity());
        expandableListPresets.setAdapter(presetsListAdapter);

        expandableListPresets.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding a different row closes the previous one: with group 2 open, expanding
                // 5 collapses 2 and stores 5.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    expandableListPresets.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }

    private void addRule() {

        Bundle args = new Bundle();
        // Only isNewRule is set, with no ruleUid, which sets a new rule apart from the adapter's
        // edit path.
        args.putBoolean("isNewRule", true);

        RuleFragmentV2 ruleFragment = new RuleFragmentV2();
        ruleFragment.setArguments(args);

        getActivity().getActionBar().setTitle(R.string.new_preset);
        SharedState.setActionBarTitleStringResourceId(R.string.new_preset);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, ruleFragment, "RuleFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding to the back stack lets back return from the new-rule editor to this list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        HAManager haManager = RGSystem.getInstance().getHaManager();

        // With no devices, the list is no longer shown: every back-stack entry is popped, and the
        // title is not set.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        if (presetsListAdapter != null) {
            // Redraws rows with the current rule data; the adapter is null when the empty-state
            // layout was shown.
            presetsListAdapter.notifyDataSetChanged();
        }
        this.getActivity().setTitle(R.string.presets);
        SharedState.setActionBarTitleStringResourceId(R.string.presets);
    }
}
