// Stand-in for libVLC for Android (org.videolan.libvlc): a renderer with native code that cannot load on a JVM.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Plays one media into its view. The stand-in renderer decodes nothing: playing opens the media
 * and puts out a blank VIDEO_WIDTH x VIDEO_HEIGHT picture, with the events of a stream that
 * starts (Opening, then Vout and the media's Playing state), on the main thread as libVLC does.
 */
public class MediaPlayer {

    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int Vout = 0x112;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Media mMedia;
    private final VideoOutput mVideoOutput = new VideoOutput();
    private EventListener mEventListener;
    private volatile boolean mIsPlaying;
    private boolean mHasVideoOutput;
    private float mScale;
    private String mAspectRatio;

    public MediaPlayer(Media media) {
        mMedia = media;
        if (media != null) {
            media.retain();
        }
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    private void post(final int eventType, final int mediaState) {
        mMainHandler.post(() -> {
            if (mediaState >= 0 && mMedia != null) {
                mMedia.setState(mediaState);
            }
            EventListener listener = mEventListener;
            if (eventType >= 0 && listener != null) {
                listener.onEvent(new Event(eventType));
            }
        });
    }

    public boolean hasMedia() {
        return mMedia != null && !mMedia.isReleased();
    }

    public Media getMedia() {
        return mMedia;
    }

    public IVLCVout getVLCVout() {
        return mVideoOutput;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public synchronized void play() {
        if (!hasMedia()) {
            post(-1, Media.State.Error);
            return;
        }
        if (mIsPlaying) {
            return;
        }
        mIsPlaying = true;
        if (!mHasVideoOutput) {
            post(Event.Opening, Media.State.Opening);
            mHasVideoOutput = true;
            post(Event.Vout, -1);
        }
        post(Event.Playing, Media.State.Playing);
    }

    public synchronized void pause() {
        if (mIsPlaying) {
            mIsPlaying = false;
            post(Event.Paused, Media.State.Paused);
        }
    }

    public synchronized void stop() {
        mIsPlaying = false;
        mHasVideoOutput = false;
        post(Event.Stopped, Media.State.Stopped);
    }

    /** Stops, sends no more events and lets go of the media. */
    public synchronized void release() {
        stop();
        mEventListener = null;
        if (mMedia != null) {
            mMedia.release();
        }
    }

    /**
     * This stub reports 1280x720 from play until stop whatever the stream, while libVLC gives the
     * size of the stream's own video track.
     */
    public Media.VideoTrack getCurrentVideoTrack() {
        return mHasVideoOutput ? new Media.VideoTrack(VIDEO_WIDTH, VIDEO_HEIGHT) : null;
    }

    /**
     * The scale is only stored in this stub and changes nothing on screen, unlike libVLC, which
     * scales the video by it.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * The ratio is only stored in this stub, unlike libVLC, which displays the video at this
     * aspect ratio.
     */
    public void setAspectRatio(String aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    private static class VideoOutput implements IVLCVout {

        private SurfaceView mVideoView;
        private int mWidth;
        private int mHeight;
        private boolean mAttached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void attachViews() {
            // Only a flag in this stub: nothing is drawn into the view, unlike libVLC, which
            // renders the video into the attached surface.
            mAttached = mVideoView != null;
        }

        @Override
        public void detachViews() {
            mAttached = false;
        }
    }
}
