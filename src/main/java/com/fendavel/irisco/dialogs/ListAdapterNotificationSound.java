/*
 * Backs a ListView of sound names in which one row at a time is checked. The selected index lives
 * in mSelectedSoundPosition, which the host can read and set, and each getView binds a row's name
 * and check state from it. A check box tap stores its row as selected, redraws the list so the old
 * row unchecks, then forwards the click to the host's listener.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import com.fendavel.irisco.R;

/**
 * The rows of the notification sound picker: a name and a check box, with only the selected
 * sound checked. Tapping a check box selects its row and passes the click on to the listener
 * (the picker plays the sound).
 */
public class ListAdapterNotificationSound extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<String> mSounds;
    private final View.OnClickListener mOnClickListener;
    /**
     * Index into mSounds of the checked row. It starts at 0, so the first row is checked until
     * setSelectedSoundPosition is called. It is not range-checked: a value outside the list leaves
     * no row checked.
     */
    private int mSelectedSoundPosition;

    public ListAdapterNotificationSound(Context context, ArrayList<String> sounds, View.OnClickListener onClickListener) {
        mInflater = LayoutInflater.from(context);
        mSounds = sounds;
        mOnClickListener = onClickListener;
    }

    public int getSelectedSoundPosition() {
        return mSelectedSoundPosition;
    }

    public void setSelectedSoundPosition(int selectedSoundPosition) {
        mSelectedSoundPosition = selectedSoundPosition;
    }

    @Override
    public int getCount() {
        return mSounds.size();
    }

    @Override
    public Object getItem(int position) {
        return mSounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so both the checked state and the click listener are set again on
        // every call. Otherwise a reused row would keep the state and position of the row it
        // showed before.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_item_notification_sound, parent, false);
        TextView textViewName = (TextView) view.findViewById(R.id.textViewNameNotificationSound);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxNotificationSound);
        textViewName.setText(mSounds.get(position));
        checkBox.setChecked(position == mSelectedSoundPosition);
        checkBox.setOnClickListener(v -> {
            mSelectedSoundPosition = position;
            notifyDataSetChanged();
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }
        });
        return view;
    }
}
