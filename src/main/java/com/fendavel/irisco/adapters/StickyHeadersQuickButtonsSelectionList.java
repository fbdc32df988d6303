/*
 * Keeps a floating section header pinned above a ListView of quick button items, showing the
 * label, icon, indent and expand arrow of the header row that owns the first visible position.
 * setupSticky must run first: it binds the header views, colors them for non-default designs, and
 * installs scroll and click listeners that both call setHeaderText and then setHeaderOffset.
 * setHeaderText caches the position it last rendered in mHeaderCurrentIdx, and setHeaderOffset
 * reads that cached value to find the next header row, so the two must be called in that order.
 * When the next header scrolls up against the pinned one, a negative top margin slides the pinned
 * header up out of its way. getHeaderPrevious and getHeaderNext scan the adapter for rows whose
 * getIsHeader is true.
 */
package com.fendavel.irisco.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * Sticky header handling for the quick buttons selection list.
 *
 */
public class StickyHeadersQuickButtonsSelectionList {
    private static final String TAG = StickyHeadersQuickButtonsSelectionList.class.getSimpleName();

    // Data members.
    private ListView mListView = null;
    private QuickButtonsSelectionListAdapter mListAdapter = null;
    /**
     * List position last rendered by setHeaderText; -1 means none, so the next call redraws even
     * if the position is unchanged.
     */
    private int mHeaderCurrentIdx = -1;
    /**
     * Measured height of the pinned header, read in the posted runnable after layout; it stays 0
     * until then.
     */
    private int mHeaderHeight;
    /**
     * Start margins in pixels given to the header icon for header view type 0 and view type 1
     * respectively.
     */
    private int mPaddingStartHeader1;
    private int mPaddingStartHeader2;
    private ImageView mImageViewHeader1 = null;
    private ImageView mImageViewDiscloseHeader1 = null;
    private RelativeLayout mRelativeLayoutHeaderRoot1 = null;
    private TextView mTextViewHeader1 = null;
    private ViewGroup.MarginLayoutParams mParamsImageViewHeader1 = null;
    /**
     * Stays null until the posted runnable in setupSticky runs, and setHeaderOffset skips every
     * margin change while it is null.
     */
    private ViewGroup.MarginLayoutParams mParamsRelativeLayoutHeaderRoot1 = null;

    // DesignController data member.
    private DesignController mDesignController = null;

    /**
     * Must be called once before any other method, since every other method uses the views and
     * adapter stored here; view must contain the header layout ids looked up below.
     */
    public void setupSticky(View view, ListView listView, QuickButtonsSelectionListAdapter listAdapter) {
        mListView = listView;
        mListAdapter = listAdapter;

        // Init header views.
        mRelativeLayoutHeaderRoot1 = view.findViewById(R.id.relativeLayoutQuickButtonsListHeader1);
        mTextViewHeader1 = view.findViewById(R.id.textViewLabelQuickButtonsListHeader1);
        mImageViewHeader1 = view.findViewById(R.id.imageViewIconQuickButtonsListHeader1);
        mImageViewDiscloseHeader1 = view.findViewById(R.id.imageViewDiscloseQuickButtonsListHeader1);
        mPaddingStartHeader1 = (int)view.getResources().getDimension(R.dimen.quickbuttons_listheader1_paddingstart);
        mPaddingStartHeader2 = (int)view.getResources().getDimension(R.dimen.quickbuttons_listheader2_paddingstart);

        // DesignController instance.
        mDesignController = DesignController.getInstance(view.getContext());
        if (mDesignController != null) {
            // If not using default style than apply selected style.
            if (!(mDesignController instanceof DefaultDesignController)) {
                // Set DesignControllers specific colors and layout.
                mDesignController.setTableSectionHeaderBackgroundColor(mRelativeLayoutHeaderRoot1);
                // Falls back to the screen background color when no section header color is
                // mapped; if neither exists, the background set by the design controller is left
                // as is.
                ComplexColor complexColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");
                if (complexColor == null) {
                    complexColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
                }

                if (complexColor != null) {
                    // Make the header background opaque; a translucent white one gets a fixed dark color.
                    int headerColor = complexColor.getHexColor();
                    if (0x18FFFFFF == headerColor) {
                        int fixColor = Color.argb(0xff, 73, 73, 80);    // 49 49 50
                        mRelativeLayoutHeaderRoot1.setBackgroundColor(fixColor);
                    } else {
                        // Keeps the red, green and blue channels but forces alpha to 255, e.g.
                        // 0x80112233 becomes 0xFF112233, so list rows do not show through the
                        // pinned header.
                        int fixColor = Color.argb(0xff, Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor));
                        mRelativeLayoutHeaderRoot1.setBackgroundColor(fixColor);
                    }
                }

                // Set DesignControllers specific layout.
                View viewDivider = mRelativeLayoutHeaderRoot1.findViewById(R.id.imageViewDividerQuickButtonsListHeader1);
                mDesignController.setTableSeparatorColor(viewDivider);
            }
        }

