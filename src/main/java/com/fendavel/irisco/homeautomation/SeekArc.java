/*
 * Draws a circular slider and turns touches into a value from 0 to max. onSizeChanged fits the
 * arc's rectangle to the view, onDraw paints the grey track and the filled part from progress, and
 * onTouchEvent maps each touch point to a value through progressAt. Every change goes through
 * setProgressInternal, which clamps the value, tells the listener only when it really changed, and
 * redraws. A drag reports start, changes with fromUser true, then stop.
 */
package com.fendavel.irisco.homeautomation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular slider: an open arc of ARC_SWEEP degrees with its gap at the bottom, filled from its
 * left end up to the progress (0 to max). Dragging along the arc sets the progress.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /** The arc starts at 150 degrees (clockwise from three o'clock) and sweeps 240 degrees. */
    private static final float ARC_START = 150;
    private static final float ARC_SWEEP = 240;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * At least 1 (see setMax), since progressAt and onDraw divide by it.
     */
    private int max = 100;
    private int progress;
    /**
     * In pixels; 0 until the view has been sized.
     */
    private int arcRadius;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        super(context);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // A max of 0 or less becomes 1. The progress is clamped again and may drop, in which case
        // the listener hears it with fromUser false.
        this.max = Math.max(1, max);
        setProgressInternal(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    public int getArcRadius() {
        return arcRadius;
    }

    private void setProgressInternal(int value, boolean fromUser) {
        int old = progress;
        // Clamped to 0..max; the listener hears only a real change, but the view is redrawn every
        // time.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null && progress != old) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius leaves 8dp on each side, enough for the 6dp round-capped stroke. Example: 300
        // x 200 px at density 2 gives a stroke value of 16, a radius of 100 - 16 = 84, and a
        // square from (66, 16) to (234, 184).
        float stroke = getResources().getDisplayMetrics().density * 8;
        arcRadius = (int) (Math.min(w, h) / 2f - stroke);
        arcRect.set(w / 2f - arcRadius, h / 2f - arcRadius, w / 2f + arcRadius, h / 2f + arcRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled arc does not take the touch, so it reaches the views behind it.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start is reported before the first value, so the listener sees it before any
                // change from this touch.
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            // Other actions are still taken so the gesture stays with this view.
            default:
                return true;
        }
    }

    /**
     * The progress at the point's angle around the centre. In the gap at the bottom the nearer
     * end of the arc counts.
     */
    private int progressAt(float x, float y) {
        // atan2 in screen coordinates (y grows downwards) gives the angle clockwise from three
        // o'clock, from -180 to 180 degrees.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Distance along the arc from its start, always in 0..360. Example: a touch straight above
        // the centre gives -90, so (-240 % 360 + 360) % 360 = 120, which is half of 240, so 50 at
        // max 100. A touch straight left gives 30, which rounds to 13.
        double along = ((angle - ARC_START) % 360 + 360) % 360;
        if (along > ARC_SWEEP) {
            // The gap runs from 240 to 360 along; the middle is 300. From 240 to 300 the value
            // goes to max, above 300 to 0. A touch straight below the centre is 300 and gives max.
            along = along > (ARC_SWEEP + 360) / 2 ? 0 : ARC_SWEEP;
        }
        return (int) Math.round(along / ARC_SWEEP * max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 6);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arcRect, ARC_START, ARC_SWEEP, false, paint);
        paint.setColor(0xFFFF8A00);
        // ARC_SWEEP is a float, so the sweep is not cut to whole steps: progress 50 of 100 fills
        // 120 degrees.
        canvas.drawArc(arcRect, ARC_START, ARC_SWEEP * progress / max, false, paint);
    }
}
