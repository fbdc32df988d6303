// Stand-in for the maker's riscorecyclerview library (not published): list adapter.
package riscorecyclerview.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import riscorecyclerview.base.IViewHolderFactory;
import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * One row per model: each row is inflated from one layout, wrapped by the factory's view holder
 * and bound through it.
 */
public class RecyclerViewAdapter<T, VH extends RecyclerViewHolderBase<?>> extends RecyclerView.Adapter<VH> {

    private List<T> mData;
    private final int mLayoutId;
    private final IViewHolderFactory<T, VH> mFactory;

    public RecyclerViewAdapter(List<T> data, int layoutId, IViewHolderFactory<T, VH> factory) {
        mData = data != null ? data : new ArrayList<T>();
        mLayoutId = layoutId;
        mFactory = factory;
    }

    public void setData(List<T> data) {
        mData = data != null ? data : new ArrayList<T>();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return mFactory.create(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        ((RecyclerViewHolderBase<T>) holder).bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
