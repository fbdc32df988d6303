/*
 * Reads the stored panels through MultiPanelManager and shows their usernames in a list. It keeps
 * the panels in mPanels in the same order, so a tapped row maps to its panel. switchToPanel shows
 * a loading dialog and hands the username to MultiPanelSwitcher. On success it tells the host
 * activity through OnFragmentInteractionListener; on failure it shows the reason in an error
 * dialog. The message above the list is kept across recreation through the saved state.
 */
package com.fendavel.irisco.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.ControlPanel;
import com.fendavel.irisco.utils.MultiPanelSwitcher;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lists the panel accounts stored on this device, under a message that tells why the current one
 * could not be used. Picking one switches the app to that account (MultiPanelSwitcher) and, once
 * its site is loaded, asks the host to open the main screen ("multi_panel_interaction").
 */
public class MultiPanelFragment extends RiscoFragmentBase {

    /**
     * Value passed to the host's onFragmentInteraction after a successful switch.
     */
    public static final String MULTI_PANEL_INTERACTION = "multi_panel_interaction";

    private String mMessageToUser;
    /**
     * Set only when the host activity implements the interface, and cleared on detach. While it is
     * null, a finished switch is not reported.
     */
    private OnFragmentInteractionListener mListener;
    private ArrayList<ControlPanel> mPanels = new ArrayList<>();

    public MultiPanelFragment() {
    }

    /**
     * Framework recreation uses the empty constructor, so the message given here survives only
     * through onSaveInstanceState and the restore in onCreateView.
     */
    public MultiPanelFragment(String messageToUser) {
        mMessageToUser = messageToUser;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_panel, container, false);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageMultiPanel);
        ListView listView = (ListView) view.findViewById(R.id.listViewMultiPanel);

        if (savedInstanceState != null) {
            // A restored state replaces the message, which is null after recreation through the
            // empty constructor.
            mMessageToUser = savedInstanceState.getString("message");
        }
        textViewMessage.setText(mMessageToUser);
        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(requireActivity().getAssets()));

        ArrayList<ControlPanel> panels = new MultiPanelManager(requireActivity()).getAllPanels();
        // A null result from the manager is treated as no panels.
        mPanels = panels != null ? panels : new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (ControlPanel panel : mPanels) {
            names.add(panel.getUsername());
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, itemView, position, id) -> switchToPanel(mPanels.get(position)));

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewMessage);
            designController.setListDivider(listView);
        }
        return view;
    }

    private void switchToPanel(ControlPanel panel) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));
        // Held weakly so the switch callback does not keep a closed fragment alive; if it is gone
        // or detached, the success is not reported.
        final WeakReference<MultiPanelFragment> weakThis = new WeakReference<>(this);
        new MultiPanelSwitcher().switchToNewPanel(panel.getUsername(), activity, new MultiPanelSwitcher.MultiPanelSwitcherListener() {
            @Override
            public void onPanelSwitchDone() {
                DialogManager.getInstance().dismissDialog();
                MultiPanelFragment fragment = weakThis.get();
                if (fragment != null && fragment.mListener != null) {
                    fragment.mListener.onFragmentInteraction(MULTI_PANEL_INTERACTION);
                }
            }

            @Override
            public void onPanelSwitchFailed(String reason) {
                DialogManager.getInstance().dismissDialog();
                // Shown on the activity captured when the switch began, with the switcher's reason
                // as the message.
                DialogManager.getInstance().showErrorDialog(activity, reason, activity.getString(R.string.error));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "message" key that onCreateView reads back.
        outState.putString("message", mMessageToUser);
    }
}
