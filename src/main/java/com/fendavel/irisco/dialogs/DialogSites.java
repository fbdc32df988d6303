/*
 * Shows site names in a frameless dialog and passes a tapped row to the registered listener; with
 * no listener, a tap just closes the dialog. The names are built from the constructor's list in
 * the same order, so the position the listener receives indexes that list. The list and listener
 * live only in fields and are not saved, so a dialog recreated by the system through the
 * no-argument constructor shows an empty list and has no listener.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

/**
 * Lets the user pick one of several sites by name. The registered item listener gets the
 * position in the list passed to the constructor.
 */
public class DialogSites extends DialogFragment {

    /**
     * The caller's own list is kept, not a copy, so changes made to it before the view is built
     * show up in the names.
     */
    private ArrayList<Site> mSites;
    private AdapterView.OnItemClickListener mItemListener;

    public DialogSites() {
        // mSites is never null, so the loop in onCreateView sees an empty list instead of
        // throwing.
        mSites = new ArrayList<>();
    }

    public DialogSites(ArrayList<Site> sites) {
        // A null list is replaced by an empty one for the same reason.
        mSites = sites != null ? sites : new ArrayList<>();
    }

    /**
     * After forwarding a tap this dialog stays open, so the listener decides whether and when to
     * dismiss it.
     */
    public void registerItemListener(AdapterView.OnItemClickListener itemListener) {
        mItemListener = itemListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has no frame; onViewCreated also makes the window transparent, so only the
        // layout's own background shows.
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sites, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogSites);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogSites);
        ListView listView = (ListView) view.findViewById(R.id.listViewDialogSites);

        // Names keep the order of mSites, so adapter position i is mSites index i; for example,
        // with sites [A, B, C], tapping "B" gives position 1.
        ArrayList<String> names = new ArrayList<>();
        for (Site site : mSites) {
            names.add(site.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mItemListener != null) {
                mItemListener.onItemClick(parent, itemView, position, id);
            } else {
                dismissAllowingStateLoss();
            }
        });
        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());

        // Custom colours and background apply only for a non-default design; the default design
        // keeps the layout's styling.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
