/*
 * Keeps the span as two pixel positions that change in only two ways: centre(), run when the
 * scale, the span length or the view's size changes, and the touch handler. Each drag step is
 * clamped to the view, redrawn and reported through Callback.onSpanChanged. The from and to dates
 * are stored beside the positions, and nothing here converts between them.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

/**
 * The span to download, drawn over the playback time line. It starts centred, spanMinutes wide;
 * the user drags its edges to widen or narrow it, or its middle to move it. Start and end are x
 * positions in pixels, in the time line's coordinates. A span typed in by hand is kept as dates.
 */
public class RiscoDownloadWindow extends View
{
    public interface Callback
    {
        void onSpanChanged(int startPosition, int endPosition);
    }

    /**
     * What the current gesture drags, chosen on ACTION_DOWN and cleared by any action other than a
     * move.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_MOVE = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays 0 until set, so a centre() before that gives a window of width 0.
     */
    private float pixelsPerMinute;
    private float spanMinutes = 2;
    /**
     * -1 only until the first centre(), which onSizeChanged runs at the latest.
     */
    private int start = -1;
    private int end = -1;
    private int drag = DRAG_NONE;
    private float lastTouchX;
    private Date fromDate;
    private Date toDate;
    private Callback callback;

    public RiscoDownloadWindow(Context context)
    {
        super(context);
    }

    public RiscoDownloadWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RiscoDownloadWindow(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    /**
     * The time line's scale. The window is centred again, spanMinutes wide at that scale.
     */
    public void setPixelsPerMinute(float pixelsPerMinute)
    {
        this.pixelsPerMinute = pixelsPerMinute;
        centre();
    }

    public void setSpanMinutes(float spanMinutes)
    {
        this.spanMinutes = spanMinutes;
        centre();
    }

    private void centre()
    {
        // For example, 2 minutes at 10 pixels per minute in a 300-pixel view gives width 20, start
        // 140 and end 160. Before layout getWidth is 0, so start is negative until onSizeChanged
        // centres again.
        int width = (int) (spanMinutes * pixelsPerMinute);
        start = (getWidth() - width) / 2;
        end = start + width;
        invalidate();
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public Date getFromDate()
    {
        return fromDate;
    }

    public void setFromDate(Date fromDate)
    {
        this.fromDate = fromDate;
    }

    public Date getToDate()
    {
        return toDate;
    }

    public void setToDate(Date toDate)
    {
        this.toDate = toDate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centre();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        // The grab zone is 16 dp on either side of an edge.
        float grip = getResources().getDisplayMetrics().density * 16;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start edge is tested first, so when both edges lie within the grab zone, for
                // example on a narrow window, a touch drags the start.
                if (Math.abs(x - start) <= grip) {
                    drag = DRAG_START;
                } else if (Math.abs(x - end) <= grip) {
                    drag = DRAG_END;
                } else if (x > start && x < end) {
                    drag = DRAG_MOVE;
                } else {
                    // Touches outside the window reach the time line below.
                    drag = DRAG_NONE;
                    return false;
                }
                lastTouchX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is truncated to whole pixels, and lastTouchX advances by that same whole
                // amount, so the fraction left over is carried into the next move instead of lost.
                int dx = (int) (x - lastTouchX);
                lastTouchX += dx;
                // The window never shrinks below one minute, or one pixel when a minute is
                // narrower than that.
                int minWidth = (int) Math.max(1, pixelsPerMinute);
                if (drag == DRAG_START) {
                    // Start stays within 0 and end minus minWidth; for example, with end 160 and
                    // minWidth 10, a drag to 155 stops at 150.
                    start = Math.max(0, Math.min(start + dx, end - minWidth));
                } else if (drag == DRAG_END) {
                    end = Math.min(getWidth(), Math.max(end + dx, start + minWidth));
                } else if (drag == DRAG_MOVE) {
                    // dx is clipped so that moving keeps both edges inside the view, and the width
                    // is unchanged.
                    dx = Math.max(-start, Math.min(dx, getWidth() - end));
                    start += dx;
                    end += dx;
                } else {
                    return false;
                }
                invalidate();
                if (callback != null) {
                    callback.onSpanChanged(start, end);
                }
                return true;
            default:
                drag = DRAG_NONE;
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // A translucent fill, then an opaque outline in the same hue drawn on the same rectangle.
        paint.setColor(0x5533B5E5);
        canvas.drawRect(start, 0, end, getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        paint.setColor(0xFF33B5E5);
        canvas.drawRect(start, 0, end, getHeight(), paint);
    }
}
