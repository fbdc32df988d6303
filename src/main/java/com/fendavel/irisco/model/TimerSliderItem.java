package com.fendavel.irisco.model;

/**
 * A recording on the playback time line: the minute of the day it starts at (start), the minute
 * it is drawn at, and its length in minutes.
 */
public class TimerSliderItem
{
    private final int position;
    private final int spanMinutes;

    public TimerSliderItem(int start, int position, int spanMinutes)
    {
        this.position = position;
        this.spanMinutes = spanMinutes;
    }

    public int getPosition()
    {
        return position;
    }

    public int getSpanMinutes()
    {
        return spanMinutes;
    }
}
