// Stand-in for the maker's riscorecyclerview library (not published): data of a list with sticky headers.
package riscorecyclerview.stickyheaders.adapters;

import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The rows of a sticky-header list and the headers they are grouped under. Each item names its
 * group through its public int getHeaderId(); the header of that group is getHeaders().get(id).
 * An item without such a method, or whose id has no header, is shown without one.
 */
public class StickyHeadersDataProviderBase<TItem, THeader> {

    public static final int NO_HEADER_ID = Integer.MIN_VALUE;

    private ArrayList<TItem> mItems = new ArrayList<>();
    private SparseArray<THeader> mHeaders = new SparseArray<>();

    public StickyHeadersDataProviderBase() {
    }

    public ArrayList<TItem> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<TItem> items) {
        mItems = items != null ? items : new ArrayList<TItem>();
    }

    public SparseArray<THeader> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(SparseArray<THeader> headers) {
        mHeaders = headers != null ? headers : new SparseArray<THeader>();
    }

    public boolean isListEmpty() {
        return mItems.isEmpty();
    }

    public int getItemCount() {
        return mItems.size();
    }

    public TItem getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * The group of the item at this position, or NO_HEADER_ID when it has none.
     */
    public int getHeaderId(int position) {
        TItem item = getItem(position);
        if (item == null) {
            return NO_HEADER_ID;
        }
        try {
            Method method = item.getClass().getMethod("getHeaderId");
            Object id = method.invoke(item);
            if (id instanceof Integer && mHeaders.indexOfKey((Integer) id) >= 0) {
                return (Integer) id;
            }
        } catch (ReflectiveOperationException e) {
            // no group
        }
        return NO_HEADER_ID;
    }

    public THeader getHeader(int headerId) {
        return headerId == NO_HEADER_ID ? null : mHeaders.get(headerId);
    }
}
