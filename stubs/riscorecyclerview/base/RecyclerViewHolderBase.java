// Stand-in for the maker's riscorecyclerview library (not published): view holder base class.
package riscorecyclerview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder that finds its views once, in initView, and then shows one model at a time in
 * populateFrom. The adapters of this package call bind, which runs initView before the first
 * populateFrom (subclass constructors have finished by then).
 */
public abstract class RecyclerViewHolderBase<T> extends RecyclerView.ViewHolder {

    private boolean mIsViewInitialized;

    public RecyclerViewHolderBase(View itemView) {
        super(itemView);
    }

    public abstract void initView(View view);

    public abstract void populateFrom(T model, int position);

    public final void bind(T model, int position) {
        if (!mIsViewInitialized) {
            mIsViewInitialized = true;
            initView(itemView);
        }
        populateFrom(model, position);
    }
}
