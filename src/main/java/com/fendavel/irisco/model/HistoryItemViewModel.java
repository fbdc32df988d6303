package com.fendavel.irisco.model;

import com.fendavel.irisco.cloud.model.ControlPanelEvent;

/**
 * One row of the event history under the header headerId. The last row carries no event: it is
 * the "load more" row, and loading marks that it was made while a further page was fetched.
 */
public class HistoryItemViewModel
{
    private final int headerId;
    private final ControlPanelEvent item;
    private final boolean last;
    private final boolean loading;

    public HistoryItemViewModel(int headerId, ControlPanelEvent item)
    {
        this(headerId, item, false, false);
    }

    public HistoryItemViewModel(int headerId, ControlPanelEvent item, boolean last, boolean loading)
    {
        this.headerId = headerId;
        this.item = item;
        this.last = last;
        this.loading = loading;
    }

    public int getHeaderId()
    {
        return headerId;
    }

    public ControlPanelEvent getItem()
    {
        return item;
    }

    public boolean isLast()
    {
        return last;
    }

    public boolean isLoading()
    {
        return loading;
    }
}