        // Set listeners.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no visible rows there is nothing to pin, and the header keeps its last
                // state.
                if (visibleItemCount == 0) {
                    return;
                }

                // Set text.
                setHeaderText(firstVisibleItem);

                // Set offsets.
                setHeaderOffset(firstVisibleItem);
            }
        });

        // Handle header views.
        mRelativeLayoutHeaderRoot1.post(() -> {
            // Set layout params.
            mHeaderHeight = mRelativeLayoutHeaderRoot1.getHeight();
            // Read inside post so the header has been laid out; before layout getHeight returns 0.
            mParamsRelativeLayoutHeaderRoot1 = (ViewGroup.MarginLayoutParams)mRelativeLayoutHeaderRoot1.getLayoutParams();
            mParamsImageViewHeader1 = (ViewGroup.MarginLayoutParams)mImageViewHeader1.getLayoutParams();
        });

        mRelativeLayoutHeaderRoot1.setOnClickListener(view1 -> {
            // Get current header.
            QuickButtonListItem quickButtonListItemHeader = getHeaderCurrent(mListView.getFirstVisiblePosition());
            // Toggles the header found at the first visible position, which is the header the
            // pinned view is showing.
            quickButtonListItemHeader.setIsExpanded(!quickButtonListItemHeader.getIsExpanded());

            // Update list.
            mListAdapter.notifyDataSetChanged();

            // Find list index for current header.
            int listHeaderIdx = mListAdapter.getIndexOf(quickButtonListItemHeader);

            // Change ListView visible scrolling to header if required.
            int lastVisiblePosition = mListView.getLastVisiblePosition();
            int scrollPosition = listHeaderIdx;
            if (quickButtonListItemHeader.getIsExpanded()) {
                // Only scrolls when the expanded header sits in the last two visible rows or
                // below, e.g. with last visible position 10 a header at 9 is moved to the top by
                // setSelection, while one at 8 is left in place.
                if (listHeaderIdx > (lastVisiblePosition - 2)) {
                    mListView.setSelection(scrollPosition);
                }
            }

            // Delay a bit, cause mListView needs time to properly respond.
            mListView.postDelayed(() -> {
                // Force an update.
                mHeaderCurrentIdx = -1;

                // Set text.
                setHeaderText(mListView.getFirstVisiblePosition());

                // Set offsets.
                setHeaderOffset(mListView.getFirstVisiblePosition());
            }, 16);
        });

        // Set initial text and offset.
        setHeaderText(0);
        // Draws the header for position 0 before any scroll event; at this point mHeaderHeight is
        // 0 and the layout params are null, so setHeaderOffset can at most hide the header, not
        // slide it.
        setHeaderOffset(0);
    }

    /**
     * Shows the header row at or above firstVisible, or hides the pinned header when there is
     * none; returns early when that position was already rendered.
     */
    private void setHeaderText(int firstVisible) {
        if (mHeaderCurrentIdx == firstVisible) {
            return;
        }

        QuickButtonListItem quickButtonListItemHeader = getHeaderCurrent(firstVisible);
        if (quickButtonListItemHeader == null) {
            mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
            // Returns without caching firstVisible, so the lookup is repeated on the next call.
            return;
        } else {
            mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
        }
        mHeaderCurrentIdx = firstVisible;

        // Set text.
        mTextViewHeader1.setText(quickButtonListItemHeader.getLabel());

        // Set image.
        mImageViewHeader1.setImageResource(quickButtonListItemHeader.getIconResourceId());

        // Set layout params if necessary.
        if (mParamsImageViewHeader1 == null) {
            // Fetched here as well because the first call from setupSticky runs before the posted
            // runnable that normally sets it.
            mParamsImageViewHeader1 = (ViewGroup.MarginLayoutParams)mImageViewHeader1.getLayoutParams();
        }

        // The default style also switches the background by view type; other designs keep the
        // background colored in setupSticky and only change the icon indent. View types other than
        // 0 and 1 leave background and margin unchanged.
        if (mDesignController == null || mDesignController instanceof DefaultDesignController) {
            // If using default style.
            if (quickButtonListItemHeader.getViewType() == 0) {
                mRelativeLayoutHeaderRoot1.setBackgroundResource(R.color.screen_background);
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader1;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            } else if (quickButtonListItemHeader.getViewType() == 1) {
                mRelativeLayoutHeaderRoot1.setBackgroundResource(R.color.outer_space_58_72_87);
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader2;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            }
        } else {
            // If not using default style.
            if (quickButtonListItemHeader.getViewType() == 0) {
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader1;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            } else if (quickButtonListItemHeader.getViewType() == 1) {
                mParamsImageViewHeader1.leftMargin = mPaddingStartHeader2;
                mImageViewHeader1.setLayoutParams(mParamsImageViewHeader1);
            }
        }

        if (quickButtonListItemHeader.getIsExpanded()) {
            // Set disclose icon.
            mImageViewDiscloseHeader1.setImageResource(R.drawable.quickbuttons_arrow_down);
        } else {
            // Set disclose icon.
            mImageViewDiscloseHeader1.setImageResource(R.drawable.quickbuttons_arrow_right);
        }
    }

    /**
     * Uses mHeaderCurrentIdx, so setHeaderText must run first for the same position. It slides the
     * pinned header only when the next header row is the row right after firstVisible; otherwise
     * it undoes any slide.
     */
    private void setHeaderOffset(int firstVisible) {
        // Get next header.
        QuickButtonListItem quickButtonListItemHeaderNext = getHeaderNext(mHeaderCurrentIdx);
        int headerListNextIdx = mListAdapter.getIndexOf(quickButtonListItemHeaderNext);

        // Handle sticky header.
        if (headerListNextIdx != (firstVisible + 1)) {
            // No more sticky headers.
            if (mParamsRelativeLayoutHeaderRoot1 != null && mParamsRelativeLayoutHeaderRoot1.topMargin < 0) {
                mParamsRelativeLayoutHeaderRoot1.topMargin = 0;
                mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
            }

            // More clean hides the header while we're at the very top.
            if (firstVisible == 0) {
                if (mParamsRelativeLayoutHeaderRoot1 != null && mParamsRelativeLayoutHeaderRoot1.topMargin == 0) {
                    View view = mListView.getChildAt(firstVisible);
                    if (view != null) {
                        if (view.getTop() == 0) {
                            mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                        } else {
                            mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            // Sticky header.
            View view = mListView.getChildAt(headerListNextIdx - firstVisible);
            if (view == null) {
                // More clean hides the header while we're at the very top.
                if (firstVisible == 0) {
                    mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                }
                return;
            }

            int nextHeaderListTop = view.getTop();
            if (nextHeaderListTop <= mHeaderHeight && mParamsRelativeLayoutHeaderRoot1 != null) {
                // e.g. header height 48 and next header top 30 give a top margin of -18, lifting
                // the pinned header so its bottom meets the next header.
                int topMargin = -(mHeaderHeight - nextHeaderListTop);

                // When the list is at position 0 and the second row is a header, the pinned header
                // is hidden instead of slid.
                if (topMargin < 0 && firstVisible == 0 && headerListNextIdx == 1) {
                    mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                    return;
                }

                mRelativeLayoutHeaderRoot1.setVisibility(View.VISIBLE);
                mParamsRelativeLayoutHeaderRoot1.topMargin = topMargin;
                mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
            } else {
                // No sticky header.
                if (mParamsRelativeLayoutHeaderRoot1 != null && mParamsRelativeLayoutHeaderRoot1.topMargin < 0) {
                    mParamsRelativeLayoutHeaderRoot1.topMargin = 0;
                    mRelativeLayoutHeaderRoot1.setLayoutParams(mParamsRelativeLayoutHeaderRoot1);
                }
            }

            // More clean hides the header while we're at the very top.
            if (firstVisible == 0) {
                if (mParamsRelativeLayoutHeaderRoot1 != null && mParamsRelativeLayoutHeaderRoot1.topMargin == 0) {
                    // With the margin back at 0 at position 0, the header is hidden when the next
                    // header's top equals that header's own height.
                    if (nextHeaderListTop == view.getHeight()) {
                        mRelativeLayoutHeaderRoot1.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The current header is the nearest header row at or above position.
     */
    public QuickButtonListItem getHeaderCurrent(int position) {
        return getHeaderPrevious(position);
    }

    /**
     * Scans forward from position + 1 and returns the first header row, or null when none is left;
     * passing -1 starts the scan at 0.
     */
    public QuickButtonListItem getHeaderNext(int position) {
        int max = mListAdapter.getCount();
        ++position;
        while (position < max) {
            QuickButtonListItem quickButtonListItem = (QuickButtonListItem)mListAdapter.getItem(position);
            if (quickButtonListItem != null && quickButtonListItem.getIsHeader()) {
                return quickButtonListItem;
            }

            ++position;
        }

        return null;
    }

    /**
     * Scans backward from position inclusive down to 0 and returns the first header row found, or
     * null when there is none or position is negative.
     */
    public QuickButtonListItem getHeaderPrevious(int position) {
        int max = mListAdapter.getCount();
        while (position >= 0) {
            QuickButtonListItem quickButtonListItem = (QuickButtonListItem)mListAdapter.getItem(position);
            if (quickButtonListItem != null && quickButtonListItem.getIsHeader()) {
                return quickButtonListItem;
            }

            --position;
        }

        return null;
    }

    /**
     * Uses GONE; a later setHeaderText for a new position or a setHeaderOffset call may make it
     * visible again.
     */
    public void hideHeader() {
        mRelativeLayoutHeaderRoot1.setVisibility(View.GONE);
    }

    /**
     * Clears the cached index so the header is redrawn for position even if that position was
     * already shown, then updates the offset.
     */
    public void notifyDataSetChanged(int position) {
        // Mark current header reference as null, to trigger a update in setHeaderText().
        mHeaderCurrentIdx = -1;

        // Set text.
        setHeaderText(position);

        // Set offsets.
        setHeaderOffset(position);
    }
}
