/*
 * Shows the devices of one smart-home group for version 2 or later. Instead of a broadcast
 * receiver, it observes the HA manager's live device array. onCreateView builds the adapter from
 * the "GROUP" argument and the list view, then starts observing with this fragment as lifecycle
 * owner. onResume observes again and onPause removes the observer, while the scroll position is
 * saved and restored the same way as in DevicesListFragment. onChanged either refreshes the whole
 * adapter when the device count differs, or re-binds only the visible rows whose lastUpdated value
 * changed.
 */
package com.fendavel.irisco.homeautomation.main;

import android.app.ActionBar;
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
import androidx.lifecycle.Observer;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.DevicesListAdapterV2;
import com.fendavel.irisco.smarthome.v2.ui.rules.RulesListFragmentV2;
import com.fendavel.irisco.smarthome.v2.utils.streams.StreamUtils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Fragment holding the list of devices for a Group of devices, observing live device updates.
 */
public class DevicesListV2Fragment extends Fragment implements Observer<RiscoProtoBuffer.DeviceArray> {


    /** Log tag */
    private static final String TAG = "DevicesListFragment";
    /** View that presents the Group's Devices list */
    private ExpandableListView             expandableListViewDeviceGroupElements;

    /** Current position in te Devices list */
    private int                            index                                        = 0;

    /**
     * Stays null when the empty layout is shown; onChanged returns early in that case.
     */
    private DevicesListAdapterV2 deviceGroupElementsListAdapter;

    /** Default onCreate() */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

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
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setListDivider(expandableListViewDeviceGroupElements);
            designController.setGlobalGroupsToolBarBackground(v.findViewById(R.id.relativeLayoutSectionsFooter));
            int globalGroupsButtonGoNextIconColor = DesignController.getColor("iconColor", -1);
            Drawable buttonGoNextDrawable =
                    buttonGlobalPresets.getCompoundDrawables()[2].mutate(); // Right compound drawables
            // -1 marks that "iconColor" has no design value, so the fixed icons_color resource is
            // applied instead.
            if (globalGroupsButtonGoNextIconColor != -1) {
                buttonGoNextDrawable.setColorFilter(globalGroupsButtonGoNextIconColor,
                        PorterDuff.Mode.SRC_IN);
            } else {
                buttonGoNextDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        // Passing group and list view to the DevicesListAdapterV2
        // ======
        RiscoProtoBuffer.Group group = this.getArguments().getParcelable("GROUP");

        // The adapter also receives the list view itself, unlike the version-1 adapter, which
        // receives a group index.
        deviceGroupElementsListAdapter = new DevicesListAdapterV2(inflater, getActivity(), group,expandableListViewDeviceGroupElements);
        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);
        int count = deviceGroupElementsListAdapter.getGroupCount();
        for (int position = 0; position < count; position++) {
            expandableListViewDeviceGroupElements.expandGroup(position);
        }

        buttonGlobalPresets.setOnClickListener(v1 -> {
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();

            // Opens the version-2 rules list; back returns here because of addToBackStack(null).
            fragmentTransaction.replace(R.id.frame_container, new RulesListFragmentV2());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        });

        // With the fragment as lifecycle owner, LiveData delivers updates only while the fragment
        // is at least started. It drops the observer when the fragment is destroyed.
        RGSystem.getInstance().getHaManager().getLiveDevices().observe(this,this);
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
                expandableListViewDeviceGroupElements.setSelectionFromTop(index, 0);
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        try{
            // Re-attaches the observer removed in onPause. The catch absorbs any Throwable,
            // including a null HA manager, so the refresh flag below is still set.
            RGSystem.getInstance().getHaManager().getLiveDevices().observe(this,this);
        }
        catch (Throwable ex){

        }

        RGSystem.getInstance().setHomeAutomationRefreshState(true);
    }

    /** Default onPause() life-cycle method */
    @Override
    public void onPause() {
        super.onPause();

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The scroll position is saved only when the list exists and devices are present;
        // otherwise the previous index is kept.
        if (expandableListViewDeviceGroupElements != null && haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0) {
            index = expandableListViewDeviceGroupElements.getFirstVisiblePosition();
        }
        try{
            // haManager may be null here; the catch absorbs the resulting exception.
            haManager.getLiveDevices().removeObserver(this);
        }
        catch (Throwable ex){}
        RGSystem.getInstance().setHomeAutomationRefreshState(false);
    }

    /** Method for an option item click */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
     * Called by LiveData with each new device array. It picks between a full refresh and a
     * targeted re-bind of the visible rows.
     */
    @Override
    public void onChanged(RiscoProtoBuffer.DeviceArray deviceArray) {
        if (deviceGroupElementsListAdapter == null) {
            return;
        }
        // A differing device count means devices were added or removed, so the whole adapter is
        // refreshed. For example, 5 shown against 6 received triggers refresh().
        if(deviceGroupElementsListAdapter.getDeviceCount()!=deviceArray.getDeviceList().size()){
            deviceGroupElementsListAdapter.refresh();
        }
        else{
            // With equal counts, only the visible flat range is checked, for example positions 10
            // to 15.
            int firstVisiblePosition=expandableListViewDeviceGroupElements.getFirstVisiblePosition();
            int lastVisiblePosition=expandableListViewDeviceGroupElements.getLastVisiblePosition();

            for(int index=firstVisiblePosition;index<=lastVisiblePosition;index++){
                // These are flat list items, so group headers are skipped by the instanceof Device
                // check below.
                Object item=expandableListViewDeviceGroupElements.getAdapter().getItem(index);
                if(item instanceof RiscoProtoBuffer.Device){
                    RiscoProtoBuffer.Device oldDevice=(RiscoProtoBuffer.Device)item;
                    // Matches the shown device to the new array by uid; the null check covers a
                    // uid that is not in the new array.
                    RiscoProtoBuffer.Device newDevice= StreamUtils.getInstance().filterFirst(deviceArray.getDeviceList(),device -> device.getUid()==oldDevice.getUid());
                    // A changed lastUpdated, for example 100 against 105, marks the row as stale.
                    if(newDevice!=null && oldDevice.getLastUpdated()!=newDevice.getLastUpdated()){
                        deviceGroupElementsListAdapter.notifyDataSetChanged();
                        // Child views are indexed from the first visible row: flat index 12 with
                        // first visible 10 is child 2. getView then re-binds that existing row
                        // view in place.
                        View childView=expandableListViewDeviceGroupElements.getChildAt(index-firstVisiblePosition);
                        expandableListViewDeviceGroupElements.getAdapter().getView(index,childView,expandableListViewDeviceGroupElements);
                    }
                }
            }
        }
    }
}
