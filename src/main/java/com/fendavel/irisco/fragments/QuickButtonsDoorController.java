/*
 * Runs a three-column, paged strip of quick buttons for one camera, including drag-to-reorder.
 * setupQuickButtonsView binds the views and the shared ViewPager adapter, then wires the click,
 * page-change, fragment-lifecycle and touch listeners. In rearrange mode, moves go through
 * onTouchMove, which floats a hover copy of the dragged button, slides the neighbours into place
 * and schedules page flips near the strip edges. onTouchUp puts the item back into the user's
 * list, redraws the pages and uploads the whole button map through ICAPI. setupQuickButtonsView
 * must run before the other methods, because it creates the views, handler, runnables and
 * listeners they use; onDestroyView and releaseResorces undo that setup.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsAdapter;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.OnSystemRefresh;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class controls the display of quick buttons.
 */
public class QuickButtonsDoorController implements QuickButtonsEditListener {

    private static final String TAG = "QuickButtonsController";

    /**
     * Delay in milliseconds between the drag entering an edge zone of the strip and the page flip
     * that this schedules.
     */
    private static final int TIME_CHANGE_PAGE = 1000;
    /**
     * Minimum gap in milliseconds between two scheduled page flips. onTouchMove compares it with
     * mPostChangePageTime, so holding the finger at an edge queues at most one flip per 2000 ms
     * window.
     */
    private static final int TIME_CHANGE_PAGE_TIMEOUT = 2000;

    /**
     * Row of image buttons. setQuickButtonsEditMode makes it visible again when edit mode is left.
     */
    private LinearLayout mLinearLayoutImageButtons;
    /**
     * Background panel for adding buttons. setupPageIndicators shows it when no item is visible
     * and the screen is not incoming, and showQuickButtonsAddView toggles it directly.
     */
    private LinearLayout mLinearLayoutAddQuickButtonsBg;
    private LinearLayout mLinearLayoutAddQuickButtons;
    /**
     * Panel holding the apply controls. It is visible only while edit mode is on.
     */
    private RelativeLayout mRelativeLayoutEditQuickButtons;
    private ImageButton mButtonAddQuickButtons;
    private Button mButtonApplyToAllQuickButtons;
    private ImageButton mButtonApplyQuickButtons;
    private RelativeLayout mRelativeLayoutQuickButtons;
    /**
     * Floating overlay that follows the finger during a drag and shows the dragged item's icon,
     * background and label.
     */
    private RelativeLayout mRelativeLayoutQuickButtonHover;
    private ImageButton mImageButtonQuickButtonHover;
    private TextView mTextViewQuickButtonHover;
    private ImageButton mButtonEditQuickButtons;
    private TextView mTextViewMessage;
    private ViewPager mViewPagerQuickButtons;
    /**
     * Three page dots for pages 0 to 2. The page-change listener whitens one dot per settled page,
     * and setupPageIndicators hides the dots that the item count does not need.
     */
    private ImageView mImageViewQuickButtonsPage1, mImageViewQuickButtonsPage2, mImageViewQuickButtonsPage3;
    private LinearLayout mLinearLayoutLoadingView;
    /**
     * Margin parameters of the hover overlay, captured in the post() callback in setup once layout
     * is done. The overlay is moved by setting the left and top margins here, so this stays null
     * until that callback has run.
     */
    private ViewGroup.MarginLayoutParams mLayoutParamsQuickButtonHover;
    /**
     * The current view is recorded by onTouchMove. The previous one, when set, is made visible
     * again and cleared by onTouchUp.
     */
    private View mTouchCurrentViewQuickButtons, mTouchPreviosViewQuickButtons;

    /**
     * Item being dragged. It is set by setQuickButtonsRearrangeMode, or lazily from the page copy
     * in onTouchMove, and cleared at the end of onTouchUp.
     */
    private QuickButtonItem mQuickButtonItemInitial;
    /**
     * Last touch point, in strip coordinates rather than button-local coordinates. Both the column
     * choice and the overlay position use it.
     */
    private int mXTouchQuickButtons, mYTouchQuickButtons;
    /**
     * Column (0 to 2) that onTouchMove last rearranged for. The value -1 forces the next move to
     * redo the layout, which is why page flips and onTouchUp reset it.
     */
    private int mPositionQuickButtonPrevious = -1;
    /**
     * Passed as the column when onTouchUp leaves rearrange mode. That call only reads the column
     * when the mode is true.
     */
    private int mPositionQuickButtonCurrent = -1;
    /**
     * True while a drag is in progress. It decides whether the pager's touch listener consumes
     * events and whether onTouchMove and onTouchUp reorder anything.
     */
    private boolean mIsQuickButtonsRearangeMode;

    // --
    // Variables related to display quick buttons.
    // --
    private int mHeightQuickButtons;
    /**
     * Strip width, measured after layout.
     */
    private int mWidthQuickButtons;
    /**
     * One column, which is a third of the strip width.
     */
    private int mWidthQuickButton;
    /**
     * Overlay width, also a third of the strip. Half of it defines the width of each edge zone
     * that triggers page flips.
     */
    private int mWidthQuickButtonHover;
    /**
     * Time in milliseconds when the last page flip was scheduled. Zero means none has been
     * scheduled yet, so the first edge contact always qualifies.
     */
    private long mPostChangePageTime;

    private Runnable mRunnableNextPage;
    private Runnable mRunnablePerviousPage;

    /**
     * Held weakly so that this controller does not keep the screen alive. Every use must handle
     * get() returning null.
     */
    private WeakReference<FragmentActivity> mWeakActivity;
    private WeakReference<Fragment> mWeakFragment;

    /**
     * Selects which per-camera button list RGUser returns. It comes from the position argument of
     * setup.
     */
    private int mCameraId;
    /**
     * Guards showQuickButtonsSelectionFragment against repeated taps. Only setupQuickButtonsView
     * sets it back to false.
     */
    boolean press = false;
    /**
     * Child fragment manager of the host fragment. The lifecycle callbacks are registered here and
     * removed in onDestroyView.
     */
    private FragmentManager mChildFragmentManager;

    /**
     * Fragments currently attached to the child manager, kept up to date by the lifecycle
     * callbacks. onTouchUp redraws every QuickButtonsFragment in this list.
     */
    private ArrayList<Fragment> mArrayFragments;
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;

    /**
     * Handler on the main looper. Page flips, the post-drop redraw and the message hide all run
     * through it on the UI thread.
     */
    private Handler mHandlerMain;
    /**
     * Listener registered with the system refresh manager by startOnSystemRefreshListener. It
     * redraws the strip through notifyDataSetChanged.
     */
    private OnSystemRefresh mOnSystemRefreshListener;

    /**
     * When true, the edit button and the empty-state add panel are not shown.
     */
    private boolean isIncoming;

    /**
     * Animation duration from a resource. onTouchUp waits this long before it redraws the current
     * page.
     */
    private int mQuickButtonAnimationDuration;
    /**
     * QuickButtonView that last reported a touch. ACTION_UP outside a drag cancels its pending
     * long click.
     */
    private QuickButtonView mOnTouchQuickButtonsView;

    /**
     * Static, so every controller instance shares one adapter. It is built on the first setup,
     * with that call's camera id and child manager, and reused until releaseResorces clears it.
     */
    private static QuickButtonsAdapter mAdapterQuickButtons;

