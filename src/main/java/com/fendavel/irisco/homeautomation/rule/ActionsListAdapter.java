/*
 * Shows each action of a rule as a list row with the target device's name, its category label and
 * a text for the action's value. The device is looked up through the HA manager by the action's
 * device uid. The adapter works directly on the list it is given, so deleting a row after
 * confirmation removes the action from the caller's list too. Tapping a row's on/off button opens
 * a DeviceFragment in the activity's frame container, passing the action and its list position so
 * that screen can edit it. The state text is built per device type from the action's float value.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;

import java.util.List;
import java.util.Locale;

public class ActionsListAdapter extends BaseAdapter {

    /**
     * Backing list, edited in place by deletions and swapped out by setData.
     */
    private List<RiscoProtoBuffer.ActionAddress> actions;
    private LayoutInflater inflater;
    private FragmentActivity fragmentActivity;

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textViewDeviceName;
        TextView textViewState;
        ImageView imageViewDelete;
        Button buttonOnOff;
    }

    public ActionsListAdapter(LayoutInflater inflater, List<RiscoProtoBuffer.ActionAddress> actions, FragmentActivity fragmentActivity) {
        this.inflater = inflater;
        this.fragmentActivity = fragmentActivity;
        this.actions = actions;
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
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

        final RiscoProtoBuffer.ActionAddress action = actions.get(position);
        // The lookup can return null when the HA manager has no device with that uid; the row then
        // shows placeholder text and the on/off button does nothing.
        final RiscoProtoBuffer.Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(action.getDeviceUid());
        if(device != null) {
            String deviceTypeStr = RGSystem.getInstance().getHaManager().getDeviceTypeStr(device);

            // An empty device name falls back to the product description.
            String deviceName = device.getName().equals("") ? device.getProductDescription() : device.getName();
            holder.textViewDeviceName.setText(deviceName + " (" + fragmentActivity.getString(getDeviceTypeName(deviceTypeStr)) + ")");
            holder.textViewState.setText(getStateText(action, deviceTypeStr, device));
        }else{
            holder.textViewDeviceName.setText("Null");
            holder.textViewState.setText("Null");
        }

        // The listener captures the position at bind time; after a removal, notifyDataSetChanged
        // rebinds the visible rows so each listener gets its new position.
        holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteActionAddress(position);
            }
        });

        // When this design flag is true the button is drawn selected; nothing here clears it, so a
        // recycled row keeps whatever state it had.
        if(RGSystem.getInstance().isFalckDesign()){
            holder.buttonOnOff.setSelected(true);
        }
        holder.buttonOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(device != null) {
                    // Uses the device name, or the product description when the name is null or
                    // empty, for both the activity title and the shared action-bar title.
                    fragmentActivity.setTitle(device.getName() != null && !device.getName().equals("") ? device.getName() : device.getProductDescription());
                    SharedState.setActionBarTitleStringResourceId(-1);
                    SharedState.setActionBarTitleString(device.getName() != null && !device.getName().equals("") ? device.getName() : device.getProductDescription());

                    // The list position travels as ACTION_UID so the device screen can tell which
                    // entry of this list the action is.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNewDevice", false);
                    bundle.putInt("endPointId", device.getUid());
                    bundle.putParcelable("ACTION", action);
                    bundle.putInt("ACTION_UID", position);
                    DeviceFragment deviceFragment = new DeviceFragment();
                    deviceFragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, deviceFragment);
                    transaction.setTransition(transaction.TRANSIT_FRAGMENT_OPEN);
                    // Adding to the back stack lets Back return to this list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        return view;
    }

    /**
     * Asks for confirmation first; only the positive button removes the entry and refreshes the
     * list, and the negative button does nothing.
     */
    private void deleteActionAddress(final int position) {
        RiscoAlertDialog alertDialog = new RiscoAlertDialog(fragmentActivity,
                fragmentActivity.getString(R.string.alerts),
                fragmentActivity.getString(R.string.delete_rule_message),
                fragmentActivity.getString(R.string.ok), true);

        alertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                actions.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
        alertDialog.show();
    }

    // Used to get resource string of an action's type
    private int getDeviceTypeName(String deviceType) {
        int deviceResourceId;
        switch (deviceType) {
            case "BINARY_SWITCH":
            case "MULTILEVEL_SWITCH":
                deviceResourceId = R.string.lighting;
                break;
            case "SHUTTER":
                deviceResourceId = R.string.shutters_and_curtains;
                break;
            case "THERMOSTAT":
                deviceResourceId = R.string.climate_control;
                break;
            case "BOILER":
                deviceResourceId = R.string.water_heater;
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                deviceResourceId = R.string.door_locks;
                break;
            default:
                deviceResourceId = R.string.other;
                break;
        }

        return deviceResourceId;
    }

    // Used to get a string of an action's state
    private String getStateText(RiscoProtoBuffer.ActionAddress action, String deviceType, RiscoProtoBuffer.Device device) {
        String statusText = "";

        switch (deviceType) {
            case "BINARY_SWITCH":
            case "BOILER":
                // Zero reads as off; any other value, negatives included, reads as on.
                statusText = action.getFloatValue() == 0 ? fragmentActivity.getString(R.string.turn_off) : fragmentActivity.getString(R.string.turn_on);
                break;
            case "MULTILEVEL_SWITCH":
                if (action.getFloatValue() == 0) {
                    statusText = fragmentActivity.getString(R.string.turn_off);
                } else {
                    // values are from 0 to 99
                    float value = action.getFloatValue() > 99 ? 99 : Math.round((action.getFloatValue() * 99) / 99);
                    statusText = fragmentActivity.getString(R.string.turn_on) + ", " + value + "%";
                }
                break;
            case "THERMOSTAT":
                // The raw float is printed with a Celsius sign, so 21.5 shows the set-to text
                // followed by 21.5°C.
                statusText = fragmentActivity.getString(R.string.set_to_degree) + " " + action.getFloatValue() + "\u00B0C";
                break;
            case "SHUTTER":
                // The value is truncated to an int before scaling 0–99 onto 0–100: 99 gives 100
                // and fully open, 0 gives fully close, and 50 gives 50.505, rounded to 51, in the
                // opened text.
                int percentage = Math.round((int) action.getFloatValue() * (100f / 99f));
                if (percentage == 0) {
                    statusText = fragmentActivity.getString(R.string.fully_close);
                } else if (percentage == 100) {
                    statusText = fragmentActivity.getString(R.string.fully_open);
                } else {
                    statusText = String.format(Locale.getDefault(), fragmentActivity.getString(R.string.value_opened), percentage);
                }
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                int actionValue = (int) action.getFloatValue();
                // The specific device type decides between lock wording and barrier wording.
                String specificType = HAManager.getDeviceTypeStrSpecific(device);

                if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                    // Any positive value reads as lock; zero or less reads as unlock.
                    statusText = actionValue > 0 ? fragmentActivity.getString(R.string.lock) : fragmentActivity.getString(R.string.unlock);
                } else if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                    // Only 255 and 0 have a label; any other barrier value leaves the text empty.
                    if (actionValue == 0xff) {
                        statusText = fragmentActivity.getString(R.string.open);
                    } else if (actionValue == 0) {
                        statusText = fragmentActivity.getString(R.string.close);
                    }
                }
            default:
                break;
        }
        return statusText;
    }

    /**
     * Replaces the backing list without calling notifyDataSetChanged, so rows keep showing the old
     * data until the adapter is next refreshed.
     */
    public void setData(List<RiscoProtoBuffer.ActionAddress> newActions) {
        this.actions = newActions;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id is not stable across deletions.
        return position;
    }
}
