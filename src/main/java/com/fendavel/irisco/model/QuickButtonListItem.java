package com.fendavel.irisco.model;

import java.util.ArrayList;

/**
 * A node of the quick button chooser: a group header (view type 0), a subgroup header (1) or a
 * choosable button (2) with the action it would create. Headers hold their children and can be
 * expanded; buttons can be checked. Target ids use -1 for "not set", as in QuickButtonItem.
 */
public class QuickButtonListItem {

    private String label;
    private int viewType;
    private int iconResourceId;
    private int iconId;
    private int actionType;
    private int partitionId = -1;
    private int utilityOutputDeviceId = -1;
    private int haDeviceUid = -1;
    private int ruleUid = -1;
    private boolean isChecked;
    private boolean isExpanded;
    private ArrayList<QuickButtonListItem> arrayItems = new ArrayList<>();

    public QuickButtonListItem(String label, int viewType, int iconResourceId, int iconId) {
        this.label = label;
        this.viewType = viewType;
        this.iconResourceId = iconResourceId;
        this.iconId = iconId;
    }

    /**
     * A deep copy: the copy gets its own child lists, so filtering it leaves the original whole.
     */
    public QuickButtonListItem(QuickButtonListItem other) {
        this(other.label, other.viewType, other.iconResourceId, other.iconId);
        actionType = other.actionType;
        partitionId = other.partitionId;
        utilityOutputDeviceId = other.utilityOutputDeviceId;
        haDeviceUid = other.haDeviceUid;
        ruleUid = other.ruleUid;
        isChecked = other.isChecked;
        isExpanded = other.isExpanded;
        for (QuickButtonListItem child : other.arrayItems) {
            arrayItems.add(new QuickButtonListItem(child));
        }
    }

    /**
     * The number of nodes in the trees of items, all levels, expanded or not.
     */
    public static int getDataCount(ArrayList<QuickButtonListItem> items) {
        int count = 0;
        for (QuickButtonListItem item : items) {
            count += 1 + getDataCount(item.arrayItems);
        }
        return count;
    }

    /**
     * The node at index in a walk of the trees that visits each node before its children, all
     * levels, expanded or not; null past the end.
     */
    public static Object getData(int index, ArrayList<QuickButtonListItem> items) {
        for (QuickButtonListItem item : items) {
            if (index == 0) {
                return item;
            }
            index--;
            int inside = getDataCount(item.arrayItems);
            if (index < inside) {
                return getData(index, item.arrayItems);
            }
            index -= inside;
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Top-level groups are the sections the chooser pins as its sticky header.
     */
    public boolean getIsHeader() {
        return viewType == 0;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public int getUtilityOutputDeviceId() {
        return utilityOutputDeviceId;
    }

    public void setUtilityOutputDeviceId(int utilityOutputDeviceId) {
        this.utilityOutputDeviceId = utilityOutputDeviceId;
    }

    public int getHaDeviceUid() {
        return haDeviceUid;
    }

    public void setHaDeviceUid(int haDeviceUid) {
        this.haDeviceUid = haDeviceUid;
    }

    public int getRuleUid() {
        return ruleUid;
    }

    public void setRuleUid(int ruleUid) {
        this.ruleUid = ruleUid;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public ArrayList<QuickButtonListItem> getArrayItems() {
        return arrayItems;
    }

    public void setArrayItems(ArrayList<QuickButtonListItem> arrayItems) {
        this.arrayItems = arrayItems == null ? new ArrayList<>() : arrayItems;
    }
}
