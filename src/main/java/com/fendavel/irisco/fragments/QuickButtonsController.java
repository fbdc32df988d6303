/*
 * Drives a paged strip of quick buttons inside a ViewPager, with three slots per page: it binds
 * the views, switches edit mode, keeps the page dots in step and lets the user drag a button to a
 * new slot or page. setupQuickButtonsView must run first, since it finds every view and builds the
 * adapter, listeners and page-flip runnables the other methods use. A drag starts in
 * setQuickButtonsRearrangeMode, which records the dragged item. onTouchMove then moves a hover
 * copy, schedules page flips at the edges and previews the new order. onTouchUp writes the order
 * into RGUser's list, redraws the pages and sends the quick button map to the cloud.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsAdapter;
import com.fendavel.irisco.adapters.QuickButtonsEditListener;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.AppSettingsSet;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.smarthome.v2.HAManagerV2;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.OnSystemRefresh;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.QuickButtonView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the edit listener that page fragments call for edit mode, drags, page changes and
 * messages. One instance serves one camera id and one host fragment at a time, and all its touch
 * callbacks share the drag state below.
 */
public class QuickButtonsController implements QuickButtonsEditListener
{
    private static final String TAG = "QuickButtonsController";
    /**
     * Guards showQuickButtonsSelectionFragment against opening twice; only setupQuickButtonsView
     * clears it, so after one open further add taps do nothing until the view is set up again.
     */
    boolean press;

    /**
     * Delay in milliseconds between the finger entering an edge zone and the pager flipping a
     * page.
     */
    private static final int TIME_CHANGE_PAGE = 1000;
    /**
     * Minimum time in milliseconds between two scheduled page flips, measured from
     * mPostChangePageTime, so a finger held in an edge zone does not queue a flip on every move
     * event.
     */
    private static final int TIME_CHANGE_PAGE_TIMEOUT = 2000;
    /**
     * One adapter per controller. It is created only when null and cleared in releaseResorces.
     */
    private QuickButtonsAdapter mAdapterQuickButtons;
    private LinearLayout mLinearLayoutImageButtons;
    private LinearLayout mLinearLayoutAddQuickButtonsBg;
    private LinearLayout mLinearLayoutAddQuickButtons;
    private RelativeLayout mRelativeLayoutEditQuickButtons;
    private ImageButton mButtonAddQuickButtons;
    private Button mButtonApplyToAllQuickButtons;
    private ImageButton mButtonApplyQuickButtons;
    /**
     * Container of the strip; its width, read after layout, sets the slot sizes.
     */
    private RelativeLayout mRelativeLayoutQuickButtons;
    /**
     * Floating copy of the dragged button that follows the finger during a drag.
     */
    private RelativeLayout mRelativeLayoutQuickButtonHover;
    private ImageButton mImageButtonQuickButtonHover;
    private TextView mTextViewQuickButtonHover;
    private ImageButton mButtonEditQuickButtons;
    private TextView mTextViewMessage;
    private ViewPager mViewPagerQuickButtons;
    private ImageView mImageViewQuickButtonsPage1;
    private ImageView mImageViewQuickButtonsPage2;
    private ImageView mImageViewQuickButtonsPage3;
    private LinearLayout mLinearLayoutLoadingView;
    /**
     * Last touch point in the strip's own coordinates. x picks the slot (0, 1 or 2) in onTouchMove
     * and onTouchUp; y seeds the hover's top margin when a drag starts.
     */
    private int mXTouchQuickButtons;
    private int mYTouchQuickButtons;
    /**
     * Margin params of the hover view, captured in the post after the first layout. They stay null
     * until then, and both setQuickButtonsRearrangeMode and onTouchMove write their margins.
     */
    private ViewGroup.MarginLayoutParams mLayoutParamsQuickButtonHover;
    private View mTouchCurrentViewQuickButtons;
    private View mTouchPreviosViewQuickButtons;
    /**
     * Item being dragged. It is set when a drag starts, or on the first move over a filled slot if
     * none was given, and it is cleared at the end of onTouchUp.
     */
    private QuickButtonItem mQuickButtonItemInitial;
    /**
     * Slot last previewed in onTouchMove. -1 forces the next move to redraw the preview, which is
     * why page flips and onTouchUp reset it.
     */
    private int mPositionQuickButtonPrevious = -1;
    private int mPositionQuickButtonCurrent = -1;
    private boolean mIsQuickButtonsRearangeMode;
    /**
     * Strip height in pixels from the quickbutton_layout_height dimension; it bounds the hover's
     * top margin and gives the half-height offset for pager drags.
     */
    private int mHeightQuickButtons;
    /**
     * Width of the whole strip. mWidthQuickButton and mWidthQuickButtonHover are each one third of
     * it, set after the first layout, so all three are 0 before that.
     */
    private int mWidthQuickButtons;
    private int mWidthQuickButton;
    private int mWidthQuickButtonHover;
    /**
     * Time, from System.currentTimeMillis, when the last edge page flip was scheduled.
     */
    private long mPostChangePageTime;
    private int mCameraId;
    /**
     * Delay before onTouchUp redraws the shown page. It is read from
     * quickbutton_animation_duration so that it follows the move animations.
     */
    private int mQuickButtonAnimationDuration;
    private Handler mHandlerMain;
    private WeakReference<FragmentActivity> mWeakActivity;
    private WeakReference<Fragment> mWeakFragment;
    /**
     * Child manager of the host fragment, kept so onDestroyView unregisters from the same manager
     * it registered with.
     */
    private FragmentManager mChildFragmentManager;
    /**
     * Built in setupQuickButtonsView but not registered there; startOnSystemRefreshListener and
     * stopOnSystemRefreshListener add and remove it.
     */
    private OnSystemRefresh mOnSystemRefreshListener;
    /**
     * Page flips posted on mHandlerMain from onTouchMove, and cancelled when the finger leaves the
     * edge zone or is lifted.
     */
    private Runnable mRunnablePerviousPage;
    private Runnable mRunnableNextPage;
    /**
     * QuickButtonView last touched through onTouchQuickButtons. A pager ACTION_UP outside a drag
     * cancels its pending long click.
     */
    private QuickButtonView mOnTouchQuickButtonsView;
    /**
     * Child fragments attached to the host fragment's child manager right now, kept by
     * mFragmentLifecycleCallbacks; onTouchUp redraws the QuickButtonsFragment ones.
     */
    private ArrayList<Fragment> mArrayFragments;
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks;


    /**
     * Binds this controller to a host fragment's layout and camera. The view must contain every id
     * looked up below, and the activity and fragment are kept only through weak references. The
     * adapter is built on the fragment's child fragment manager, so the page fragments belong to
     * that fragment. This must run before any other method, since they use the views, handler,
     * runnables and child manager set here.
     */
    public void setupQuickButtonsView(final FragmentActivity activity, Fragment fragment, View view, int cameraId)
    {
        mLinearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);
        // Each new setup allows the selection screen to be opened again.
        press = false;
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

