/*
 * Binds one ControlPanelEvent to a history row. initView finds the four views and tints the text
 * and both icons once per holder. populateFrom then sets the event name and time and shows or
 * collapses each icon for the bound event.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import riscorecyclerview.base.RecyclerViewHolderBase;

/**
 * An event of the history: its name and time, a camera mark when the event has a video, and
 * a report mark when it can be reported to the monitoring station.
 */
public class HistoryListItemViewHolder extends RecyclerViewHolderBase<HistoryItemViewModel>
{
    private TextView eventText;
    private TextView eventTime;
    private ImageView cameraIcon;
    private ImageView shareIcon;

    public HistoryListItemViewHolder(View itemView)
    {
        super(itemView);
    }

    @Override
    public void initView(View view)
    {
        eventText = view.findViewById(R.id.event_text);
        eventTime = view.findViewById(R.id.event_time);
        cameraIcon = view.findViewById(R.id.event_camera_icon);
        shareIcon = view.findViewById(R.id.event_share_icon);
        DesignController controller = DesignController.getInstance(view.getContext());
        if (controller != null) {
            controller.setGeneralTextColor(eventText);
            controller.setImageColor(cameraIcon);
            controller.setImageColor(shareIcon);
        }
    }

    @Override
    public void populateFrom(HistoryItemViewModel model, int position)
    {
        ControlPanelEvent event = model.getItem();
        // With no event, the method returns without touching any view.
        if (event == null) {
            return;
        }
        eventText.setText(event.getEventName());
        // A missing or unparseable log time gives null, and the time cell is then left empty.
        Date time = ICAPI.parseDate(event.getLogTime(), null);
        // Only hour and minute are shown, in the default locale, for example 14:05.
        eventTime.setText(time == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time));
        // A null id and an empty id both count as no video.
        boolean hasVideo = event.getViUID() != null && !event.getViUID().isEmpty();
        // GONE, not INVISIBLE, so a hidden icon takes no space in the row.
        cameraIcon.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        // Only whether msd is present matters here, not its value.
        shareIcon.setVisibility(event.getMsd() != null ? View.VISIBLE : View.GONE);
    }
}
