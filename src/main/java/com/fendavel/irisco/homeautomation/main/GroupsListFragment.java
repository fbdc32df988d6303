package com.fendavel.irisco.homeautomation.main;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.homeautomation.rule.RulesListFragment;
import com.fendavel.irisco.smarthome.base.GroupsListAdapter;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Fragment that displays the list of Home Automation (HA) device groups.
 * The list of groups is retrieved from {@code HAManager} at the {@code RGSystem} singleton.
 * @see GroupsListAdapter
 * @see HAManager
 */
public class GroupsListFragment extends Fragment {


    /** The default public constructor for this fragment */
    public GroupsListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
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
        if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getGroups() == null) {
            // If no devices group exist
            View v = inflater.inflate(R.layout.empty_list_layout, container, false);
            TextView emptyMessageTextView = v.findViewById(R.id.emptyListViewMessage);
            emptyMessageTextView.setText(R.string.empty_ha_list);

            // Color the empty message background
            if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
                DesignController.setColor(emptyMessageTextView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
            }
            return v;
        }
        // Regular Layout for the list view of groups
        // ==================================================
        View v = inflater.inflate(R.layout.ha_areas_list_fragment_layout, container, false);
        // Setting the list view
        ListView listViewAreas = v.findViewById(R.id.listViewAreas);
        // Design mechanism
        Button buttonGlobalPresets = v.findViewById(R.id.globalGroupsButtonPresets);
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            designController.setListDivider(listViewAreas);
            designController.setGlobalGroupsToolBarBackground(v.findViewById(R.id.relativeLayoutSectionsFooter));

            int globalGroupsButtonGoNextIconColor = DesignController.getColor("iconColor", -1);
            Drawable buttonGoNextDrawable =
                    buttonGlobalPresets.getCompoundDrawables()[2].mutate(); // Right compound drawables
            // -1 means "iconColor" has no design value, and then a fixed resource colour is
            // applied.
            if (globalGroupsButtonGoNextIconColor != -1) {
                buttonGoNextDrawable.setColorFilter(globalGroupsButtonGoNextIconColor,
                        PorterDuff.Mode.SRC_IN);
            } else {
                buttonGoNextDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        // The list of groups to populate
        GroupsListAdapter groupsListAdapter = new GroupsListAdapter(inflater, null, getActivity());
        listViewAreas.setAdapter(groupsListAdapter);

        buttonGlobalPresets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                // Always opens the first-version RulesListFragment, whatever the smart home
                // version.
                fragmentTransaction.replace(R.id.frame_container, new RulesListFragment());
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);

                fragmentTransaction.commit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume because other screens change it.
        getActivity().setTitle(R.string.home_automation);
        SharedState.setActionBarTitleStringResourceId(R.string.home_automation);
        // The gateway error dialog is shown on every resume while a smart home exists and the
        // panel reports offline.
        if(RGSystem.getInstance().hasSmartHome()){
            HAManager hAManager=RGSystem.getInstance().getHaManager();
            if(!hAManager.getIsPanelOnLine()){
                DialogManager.getInstance().showErrorDialog(getActivity(),getString(R.string.gateway_not_responding_error), getString(R.string.general_error));
            }
        }

    }
}
