/*
 * Shows the security groups of the whole system (partitionId -1) or of one partition as a vertical
 * list of SecurityElementLayout rows, and sends arm requests for them to the panel through ICAPI.
 * onAttach registers a broadcast receiver that matches each row with RGSystem's current group
 * status; onDetach unregisters it and saves the scroll position to SharedState, which onCreateView
 * restores. Arming runs armButtonWasPressed, then an optional PIN dialog, then armGroups, which
 * either opens the not-ready dialog or moves the rows and calls performOperation. performOperation
 * builds partition copies for setSystemStatus, which authenticates and sends the request on a
 * background thread. partitionId and isFullArm are shared by these steps and decide how the
 * panel's reply is checked.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.ControlPanelStatus;
import com.fendavel.irisco.cloud.model.Group;
import com.fendavel.irisco.cloud.model.Partition;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.Arm;
import com.fendavel.irisco.cloud.response.PartArm;
import com.fendavel.irisco.cloud.response.SetZoneBypassStatus;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.SecurityElementLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events. Use the
 * {@link SecurityGroupsFragment#newInstance} factory method to create an
 * instance of this fragment.
 */
public class SecurityGroupsFragment extends Fragment {
    private static final String TAG = "SecurityGroupsFragment";
    /**
     * Host activity cast in onAttach and cleared in onDetach; handed to every row, and used for
     * back navigation and for opening the detectors screen, so it must be set before those paths
     * run.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Row container; the receiver and moveAllElementsToPosition cast every child to
     * SecurityElementLayout, so only such rows may be added here.
     */
    private LinearLayout linearLayoutSecurityElements;
    /**
     * -1 selects the global groups screen; any other value is a partition id. It is saved in
     * onSaveInstanceState because re-creation goes through the empty constructor, and it also keys
     * the stored scroll position.
     */
    private int partitionId = -1;
    /**
     * Holds the last alert shown by disarmButtonWasPressed so onDetach can dismiss it.
     */
    RiscoAlertDialog alertDialofg;
    public static final String ARG_SCROLL_POSITION = "scrollposition";
    /**
     * Read in onDetach to store the scroll offset for this partitionId.
     */
    private ScrollView scrollView;
    /**
     * Atomic because the background task in setSystemStatus reads it. It is set true only when
     * arming from the global screen and reset in onCreateView; it picks the full-arm comparison of
     * the reply and the argument passed to systemReadyMoreInfoMsg.
     */
    AtomicBoolean isFullArm = new AtomicBoolean(false);

    /**
     * Used when the framework re-creates the fragment; partitionId stays -1 unless onCreate
     * restores it from saved state.
     */
    public SecurityGroupsFragment() {
        // Required empty public constructor
    }
    /**
     * Opens the screen for a single partition; pass -1 for the global groups list.
     */
    public SecurityGroupsFragment( int partitionId) {
        this.partitionId = partitionId;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param param1 Parameter 1 (unused).
     * @param param2 Parameter 2 (unused).
     * @return A new instance of fragment SecurityGroupsFragment.
     */
    public static SecurityGroupsFragment newInstance(String param1, String param2) {
        return new SecurityGroupsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow is handled the same as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            backButtonWasPressed();
            return true;
        }
        return false;
    }

