/*
 * Shows the devices of one smart-home group in an expandable list, or an empty-list message when
 * the HA manager has no devices. newInstance picks this class or the V2 variant by the site's
 * smart-home major version, and the caller must set the "GROUP" and "GROUP_INDEX" arguments before
 * the view is built. onResume sets the title, restores the saved scroll position and registers a
 * receiver for the devices-changed broadcast. onPause saves the position and unregisters that
 * receiver. The receiver asks the adapter to reorganize its data on the UI thread.
 */
package com.fendavel.irisco.homeautomation.main;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.homeautomation.rule.RulesListFragment;
import com.fendavel.irisco.smarthome.base.DevicesListAdapter;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Fragment holding the list of devices for a Group of devices.
 */
public class DevicesListFragment extends Fragment {

    /**
     * Picks the class by smart-home version. A site with smart home and major version 2 or higher
     * gets DevicesListV2Fragment, for example version 3 passes 3 > 1. Version 1 or lower, or no
     * smart home at all, gets this class. No arguments are set here, so the caller has to add
     * them.
     */
    public static Fragment newInstance() {
        RGSystem rgSystem = RGSystem.getInstance();
        Fragment fragment;
        if(rgSystem.hasSmartHome()){
            // The site's smart-home details are read only inside the hasSmartHome branch.
            int haVersion=rgSystem.getSiteDetails().getSmartHome().getVersionMajor();
            if(haVersion>1){
                fragment=new DevicesListV2Fragment();
            }
            else{
                fragment=new DevicesListFragment();
            }
        }
        else{
            fragment=new DevicesListFragment();
        }

        return fragment;
    }

    /** Log tag */
    private static final String TAG = "DevicesListFragment";
    /** View that presents the Group's Devices list */
    private ExpandableListView             expandableListViewDeviceGroupElements;
    /** The adapter for presenting devices in the Devices list */
    private DevicesListAdapter deviceGroupElementsListAdapter;
    /** Current position in te Devices list */
    private int                            index                                        = 0;
    /** Broadcast receiver that responds to Devices states changes on the smart home */
    DeviceChangeReceiver devicesHasChangedReceiver = null;

