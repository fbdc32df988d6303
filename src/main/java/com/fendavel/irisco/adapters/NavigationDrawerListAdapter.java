/*
 * List adapter for the navigation drawer. Each row uses a recycled view or inflates a new one,
 * then sets the item's icon and its title in uppercase, and first hides both unread indicators.
 * For the item whose id is 14, it reads the unread count from RiscoInboxApi and shows it. The icon
 * is tinted from the menu_icon_color resource unless DesignController has an "iconColor" value, in
 * which case the controller colours it.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.pushnotifications.inbox.network.RiscoInboxApi;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavigationDrawerItem> navDrawerItems;
    private DesignController controller;
    /**
     * Last unread count read in getView, refreshed each time the id-14 row is bound.
     */
    private int inboxUnreadedCount = 0;

    public NavigationDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        controller = DesignController.getInstance(context);
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is its position, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent.
            listItem = mInflater.inflate(R.layout.drawer_list_item_ex, null);

        }

        ImageView imgIcon = (ImageView) listItem.findViewById(R.id.icon);
        // Default tint, replaced below when the design controller supplies an icon colour.
        imgIcon.setColorFilter(context.getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_IN);

        TextView txtTitle = (TextView) listItem.findViewById(R.id.title);
        NavigationDrawerItem mItem = navDrawerItems.get(position);
        ImageView redImgIndicator = (ImageView) listItem.findViewById(R.id.redImageIndicator);
        TextView nonreadIndicator = (TextView) listItem.findViewById(R.id.nonreadIndicator);

        // Reset on every bind because a recycled view may still show another row's indicators.
        redImgIndicator.setVisibility(View.GONE);
        nonreadIndicator.setVisibility(View.GONE);

        // inbox item shows the unread messages count
        if(14 == mItem.getId()){
            inboxUnreadedCount = RiscoInboxApi.getInstance().getUnreadMessagesCount();
            // INVISIBLE keeps the indicators' space in the layout when the count is 0, unlike GONE
            // used for other rows.
            redImgIndicator.setVisibility(inboxUnreadedCount == 0 ? View.INVISIBLE : View.VISIBLE);
            nonreadIndicator.setVisibility(inboxUnreadedCount == 0 ? View.INVISIBLE : View.VISIBLE);
            nonreadIndicator.setText(Integer.toString(inboxUnreadedCount));
        }

        imgIcon.setImageResource(mItem.getIcon());

        txtTitle.setText(mItem.getTitle().toUpperCase(Locale.getDefault()));

        controller.setNavigationBarItemBackground(listItem);
        if (controller != null) {
            // -1 is the fallback returned when "iconColor" is not set, and it selects the resource
            // tint.
            int color = DesignController.getColor("iconColor", -1);
            if (color == -1)
                imgIcon.setColorFilter(context.getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.SRC_IN);
            else
                controller.setNavigationBarImageColor(imgIcon);
        }


        return listItem;
    }

    /**
     * Rebinds every row; the row with id 14 then reads the unread count from RiscoInboxApi again
     * in getView.
     */
    public void changeInboxDrawerItem(int unreadedMessagesCount)
    {
        notifyDataSetChanged();
    }
}
