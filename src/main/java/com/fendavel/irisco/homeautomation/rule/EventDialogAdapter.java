/*
 * Backs the event picker list with one checkbox row per EventModel, and clears the previously
 * ticked model whenever another row is ticked. The last checked position starts at the first model
 * already selected and is updated by each click. Every click writes the new state into the model
 * held in the checkbox tag, then redraws all rows from the models.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.EventModel;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

class EventDialogAdapter extends BaseAdapter {

    private ArrayList<EventModel> eventsList;
    private LayoutInflater inflater;
    private DesignController designController;
    private EventDialogFragment dialogFragment;
    /**
     * -1 means no row has been checked yet.
     */
    private int lastCheckedPosition = -1;

    /**
     * The position is refreshed on every bind so the one click listener per view knows which row
     * it is on.
     */
    static class ViewHolder {
        protected CheckBox checkBox;
        protected TextView textView;
        protected int position;
    }

    public EventDialogAdapter(EventDialogFragment dialogFragment, ArrayList<EventModel> eventsList, LayoutInflater inflater) {
        this.dialogFragment = dialogFragment;
        this.eventsList = eventsList;
        this.inflater = inflater;
        // Only the first selected model is tracked; if several start selected, the others stay
        // ticked until the user changes them.
        for(int i=0; i<eventsList.size(); i++) {
            if (eventsList.get(i).isSelected()) {
                lastCheckedPosition = i;
                break;
            }
        }

        designController = DesignController.getInstance(dialogFragment.getContext());
    }

    @Override
    public int getCount() {
        return eventsList.size();
    }

    @Override
    public Object getItem(int i) {
        return eventsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (contentView == null) {
            // Inflated with no parent, so layout params on the row layout's root are not applied.
            contentView = inflater.inflate(R.layout.ha_events_dialog_row, null);
            holder = new ViewHolder();

            // General
            holder.checkBox = (CheckBox) contentView.findViewById(R.id.checkBoxIsTriggered);
            holder.textView = (TextView) contentView.findViewById(R.id.textViewEvent);
            final ViewHolder viewHolder = holder;
            // The listener is attached once per inflated view and reads the holder's tag and
            // position at click time, so it stays correct after the view is recycled.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EventModel) viewHolder.checkBox.getTag()).setSelected(((CompoundButton) v).isChecked());
                    int position = viewHolder.position;
                    // Example: row 0 is ticked and the user ticks row 2, so row 0's model is
                    // deselected, the last checked position becomes 2 and the redraw unticks row
                    // 0. Unticking row 2 itself only clears row 2's model.
                    if (lastCheckedPosition != -1 && position != lastCheckedPosition) {
                        if (eventsList.get(lastCheckedPosition).isSelected()) {
                            eventsList.get(lastCheckedPosition).setSelected(false);
                        }
                    }
                    lastCheckedPosition = position;
                    notifyDataSetChanged();
                }
            });

            contentView.setTag(holder);
            holder.checkBox.setTag(eventsList.get(position));
        } else {
            ((ViewHolder) contentView.getTag()).checkBox.setTag(eventsList.get(position));
            holder = (ViewHolder) contentView.getTag();
        }

        holder.position = position;
        holder.textView.setText(getEventName(eventsList.get(position).getName()));
        // The checked state is always taken from the model, replacing any stale state left by
        // recycling.
        holder.checkBox.setChecked(eventsList.get(position).isSelected());

        //Design schema
        if(designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setGeneralTextColor(holder.textView);
            designController.styleCheckBox(holder.checkBox);
        }

        return contentView;
    }

    // Used to get resource string of an event
    private String getEventName(EventModel.EVENT eventName) {
        String eventNameString;

        switch (eventName) {
            case ARM:
                eventNameString = dialogFragment.getString(R.string.arm);
                break;
            case DISARM:
                eventNameString = dialogFragment.getString(R.string.disarm);
                break;
            case BURGLARY_ALARM:
                eventNameString = dialogFragment.getString(R.string.alarm);
                break;
            default:
                eventNameString = "";
                break;
        }
        return eventNameString;
    }
}
