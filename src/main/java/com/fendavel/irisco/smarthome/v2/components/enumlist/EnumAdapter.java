/*
 * Adapter for a list of arbitrary elements with one row per element. Each row shows the element's
 * translated, capitalized name, an icon looked up in a resource map with a fallback id, and a tick
 * on the selected position. Item ids are just positions.
 */
package com.fendavel.irisco.smarthome.v2.components.enumlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.utils.LogDebug;

import java.util.List;
import java.util.Map;

public class EnumAdapter<T> extends BaseAdapter {

	private static final String TAG = EnumAdapter.class.getSimpleName();

	private final Context context;

	private LayoutInflater layoutInflater;

	private List<T> enumList;

	private Map<T, Integer> resources;

	private final int defaultResource;

	/**
	 * -1 marks no selection, so no row shows a tick.
	 */
	private int selected = -1;

	public EnumAdapter(final LayoutInflater layoutInflater, final List<T> enumList, final Map<T, Integer> resources, int defaultResource, Context context) {
		this.layoutInflater = layoutInflater;
		this.enumList = enumList;
		this.resources = resources;
		this.defaultResource = defaultResource;
		this.context = context;
	}

	@Override
	public int getCount() {
		return enumList.size();
	}

	@Override
	public Object getItem(int position) {
		return enumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView, position=" + position);
		// Reuses a recycled row when one is given and inflates a new row otherwise.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.shv2_comp_enum_list_item, parent, false);
		}

		final T wat = enumList.get(position);

		final TextView enumName = (TextView) convertView.findViewById(R.id.enum_name);
		enumName.setText(Utils.capitalize(Utils.translate(context, wat.toString())));
		// Missing map entries are logged and drawn with defaultResource instead.
		final Integer drawableId = resources.get(wat);
		if (drawableId == null) {
			LogDebug.w(TAG, String.format("No icon defined for %s, using default", wat));
		}
		// The drawable slots are start, top, end and bottom. The element icon goes first and the
		// tick goes at the end. For example, with selected=2 only row 2 gets the tick.
		enumName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, drawableId == null ? defaultResource : drawableId), null, position == selected ? ContextCompat.getDrawable(context, R.drawable.tick) : null, null);
		return convertView;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Only stores the index, so rows already drawn keep their old tick until getView runs again.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}
}
