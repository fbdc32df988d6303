package com.fendavel.irisco.model;

/**
 * One row of the saved clip list under the header headerId. The last row carries no clip and
 * closes the list; clips are all local, so it never loads (loading is always false).
 */
public class VideoClipItemViewModel
{
    private final int headerId;
    private final VideoClipRowItemData item;
    private final boolean last;

    public VideoClipItemViewModel(int headerId, VideoClipRowItemData item)
    {
        this(headerId, item, false, false);
    }

    public VideoClipItemViewModel(int headerId, VideoClipRowItemData item, boolean last, boolean loading)
    {
        this.headerId = headerId;
        this.item = item;
        this.last = last;
    }

    public int getHeaderId()
    {
        return headerId;
    }

    public VideoClipRowItemData getItem()
    {
        return item;
    }

    public boolean isLast()
    {
        return last;
    }

}
