package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.system.RGSystem;

import riscorecyclerview.base.RecyclerViewHolderBase;
import riscorecyclerview.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;

/**
 * The last row of the event history. A tap loads the next page; while the adapter loads it the
 * row shows a progress indicator, and once the server has no more events the row stays empty.
 */
public class LoadMoreItemViewHolder extends RecyclerViewHolderBase<HistoryItemViewModel>
{
    private TextView textLoadMore;
    private ProgressBar progressBar;

    public LoadMoreItemViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void initView(View view)
    {
        textLoadMore = view.findViewById(R.id.load_more_text);
        progressBar = view.findViewById(R.id.load_more_indicator);
    }

    @Override
    public void populateFrom(HistoryItemViewModel model, int position)
    {
        RGSystem system = RGSystem.getInstance();
        boolean hasMore = system == null || system.isHasMoreLogRecordsOnServer();
        boolean loading = (model != null && model.isLoading())
                || (getBindingAdapter() instanceof RecyclerViewEndlessStickyHeadersAdapter
                && ((RecyclerViewEndlessStickyHeadersAdapter<?, ?, ?, ?>) getBindingAdapter()).isLoading());
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        textLoadMore.setVisibility(hasMore && !loading ? View.VISIBLE : View.GONE);
    }
}
