/*
 * Dialog that lets the user pick which alarm events trigger a rule, translating between numeric
 * event ids and three event rows. The caller passes the current id list with setChosenEvent and a
 * listener with setEventDialogListener. setListView ticks each row whose ids are all present, and
 * Done turns the ticked rows back into ids for the listener. The id list survives recreation
 * through the saved state, but the listener does not. Without HA devices or rules the dialog is
 * built empty, and onResume clears the whole back stack when there are no devices.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.EventModel;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

public class EventDialogFragment extends DialogFragment {

    public static final String TAG = "EventDialogFragment";
    /**
     * Bundle key for the chosen ids across recreation.
     */
    private static final String KEY_EVENT_IDS = "event_ids";

    private ListView listViewEvents;
    private EventDialogListener dialogListener;
    private List<Integer> eventsIdList;
    private ArrayList<EventModel> eventsList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A list given by setChosenEvent wins, and saved state is used only after recreation. The
        // list must be non-null by the time setListView runs, because setListView reads it.
        if (eventsIdList == null && savedInstanceState != null) {
            eventsIdList = savedInstanceState.getIntegerArrayList(KEY_EVENT_IDS);
        }
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        HAManager haManager = RGSystem.getInstance().getHaManager();
        // With no manager, no devices or no rules, a bare dialog without the layout or the Done
        // button is returned.
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getRules() == null) {
            return builder.create();
        }

        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.ha_events_dialog_layout, null, false);
        builder.setView(v);
        builder.setCancelable(true);

        // Init views
        setListView(v, inflater);

        // The alert background is set for every design; the screen background and text color only
        // for a non-default one.
        DesignController designController = DesignController.getInstance(getContext());
        if(designController != null) {
            designController.setAlertViewBackground(v);
        }
        //Design schema
        if(designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(v);
            designController.setGeneralTextColor((TextView) v.findViewById(R.id.textView));
        }

        Button buttonDone = (Button) v.findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each ticked event expands to the same fixed ids that setListView checks, so an
                // unchanged dialog returns the same ids for these events; ids tied to none of them
                // are dropped.
                ArrayList<Integer> list = new ArrayList<>();
                for (EventModel model : eventsList) {
                    if (model.isSelected()) {
                        switch (model.getName()) {
                            case ARM:
                                list.add(13);
                                list.add(14);
                                list.add(15);
                                break;
                            case DISARM:
                                list.add(16);
                                list.add(109);
                                list.add(110);
                                break;
                            case BURGLARY_ALARM:
                                list.add(3);
                                break;
                        }
                    }
                }
                // After recreation the listener was not set again, and the dialog only closes.
                if (dialogListener != null) {
                    dialogListener.onClickDone(list);
                }
                // Dismisses whether or not a listener was there to receive the ids.
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (eventsIdList != null) {
            // Copied into a new ArrayList because the bundle stores only ArrayList, while the
            // field may hold any List.
            outState.putIntegerArrayList(KEY_EVENT_IDS, new ArrayList<>(eventsIdList));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0) {
            // Pops every back stack entry, including the first, leaving the activity at its base
            // screen.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void setListView(View v, LayoutInflater inflater) {
        listViewEvents = (ListView) v.findViewById(R.id.listViewEvents);
        eventsList = new ArrayList<>();
        // Example: ids 13, 14, 15 and 3 tick ARM and BURGLARY_ALARM, while ids 13 and 14 alone
        // leave ARM unticked because all three are required.
        for (int i = 0; i < EventModel.EVENT.values().length; i++) {
            EventModel eventModel = new EventModel(EventModel.EVENT.values()[i]);
            switch (EventModel.EVENT.values()[i]) {
                case BURGLARY_ALARM:
                    eventModel.setSelected(eventsIdList.contains(3));
                    break;
                case ARM:
                    eventModel.setSelected(eventsIdList.contains(13) && eventsIdList.contains(14) && eventsIdList.contains(15));
                    break;
                case DISARM:
                    eventModel.setSelected(eventsIdList.contains(16) && eventsIdList.contains(109) && eventsIdList.contains(110));
                    break;
                default:
                    // Event values without a mapping start unticked.
                    eventModel.setSelected(false);
                    break;
            }
            eventsList.add(eventModel);
        }
        EventDialogAdapter eventsListAdapter = new EventDialogAdapter(this, eventsList, inflater);
        listViewEvents.setAdapter(eventsListAdapter);
        // On top of this choice mode, the adapter itself clears the previous tick on each click.
        listViewEvents.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Not kept in saved state, so after recreation it must be set again or Done only closes the
     * dialog.
     */
    public void setEventDialogListener(EventDialogListener eventDialogListener) {
        this.dialogListener = eventDialogListener;
    }

    /**
     * Stores the caller's list by reference; it is read when the dialog is created.
     */
    public void setChosenEvent(List<Integer> eventIdList) {
        this.eventsIdList = eventIdList;
    }
}
