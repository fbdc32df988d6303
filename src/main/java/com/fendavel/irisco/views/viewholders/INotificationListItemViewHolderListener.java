package com.fendavel.irisco.views.viewholders;

import com.fendavel.irisco.model.NotificationListItemViewModel;

/**
 * A tap on a row of the followers list.
 */
public interface INotificationListItemViewHolderListener
{
    void onClick(NotificationListItemViewModel model);
}
