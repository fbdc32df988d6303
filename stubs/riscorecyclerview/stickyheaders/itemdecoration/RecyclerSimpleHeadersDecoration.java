// Stand-in for the maker's riscorecyclerview library (not published): sticky headers drawn over a list.
package riscorecyclerview.stickyheaders.itemdecoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import riscorecyclerview.base.RecyclerViewHolderBase;
import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import riscorecyclerview.stickyheaders.adapters.StickyHeadersDataProviderBase;

/**
 * Groups the rows of a RecyclerViewEndlessStickyHeadersAdapter under their headers: space is
 * left above the first row of each group and its header is drawn there, and the header of the
 * group at the top of the list stays pinned until the next group's header pushes it up.
 */
public class RecyclerSimpleHeadersDecoration<VHHeader extends RecyclerViewHolderBase<?>> extends RecyclerView.ItemDecoration {

    private final RecyclerViewEndlessStickyHeadersAdapter<?, ?, ?, VHHeader> mAdapter;
    private final SparseArray<VHHeader> mHeaders = new SparseArray<>();
    private boolean mNoHeaderIfOneItem;

    public RecyclerSimpleHeadersDecoration(RecyclerViewEndlessStickyHeadersAdapter<?, ?, ?, VHHeader> adapter) {
        mAdapter = adapter;
    }

    /**
     * With true, a list that holds a single row shows no header.
     */
    public void setNoHeaderIfOneItem(boolean noHeaderIfOneItem) {
        mNoHeaderIfOneItem = noHeaderIfOneItem;
    }

    /**
     * Drops the header views made so far, so that they are made and bound again from the data.
     */
    public void invalidateHeaders() {
        mHeaders.clear();
    }

    private boolean showsHeaders() {
        return !(mNoHeaderIfOneItem && mAdapter.getItemCount() <= 1);
    }

    private boolean isFirstOfGroup(int position) {
        int headerId = mAdapter.getHeaderId(position);
        return headerId != StickyHeadersDataProviderBase.NO_HEADER_ID
                && (position == 0 || mAdapter.getHeaderId(position - 1) != headerId);
    }

    private View getHeaderView(RecyclerView parent, int headerId) {
        VHHeader holder = mHeaders.get(headerId);
        if (holder == null) {
            holder = mAdapter.createHeaderViewHolder(parent);
            mAdapter.bindHeaderViewHolder(holder, headerId);
            mHeaders.put(headerId, holder);
        }
        View header = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || !showsHeaders() || !isFirstOfGroup(position)) {
            return;
        }
        outRect.top = getHeaderView(parent, mAdapter.getHeaderId(position)).getMeasuredHeight();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!showsHeaders() || parent.getChildCount() == 0) {
            return;
        }
        int left = parent.getPaddingLeft();
        int pinnedHeaderId = StickyHeadersDataProviderBase.NO_HEADER_ID;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            int headerId = mAdapter.getHeaderId(position);
            if (headerId == StickyHeadersDataProviderBase.NO_HEADER_ID) {
                continue;
            }
            View header = getHeaderView(parent, headerId);
            int height = header.getMeasuredHeight();
            int top;
            if (pinnedHeaderId == StickyHeadersDataProviderBase.NO_HEADER_ID) {
                // The top row's group: its header sticks to the top of the list, and the first row
                // of the next group pushes it up.
                pinnedHeaderId = headerId;
                top = Math.max(parent.getPaddingTop(), child.getTop() - height);
                for (int j = i + 1; j < parent.getChildCount(); j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && isFirstOfGroup(nextPosition)
                            && mAdapter.getHeaderId(nextPosition) != headerId) {
                        top = Math.min(top, next.getTop() - height - height);
                        break;
                    }
                }
            } else if (isFirstOfGroup(position)) {
                top = child.getTop() - height;
            } else {
                continue;
            }
            canvas.save();
            canvas.translate(left, top);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
