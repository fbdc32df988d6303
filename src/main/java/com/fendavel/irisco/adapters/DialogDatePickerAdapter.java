/*
 * Adapter for a date-picker grid in a dialog. The first seven positions show weekday letters, and
 * later positions show the day of the month of the Date at that index. A cell gets the
 * without-recordings colour when its label is a key in the without-recordings map, and the
 * with-recordings colour otherwise. Clicks pass the cell position to the listener through a weak
 * reference, and the selected marker shows only on the position given to setSelectedPosition. One
 * GregorianCalendar is reused for each date-to-day conversion.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import riscorecyclerview.listeners.RecyclerItemClickListener;

public class DialogDatePickerAdapter extends RecyclerView.Adapter<DialogDatePickerViewHolder> {

    private int mColorWithRecordings;
    private int mColorWithoutRecordings;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Date> mData;
    private RecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
    private Calendar mCalendar;
    /**
     * Keyed by the day of the month as text; assigned only through setDatesWithRecordings.
     */
    private Map<String, Integer> mMapDatesWithRecordings;
    /**
     * Keyed by label text as produced by getLabel, e.g. "5" for any date on the fifth.
     */
    private Map<String, Integer> mMapDatesWithoutRecordings;
    /**
     * -1 means no cell is selected, since positions start at 0.
     */
    private int mSelectedPosition = -1;
    /**
     * Header labels for positions 0 to 6, filled from single-letter resources in the order s, m,
     * t, w, t, f, s.
     */
    private String[] mWeekDays;

    /**
     * The with-recordings map is not set here; it must come from setDatesWithRecordings before
     * getLabelRecordings is used.
     */
    public DialogDatePickerAdapter(Context context, ArrayList<Date> data, RecyclerItemClickListener.OnItemClickListener onItemClickListener,
                                   Map<String, Integer> datesWithoutRecordings) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
        mOnItemClickListener = onItemClickListener;
        mMapDatesWithoutRecordings = datesWithoutRecordings;
        mCalendar = new GregorianCalendar();
        mWeekDays = new String[7];
        mWeekDays[0] = context.getString(R.string.s);
        mWeekDays[1] = context.getString(R.string.m);
        mWeekDays[2] = context.getString(R.string.t);
        mWeekDays[3] = context.getString(R.string.w);
        mWeekDays[4] = context.getString(R.string.t);
        mWeekDays[5] = context.getString(R.string.f);
        mWeekDays[6] = context.getString(R.string.s);

        // Resolved once with the context theme, so each bind only applies a stored int.
        mColorWithRecordings = ResourcesCompat.getColor(context.getResources(), R.color.grey_228_228_228, context.getTheme());
        mColorWithoutRecordings = ResourcesCompat.getColor(context.getResources(), R.color.grey_151_151_151, context.getTheme());

    }

    @Override
    public DialogDatePickerViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View dialogRiscoVeiw = mLayoutInflater.inflate(
                R.layout.listitem_riscodatepicker, parent, false);
        DialogDatePickerViewHolder dateViewHolder = new DialogDatePickerViewHolder(
                dialogRiscoVeiw);
        return dateViewHolder;
    }

    @Override
    public void onBindViewHolder(DialogDatePickerViewHolder holder,
                                 final int position) {

        String label = getLabel(position);
        holder.textView.setText(label);

        // The check is on label text, so a weekday letter can also match if the map holds it, and
        // a date cell labelled "5" matches a key of "5" whatever the month.
        if (mMapDatesWithoutRecordings.containsKey(label))
            holder.textView.setTextColor(mColorWithoutRecordings);
        else
            holder.textView.setTextColor(mColorWithRecordings);

        // The listener is read when the click happens; if it has been garbage-collected, the click
        // is ignored. The position is the one captured at bind time.
        final WeakReference<RecyclerItemClickListener.OnItemClickListener> weakOnItemClick = new WeakReference<RecyclerItemClickListener.OnItemClickListener>(mOnItemClickListener);
        holder.textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                RecyclerItemClickListener.OnItemClickListener itemClickListener = weakOnItemClick.get();

                if (itemClickListener == null)
                    return;

                itemClickListener.onItemClick(view, position);

            }
        });


        // Only one position shows the marker; after setSelectedPosition, cells must be rebound for
        // the change to show.
        if (mSelectedPosition == position)
            holder.imageViewSelected.setVisibility(View.VISIBLE);
        else
            holder.imageViewSelected.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The Date is fetched before the header check, so the list needs an entry at every position,
     * including 0 to 6. Past 6, a Date on the 14th gives "14"; a null Date leaves an empty label.
     */
    public String getLabel(int position) {
        String label = "";

        Date date = mData.get(position);

        if (position < 7)
            label = mWeekDays[position];
        else {
            if (date != null) {

                mCalendar.setTime(date);
                label = String.valueOf(mCalendar.get(Calendar.DATE));
            }
        }

        return label;
    }

    /**
     * Looks up the count under the day of the month as text and returns it as text, or an empty
     * string when the date is null or the day has no entry.
     */
    public String getLabelRecordings(int position) {
        String labelRecordings = "";
        Date date = mData.get(position);

        if (date != null) {

            mCalendar.setTime(date);
            Integer recCount = mMapDatesWithRecordings.get(String
                    .valueOf(mCalendar.get(Calendar.DATE)));

            if (recCount != null)
                labelRecordings = recCount.toString();
        }

        return labelRecordings;
    }

    /**
     * Only replaces the list; the caller must notify the adapter for the grid to redraw.
     */
    public void setItems(ArrayList<Date> data) {
        mData = data;
    }

    public ArrayList<Date> getItems() {
        return mData;
    }

    public void setMapDatesWithoutRecordings(Map<String, Integer> datesWithoutRecordings) {
        mMapDatesWithoutRecordings = datesWithoutRecordings;
    }

    public void setDatesWithRecordings(
            Map<String, Integer> mMapDatesWithRecordings) {
        this.mMapDatesWithRecordings = mMapDatesWithRecordings;
    }

    public Map<String, Integer> getMapDatesWithoutRecordings() {
        return mMapDatesWithoutRecordings;
    }

    public void setOnClickListener(RecyclerItemClickListener.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the index; the marker moves when cells are rebound.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

}