        mHeightQuickButtons = (int) activity.getResources().getDimension(R.dimen.quickbutton_layout_height);
        mQuickButtonAnimationDuration = activity.getResources().getInteger(R.integer.quickbutton_animation_duration);

        mRelativeLayoutQuickButtons.setVisibility(View.VISIBLE);
        mCameraId = cameraId;
        // Handler on the main looper; page flips and delayed redraws post to it, so they run on
        // the UI thread.
        mHandlerMain = new Handler(Looper.getMainLooper());
        mWeakActivity = new WeakReference<>(activity);
        mWeakFragment = new WeakReference<>(fragment);

        // Setup page indicators.
        List<QuickButtonItem> quickButtonsItems = QuickButtonUtils.filter(activity, QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(cameraId)));
        // The page count comes from the same double filter (filterHA, then filter) that decides
        // which items the pages show.
        int count = quickButtonsItems.size();
        setupPageIndicators(count);
        // Reuses this controller's adapter when a previous setup left one in place.
        if(mAdapterQuickButtons == null)
        {
            mAdapterQuickButtons = new QuickButtonsAdapter(fragment.getChildFragmentManager(), mCameraId);
        }
        mViewPagerQuickButtons.setAdapter(mAdapterQuickButtons);

        final WeakReference<QuickButtonsController> weakSelf = new WeakReference<>(this);
        mOnSystemRefreshListener = new OnSystemRefresh()
        {
            @Override
            public void onSystemRefresh(String status)
            {
                // The controller, fragment and activity references are each checked; if any has
                // been cleared, the refresh is dropped.
                QuickButtonsController self = weakSelf.get();
                if(self == null)
                {
                    return;
                }

                Fragment fragment = self.mWeakFragment.get();
                if(fragment == null)
                {
                    return;
                }

                final FragmentActivity activity = self.mWeakActivity.get();
                if(activity == null)
                {
                    return;
                }

                // runOnUiThread makes the redraw run on the UI thread, whatever thread the refresh
                // manager calls from.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyDataSetChanged();
                    }
                });
            }
        };

        // The add area and the add button both open the same selection screen.
        mLinearLayoutAddQuickButtons.setOnClickListener(view1 ->
        {
            showQuickButtonsSelectionFragment();
        });

        mButtonAddQuickButtons.setOnClickListener(view12 ->
        {
            showQuickButtonsSelectionFragment();
        });

        // Leaves edit mode first, then calls quickButtonsApplyToAll for this camera; the activity
        // passed is null if it has been collected.
        mButtonApplyToAllQuickButtons.setOnClickListener(view13 ->
        {
            setQuickButtonsEditMode(false);
            QuickButtonUtils.quickButtonsApplyToAll(mWeakActivity.get(), mCameraId,true);
        });

        mButtonApplyQuickButtons.setOnClickListener(view14 ->
        {
            setQuickButtonsEditMode(false);
        });

        mButtonEditQuickButtons.setOnClickListener(view15 ->
        {
            setQuickButtonsEditMode(true);
        });

        // Widths are known only after layout, so they are read in a post. The strip holds three
        // slots: a 900 px strip gives 300 px per slot and a 300 px wide hover view.
        mRelativeLayoutQuickButtons.post(() ->
        {
            mWidthQuickButtons = mRelativeLayoutQuickButtons.getWidth();
            mWidthQuickButton = mWidthQuickButtons / 3;
            mWidthQuickButtonHover = mWidthQuickButtons / 3;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
            layoutParams.width = mWidthQuickButtonHover;
            mRelativeLayoutQuickButtonHover.setLayoutParams(layoutParams);

            // Kept so later margin changes act on the params the hover view itself uses, each
            // followed by requestLayout.
            mLayoutParamsQuickButtonHover = (ViewGroup.MarginLayoutParams) mRelativeLayoutQuickButtonHover.getLayoutParams();
        });

        mViewPagerQuickButtons.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx)
            {
                // The dots change only when the page is at rest (no pixel offset), so they do not
                // flicker mid-swipe.
                if (positionOffsetPx != 0)
                {
                	return;
                }
                // Only three dots exist, so positions past 2 leave them unchanged.
                switch (position)
                {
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
                }
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                try
                {
                    // Once a swipe is settling, the fragment at the pager's current item redraws
                    // its buttons with the status broadcast string.
                    if (state == ViewPager.SCROLL_STATE_SETTLING && mAdapterQuickButtons != null)
                    {
                        int position = mViewPagerQuickButtons.getCurrentItem();
                        QuickButtonsFragment fragment = mAdapterQuickButtons.getFragmentForPosition(position);
                        if (fragment != null)
                        {
                            fragment.displayButtons("risco.system.status.broadcast");
                        }
                    }
                }

                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }
        });

        mChildFragmentManager = fragment.getChildFragmentManager();
        mArrayFragments = new ArrayList<>();

        // Keeps mArrayFragments equal to the set of child fragments attached at this moment,
        // adding on attach and removing on detach.
        mFragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context)
            {
                super.onFragmentAttached(fm, f, context);
                mArrayFragments.add(f);
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentDetached(fm, f);
                mArrayFragments.remove(f);
            }
        };
        // Passing false registers for direct children of this manager only, not for fragments
        // nested deeper.
        mChildFragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);

        mViewPagerQuickButtons.setOnTouchListener((v, event) ->
        {
            try
            {
                switch (event.getAction())
                {
                    // The touch start is recorded in pager coordinates. The listener returns
                    // mIsQuickButtonsRearangeMode after the switch, so DOWN is consumed only
                    // during a drag.
                    case MotionEvent.ACTION_DOWN:
                    {
                        mXTouchQuickButtons = (int) event.getX();
                        mYTouchQuickButtons = (int) event.getY();
                        break;
                    }

                    // Outside a drag, moves go to the pager for normal swiping. During a drag they
                    // are consumed, and the offsets center the hover on the finger: half a slot to
                    // the left and half the strip height up.
                    case MotionEvent.ACTION_MOVE:
                        if (!mIsQuickButtonsRearangeMode)
                        {
                            return false;
                        }
                        onTouchMove(event, -(mWidthQuickButton / 2), -(mHeightQuickButtons / 2));
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (mIsQuickButtonsRearangeMode)
                        {
                            // The page shown at lift time is applied again without animation 16 ms
                            // later, after onTouchUp has run below; returning false leaves the
                            // event to the pager.
                            int position = mViewPagerQuickButtons.getCurrentItem();
                            mViewPagerQuickButtons.postDelayed(() ->
                            {
                                try
                                {
                                    mViewPagerQuickButtons.setCurrentItem(position, false);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }, 16L);
                            onTouchUp();
                            return false;
                        }
                        else if(mOnTouchQuickButtonsView != null)
                        {
                            mOnTouchQuickButtonsView.cancelLongClick();
                        }
                        return false;


                    default:
                        break;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Reached for DOWN, for other actions and after caught exceptions: the event is
            // consumed only while a drag is active.
            return mIsQuickButtonsRearangeMode;
        });

        // Flips one page back unless already on the first. Resetting the previous slot makes the
        // next move redraw the preview for the new page.
        mRunnablePerviousPage = () ->
        {
            try
            {
                int currentPosition = mViewPagerQuickButtons.getCurrentItem() - 1;
                if (currentPosition >= 0)
                {
                    mViewPagerQuickButtons.setCurrentItem(currentPosition, true);
                    mPositionQuickButtonPrevious = -1;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        };

        // Flips one page forward while a later page exists in the adapter, with the same reset of
        // the previewed slot.
        mRunnableNextPage = () ->
        {
            try
            {
                int count1 = mAdapterQuickButtons.getCount();
                int currentPosition = mViewPagerQuickButtons.getCurrentItem() + 1;
                if (currentPosition < count1)
                {
                    mViewPagerQuickButtons.setCurrentItem(currentPosition, true);
                    mPositionQuickButtonPrevious = -1;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        };
    }

    /**
     * Handles one move of a drag. The coordinates are in strip space, and the offsets place the
     * hover's corner relative to the finger. It shows the hover, manages edge page flips, picks
     * the hovered slot, redraws the shown page's preview when the slot changes, and then moves the
     * hover. It needs setupQuickButtonsView and the first layout done, since it uses the widths
     * and the hover params.
     */
    private void onTouchMove(MotionEvent event, int xOffset, int yOffset)
    {
        if (!mIsQuickButtonsRearangeMode)
        {
            return;
        }

        // The hover is shown on the first move that finds it hidden, and it is filled from the
        // dragged item when one is known.
        if (mRelativeLayoutQuickButtonHover.getVisibility() == View.INVISIBLE)
        {
            if (mQuickButtonItemInitial != null)
            {
                mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
                mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
                mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            }
            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
        }

        mXTouchQuickButtons = (int) event.getX();
        mYTouchQuickButtons = (int) event.getY();
        // Edge zones are half a hover width wide. With a 900 px strip and a 300 px hover, x above
        // 750 schedules the next page and x below 150 the previous one. Each flip is scheduled at
        // most once per 2000 ms and fires after 1000 ms.
        if (mXTouchQuickButtons > (mWidthQuickButtons - mWidthQuickButtonHover / 2)
                && System.currentTimeMillis() - mPostChangePageTime > TIME_CHANGE_PAGE_TIMEOUT)
        {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnableNextPage, TIME_CHANGE_PAGE);
        }
        else if (mXTouchQuickButtons < (mWidthQuickButtonHover / 2)
                && System.currentTimeMillis() - mPostChangePageTime > TIME_CHANGE_PAGE_TIMEOUT)
        {
            mPostChangePageTime = System.currentTimeMillis();
            mHandlerMain.postDelayed(mRunnablePerviousPage, TIME_CHANGE_PAGE);
        }
        else
        {
            if (mXTouchQuickButtons < (mWidthQuickButtons - mWidthQuickButtonHover / 2))
            {
                mHandlerMain.removeCallbacks(mRunnableNextPage);
                if (mXTouchQuickButtons > (mWidthQuickButtonHover / 2))
                {
                    mHandlerMain.removeCallbacks(mRunnablePerviousPage);
                }
            }
        }

        // Slot under the finger. With 300 px slots, x = 450 gives 1, x = 650 gives 2, and x = 600
        // exactly still gives 1.
        int position = 0;
        if (mXTouchQuickButtons > (mWidthQuickButton * 2))
        {
            position = 2;
        }
        else if (mXTouchQuickButtons > mWidthQuickButton)
        {
            position = 1;
        }

		// The adapter's view for the shown page; its tag holds the page index used to find the
		// page's first item.
		PagerAdapter adapter = mViewPagerQuickButtons.getAdapter();
		View view = ((QuickButtonsAdapter) adapter).getViewForPosition(mViewPagerQuickButtons.getCurrentItem());
		mTouchCurrentViewQuickButtons = QuickButtonsFragment.getQuickButtonView(
                position, (RelativeLayout) view);
        int page = (int) view.getTag();
        // Builds the list the pages are drawn from: RGUser's items for this camera, passed through
        // filterHA and then filter.
        ArrayList<QuickButtonItem> quickButtonItems = QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId));
        ArrayList<QuickButtonItem> localQuickButtonItems = QuickButtonUtils.filter(mWeakActivity.get(), quickButtonItems);

        ArrayList<QuickButtonItem> currentQuickButtonItems = new ArrayList<>();
        int size = localQuickButtonItems.size();
        // Starting at the page's first item (page * 3), the copies run to the end of the list,
        // because the break fires only on the last index. With 7 items on page 1, indexes 3 to 6
        // are copied.
        for (int n = page * 3; n < size; n++)
        {
            currentQuickButtonItems.add(QuickButtonItem.fromQuickButtonItem(localQuickButtonItems.get(n)));
            if (n + 2 > size)
            {
                break;
            }
        }

        // True when the hovered slot has an item on this page or on a later one.
        boolean hasItemForTouchedPosition = false;
        if (currentQuickButtonItems.size() > position)
        {
            hasItemForTouchedPosition = true;
        }

        // If the drag started with no item, the first filled slot the finger crosses becomes the
        // dragged item.
        if (mQuickButtonItemInitial == null && hasItemForTouchedPosition)
        {
            mQuickButtonItemInitial = currentQuickButtonItems.get(position);
        }

        // The preview is redrawn only when the hovered slot changes, so animations are not
        // restarted on every move event.
        if (mPositionQuickButtonPrevious != position)
        {
            mPositionQuickButtonPrevious = position;

            // Builds a preview order: the dragged item is taken out and reinserted at the hovered
            // slot. If it was appended past the end, it goes last. For example, page [A, B, C]
            // with A dragged over slot 2 becomes [B, C, A]. The list runs on to the end, so an item
            // from a later page is previewed where the drop will put it; it stays unchanged for an
            // item from an earlier page.
            if (currentQuickButtonItems.remove(mQuickButtonItemInitial))
            {
                if(position < currentQuickButtonItems.size())
                {
                    currentQuickButtonItems.add(position, mQuickButtonItemInitial);
                }
                else
                {
                    currentQuickButtonItems.add(mQuickButtonItemInitial);
                }
            }

            // The three button views of the shown page, one per slot.
            View button1View = QuickButtonsFragment.getQuickButtonView(0, (RelativeLayout) view);
            View button2View = QuickButtonsFragment.getQuickButtonView(1, (RelativeLayout) view);
            View button3View = QuickButtonsFragment.getQuickButtonView(2, (RelativeLayout) view);

            // The first three entries of the preview order fill slots 0 to 2; any missing entries
            // stay null.
            QuickButtonItem item1 = null;
            QuickButtonItem item2 = null;
            QuickButtonItem item3 = null;

            if (currentQuickButtonItems.size() > 0)
            {
                item1 = currentQuickButtonItems.get(0);
            }
            if (currentQuickButtonItems.size() > 1)
            {
                item2 = currentQuickButtonItems.get(1);
            }
            if (currentQuickButtonItems.size() > 2)
            {
                item3 = currentQuickButtonItems.get(2);
            }

			// Each branch rewrites the labels and icons of the slots not under the finger from the
			// preview order. It hides the hovered slot as the drop gap and shows the other filled
			// slots, with a slide animation when a visible button has to move aside.
			if(position == 0)
            {
                if (item2 != null) // item2 moved to 2nd qb position.
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(1, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(1, view);

                    if (textView != null)
                    {
                        textView.setText(item2.getLabel());
                    }
                    if (quickButton != null)
                    {
						quickButton.setImageResource(item2.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item2.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (item3 != null) // item3 moved to 3rd qb position.
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(2, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(2, view);
                    if (textView != null)
                    {
                        textView.setText(item3.getLabel());
                    }
                    if (quickButton != null)
                    {
						quickButton.setImageResource(item3.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item3.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                // A tag of true marks slot 1 as mid-animation. The position 1 branch sets it when
                // its animation starts and clears it at the end, and a missing tag counts as
                // false.
                Boolean hidden = (Boolean) button2View.getTag();
                if (hidden == null)
                {
                    hidden = false;
                }

                // Slot 0 slides right only when it is visible and the gap was at slot 1, either
                // hidden or still animating. The end handler then hides slot 0 and shows slots 1
                // and 2, except slot 1 when it holds the dragged item.
                if (item1 != null && button1View != null && button1View.getVisibility() == View.VISIBLE
                        && item2 != null && (button2View.getVisibility() == View.INVISIBLE || hidden))
                {
                    final Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
                    QuickButtonItem finalItem2 = item2;
                    QuickButtonItem finalItem3 = item3;
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            button1View.setVisibility(View.INVISIBLE);
                            if (finalItem2 != null && finalItem2 != mQuickButtonItemInitial)
                            {
                                if (button2View != null)
                                {
                                    button2View.setVisibility(View.VISIBLE);
                                }
                            }
                            if (finalItem3 != null)
                            {
                                if (button3View != null)
                                {
                                    button3View.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    button1View.startAnimation(animation);
                }
                else
                {
                    if (item1 != null)
                    {
                        if (button1View != null)
                        {
                            button1View.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (item2 != null && item2 != mQuickButtonItemInitial)
                    {
                        if (button2View != null)
                        {
                            button2View.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item3 != null)
                    {
                        if (button3View != null)
                        {
                            button3View.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else if (position == 1)
            {
                if (item1 != null) // item1 moved to 1st qb position
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(0, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(0, view);

                    if (textView != null)
                    {
                        textView.setText(item1.getLabel());
                    }
                    if (quickButton != null)
                    {						
					    quickButton.setImageResource(item1.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item1.getQuickButtonDisplay().getBackgroundDrawable());
                    }
                }

                if (item3 != null) // item3 moved to 3rd qb position
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(2, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(2, view);
                    if (textView != null)
                    {
                        textView.setText(item3.getLabel());
                    }
                    if (quickButton != null)
                    {
						quickButton.setImageResource(item3.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item3.getQuickButtonDisplay().getBackgroundDrawable());					
                    }
                }

                // Slot 1 slides only when it is visible, toward the current gap: left when slot 0
                // is hidden, right when slot 2 is hidden. The variable holds either animation.
                if (item2 != null && button2View != null && button2View.getVisibility() == View.VISIBLE)
                {
                    Animation animationMoveLeft = null;

                    // Item2 moved to 2nd qb position.
                    if (button1View != null && button1View.getVisibility() == View.INVISIBLE)
                    {
                        animationMoveLeft = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
                    }
                    // Item2 moved to 2nd qb position.
                    else if (button3View != null && button3View.getVisibility() == View.INVISIBLE)
                    {
                        animationMoveLeft = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_right);
                    }

                    if(animationMoveLeft != null)
                    {
                        QuickButtonItem finalItem3 = item3;
                        QuickButtonItem finalItem1 = item1;
                        animationMoveLeft.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                // Marks slot 1 as animating, so the position 0 branch treats it as
                                // the gap even while it is still drawn.
                                button2View.setTag(true);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                if(finalItem1 != null && button1View != null)
                                {
                                    button1View.setVisibility(View.VISIBLE);
                                }
                                button2View.setVisibility(View.INVISIBLE);

                                if (finalItem3 != null)
                                {
                                    if(button3View != null)
                                    {
                                        button3View.setVisibility(View.VISIBLE);
                                    }
                                }

                                button2View.setTag(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });
                        button2View.startAnimation(animationMoveLeft);
                    }
                    else
                    {
                        if (item1 != null && item2 != null && button1View != null)
                        {
                            button1View.setVisibility(View.VISIBLE);
                        }
                        if (item2 != null && button2View != null)
                        {
                            button2View.setVisibility(View.INVISIBLE);
                        }

                        if (item3 != null)
                        {
                            if(button3View != null)
                            {
                                button3View.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                else
                {
                    if (item1 != null && item2 != null && button1View != null)
                    {
                        button1View.setVisibility(View.VISIBLE);
                    }
                    if (item2 != null && button2View != null)
                    {
                        button2View.setVisibility(View.INVISIBLE);
                    }

                    if (item3 != null)
                    {
                        if(button3View != null)
                        {
                            button3View.setVisibility(View.VISIBLE);
                        }
                    }
                }
			}
            else if (position == 2) // Move left.
            {
                if (item1 != null)  // item1 to 1st qb position.
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(0, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(0, view);
                    if (textView != null)
                    {
                        textView.setText(item1.getLabel());
                    }
                    if (quickButton != null)
                    {						
					    quickButton.setImageResource(item1.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item1.getQuickButtonDisplay().getBackgroundDrawable());					
                    }
                }

                if (item2 != null) // item2 to 2nd qb position.
                {
                    TextView textView = QuickButtonsFragment.getQuickButtonTextViewLabel(1, view);
                    ImageButton quickButton = QuickButtonsFragment.getQuickButton(1, view);
                    if (textView != null)
                    {
                        textView.setText(item2.getLabel());
                    }
                    if (quickButton != null)
                    {						
					    quickButton.setImageResource(item2.getQuickButtonDisplay().getIconResourceId());
						quickButton.setBackground(item2.getQuickButtonDisplay().getBackgroundDrawable());				
                    }
                }

                // Slot 2 slides left only when it is visible. At the end slot 2 is hidden as the
                // gap, slot 0 is shown, and slot 1 is shown unless it holds the dragged item.
                if (item3 != null && button3View != null && button3View.getVisibility() == View.VISIBLE)
                {
                    final Animation animation = AnimationUtils.loadAnimation(mWeakActivity.get(), R.anim.quickbutton_move_left);
                    QuickButtonItem finalItem1 = item1;
                    QuickButtonItem finalItem2 = item2;
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            if (finalItem1 != null && finalItem2 != null && button1View != null)
                            {
                                button1View.setVisibility(View.VISIBLE);
                            }
                            if (finalItem2 != null && finalItem2 != mQuickButtonItemInitial)
                            {
                                if (button2View != null)
                                {
                                    button2View.setVisibility(View.VISIBLE);
                                }
                            }
                            button3View.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });
                    button3View.startAnimation(animation);
                }
                else
                {
                    if (item1 != null && item2 != null && button1View != null)
                    {
                        button1View.setVisibility(View.VISIBLE);
                    }

                    if (item2 != null && item2 != mQuickButtonItemInitial)
                    {
                        if (button2View != null)
                        {
                            button2View.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item3 != null)
                    {
                        if (button3View != null)
                        {
                            button3View.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

		// The hover's top-left corner is the finger position plus the offset. x is capped at the
		// right edge minus half a hover width and may go negative on the left; y is kept between 0
		// and the strip height. Example: with a 900 px strip, x = 920 and an offset of -150 give
		// 770, which is capped to 750.
		int xOffset1 = xOffset + mXTouchQuickButtons;
        int yOffset1 = yOffset + mYTouchQuickButtons;
        if (xOffset1 > (mWidthQuickButtons - mWidthQuickButtonHover / 2))
        {
            xOffset1 = mWidthQuickButtons - mWidthQuickButtonHover / 2;
        }

        if (yOffset1 > mHeightQuickButtons)
        {
            yOffset1 = mHeightQuickButtons;
        }

        if (yOffset1 < 0)
        {
            yOffset1 = 0;
        }
        // The params object is the hover's own, so requestLayout is needed to apply the new
        // margins.
        mLayoutParamsQuickButtonHover.setMargins(xOffset1, yOffset1, 0, 0);
        mRelativeLayoutQuickButtonHover.requestLayout();
    }

    /**
     * Ends a touch sequence. During a drag it drops the item into the hovered slot of the shown
     * page, updates RGUser's list, redraws the pages and uploads the result. In every case it then
     * clears the drag state and redraws the shown page after the animation delay.
     */
    private void onTouchUp()
    {
        // Pending edge flips are cancelled first, so no page change fires after the finger is
        // lifted.
        mHandlerMain.removeCallbacks(mRunnablePerviousPage);
        mHandlerMain.removeCallbacks(mRunnableNextPage);

        if (mIsQuickButtonsRearangeMode)
        {
            // Turns the drag flag off and re-enables quick button refreshing. The same item is
            // passed, so mQuickButtonItemInitial stays set for the reorder below.
            setQuickButtonsRearrangeMode(false, mQuickButtonItemInitial, mPositionQuickButtonCurrent);
            mRelativeLayoutQuickButtonHover.setVisibility(View.INVISIBLE);

            if (mTouchPreviosViewQuickButtons != null)
            {
                mTouchPreviosViewQuickButtons.setVisibility(View.VISIBLE);
                mTouchPreviosViewQuickButtons = null;
            }

            // Same slot rule as onTouchMove, applied to the last recorded x.
            int position = 0;
            if (mXTouchQuickButtons > (mWidthQuickButton * 2))
            {
                position = 2;
            }
            else if (mXTouchQuickButtons > mWidthQuickButton)
            {
                position = 1;
            }

            // The page defaults to 0 when the adapter has no view for the shown position.
            int page = 0;
            View view = ((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter()).getViewForPosition(
                    mViewPagerQuickButtons.getCurrentItem());
            if (view != null)
            {
                page = (int) view.getTag();
            }

            // Reorders the user's list as returned by RGUser. The item is removed, and page*3 +
            // slot is taken as an index into the shown (filtered) items. The item is reinserted
            // before the shown item at that index, or at the end when no shown item is there.
            ArrayList<QuickButtonItem> quickButtonItems = RGUser.getInstance().getQuickButtonItems(mCameraId);
            quickButtonItems.remove(mQuickButtonItemInitial);
            if (quickButtonItems.size() > 0)
            {
                // Worked example: items [A, B, C, D, E] are all shown, and A is dropped on page 1,
                // slot 0. After removal the list is [B, C, D, E]; shownPosition 3 points at E, at
                // index 3, so the list becomes [B, C, D, A, E]. Dropping past the shown items
                // keeps selectedPosition at the size, which appends.
                int selectedPosition = quickButtonItems.size();
                int shownPosition = position + (page*3);
                ArrayList<QuickButtonItem> localQuickButtonItems = QuickButtonUtils.filter(mWeakActivity.get(), QuickButtonUtils.filterHA(quickButtonItems));
                if (shownPosition < localQuickButtonItems.size())
                {
                    // indexOf maps the shown item back to its place in the unfiltered list, so
                    // items hidden by the filters keep their positions; -1 falls back to
                    // appending.
                    int index = quickButtonItems.indexOf(localQuickButtonItems.get(shownPosition));
                    if (index >= 0)
                    {
                        selectedPosition = index;
                    }
                }
                quickButtonItems.add(selectedPosition, mQuickButtonItemInitial);
            }
            else
            {
                quickButtonItems.add(mQuickButtonItemInitial);
            }

            // Refresh opened camera fragment.
            if (mArrayFragments != null)
            {
                int size = mArrayFragments.size();
                for (int n = 0; n < size; n++)
                {
                    Fragment fragment = mArrayFragments.get(n);
                    if (fragment instanceof QuickButtonsFragment)
                    {
                        QuickButtonsFragment quickButtonsFragment = (QuickButtonsFragment) fragment;
                        quickButtonsFragment.displayButtons("risco.system.status.broadcast");
                    }
                }
            }

            // The map is read on the UI thread before the upload runnable is handed to
            // ICAPI.execute.
            final HashMap mapQuickButtons = RGUser.getInstance().getQuickButtonItems();
            ICAPI.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    RGSystem system = RGSystem.getInstance();
                    RGUser user = RGUser.getInstance();

                    ICAPI icapi = new ICAPI();
                    // canReturnResponseToActivity is checked before any request and again after
                    // the upload; when it is false, the runnable stops without reporting anything.
                    if (!ICAPI.canReturnResponseToActivity())
                    {
                        return;
                    }

                    // Logs in with the stored user name and password before the settings call; a
                    // failed login ends the runnable without a message.
                    boolean authenticated = icapi.authenticate(mWeakActivity.get(), user.getUserName(), user.getPassword());

                    if (!authenticated)
                    {
                        return;
                    }

                    // Sends the whole quick button map, with the user's token type and token, to
                    // the system's Elas URL.
                    AppSettingsSet response = icapi.appSettingsSetQuickButtons(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), mapQuickButtons);
                    if (!ICAPI.canReturnResponseToActivity())
                    {
                        return;
                    }

                    // Any nonzero result is reported to the user as a connection error dialog.
                    if (response.getResult() != 0)
                    {
                        Activity activity = mWeakActivity.get();
                        if (activity == null)
                        {
                            return;
                        }
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The activity is read again on the UI thread, since it may be
                                // gone by the time this runs.
                                Activity activity = mWeakActivity.get();
                                if (activity == null)
                                {
                                    return;
                                }
                                DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.error), activity.getString(R.string.connection_error));
                            }
                        });
                    }
                }
            });

            // The adapter refresh follows the list change, so the pages rebuild from the new
            // order.
            mAdapterQuickButtons.notifyDataSetChanged();
        }

        // Drag state is cleared in every case, so the next drag starts with no item and a forced
        // preview redraw.
        mQuickButtonItemInitial = null;
        mPositionQuickButtonPrevious = -1;

        // Redraws the shown page once the move animations have had time to finish.
        mHandlerMain.postDelayed(() ->
        {
            int position = mViewPagerQuickButtons.getCurrentItem();
            QuickButtonsFragment fragment = mAdapterQuickButtons.getFragmentForPosition(position);
            if (fragment != null)
            {
                fragment.displayButtons("risco.system.status.broadcast");
            }
        }, mQuickButtonAnimationDuration);
    }

    /**
     * Sets the page dots from an item count at three items per page. 0 to 3 items show no dots, 4
     * to 6 show two and 7 or more show three; for example, 5 items fill pages 0 and 1 and show two
     * dots. A count of 0 shows the add background; this method never hides it,
     * showQuickButtonsAddView does.
     */
    private void setupPageIndicators(int count)
    {
        if (count > 6)
        {
            mImageViewQuickButtonsPage3.setVisibility(View.VISIBLE);
        }
        else
        {
            mImageViewQuickButtonsPage3.setVisibility(View.GONE);
        }

        if (count > 3)
        {
            mImageViewQuickButtonsPage1.setVisibility(View.VISIBLE);
            mImageViewQuickButtonsPage2.setVisibility(View.VISIBLE);
        }
        else
        {
            mImageViewQuickButtonsPage1.setVisibility(View.GONE);
            mImageViewQuickButtonsPage2.setVisibility(View.GONE);
        }

        if(count == 0)
        {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Edit mode swaps the image button row for the edit controls and hides the edit button;
     * leaving it does the reverse. The mode is then passed to the adapter and to each page
     * fragment still held in its map. Exceptions are caught and printed.
     */
    @Override
    public void setQuickButtonsEditMode(boolean editMode)
    {
    	try
        {
	        if (editMode)
	        {
	            mLinearLayoutImageButtons.setVisibility(View.GONE);
	            mRelativeLayoutEditQuickButtons.setVisibility(View.VISIBLE);
	            mButtonEditQuickButtons.setVisibility(View.GONE);
	        }
	        else
	        {
	        	mLinearLayoutImageButtons.setVisibility(View.VISIBLE);
                mRelativeLayoutEditQuickButtons.setVisibility(View.GONE);
                mButtonEditQuickButtons.setVisibility(View.VISIBLE);
	        }
	        
	        if(mAdapterQuickButtons != null)
	        {
	        	mAdapterQuickButtons.setQuickButtonsEditMode(editMode);
	        }
	        
	        // Apply the edit mode to the created fragments.
	        Fragment fragment = mWeakFragment.get();
	        if(fragment == null)
            {
                return;
            }
	        
	        // Every stored page fragment is visited, whatever its key. Entries already collected are
	        // skipped.
	        HashMap<Integer, WeakReference<QuickButtonsFragment>> mapfragmentsQuickButtons = mAdapterQuickButtons.getMapFragments();
	        if (mapfragmentsQuickButtons == null)
	    	{
	    		return;
	    	}
	        
	        for (WeakReference<QuickButtonsFragment> weakQuickButtonsFragment : mapfragmentsQuickButtons.values())
	        {
	        	if (weakQuickButtonsFragment != null)
	        	{
	        		Fragment quickButtonsFragment = weakQuickButtonsFragment.get();
	        		if (quickButtonsFragment instanceof QuickButtonsFragment)
	        		{
	        			((QuickButtonsFragment) quickButtonsFragment).setEditMode(editMode);
	        		}
	        	}
	        }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Starts or ends a drag. Starting needs a non-null item, a slot index of 0 to 2 on the shown
     * page, and the first layout done. The hover is placed over that slot: slot 2 with 300 px
     * slots gets a 600 px left margin.
     */
    @Override
    public void setQuickButtonsRearrangeMode(boolean isRearrangeMode, QuickButtonItem quickButtonItemInitial, int itemIndexInitial)
    {
        mIsQuickButtonsRearangeMode = isRearrangeMode;
        mQuickButtonItemInitial = quickButtonItemInitial;

        // System refresh of quick buttons is switched off while a drag runs and back on when it
        // ends.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(isRearrangeMode);

        if (isRearrangeMode)
        {
            // The top margin reuses the y of the last recorded touch.
            mLayoutParamsQuickButtonHover.setMargins(mWidthQuickButton * itemIndexInitial, mYTouchQuickButtons, 0, 0);
            mImageButtonQuickButtonHover.setImageResource(mQuickButtonItemInitial.getQuickButtonDisplay().getIconResourceId());
            mImageButtonQuickButtonHover.setBackground(mQuickButtonItemInitial.getQuickButtonDisplay().getBackgroundDrawable());
            mTextViewQuickButtonHover.setText(mQuickButtonItemInitial.getLabel());
            mRelativeLayoutQuickButtonHover.setVisibility(View.VISIBLE);
            mRelativeLayoutQuickButtonHover.requestLayout();

            // The original button at that slot on the shown page is hidden, leaving the gap the
            // hover came from.
            View view = ((QuickButtonsAdapter) mViewPagerQuickButtons.getAdapter()).getViewForPosition( mViewPagerQuickButtons.getCurrentItem());

            View quickButtonView = QuickButtonsFragment.getQuickButtonView(itemIndexInitial, (RelativeLayout) view);
            if (quickButtonView != null)
            {
                quickButtonView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean getQuickButtonsRearrangeMode()
    {
        return mIsQuickButtonsRearangeMode;
    }

    /**
     * Opens the selection screen once, choosing the V2 fragment when the system's HA manager is an
     * HAManagerV2. The screen replaces frame_container and is added to the back stack, so back
     * returns here, and edit mode is switched off.
     */
    @Override
    public void showQuickButtonsSelectionFragment()
    {
    	// Avoid opening twice.
        if(!press)
        {
            press = true;
            Fragment quickButtonsSelectionFragment;

            if (RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
            {
                quickButtonsSelectionFragment = new QuickButtonsSelectionFragmentV2(mCameraId);
            }
            else
            {
                quickButtonsSelectionFragment = new QuickButtonsSelectionFragment(mCameraId);
            }

            // Replace fragment.
            FragmentActivity activity = mWeakActivity.get();
            if(activity == null)
            {
                return;
            }

            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, quickButtonsSelectionFragment, "")
                    .addToBackStack(null)
                    .commit();
            setQuickButtonsEditMode(false);
        }


    }

    /**
     * Shows or hides the background used for an empty strip.
     */
    @Override
    public void showQuickButtonsAddView(boolean show)
    {
        if (show)
        {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinearLayoutAddQuickButtonsBg.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the loading overlay over the strip.
     */
    @Override
    public void showQuickButtonsLoadingView(boolean show)
    {
        if (show)
        {
            mLinearLayoutLoadingView.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinearLayoutLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the pages after the quick button list changes. A collected or detached host fragment
     * unregisters the refresh listener and stops here. Otherwise the adapter recounts before
     * notifying, so its page count matches the list. The dots are then recomputed from the
     * filtered count, the current item is set again, and each page fragment in the adapter's map
     * redraws its buttons. Exceptions are caught and printed.
     */
    @Override
    public void notifyDataSetChanged()
    {
        try
        {
            Fragment weakFragment = mWeakFragment.get();
            if(weakFragment == null || !weakFragment.isAdded())
            {
            	stopOnSystemRefreshListener();
                return;
            }

            if (mAdapterQuickButtons == null)
            {
                return;
            }

            mAdapterQuickButtons.setupCount();
            mAdapterQuickButtons.notifyDataSetChanged();

            List<QuickButtonItem> quickButtonsItems = QuickButtonUtils.filter(mWeakActivity.get(), QuickButtonUtils.filterHA(RGUser.getInstance().getQuickButtonItems(mCameraId)));
            int count = quickButtonsItems.size();
            setupPageIndicators(count);

            int position = mViewPagerQuickButtons.getCurrentItem();
            mViewPagerQuickButtons.setCurrentItem(position);

            // Also redisplay the buttons on the fragments directly.
            HashMap<Integer, WeakReference<QuickButtonsFragment>> weakMapFragments = mAdapterQuickButtons.getMapFragments();
            if (weakMapFragments == null)
            {
                return;
            }

            for (WeakReference<QuickButtonsFragment> weakFragmentQuickButtons : weakMapFragments.values())
            {
                QuickButtonsFragment fragment = weakFragmentQuickButtons != null ? weakFragmentQuickButtons.get() : null;
                if (fragment != null)
                {
                    fragment.displayButtons("risco.system.status.broadcast");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves one page back only when the asking fragment is the shown page; on page 0 it sets page
     * 0 again. Example: the fragment at 2 while page 2 is shown goes to page 1, and a fragment at
     * 1 while page 2 is shown is ignored.
     */
    @Override
    public void showPreviousPage(int fragmentPosition)
    {
        int position = mViewPagerQuickButtons.getCurrentItem();
        if (fragmentPosition == position)
        {
            if(position > 0)
            {
                position--;
            }
            mViewPagerQuickButtons.setCurrentItem(position, true);
        }
    }
	
	/**
	 * Touch from a button on a page. The event coordinates are relative to the touched view, and
	 * position is its slot. The item's grandparent must be a QuickButtonView, since it is cast.
	 */
	@Override
    public void onTouchQuickButtons(View item, MotionEvent event, int position)
    {
		mOnTouchQuickButtonsView = (QuickButtonView) item.getParent().getParent();
	    switch (event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:    			        
	            // Converts to strip coordinates: slot 1 with 300 px slots and x = 40 gives 340. y
	            // is cut by a quarter, so y = 80 becomes 60.
	            mXTouchQuickButtons = (int) (mWidthQuickButton * position + event.getX());
	            mYTouchQuickButtons = (int) (event.getY() - event.getY() / 4.0F);
	            break;
	
	        case MotionEvent.ACTION_MOVE:	        		        
	        	// The event itself is rewritten: x becomes the slot offset plus 1.5 times the
	        	// local x, so slot 1 with x = 40 gives 300 + 40 + 20 = 360. The hover is then
	        	// shifted half a slot left and up by a quarter of y.
	        	event.setLocation(mWidthQuickButton * position + event.getX() + event.getX() / 2.0F, event.getY());
	            onTouchMove(event, -(mWidthQuickButton/2), (int) -(event.getY() / 4.0F));
	            break;
	
	        case MotionEvent.ACTION_UP:	        		        
	        	// Lifting ends the drag if one is active; otherwise onTouchUp only cancels pending
	        	// flips, resets the drag state and schedules a redraw.
	        	onTouchUp();
	            break;
	
	        default:
	            break;
        }
    }
	
	@Override
    public void displayMessage(String message)
    {
        // Shows the message and hides it again after one second; each call posts its own hide.
        mTextViewMessage.setText(message);
        mTextViewMessage.setVisibility(View.VISIBLE);

        mHandlerMain.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mTextViewMessage.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    public void updateFragments(FragmentManager fragmentManager)
    {
        // Passes the call to the adapter's updateFragments. An adapter is needed, so this works
        // only between setup and releaseResorces.
        mAdapterQuickButtons.updateFragments();
    }

    /**
     * Registers the listener built in setupQuickButtonsView with the system refresh manager.
     * Refreshes then call notifyDataSetChanged while the host fragment is added.
     */
    public void startOnSystemRefreshListener()
    {
        RGSystem system = RGSystem.getInstance();
        system.getSystemRefreshManager().addOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    /**
     * Removes the same listener; notifyDataSetChanged also calls this when the host fragment is
     * gone.
     */
    public void stopOnSystemRefreshListener()
    {
        RGSystem system = RGSystem.getInstance();
        system.getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
    }

    /**
     * Removes the refresh listener and the fragment lifecycle callbacks, then releases the
     * adapter.
     */
    public void onDestroyView()
    {
        RGSystem system = RGSystem.getInstance();
        system.getSystemRefreshManager().removeOnSystemRefreshListener(mOnSystemRefreshListener);
        // Unregisters from the child manager captured in setup, so setupQuickButtonsView must have
        // run.
        mChildFragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
        releaseResorces();
    }

    /**
     * Clears the adapter, so the next setupQuickButtonsView builds a new one for its
     * fragment's child manager.
     */
    public void releaseResorces()
    {
        if(mAdapterQuickButtons != null)
        {
            mAdapterQuickButtons.finalize();
            mAdapterQuickButtons = null;
        }
    }

    /**
     * Compares views, touch and drag state, references and timing field by field; press,
     * mArrayFragments and mFragmentLifecycleCallbacks are not compared. Views compare by identity,
     * so two controllers match only when they hold the same view objects and the same touch state
     * at that moment.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuickButtonsController that = (QuickButtonsController) o;

        if (mXTouchQuickButtons != that.mXTouchQuickButtons) return false;
        if (mYTouchQuickButtons != that.mYTouchQuickButtons) return false;
        if (mPositionQuickButtonPrevious != that.mPositionQuickButtonPrevious)
            return false;
        if (mPositionQuickButtonCurrent != that.mPositionQuickButtonCurrent)
            return false;
        if (mIsQuickButtonsRearangeMode != that.mIsQuickButtonsRearangeMode)
            return false;
        if (mHeightQuickButtons != that.mHeightQuickButtons) return false;
        if (mWidthQuickButtons != that.mWidthQuickButtons) return false;
        if (mWidthQuickButton != that.mWidthQuickButton) return false;
        if (mWidthQuickButtonHover != that.mWidthQuickButtonHover)
            return false;
        if (mPostChangePageTime != that.mPostChangePageTime) return false;
        if (mCameraId != that.mCameraId) return false;
        if (mQuickButtonAnimationDuration != that.mQuickButtonAnimationDuration)
            return false;
        if (mLinearLayoutImageButtons != null ? !mLinearLayoutImageButtons
                .equals(that.mLinearLayoutImageButtons) : that.mLinearLayoutImageButtons != null)
            return false;
        if (mLinearLayoutAddQuickButtonsBg != null ? !mLinearLayoutAddQuickButtonsBg
                .equals(that.mLinearLayoutAddQuickButtonsBg) : that.mLinearLayoutAddQuickButtonsBg != null)
            return false;
        if (mLinearLayoutAddQuickButtons != null ? !mLinearLayoutAddQuickButtons
                .equals(that.mLinearLayoutAddQuickButtons) : that.mLinearLayoutAddQuickButtons != null)
            return false;
        if (mRelativeLayoutEditQuickButtons != null ? !mRelativeLayoutEditQuickButtons
                .equals(that.mRelativeLayoutEditQuickButtons) : that.mRelativeLayoutEditQuickButtons != null)
            return false;
        if (mButtonAddQuickButtons != null ? !mButtonAddQuickButtons
                .equals(that.mButtonAddQuickButtons) : that.mButtonAddQuickButtons != null)
            return false;
        if (mButtonApplyToAllQuickButtons != null ? !mButtonApplyToAllQuickButtons
                .equals(that.mButtonApplyToAllQuickButtons) : that.mButtonApplyToAllQuickButtons != null)
            return false;
        if (mButtonApplyQuickButtons != null ? !mButtonApplyQuickButtons
                .equals(that.mButtonApplyQuickButtons) : that.mButtonApplyQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtons != null ? !mRelativeLayoutQuickButtons
                .equals(that.mRelativeLayoutQuickButtons) : that.mRelativeLayoutQuickButtons != null)
            return false;
        if (mRelativeLayoutQuickButtonHover != null ? !mRelativeLayoutQuickButtonHover
                .equals(that.mRelativeLayoutQuickButtonHover) : that.mRelativeLayoutQuickButtonHover != null)
            return false;
        if (mImageButtonQuickButtonHover != null ? !mImageButtonQuickButtonHover
                .equals(that.mImageButtonQuickButtonHover) : that.mImageButtonQuickButtonHover != null)
            return false;
        if (mTextViewQuickButtonHover != null ? !mTextViewQuickButtonHover
                .equals(that.mTextViewQuickButtonHover) : that.mTextViewQuickButtonHover != null)
            return false;
        if (mButtonEditQuickButtons != null ? !mButtonEditQuickButtons
                .equals(that.mButtonEditQuickButtons) : that.mButtonEditQuickButtons != null)
            return false;
        if (mTextViewMessage != null ? !mTextViewMessage
                .equals(that.mTextViewMessage) : that.mTextViewMessage != null)
            return false;
        if (mViewPagerQuickButtons != null ? !mViewPagerQuickButtons
                .equals(that.mViewPagerQuickButtons) : that.mViewPagerQuickButtons != null)
            return false;
        if (mImageViewQuickButtonsPage1 != null ? !mImageViewQuickButtonsPage1
                .equals(that.mImageViewQuickButtonsPage1) : that.mImageViewQuickButtonsPage1 != null)
            return false;
        if (mImageViewQuickButtonsPage2 != null ? !mImageViewQuickButtonsPage2
                .equals(that.mImageViewQuickButtonsPage2) : that.mImageViewQuickButtonsPage2 != null)
            return false;
        if (mImageViewQuickButtonsPage3 != null ? !mImageViewQuickButtonsPage3
                .equals(that.mImageViewQuickButtonsPage3) : that.mImageViewQuickButtonsPage3 != null)
            return false;
        if (mLinearLayoutLoadingView != null ? !mLinearLayoutLoadingView
                .equals(that.mLinearLayoutLoadingView) : that.mLinearLayoutLoadingView != null)
            return false;
        if (mLayoutParamsQuickButtonHover != null ? !mLayoutParamsQuickButtonHover
                .equals(that.mLayoutParamsQuickButtonHover) : that.mLayoutParamsQuickButtonHover != null)
            return false;
        if (mTouchCurrentViewQuickButtons != null ? !mTouchCurrentViewQuickButtons
                .equals(that.mTouchCurrentViewQuickButtons) : that.mTouchCurrentViewQuickButtons != null)
            return false;
        if (mTouchPreviosViewQuickButtons != null ? !mTouchPreviosViewQuickButtons
                .equals(that.mTouchPreviosViewQuickButtons) : that.mTouchPreviosViewQuickButtons != null)
            return false;
        if (mQuickButtonItemInitial != null ? !mQuickButtonItemInitial
                .equals(that.mQuickButtonItemInitial) : that.mQuickButtonItemInitial != null)
            return false;
        if (mAdapterQuickButtons != null ? !mAdapterQuickButtons
                .equals(mAdapterQuickButtons) : mAdapterQuickButtons != null)
            return false;
        if (mHandlerMain != null ? !mHandlerMain.equals(that.mHandlerMain) : that.mHandlerMain != null)
            return false;
        if (mWeakActivity != null ? !mWeakActivity
                .equals(that.mWeakActivity) : that.mWeakActivity != null)
            return false;
        if (mWeakFragment != null ? !mWeakFragment
                .equals(that.mWeakFragment) : that.mWeakFragment != null)
            return false;
        if (mChildFragmentManager != null ? !mChildFragmentManager
                .equals(that.mChildFragmentManager) : that.mChildFragmentManager != null)
            return false;
        if (mOnSystemRefreshListener != null ? !mOnSystemRefreshListener
                .equals(that.mOnSystemRefreshListener) : that.mOnSystemRefreshListener != null)
            return false;
        if (mRunnablePerviousPage != null ? !mRunnablePerviousPage
                .equals(that.mRunnablePerviousPage) : that.mRunnablePerviousPage != null)
            return false;
        if (mRunnableNextPage != null ? !mRunnableNextPage
                .equals(that.mRunnableNextPage) : that.mRunnableNextPage != null)
            return false;
        return mOnTouchQuickButtonsView != null ? mOnTouchQuickButtonsView.equals(that.mOnTouchQuickButtonsView) : that.mOnTouchQuickButtonsView == null;
    }

    /**
     * Uses a 31-multiplier hash over the same fields that equals lists, with nulls counted as 0.
     * It depends on touch and drag fields, so the value changes as the controller is used.
     */
    @Override
    public int hashCode()
    {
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
        // Folds the 64-bit time into 32 bits by xoring its upper and lower halves, as
        // Long.hashCode does.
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
