/*
 * Lets the user zoom and pan a SurfaceView showing video by changing the view's own scale and
 * position. Touch events come in through onTouchEvent, or through its two split variants. They go
 * to a GestureDetector, which resets the zoom on a double tap, and to a RiscoZoomGesture built
 * with this object as its listener (zoomIn, zoomOut, onEvent, aligmentOnScale). Both detectors are
 * created on a HandlerThread once its looper is ready, and release ends that thread. setViewScale
 * rejects scales above 8 or below 0.4, dragging stops when it would bring a view edge onto the
 * screen, and a listener hears when the view becomes scaled or is reset.
 */
package com.fendavel.irisco.views.digitalzoom;

import android.animation.Animator;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.fendavel.irisco.utils.ConstantsRisco;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RiscoDigitalZoom extends GestureDetector.SimpleOnGestureListener implements RiscoZoomGesture.RiscoZoomGestureListener
{
    public static final String                  TAG_ZOOM                        = "ZOOM";
    /**
     * ZOOM_IN/OUT/PAUSE are operation codes and ZOOM_UNDEFINED/STARTED/END are status codes, two
     * separate sets, so their shared values 0 to 2 do not clash; zoomOperation starts at -1,
     * outside the first set.
     */
    public static final int                     ZOOM_IN                         = 0x0;
    public static final int                     ZOOM_OUT                        = 0x1;
    public static final int                     ZOOM_PAUSE                      = 0x2;
    public static final int                     ZOOM_UNDEFINED                  = 0x0;
    public static final int                     ZOOM_STARTED                    = 0x1;
    public static final int                     ZOOM_END                        = 0x2;
    private HandlerThread                       operationThread                 = null;
    private Handler                             mainHandler                     = new Handler(Looper.getMainLooper());
    private Handler                             operationHandler;
    private AtomicInteger                       zoomOperation                   = new AtomicInteger(-1);
    private AtomicInteger                       zoomStatus                      = new AtomicInteger(ZOOM_UNDEFINED);
    private SurfaceView                         videoView;
    /**
     * Filled three times in the constructor; the last call, getLocationInWindow, decides the
     * values kept.
     */
    private int                                 [] original_xy                  = new int[2];
    private int                                 [] screenPosition               = new int[2];
    private int                                 [] screenPositionScale          = new int[2];
    /**
     * Last x/y applied to the view during a drag; alignmentOnMove compares it with the proposed
     * position to tell which way the drag is going.
     */
    private float                               [] lastPosition                 = new float[2];
    private float                               [] lastPosition_scale           = new float[2];
    /**
     * dX and dY are the offset from the finger's raw screen point to the view's x/y, taken on
     * ACTION_DOWN so the view follows the finger without jumping.
     */
    private float                               dX,dY,dX_scale,dY_scale;
    private float                               rawX                            = 0;
    private float                               rawY                            = 0;
    private RectF                               visibleRect                     = new RectF();
    private AtomicBoolean                       movementInProcess               = new AtomicBoolean(false);
    private GestureDetector                     gestureDetector;
    private RiscoZoomGesture                    zoomGesture;
    private int                                 []lastValidPosition             = new int[4];
    /**
     * Scale factors last seen with no view edge inside the screen, written by storeValidFactor
     * after each scale animation ends or is cancelled.
     */
    private float                               lastValidScaleFactorX           = 1;
    private float                               lastValidScaleFactorY           = 1;
    private RiscoDigitalZoomListener            scaleListener                   = null;

    //The flag holds last notified factor
    private AtomicBoolean lastNotifiedFactor = new AtomicBoolean(false);

    /**
     * Empty AnimatorListener adapter, so the anonymous listener in setViewScale overrides only end
     * and cancel.
     */
    private class ScaleAnimatorListener implements Animator.AnimatorListener
    {

        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
    }

    public interface RiscoDigitalZoomListener
    {
        /**
         * Receives true on the first non-cancel scale after a reset and false on reset or cancel.
         */
        void                                    onViewScaled(boolean scaled);
    }

    public RiscoDigitalZoom(SurfaceView videoView)
    {
        this.videoView = videoView;
        videoView.getLocationInSurface(original_xy);
        Log.d(TAG_ZOOM, "LocationInSurface = " + original_xy[ 0 ] + "x" + original_xy[ 1 ]);
        videoView.getLocationOnScreen(original_xy);
        Log.d(TAG_ZOOM, "LocationOnScreen = " + original_xy[ 0 ] + "x" + original_xy[ 1 ]);
        videoView.getLocationInWindow(original_xy);
        Log.d(TAG_ZOOM, "LocationInWindow = " + original_xy[ 0 ] + "x" + original_xy[ 1 ]);
        Log.d(TAG_ZOOM,"Width = " + videoView.getWidth() + ", Height = " + videoView.getHeight());

        // Left/top come from the window position and right/bottom from the view's width and
        // height; both sizes are 0 if the view has not been laid out yet.
        visibleRect.set(original_xy[ 0 ], original_xy[ 1 ], videoView.getWidth(), videoView.getHeight());
        WeakReference<RiscoDigitalZoom> weakSelf = new WeakReference<>(this);

        operationThread = new HandlerThread("camera.queue.RiscoVideoDigitalZoomManager"){
            @Override
            protected void onLooperPrepared()
            {
                super.onLooperPrepared();
                final RiscoDigitalZoom _this = weakSelf.get();
                _this.zoomGesture            = new RiscoZoomGesture(RiscoDigitalZoom.this);
                // GestureDetector's constructor needs a Looper on the calling thread, which this
                // HandlerThread has once onLooperPrepared runs; both detectors are assigned here
                // on the outer instance, so until then they are null.
                _this.gestureDetector        = new GestureDetector(ConstantsRisco.getActivity(), RiscoDigitalZoom.this);
            }
        };
        operationThread.start();
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        // A double tap anywhere brings back scale 1 and position 0,0.
        resetZoom();
        return true;
    }

    /**
     * Ends the thread that the gesture detectors run on, once the helper is replaced or its view
     * is gone.
     */
    public void release()
    {
        operationThread.quitSafely();
    }

    public void resetZoom()
    {
        // With cancel true, a listener that was last told true is told false first; scale 1 is
        // inside the accepted range, so it always applies.
        setViewScale(1f, 1f, true);

        // Moving x and y to 0 puts the view's left/top back at its parent's origin, with a zero
        // duration so there is no animated travel.
        videoView.animate()
                 .x(0)
                 .y(0)
                 .setDuration(0)
                 .start();

        Log.d(TAG_ZOOM,"Reset");
        // The flag and listener are updated again here whatever setViewScale did, so the listener
        // always ends up hearing false, possibly after a first false from setViewScale.
        lastNotifiedFactor.set(false);
        if(scaleListener != null)
        {
            scaleListener.onViewScaled(false);
        }
    }

    @Override
    public void onEvent(MotionEvent event)
    {
        // Panning only applies while scaleX is above 1 and exactly one pointer is down; all other
        // events are ignored here.
        if(videoView.getScaleX() > 1 && event.getPointerCount() == 1)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Example: view at x = -200 and finger at raw x 300 give dX = -500, so moving
                    // the finger to 350 later places the view at -150.
                    dX                = videoView.getX() - event.getRawX();
                    dY                = videoView.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!alignmentOnMove(event))
                    {
                        // lastPosition is written only when the move is allowed, so the next
                        // direction test compares against the last position actually applied.
                        videoView.setX(lastPosition[0] = event.getRawX() + dX);
                        videoView.setY(lastPosition[1] = event.getRawY() + dY);
                        videoView.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void zoomIn()
    {
        // Each step adds 0.3 to the current scaleX for both axes; from 7.9 the target 8.2 is above
        // 8, so setViewScale ignores it.
        setViewScale(videoView.getScaleX() + 0.3f, videoView.getScaleX() + 0.3f, false);
        videoView.invalidate();
    }

    @Override
    public void zoomOut()
    {
        // From 0.6 the target 0.3 is under 0.4 and is ignored; values between 0.4 and 1 are
        // accepted.
        setViewScale(videoView.getScaleX() - 0.3f, videoView.getScaleX() - 0.3f, false);
        videoView.invalidate();
    }

    public void onTouchEvent(MotionEvent event)
    {
        // Both detectors stay null until the operation thread's looper is ready, so events that
        // arrive earlier are dropped.
        if(gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }
        if(zoomGesture != null)
        {
            zoomGesture.onEvent(event);
        }
    }
    /**
     * The two split entry points feed only one of the detectors each, for callers that route
     * events separately.
     */
    public void onTouchEventForZoom(MotionEvent event)
    {
        if(zoomGesture != null)
        {
            zoomGesture.onEvent(event);
        }
    }
    public void onTouchEventForGesture(MotionEvent event)
    {
        if(gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }
    }

    private boolean alignmentOnMove(MotionEvent event)
    {
        screenPosition[0] = 0;
        screenPosition[1] = 0;
        videoView.getLocationOnScreen(screenPosition);
        // Scaled sizes; their excess over the unscaled width or height is how far the view may
        // travel before its far edge reaches the screen.
        float scaleY = videoView.getHeight() * videoView.getScaleY();
        float scaleX = videoView.getWidth() * videoView.getScaleX();
        boolean left = false;
        boolean top = false;
        boolean right = false;
        boolean bottom = false;

        // Left case: the move is blocked when the on-screen left edge would end at or right of 0
        // while moving right; example: edge at -20 and a move of +30 gives 10, so it is blocked.
        if((screenPosition[0] + (event.getRawX() + dX - videoView.getX()) >= 0 && lastPosition[0] < event.getRawX() + dX))
        {
            left = true;
        }
        if((screenPosition[1] + (event.getRawY() + dY - videoView.getY()) >= 0 && lastPosition[1] < event.getRawY() + dY))
        {
            top = true;
        }
        // Right case: width 1000 at scale 2 gives an excess of 1000; an edge at -990 plus a
        // leftward move of 20 gives 1010, which is at least 1000, so it is blocked.
        if((Math.abs(screenPosition[0]) - (event.getRawX() + dX - videoView.getX())) >= scaleX - videoView.getWidth() &&
                lastPosition[0] > event.getRawX() + dX)
        {
            right = true;
        }
        if((Math.abs(screenPosition[1]) - (event.getRawY() + dY - videoView.getY())) >= scaleY - videoView.getHeight() &&
                lastPosition[1] > event.getRawY() + dY)
        {
            bottom = true;
        }
        // A hit on any one side blocks the whole move, on both axes.
        if(left || top || right || bottom)
        {
            return true;
        }
        return false;
    }

    @Override
    public void aligmentOnScale()
    {
        screenPosition[0] = 0;
        screenPosition[1] = 0;
        videoView.getLocationOnScreen(screenPosition);
        float yfactor = videoView.getHeight() * videoView.getScaleY();
        float xfactor = videoView.getWidth() * videoView.getScaleX();
        int count = 0;
        boolean left = false;
        boolean top = false;
        boolean right = false;
        boolean bottom = false;

        // Same edge tests as alignmentOnMove but with no move applied; at scale 1 the excess is 0,
        // so the right test holds for any position and a reset follows.
        if(screenPosition[0] >= 0)
        {
            left = true;
            ++count;
        }
        if(screenPosition[1] >= 0)
        {
            top = true;
            ++count;
        }
        if(Math.abs(screenPosition[0]) >= xfactor - videoView.getWidth())
        {
            right = true;
            ++count;
        }
        if(Math.abs(screenPosition[1]) >= yfactor - videoView.getHeight())
        {
            bottom = true;
            ++count;
        }
        // count is only compared with 0; the separate flags exist for the log line.
        if(count != 0)
        {
            Log.d(TAG_ZOOM,"Left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
            resetZoom();
        }
    }

    public boolean isViewScaled()
    {
        boolean result = false;
        // Only scaleX is checked, since setViewScale is always called here with the same value for
        // both axes.
        if((videoView != null) && (videoView.getScaleX() > 1))
        {
            result = true;
        }
        return result;
    }

    public void addScaleStateListener(RiscoDigitalZoomListener state)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        scaleListener = state;
    }

    public void storeValidFactor()
    {
        screenPosition[0] = 0;
        screenPosition[1] = 0;
        videoView.getLocationOnScreen(screenPosition);

        float yfactor = videoView.getHeight() * videoView.getScaleY();
        float xfactor = videoView.getWidth()* videoView.getScaleX();

        boolean left = false;
        boolean top = false;
        boolean right = false;
        boolean bottom = false;

        // The same four edge tests as aligmentOnScale; the factors are recorded only when none of
        // them holds.
        if(screenPosition[0] >= 0)
        {
            left = true;
        }
        if(screenPosition[1] >= 0)
        {
            top = true;
        }
        if(Math.abs(screenPosition[0]) >= xfactor - videoView.getWidth())
        {
            right = true;
        }
        if(Math.abs(screenPosition[1]) >= yfactor - videoView.getHeight())
        {
            bottom = true;
        }

        if(left || top || right || bottom)
        {
            return;
        }

        lastValidScaleFactorX = videoView.getScaleX();
        lastValidScaleFactorY = videoView.getScaleY();
    }

    public void setViewScale(float scaleX, float scaleY, boolean cancel)
    {
        if(videoView != null)
        {
            // This runs before the range check, so a cancel clears the flag and notifies the
            // listener even when the new scale is then rejected.
            if(cancel && lastNotifiedFactor.get())
            {
                lastNotifiedFactor.set(false);
                if(scaleListener != null)
                {
                    scaleListener.onViewScaled(false);
                }
            }
            // Scales above 8 or below 0.4 return here with nothing changed; scaleY is not checked.
            if(scaleX > 1f && scaleX > 8f)
            {
                return;
            }
            else if(scaleX < 1f && scaleX < 0.4f)
            {
                return;
            }
            // RiscoZoomGesture receives the target factor before the view is animated.
            zoomGesture.updateScaleFactor(scaleX);
            // The weak reference lets the animator callbacks skip storeValidFactor once this
            // object has been collected.
            WeakReference<RiscoDigitalZoom> weakSelf = new WeakReference<>(this);
            videoView.animate()
                     .scaleX(scaleX)
                     .scaleY(scaleY)
                     .setListener(new ScaleAnimatorListener() {

                         @Override
                         public void onAnimationEnd(Animator animation)
                         {
                             super.onAnimationEnd(animation);
                             final RiscoDigitalZoom _this = weakSelf.get();
                             if(_this == null)
                             {
                                 return;
                             }
                             // Whether the scale lands or is cancelled, storeValidFactor records
                             // it if no edge is inside the screen.
                             _this.storeValidFactor();
                         }

                         @Override
                         public void onAnimationCancel(Animator animation)
                         {
                             super.onAnimationCancel(animation);
                             final RiscoDigitalZoom _this = weakSelf.get();
                             if(_this == null)
                             {
                                 return;
                             }
                             _this.storeValidFactor();
                         }
                     })
                    .setDuration(0)
                    .start();

            // The listener hears true only on the first non-cancel scale since the last reset,
            // because the flag stays true until a cancel or a reset clears it.
            if(!cancel && !lastNotifiedFactor.get())
            {
                lastNotifiedFactor.set(true);
                if(scaleListener != null)
                {
                    scaleListener.onViewScaled(true);
                }
            }
        }
    }
}