    /**
     * Sends an empty interaction to the host, resets the title to the drawer title both on screen
     * and in SharedState so it survives navigation, then lets the activity pop this fragment.
     * Needs mListener, which is only set while attached.
     */
    private void backButtonWasPressed() {
        mListener.onFragmentInteraction("");
        getActivity().setTitle(getResources().getString(R.string.nav_drawer_items));
        SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items);
        getActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the home item never reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Falls back to -1 (global screen) when the saved bundle has no id.
        if (savedInstanceState != null) {
            partitionId = savedInstanceState.getInt("partitionId", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("partitionId", partitionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_groups_screen, container, false);

        // Without a system instance the bare layout is returned before any button listener, row or
        // scroll restore is set up.
        if (RGSystem.getInstance() == null) {
            return v;
        }
        ImageView imageViewDisarmed = (ImageView) v.findViewById(R.id.imageDisarmed);
        imageViewDisarmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disarmButtonWasPressed(v);
            }
        });
        ImageView imageViewArmed = (ImageView) v.findViewById(R.id.imageArmed);
        imageViewArmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                armButtonWasPressed(v);
            }
        });
        // Clears a full-arm flag left over from an earlier attempt on a previous view.
        isFullArm.set(false);
        linearLayoutSecurityElements = (LinearLayout) v.findViewById(R.id.linearLayoutSecurityElements);
        ArrayList<Group> groups;
        if (partitionId == -1){
            groups =  RGSystem.getInstance().getGlobalGroups();
        }else {
            groups = RGSystem.getInstance().getGroupsForPartition(partitionId);
        }
        if (groups != null && groups.size() > 0) {
            // Stays -1 unless the partition's armed state is 3, the value performOperation sends
            // for ARMED. In that case every row shows the partition's state instead of its own
            // group's, e.g. partition state 3 puts all rows at getSecurityElementStatus(3).
            int globalStatus = -1;
            if (partitionId != -1){
                Partition partition = RGSystem.getInstance().getPartition(partitionId);
                if (partition.getArmedState() == 3){
                    globalStatus = partition.getArmedState();
                }
            }
            for (Group group : groups) {
                String groupName = RGSystem.getInstance().getGroupName(group.getId());
                SecurityElementLayout.SecurityElementStatus elementStatus;
                if (globalStatus !=-1){
                    elementStatus = SecurityElementLayout.getSecurityElementStatus(globalStatus);
                }else{
                    elementStatus = SecurityElementLayout.getSecurityElementStatus(group);
                }
                // The group id passed here is what the receiver later matches against RGSystem's
                // groups.
                SecurityElementLayout securityElementLayout = new SecurityElementLayout(getActivity(), groupName, elementStatus, partitionId, true,group.getId());
                securityElementLayout.setFragmentInteractionListener(mListener);
                linearLayoutSecurityElements.addView(securityElementLayout);
            }
            linearLayoutSecurityElements.requestLayout();
        }
        // The view must be focused to receive key events, so the back key reaches the listener
        // below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    backButtonWasPressed();
                    return true;
                } else {
                    return false;
                }
            }
        });
        scrollView = (ScrollView) v.findViewById(R.id.scrollViewSecurityElements);
        // Position stored by onDetach for this partitionId; null when nothing has been saved yet,
        // in which case the view opens at the top.
        Integer scrollPosition = SharedState.getInstance().getSecurityGroupsFragmentScrollPosition(partitionId);
        if (scrollPosition != null) {
            final int finalScrollPosition = scrollPosition;
            // Posted so the scroll runs after the rows have been laid out; scrolling earlier would
            // find no content height to scroll into.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, finalScrollPosition);
                }
            });
        }
        return v;
    }

    //register broadcast receiver to get notified of system status changes
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException naming the activity. The receiver is registered on the
        // activity here and unregistered in onDetach.
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        // Only broadcasts with this exact action string reach the receiver.
        IntentFilter filter = new IntentFilter("risco.system.status.broadcast");
        activity.registerReceiver(systemStatusHasChangedReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Every cleanup step sits in one try block, so an exception (such as scrollView still
        // being null after an early return from onCreateView) skips the remaining steps but never
        // stops super.onDetach or the clearing of mListener.
        try{
            if (alertDialofg != null){
                alertDialofg.dismiss();
            }
            // Done before super.onDetach, while getActivity still returns the activity that
            // registered the receiver.
            getActivity().unregisterReceiver(systemStatusHasChangedReceiver);
            int finalScrollY = scrollView.getScrollY();
            SharedState.getInstance().setSecurityGroupsFragmentScrollPosition(partitionId, finalScrollY);
        }catch (Exception e){

        }
        super.onDetach();
        mListener = null;
    }

    /**
     * On each status broadcast, re-reads the groups for this screen and, for every row, finds the
     * group with the same id and works out its status with the same rule as onCreateView
     * (partition state 3 overrides the group). Rows whose group is missing from the list keep
     * their position.
     */
    private BroadcastReceiver systemStatusHasChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ArrayList<Group> groups;
            if (partitionId == -1){
                groups = RGSystem.getInstance().getGlobalGroups();
            }else{
                groups = RGSystem.getInstance().getGroupsForPartition(partitionId);
            }
            // With no groups available the rows are left as they are.
            if (groups == null) {
                return;
            }
            for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
                SecurityElementLayout securityElementLayout = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
                for (Group group: groups){
                    if (securityElementLayout.getGroupID() == group.getId()){
                        SecurityElementLayout.SecurityElementStatus newStatus;
                        if (partitionId != -1){
                            Partition partition = RGSystem.getInstance().getPartition(partitionId);
                            int globalStatus = partition.getArmedState();
                            if (globalStatus == 3){
                                newStatus = SecurityElementLayout.getSecurityElementStatus(globalStatus);
                            }else{
                                newStatus = SecurityElementLayout.getSecurityElementStatus(group);
                            }
                        }else{
                            newStatus = SecurityElementLayout.getSecurityElementStatus(group);
                        }
                        // Only rows whose status actually changed are moved, so repeated
                        // broadcasts do not reposition unchanged rows.
                        if (newStatus != securityElementLayout.getStatus()){
                            securityElementLayout.fixElementPositionForStatus(newStatus, true);
                        }
                    }
                }

            }
        }
    };

    /**
     * When the panel is offline, reports no network if the host is a MainScreen without a
     * connection, otherwise a panel-offline error. When online it only shows an informational
     * alert; no disarm request is sent from here.
     */
    public void disarmButtonWasPressed(View view) {
        if (!RGSystem.getInstance().isPanelOnline()) {
            String offlineString = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen) {
                if (!((MainScreen) activity).isConnected()) {
                    offlineString = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(offlineString);
            return;
        }
        String title = getString(R.string.please_note);
        String message = getString(R.string.disarm_groups_message);
        String okButtonTitle = getString(R.string.ok);

        alertDialofg = new RiscoAlertDialog(getActivity(), title, message, okButtonTitle,false);
        alertDialofg.show();
    }

    /**
     * Does nothing once the fragment is detached (no activity). The error text goes through
     * ConstantsRisco.getPanelStatusError first, and the dialog is suppressed whenever
     * ICAPI.canReturnResponseToActivity returns false.
     */
    public void onRequestFailed(String error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        error = ConstantsRisco.getPanelStatusError(getContext(), error);

        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
        DialogManager.getInstance().showErrorDialog(activity, error, getString(R.string.connection_error));
    }

    /**
     * Checks run in order: online state (same offline messages as disarm), the panel's remote-arm
     * restriction, then the PIN requirement; each failing check shows its dialog and stops.
     */
    public void armButtonWasPressed(View view) {
        if (!RGSystem.getInstance().isPanelOnline()) {
            String offlineString = getString(R.string.panel_offline_error);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainScreen) {
                if (!((MainScreen) activity).isConnected()) {
                    offlineString = getString(R.string.no_network_error);
                }
            }
            onRequestFailed(offlineString);
            return;
        }
        // if it's not allowed to remote arm we show that locally built dialog
        ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();
        // A null panel status is treated as no restriction, so arming continues.
        if (controlPanelStatus != null && controlPanelStatus.isArmNotAllowed()) {
            String errorTitle = getString(R.string.restricted_operation);
            String error = getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(getActivity(), error, errorTitle);
            return;
        }
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            // Set before the PIN dialog so the later background reply handling already sees the
            // full-arm flag.
            if (partitionId == -1){
                isFullArm.set(true);
            }
            // The site id is handed to the PIN dialog as a string. Arming runs only after a
            // correct PIN; cancelling leaves the rows and the panel untouched.
            DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    armGroups();
                }

                @Override
                public void onPINCodeCancel() {

                }
            });
            dialogPinCode.show(getActivity().getSupportFragmentManager(), null);
        } else {
            if (partitionId == -1){
                isFullArm.set(true);
            }
            armGroups();
        }
    }

    /**
     * Groups that are not ready get the not-ready dialog; otherwise the rows move and the arm is
     * sent.
     */
    private void armGroups() {
        if (!isGlobalGroupsReady()) {
            showMoreInfoDialog();
            return;
        }
        // Rows are moved before the request is sent so the screen shows the pending state; the
        // receiver later corrects them from the panel's actual state.
        moveAllElementsToPosition(SecurityElementLayout.SecurityElementStatus.ARMED);
        performOperation(SecurityElementLayout.SecurityElementStatus.ARMED);
    }

    /**
     * Shows the not-ready dialog listing the open zones. The positive button opens the detectors
     * screen when more than one zone is open, bypasses the single zone (behind a PIN if needed)
     * when exactly one is open, and does nothing when none are. The normal button sends the arm
     * request anyway. Weak references keep the dialog callbacks from holding the fragment and
     * activity, and each callback stops if either is gone.
     */
    private void showMoreInfoDialog() {

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<SecurityGroupsFragment> weakThis = new WeakReference<>(this);
        // Collected once when the dialog opens; the callbacks use this snapshot, not a fresh read.
        final ArrayList<Zone> openZones = RGSystem.getInstance().getAllOpenZonesForPartitionNotReadyForPartialInGroups(partitionId);

        DialogManager.getInstance().showSystemNotReadyDialog(getActivity(), openZones, new RiscoAlertDialog.OnButtonClickListener() {
            @Override
            public void onPositiveButtonPressed() {
                FragmentActivity activityHolder = weakActivity.get();
                if (activityHolder == null) {
                    return;
                }
                final SecurityGroupsFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                if (openZones.size() > 1) {
                    if (fragment.mListener != null) {
                        fragment.mListener.onFragmentInteraction("open_detectors_screen");
                    }
                } else if (openZones.size() == 1) {
                    if (RGSystem.getInstance().shouldEnterPinCode()) {
                        DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                        dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                            @Override
                            public void onCorrectPINCodeEntered() {
                                // Re-read inside the PIN callback because the fragment may have
                                // been released while the PIN dialog was open.
                                SecurityGroupsFragment fragmentHolder2 = weakThis.get();
                                if (fragmentHolder2 == null) {
                                    return;
                                }
                                fragmentHolder2.bypassZone(openZones.get(0));
                            }

                            @Override
                            public void onPINCodeCancel() {

                            }
                        });
                        dialogPinCode.show(activityHolder.getSupportFragmentManager(), null);
                    } else {
                        fragment.bypassZone(openZones.get(0));
                    }
                }
            }

            @Override
            public void onNormalButtonPressed() {
                // Sends the request without moving the rows first, unlike armGroups.
                performOperation(SecurityElementLayout.SecurityElementStatus.ARMED);
            }

            @Override
            public void onNegativeButtonPressed() {

            }
        });
    }
    /**
     * Shown after an arm reply. The title is the localized name for the status, or the enum name
     * when the resources cannot be read (for example with no activity). The global screen asks
     * systemReadyMoreInfoMsg with -1 after a full arm and 1 otherwise; a partition screen passes
     * its own id.
     */
    final void showMoreInfoDialog(SecurityElementLayout.SecurityElementStatus elementStatus) {
        DialogSystemReadyMoreInfo dialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
        dialog.setEventName(elementStatus.name());
        String titleString = elementStatus.name();
        try{
            if (elementStatus == SecurityElementLayout.SecurityElementStatus.PARTIAL){
                titleString = getActivity().getResources().getString(R.string.partial);
            }else if (elementStatus == SecurityElementLayout.SecurityElementStatus.ARMED){
                titleString = getActivity().getResources().getString(R.string.arm);
            }else if (elementStatus == SecurityElementLayout.SecurityElementStatus.DISARMED){
                titleString = getActivity().getResources().getString(R.string.disarm);
            }else if (elementStatus == SecurityElementLayout.SecurityElementStatus.PERIMETER){
                titleString = getActivity().getResources().getString(R.string.perimeter);
            }
        }catch (Exception e){
            titleString = elementStatus.name();
        }
        if (partitionId == -1){
            if (isFullArm.get()){

                dialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(elementStatus, -1,true));
            }else{
                dialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(elementStatus, 1,true));
            }
        }else{
            dialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(partitionId, elementStatus));
        }

        // Replaces the raw enum name set at the top with the localized title.
        dialog.setEventName(titleString);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
    /**
     * Shows a loading dialog, then on a background thread authenticates and sends a PartArm with
     * the partition copies when list is non-null, or a whole-panel Arm with the status code when
     * list is null and status is not -1. If authentication fails the task returns before any
     * request is sent.
     */
    private void setSystemStatus(final int status, final ArrayList<Partition> list) {

        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
        if (weakActivity.get() != null) {
            DialogManager.getInstance().showLoadingDialog(weakActivity.get(), "");
        }
        // Shared with the final UI runnable; set when the reply to a full arm shows a requested
        // partition in a different armed state, which suppresses the more-info dialog.
        AtomicBoolean isFail = new AtomicBoolean(false);
        ICAPI.executeAsync(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI icapiInstance = new ICAPI();
            // auth block
            boolean authenticated = icapiInstance.authenticate(weakActivity.get(),
                    user.getUserName(), user.getPassword());
            if (!authenticated) {
                return;
            }
            // action block
            if (list != null) {
                PartArm partArm = icapiInstance.controlPanelPartArm(system.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()), list);
                ResponseState responseState = partArm.getResponseState();
                // An error reply, or a reply without a control panel state, skips the checks below
                // and falls through to the common dismiss at the end.
                if (!ICAPI.isError(weakActivity.get(), responseState)) {

                    ControlPanelState controlPanelState = partArm.getControlPanelState();
                    if (controlPanelState != null) {

                        ArrayList<Partition> listPartition = controlPanelState.getStatus().getPartitions();
                        // Full arm: compares every returned partition with the requested copy of
                        // the same id. Example: partitions 1 and 2 requested at state 3, reply has
                        // 1 at 3 and 2 at 1, so isFail becomes true. The break leaves only the
                        // inner loop; the flag stays set for the rest of the scan.
                        if (isFullArm.get()){
                            for (Partition p: listPartition
                            ) {
                                for (Partition partition: list
                                ) {
                                    if (p.getId() == partition.getId()){
                                        if (p.getArmedState() != partition.getArmedState()){
                                            isFail.set(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            // The reply's state is applied in both cases; the failure display is
                            // added only when a partition did not reach the requested state.
                            if (isFail.get()){
                                DialogManager.getInstance().dismissDialog();
                                RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                RGSystem.getInstance().showFullAramFailedGlobalGroup(weakActivity.get(), list, listPartition,SecurityElementLayout.SecurityElementStatus.ARMED);
                            }else{
                                RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                            }
                            Activity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().dismissDialog();
                                }
                            });
                            // Returning here means the more-info dialog at the end is never shown
                            // on the full-arm path.
                            return;
                        }else{
                            // Single-partition path: picks the copy for this screen's partition
                            // and compares it with the returned partition of the same id. The
                            // state is applied either way, and a mismatch also shows the partition
                            // failure display.
                            Partition temp = null;
                            for (Partition p: list
                                 ) {
                                if (p.getId() == partitionId){
                                    temp = p;
                                    break;
                                }
                            }
                            for (Partition p: listPartition
                            ) {
                                if (p.getId() != temp.getId()){
                                    continue;
                                }
                                if (p.getArmedState() == temp.getArmedState()){
                                    RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                    break;
                                }else{
                                    RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
                                    RGSystem.getInstance().showFullAramFailedPartitionGlobal(weakActivity.get(), temp, listPartition,SecurityElementLayout.SecurityElementStatus.ARMED);
                                    break;
                                }
                            }
                            Activity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().dismissDialog();
                                }
                            });
                            return;
                        }
                    }
                }
            } else if (status != -1) {
                Arm arm = icapiInstance.controlPanelArm(system.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()), status);
                ResponseState responseState = arm.getResponseState();
                if (!ICAPI.isError(weakActivity.get(), responseState)) {
                    RGSystem.getInstance().setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
                }
            }
            // after we are done with action lets hide dialog

            Activity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().dismissDialog();
                    if (!isFail.get() && isAdded()){
                        showMoreInfoDialog(SecurityElementLayout.SecurityElementStatus.ARMED);
                    }
                }
            });
        });
    }

    /**
     * Maps the status to a partition armed state and a whole-panel status code: PARTIAL gives 2
     * and 2, PERIMETER 0 and 4, ARMED 3 and 1, DISARMED 1 and 0. The armed state goes into the
     * partition copies for PartArm; the status code is used for the whole-panel Arm.
     */
    private void performOperation(SecurityElementLayout.SecurityElementStatus status) {
        int statusCode = -1;
        int armedState = 1;
        if (status == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
            armedState = 2;
            statusCode = armedState;
        } else if (status == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
            armedState = 0;
            statusCode = 4;
        } else if (status == SecurityElementLayout.SecurityElementStatus.ARMED) {
            armedState = 3;
            statusCode = 1;
        } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED) {
            armedState = 1;
            statusCode = 0;
        } else {
            // Any other status leaves both values at -1, and setSystemStatus sends nothing for -1
            // with no list.
            armedState = statusCode;
        }
        RGSystem system = RGSystem.getInstance();
        ArrayList<Partition> arrayPartitions = system.getArrayPartitions();
        // Examples for the test below (&& binds tighter than ||, so statusCode 0 alone is enough):
        // a partition at 2 asked for 3 is skipped; at 1 asked for 3 it is sent; at 3 asked for 3
        // it is skipped unless its exit delay is non-zero or the system is in alarm.
        if (arrayPartitions != null && arrayPartitions.size() > 0) {
            ArrayList<Partition> list = new ArrayList<>();
            for (int i = 0, s = arrayPartitions.size(); i < s; i++) {
                Partition partition = arrayPartitions.get(i);
                // a partition's screen sends only that partition
                if (partitionId != -1 && partition.getId() != partitionId) {
                    continue;
                }
                // disarm is always sent; otherwise skip switches between partial and arm
                // and partitions that are already in the requested state
                if (statusCode == 0
                        || (partition.getArmedState() != 2 || armedState != 3)
                        && (partition.getArmedState() != 3 || armedState != 2)
                        && (partition.getArmedState() != armedState || partition.getExitDelayTO() != 0
                        || system.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM)) {
                    // Copies carry only the requested armed state plus alarm state, ready state
                    // and id, so RGSystem's own partitions are not changed before the reply;
                    // setSystemStatus compares the reply against these copies.
                    Partition copyOfPartition = new Partition();
                    copyOfPartition.setArmedState(armedState);
                    copyOfPartition.setAlarmState(partition.getAlarmState());
                    copyOfPartition.setReadyState(partition.getReadyState());
                    copyOfPartition.setId(partition.getId());
                    list.add(copyOfPartition);
                }
            }
            // If nothing qualified, a disarm during an alarm still sends a whole-panel request
            // with code 0; any other case sends nothing and shows no dialog.
            if (list.size() > 0) { // there is something that needs to be sent
                setSystemStatus(statusCode, list);
            } else if (status == SecurityElementLayout.SecurityElementStatus.DISARMED && system.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
                setSystemStatus(statusCode, null);
            }
        } else {
            // With no partition data the whole panel is addressed by status code alone.
            setSystemStatus(statusCode, null);
        }
    }

    /**
     * Returns false as soon as a group in state 1 is found in a partition that is not ready for
     * partial arm. The global screen checks every partition; a partition screen checks only its
     * own. An empty or missing partition list gives true.
     */
    private boolean isGlobalGroupsReady(){
        ArrayList<Partition> partitions;
        RGSystem system = RGSystem.getInstance();
        if (system.getArrayPartitions() == null) {
            return true;
        }
        if (partitionId == -1){
            partitions = system.getArrayPartitions();
            for (Partition partition: partitions
            ) {
                // Groups are only inspected for partitions that RGSystem reports as not ready for
                // partial arm.
                if (!RGSystem.getInstance().isPartitionReadyPartialArm(partition)){
                    if (partition.getGroups() != null){
                        for (int j = 0; j < partition.getGroups().size(); j++) {
                            if (partition.getGroups().get(j).getState() == 1){
                                return false;
                            }
                        }
                    }
                }
            }
        }else{
            partitions = system.getArrayPartitions();
            for (Partition partition: partitions
            ) {
                if (partition.getId() == partitionId){
                    if (!RGSystem.getInstance().isPartitionReadyPartialArm(partition)){
                        if (partition.getGroups() != null){
                            for (int j = 0; j < partition.getGroups().size(); j++) {
                                if (partition.getGroups().get(j).getState() == 1){
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first group in state 2 found in any partition, whatever this screen's
     * partitionId, and false when none is found.
     */
    private boolean isGlobalGroupsArm(){
        ArrayList<Partition> partitions;
        RGSystem system = RGSystem.getInstance();
        partitions = system.getArrayPartitions();
        for (Partition partition: partitions
        ) {
            if (partition.getGroups() != null){
                for (int j = 0; j < partition.getGroups().size(); j++) {
                    if (partition.getGroups().get(j).getState() == 2){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Only rows that accept the status through checkIfCanPerformOperation are marked as acted on
     * and moved; the others keep their position.
     */
    private void moveAllElementsToPosition(SecurityElementLayout.SecurityElementStatus status) {

        for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
            SecurityElementLayout securityElementLayout = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);

            if (securityElementLayout.checkIfCanPerformOperation(status)) {
                securityElementLayout.setActionPerformed(true);
                securityElementLayout.fixElementPositionForStatus(status, false);
            }
        }
    }

    /**
     * Toggles bypass on one zone: a copy with status 2 becomes 3, and any other status becomes 2
     * (for example 1 becomes 2). After authenticating in the background it sends the change; on
     * error it shows the response's error text, and on success it applies the returned state and
     * retries the arm.
     */
    private void bypassZone(Zone oldZone) {
        String updatingString = getString(R.string.updating);
        DialogManager.getInstance().showLoadingDialog(getActivity(), updatingString);

        // A copy is sent so the zone held by RGSystem keeps its status until the reply is applied.
        Zone zone = new Zone();
        zone.setStatus(oldZone.getStatus());
        zone.setZoneID(oldZone.getZoneID());
        zone.setZoneType(oldZone.getZoneType());
        zone.setTrouble(oldZone.isTrouble());
        zone.setZoneName(oldZone.getZoneName());
        zone.setPart(oldZone.getPart());
        zone.setPartAssocMask(oldZone.getPartAssocMask());

        if (zone.getStatus() == 2) { // is bypass - so we are unbypassing it
            zone.setStatus(3);
        } else { // is unbypassed - so we are bypassing it
            zone.setStatus(2);
        }

        final ArrayList<Zone> zones = new ArrayList<>();
        zones.add(zone);

        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                // create instance of ICAPI here in background
                ICAPI icapiInstance = new ICAPI();
                boolean authenticated = icapiInstance.authenticate(weakActivity.get(),
                        user.getUserName(), user.getPassword());
                if (!authenticated) {
                    return;
                }
                // action block
                final SetZoneBypassStatus zoneBypassResponse = icapiInstance.setZoneBypassStatus(system.getElasURL(),
                        user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()),
                        user.getICAPISessionId(user.getUserName()),
                        user.getICAPISiteId(user.getUserName()), zones);

                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                // The check runs on the background thread; all dialog work is moved to the UI
                // thread, where the activity reference is read again because it may have gone in
                // between.
                if (ICAPI.isError(activity, zoneBypassResponse.getResponseState())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = (FragmentActivity) weakActivity.get();
                            if (activity == null) {
                                return;
                            }

                            DialogManager.getInstance().dismissDialog();
                            DialogManager.getInstance().showErrorDialog(activity, zoneBypassResponse.getErrorText(), activity.getString(R.string.connection_error));
                        }
                    });
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakActivity.get() == null) {
                            return;
                        }
                        DialogManager.getInstance().dismissDialog();
                        // The new state is applied before re-arming so that performOperation's
                        // skip test works on the updated partitions.
                        RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(), null);
                        // Runs on this fragment directly, not through the weak reference, and
                        // moves the rows again before resending the ARMED request.
                        moveAllElementsToPosition(SecurityElementLayout.SecurityElementStatus.ARMED);
                        performOperation(SecurityElementLayout.SecurityElementStatus.ARMED);
                    }
                });
            }
        });
    }
};
