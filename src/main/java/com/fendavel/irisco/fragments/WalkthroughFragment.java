/*
 * Shows a swipeable walkthrough of camera views in a ViewPager, backed by a
 * WalkthroughCameraAdapter built from the lists handed to the constructor. Up to four dot images
 * below the pager mark the current page. A close button leaves the screen through the activity's
 * back handling and then asks the camera view, held only weakly, to play its info animation. While
 * the fragment is resumed the action bar is hidden; on a MainScreen it is also locked and then
 * unlocked again in onPause.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.WalkthroughCameraAdapter;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.views.RiscoCamView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class WalkthroughFragment extends Fragment {

    public static final String TAG = "WalkthroughFragment";

    private ViewPager mViewPager;
    private ImageButton mButtonX;
    private LinearLayout mLinearLayoutPages;
    private ImageView mImageViewPage1;
    private ImageView mImageViewPage2;
    private ImageView mImageViewPage3;
    private ImageView mImageViewPage4;

    /**
     * Views, one per walkthrough page, passed to the adapter; the close handler also restyles the
     * third entry.
     */
    private ArrayList<View> mViews = new ArrayList<>();
    /**
     * Page labels; their count decides how many indicator dots stay visible.
     */
    private ArrayList<String> mLabels = new ArrayList<>();
    /**
     * mRects and mMapBitmaps stay null unless the six-argument constructor is used, and are passed
     * to the adapter as they are.
     */
    private ArrayList<Rect> mRects;
    private HashMap<Integer, Bitmap> mMapBitmaps;
    /**
     * Weak so this fragment does not keep the camera view alive; get() may return null once it is
     * collected or if none was given.
     */
    private WeakReference<RiscoCamView> mWeakRiscoCamView = new WeakReference<>(null);
    /**
     * A snapshot of the PTZ mode flag taken at construction, not a live link to the caller's
     * AtomicBoolean.
     */
    AtomicBoolean atomicBoolean = new AtomicBoolean(false);


    /**
     * Empty lists and no camera view; the pager gets an adapter with no pages and every dot is
     * hidden.
     */
    public WalkthroughFragment() {
    }

    // The arguments are ignored; the fragment starts with empty lists and no camera view.
    public WalkthroughFragment(ArrayList<View> views,
                               ArrayList<String> labels,
                               ArrayList<Rect> rects,
                               RiscoCamView riscoCamView,
                               HashMap<Integer, Bitmap> mapBitmaps
    ) {
    }

    /**
     * The lists and map are stored by reference, so the adapter sees the caller's own objects.
     * Only the current value of isPTZMode is copied, so later changes to it have no effect here.
     */
    public WalkthroughFragment(ArrayList<View> views,
                               ArrayList<String> labels,
                               ArrayList<Rect> rects,
                               RiscoCamView riscoCamView,
                               HashMap<Integer, Bitmap> mapBitmaps,
                               AtomicBoolean isPTZMode
    ) {
        this.mViews = views;
        this.mLabels = labels;
        this.mRects = rects;
        this.mMapBitmaps = mapBitmaps;
        this.atomicBoolean.set(isPTZMode.get());
        this.mWeakRiscoCamView = new WeakReference<>(riscoCamView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        mViewPager = rootView.findViewById(R.id.viewPagerWalkthroughFragment);
        mButtonX = rootView.findViewById(R.id.buttonXWalkthroughFragment);
        mLinearLayoutPages = rootView.findViewById(R.id.linearLayoutPagesWalkthroughFragment);
        mImageViewPage1 = rootView.findViewById(R.id.imageViewPage1WalkthroughFragment);
        mImageViewPage2 = rootView.findViewById(R.id.imageViewPage2WalkthroughFragment);
        mImageViewPage3 = rootView.findViewById(R.id.imageViewPage3WalkthroughFragment);
        mImageViewPage4 = rootView.findViewById(R.id.imageViewPage4WalkthroughFragment);

        // The camera view is read from the weak reference at this point and may already be null.
        WalkthroughCameraAdapter walkthroughCameraAdapter = new WalkthroughCameraAdapter(getChildFragmentManager(), mViews, mLabels, mRects, mWeakRiscoCamView.get(), mMapBitmaps);
        mViewPager.setAdapter(walkthroughCameraAdapter);

        // Hides the dots for pages that do not exist, so the dot count matches the label count up
        // to four. For example, 2 labels hide dots 3 and 4. Five or more labels fall to default
        // and all four dots stay visible.
        switch (mLabels.size()) {
            case 0:
                mImageViewPage1.setVisibility(View.GONE);
                mImageViewPage2.setVisibility(View.GONE);
                mImageViewPage3.setVisibility(View.GONE);
                mImageViewPage4.setVisibility(View.GONE);
                break;
            case 1:
                mImageViewPage2.setVisibility(View.GONE);
                mImageViewPage3.setVisibility(View.GONE);
                mImageViewPage4.setVisibility(View.GONE);
                break;
            case 2:
                mImageViewPage3.setVisibility(View.GONE);
                mImageViewPage4.setVisibility(View.GONE);
                break;
            case 3:
                mImageViewPage4.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // In landscape the dot row gets 16dp of bottom padding, converted to pixels by screen
        // density; at density 2.0 that is 32 px.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLinearLayoutPages.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
        }


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Dots are redrawn only when the pager rests exactly on a page. During a drag the
                // pixel offset is non-zero, so nothing changes until the scroll settles.
                if (positionOffsetPixels != 0) {
                    return;
                }

                // The dot matching the page is drawn white and the rest gray, e.g. position 2
                // lights only the third dot. Position 4 has no dot of its own, so all four turn
                // gray; other positions leave them unchanged.
                switch (position) {
                    case 0:
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    case 1:
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    case 2:
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_white);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                        break;
                    case 3:
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_white);
                        break;
                    case 4:
                        mImageViewPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage3.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewPage4.setImageResource(R.drawable.xml_circle_gray);
                    default:
                        break;
                }

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // Order on close: restore the third view's border, leave through onBackPressed, then start
        // the camera view's info animation if it is still reachable.
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity fragmentActivity = getActivity();
                // Outside PTZ mode, and only when a third view exists, that view gets the preset
                // button border drawable back.
                if (!atomicBoolean.get()) {
                    if (mViews.size() > 2) {
                        mViews.get(2).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
                    }
                }
                // Both the back navigation and the animation are skipped when the fragment is no
                // longer attached to an activity.
                if (fragmentActivity != null) {
                    fragmentActivity.onBackPressed();
                    RiscoCamView riscoCamView = mWeakRiscoCamView.get();

                    if (riscoCamView != null) {
                        riscoCamView.ptzPlayInfoAnimation();
                    }
                }
            }
        });

        return rootView;

    }

    /**
     * A MainScreen hides the bar and locks it so it stays hidden while this fragment shows. Any
     * other activity has its platform ActionBar hidden directly, if it has one.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainScreen) {
            ((MainScreen) fragmentActivity).actionBarHide();
            ((MainScreen) fragmentActivity).actionBarLock(true);
        } else {
            ActionBar actionBar = fragmentActivity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a MainScreen is restored here; other activities keep the bar hidden by onResume.
        if (!(getActivity() instanceof MainScreen)) {
            return;
        }
        MainScreen mainScreen = (MainScreen) getActivity();

        // Unlocks first so the bar can change again. It is shown again only when not in landscape,
        // so in landscape it stays hidden.
        mainScreen.actionBarLock(false);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mainScreen.actionBarShow();
        }
    }
}
