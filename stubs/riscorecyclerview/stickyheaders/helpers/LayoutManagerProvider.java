// Stand-in for the maker's riscorecyclerview library (not published): layout manager for sticky lists.
package riscorecyclerview.stickyheaders.helpers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class LayoutManagerProvider {

    private LayoutManagerProvider() {
    }

    /**
     * A vertical list, which is what the headers decoration draws over.
     */
    public static LinearLayoutManager getLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }
}
