/*
 * Lists utility outputs from the system model, showing either only door locks (device type 3) or
 * every other type, chosen by the IS_DOOR_LOCK argument. When nothing matches, an empty-state
 * layout is returned instead. Row events arrive through the view holder listener interface. Each
 * event builds a request model holding the device id, type and command. requestChangeForDevice
 * authenticates and sends it on the ICAPI worker, updates the system state on success, and
 * refreshes the list on the UI thread. The list is disabled from the tap until the refresh, and a
 * loading dialog covers the request.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UtilityOutput;
import com.fendavel.irisco.cloud.response.SetOutputStatus;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoLoadingDialog;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.AutomationListItemViewHolder;
import com.fendavel.irisco.views.viewholders.IAutomationListItemViewHolderListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import riscorecyclerview.adapters.RecyclerViewAdapter;
import riscorecyclerview.base.IViewHolderFactory;

/**
 * Lists the automation outputs or the door locks and lets the user control them.
 */
public class AutomationFragment extends Fragment implements IAutomationListItemViewHolderListener {

    private final static String TAG = "AutomationFragment";
    /**
     * Argument key; true shows door locks, false or absent shows all other outputs.
     */
    public final static String IS_DOOR_LOCK = "IS_DOOR_LOCK";


    private String mScreenName = "Automation";

    private Boolean isDoorLock = false;
    private static boolean sIsLoading;
    /**
     * Filtered list shared with the adapter; replaced by updateList.
     */
    private ArrayList<UtilityOutput> devices;

    private RecyclerView recyclerView;
    private RecyclerViewAdapter<UtilityOutput, AutomationListItemViewHolder> adapter;

    // loading dialog
    private RiscoLoadingDialog mLoadingDialog;

    /**
     * Returns a new instance
     *
     * @return AutomationFragment
     */
    public static AutomationFragment newInstance() {
        // No arguments are set here, so the instance shows non-door-lock outputs unless the caller
        // adds IS_DOOR_LOCK.
        AutomationFragment frag = new AutomationFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            isDoorLock = getArguments().getBoolean(AutomationFragment.IS_DOOR_LOCK);

        // The empty view is used when the system list is null or empty, or when filtering leaves
        // nothing. For example, if every output is a door lock and isDoorLock is false, the empty
        // view is shown.
        if (RGSystem.getInstance().getArrayUtilityOutput() == null || RGSystem.getInstance().getArrayUtilityOutput().size() == 0 || isNoDevicesToShow())
            return getEmptyView(inflater, container);

        View view = inflater.inflate(R.layout.fragment_automation, container, false);
        int actionBarSize = 0;
        actionBarSize = ConstantsRisco.getActionBarSize(getActivity());
        // Top padding equal to the action bar height keeps the first row below the bar.
        view.setPadding(0, actionBarSize, 0, 0);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        devices = getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput());

        displayData();

