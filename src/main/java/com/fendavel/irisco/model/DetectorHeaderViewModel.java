package com.fendavel.irisco.model;

/**
 * A section header of the detector or camera list: a partition, or the IP/PIR camera group.
 */
public class DetectorHeaderViewModel
{
    private final int id;
    private final String header;

    public DetectorHeaderViewModel(int id, String header)
    {
        this.id = id;
        this.header = header;
    }

    public int getId()
    {
        return id;
    }

    public String getHeader()
    {
        return header;
    }
}
