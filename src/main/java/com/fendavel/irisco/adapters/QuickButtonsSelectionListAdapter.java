/*
 * Shows a tree of quick-button list items as a flat ListView with two header levels and checkable
 * leaf rows. Each item carries a view type, an expanded flag and child items, and every count,
 * lookup and index call walks the visible part of the tree again in display order. Expanding or
 * collapsing an item therefore shifts positions without any stored index. getView picks a layout
 * from the item's view type, fills icon and label, and sets the disclosure arrow or checkmark,
 * while a non-default DesignController restyles headers, dividers and item backgrounds.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class QuickButtonsSelectionListAdapter extends BaseAdapter {

    private static final String TAG = "QuickButtonsSelectionListAdapter";

    private LayoutInflater mLayoutInflater;
    private ArrayList<QuickButtonListItem> mArrayData;
    private DesignController mDesignController;

    /**
     * ListView requires getItemViewType to return values from 0 to this count minus one, so item
     * view types must stay within 0, 1 and 2.
     */
    private static final int kViewTypeCount = 3;

    public QuickButtonsSelectionListAdapter(Context context, ArrayList<QuickButtonListItem> arrayData) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrayData = arrayData;

        mDesignController = DesignController.getInstance(context);

    }

    @Override
    public int getItemViewType(int position) {
        QuickButtonListItem item = (QuickButtonListItem)getData(mArrayData, position);
        return item.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return kViewTypeCount;
    }

    @Override
    public int getCount() {
        return getDataCount(mArrayData);
    }

    @Override
    public Object getItem(int position) {
        return getData(mArrayData, position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the flattened list, so the same item gets a different id once an
        // earlier item is expanded or collapsed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuickButtonListItem item = (QuickButtonListItem) getData(mArrayData, position);
        int itemType = item.getViewType();

        View v = convertView;
        // A new row is inflated only when ListView has none to recycle; ListView recycles by view
        // type, so a reused row already has the layout for itemType.
        if (v == null) {
            if (itemType == 0) { // Header 1
                v = mLayoutInflater.inflate(R.layout.quickbuttons_listheader1, parent, false);
                v.setTag(0);
                // Header colors change only under a non-default design; the default look comes
                // from the layout.
                if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
                    mDesignController.setTableSectionHeaderBackgroundColor(v);
                }
            } else if (itemType == 1) { // Header 2
                v = mLayoutInflater.inflate(R.layout.quickbuttons_listheader2, parent, false);
                v.setTag(1);
                if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
                    mDesignController.setTableSectionHeaderBackgroundColor(v);
                }
            } else { // Item
                v = mLayoutInflater.inflate(R.layout.quickbuttons_listitem, parent, false);
                v.setTag(2);
                if (mDesignController != null && !(mDesignController instanceof DefaultDesignController)) {
                    // Under a custom design, item rows drop the layout's background.
                    v.setBackground(null);
                }
            }
        }
        ImageView imageViewDisclosure = null;
        ImageView imageViewIcon = null;
        TextView textViewLabel = null;
        ImageView imageViewDivider = null;

        if (itemType == 0) {
            imageViewIcon = (ImageView) v
                    .findViewById(R.id.imageViewIconQuickButtonsListHeader1);
            textViewLabel = (TextView) v
                    .findViewById(R.id.textViewLabelQuickButtonsListHeader1);
            imageViewDisclosure = (ImageView) v
                    .findViewById(R.id.imageViewDiscloseQuickButtonsListHeader1);
            imageViewDivider = (ImageView) v
                    .findViewById(R.id.imageViewDividerQuickButtonsListHeader1);
            // Both branches set the arrow and the divider, because a recycled row may still show
            // the other state: expanded gives a down arrow and a hidden divider, collapsed gives a
            // right arrow and a visible divider.
            if (item.getIsExpanded()) {
                    imageViewDisclosure.setImageResource(R.drawable.quickbuttons_arrow_down);
                imageViewDivider.setVisibility(View.GONE);
            } else {
                imageViewDisclosure.setImageResource(R.drawable.quickbuttons_arrow_right);
                imageViewDivider.setVisibility(View.VISIBLE);
            }
        }
        else if (itemType == 1) {
            imageViewIcon = (ImageView) v
                    .findViewById(R.id.imageViewIconQuickButtonsListHeader2);
            textViewLabel = (TextView) v
                    .findViewById(R.id.textViewLabelQuickButtonsListHeader2);
            imageViewDisclosure = (ImageView) v
                    .findViewById(R.id.imageViewDiscloseQuickButtonsListHeader2);
            imageViewDivider = (ImageView) v
                    .findViewById(R.id.imageViewDividerQuickButtonsListHeader2);
            if (item.getIsExpanded()) {
                    imageViewDisclosure.setImageResource(R.drawable.quickbuttons_arrow_down);
                imageViewDivider.setVisibility(View.GONE);
            } else {
                imageViewDisclosure.setImageResource(R.drawable.quickbuttons_arrow_right);
                imageViewDivider.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Leaf rows have no disclosure arrow; their checkmark image follows the item's checked
            // flag.
            ImageView imageViewCheckmark = (ImageView) v.findViewById(R.id.imageViewCheckmarkQuickButtonsListItem);
            imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIconQuickButtonsListItem);
            textViewLabel = (TextView) v.findViewById(R.id.textViewLabelQuickButtonsListItem);
            imageViewDivider = (ImageView) v
                    .findViewById(R.id.imageViewDividerQuickButtonsListItem);

            if (item.getIsChecked()) {
                imageViewCheckmark.setImageResource(R.drawable.quickbuttons_checkbox_on);
            } else {
                imageViewCheckmark.setImageResource(R.drawable.quickbuttons_checkbox_off);
            }
        }

        // The divider is recolored only under a non-default design and only when the layout
        // provided one.
        if (mDesignController != null && imageViewDivider != null && !(mDesignController instanceof DefaultDesignController)) {
            mDesignController.setTableSeparatorColor(imageViewDivider);
        }

        imageViewIcon.setImageResource(item.getIconResourceId());
        textViewLabel.setText(item.getLabel());

        return v;
    }

    /**
     * Sums getItemsCount over the top-level items, giving the number of visible rows. Example: A
     * is expanded with children B (collapsed) and C (expanded, two children), plus a collapsed
     * top-level D; A counts 1 + 1 + (1 + 2) = 5 and D counts 1, total 6.
     */
    public int getDataCount(ArrayList<QuickButtonListItem> arrayItems) {
        int sum = 0;
        int l = arrayItems.size();
        for (int i = 0; i < l; i++) {
            int n = getItemsCount(arrayItems.get(i));
            sum += n;
        }

        return sum;
    }

    /**
     * Counts the item itself plus, when it is expanded and has children, the recursive count of
     * each child; a collapsed item, or one with a null or empty child list, counts as 1.
     */
    public int getItemsCount(QuickButtonListItem item) {
        ArrayList<QuickButtonListItem> arrayItems = item.getArrayItems();
        int n = 1;
        if (item.getIsExpanded() && arrayItems != null && arrayItems.size() != 0) {
            int l = arrayItems.size();
            for (int i = 0; i < l; i++) {
                n += getItemsCount(arrayItems.get(i));
            }
            return n;
        } else {
            return n;
        }
    }

    private int getItemsCountProcedural(QuickButtonListItem item) {
        if (!item.getIsExpanded()) {
            return 1;
        } else {
            ArrayList<QuickButtonListItem> arrayItems = item.getArrayItems();
            int n = 1;
            ArrayList<QuickButtonListItem> tmpArray = new ArrayList<QuickButtonListItem>();
            while (arrayItems != null && arrayItems.size() > 0) {
                int l = arrayItems.size();
                n += l;
                for (int i = 0; i < l; i++) {
                    QuickButtonListItem i2 = arrayItems.get(i);
                    if (i2.getIsExpanded()) {
                        ArrayList<QuickButtonListItem> arrayItems2 = i2
                                .getArrayItems();
                        tmpArray.addAll(arrayItems2);
                    }
                }

                arrayItems = tmpArray;
            }

            return n;
        }
    }

    /**
     * Rebuilds the visible rows in display order and returns the row at index, or null past the
     * end. Each top-level item comes first, then, if it is expanded, its children, each followed
     * by its own children when that child is expanded. With the tree above the list is A, B, C,
     * c1, c2, D, so index 3 yields c1 and index 6 yields null.
     */
    public Object getData(ArrayList<QuickButtonListItem> arrayItems, int index) {
        int l = arrayItems.size();
        ArrayList<QuickButtonListItem> flatArray = new ArrayList<QuickButtonListItem>();
        for (int i = 0; i < l; i++) {
            QuickButtonListItem item = arrayItems.get(i);
            flatArray.add(item);
            if (item.getIsExpanded()) {
                ArrayList<QuickButtonListItem> arrayItems2 = item
                        .getArrayItems();
                // Expanded items must have a non-null child list, since size() is called on it
                // directly.
                int l2 = arrayItems2.size();
                for (int j = 0; j < l2; j++) {
                    QuickButtonListItem item2 = arrayItems2.get(j);
                    flatArray.add(item2);
                    if (item2.getIsExpanded()) {
                        ArrayList<QuickButtonListItem> arrayItems3 = item2
                                .getArrayItems();
                        flatArray.addAll(arrayItems3);
                    }
                }
            }
        }

        return flatArray.size() > index ? flatArray.get(index) : null;
    }

    public void setArrayData(ArrayList<QuickButtonListItem> arrayData) {
        mArrayData = arrayData;
        // Replaces the whole tree and asks the ListView to rebuild its rows.
        notifyDataSetChanged();
    }

    /**
     * Flattens the current tree the same way as getData and returns the position of obj by equals.
     * It returns -1 when obj is not visible, for example a child of a collapsed item; in the
     * example tree c2 gives 4.
     */
    public int getIndexOf(Object obj) {
        int l = mArrayData.size();
        ArrayList<QuickButtonListItem> flatArray = new ArrayList<QuickButtonListItem>();
        for (int i = 0; i < l; i++) {
            QuickButtonListItem item = mArrayData.get(i);
            flatArray.add(item);
            if (item.getIsExpanded()) {
                ArrayList<QuickButtonListItem> arrayItems2 = item.getArrayItems();
                int l2 = arrayItems2.size();
                for (int j = 0; j < l2; j++) {
                    QuickButtonListItem item2 = arrayItems2.get(j);
                    flatArray.add(item2);
                    if (item2.getIsExpanded()) {
                        ArrayList<QuickButtonListItem> arrayItems3 = item2
                                .getArrayItems();
                        flatArray.addAll(arrayItems3);
                    }
                }
            }
        }

        return flatArray.indexOf(obj);
    }
}
