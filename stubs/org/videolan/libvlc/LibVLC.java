// Stand-in for libVLC for Android (org.videolan.libvlc): a renderer with native code that cannot load on a JVM.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine instance; it keeps the options it was made with.
 */
public class LibVLC {

    private final Context mContext;
    private final List<String> mOptions;

    public LibVLC(Context context, List<String> options) {
        mContext = context;
        mOptions = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    public void release() {
        mOptions.clear();
    }
}
