package com.fendavel.irisco.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

/**
 * One dot of a page indicator.
 */
public class PageIndicatorViewHolder extends RecyclerView.ViewHolder
{
    public ImageView imageViewPageIndicator;

    public PageIndicatorViewHolder(View itemView)
    {
        super(itemView);
        imageViewPageIndicator = itemView.findViewById(R.id.imageViewPageIndicator);
    }
}
