/*
 * Feeds a ViewPager with one WalkthroughCameraFragment per page, built from the entries at that
 * position in three parallel lists and a bitmap map. The page count comes from the labels list, so
 * the views and rects lists need at least as many entries.
 */
package com.fendavel.irisco.adapters;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendavel.irisco.fragments.WalkthroughCameraFragment;
import com.fendavel.irisco.views.RiscoCamView;

import java.util.ArrayList;
import java.util.HashMap;

public class WalkthroughCameraAdapter extends FragmentPagerAdapter {
    // Data members.
    private ArrayList<View> mArrayViews = null;
    private ArrayList<String> mArrayLabels = null;
    private ArrayList<Rect> mArrayRects = null;
    /**
     * Keyed by page position; a position with no entry hands null to the fragment.
     */
    private HashMap<Integer, Bitmap> mMapBitmaps = null;

    // Constructor.
    public WalkthroughCameraAdapter(FragmentManager fragmentManager, ArrayList<View> arrayViews, ArrayList<String> arrayLabels, ArrayList<Rect> arrayRects, RiscoCamView riscoCamView, HashMap<Integer, Bitmap> mapBitmaps) {
        super(fragmentManager);

        // Set data.
        mArrayViews = arrayViews;
        mArrayLabels = arrayLabels;
        mArrayRects = arrayRects;
        mMapBitmaps = mapBitmaps;
    }

    /**
     * Creates a new fragment on each call; FragmentPagerAdapter calls this only when the
     * FragmentManager holds no fragment for that position yet.
     */
    @Override
    public Fragment getItem(int position) {
        // Return a WalkthroughCameraFragment.
        return new WalkthroughCameraFragment(position, mArrayViews.get(position), mArrayLabels.get(position), mArrayRects.get(position), mMapBitmaps.get(position));
    }

    @Override
    public int getCount() {
        // Return size.
        return mArrayLabels.size();
    }
}
