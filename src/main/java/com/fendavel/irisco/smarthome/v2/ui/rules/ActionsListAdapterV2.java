/*
 * Turns a flat list of rule actions into rows, one per distinct device uid, and binds each row to
 * that device's name and a summary of its actions. The uid list is built from the actions list in
 * the constructor and again in every notifyDataSetChanged, so any change to the actions list must
 * be followed by that call. Each bind looks the device up through RGSystem's HAManager. Deleting
 * asks for confirmation first. Editing hands a separate list of the device's actions, along with
 * the rule fragment, to a new screen on the back stack.
 */
package com.fendavel.irisco.smarthome.v2.ui.rules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.utils.bi.ActionAddressBasicInformation;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows the actions of a second-version rule, one row per device: its name and what the rule does
 * to it (a device may have several actions, e.g. a thermostat's mode and set point). Delete
 * removes the device's actions from the rule's list, which is kept by reference; the on/off
 * button opens ActionAddressFragment to edit them, which reports back to the rule screen.
 */
public class ActionsListAdapterV2 extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The list is held by reference, so deletions here change the caller's list; a null argument
     * becomes an empty list that only this adapter holds.
     */
    private final ArrayList<ActionAddress> actions;
    private final FragmentActivity fragmentActivity;
    private final RuleFragmentV2 ruleFragment;
    /**
     * Device uids in the order their first action appears.
     */
    private final ArrayList<Integer> deviceUids = new ArrayList<>();

    /**
     * The holder is kept in the row's tag, so a recycled row skips the findViewById calls.
     */
    static class ViewHolder {
        TextView textViewDeviceName;
        TextView textViewState;
        ImageButton imageViewDelete;
        Button buttonOnOff;
    }

    public ActionsListAdapterV2(LayoutInflater inflater, ArrayList<ActionAddress> actions, FragmentActivity fragmentActivity, RuleFragmentV2 ruleFragment) {
        this.inflater = inflater;
        this.actions = actions != null ? actions : new ArrayList<>();
        this.fragmentActivity = fragmentActivity;
        this.ruleFragment = ruleFragment;
        // This must run before the list first asks getCount, which reads deviceUids.
        groupByDevice();
    }

    /**
     * Clearing first keeps repeated calls from duplicating uids. Actions for uids 5, 7, 5 give the
     * rows 5 and 7, with both uid-5 actions under the first row.
     */
    private void groupByDevice() {
        deviceUids.clear();
        for (ActionAddress action : actions) {
            if (!deviceUids.contains(action.getDeviceUid())) {
                deviceUids.add(action.getDeviceUid());
            }
        }
    }

    /**
     * Builds a new list on every call and keeps the actions' order; an unknown uid gives an empty
     * list.
     */
    private ArrayList<ActionAddress> getActionsOfDevice(int deviceUid) {
        ArrayList<ActionAddress> deviceActions = new ArrayList<>();
        for (ActionAddress action : actions) {
            if (action.getDeviceUid() == deviceUid) {
                deviceActions.add(action);
            }
        }
        return deviceActions;
    }

    @Override
    public int getCount() {
        return deviceUids.size();
    }

    @Override
    public Object getItem(int position) {
        return getActionsOfDevice(deviceUids.get(position));
    }

    @Override
    public long getItemId(int position) {
        return deviceUids.get(position);
    }

    /**
     * Regrouping before the base call lets the list see the new row count when it redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        groupByDevice();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.ha_new_preset_device_list_row, parent, false);
            holder = new ViewHolder();
            holder.textViewDeviceName = (TextView) view.findViewById(R.id.textViewDeviceName);
            holder.textViewState = (TextView) view.findViewById(R.id.textViewState);
            holder.imageViewDelete = (ImageButton) view.findViewById(R.id.imageViewDelete);
            holder.buttonOnOff = (Button) view.findViewById(R.id.buttonOnOff);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final int deviceUid = deviceUids.get(position);
        final ArrayList<ActionAddress> deviceActions = getActionsOfDevice(deviceUid);
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The device is null when there is no HAManager or the uid is not found. The row then
        // shows the unavailable text, and its edit button does nothing.
        final Device device = haManager != null ? haManager.getDeviceByDeviceUid(deviceUid) : null;
        if (device != null) {
            holder.textViewDeviceName.setText(device.getName().equals("") ? device.getProductDescription() : device.getName());
        } else {
            holder.textViewDeviceName.setText(fragmentActivity.getString(R.string.rule_device_unavailable));
        }
        // The state text sums up all of the device's actions together, not just the first.
        holder.textViewState.setText(ActionAddressBasicInformation.getAddressInfo(fragmentActivity, deviceActions, false));

        if (RGSystem.getInstance().isFalckDesign()) {
            holder.buttonOnOff.setSelected(true);
        }
        // The listeners are set on every bind, so a recycled row acts on the uid of its current
        // position.
        holder.imageViewDelete.setOnClickListener(v -> deleteDeviceActions(deviceUid));
        holder.buttonOnOff.setOnClickListener(v -> {
            if (device != null) {
                editDeviceActions(device, deviceActions);
            }
        });
        return view;
    }

    /**
     * The device name goes to both the activity title and SharedState; when the name is null or
     * empty, its product description is used instead.
     */
    private void editDeviceActions(Device device, ArrayList<ActionAddress> deviceActions) {
        String title = device.getName() != null && !device.getName().equals("") ? device.getName() : device.getProductDescription();
        fragmentActivity.setTitle(title);
        SharedState.setActionBarTitleStringResourceId(-1);
        SharedState.setActionBarTitleString(title);

        ArrayList<Integer> devicesUidList = new ArrayList<>();
        devicesUidList.add(device.getUid());
        Bundle extras = new Bundle();
        extras.putBoolean(ActionAddressFragment.IS_NEW_DEVICE, false);
        extras.putIntegerArrayList(ActionAddressFragment.DEVICES_UID_LIST, devicesUidList);
        // deviceActions comes fresh from getActionsOfDevice, so removing entries from it leaves
        // the adapter's own list unchanged.
        extras.putParcelableArrayList(ActionAddressFragment.ACTIONS, deviceActions);

        ActionAddressFragment actionAddressFragment = new ActionAddressFragment(ruleFragment);
        actionAddressFragment.setArguments(extras);
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, actionAddressFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding to the back stack makes Back return to the screen this fragment replaced.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void deleteDeviceActions(final int deviceUid) {
        RiscoAlertDialog alertDialog = new RiscoAlertDialog(fragmentActivity,
                fragmentActivity.getString(R.string.alerts),
                fragmentActivity.getString(R.string.delete_rule_message),
                fragmentActivity.getString(R.string.ok), true);
        alertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                // Removing through the iterator, not the list, avoids a
                // ConcurrentModificationException while looping.
                Iterator<ActionAddress> iterator = actions.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getDeviceUid() == deviceUid) {
                        iterator.remove();
                    }
                }
                // This rebuilds deviceUids so the deleted device's row disappears.
                notifyDataSetChanged();
            }

            @Override
            public void onNegativeButtonPressed() {
            }
        });
        alertDialog.show();
    }
}
