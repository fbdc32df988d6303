// Stand-in for libVLC for Android (org.videolan.libvlc): a renderer with native code that cannot load on a JVM.
package org.videolan.libvlc;

import android.net.Uri;

/**
 * A stream to play, by its location. It is counted: the player that plays it holds it too, and
 * it is released when the last holder releases it.
 */
public class Media {

    public interface State {
        int NothingSpecial = 0;
        int Opening = 1;
        int Playing = 3;
        int Paused = 4;
        int Stopped = 5;
        int Ended = 6;
        int Error = 7;
    }

    public static class Event {
        public static final int StateChanged = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** The picture size of a video track. */
    public static class VideoTrack {
        public final int width;
        public final int height;

        VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private EventListener mEventListener;
    private int mState = State.NothingSpecial;
    private int mReferences = 1;
    private boolean mHWDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public synchronized int getState() {
        return mState;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
    }

    synchronized void retain() {
        if (mReferences > 0) {
            mReferences++;
        }
    }

    public synchronized void release() {
        if (mReferences > 0) {
            mReferences--;
        }
    }

    public synchronized boolean isReleased() {
        return mReferences == 0;
    }

    /** The player changes the state; the listener hears of it (on the player's event thread). */
    void setState(int state) {
        synchronized (this) {
            if (mState == state) {
                return;
            }
            mState = state;
        }
        EventListener listener = mEventListener;
        if (listener != null) {
            listener.onEvent(new Event(Event.StateChanged));
        }
    }
}
