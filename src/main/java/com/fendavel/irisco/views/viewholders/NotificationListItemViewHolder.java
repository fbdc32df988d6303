/*
 * Binds one row of the followers list. initView finds the title, tints it, and installs one click
 * listener per holder. populateFrom stores the bound model in a field that the listener reads when
 * tapped, so a tap always reports the model bound at that moment, not the one present when the
 * holder was created.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NotificationListItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * A row of the followers list: a follower, or the last row that adds one. A tap goes to the
 * listener with the row's model.
 */
public class NotificationListItemViewHolder extends RecyclerViewHolderBase<NotificationListItemViewModel>
{
    private final INotificationListItemViewHolderListener listener;
    private TextView textViewTitle;
    /**
     * Null until the first populateFrom; it is replaced on every bind.
     */
    private NotificationListItemViewModel model;

    public NotificationListItemViewHolder(View itemView, INotificationListItemViewHolderListener listener)
    {
        super(itemView);
        this.listener = listener;
    }

    @Override
    public void initView(View view)
    {
        textViewTitle = view.findViewById(R.id.notificationItemTitle);
        DesignController controller = DesignController.getInstance(view.getContext());
        if (controller != null) {
            controller.setGeneralTextColor(textViewTitle);
        }
        view.setOnClickListener(v -> {
            // A tap before any bind, or with no listener given, does nothing.
            if (listener != null && model != null) {
                listener.onClick(model);
            }
        });
    }

    @Override
    public void populateFrom(NotificationListItemViewModel model, int position)
    {
        this.model = model;
        // The last row shows the fixed add-follower text instead of a title.
        if (model.isLast()) {
            textViewTitle.setText(R.string.add_follower);
        } else {
            textViewTitle.setText(model.getTitle());
        }
    }
}
