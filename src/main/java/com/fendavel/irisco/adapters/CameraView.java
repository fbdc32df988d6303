package com.fendavel.irisco.adapters;

/**
 * One item of the camera screen's thumbnail strip: the picture file, its camera and clip, and
 * whether it is selected or playing. Flag 0 marks a placeholder not filled yet, 1 a filled one.
 */
public class CameraView
{
    private int index;
    private int flag;
    private int camId = -1;
    private String bitmap;
    private String videoFileName;
    private boolean select;
    private boolean selectFirst;
    private boolean playing;
    private CameraAdapter.ViewHolder holder;

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getFlag()
    {
        return flag;
    }

    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    public int getCamId()
    {
        return camId;
    }

    public void setCamId(int camId)
    {
        this.camId = camId;
    }

    /**
     * The path of the picture file, or null when the item has none.
     */
    public String getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(String bitmap)
    {
        this.bitmap = bitmap;
    }

    public String getVideoFileName()
    {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName)
    {
        this.videoFileName = videoFileName;
    }

    public boolean isSelect()
    {
        return select;
    }

    public void setSelect(boolean select)
    {
        this.select = select;
    }

    public boolean isSelectFirst()
    {
        return selectFirst;
    }

    public void setSelectFirst(boolean selectFirst)
    {
        this.selectFirst = selectFirst;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    /**
     * The row that shows this item, or null while it is not bound.
     */
    public CameraAdapter.ViewHolder getHolder()
    {
        return holder;
    }

    void setHolder(CameraAdapter.ViewHolder holder)
    {
        this.holder = holder;
    }
}
