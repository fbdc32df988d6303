package com.fendavel.irisco.smarthome.v2.components.multilevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A level slider for a dimmer (MULTILEVEL) or a roller shutter (SHUTTER): a bar filled from the
 * left up to the progress (0 to max), with the level in percent written on it. The user drags
 * it; the listener hears the value when the finger is lifted.
 */
public class RiscoMultilevel extends View {

    public enum DeviceType {
        MULTILEVEL, SHUTTER
    }

    public interface OnValueChangeListener {
        void onValueChanged(RiscoMultilevel multilevel, int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DeviceType type = DeviceType.MULTILEVEL;
    private int max = 100;
    private int progress;
    private OnValueChangeListener listener;

    public RiscoMultilevel(Context context) {
        super(context);
    }

    public RiscoMultilevel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiscoMultilevel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setType(DeviceType type) {
        this.type = type;
        invalidate();
    }

    public void max(int max) {
        this.max = Math.max(1, max);
        progress(progress);
    }

    public void progress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void changeValueListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        progress(Math.round(event.getX() / getWidth() * max));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a list around the slider from taking the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_UP && listener != null) {
            listener.onValueChanged(this, progress);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setColor(0xFF4A5663);
        canvas.drawRect(0, 0, width, height, paint);
        // A dimmer fills in light, a shutter in the colour of an open window.
        paint.setColor(type == DeviceType.SHUTTER ? 0xFF51A4CF : 0xFFFFC107);
        canvas.drawRect(0, 0, width * (float) progress / max, height, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(100f * progress / max) + "%", width / 2f, height * 0.68f, paint);
    }
}
