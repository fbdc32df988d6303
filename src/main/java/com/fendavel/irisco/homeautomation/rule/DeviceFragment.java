/*
 * Lets the user pick a home-automation device and a target value for one rule action, either
 * adding a new action or editing an existing one. onCreateView reads the fragment arguments and
 * builds one of two screens. In add mode, group and device spinners are filled from the HAManager
 * lists. In edit mode, each spinner holds a single fixed entry and is disabled. Picking or loading
 * a device shows a switch, a seek bar or a thermostat arc, chosen by its device type string. The
 * save menu item turns those controls into an ActionAddress and hands it to the host activity
 * through OnActionAddressChangedListener. newDevice, temperature and the minTemp/step fields carry
 * state between the spinner listeners, the thermostat arc and the save path.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.homeautomation.SeekArc;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Expects an arguments Bundle carrying the keys below; onCreateView,
 * setViewForChangingExistingDevice and updateExistingDeviceState all read it through
 * getArguments().
 */
public class DeviceFragment extends Fragment {

    public static final String TAG = "DeviceFragment";


    /**
     * Argument key for the position of the edited action in the host's list, read with a default
     * of -1. The stored key text differs from the constant name, so callers must use the constant.
     */
    public static final String ACTION_INDEX = "ACTION_UID";
    /**
     * Argument key for the Parcelable ActionAddress being edited; both the edit-mode setup and the
     * save path read it.
     */
    public static final String ACTION = "ACTION";
    /**
     * Argument key for a Serializable list of device uids already used by the rule; it is read
     * only in add mode, where those devices are left out of the device spinner.
     */
    public static final String DEVICES_UID_LIST = "DEVICES_UID_LIST";
    /**
     * Argument key for the mode flag; a missing key reads as false, so the fragment opens in edit
     * mode.
     */
    public static final String IS_NEW_DEVICE = "isNewDevice";
    /**
     * Argument key for the uid of the device being edited, read with a default of -1.
     */
    public static final String DEVICE_UID = "endPointId";

    // ======================================================================================== //

    // ------------------------------------------ Views ------------------------------------------
    private View rootView;
    /**
     * Hidden whenever exactly one group exists, because the group choice is then implied.
     */
    private RelativeLayout relativeLayoutGroups;
    /**
     * Hidden in add mode when the chosen group has no device left to add;
     * setSpinnerDevicesForAddingNewDevice makes it visible again.
     */
    private RelativeLayout relativeLayoutDevices;

    /**
     * In add mode its positions index a name-sorted copy of the groups; in edit mode it shows one
     * disabled entry.
     */
    private Spinner spinnerGroups;
    /**
     * In add mode its positions index the sorted device list passed to
     * setSpinnerDevicesForAddingNewDevice.
     */
    private Spinner spinnerEndPoints;

    /**
     * On/off target for binary switches, boilers and entry controls; its checked state also
     * enables the plus and minus images.
     */
    private Switch switchOnOff;

    /**
     * Container toggled by showSeekBarProgress for shutters and multilevel switches.
     */
    private LinearLayout linearLayoutSeekBar;
    /**
     * Level target; its max is set to 99 for SHUTTER devices and to 90 for every other type before
     * each use.
     */
    private SeekBar seekBarProgres;

    /**
     * Its progress is an offset from minTemp, converted back to degrees by calcDegreeByProgreess.
     */
    private SeekArc seekArcThermostat;
    private TextView textViewTemperature;

    // --------------------------------------- Member values  ----------------------------------

    // A callback interface that all activities containing this fragment must implement.
    private OnActionAddressChangedListener addressChangedListener;
    /**
     * minTemp, maxTemp and step map arc progress to degrees; setThermostat resets the bounds to
     * 0..30 and then replaces them with the device property's bounds when it finds one.
     */
    private int minTemp = 14;
    private int maxTemp = 99;
    /**
     * Last setpoint chosen on the arc, written as the float value when a thermostat action is
     * saved.
     */
    private int temperature = 0;
    private int step = 1;
    /**
     * Device picked in add mode; null until the device spinner reports a selection and reset to
     * null on each group change. Saving while it is null only shows a toast.
     */
    private RiscoProtoBuffer.Device newDevice;
    /**
     * Uids excluded from the add-mode device list; set only in add mode.
     */
    private ArrayList<Integer> existingDevicesUidList;

    /**
     * Chooses between the add and edit paths in onCreateView, onOptionsItemSelected and
     * saveChanges.
     */
    private boolean isNewDevice;

