// Stand-in for libVLC for Android (org.videolan.libvlc): a renderer with native code that cannot load on a JVM.
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Where a player draws: a view and the window size.
 */
public interface IVLCVout {

    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