    /**
     * Container for the selection screen. The value -1 means replacing frame_container; any other
     * value means adding over this id.
     */
    private int contentID = -1;

    /**
     * Builds a controller that opens the selection screen on top of the given container id.
     */
    public QuickButtonsDoorController(int contentID) {
        this.contentID = contentID;
    }

    /**
     * Builds a controller that opens the selection screen by replacing frame_container.
     */
    public QuickButtonsDoorController() {
        this.contentID = -1;
    }

    /**
     * Binds every view from the given root and wires all listeners and runnables. Call it before
     * any other method and again whenever the view is recreated; it also resets the press guard.
     */
    public void setupQuickButtonsView(FragmentActivity activity, Fragment fragment, View view, boolean isIncoming,
                                      int position) {
        // All lookups use ids inside the passed view. An id absent from that layout leaves its
        // field null, and later calls on that field will throw.
        mLinearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);
        // Re-enables the add button after an earlier tap opened the selection screen.
        press = false;
        this.isIncoming = isIncoming;

        mLinearLayoutAddQuickButtonsBg = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment);

        mLinearLayoutAddQuickButtons = (LinearLayout) view.findViewById(R.id.linearLayoutAddQuickButtonsCameraFragment);

        mRelativeLayoutEditQuickButtons = (RelativeLayout) view.findViewById(R.id.relativeLayoutEditQuickButtonsCameraFragment);

        mButtonAddQuickButtons = (ImageButton) view.findViewById(R.id.buttonAddQuickButtonsCameraFragment);

        mButtonApplyToAllQuickButtons = (Button) view.findViewById(R.id.buttonApplyToAllQuickButtonsCameraFragment);

        mButtonApplyQuickButtons = (ImageButton) view.findViewById(R.id.buttonApplyQuickButtonsCameraFragment);

        mRelativeLayoutQuickButtons = (RelativeLayout) view.findViewById(R.id.relativeLayoutQuickButtonsCameraFragment);

        mRelativeLayoutQuickButtonHover = (RelativeLayout) view.findViewById(R.id.relativeLayoutQuickButtonHoverCameraFragment);

        mImageButtonQuickButtonHover = (ImageButton) view.findViewById(R.id.imageButtonHoverQuickButtonsCameraFragment);

        mTextViewQuickButtonHover = (TextView) view.findViewById(R.id.textViewLabelHoverQuickButtonsCameraFragment);

        mButtonEditQuickButtons = (ImageButton) view.findViewById(R.id.buttonEditQuickButtonsCameraFragment);

        mTextViewMessage = (TextView) view.findViewById(R.id.textViewQuickButtonMessageCameraFragment);

        mViewPagerQuickButtons = (ViewPager) view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera);

        mImageViewQuickButtonsPage1 = (ImageView) view.findViewById(R.id.imageViewPage1QuickButtonsCameraFragment);
        mImageViewQuickButtonsPage2 = (ImageView) view.findViewById(R.id.imageViewPage2QuickButtonsCameraFragment);
        mImageViewQuickButtonsPage3 = (ImageView) view.findViewById(R.id.imageViewPage3QuickButtonsCameraFragment);

        mLinearLayoutLoadingView = (LinearLayout) view.findViewById(R.id.linearLayoutLoadingQuickButtonsCameraFragment);

        // getDimension returns pixels as a float, and the cast truncates it.
        mHeightQuickButtons = (int) activity.getResources().getDimension(R.dimen.quickbutton_layout_height);
        mQuickButtonAnimationDuration = activity.getResources().getInteger(R.integer.quickbutton_animation_duration);

        // Kept hidden until setupPageIndicators decides from the item count.
        mRelativeLayoutQuickButtons.setVisibility(View.GONE);

        mCameraId = position;

        // A main-looper handler, so delayed runnables can touch views even when posted from
        // elsewhere.
        mHandlerMain = new Handler(Looper.getMainLooper());
        mWeakActivity = new WeakReference<>(activity);
        mWeakFragment = new WeakReference<>(fragment);

        // filterHA and then filter give the items that are actually shown. The same pipeline runs
        // in onTouchMove, onTouchUp and notifyDataSetChanged, so the page and column arithmetic
        // matches across them.
        ArrayList<QuickButtonItem> arrayQuickButtonItems = QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId));
        final int itemCount = QuickButtonUtils.filter(activity, arrayQuickButtonItems).size();
        setupPageIndicators(itemCount);

        // The adapter is built only when the static field is empty. A later setup for another
        // camera reuses the adapter created with the first camera id.
        if (mAdapterQuickButtons == null)
            mAdapterQuickButtons = new QuickButtonsAdapter(fragment.getChildFragmentManager(), mCameraId);
        mViewPagerQuickButtons.setAdapter(mAdapterQuickButtons);

        // Weak reference, so that the listener held by the refresh manager does not reach this
        // controller through self.
        final WeakReference<QuickButtonsDoorController> refThis = new WeakReference<>(this);
        // The refresh callback returns silently once the controller, fragment or activity has been
        // collected; otherwise it redraws on the UI thread.
        mOnSystemRefreshListener = rgSystem -> {

            QuickButtonsDoorController self = refThis.get();
            if (self == null) {
                return;
            }

            final Fragment fragment1 = self.mWeakFragment.get();
            if (fragment1 == null) {
                return;
            }

            final FragmentActivity activity1 = self.mWeakActivity.get();
            if (activity1 == null) {
                return;
            }

            activity1.runOnUiThread(() -> notifyDataSetChanged());
        };

        // Both the panel and the button open the selection screen. The press flag keeps a second
        // tap from stacking another transaction.
        mLinearLayoutAddQuickButtons.setOnClickListener((View view1) -> showQuickButtonsSelectionFragment());
        mButtonAddQuickButtons.setOnClickListener((View view1) -> showQuickButtonsSelectionFragment());

        // Edit mode is left before the current camera's buttons are applied to all. The activity
        // comes from the weak reference and can be null.
        mButtonApplyToAllQuickButtons.setOnClickListener((View v) -> {
            setQuickButtonsEditMode(false);
            QuickButtonUtils.quickButtonsApplyToAll(mWeakActivity.get(), mCameraId, true);
        });

        // Apply only leaves edit mode; the order was already saved on each drop.
        mButtonApplyQuickButtons.setOnClickListener((View v) -> setQuickButtonsEditMode(false));

        mButtonEditQuickButtons.setOnClickListener((View v) -> setQuickButtonsEditMode(true));

        // Runs after layout, so getWidth is measured. For example, a strip 1080 px wide gives
        // columns of 360 px and a hover overlay 360 px wide.
        mRelativeLayoutQuickButtons.post(() -> {
            mWidthQuickButtons = mRelativeLayoutQuickButtons.getWidth();
            mWidthQuickButton = mWidthQuickButtons / 3;
            mWidthQuickButtonHover = mWidthQuickButtons / 3;
            RelativeLayout.LayoutParams layoutParamsButtonHover = (RelativeLayout.LayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
            layoutParamsButtonHover.width = mWidthQuickButton;
            mRelativeLayoutQuickButtonHover.setLayoutParams(layoutParamsButtonHover);
            // Read back after setLayoutParams, so the drag code shares this same params object
            // with the overlay.
            mLayoutParamsQuickButtonHover = (ViewGroup.MarginLayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
        });

        mViewPagerQuickButtons.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Dots change only when the page rests exactly on its boundary (offset 0), not
                // during each frame of a swipe.
                if (positionOffsetPixels != 0)
                    return;

                // Pages beyond index 2 have no dot, so the dots stay as they were.
                switch (position) {
                    case 0:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_white);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
                        break;

                    case 1:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_white);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_gray);
                        break;

                    case 2:
                        mImageViewQuickButtonsPage1.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage2.setImageResource(R.drawable.xml_circle_gray);
                        mImageViewQuickButtonsPage3.setImageResource(R.drawable.xml_circle_white);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                try {
                    // State 2 is ViewPager.SCROLL_STATE_SETTLING. When settling begins, the
                    // fragment at getCurrentItem() redraws its buttons.
                    if (mAdapterQuickButtons != null && state == 2) {
                        int currentItem = mViewPagerQuickButtons.getCurrentItem();
                        final QuickButtonsFragment fragment1;
                        fragment1 = mAdapterQuickButtons.getFragmentForPosition(currentItem);

                        if (fragment1 != null)
                            fragment1.displayButtons("risco.system.status.broadcast");
                    }
                }
                catch(Exception e){
                    // Failures during the redraw are printed and swallowed, so scrolling goes on.
                    e.printStackTrace();
                }
            }
        });

        // -----------------------------

        mChildFragmentManager = fragment.getChildFragmentManager();
        // Filled and emptied only by the callbacks below. Fragments attached before this point are
        // not in the list.
        mArrayFragments = new ArrayList<>();
        mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                mArrayFragments.add(f);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                mArrayFragments.remove(f);
            }
        };
        // The false argument means only direct children of this child manager are tracked.
        mChildFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);

        // ----------------------

        mViewPagerQuickButtons.setOnTouchListener((View v, MotionEvent event) -> {

            switch (event.getAction()) {
                // Getting the current location of the touch point.
                case MotionEvent.ACTION_DOWN:
                    mXTouchQuickButtons = (int) event.getX();
                    mYTouchQuickButtons = (int) event.getY();
                    // The DOWN point is always recorded, because rearrange mode can begin later
                    // from a long press on a button.
                    return mIsQuickButtonsRearangeMode;

                // Follow the move.
                case MotionEvent.ACTION_MOVE:
                    if (mIsQuickButtonsRearangeMode) {
                        // The offsets centre the overlay under the finger. With a 360 px column
                        // and a 200 px strip, a touch at (500, 120) places the overlay's top left
                        // at (320, 20).
                        onTouchMove(event, -(mWidthQuickButton / 2), -(mHeightQuickButtons / 2));
                        return true;
                    }
                    return false;

                // Finish the motion.
                case MotionEvent.ACTION_UP:
                    if (mIsQuickButtonsRearangeMode) {

                        // Caused view pager to redraw the page.
                        final int position2 = mViewPagerQuickButtons.getCurrentItem();
                        mViewPagerQuickButtons.postDelayed((Runnable) () -> {
                            mViewPagerQuickButtons.setCurrentItem(position2, false);
                        }, 16);

                        onTouchUp();
                    } else {
                        // Outside a drag, lifting the finger cancels the long click that would
                        // otherwise start rearrange mode.
                        if (mOnTouchQuickButtonsView != null)
                            mOnTouchQuickButtonsView.cancelLongClick();
                    }
                    // Returning false lets the pager's own onTouchEvent handle the lift in both
                    // branches.
                    return false;
            }

            // Other actions, such as cancel, are consumed only while dragging.
            return mIsQuickButtonsRearangeMode;
        });

        // The goal of this code: show previous page, or next page.
        mRunnablePerviousPage = () -> {

            // Page 0 has no previous page, so nothing happens there.
            int position1 = mViewPagerQuickButtons.getCurrentItem();
            if (position1 - 1 < 0)
                return;

            mViewPagerQuickButtons.setCurrentItem(position1 - 1, true);
            // Reset so the first move on the new page rebuilds its layout, even if the column is
            // the same.
            mPositionQuickButtonPrevious = -1;
        };

        mRunnableNextPage = () -> {
            // The bound is the adapter's page count. For example, with 2 pages on page 1, 1 + 1 >=
            // 2 and no flip happens.
            int count = mAdapterQuickButtons.getCount();
            int position12 = mViewPagerQuickButtons.getCurrentItem();
            if (position12 + 1 >= count)
                return;

            mViewPagerQuickButtons.setCurrentItem(position12 + 1, true);
            mPositionQuickButtonPrevious = -1;
        };

    }

    /**
     * Method animates when items move them positions.
     */
    private void onTouchMove(MotionEvent event, int offsetX, int offsetY) {

        // A move that arrives when not dragging does nothing, including one forwarded by
        // onTouchQuickButtons.
        if (!mIsQuickButtonsRearangeMode)
            return;

        // When the overlay was hidden (for example after an earlier drop), it is refilled from the
        // dragged item before it is shown.
        if (mRelativeLayoutQuickButtonHover.getVisibility() == View.INVISIBLE) {

            if (mQuickButtonItemInitial != null) {
                mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
                mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
                mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            }

            // Shows a hidden button.
            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
        }

        mXTouchQuickButtons = (int) event.getX();
        mYTouchQuickButtons = (int) event.getY();

        // Edge zones are half an overlay wide. With width 1080 and overlay 360, x > 900 schedules
        // the next page and x < 180 the previous one, each at most once per 2000 ms and after a
        // 1000 ms delay.
        if (mXTouchQuickButtons > mWidthQuickButtons - (mWidthQuickButtonHover / 2)
                && (System.currentTimeMillis() - mPostChangePageTime) > TIME_CHANGE_PAGE_TIMEOUT) {

            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnableNextPage, TIME_CHANGE_PAGE);

        } else if (mXTouchQuickButtons < (mWidthQuickButtonHover / 2)
                && (System.currentTimeMillis() - mPostChangePageTime) > TIME_CHANGE_PAGE_TIMEOUT) {

            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnablePerviousPage, TIME_CHANGE_PAGE);

        } else if (mXTouchQuickButtons < (mWidthQuickButtons - (mWidthQuickButtonHover / 2))) {

            mHandlerMain.removeCallbacks(mRunnableNextPage);

            if (mXTouchQuickButtons > (mWidthQuickButtonHover / 2)) {
                mHandlerMain.removeCallbacks(mRunnablePerviousPage);
            }
        }

        // Column from x: above 2 columns gives 2, above 1 column gives 1, otherwise 0. With 360 px
        // columns, x = 400 gives 1 and x = 360 gives 0.
        int position = 0;
        if (mXTouchQuickButtons > mWidthQuickButton * 2)
            position = 2;
        else if (mXTouchQuickButtons > mWidthQuickButton)
            position = 1;

        ViewPager viewPager = mViewPagerQuickButtons;
        QuickButtonsAdapter adapter = (QuickButtonsAdapter) viewPager.getAdapter();
        // The adapter's view for the current page carries that page's index as an Integer tag.
        View view = adapter.getViewForPosition(viewPager.getCurrentItem());

        // Find views.
        mTouchCurrentViewQuickButtons = QuickButtonsFragment.getQuickButtonView(position, (RelativeLayout) view);

        ImageButton imageButton;
        TextView textViewLabel;

        int pageIndex = (Integer) view.getTag();
        ArrayList<QuickButtonItem> arrayQuickButtonsTemp = new ArrayList<>();

        // Rebuilt from RGUser on each move, so the page reflects the latest stored order.
        ArrayList<QuickButtonItem> arrayQuickButtonItems = QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId));
        final ArrayList<QuickButtonItem> allItemsOnScreen = QuickButtonUtils.filter(mWeakActivity.get(), arrayQuickButtonItems);

        int maxSize = allItemsOnScreen.size();
        // Copies the items from index pageIndex * 3 up to the end, using fromQuickButtonItem, so
        // the stored list is untouched. With 7 items on page 1 it copies indexes 3 to 6, and only
        // the first three copies are used below.
        for (int i = pageIndex * 3; i < maxSize; i++) {
            arrayQuickButtonsTemp.add(QuickButtonItem.fromQuickButtonItem(allItemsOnScreen.get(i)));
            if (i + 2 > maxSize){
                break;
            }
        }

        // Validate the position of the item in the list.
        boolean isValid = arrayQuickButtonsTemp.size() > position;
        if (mQuickButtonItemInitial == null && isValid)
            mQuickButtonItemInitial = arrayQuickButtonsTemp.get(position);

        // Rearrange the elements in the list.
        if (mPositionQuickButtonPrevious != position) {
            mPositionQuickButtonPrevious = position;

            // remove finds the dragged item by equals, then reinserts it at the hovered column.
            // For example, [A, B, C] with A over column 2 becomes [B, C, A]. If it is not on this
            // page, the order stays as it is.
            if (arrayQuickButtonsTemp.remove(mQuickButtonItemInitial)) {
                if (position < arrayQuickButtonsTemp.size())
                    arrayQuickButtonsTemp.add(position, mQuickButtonItemInitial);
                else
                    arrayQuickButtonsTemp.add(mQuickButtonItemInitial);
            }

            // Find the views.
            View quickButtonViewFirst = QuickButtonsFragment.getQuickButtonView(0, (RelativeLayout) view);
            View quickButtonViewSecond = QuickButtonsFragment.getQuickButtonView(1, (RelativeLayout) view);
            View quickButtonViewThrid = QuickButtonsFragment.getQuickButtonView(2, (RelativeLayout) view);

            // Up to three items for the page's columns, with null where the page has fewer.
            final QuickButtonItem itemFirst = arrayQuickButtonsTemp.size() > 0 ? arrayQuickButtonsTemp.get(0) : null;
            final QuickButtonItem itemSecond = arrayQuickButtonsTemp.size() > 1 ? arrayQuickButtonsTemp.get(1) : null;
            final QuickButtonItem itemThird = arrayQuickButtonsTemp.size() > 2 ? arrayQuickButtonsTemp.get(2) : null;

            // Column 0 is hovered: columns 1 and 2 are redrawn with the reordered items, and the
            // first button slides right into the gap.
            if (position == 0) {
                if (itemSecond != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(1, view);
                    imageButton = QuickButtonsFragment.getQuickButton(1, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemSecond.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemSecond.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemSecond.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (itemThird != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(2, view);
                    imageButton = QuickButtonsFragment.getQuickButton(2, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemThird.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemThird.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemThird.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                // Tag true means the second button's own slide is still running (it is set in the
                // column 1 branch). A missing tag counts as false.
                Boolean tag = (Boolean) quickButtonViewSecond.getTag();
                if (tag == null)
                    tag = false;

                // The slide runs only when the first button shows and the second is the gap or
                // still animating. Otherwise the end state is applied at once in the else branch.
                if (itemFirst != null && quickButtonViewFirst != null &&
                        quickButtonViewFirst.getVisibility() == View.VISIBLE &&
                        itemSecond != null &&
                        (quickButtonViewSecond.getVisibility() == View.INVISIBLE || tag)) {

                    Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // At the end, the first column becomes the gap under the finger. The
                            // second shows unless it holds the dragged item, and the third shows.
                            quickButtonViewFirst.setVisibility(View.INVISIBLE);

                            if (itemSecond != null && itemSecond != mQuickButtonItemInitial) {
                                if (quickButtonViewSecond != null)
                                    quickButtonViewSecond.setVisibility(View.VISIBLE);
                            }
                            if (itemThird != null) {
                                if (quickButtonViewThrid != null)
                                    quickButtonViewThrid.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    quickButtonViewFirst.startAnimation(animation);
                } else {
                    // Same end state as the animation, applied without motion.
                    if (itemFirst != null && quickButtonViewFirst != null)
                        quickButtonViewFirst.setVisibility(View.INVISIBLE);
                    if (itemSecond != null && itemSecond != mQuickButtonItemInitial) {
                        if (quickButtonViewSecond != null)
                            quickButtonViewSecond.setVisibility(View.VISIBLE);
                    }
                    if (itemThird != null) {
                        if (quickButtonViewThrid != null)
                            quickButtonViewThrid.setVisibility(View.VISIBLE);
                    }
                }

            } else if (position == 1) {

                if (itemFirst != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(0, view);
                    imageButton = QuickButtonsFragment.getQuickButton(0, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemFirst.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemFirst.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemFirst.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (itemThird != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(2, view);
                    imageButton = QuickButtonsFragment.getQuickButton(2, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemThird.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemThird.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemThird.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (itemSecond != null &&
                        quickButtonViewSecond != null &&
                        quickButtonViewSecond.getVisibility() == View.VISIBLE) {

                    Animation animation = null;
                    // A hidden first column means sliding left and a hidden third means sliding
                    // right. With neither hidden, no slide runs.
                    if (quickButtonViewFirst != null && quickButtonViewFirst.getVisibility() == View.INVISIBLE)
                        animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
                    else if (quickButtonViewThrid != null && quickButtonViewThrid.getVisibility() == View.INVISIBLE)
                        animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);

                    if (animation != null) {
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Marks the slide as running, so that a quick return to column 0
                                // can still animate.
                                quickButtonViewSecond.setTag(true);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (itemFirst != null) {
                                    if (quickButtonViewFirst != null)
                                        quickButtonViewFirst.setVisibility(View.VISIBLE);
                                }
                                // The middle column becomes the gap at the end, and its running
                                // tag is cleared.
                                quickButtonViewSecond.setVisibility(View.INVISIBLE);
                                if (itemThird != null) {
                                    if (quickButtonViewThrid != null)
                                        quickButtonViewThrid.setVisibility(View.VISIBLE);
                                }
                                quickButtonViewSecond.setTag(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        quickButtonViewSecond.startAnimation(animation);
                    } else {
                        // Same end state applied directly when there is no gap to slide into.
                        if (itemFirst != null && itemSecond != null) {
                            if (quickButtonViewFirst != null)
                                quickButtonViewFirst.setVisibility(View.VISIBLE);
                        }
                        if (itemSecond != null) {
                            if (quickButtonViewSecond != null)
                                quickButtonViewSecond.setVisibility(View.INVISIBLE);
                        }
                        if (itemThird != null) {
                            if (quickButtonViewThrid != null)
                                quickButtonViewThrid.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (itemFirst != null && itemSecond != null) {
                        if (quickButtonViewFirst != null)
                            quickButtonViewFirst.setVisibility(View.VISIBLE);
                    }
                    if (itemSecond != null) {
                        if (quickButtonViewSecond != null)
                            quickButtonViewSecond.setVisibility(View.INVISIBLE);
                    }
                    if (itemThird != null) {
                        if (quickButtonViewThrid != null)
                            quickButtonViewThrid.setVisibility(View.VISIBLE);
                    }
                }
            } else if (position == 2) {
                if (itemFirst != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(0, view);
                    imageButton = QuickButtonsFragment.getQuickButton(0, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemFirst.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemFirst.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemFirst.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (itemSecond != null) {
                    textViewLabel = QuickButtonsFragment.getQuickButtonTextViewLabel(1, view);
                    imageButton = QuickButtonsFragment.getQuickButton(1, view);
                    if (textViewLabel != null)
                        textViewLabel.setText(itemSecond.getLabel());
                    if (imageButton != null) {
                        imageButton.setImageResource(itemSecond.getQuickButtonDisplay().getIconResourceId());
                        imageButton.setBackground(itemSecond.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (itemThird != null &&
                        quickButtonViewThrid != null &&
                        quickButtonViewThrid.getVisibility() == View.VISIBLE) {

                    Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (itemFirst != null && itemSecond != null) {
                                if (quickButtonViewFirst != null)
                                    quickButtonViewFirst.setVisibility(View.VISIBLE);
                            }
                            if (itemSecond != null && itemSecond != mQuickButtonItemInitial) {
                                if (quickButtonViewSecond != null)
                                    quickButtonViewSecond.setVisibility(View.VISIBLE);
                            }
                            quickButtonViewThrid.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    quickButtonViewThrid.startAnimation(animation);
                } else {
                    if (itemFirst != null && itemSecond != null) {
                        if (quickButtonViewFirst != null)
                            quickButtonViewFirst.setVisibility(View.VISIBLE);
                    }
                    if (itemSecond != null && itemSecond != mQuickButtonItemInitial) {
                        if (quickButtonViewSecond != null)
                            quickButtonViewSecond.setVisibility(View.VISIBLE);
                    }
                    if (itemThird != null) {
                        if (quickButtonViewThrid != null)
                            quickButtonViewThrid.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // The overlay follows the touch plus the centring offset. x is capped at width minus half
        // the overlay (900 for 1080 and 360), and y is kept between 0 and the strip height.
        int x = mXTouchQuickButtons + offsetX;
        int y = mYTouchQuickButtons + offsetY;

        if (x > mWidthQuickButtons - (mWidthQuickButtonHover / 2))
            x = mWidthQuickButtons - (mWidthQuickButtonHover / 2);
        if (y > mHeightQuickButtons)
            y = mHeightQuickButtons;
        if (y < 0)
            y = 0;
        // This uses the params captured by the post() in setup. Moving the margins followed by
        // requestLayout repositions the overlay.
        mLayoutParamsQuickButtonHover.setMargins(x, y, 0, 0);
        mRelativeLayoutQuickButtonHover.requestLayout();
    }

    /**
     * Method work for finish view animations.
     */
    private void onTouchUp() {

        // Pending page flips are dropped first, so the pager does not turn after the item is
        // released.
        mHandlerMain.removeCallbacks(mRunnablePerviousPage);
        mHandlerMain.removeCallbacks(mRunnableNextPage);

        if (mIsQuickButtonsRearangeMode) {
            // Clears the rearrange flag and lets system refresh update quick buttons again. The
            // dragged item is passed back unchanged, so it stays available below.
            setQuickButtonsRearrangeMode(false, mQuickButtonItemInitial, mPositionQuickButtonCurrent);
            mRelativeLayoutQuickButtonHover.setVisibility(View.INVISIBLE);

            if (mTouchPreviosViewQuickButtons != null) {
                mTouchPreviosViewQuickButtons.setVisibility(View.VISIBLE);
                mTouchPreviosViewQuickButtons = null;
            }

            // Determine the position, to install in.
            int position = 0;
            if (mXTouchQuickButtons > mWidthQuickButton * 2)
                position = 2;
            else if (mXTouchQuickButtons > mWidthQuickButton)
                position = 1;

            ViewPager viewPager = mViewPagerQuickButtons;
            QuickButtonsAdapter adapter = (QuickButtonsAdapter) viewPager.getAdapter();
            View view = adapter.getViewForPosition(viewPager.getCurrentItem());

            // Page 0 is the fallback when the adapter has no view for the current item.
            int pageIndex = 0;
            if (view != null)
                pageIndex = (Integer) view.getTag();

            // The dragged item is removed from the stored list and then inserted at the drop
            // point. The map uploaded later is read from RGUser after this change.
            ArrayList<QuickButtonItem> arrayQuickButtons = RGUser.getInstance().getQuickButtonItems(mCameraId);
            arrayQuickButtons.remove(mQuickButtonItemInitial);

            // Target index among the displayed items is page * 3 + column. It is mapped onto the
            // user's list, and otherwise clamped to the list size after the dragged item is
            // removed.
            int newPositionItems = position + pageIndex * 3;

            ArrayList<QuickButtonItem> itemsOnScreen = QuickButtonUtils.filter(mWeakActivity.get(),
                    QuickButtonUtils.filterHA(arrayQuickButtons));
            if (newPositionItems < itemsOnScreen.size())
                newPositionItems = arrayQuickButtons.indexOf(itemsOnScreen.get(newPositionItems));
            else if (!itemsOnScreen.isEmpty())
                newPositionItems = arrayQuickButtons.indexOf(itemsOnScreen.get(itemsOnScreen.size() - 1)) + 1;

            // Covers indexOf returning -1 and targets past the end. For example, an empty shown
            // list with target 4 and 2 stored items appends at index 2.
            if (newPositionItems < 0 || newPositionItems > arrayQuickButtons.size()) {
                newPositionItems = arrayQuickButtons.size();
            }

            arrayQuickButtons.add(newPositionItems, mQuickButtonItemInitial);

            // Redraws every attached page fragment at once, so neighbouring pages also show the
            // new order.
            if (mArrayFragments != null) {
                for (int i = 0, isize = mArrayFragments.size(); i < isize; i++) {
                    Fragment fragment = mArrayFragments.get(i);
                    if (fragment instanceof QuickButtonsFragment)
                        ((QuickButtonsFragment) fragment).displayButtons("risco.system.status.broadcast");
                }
            }

            // The map is read on the UI thread, before the task is queued.
            HashMap<Integer, ArrayList<QuickButtonItem>> buttonsMap = RGUser.getInstance().getQuickButtonItems();

            // The task stops if ICAPI reports that the response can no longer go back to the
            // activity, or if authentication with the stored credentials fails. Otherwise it sends
            // the map to the settings endpoint.
            ICAPI.execute(() -> {
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                if (!icapi.authenticate(mWeakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                    return;
                }
                AppSettingsSet appSettingsSet = icapi.appSettingsSetQuickButtons(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), buttonsMap);
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // A non-zero result shows a connection error dialog on the UI thread if the
                // activity still exists. A zero result is silent.
                if (appSettingsSet.getResult() != 0) {
                    Activity activity = mWeakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread((Runnable) () -> {
                        Activity activity1 = mWeakActivity.get();
                        if (activity1 == null)
                            return;
                        DialogManager.getInstance().showErrorDialog(activity1, activity1.getString(R.string.error),
                                activity1.getString(R.string.connection_error));
                    });
                }
            });

            mAdapterQuickButtons.notifyDataSetChanged();
        }

        // Reset after every lift, dragging or not, so the next drag starts clean.
        mQuickButtonItemInitial = null;
        mPositionQuickButtonPrevious = -1;

        // Make hidden buttons visible.
        mHandlerMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = mViewPagerQuickButtons.getCurrentItem();
                QuickButtonsFragment fragment = mAdapterQuickButtons.getFragmentForPosition(position);
                if (fragment != null)
                    fragment.displayButtons("risco.system.status.broadcast");
            }
        }, mQuickButtonAnimationDuration);
    }

    /**
     * Maps the visible item count to dots and panels. 1 to 3 items show no dots, 4 to 6 show two,
     * and 7 or more show three. Zero items hide the strip and, unless the screen is incoming, show
     * the add panel. A non-zero count does not hide the add panel here.
     */
    private void setupPageIndicators(int itemCount) {

        if (itemCount > 6)
            mImageViewQuickButtonsPage3.setVisibility(View.VISIBLE);
        else
            mImageViewQuickButtonsPage3.setVisibility(View.GONE);

        if (itemCount > 3) {
            mImageViewQuickButtonsPage1.setVisibility(View.VISIBLE);
            mImageViewQuickButtonsPage2.setVisibility(View.VISIBLE);
        } else {
            mImageViewQuickButtonsPage1.setVisibility(View.GONE);
            mImageViewQuickButtonsPage2.setVisibility(View.GONE);
        }

        if (itemCount == 0) {
            mRelativeLayoutQuickButtons.setVisibility(View.GONE);

            if (!isIncoming) {
                mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
            }

        } else {
            mRelativeLayoutQuickButtons.setVisibility(View.VISIBLE);
        }

        // Incoming screens never show the edit button, whatever the count.
        if (isIncoming) {
            mButtonEditQuickButtons.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuickButtonsEditMode(boolean isEditable) {

        // Entering edit mode shows the edit panel and hides the edit button. Leaving it also
        // restores the image button row.
        if (isEditable) {
            mRelativeLayoutEditQuickButtons.setVisibility(View.VISIBLE);
            mButtonEditQuickButtons.setVisibility(View.GONE);
        } else {
            mLinearLayoutImageButtons.setVisibility(View.VISIBLE);
            mRelativeLayoutEditQuickButtons.setVisibility(View.GONE);
            mButtonEditQuickButtons.setVisibility(View.VISIBLE);
        }

        // The adapter is told first, so pages it creates later use the same mode.
        if (mAdapterQuickButtons != null)
            mAdapterQuickButtons.setQuickButtonsEditMode(isEditable);

        Fragment fragment = mWeakFragment.get();
        if (fragment == null || mAdapterQuickButtons == null) {
            return;
        }

        HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
        if (mapFragments == null) {
            return;
        }

        // Cycle through all possible fragments.
        Fragment currentFragment;
        // Looks up keys 0 to size-1, so the map is expected to be keyed by consecutive page
        // indexes.
        for (int i = 0, isize = mapFragments.size(); i < isize; i++) {
            currentFragment = mapFragments.get(i).get();

            if (currentFragment instanceof QuickButtonsFragment)
                ((QuickButtonsFragment) currentFragment).setEditMode(isEditable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuickButtonsRearrangeMode(boolean isQuickButtonsRearangeMode,
                                             final QuickButtonItem quickButtonItem, int position) {

        // The flag and the item are stored before any layout work, so the touch listener starts
        // consuming moves at once.
        mIsQuickButtonsRearangeMode = isQuickButtonsRearangeMode;
        mQuickButtonItemInitial = quickButtonItem;

        RGSystem rgSystem = RGSystem.getInstance();
        // Turns off quick-button refresh while dragging, so that a system refresh cannot redraw
        // the page mid-drag. The drop turns it back on.
        rgSystem.getSystemRefreshManager().setRefreshingQuickButtonsDisabled(isQuickButtonsRearangeMode);

        if (isQuickButtonsRearangeMode) {
            // Places the overlay at the column's left edge, using the last touch y. Column 1 with
            // 360 px columns gives a left margin of 360. quickButtonItem must not be null when the
            // mode is true.
            mLayoutParamsQuickButtonHover.setMargins(mWidthQuickButton * position, mYTouchQuickButtons, 0, 0);
            mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
            mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
            mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
            mRelativeLayoutQuickButtonHover.requestLayout();

            // Make the button as invisible.
            ViewPager viewPager = mViewPagerQuickButtons;
            QuickButtonsAdapter adapter = (QuickButtonsAdapter) viewPager.getAdapter();
            View view = adapter.getViewForPosition(viewPager.getCurrentItem());
            View quickButtonView = QuickButtonsFragment.getQuickButtonView(position, (RelativeLayout) view);
            if (quickButtonView != null) {
                quickButtonView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getQuickButtonsRearrangeMode() {
        return mIsQuickButtonsRearangeMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showQuickButtonsSelectionFragment() {
        // Only the first tap after setup opens the screen. The flag is set before the activity
        // check.
        if (!press) {
            press = true;
            final FragmentActivity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            QuickButtonsSelectionDoorFragment fragmentQuickButtonsSelection = new QuickButtonsSelectionDoorFragment(mCameraId);
            FragmentManager fm = activity.getSupportFragmentManager();
            // Without a container id, the selection screen replaces frame_container with an empty
            // tag. Otherwise it is added on top of contentID with the tag "INCOMING_VDB". Both
            // transactions go on the back stack, so Back returns here.
            if (contentID == -1) {
                fm.beginTransaction().replace(R.id.frame_container, fragmentQuickButtonsSelection, "").addToBackStack(null).commit();
            } else {
                fm.beginTransaction().add(contentID, fragmentQuickButtonsSelection, "INCOMING_VDB").addToBackStack(null).commit();
            }
            // Edit mode is left, so the strip is in normal mode after returning.
            setQuickButtonsEditMode(false);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showQuickButtonsAddView(boolean isVisible) {

        if (isVisible) {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showQuickButtonsLoadingView(boolean isVisible) {
        if (isVisible) {
            mLinearLayoutLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {

        Fragment fragment = mWeakFragment.get();
        // Once the fragment is gone or detached, the refresh listener unregisters itself, so later
        // refreshes stop arriving.
        if (fragment == null || !fragment.isAdded()) {
            stopOnSystemRefreshListener();
            return;
        }

        if (mAdapterQuickButtons == null) {
            return;
        }
        // The count is recomputed before notifying, so the pager sees the new number of pages.
        mAdapterQuickButtons.setupCount();
        mAdapterQuickButtons.notifyDataSetChanged();

        ArrayList<QuickButtonItem> arrayQuickButtonItems = QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId));
        final int itemCount = QuickButtonUtils.filter(mWeakActivity.get(), arrayQuickButtonItems).size();
        // Dots and empty-state panels follow the new visible count.
        setupPageIndicators(itemCount);

        int position = mViewPagerQuickButtons.getCurrentItem();
        // Keeps the pager on its current page after the change; ViewPager keeps the index within
        // the new count.
        mViewPagerQuickButtons.setCurrentItem(position);

        // Cycle through all possible fragments.
        HashMap<Integer, WeakReference<QuickButtonsFragment>> mapFragments = mAdapterQuickButtons.getMapFragments();
        if (mapFragments == null) {
            return;
        }

        Fragment currentFragment;
        for (int i = 0, isize = mapFragments.size(); i < isize; i++) {
            currentFragment = mapFragments.get(i).get();

            // Collected references are skipped. Every live value is assumed to be a
            // QuickButtonsFragment.
            if (currentFragment != null)
                ((QuickButtonsFragment) currentFragment).displayButtons("risco.system.status.broadcast");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showPreviousPage(int position) {

        int currentItem = mViewPagerQuickButtons.getCurrentItem();
        // Acts only when the calling page is the current one. Page 0 stays put, and a call from
        // page 2 while on page 2 moves to page 1.
        if (position == currentItem) {
            if (currentItem > 0)
                currentItem--;
            mViewPagerQuickButtons.setCurrentItem(currentItem, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTouchQuickButtons(View view, MotionEvent moteEvent, int position) {

        // Touches come from a button inside a page fragment. The button's grandparent is stored as
        // the QuickButtonView whose long click may need cancelling.
        mOnTouchQuickButtonsView = (QuickButtonView) view.getParent().getParent();

        final int action = moteEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Converts the button-local x to strip coordinates: the column start plus 1.5
                // times the local x. Column 1, 360 px columns and local x 100 give 510, which is
                // still column 1.
                moteEvent.setLocation((mWidthQuickButton * position) + moteEvent.getX() + (moteEvent.getX() / 2), moteEvent.getY());
                // The vertical offset is a quarter of the local y instead of half the strip
                // height, so the overlay stays near the finger.
                onTouchMove(moteEvent, -(mWidthQuickButton / 2), (int) -(moteEvent.getY() / 4));
                break;

            case MotionEvent.ACTION_UP:
                // The lift goes through the same drop logic as the pager listener.
                onTouchUp();
                break;

            case MotionEvent.ACTION_DOWN:
                // DOWN records the strip x and three quarters of the local y. A drag started from
                // this button then has a starting point.
                mXTouchQuickButtons = (int) (mWidthQuickButton * position + moteEvent.getX());
                mYTouchQuickButtons = (int) (moteEvent.getY() - (moteEvent.getY() / 4));
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void displayMessage(String message) {
        // Shows the text and posts its own hide after 1000 ms on the main handler.
        mTextViewMessage.setText(message);
        mTextViewMessage.setVisibility(View.VISIBLE);
        mHandlerMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextViewMessage.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Updates the fragments held by the adapter.
     */
    public void updateFragments(FragmentManager fragmentManager) {
        // Delegates to the shared adapter. It does nothing once releaseResorces has cleared it.
        if (mAdapterQuickButtons != null)
            mAdapterQuickButtons.updateFragments();
    }

    /**
     * Start listener updates (added callback 'OnSystemRefresh').
     */
    public void startOnSystemRefreshListener() {
        // Registers the listener built in setup with the system refresh manager.
        // stopOnSystemRefreshListener, onDestroyView and notifyDataSetChanged remove it.
        RGSystem rgSystem = RGSystem.getInstance();
        rgSystem.getSystemRefreshManager().addOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    /**
     * Stop listener updates (removed callback 'OnSystemRefresh').
     */
    public void stopOnSystemRefreshListener() {
        RGSystem rgSystem = RGSystem.getInstance();
        rgSystem.getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    /**
     * Removes the refresh listener and the fragment lifecycle callbacks. Must be called explicitly
     * from the fragment.
     */
    public void onDestroyView() {
        // Needs setup to have run, because the child manager and callbacks come from there.
        RGSystem rgSystem = RGSystem.getInstance();
        rgSystem.getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
        mChildFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
    }

    /**
     * To call this method explicitly. Releases resources.
     */
    public void releaseResorces() {
        // The adapter is static, so this affects every controller instance. The next setup builds
        // a new adapter.
        if (mAdapterQuickButtons != null) {
            mAdapterQuickButtons.finalize();
            mAdapterQuickButtons = null;
        }
    }


    @Override
    public boolean equals(Object o) {
        // Compares every field with its own equals: touch state, sizes, views, listeners, handler
        // and references. Two controllers set up separately with distinct views therefore compare
        // unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuickButtonsDoorController that = (QuickButtonsDoorController) o;

        if (mXTouchQuickButtons != that.mXTouchQuickButtons) return false;
        if (mYTouchQuickButtons != that.mYTouchQuickButtons) return false;
        if (mPositionQuickButtonPrevious != that.mPositionQuickButtonPrevious) return false;
        if (mPositionQuickButtonCurrent != that.mPositionQuickButtonCurrent) return false;
        if (mIsQuickButtonsRearangeMode != that.mIsQuickButtonsRearangeMode) return false;
        if (mHeightQuickButtons != that.mHeightQuickButtons) return false;
        if (mWidthQuickButtons != that.mWidthQuickButtons) return false;
        if (mWidthQuickButton != that.mWidthQuickButton) return false;
        if (mWidthQuickButtonHover != that.mWidthQuickButtonHover) return false;
        if (mPostChangePageTime != that.mPostChangePageTime) return false;
        if (mCameraId != that.mCameraId) return false;
        if (mQuickButtonAnimationDuration != that.mQuickButtonAnimationDuration) return false;
        if (mLinearLayoutImageButtons != null ? !mLinearLayoutImageButtons.equals(that.mLinearLayoutImageButtons) : that.mLinearLayoutImageButtons != null)
            return false;
        if (mLinearLayoutAddQuickButtonsBg != null ? !mLinearLayoutAddQuickButtonsBg.equals(that.mLinearLayoutAddQuickButtonsBg) : that.mLinearLayoutAddQuickButtonsBg != null)
            return false;
        if (mLinearLayoutAddQuickButtons != null ? !mLinearLayoutAddQuickButtons.equals(that.mLinearLayoutAddQuickButtons) : that.mLinearLayoutAddQuickButtons != null)
            return false;
        if (mRelativeLayoutEditQuickButtons != null ? !mRelativeLayoutEditQuickButtons.equals(that.mRelativeLayoutEditQuickButtons) : that.mRelativeLayoutEditQuickButtons != null)
            return false;
        if (mButtonAddQuickButtons != null ? !mButtonAddQuickButtons.equals(that.mButtonAddQuickButtons) : that.mButtonAddQuickButtons != null)
            return false;
        if (mButtonApplyToAllQuickButtons != null ? !mButtonApplyToAllQuickButtons.equals(that.mButtonApplyToAllQuickButtons) : that.mButtonApplyToAllQuickButtons != null)
            return false;
        if (mButtonApplyQuickButtons != null ? !mButtonApplyQuickButtons.equals(that.mButtonApplyQuickButtons) : that.mButtonApplyQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtons != null ? !mRelativeLayoutQuickButtons.equals(that.mRelativeLayoutQuickButtons) : that.mRelativeLayoutQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtonHover != null ? !mRelativeLayoutQuickButtonHover.equals(that.mRelativeLayoutQuickButtonHover) : that.mRelativeLayoutQuickButtonHover != null)
            return false;
        if (mImageButtonQuickButtonHover != null ? !mImageButtonQuickButtonHover.equals(that.mImageButtonQuickButtonHover) : that.mImageButtonQuickButtonHover != null)
            return false;
        if (mTextViewQuickButtonHover != null ? !mTextViewQuickButtonHover.equals(that.mTextViewQuickButtonHover) : that.mTextViewQuickButtonHover != null)
            return false;
        if (mButtonEditQuickButtons != null ? !mButtonEditQuickButtons.equals(that.mButtonEditQuickButtons) : that.mButtonEditQuickButtons != null)
            return false;
        if (mTextViewMessage != null ? !mTextViewMessage.equals(that.mTextViewMessage) : that.mTextViewMessage != null)
            return false;
        if (mViewPagerQuickButtons != null ? !mViewPagerQuickButtons.equals(that.mViewPagerQuickButtons) : that.mViewPagerQuickButtons != null)
            return false;
        if (mImageViewQuickButtonsPage1 != null ? !mImageViewQuickButtonsPage1.equals(that.mImageViewQuickButtonsPage1) : that.mImageViewQuickButtonsPage1 != null)
            return false;
        if (mImageViewQuickButtonsPage2 != null ? !mImageViewQuickButtonsPage2.equals(that.mImageViewQuickButtonsPage2) : that.mImageViewQuickButtonsPage2 != null)
            return false;
        if (mImageViewQuickButtonsPage3 != null ? !mImageViewQuickButtonsPage3.equals(that.mImageViewQuickButtonsPage3) : that.mImageViewQuickButtonsPage3 != null)
            return false;
        if (mLinearLayoutLoadingView != null ? !mLinearLayoutLoadingView.equals(that.mLinearLayoutLoadingView) : that.mLinearLayoutLoadingView != null)
            return false;
        if (mLayoutParamsQuickButtonHover != null ? !mLayoutParamsQuickButtonHover.equals(that.mLayoutParamsQuickButtonHover) : that.mLayoutParamsQuickButtonHover != null)
            return false;
        if (mTouchCurrentViewQuickButtons != null ? !mTouchCurrentViewQuickButtons.equals(that.mTouchCurrentViewQuickButtons) : that.mTouchCurrentViewQuickButtons != null)
            return false;
        if (mTouchPreviosViewQuickButtons != null ? !mTouchPreviosViewQuickButtons.equals(that.mTouchPreviosViewQuickButtons) : that.mTouchPreviosViewQuickButtons != null)
            return false;
        if (mQuickButtonItemInitial != null ? !mQuickButtonItemInitial.equals(that.mQuickButtonItemInitial) : that.mQuickButtonItemInitial != null)
            return false;
        if (mAdapterQuickButtons != null ? !mAdapterQuickButtons.equals(mAdapterQuickButtons) : mAdapterQuickButtons != null)
            return false;
        if (mHandlerMain != null ? !mHandlerMain.equals(that.mHandlerMain) : that.mHandlerMain != null)
            return false;
        if (mWeakActivity != null ? !mWeakActivity.equals(that.mWeakActivity) : that.mWeakActivity != null)
            return false;
        if (mWeakFragment != null ? !mWeakFragment.equals(that.mWeakFragment) : that.mWeakFragment != null)
            return false;
        if (mChildFragmentManager != null ? !mChildFragmentManager.equals(that.mChildFragmentManager) : that.mChildFragmentManager != null)
            return false;
        if (mOnSystemRefreshListener != null ? !mOnSystemRefreshListener.equals(that.mOnSystemRefreshListener) : that.mOnSystemRefreshListener != null)
            return false;
        if (mRunnablePerviousPage != null ? !mRunnablePerviousPage.equals(that.mRunnablePerviousPage) : that.mRunnablePerviousPage != null)
            return false;
        if (mRunnableNextPage != null ? !mRunnableNextPage.equals(that.mRunnableNextPage) : that.mRunnableNextPage != null)
            return false;
        return mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.equals(that.mOnTouchQuickButtonsView) : that.mOnTouchQuickButtonsView == null;

    }

    @Override
    public int hashCode() {
        // Combines the fields used by equals with the usual multiplier of 31, using 0 for null
        // fields.
        int result = mLinearLayoutImageButtons != null ? mLinearLayoutImageButtons.hashCode() : 0;
        result = 31 * result + (mLinearLayoutAddQuickButtonsBg != null ? mLinearLayoutAddQuickButtonsBg.hashCode() : 0);
        result = 31 * result + (mLinearLayoutAddQuickButtons != null ? mLinearLayoutAddQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutEditQuickButtons != null ? mRelativeLayoutEditQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonAddQuickButtons != null ? mButtonAddQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonApplyToAllQuickButtons != null ? mButtonApplyToAllQuickButtons.hashCode() : 0);
        result = 31 * result + (mButtonApplyQuickButtons != null ? mButtonApplyQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutQuickButtons != null ? mRelativeLayoutQuickButtons.hashCode() : 0);
        result = 31 * result + (mRelativeLayoutQuickButtonHover != null ? mRelativeLayoutQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mImageButtonQuickButtonHover != null ? mImageButtonQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mTextViewQuickButtonHover != null ? mTextViewQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mButtonEditQuickButtons != null ? mButtonEditQuickButtons.hashCode() : 0);
        result = 31 * result + (mTextViewMessage != null ? mTextViewMessage.hashCode() : 0);
        result = 31 * result + (mViewPagerQuickButtons != null ? mViewPagerQuickButtons.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage1 != null ? mImageViewQuickButtonsPage1.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage2 != null ? mImageViewQuickButtonsPage2.hashCode() : 0);
        result = 31 * result + (mImageViewQuickButtonsPage3 != null ? mImageViewQuickButtonsPage3.hashCode() : 0);
        result = 31 * result + (mLinearLayoutLoadingView != null ? mLinearLayoutLoadingView.hashCode() : 0);
        result = 31 * result + mXTouchQuickButtons;
        result = 31 * result + mYTouchQuickButtons;
        result = 31 * result + (mLayoutParamsQuickButtonHover != null ? mLayoutParamsQuickButtonHover.hashCode() : 0);
        result = 31 * result + (mTouchCurrentViewQuickButtons != null ? mTouchCurrentViewQuickButtons.hashCode() : 0);
        result = 31 * result + (mTouchPreviosViewQuickButtons != null ? mTouchPreviosViewQuickButtons.hashCode() : 0);
        result = 31 * result + (mQuickButtonItemInitial != null ? mQuickButtonItemInitial.hashCode() : 0);
        result = 31 * result + mPositionQuickButtonPrevious;
        result = 31 * result + mPositionQuickButtonCurrent;
        result = 31 * result + (mIsQuickButtonsRearangeMode ? 1 : 0);
        result = 31 * result + mHeightQuickButtons;
        result = 31 * result + mWidthQuickButtons;
        result = 31 * result + mWidthQuickButton;
        result = 31 * result + mWidthQuickButtonHover;
        result = 31 * result + (mAdapterQuickButtons != null ? mAdapterQuickButtons.hashCode() : 0);
        // Folds the long time into an int by XOR-ing its high and low 32-bit halves.
        result = 31 * result + (int) (mPostChangePageTime ^ (mPostChangePageTime >>> 32));
        result = 31 * result + mCameraId;
        result = 31 * result + (mHandlerMain != null ? mHandlerMain.hashCode() : 0);
        result = 31 * result + (mWeakActivity != null ? mWeakActivity.hashCode() : 0);
        result = 31 * result + (mWeakFragment != null ? mWeakFragment.hashCode() : 0);
        result = 31 * result + (mChildFragmentManager != null ? mChildFragmentManager.hashCode() : 0);
        result = 31 * result + (mOnSystemRefreshListener != null ? mOnSystemRefreshListener.hashCode() : 0);
        result = 31 * result + (mRunnablePerviousPage != null ? mRunnablePerviousPage.hashCode() : 0);
        result = 31 * result + (mRunnableNextPage != null ? mRunnableNextPage.hashCode() : 0);
        result = 31 * result + mQuickButtonAnimationDuration;
        result = 31 * result + (mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.hashCode() : 0);
        return result;
    }
}
