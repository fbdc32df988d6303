package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera screen's still image: a snapshot or an event picture.
 */
public class CameraImageView extends ImageView
{
    public CameraImageView(Context context)
    {
        super(context);
    }

    public CameraImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CameraImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
