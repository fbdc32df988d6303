/*
 * Draws an arc-shaped slider and turns touches on it into a float progress clamped between
 * mMinTemp and mMaxTemp. A touch goes through progressAt, which maps its angle to a value.
 * setProgress then clamps that value, tells the listener only when it changes, and redraws.
 * onSizeChanged sizes arcRect, and onDraw uses it for a grey track and an orange fill whose sweep
 * follows the progress. Changing either bound clamps the current progress again at once.
 */
package com.fendavel.irisco.smarthome.v2.components.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The climate control's circular slider: an open arc of 240 degrees with its gap at the bottom,
 * filled from its left end up to the progress, a value between the arc's minimum and maximum
 * (0 and 100 as the climate control uses it). Dragging along the arc sets the progress.
 */
public class SeekArc2 extends View {

    /**
     * onStartTrackingTouch comes on touch down before the first value, and onStopTrackingTouch on
     * lift or cancel. onProgressChanged comes only when the clamped progress really changes, and
     * fromUser is true just for touches.
     */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc2 seekArc, float progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc2 seekArc);

        void onStopTrackingTouch(SeekArc2 seekArc);
    }

    /**
     * Canvas angles run clockwise from three o'clock, so the arc starts at the lower left (150)
     * and ends at the lower right (150 + 240 = 390, i.e. 30).
     */
    private static final float ARC_START = 150;
    private static final float ARC_SWEEP = 240;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int mMinTemp = 0;
    private int mMaxTemp = 100;
    private float progress;
    private OnSeekArcChangeListener listener;

    public SeekArc2(Context context) {
        super(context);
    }

    public SeekArc2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekArc2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setmMinTemp(int minTemp) {
        mMinTemp = minTemp;
        setProgress(progress, false);
    }

    public void setmMaxTemp(int maxTemp) {
        mMaxTemp = maxTemp;
        setProgress(progress, false);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgressV2(float progress) {
        setProgress(progress, false);
    }

    private void setProgress(float value, boolean fromUser) {
        float old = progress;
        progress = Math.max(mMinTemp, Math.min(mMaxTemp, value));
        if (listener != null && progress != old) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    /**
     * Equal bounds give 0 instead of dividing by zero; with bounds 0 and 100, a progress of 25
     * gives 0.25.
     */
    private float fraction() {
        return mMaxTemp == mMinTemp ? 0 : (progress - mMinTemp) / (mMaxTemp - mMinTemp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 8 dp inset keeps the 6 dp stroke and its round caps inside the view.
        float radius = Math.min(w, h) / 2f - getResources().getDisplayMetrics().density * 8;
        arcRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The progress at the point's angle around the centre. In the gap at the bottom the nearer
     * end of the arc counts.
     */
    private float progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // The angle is measured from the arc's start in its own direction and folded into 0 to
        // 360. For a touch straight above the centre, atan2 gives -90, so (-240 % 360 + 360) % 360
        // = 120, half the sweep, which is 50 on 0 to 100.
        double along = ((angle - ARC_START) % 360 + 360) % 360;
        if (along > ARC_SWEEP) {
            // Past 300, the middle of the gap, the start is nearer, giving 0; otherwise the end
            // counts. A touch straight below the centre gives exactly 300 and so snaps to the
            // maximum.
            along = along > (ARC_SWEEP + 360) / 2 ? 0 : ARC_SWEEP;
        }
        return (float) (mMinTemp + along / ARC_SWEEP * (mMaxTemp - mMinTemp));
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
        // The fill sweep grows with the fraction; 0.25 gives 60 degrees from the start.
        canvas.drawArc(arcRect, ARC_START, ARC_SWEEP * fraction(), false, paint);
    }
}
