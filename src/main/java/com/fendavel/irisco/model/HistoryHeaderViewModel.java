package com.fendavel.irisco.model;

/**
 * A date header of the event history or the clip list ("Today", "Yesterday" or a date).
 */
public class HistoryHeaderViewModel
{
    private final int id;
    private final String header;

    public HistoryHeaderViewModel(int id, String header)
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
