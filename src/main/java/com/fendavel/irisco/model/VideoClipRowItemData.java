package com.fendavel.irisco.model;

import java.io.Serializable;

/**
 * A clip file saved in the app's media folder. It goes to the player screen in a Bundle.
 */
public class VideoClipRowItemData implements Serializable
{
    private long createTimestamp;
    private String fileName;
    private String fullPath;
    private long size;

    public long getCreateTimestamp()
    {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp)
    {
        this.createTimestamp = createTimestamp;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public void setFullPath(String fullPath)
    {
        this.fullPath = fullPath;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }
}
