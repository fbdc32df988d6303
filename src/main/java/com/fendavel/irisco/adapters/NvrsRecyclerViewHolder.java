package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

/**
 * A row of the NVR list, in the camera list's row layout: the NVR's name and icon.
 */
public class NvrsRecyclerViewHolder extends RecyclerView.ViewHolder
{
    public TextView textView;
    public ImageView imageView;

    public NvrsRecyclerViewHolder(View itemView)
    {
        super(itemView);
        textView = itemView.findViewById(R.id.itemName);
        imageView = itemView.findViewById(R.id.itemIcon);
    }
}
