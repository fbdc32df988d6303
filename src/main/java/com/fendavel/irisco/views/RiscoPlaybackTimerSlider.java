package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fendavel.irisco.model.TimerSliderItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The playback time line of one day (minutes 0 to 1440). A fixed pointer marks the middle of the
 * view; the user drags the day under it. The scale is the number of minutes the view's width
 * shows, so positions in pixels and minutes convert through getPixelsPerMinute.
 */
public class RiscoPlaybackTimerSlider extends View
{
    public static final int MINUTES_IN_DAY = 1440;

    public interface Callback
    {
        void onScaled(RiscoPlaybackTimerSlider timerSlider);

        void onScrolled(RiscoPlaybackTimerSlider timerSlider);
    }

    public interface RiscoPlaybackTimerSliderListener
    {
        void onUserScrollStart();

        void onUserScrollEnd();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorBackground = 0xFF29313A;
    private int colorRecordings = 0xFF46D181;
    private ArrayList<TimerSliderItem> recordings = new ArrayList<>();
    private float scaleMinutes = MINUTES_IN_DAY;
    private float minuteAtPointer;
    /** The hour and minute under the pointer, as the pointer's label shows them. */
    public int mTimerSliderHours;
    public int mTimerSliderMinutes;
    private boolean enableScrolling = true;
    private boolean isDownloadVisible;
    private float lastTouchX;
    private Callback callback;
    private RiscoPlaybackTimerSliderListener userScrollListener;

    public RiscoPlaybackTimerSlider(Context context)
    {
        super(context);
    }

    public RiscoPlaybackTimerSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RiscoPlaybackTimerSlider(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public void registerUserScroolEventListener(RiscoPlaybackTimerSliderListener listener)
    {
        userScrollListener = listener;
    }

    public void setRecordings(ArrayList<TimerSliderItem> recordings)
    {
        this.recordings = recordings == null ? new ArrayList<>() : recordings;
        invalidate();
    }

    public void setColorBackground(int color)
    {
        colorBackground = color;
        invalidate();
    }

    public void setColorRecordings(int color)
    {
        colorRecordings = color;
        invalidate();
    }

    public void setEnableScrolling(boolean enableScrolling)
    {
        this.enableScrolling = enableScrolling;
    }

    /**
     * While the download window is shown the pointer is hidden: the window marks the span.
     */
    public void setIsDownloadVisible(boolean isDownloadVisible)
    {
        this.isDownloadVisible = isDownloadVisible;
        invalidate();
    }

    /**
     * Shows minutesVisible minutes across the view's width, around the same pointer minute.
     */
    public void setScale(int minutesVisible)
    {
        scaleMinutes = Math.max(1, minutesVisible);
        invalidate();
        if (callback != null) {
            callback.onScaled(this);
        }
    }

    /**
     * The width of one minute in pixels; 0 before the view is laid out.
     */
    public float getPixelsPerMinute()
    {
        return getWidth() / scaleMinutes;
    }

    public void moveTo(int minute)
    {
        moveTo((float) minute);
    }

    /**
     * Puts minute (kept within the day) under the pointer.
     */
    public void moveTo(float minute)
    {
        minuteAtPointer = Math.max(0, Math.min(MINUTES_IN_DAY, minute));
        mTimerSliderHours = getTimerSliderHours();
        mTimerSliderMinutes = getTimerSliderMinutes();
        invalidate();
    }

    public int getTimerSliderHours()
    {
        return (int) minuteAtPointer / 60;
    }

    public int getTimerSliderMinutes()
    {
        return (int) minuteAtPointer % 60;
    }

    public float getMinuteAtPointer()
    {
        return minuteAtPointer;
    }

    /**
     * The minute of the day under the x position px of this view. It may lie outside the day at
     * the ends of the time line.
     */
    public float getMinuteAt(int px)
    {
        float pixelsPerMinute = getPixelsPerMinute();
        if (pixelsPerMinute <= 0) {
            return minuteAtPointer;
        }
        return minuteAtPointer + (px - getWidth() / 2f) / pixelsPerMinute;
    }

    public int getSecondAt(int px)
    {
        return (int) (getMinuteAt(px) * 60);
    }

    /**
     * Back to an empty time line with the pointer at midnight.
     */
    public void reset()
    {
        recordings = new ArrayList<>();
        moveTo(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!enableScrolling) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (userScrollListener != null) {
                    userScrollListener.onUserScrollStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float pixelsPerMinute = getPixelsPerMinute();
                if (pixelsPerMinute > 0) {
                    // Dragging to the right brings earlier minutes under the pointer.
                    moveTo(minuteAtPointer - (event.getX() - lastTouchX) / pixelsPerMinute);
                    if (callback != null) {
                        callback.onScrolled(this);
                    }
                }
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (userScrollListener != null) {
                    userScrollListener.onUserScrollEnd();
                }
                return true;
            default:
                return true;
        }
    }

    private float xOf(float minute)
    {
        return getWidth() / 2f + (minute - minuteAtPointer) * getPixelsPerMinute();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int height = getHeight();
        canvas.drawColor(colorBackground);

        // The day itself, lighter than the space before and after it.
        paint.setColor(0x33FFFFFF);
        canvas.drawRect(xOf(0), 0, xOf(MINUTES_IN_DAY), height, paint);

        paint.setColor(colorRecordings);
        for (TimerSliderItem item : recordings) {
            float left = xOf(item.getPosition());
            float right = Math.max(left + 1, xOf(item.getPosition() + item.getSpanMinutes()));
            canvas.drawRect(left, height / 3f, right, height, paint);
        }

        // Hour marks, labelled where there is room for the label.
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 4f);
        float hourWidth = 60 * getPixelsPerMinute();
        int labelEvery = hourWidth <= 0 ? 24 : Math.max(1, (int) Math.ceil(paint.measureText("00:00") * 1.5f / hourWidth));
        for (int hour = 0; hour <= 24; hour++) {
            float x = xOf(hour * 60);
            canvas.drawLine(x, height * 2 / 3f, x, height, paint);
            if (hour % labelEvery == 0) {
                canvas.drawText(String.format(Locale.US, "%02d:00", hour), x + 2, height / 4f, paint);
            }
        }

        if (!isDownloadVisible) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(Math.max(2, getResources().getDisplayMetrics().density * 2));
            canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, height, paint);
            paint.setStrokeWidth(0);
            canvas.drawText(String.format(Locale.US, "%02d:%02d", mTimerSliderHours, mTimerSliderMinutes),
                    getWidth() / 2f + 4, height / 2f, paint);
        }
    }
}
