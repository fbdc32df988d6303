package com.fendavel.irisco.model;

import com.fendavel.irisco.cloud.model.Follower;

/**
 * A row of the followers list: a follower with the text the row shows, or (last) the row that
 * adds a new follower.
 */
public class NotificationListItemViewModel
{
    private final String title;
    private final Follower alert;
    private final boolean last;

    public NotificationListItemViewModel(String title, Follower alert, boolean last)
    {
        this.title = title;
        this.alert = alert;
        this.last = last;
    }

    public String getTitle()
    {
        return title;
    }

    public Follower getAlert()
    {
        return alert;
    }

    public boolean isLast()
    {
        return last;
    }
}
