/*
 * Draws a row of page-indicator dots from a boolean array, one dot per element, where a true flag
 * gets the white circle and false the gray one. selectPage rewrites the flags so only the chosen
 * one is true, and setPages swaps in a new array. Neither notifies RecyclerView, so bound dots
 * keep their old drawable until the adapter is refreshed.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;

public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorViewHolder> {

    private LayoutInflater mLayoutInflater;
    private boolean[] mPages;
    private Drawable mDrawableSelected;
    private Drawable mDrawableNotSelected;

    public PageIndicatorAdapter (Context context, boolean[] pages) {
        mPages = pages;

        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both drawables are loaded once, and the same two instances are shared by every dot.
        mDrawableSelected = context.getDrawable(R.drawable.xml_circle_white);
        mDrawableNotSelected = context.getDrawable(R.drawable.xml_circle_gray);
    }

    @NonNull
    @Override
    public PageIndicatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.pageindicator_view, parent, false);
        PageIndicatorViewHolder viewHolder = new PageIndicatorViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageIndicatorViewHolder holder, int position) {
        if (mPages[position]) {
            holder.imageViewPageIndicator.setImageDrawable(mDrawableSelected);
        }
        else {
            holder.imageViewPageIndicator.setImageDrawable(mDrawableNotSelected);
        }
    }

    @Override
    public int getItemCount() {
        return mPages.length;
    }

    /**
     * Clears every flag, then sets the chosen one: for length 4, selectPage(2) gives false, false,
     * true, false, while selectPage(4) leaves the array untouched.
     */
    public void selectPage(int position) {
        if (position < mPages.length) {
            int l = mPages.length;
            for (int i = 0; i < l; i++) {
                mPages[i] = false;
            }
            mPages[position] = true;
        }
    }

    public void setPages(boolean[] pages) {
        mPages = pages;
    }
}
