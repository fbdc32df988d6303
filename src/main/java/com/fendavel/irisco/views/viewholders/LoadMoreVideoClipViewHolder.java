package com.fendavel.irisco.views.viewholders;

import android.view.View;

import com.fendavel.irisco.model.VideoClipItemViewModel;

import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * The empty last row of the clip list: all clips are local, so there is nothing more to load.
 */
public class LoadMoreVideoClipViewHolder extends RecyclerViewHolderBase<VideoClipItemViewModel>
{
    public LoadMoreVideoClipViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void initView(View view)
    {
    }

    @Override
    public void populateFrom(VideoClipItemViewModel model, int position)
    {
    }
}
