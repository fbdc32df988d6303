/*
 * Backs a ListView of home-automation groups. The constructor copies the groups held by the
 * system's HA manager and sorts them by name, and getView binds each row's name and click handler.
 * Tapping a row sets the activity title and the shared action-bar title state to the group name.
 * It then replaces the frame_container content with a DevicesListFragment that receives the group
 * and its position in this sorted list, and adds the change to the back stack so Back returns to
 * the list.
 */
package com.fendavel.irisco.smarthome.base;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.homeautomation.main.DevicesListFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.SharedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private FragmentActivity fragmentActivity;
	private ArrayList<RiscoProtoBuffer.Group> groups;

	public GroupsListAdapter(LayoutInflater inflater, ArrayList<Pair<String, Integer>> paramsList, FragmentActivity fragmentActivity) {

		this.inflater = inflater;
		this.fragmentActivity = fragmentActivity;
		// Copying into a new list lets the sort below reorder rows without reordering the
		// manager's own collection.
		this.groups = new ArrayList<RiscoProtoBuffer.Group>(RGSystem.getInstance().getHaManager().getGroups());

		// sort groups by name, ignoring case
		Collections.sort(this.groups, new Comparator<RiscoProtoBuffer.Group>() {
			// Both names are lowercased before comparing, so "Kitchen" and "kitchen" compare equal
			// and "attic" sorts before "Bedroom".
			public int compare(RiscoProtoBuffer.Group a, RiscoProtoBuffer.Group b) {
				String s1 = a.getName().toLowerCase();
				String s2 = b.getName().toLowerCase();
				return s1.compareTo(s2);
			}
		});
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow the sorted order rather than anything
		// stored on the group.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Rows are inflated once and then recycled; the ViewHolder kept as the tag avoids
		// repeating the findViewById lookups when a recycled row is rebound.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ha_areas_list_row, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.textViewGroupName = (TextView) convertView.findViewById(R.id.textViewGroupName);
			viewHolder.relativeLayoutGroup = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutGroup);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.textViewGroupName.setText(groups.get(position).getName());

		// The listener is replaced on every bind because a recycled row may now show a different
		// position; the lambda captures this call's position.
		viewHolder.relativeLayoutGroup.setOnClickListener(v -> {

			fragmentActivity.setTitle(groups.get(position).getName());

			SharedState.setActionBarTitleStringResourceId(-1);
			SharedState.setActionBarTitleString(groups.get(position).getName());

			Bundle bundle = new Bundle();
			bundle.putParcelable("GROUP", groups.get(position));
			// GROUP_INDEX is the index in this adapter's sorted copy, not in the manager's
			// unsorted collection.
			bundle.putInt("GROUP_INDEX", position);

			Fragment devicesListFragment = DevicesListFragment.newInstance();
			devicesListFragment.setArguments(bundle);
			FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, devicesListFragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		});

		return convertView;
	}

	static class ViewHolder {
		TextView textViewGroupName;
		RelativeLayout relativeLayoutGroup;

	}
}