    /** Default onCreate() */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected receives the home (up) item.
        setHasOptionsMenu(true);
    }

    /**
     * When the empty layout is returned early, the list view and adapter fields stay null. That is
     * why onResume, onPause and the receiver all check them for null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Getting a reference to the HA Manager
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // If Devices list isn't oK we show the empty list message
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            // If no devices group exist
            View v = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyMessageTextView = v.findViewById(R.id.emptyListViewMessage);
            emptyMessageTextView.setText(R.string.empty_ha_list);
            return v;
        }
        // Regular Layout for expandable list view of devices
        // ==================================================
        View v = inflater.inflate(R.layout.ha_devide_group_elements_list_fragment_layout, container, false);
        // Setting the list view
        expandableListViewDeviceGroupElements = v.findViewById(R.id.expandableListViewDeviceGroupElements);
        // Design mechanism
        Button buttonGlobalPresets = v.findViewById(R.id.globalGroupsButtonPresets);
        // With a null controller the layout keeps its default styling and the button icon is left
        // untinted.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setListDivider(expandableListViewDeviceGroupElements);
            designController.setGlobalGroupsToolBarBackground(v.findViewById(R.id.relativeLayoutSectionsFooter));
            int globalGroupsButtonGoNextIconColor = DesignController.getColor("iconColor", -1);
            // Compound drawables come in the order left, top, right, bottom, so index 2 is the
            // right icon. mutate() limits the colour filter to this button's drawable instead of
            // the shared drawable state.
            Drawable buttonGoNextDrawable =
                    buttonGlobalPresets.getCompoundDrawables()[2].mutate(); // Right compound drawables
            // -1 is the fallback when "iconColor" has no design value, and then a fixed resource
            // colour is applied.
            if (globalGroupsButtonGoNextIconColor != -1) {
                buttonGoNextDrawable.setColorFilter(globalGroupsButtonGoNextIconColor,
                        PorterDuff.Mode.SRC_IN);
            } else {
                buttonGoNextDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        // Passing group and index to the DevicesListAdapter
        // ======
        RiscoProtoBuffer.Group group = this.getArguments().getParcelable("GROUP");
        // getInt yields 0 when the key is absent.
        int groupIndex = this.getArguments().getInt("GROUP_INDEX");

        deviceGroupElementsListAdapter = new DevicesListAdapter(inflater, getActivity(), group, groupIndex);
        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);
        int count = deviceGroupElementsListAdapter.getGroupCount();
        // Expands every group so all devices show without a tap; with a count of 3, positions 0, 1
        // and 2 are expanded.
        for (int position = 0; position < count; position++) {
            expandableListViewDeviceGroupElements.expandGroup(position);
        }

        // Replaces the whole frame_container content with the rules list. addToBackStack(null)
        // lets back return to this device list.
        buttonGlobalPresets.setOnClickListener(v1 -> {
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.frame_container, new RulesListFragment());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        });

        return v;
    }


    /** On Resume of fragment */
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity fragmentActivity = this.getActivity();
        if (fragmentActivity == null) {
            return;
        }

        // The action bar is shown only when no alarm is active or the alarm is minimized. The cast
        // assumes the host activity is MainScreen.
        ActionBar actionBar = fragmentActivity.getActionBar();
        if (actionBar != null) {
            MainScreen mainScreen = (MainScreen) getActivity();
            if (!mainScreen.getAlarmManager().isAlarmActivated() || mainScreen.getAlarmManager().isAlarmMinimized()) {
                mainScreen.actionBarLock(false);
                actionBar.show();
            }
        }

        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0) {
            // With exactly one group the generic home-automation title is used; with more, the
            // group's name. In that case SharedState gets -1 as the resource id together with the
            // name string.
            if (RGSystem.getInstance().getHaManager().getGroups().size() == 1) {
                getActivity().setTitle(getString(R.string.home_automation));
                SharedState.setActionBarTitleStringResourceId(R.string.home_automation);
            } else {
                RiscoProtoBuffer.Group group = this.getArguments().getParcelable("GROUP");
                getActivity().setTitle(group.getName());

                SharedState.setActionBarTitleStringResourceId(-1);
                SharedState.setActionBarTitleString(group.getName());
            }
            if (expandableListViewDeviceGroupElements != null) {
                // Scrolls back to the flat position saved by onPause, or 0 on first show.
                expandableListViewDeviceGroupElements.setSelectionFromTop(index, 0);
            }

            IntentFilter filter = new IntentFilter("risco.homeautomation.devices.broadcast");
            // Any existing receiver is unregistered first, so repeated resumes leave only one
            // registered.
            if (devicesHasChangedReceiver != null) {
                getActivity().unregisterReceiver(devicesHasChangedReceiver);
                devicesHasChangedReceiver = null;
            }

            devicesHasChangedReceiver = new DeviceChangeReceiver();
            getActivity().registerReceiver(devicesHasChangedReceiver, filter);

        } else {
            // With no devices left, the back stack is popped inclusively down to its root,
            // removing this screen.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Set true while this list is resumed and reset to false in onPause.
        RGSystem.getInstance().setHomeAutomationRefreshState(true);
    }

    /** Default onPause() life-cycle method */
    @Override
    public void onPause() {
        super.onPause();

        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0) {
            if (expandableListViewDeviceGroupElements != null) {
                // The first visible flat position counts group headers as well as device rows.
                index = expandableListViewDeviceGroupElements.getFirstVisiblePosition();
            }
        }

        // The receiver can be null here when onResume took the no-devices branch and registered
        // none.
        if (devicesHasChangedReceiver != null) {
            getActivity().unregisterReceiver(devicesHasChangedReceiver);
            devicesHasChangedReceiver = null;
        }
        RGSystem.getInstance().setHomeAutomationRefreshState(false);
    }

    /** Method for an option item click */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is handled. Returning false lets other handlers process any other
        // item.
        if (id == android.R.id.home) {
            backButtonWasPressed();
            return true;
        }
        return false;
    }

    /**
     * Method for the back button pressed action
     */
    private void backButtonWasPressed() {
        getActivity().onBackPressed();
    }

    /**
     * An inner class, so it can reach the fragment's adapter and activity.
     */
    class DeviceChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogDebug.i(TAG, "detectorsHasChangedReceiver");
            // Skips the broadcast when the empty layout was shown (no adapter) or the fragment is
            // no longer attached to an activity.
            if (deviceGroupElementsListAdapter == null || getActivity() == null || !isAdded()) {
                return;
            }

            // The adapter update is posted to the UI thread because it changes what the list view
            // displays.
            getActivity().runOnUiThread(() -> {
                deviceGroupElementsListAdapter.organizeAndNotifyDataSetInvalidated();
            });

        }
    }
}
