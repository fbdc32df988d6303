// Stand-in for the maker's riscorecyclerview library (not published): view holder factory.
package riscorecyclerview.base;

import android.view.View;

/**
 * Makes the view holder for a row view that the adapter has inflated from its layout.
 */
public interface IViewHolderFactory<T, VH extends RecyclerViewHolderBase<?>> {

    VH create(View view);
}
