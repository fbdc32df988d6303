/*
 * Pages quick-button fragments for one camera in a ViewPager, three buttons per page, and keeps a
 * map from page position to the fragment shown there. The map holds weak references and is filled
 * by fragment-attach callbacks on the fragment manager, by getItem when it creates a fragment, and
 * by instantiateItem when the pager restores one; detach callbacks remove entries. Callers reach
 * live pages through getViewForPosition and getFragmentForPosition, and getItem pushes the
 * edit-mode flag into each fragment it hands out.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.fragments.QuickButtonsFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.QuickButtonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class QuickButtonsAdapter extends FragmentPagerAdapter {

    private static final String TAG = "QuickButtonsAdapter";

    private int mCameraId;
    private FragmentManager mFragmentManager;

    /**
     * -1 means the page count has not been computed yet; getCount computes it on first use and
     * setupCount recomputes it.
     */
    private int mCount = -1;
    private boolean mIsEditModeOn;

    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;

    /**
     * Weak references let detached fragments be collected, so every lookup must also check the
     * referent for null.
     */
    private HashMap<Integer, WeakReference<QuickButtonsFragment>> mMapFragments;

    public QuickButtonsAdapter (FragmentManager fragmentManager, int cameraId) {
        super(fragmentManager);
        mCameraId = cameraId;
        mMapFragments = new HashMap<>();


        mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                super.onFragmentAttached(fm, f, context);
                if (f instanceof QuickButtonsFragment) {
                    mMapFragments.put(((QuickButtonsFragment) f).getPosition(), new WeakReference<>((QuickButtonsFragment) f));
                }
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDetached(fm, f);
                if (f instanceof QuickButtonsFragment) {
                    mMapFragments.remove(((QuickButtonsFragment) f).getPosition());
                }
            }
        };

        mFragmentManager = fragmentManager;
        // false limits the callbacks to fragments held directly by this manager, not child
        // fragments nested inside them.
        mFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        QuickButtonsFragment fragment = null;
        if (mMapFragments != null && mMapFragments.containsKey(position)) {
            // The entry may survive after its fragment has been collected; get() then yields null
            // and a new fragment is built below.
            fragment = mMapFragments.get(position).get();

        }
        if (fragment == null) {
            fragment = new QuickButtonsFragment(position, mCameraId);
            mMapFragments.put(position, new WeakReference<>(fragment));
        }
        // Applied on every call, so a cached fragment also picks up the current flag from
        // setQuickButtonsEditMode.
        fragment.setEditMode(mIsEditModeOn);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        QuickButtonsFragment fragment = null;
        try {
            // The cast is inside the try, so a superclass failure or a fragment of another type
            // both make this return null.
            fragment = (QuickButtonsFragment) super.instantiateItem(container, position);
            if (fragment != null && mMapFragments != null) {
                mMapFragments.put(position, new WeakReference<>(fragment));
            }
        } catch (Exception e) {
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        if (mCount < 0) {
            setupCount();
        }
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position);
    }

    public void setQuickButtonsEditMode(boolean isEditModeOn) {
        // Only stores the flag; fragments already handed out keep their old mode until getItem
        // runs for them again.
        mIsEditModeOn = isEditModeOn;
    }

    public void setupCount() {
        // Buttons pass the HA filter, empty places are dropped, and the rest are split three per
        // page, rounding up: 7 buttons give ceil(7 / 3.0) = 3 pages, 6 give 2, and 0 give 0.
        mCount = (int) Math.ceil(
                // Filter empty places.
                QuickButtonUtils.filter(null,
                        // Filter based on HA.
                        QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId))).size() / 3.0F);
    }

    public View getViewForPosition(int position) {
        View v = null;
        WeakReference<QuickButtonsFragment> fragmentRef = mMapFragments.get(position);
        if (fragmentRef == null) {
            return null;
        }
        Fragment fragment = fragmentRef.get();
        if (fragment == null) {
            return null;
        }
        v = fragment.getView();
        return v;
    }

    public QuickButtonsFragment getFragmentForPosition(int position) {
        QuickButtonsFragment quickButtonsFragment = null;
        WeakReference<QuickButtonsFragment> fragmentRef = mMapFragments.get(position);
        if (fragmentRef == null) {
            return null;
        }
        quickButtonsFragment = fragmentRef.get();
        if (quickButtonsFragment == null) {
            return null;
        }
        // A fragment that is still referenced but no longer added to its manager is treated as
        // absent.
        if (!quickButtonsFragment.isAdded()) {
            return null;
        }
        return quickButtonsFragment;
    }

    public void updateFragments() {
        Runnable r = () -> RGSystem.getInstance().getSystemRefreshManager().refreshQuickButtons();
        ICAPI.execute(r);
    }

    public HashMap<Integer, WeakReference<QuickButtonsFragment>> getMapFragments() {
        return mMapFragments;
    }

    @Override
    public void finalize() {
        mMapFragments = null;
        // Drops the map and unregisters the lifecycle callbacks when the garbage collector
        // finalizes the adapter.
        mFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        try {
            // Exceptions thrown while the superclass marks the primary page are printed and
            // swallowed instead of reaching the pager.
            super.setPrimaryItem(container, position, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        try {
            super.setPrimaryItem(container, position, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
