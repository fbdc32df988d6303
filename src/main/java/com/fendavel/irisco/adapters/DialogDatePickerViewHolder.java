package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

/**
 * A cell of the playback date picker: the day (or weekday initial) and the selection mark.
 */
public class DialogDatePickerViewHolder extends RecyclerView.ViewHolder
{
    public TextView textView;
    public ImageView imageViewSelected;

    public DialogDatePickerViewHolder(View itemView)
    {
        super(itemView);
        textView = itemView.findViewById(R.id.textViewDatePicker);
        imageViewSelected = itemView.findViewById(R.id.imageViewSelectedDatePicker);
    }
}