        return view;
    }

    private View getEmptyView(LayoutInflater inflater, ViewGroup container) {
        View emptyView = inflater.inflate(R.layout.empty_list_layout, container, false);

        TextView emptyListViewMessage = (TextView) emptyView.findViewById(R.id.emptyListViewMessage);
        emptyListViewMessage.setText(R.string.empty_automation_list);

        DesignController controller = DesignController.getInstance(getActivity());
        if (!(controller instanceof DefaultDesignController)) {
            // Non-default designs tint the message background with "menuScreenBackgroundColor",
            // with -1 as the fallback.
            DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", -1);
        }

        return emptyView;
    }

    /**
     * Initialize the local data model, the recycler view and its adapter.
     */
    private void displayData() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        final AutomationFragment listener = this;

        // Each holder gets this fragment as its listener, so row taps reach onClick,
        // onCheckedChanged and onDoorLockButtonPressed.
        final IViewHolderFactory<UtilityOutput, AutomationListItemViewHolder> factory = new IViewHolderFactory<UtilityOutput, AutomationListItemViewHolder>() {
            @Override
            public AutomationListItemViewHolder create(View view) {
                return new AutomationListItemViewHolder(view, listener);
            }
        };

        adapter = new RecyclerViewAdapter<UtilityOutput, AutomationListItemViewHolder>(devices, R.layout.automation_list_item, factory);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the shared dialog manager's dialog; this fragment's own loading dialog is
        // handled in onDestroy.
        DialogManager.getInstance().dismissDialog();
    }

    @Override
    public void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    /**
     * Keeps only type 3 for door locks, or every other type otherwise. Input types [3, 1, 3] give
     * two entries when isDoorLock is true and one when it is false. A null input gives an empty
     * list.
     */
    private ArrayList<UtilityOutput> getFilteredDevicesByDoorLock(ArrayList<UtilityOutput> devices) {
        ArrayList<UtilityOutput> filterDevices = new ArrayList<>();
        if (devices == null)
            return filterDevices;

        for (UtilityOutput device : devices) {
            if (isDoorLock && device.getDeviceType() == 3) { //Door Lock
                filterDevices.add(device);
            } else if (!isDoorLock && device.getDeviceType() != 3) { //Automation/light
                filterDevices.add(device);
            }
        }
        return filterDevices;
    }

    private boolean isNoDevicesToShow() {
        return getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput()).size() == 0;
    }

    /**
     * Displays the progress dialog on the screen
     */
    private void showLoading() {
        // Created once on first use and reused for later requests.
        if (mLoadingDialog == null) {
            mLoadingDialog = new RiscoLoadingDialog(getActivity(), getString(R.string.updating));
        }
        mLoadingDialog.show();
    }

    /**
     * Hides the progress dialog from the screen
     */
    private void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Performs the actual ICApi call to set the specific status of the device
     */
    private void requestChangeForDevice(final UtilityOutput device) {
        // The request carries a single-element list. The activity is held weakly so the worker
        // does not keep it alive. At every early exit (responses not wanted, authentication
        // failed, activity gone) the loading dialog is hidden and the list is not refreshed.
        showLoading();
        final ArrayList<UtilityOutput> arrayDevices = new ArrayList<>();
        arrayDevices.add(device);

        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
        Runnable auth = new Runnable() {
            @Override
            public void run() {
                final RGSystem system = RGSystem.getInstance();
                final RGUser user = RGUser.getInstance();
                final ICAPI icapi = new ICAPI();
                if (!ICAPI.canReturnResponseToActivity()) {
                    hideLoading();
                    return;// not return a response
                }
                boolean returnValue = icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword());
                if (!returnValue) {
                    hideLoading();
                    return;
                }
                // send the request to set the output devices status
                final SetOutputStatus status = icapi.setOutputStatus(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()), arrayDevices);

                final Activity activity = weakActivity.get();
                if (activity == null || !ICAPI.canReturnResponseToActivity()) {
                    hideLoading();
                    return;
                }
                // update the system state when the request succeeded
                final boolean hasError = ICAPI.isError(activity, status.getResponseState());
                if (!hasError)
                    RGSystem.getInstance().setSystemStateAfterSetRequests(status.getControlPanelState(), null);

                if (!ICAPI.canReturnResponseToActivity()) {
                    hideLoading();
                    return;
                }


                // Adapter and view changes must run on the UI thread, so the refresh is posted to
                // the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList(getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput()));
                        recyclerView.setEnabled(true);
                        hideLoading();
                    }
                });
            }
        };
        ICAPI.execute(auth);
    }

    /**
     * The users pressed a button on the pulse model device
     * Create the model and send request
     *
     * @param device UtilityOutput pulse device
     */
    private void onPulseButtonPressed(final UtilityOutput device) {
        // create the model object for the request
        UtilityOutput act = new UtilityOutput();
        act.setDeviceID(device.getDeviceID());
        act.setDeviceType(device.getDeviceType());
        // A pulse output is always sent command 1.
        act.setLastCommand(1);

        // update the ICApi
        requestChangeForDevice(act);
    }

    /**
     * The user toggled an on-off model device
     * Create the model and send request
     *
     * @param device UtilityOutput device
     */
    private void onToggleButtonChanged(final UtilityOutput device, final boolean isChecked) {
        if (device == null) return;

        // create the model object for the request.
        UtilityOutput act = new UtilityOutput();
        act.setDeviceID(device.getDeviceID());
        act.setDeviceType(device.getDeviceType());
        // A toggle sends 1 when switched on and 0 when switched off.
        if (isChecked) {
            act.setLastCommand(1);
        } else {
            act.setLastCommand(0);
        }

        requestChangeForDevice(act);
    }


    //================================================================================
    // Implementation of IAutomationListItemViewHolderListener
    //================================================================================

    @Override
    public void onClick(UtilityOutput device) {
        // Stays disabled until the request's UI refresh enables it again.
        recyclerView.setEnabled(false);
        // user pressed the button on the pulse model
        onPulseButtonPressed(device);
    }

    @Override
    public void onCheckedChanged(UtilityOutput device, boolean checked) {
        recyclerView.setEnabled(false);
        // user pressed the button on the on-off model
        onToggleButtonChanged(device, checked);
    }

    @Override
    public void onDoorLockButtonPressed(UtilityOutput device, int command) {
        recyclerView.setEnabled(false);
        //create the model object for the request
        UtilityOutput act = new UtilityOutput();
        act.setDeviceID(device.getDeviceID());
        act.setDeviceType(device.getDeviceType());
        // The command from the row is sent unchanged.
        act.setLastCommand(command);

        //update the ICApi
        requestChangeForDevice(act);
    }

    /**
     * Replaces both the field and the adapter data, then redraws every row.
     */
    public void updateList(ArrayList<UtilityOutput> newDevices) {
        devices = newDevices;
        adapter.setData(newDevices);
        adapter.notifyDataSetChanged();
    }
}
