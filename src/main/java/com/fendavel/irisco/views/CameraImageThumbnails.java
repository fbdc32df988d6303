package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One thumbnail of an event's strip. It carries the camera, the clip file (null for a still
 * image, empty for a missing clip) and the picture's number in the event; the selected state
 * marks the thumbnail shown in the main view.
 */
public class CameraImageThumbnails extends ImageView
{
    private int cameraId = -1;
    private String videoFileName;
    private int imageNum;

    public CameraImageThumbnails(Context context)
    {
        super(context);
    }

    public CameraImageThumbnails(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CameraImageThumbnails(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public int getCameraId()
    {
        return cameraId;
    }

    public void setCameraId(int cameraId)
    {
        this.cameraId = cameraId;
    }

    public String getVideoFileName()
    {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName)
    {
        this.videoFileName = videoFileName;
    }

    public int getImageNum()
    {
        return imageNum;
    }

    public void setImageNum(int imageNum)
    {
        this.imageNum = imageNum;
    }
}
