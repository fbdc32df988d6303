/*
 * Shows the home-automation groups screen. onCreateView inflates an empty-state message when the
 * system's HA manager has no devices or no group collection. Otherwise it builds the group list
 * backed by GroupsListAdapter, plus a footer button that opens the rules list. DesignController
 * supplies theme colors for the list divider, the footer background and the button icon. onResume
 * resets the activity and shared action-bar titles to the home-automation string and shows an
 * error dialog when smart home is present but its panel reports offline.
 */
package com.fendavel.irisco.smarthome.v2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.smarthome.base.GroupsListAdapter;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.ui.rules.RulesListFragmentV2;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class GroupsListFragmentV2 extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the fragment for options-menu callbacks from the host activity.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		HAManager haManager = RGSystem.getInstance().getHaManager();

		// The empty state is chosen when the manager is missing, its device list is null or empty,
		// or its group collection is null. A non-null but empty group collection with devices
		// present still takes the list branch and shows no rows.
		if (haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 || haManager.getGroups() == null) {

			View emptyView = inflater.inflate(R.layout.empty_list_layout, container, false);

			TextView emptyListViewMessage = (TextView) emptyView.findViewById(R.id.emptyListViewMessage);
			emptyListViewMessage.setText(R.string.empty_ha_list);

			DesignController designController = DesignController.getInstance(getActivity());
			boolean isDefaultTheme = (designController instanceof DefaultDesignController);
			// Only non-default themes recolor the message background, using the configured
			// menuScreenBackgroundColor with white as the fallback.
			if (!isDefaultTheme) {
				DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
			}

			return emptyView;
		} else {

			View rootView = inflater.inflate(R.layout.ha_areas_list_fragment_layout, container, false);

			ListView listViewDevices = (ListView) rootView.findViewById(R.id.listViewAreas);
			RelativeLayout relativeLayoutSectionsFooter = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSectionsFooter);
			Button globalGroupsButtonPresets = (Button) rootView.findViewById(R.id.globalGroupsButtonPresets);

			DesignController designController = DesignController.getInstance(getActivity());

			if (designController != null) {

				designController.setListDivider(listViewDevices);
				designController.setGlobalGroupsToolBarBackground(rootView.findViewById(R.id.relativeLayoutSectionsFooter));

				int iconColor = DesignController.getColor("iconColor", -1);
				// Index 2 of getCompoundDrawables is the right-side drawable. mutate gives it its
				// own state, so the tint below does not change other views that share the same
				// drawable resource.
				Drawable drawable = globalGroupsButtonPresets.getCompoundDrawables()[2].mutate();
				// -1 is the fallback returned when no iconColor is configured; in that case the
				// app's icons_color resource is used instead.
				if (iconColor != -1) {
					drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				} else {
					drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_color), PorterDuff.Mode.SRC_IN);
				}

			}

			GroupsListAdapter groupsListAdapter = new GroupsListAdapter(inflater, null, getActivity());
			listViewDevices.setAdapter(groupsListAdapter);
			
			globalGroupsButtonPresets.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// A new RulesListFragmentV2 replaces the whole frame_container, and the
					// back-stack entry lets Back return to this list.
					fragmentTransaction.replace(R.id.frame_container, new RulesListFragmentV2());
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			});
			return rootView;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(R.string.home_automation);

		SharedState.setActionBarTitleStringResourceId(R.string.home_automation);

		// The online check runs only when smart home is present. Because it runs on every resume,
		// the dialog can appear again each time the user returns to this screen while the panel is
		// offline.
		if (RGSystem.getInstance().hasSmartHome()) {
			if (!RGSystem.getInstance().getHaManager().getIsPanelOnLine()) {
				DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.gateway_not_responding_error), getString(R.string.general_error));
			}
		}
	}

}
