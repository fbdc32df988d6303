package com.fendavel.irisco.model;

/**
 * One row of the detector or camera list, filed under the header headerId (-1 for none), whose
 * title the header holds. The
 * item is an IpCamera when isCamera is set, otherwise a Zone (a detector, or a zone with a PIR
 * camera on the camera screen).
 */
public class DetectorItemViewModel
{
    private final int headerId;
    private final Object item;
    private final boolean isCamera;
    private final boolean isCameraScreen;

    public DetectorItemViewModel(String headerTitle, int headerId, Object item, boolean isCamera, boolean isCameraScreen)
    {
        this.headerId = headerId;
        this.item = item;
        this.isCamera = isCamera;
        this.isCameraScreen = isCameraScreen;
    }

    public DetectorItemViewModel(int headerId, Object item, boolean isCamera, boolean isCameraScreen)
    {
        this(null, headerId, item, isCamera, isCameraScreen);
    }

    public int getHeaderId()
    {
        return headerId;
    }

    public Object getItem()
    {
        return item;
    }

    public boolean isCamera()
    {
        return isCamera;
    }

    public boolean isCameraScreen()
    {
        return isCameraScreen;
    }
}