    // ======================================================================================== //
    // =-----------------------------------------------------------=
    // =             Interfaces, Inner Classes, Enum               =
    // =-----------------------------------------------------------=

    // A callback / Listener interface that all activities containing this fragment must implement.
    public interface OnActionAddressChangedListener {

        /**
         * itemPosition is -1 when a new action is added, otherwise the ACTION_INDEX argument of
         * the edited action.
         */
        void onActionAddressChanged(int itemPosition, RiscoProtoBuffer.ActionAddress actionAddress);
    }

    // ======================================================================================== //
    // =-----------------------------------------------------------=
    // =             onAttach (called once the fragment is associated with its activity.)           =
    // =-----------------------------------------------------------=
    // Override onAttach to make sure that the container activity has implemented the callback
    // interface,  used to deliver events to the activity.

    @Override
    public void onAttach(Activity activity){
        // The superclass call comes first so the fragment is attached before the host is checked.
        super.onAttach(activity);

        // Make sure that the container activity has implemented
        //  the callback interface.
        try{
            // The cast throws ClassCastException when the host does not implement the listener; it
            // is rethrown with the activity's description, so a wrong host fails at attach time
            // rather than on save.
            addressChangedListener = (OnActionAddressChangedListener) activity;

        } catch(ClassCastException e){
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnHeadlineSelectedListener" );

        }

    }


    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, so there
        // would be no save item.
        setHasOptionsMenu(true);    // Init the menu
    }

    // ======================================================================================== //

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){

        // With no HA data, devices or rules, a placeholder view is returned and rootView stays
        // null; onOptionsItemSelected checks that before saving.
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getRules() == null) {
            View view = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView message = (TextView) view.findViewById(R.id.emptyListViewMessage);
            message.setText(R.string.empty_ha_list);
            return view;
        }

        // "Inflate" the layout for this fragment
        rootView = inflater.inflate(R.layout.ha_add_change_scene_layout, container, false);

        // Stays hidden until a THERMOSTAT device is loaded or picked.
        rootView.findViewById(R.id.linearLayoutThermostat).setVisibility(View.GONE);

        relativeLayoutGroups = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutGroups);
        relativeLayoutDevices = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutDevices);

        spinnerGroups = (Spinner) rootView.findViewById(R.id.spinnerGroups);
        spinnerEndPoints = (Spinner) rootView.findViewById(R.id.spinnerDevices);

        switchOnOff = (Switch) rootView.findViewById(R.id.switchOnOff);

        linearLayoutSeekBar = (LinearLayout) rootView.findViewById(R.id.linearLayoutSeekBar);
        seekBarProgres = (SeekBar) rootView.findViewById(R.id.seekBarProgres);

        seekArcThermostat = (SeekArc) rootView.findViewById(R.id.seekArcThermostat);
        textViewTemperature = (TextView) rootView.findViewById(R.id.textViewTemperature);

        // The arguments are assumed present; a null Bundle would fail on the next line.
        Bundle args = getArguments();
        isNewDevice = args.getBoolean(IS_NEW_DEVICE);

        // Both inits run before the mode setup, so the switch listener is active and the switch
        // starts unchecked before edit mode sets its stored state.
        initSwitch();
        initSeekBar();

        // Only add mode needs the exclusion list, and it must be read before
        // setViewForAddingNewDevice filters against it.
        if(isNewDevice){
            existingDevicesUidList = (ArrayList<Integer>) args.getSerializable(DEVICES_UID_LIST);
            setViewForAddingNewDevice();
        }else{
            setViewForChangingExistingDevice();
        }

        return rootView;
    }

    /**
     * Runs on every return to this screen, not just the first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        // When the HA device list has vanished or emptied while away, the whole back stack is
        // popped (null with INCLUSIVE pops every entry), leaving this editor.
        if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Fills the add-mode spinners. With one group, the device list is built at once; otherwise the
     * group spinner's listener builds it on each selection.
     */
    private void setViewForAddingNewDevice(){

        final ArrayList<RiscoProtoBuffer.Group> groups = RGSystem.getInstance().getHaManager().getGroups();

        if(groups.size() == 1){
            relativeLayoutGroups.setVisibility(View.GONE);

            final List<RiscoProtoBuffer.Device> devicesList = new ArrayList<>();

            // The group holds uids only, so each one is resolved against the HAManager device list
            // below.
            List<Integer> devicesUidList = groups.get(0).getDeviceList();

            // For each uid in the group, the first device with that uid is taken unless the rule
            // already uses it. The contains check stops a uid listed twice from appearing twice.
            // Example: group [3, 5, 3] with existing [5] yields device 3 once.
            for(int i=0; i<devicesUidList.size(); i++){
                for(RiscoProtoBuffer.Device device : RGSystem.getInstance().getHaManager().getDevices()){
                    if(device.getUid() == devicesUidList.get(i)){
                        if(!existingDevicesUidList.contains(devicesUidList.get(i))){
                            if(!devicesList.contains(device)){
                                devicesList.add(device);
                            }
                        }
                        // Stops scanning the devices once the uid has matched, whether or not the
                        // device was added.
                        break;
                    }
                }
            }

            // No device left to add: hide the device row and every value control; newDevice stays
            // null, so a save shows the toast.
            if(devicesList.size() == 0){
                relativeLayoutDevices.setVisibility(View.GONE);
                showThermostat(false);
                showSeekBarProgress(false);
                showSwitch(false);
            }
            else{
                setSpinnerDevicesForAddingNewDevice(devicesList);
            }
        }else{
            setSpinnerGroupsForAddingNewDevice();
        }

    }


    // ======================================================================================== //
    // =-----------------------------------------------------------=
    // =                        Actionbar  - Menu                    =
    // =-----------------------------------------------------------=

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ){

        // Inflates the save menu and tints its check icon through the current DesignController.
        inflater.inflate(R.menu.main_with_save_end_point, menu);

        MenuItem saveItem = menu.findItem(R.id.menuItemSave);
        int id = R.drawable.ha_green_check_icon;
        DesignController.getInstance(getActivity()).setActionBarMenuIconColor(saveItem, id);

        super.onCreateOptionsMenu(menu, inflater);

    }


    // ======================================================================================== //

    /**
     * When an item in the action bar is pressed, this method is called.
     *
     * @param item  the selected menu item.
     *
     * @return true if the home button was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ){

        // Handle item selection
        int itemSelectedId = item.getItemId();


        // The home arrow acts as the system back action and consumes the event.
        if(itemSelectedId == android.R.id.home) {
            this.backButtonWasPressed();
            return true;
        }
        // OK button was pressed
        if(itemSelectedId == R.id.menuItemSave && rootView != null){
            // addNewDeviceToRule's null branch shows the toast; true is returned before
            // popBackStack is reached.
            if(isNewDevice && newDevice == null){
                // Only the toast is shown and the screen stays open.
                addNewDeviceToRule();
                return true;
            }
            // Save pops only this fragment; the listener has already received the new or changed
            // action by then.
            saveChanges();
            getActivity().getSupportFragmentManager().popBackStack();
        }


        // A completed save also ends here, so the event is reported as not handled.
        return false;
    }

    // ======================================================================================== //

    /**
     * Called when the action bar home button was pressed.
     */
    private void backButtonWasPressed(){
        // Delegates to the activity so the back behaviour matches the system button.
        getActivity().onBackPressed();
    }

    /**
     * Rebuilds the edit screen from the DEVICE_UID and ACTION arguments: fixed spinners, then the
     * control for the device type preset to the stored float value.
     */
    private void setViewForChangingExistingDevice() {
        int rgsDeviceIndex = -1;
        RiscoProtoBuffer.ActionAddress actionAddress = null;

        Bundle args = getArguments();
        rgsDeviceIndex = args.getInt(DEVICE_UID,-1);
        // Devices are looked up by uid; the default of -1 applies when the argument is missing.
        RiscoProtoBuffer.Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(rgsDeviceIndex);

        actionAddress = args.getParcelable(ACTION); // the args contains the action address!!

        int numberOfGroups = RGSystem.getInstance().getHaManager().getGroups().size();

        // With a single group, the group row is hidden instead of being filled.
        if(numberOfGroups == 1){
            relativeLayoutGroups.setVisibility(View.GONE);
        }else{
            setSpinnerGroupsForExistingDevice(device);
        }

        setSpinnerEndPointsForExistingDevice(device, actionAddress);

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // The seek bar max has to be set before setProgress so a stored level above the old max is
        // not clamped.
        if (haManager.getDeviceTypeStr(device).equals("SHUTTER") ) {
            seekBarProgres.setMax(99);
        }else{
            seekBarProgres.setMax(90);
        }

        // Any type string not listed matches no case, so the controls keep the visibility they had
        // from onCreateView.
        switch (haManager.getDeviceTypeStr(device)) {
            case "SHUTTER":
                showThermostat(false);
                showSeekBarProgress(true);
                seekBarProgres.setEnabled(true);
                // The stored float is truncated to an int; 42.7 becomes progress 42.
                int currentSeekBarItem = (int)actionAddress.getFloatValue();
                seekBarProgres.setProgress(currentSeekBarItem);
                showSwitch(false);
                break;
            case "GENERIC_TYPE_ENTRY_CONTROL":
                showThermostat(false);
                showSeekBarProgress(false);
                showSwitch(true);
                // Only turns the switch on; for zero or below it keeps the unchecked state set by
                // initSwitch.
                if(actionAddress.getFloatValue() > 0){
                    switchOnOff.setChecked(true);
                }
                break;
            case "BINARY_SWITCH":
                showSwitch(true);
                // A positive stored value means checked; 0 means unchecked.
                switchOnOff.setChecked(actionAddress.getFloatValue() > 0 ? true : false);
                showSeekBarProgress(false);
                showThermostat(false);
                break;
            case "BOILER":
                showSwitch(true);
                switchOnOff.setChecked(actionAddress.getFloatValue() > 0 ? true : false);
                showSeekBarProgress(false);
                showThermostat(false);
                break;
            case "MULTILEVEL_SWITCH":
                showThermostat(false);
                showSeekBarProgress(true);
                seekBarProgres.setEnabled(true);
                currentSeekBarItem = (int)actionAddress.getFloatValue();
                seekBarProgres.setProgress(currentSeekBarItem);
                showSwitch(false);
                break;
            case "THERMOSTAT":
                showThermostat(true);
                showSeekBarProgress(false);
                showSwitch(false);
                // Passes the stored action so the arc starts at the saved setpoint instead of the
                // device's current value.
                setThermostat(device,actionAddress);
                break;
        }
    }

    /**
     * Shows the name of the first group whose device list holds the device's uid, or an empty
     * entry when none does. The spinner is disabled, so the group cannot be changed while editing.
     */
    private void setSpinnerGroupsForExistingDevice(RiscoProtoBuffer.Device device){



        List<String> groupNameList = new ArrayList<>();

        String groupName = "";

        Iterator<RiscoProtoBuffer.Group> iterator = RGSystem.getInstance().getHaManager().getGroups().iterator();
        while (iterator.hasNext()){
            RiscoProtoBuffer.Group group = iterator.next();
            if(group.getDeviceList().contains(device.getUid())){
                groupName = group.getName();
                break;
            }
        }

        groupNameList.add(groupName);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),R.layout.simple_spinner_item,groupNameList);

        spinnerGroups.setAdapter(adapter);

        spinnerGroups.setEnabled(false);
    }

    /**
     * Shows the device's name, or its product description when the name is null or empty, as a
     * single disabled entry.
     */
    private void setSpinnerEndPointsForExistingDevice(RiscoProtoBuffer.Device device, RiscoProtoBuffer.ActionAddress actionAddress){



        List<String> devicesNameList = new ArrayList<>();
        String endPointName = "";

        if(device.getName() != null && !device.getName().equals("")){
            endPointName = device.getName();
        }else{
            endPointName = device.getProductDescription();
        }

        devicesNameList.add(endPointName);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),R.layout.simple_spinner_item,devicesNameList);

        spinnerEndPoints.setAdapter(adapter);

        spinnerEndPoints.setEnabled(false);

    }

    private void setSpinnerGroupsForAddingNewDevice(){
        // Sorting a copy leaves the HAManager list order unchanged; the listener indexes this
        // sorted copy by spinner position.
        final ArrayList<RiscoProtoBuffer.Group> groups = new ArrayList<>(RGSystem.getInstance().getHaManager().getGroups());

        // Names are compared in lower case, so "alpha" sorts before "Beta".
        Collections.sort(groups,
                         new Comparator<RiscoProtoBuffer.Group>(){
                             @Override
                             public int compare( RiscoProtoBuffer.Group firstGroup, RiscoProtoBuffer.Group secondGroup ){
                                 return firstGroup.getName().toLowerCase().compareTo(
                                         secondGroup.getName().toLowerCase());
                             }
                         });

        ArrayList<String> groupNameList = new ArrayList<>();

        for(RiscoProtoBuffer.Group group : groups)
            groupNameList.add(group.getName());


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                                                R.layout.simple_spinner_item,
                                                                groupNameList){

            @Override
            public View getDropDownView( int position, View convertView, ViewGroup parent ){
                // set background and text color to the convertView view.
                View v = super.getDropDownView(position, null, parent);
                DesignController designController = DesignController.getInstance(getActivity());

                // Only non-default designs restyle the rows and popup background.
                if(!(designController instanceof DefaultDesignController)){
                    designController.setScreenBackground(v);
                }
                return v;
            }

        };

        adapter.setDropDownViewResource(R.layout.listitem_spinner_device);

        if(!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)){
            Drawable rectShapeDrawable = DesignController.getDrawableFromComplexColor(
                    "screenBackgroundColor");
            if(rectShapeDrawable != null){
                spinnerGroups.setPopupBackgroundDrawable(rectShapeDrawable);
            }
        }
        spinnerGroups.setAdapter(adapter);

        // Spinner reports the initially shown item too, so the device list is built for the first
        // group without a user tap.
        spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, final int spinnerGroupsPosition, long id ){
                // A group change clears the device choice and hides every control until the device
                // spinner reports its selection.
                newDevice = null;
                showSeekBarProgress(false);
                showThermostat(false);
                showSwitch(false);

                final List<RiscoProtoBuffer.Device> devicesList = new ArrayList<>();

                // The position indexes the sorted copy, matching the order the names were added
                // in.
                List<Integer> devicesUidList = groups.get(spinnerGroupsPosition).getDeviceList();

                // Same uid resolution and filtering as setViewForAddingNewDevice.
                for(int i=0; i<devicesUidList.size(); i++){
                    for(RiscoProtoBuffer.Device device : RGSystem.getInstance().getHaManager().getDevices()){
                        if(device.getUid() == devicesUidList.get(i)){
                            if(!existingDevicesUidList.contains(devicesUidList.get(i))){
                                if(!devicesList.contains(device)){
                                    devicesList.add(device);
                                }
                            }
                            break;
                        }
                    }
                }

                // Same empty-group handling as setViewForAddingNewDevice; the row reappears when a
                // later group has devices.
                if(devicesList.size() == 0){
                    relativeLayoutDevices.setVisibility(View.GONE);
                    showThermostat(false);
                    showSeekBarProgress(false);
                    showSwitch(false);
                }
                else{
                    setSpinnerDevicesForAddingNewDevice(devicesList);
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> arg0 ){

            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void setSpinnerDevicesForAddingNewDevice(final List<RiscoProtoBuffer.Device> devicesList){

        // Shown again because an earlier empty group may have hidden the row.
        relativeLayoutDevices.setVisibility(View.VISIBLE);

        List<String> devicesNameList = new ArrayList<>();


        // Sorts the caller's list in place so spinner positions match list indices in the listener
        // below. Each device sorts by its name, or by its product description when the name is
        // empty, in lower case.
        Collections.sort(devicesList, new Comparator<RiscoProtoBuffer.Device>() {
            @Override
            public int compare(RiscoProtoBuffer.Device firstGroup, RiscoProtoBuffer.Device secondGroup) {

                String endPointName1 = "";
                if(firstGroup.getName().equals("")){
                    endPointName1 = firstGroup.getProductDescription();
                }else{
                    endPointName1 = firstGroup.getName();
                }

                String endPointName2 = "";
                if(secondGroup.getName().equals("")){
                    endPointName2 = secondGroup.getProductDescription();
                }else{
                    endPointName2 = secondGroup.getName();
                }
                return endPointName1.toLowerCase().compareTo(
                        endPointName2.toLowerCase());
            }
        });

        // Builds display names in the sorted order, with the same name or product description
        // fallback as the comparator.
        for(RiscoProtoBuffer.Device device : devicesList){

            String endPointName = "";
            if(device.getName().equals("")){
                endPointName = device.getProductDescription();
            }else{
                endPointName = device.getName();
            }


            devicesNameList.add(endPointName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item,
                devicesNameList){

            // Same fresh-row styling as the group spinner's dropdown.
            @Override
            public View getDropDownView( int position, View convertView, ViewGroup parent ){
                // set background and text color to the convertView view.
                View v = super.getDropDownView(position, null, parent);
                DesignController designController = DesignController.getInstance(getActivity());

                if(!(designController instanceof DefaultDesignController)){
                    designController.setScreenBackground(v);


                }
                return v;
            }

        };

        adapter.setDropDownViewResource(R.layout.listitem_spinner_device);


        // The popup background is only replaced when the design supplies a drawable.
        if(!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)){
            Drawable rectShapeDrawable = DesignController.getDrawableFromComplexColor(
                    "screenBackgroundColor");
            if(rectShapeDrawable != null){
                spinnerEndPoints.setPopupBackgroundDrawable(rectShapeDrawable);
            }
        }


        spinnerEndPoints.setAdapter(adapter);

        spinnerEndPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, final int spinnerDevicesPosition, long id ){
                // Selecting a device fixes newDevice, which the save path turns into the new
                // action.
                newDevice = devicesList.get(spinnerDevicesPosition);

                HAManager haManager = RGSystem.getInstance().getHaManager();
                // The max is set before the type switch below resets progress to 0.
                if (haManager.getDeviceTypeStr(newDevice).equals("SHUTTER") ) {
                    seekBarProgres.setMax(99);
                }else{
                    seekBarProgres.setMax(90);
                }

                // New devices start from neutral values: seek bar 0, switch unchecked, and the
                // thermostat from the device property's current value. GENERIC_TYPE_ENTRY_CONTROL
                // keeps whatever state the switch already had.
                switch (haManager.getDeviceTypeStr(newDevice)) {
                    case "SHUTTER":
                        showThermostat(false);
                        showSeekBarProgress(true);
                        seekBarProgres.setEnabled(true);
                        seekBarProgres.setProgress(0);
                        showSwitch(false);
                        break;
                    case "GENERIC_TYPE_ENTRY_CONTROL":
                        showThermostat(false);
                        showSeekBarProgress(false);
                        showSwitch(true);
                        break;
                    case "BINARY_SWITCH":
                        showSwitch(true);
                        switchOnOff.setChecked(false);
                        showSeekBarProgress(false);
                        showThermostat(false);
                        break;
                    case "BOILER":
                        showSwitch(true);
                        switchOnOff.setChecked(false);
                        showSeekBarProgress(false);
                        showThermostat(false);
                        break;
                    case "MULTILEVEL_SWITCH":
                        showThermostat(false);
                        showSeekBarProgress(true);
                        seekBarProgres.setEnabled(true);
                        seekBarProgres.setProgress(0);
                        showSwitch(false);
                        break;
                    case "THERMOSTAT":
                        showThermostat(true);
                        showSeekBarProgress(false);
                        showSwitch(false);
                        // A null action makes setThermostat use the property's current value as
                        // the starting setpoint.
                        setThermostat(newDevice,null);
                        break;
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> arg0 ){

            }
        });

    }

    /**
     * Integer division turns arc progress into degrees above minTemp. Example: step 1, minTemp 5
     * and progress 17 give 22; with step 2, progress 5 gives 2 + 5 = 7.
     */
    protected int calcDegreeByProgreess(int progress){
        return (progress / step + minTemp);
    }



    /**
     * The thermostat container is looked up on each call because no field holds it.
     */
    protected void showThermostat(boolean visiblity){
        rootView.findViewById(R.id.linearLayoutThermostat)
                .setVisibility(visiblity ? View.VISIBLE : View.GONE);
    }

    protected void showSeekBarProgress(boolean visiblity){
        linearLayoutSeekBar.setVisibility(visiblity ? View.VISIBLE : View.GONE);
    }

    protected void showSwitch(boolean visiblity){
        switchOnOff.setVisibility(visiblity ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener enables the plus and minus images to match the switch. Setting false afterwards
     * only notifies the listener if the switch was checked, since CompoundButton reports only real
     * changes.
     */
    private void initSwitch(){
        switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ){
                rootView.findViewById(R.id.imageViewMinus).setEnabled(isChecked);
                rootView.findViewById(R.id.imageViewPlus).setEnabled(isChecked);
            }
        });
        switchOnOff.setChecked(false);
    }

    private void initSeekBar(){
        RGSystem system = RGSystem.getInstance();

        // When any of the three design checks is true, the progress drawable is tinted white with
        // SRC_ATOP, which keeps its shape and replaces its colour.
        if(system.isFalckDesign() || system.isUnifiedDesign() || system.isColoredDesign()){
            Drawable progressDrawable = seekBarProgres.getProgressDrawable();
            progressDrawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            seekBarProgres.setProgressDrawable(progressDrawable);
        }

    }

    /**
     * In add mode the action is sent, and both the activity title and the shared title resource
     * are set to plus_add for the screen shown after the pop. In edit mode the stored action is
     * rewritten.
     */
    private void saveChanges(){
        if(isNewDevice){
            addNewDeviceToRule();
            getActivity().setTitle(getString(R.string.plus_add));

            SharedState.setActionBarTitleStringResourceId(R.string.plus_add);
        }else{
            updateExistingDeviceState();
        }
    }


    // ======================================================================================== //
    // =-----------------------------------------------------------=
    // =            Processing                            =
    // =-----------------------------------------------------------=

    // ======================================================================================== //

    protected void updateExistingDeviceState(){
        int actionItemPosition = -1;
        RiscoProtoBuffer.ActionAddress actionAddress = null;
        Bundle args = getArguments();
        // Reads the same action that setViewForChangingExistingDevice used to preset the controls.
        actionAddress = args.getParcelable(ACTION);
        actionItemPosition = args.getInt(ACTION_INDEX, -1);

        // The builder starts as a copy of the stored action, so device uid, function name and
        // property uid are kept and only the float value changes.
        RiscoProtoBuffer.ActionAddress.Builder actionAddressBuilder = RiscoProtoBuffer.ActionAddress.newBuilder(actionAddress);

        // Chooses by function name, unlike the add path, which chooses by device type. A name not
        // listed keeps the original float value.
        switch (actionAddress.getFunctionName()) {
            case "DOOR_LOCK_OPERATION_SET":
                // Checked stores 255 and unchecked stores 0, the same values the add path writes
                // for these functions.
                if(switchOnOff.isChecked()){
                    actionAddressBuilder.setFloatValue(255);
                }else{
                    actionAddressBuilder.setFloatValue(0);
                }
                break;
            case "BARRIER_OPERATOR_SET":
                if(switchOnOff.isChecked()){
                    actionAddressBuilder.setFloatValue(255);
                }else{
                    actionAddressBuilder.setFloatValue(0);
                }
                break;
            case "SWITCH_BINARY":
                HAManager haManager = RGSystem.getInstance().getHaManager();
                // SWITCH_BINARY is shared by boilers and plain binary switches, so the device type
                // is checked again. Checked gives 255 for a boiler and 99 otherwise; unchecked
                // gives 0.
                boolean isBoiler = "BOILER".equals(haManager.getDeviceTypeStr(haManager.getDeviceByDeviceUid(args.getInt(DEVICE_UID, -1))));
                actionAddressBuilder.setFloatValue(switchOnOff.isChecked() ? (isBoiler ? 255 : 99) : 0);
                break;
            case "SWITCH_MULTILEVEL":
                // The level is the raw progress, bounded by the max that
                // setViewForChangingExistingDevice set.
                actionAddressBuilder.setFloatValue(seekBarProgres.getProgress());
                break;
            case "THERMOSTAT_SETPOINT":
                // temperature holds the last arc value, or the stored setpoint if the arc was not
                // moved.
                actionAddressBuilder.setFloatValue(temperature);
                break;
        }

        actionAddress = actionAddressBuilder.build();

        // Sends the edited action with its original list position so the host replaces that entry
        // rather than adding one.
        addressChangedListener.onActionAddressChanged(actionItemPosition, actionAddress);
    }

    // ======================================================================================== //

    /**
     * This method creates an RiscoProtoBuffer.ActionAddress, initializes it to the value the user set,
     * and passes it to the listener.
     */
    protected void addNewDeviceToRule(){

        // Builds the new action from the picked device and current control values; without a
        // device only a toast is shown.
        if(newDevice != null){

            HAManager haManager = RGSystem.getInstance().getHaManager();

            RiscoProtoBuffer.ActionAddress.Builder action = RiscoProtoBuffer.ActionAddress.newBuilder();

            action.setDeviceUid(newDevice.getUid());
            // function stays null for entry controls, multilevel switches and shutters, so those
            // actions get property uid 1 below.
            RiscoProtoBuffer.Function function = null;

            // Client made a selection
            switch (haManager.getDeviceTypeStr(newDevice)) {
                case "GENERIC_TYPE_ENTRY_CONTROL":
                    // The specific type decides between lock and barrier functions; if it matches
                    // neither, no function name or value is set.
                    String specificTypeStr = HAManager.getDeviceTypeStrSpecific(newDevice);
                    if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                        action.setFunctionName("DOOR_LOCK_OPERATION_SET");
                        if(switchOnOff.isChecked()){
                            action.setFloatValue(255);
                        }else{
                            action.setFloatValue(0);
                        }
                    }else if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                        action.setFunctionName("BARRIER_OPERATOR_SET");
                        if(switchOnOff.isChecked()){
                            action.setFloatValue(255);
                        }else{
                            action.setFloatValue(0);
                        }
                    }
                    break;
                case "BINARY_SWITCH":
                    action.setFunctionName("SWITCH_BINARY");
                    function = haManager.getFunction(newDevice,"SWITCH_BINARY");
                    // A plain binary switch stores 99 when checked, unlike a boiler's 255.
                    action.setFloatValue(switchOnOff.isChecked() ? 99 : 0);
                    break;
                case "BOILER":
                    action.setFunctionName("SWITCH_BINARY");
                    function = haManager.getFunction(newDevice,"SWITCH_BINARY");
                    if(switchOnOff.isChecked()){
                        action.setFloatValue(255);
                    }else{
                        action.setFloatValue(0);
                    }
                    break;
                case "MULTILEVEL_SWITCH":
                    action.setFunctionName("SWITCH_MULTILEVEL");
                    // Shutters and multilevel switches both save the raw progress under
                    // SWITCH_MULTILEVEL.
                    int currentSeekBarItem = seekBarProgres.getProgress();
                    action.setFloatValue(currentSeekBarItem);
                    break;
                case "SHUTTER":
                    action.setFunctionName("SWITCH_MULTILEVEL");
                    currentSeekBarItem = seekBarProgres.getProgress();
                    action.setFloatValue(currentSeekBarItem);
                    break;
                case "THERMOSTAT":
                    action.setFunctionName("THERMOSTAT_SETPOINT");
                    function = haManager.getFunction(newDevice,"THERMOSTAT_SETPOINT");
                    action.setFloatValue(temperature);
                    break;
            }
            // The property uid comes from the function's first property when one exists; otherwise
            // it is 1.
            if(function != null && function.getPropertyList() != null && function.getPropertyCount()>0) {
                action.setPropertyUid(function.getProperty(0).getUid());
            }else{
                action.setPropertyUid(1);
            }
            RiscoProtoBuffer.ActionAddress actionAddress = action.build();

            // Position -1 tells the host to append this action instead of replacing one.
            addressChangedListener.onActionAddressChanged(-1, actionAddress); //-1 means add!
        }
        else{
            Toast.makeText(getActivity(),
                           R.string.no_device_was_selected,
                           Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Sets up the arc for a thermostat: starts from 0..30 defaults, then replaces them with the
     * bounds and setpoint of property 1 of the device's THERMOSTAT_SETPOINT function, and converts
     * arc moves back to degrees.
     */
    private void setThermostat(RiscoProtoBuffer.Device newDevice, RiscoProtoBuffer.ActionAddress actionAddress){


        minTemp = 0;
        maxTemp = 30;
        // With the defaults and step 1, the max is (30 - 0 + 1) * 1 - 1 = 30, so progress 0..30
        // maps to 0..30 degrees.
        seekArcThermostat.setMax((maxTemp-minTemp+1)*step - 1);
        seekArcThermostat.setProgress(minTemp);
        temperature = minTemp;

        RiscoProtoBuffer.Function function = RGSystem
                .getInstance()
                .getHaManager()
                .getFunction(newDevice,"THERMOSTAT_SETPOINT");

        if(function != null) {
            // Property 1 of the setpoint function supplies the bounds and the current value.
            RiscoProtoBuffer.Property property = RGSystem.getInstance().getHaManager().getProperty(
                    function, 1);

            if (property != null) {
                // Example: min 5 and max 35 give an arc max of 30. A stored setpoint of 21 gives
                // progress 16 and temperature 21. Float bounds and values are truncated to ints.
                minTemp = (int) property.getValueMin();
                maxTemp = (int) property.getValueMax();
                seekArcThermostat.setMax((maxTemp - minTemp + 1) * step - 1);
                int thermostatState = (int) ((actionAddress != null) ? actionAddress.getFloatValue() : property.getValueFloat());
                seekArcThermostat.setProgress(thermostatState - minTemp);
                temperature = thermostatState;
            }
        }

        // Shows the starting setpoint with a degree-Celsius suffix.
        textViewTemperature.setText(String.valueOf(temperature)+"\u00B0C");


        // Initialize SeekArc Listener
        seekArcThermostat.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            // Notification that the progress level has changed. Clients can use the fromUser parameter
            // to distinguish user-initiated changes from those that occurred programmatically.
            // If fromUser is true, the change was initiated by the user.

            @Override
            public void onProgressChanged(SeekArc seekBar, int progress, boolean fromUser) {
                LogDebug.i(TAG, "onProgressChanged(), progress=" + progress +", fromUser=" + fromUser);

                // The label is redrawn only when the degree value changes; with min 5, progress 16
                // gives 21.
                if(temperature != calcDegreeByProgreess(progress)){
                    temperature = calcDegreeByProgreess(progress);
                    textViewTemperature.setText(String.valueOf(temperature)+"\u00B0C");
                    LogDebug.i(TAG, "temperature: "+temperature);
                }
            }

            // Notification that the user has started a touch gesture.
            @Override
            public void onStartTrackingTouch(SeekArc seekBar) {

            }

            // Notification that the user has finished a touch gesture.
            @Override
            public void onStopTrackingTouch(SeekArc seekBar) {

            }
        });
    }
}
