package com.fendavel.irisco.homeautomation;

/**
 * A panel event a smart-home rule can be triggered by, and whether the user chose it.
 */
public class EventModel {

    /**
     * The order is the order of the rows in the event dialog.
     */
    public enum EVENT {
        ARM, DISARM, BURGLARY_ALARM
    }

    private final EVENT name;
    private boolean selected;

    public EventModel(EVENT name) {
        this.name = name;
    }

    public EVENT getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
