package com.fendavel.irisco.model;

import com.fendavel.irisco.cloud.model.IpCamera;

/**
 * One cell of the NVR gallery: a camera and the name the cell shows, or an empty cell when there
 * is no camera.
 */
public class GalleryItem
{
    private final IpCamera ipCamera;
    public String label;

    public GalleryItem(IpCamera ipCamera)
    {
        this.ipCamera = ipCamera;
        this.label = ipCamera == null ? null : ipCamera.getName();
    }

    public IpCamera getIpCamera()
    {
        return ipCamera;
    }

    public boolean isEmpty()
    {
        return ipCamera == null;
    }
}
