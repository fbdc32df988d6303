/*
 * Tracks touch pointers across a gesture and turns two-finger moves into zoom-in or zoom-out steps
 * for a listener. onEvent must receive every event of a gesture in order: down and up events
 * update mPtrCount and the stored start points, and move events read them. A move counts as
 * controlling when it is a pinch or when both pointers have passed the touch slop. For such a
 * move, the current scaled spacing from distance is compared with prevDistance to pick zoomIn or
 * zoomOut. Every event is then forwarded to listener.onEvent.
 */
package com.fendavel.irisco.views.digitalzoom;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fendavel.irisco.utils.ConstantsRisco;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RiscoZoomGesture
{
    private static final  String TAG = "RiscoZoomGesture";
    private static final int IGNORE_ZOOM_OPERATION = 0;
    private static final int ZOOM_IN_OPERATION = 1;
    private static final int ZOOM_OUT_OPERATION = 2;
    private static final int ZOOM_PAUSED = 3;
    private static final int ZOOM_UNDEFINED_DETECTOR = -1;
    private static final float UNKNOW_DISTANCE = -1f;
    private float scaleFactor = 1;
    private RiscoZoomGestureListener listener;
    private float x = -1f;
    private float y = -1f;
    private int olsRes = ZOOM_UNDEFINED_DETECTOR;
    private int checkCount = 0;
    private int sameDistanceCount = 0;
    private int  lasZoomInResult = 0;
    private int changeDirectionCount = 0;
    private float mPrimStartTouchEventX = -1f;
    private float mPrimStartTouchEventY = -1f;
    private float mSecStartTouchEventX = -1f;
    private float mSecStartTouchEventY = -1f;
    /**
     * Scaled spacing of the two pointers when the second one went down; isPinchGesture measures
     * span change against it.
     */
    private float mPrimSecStartTouchDistance = 0;
    private float mCurrentScaleFactor = 1;
    private int distance = 0;
    private AtomicBoolean isZooming = new AtomicBoolean(false);
    private AtomicBoolean distanceDetected = new AtomicBoolean(false);
    private AtomicInteger zoomState = new AtomicInteger(ZOOM_UNDEFINED_DETECTOR);
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PointF startPoint = new PointF();
    /**
     * Pointers currently down as counted by onEvent: it goes up on each down, down on each up, and
     * is reset to zero on cancel.
     */
    private int mPtrCount = 0;
    /**
     * Touch slop in pixels from ViewConfiguration; moves at or below it are treated as jitter.
     */
    private int mViewScaledTouchSlop = 0;
    /**
     * Scaled spacing at second-pointer down or at the last controlling move; the next move's
     * spacing is compared with it.
     */
    private float prevDistance = 0;

    public RiscoZoomGesture(RiscoZoomGestureListener listener)
    {
        mViewScaledTouchSlop = ViewConfiguration.get(ConstantsRisco.getActivity()).getScaledTouchSlop();
        this.listener = listener;
    }

    /**
     * True only for down, move and pointer-down; up, cancel and other actions give false.
     */
    public static boolean isZoomAction(int action)
    {
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_POINTER_DOWN;
    }

    /**
     * The factor multiplies coordinate differences in distance, so spacings measured before and
     * after a change are on different scales.
     */
    public void updateScaleFactor(float scaleFactor)
    {
        this.mCurrentScaleFactor = scaleFactor;
    }

    /**
     * True when the pointer has moved more than the slop on either axis from its start, e.g. slop
     * 8 with deltas 5 and 9 gives true; if reading the pointer index throws, it returns false.
     */
    private boolean isScrollGesture(MotionEvent ev, int pointerIndex, float startTouchEventX, float startTouchEventY)
    {
        try
        {
            float deltaX = Math.abs(ev.getX(pointerIndex) - startTouchEventX);
            float deltaY = Math.abs(ev.getY(pointerIndex) - startTouchEventY);
            return (deltaX > mViewScaledTouchSlop || deltaY > mViewScaledTouchSlop);
        }catch (Exception e)
        {
            return false;
        }
    }

    private boolean isPinchGesture(MotionEvent ev)
    {
        float primTouchEventX = UNKNOW_DISTANCE;
        float primTouchEventY = UNKNOW_DISTANCE;
        float secTouchEventX = UNKNOW_DISTANCE;
        float secTouchEventY = UNKNOW_DISTANCE;
        boolean isPinch = false;

        // Only exactly two pointers can be a pinch; with three pointers this returns false.
        if (ev.getPointerCount() == 2)
        {
            primTouchEventX = ev.getX(0);
            primTouchEventY = ev.getY(0);
            secTouchEventX = ev.getX(1);
            secTouchEventY =  ev.getY(1);

            float currentDistance = distance(ev, 0, 1);

            // Deltas are start minus current, so a product of zero or less means the pointers
            // moved oppositely or one stayed still on that axis, e.g. -10 * 12 = -120.
            float primDeltaX = mPrimStartTouchEventX - primTouchEventX;
            float primDeltaY = mPrimStartTouchEventY - primTouchEventY;
            float secDeltaX = mSecStartTouchEventX - secTouchEventX;
            float secDeltaY = mSecStartTouchEventY - secTouchEventY;

            // Example: start spacing 200, current 215, slop 8 gives a span change of 15, which is
            // above the slop.
            float diffSpan = Math.abs(currentDistance -  mPrimSecStartTouchDistance);

            // Pointers moved apart or together by more than the touch slop, in opposite directions
            if (diffSpan > mViewScaledTouchSlop &&  primDeltaY * secDeltaY <= 0 && primDeltaX * secDeltaX <= 0)
            {
                isPinch = true;
            }
        }

        return isPinch;
    }

    public boolean onEvent(MotionEvent event)
    {
        boolean isScroll = false;
        boolean isSecondPointerScroll = false;
        boolean isPinchGesture = false;
        boolean isController = false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The first pointer's start is read from index 0 only when the count reaches one.
                mPtrCount++;
                if (mPtrCount == 1)
                {
                    mPrimStartTouchEventX = event.getX(0);
                    mPrimStartTouchEventY = event.getY(0);
                }

                // The second start point is captured only at a count of exactly two, so a third
                // pointer does not replace it.
                if (mPtrCount == 2)
                {
                    float prevEventX = mSecStartTouchEventX;
                    float prevEventY = mSecStartTouchEventY;
                    try
                    {
                        mSecStartTouchEventX = event.getX(1);
                        mSecStartTouchEventY = event.getY(1);
                        mPrimSecStartTouchDistance = distance(event, 0, 1);
                        prevDistance = distance(event, 0, 1);
                    } catch (Exception e)
                    {
                        // If reading index 1 throws, the previous second-pointer start is restored
                        // and the listener is asked to realign.
                        mSecStartTouchEventX = prevEventX;
                        mSecStartTouchEventY = prevEventY;
                        e.printStackTrace();
                        listener.aligmentOnScale();
                    }
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                // The second pointer is checked only when more than one pointer is counted as
                // down.
                isScroll = isScrollGesture(event, 0, mPrimStartTouchEventX, mPrimStartTouchEventY);
                if (mPtrCount > 1)
                {
                    isSecondPointerScroll = isScrollGesture(event, 1, mSecStartTouchEventX, mSecStartTouchEventY);
                }

                if (mPtrCount > 1)
                {
                    isPinchGesture = isPinchGesture(event);
                }

                // A two-finger drag whose spacing changes by less than the slop still counts as
                // controlling when both pointers passed the slop.
                isController = isPinchGesture || (isScroll && isSecondPointerScroll);

                if (isController)
                {
                    // Example: prevDistance 200 with current 210 gives zoomIn, 190 gives zoomOut,
                    // and 200 gives nothing; storing the current value makes each move report one
                    // step relative to the previous move.
                    float distance = distance(event,0,1);
                    if (prevDistance < distance)
                    {
                        listener.zoomIn();
                    }
                    else if(prevDistance > distance)
                    {
                        listener.zoomOut();
                    }
                    prevDistance = distance;
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                // Realignment is requested when the count leaves two, before it is decremented.
                if (mPtrCount == 2)
                {
                    listener.aligmentOnScale();
                }
                mPtrCount--;
                // Start points return to -1 once their pointer is no longer counted as down.
                if (mPtrCount < 2)
                {
                    mSecStartTouchEventX = -1f;
                    mSecStartTouchEventY = -1f;
                }

                if (mPtrCount < 1)
                {
                    mPrimStartTouchEventX = -1f;
                    mPrimStartTouchEventY = -1f;
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            {
                // The gesture is over, so every pointer and start point is cleared.
                mPtrCount = 0;
                mSecStartTouchEventX = -1f;
                mSecStartTouchEventY = -1f;
                mPrimStartTouchEventX = -1f;
                mPrimStartTouchEventY = -1f;
            }
            break;

            default:
            {
            }
            break;
        }

        // The event is forwarded after the internal state has been updated.
        if (listener != null)
        {
            listener.onEvent(event);
        }

        // Always false, so the event is not reported as consumed.
        return false;
    }

    /**
     * Euclidean spacing of two pointers scaled by mCurrentScaleFactor, e.g. (0,0) and (30,40) give
     * 50 at factor 1 and 100 at factor 2; with fewer than two pointers it returns 0, and on an
     * exception it asks the listener to realign and returns 0.
     */
    public float distance(MotionEvent event, int first, int second)
    {
        try
        {
            if (event.getPointerCount() >= 2)
            {
                final float x = (event.getX(first) - event.getX(second)) * mCurrentScaleFactor;
                final float y = (event.getY(first) - event.getY(second)) * mCurrentScaleFactor;

                return (float) Math.sqrt((x * x + y * y));
            } else
            {
                return 0;
            }
        } catch (Exception e)
        {
          if (listener != null)
          {
              listener.aligmentOnScale();
          }
        }

        return 0;
    }

    /**
     * Readable label for a touch action; actions not listed give an empty string.
     */
    public static String actionToString(int action)
    {
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
        }
        return "";
    }

    /**
     * Label for the operation codes declared above; other values give an empty string.
     */
    public static String operationToString(int operationStatus)
    {
        switch (operationStatus)
        {
            case IGNORE_ZOOM_OPERATION:
                return "IGNORE_ZOOM_OPERATION";
            case ZOOM_IN_OPERATION:
                return "ZOOM_IN_OPERATION";
            case ZOOM_OUT_OPERATION:
                return "ZOOM_OUT_OPERATION";
            case ZOOM_PAUSED:
                return "ZOOM_PAUSED";
        }

        return "";
    }

    /**
     * Callbacks: raw events are forwarded, zoom steps are reported per controlling move, and
     * aligmentOnScale is called when two-finger tracking ends or a pointer read fails.
     */
    public interface RiscoZoomGestureListener
    {
        void onEvent(MotionEvent event);
        void zoomIn();
        void zoomOut();
        void aligmentOnScale();
    }
}
