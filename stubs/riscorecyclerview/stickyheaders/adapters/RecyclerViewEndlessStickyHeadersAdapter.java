// Stand-in for the maker's riscorecyclerview library (not published): adapter of a sticky-header list with load-more.
package riscorecyclerview.stickyheaders.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * One row per item of the data provider, bound through the item factory. The headers are not
 * rows: RecyclerSimpleHeadersDecoration draws them above each group, through the header layout
 * and factory given here. When a load-more layout and factory are given, the last row is the
 * load-more row, made by them and bound with the last item; isLoading tells whether the next
 * page is being fetched.
 */
public class RecyclerViewEndlessStickyHeadersAdapter<TItem, THeader, VHItem extends RecyclerViewHolderBase<?>, VHHeader extends RecyclerViewHolderBase<?>>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    private StickyHeadersDataProviderBase<TItem, THeader> mDataProvider;
    private final int mHeaderLayoutId;
    private final int mItemLayoutId;
    private final IViewHolderFactory<TItem, VHItem> mItemFactory;
    private final IViewHolderFactory<THeader, VHHeader> mHeaderFactory;
    private final int mLoadMoreLayoutId;
    private final IViewHolderFactory<TItem, ? extends RecyclerViewHolderBase<?>> mLoadMoreFactory;
    private boolean mIsLoading;

    public RecyclerViewEndlessStickyHeadersAdapter(StickyHeadersDataProviderBase<TItem, THeader> dataProvider,
                                                   int headerLayoutId, int itemLayoutId,
                                                   IViewHolderFactory<TItem, VHItem> itemFactory,
                                                   IViewHolderFactory<THeader, VHHeader> headerFactory) {
        this(dataProvider, headerLayoutId, itemLayoutId, itemFactory, headerFactory, 0, null);
    }

    public RecyclerViewEndlessStickyHeadersAdapter(StickyHeadersDataProviderBase<TItem, THeader> dataProvider,
                                                   int headerLayoutId, int itemLayoutId,
                                                   IViewHolderFactory<TItem, VHItem> itemFactory,
                                                   IViewHolderFactory<THeader, VHHeader> headerFactory,
                                                   int loadMoreLayoutId,
                                                   IViewHolderFactory<TItem, ? extends RecyclerViewHolderBase<?>> loadMoreFactory) {
        mDataProvider = dataProvider != null ? dataProvider : new StickyHeadersDataProviderBase<TItem, THeader>();
        mHeaderLayoutId = headerLayoutId;
        mItemLayoutId = itemLayoutId;
        mItemFactory = itemFactory;
        mHeaderFactory = headerFactory;
        mLoadMoreLayoutId = loadMoreLayoutId;
        mLoadMoreFactory = loadMoreFactory;
    }

    /**
     * Shows the rows of another (or a rebuilt) provider.
     */
    public void update(StickyHeadersDataProviderBase<TItem, THeader> dataProvider) {
        mDataProvider = dataProvider != null ? dataProvider : new StickyHeadersDataProviderBase<TItem, THeader>();
        notifyDataSetChanged();
    }

    /**
     * The item shown at this position, or null when there is none.
     */
    public TItem getItem(int position) {
        return mDataProvider.getItem(position);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        if (mIsLoading == isLoading) {
            return;
        }
        mIsLoading = isLoading;
        if (hasLoadMoreRow()) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    private boolean hasLoadMoreRow() {
        return mLoadMoreFactory != null && getItemCount() > 0;
    }

    @Override
    public int getItemCount() {
        return mDataProvider.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return hasLoadMoreRow() && position == getItemCount() - 1 ? TYPE_LOAD_MORE : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOAD_MORE) {
            return mLoadMoreFactory.create(inflater.inflate(mLoadMoreLayoutId, parent, false));
        }
        return mItemFactory.create(inflater.inflate(mItemLayoutId, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerViewHolderBase<TItem>) holder).bind(getItem(position), position);
    }

    /**
     * The group of the row at this position, or StickyHeadersDataProviderBase.NO_HEADER_ID.
     */
    public int getHeaderId(int position) {
        return mDataProvider.getHeaderId(position);
    }

    /**
     * A header view holder for the decoration, inflated from the header layout into parent.
     */
    public VHHeader createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutId, parent, false);
        return mHeaderFactory.create(view);
    }

    @SuppressWarnings("unchecked")
    public void bindHeaderViewHolder(VHHeader holder, int headerId) {
        ((RecyclerViewHolderBase<THeader>) holder).bind(mDataProvider.getHeader(headerId), headerId);
    }
}
