/*
 * Builds the drawer entry list in the same way and order as NavigationMenuController, with no
 * video doorbell entry. Some entries pass literal ids (3, 5, 6, 14) instead of constants. These
 * equal NavigationMenuController.ID's AUTOMATION, EVENT_HISTORY, NOTIFICATIONS and INBOX, which
 * this class's ID does not define.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * This controller defines menu items ids, titles and icons
 */
public class NavigationMenuControllerFreeControl {

    /**
     * Six entries are always present (cameras, home automation, video clips, inbox, settings,
     * logout). hasSystem adds five and hasNVR adds one, so the list holds 6 to 12 items.
     */
    public static ArrayList<NavigationDrawerItem> getMenuItems(Context context, boolean hasSystem, boolean hasNVR, boolean hasVideoDoorBell){

        ArrayList<NavigationDrawerItem> menuItems = new ArrayList<>();

        if ( hasSystem ) {
            menuItems.add(new NavigationDrawerItem(ID.SECURITY, context.getString(R.string.nav_drawer_items), R.drawable.menu_security_icon, R.string.nav_drawer_items));
        }

        menuItems.add(new NavigationDrawerItem(ID.CAMERAS, context.getString(R.string.nav_drawer_items_1), R.drawable.menu_cameras_icon, R.string.nav_drawer_items_1));

        if ( hasNVR ) {
            menuItems.add(new NavigationDrawerItem(ID.NVR, context.getString(R.string.menu_video_recorder), R.drawable.menu_nvr, R.string.menu_video_recorder));
        }

        if ( hasSystem ) {
            menuItems.add(new NavigationDrawerItem(ID.DETECTORS, context.getString(R.string.nav_drawer_items_2), R.drawable.menu_detectors_icon, R.string.nav_drawer_items_2));
            // The literal 3 has the same value as NavigationMenuController.ID.AUTOMATION.
            menuItems.add(new NavigationDrawerItem(3, context.getString(R.string.utility_outputs), R.drawable.menu_utility_outputs, R.string.utility_outputs));
        }

        menuItems.add(new NavigationDrawerItem(ID.HOME_AUTOMATION, context.getString(R.string.home_automation), R.drawable.menu_home_automation_icon, R.string.home_automation));

        if ( hasSystem ){
            menuItems.add(new NavigationDrawerItem(5, context.getString(R.string.nav_drawer_items_4), R.drawable.menu_event_history_icon, R.string.nav_drawer_items_4));
        }

        menuItems.add(new NavigationDrawerItem(ID.VIDEO_CLIPS, context.getString(R.string.video_clips), R.drawable.video_clip_icon, R.string.video_clips));

        if ( hasSystem ){
            // As in the other controller, the title comes from followers_menu_item upper-cased,
            // while the stored resource id is nav_drawer_items_5.
            menuItems.add(new NavigationDrawerItem(6, context.getString(R.string.followers_menu_item).toUpperCase(), R.drawable.menu_notification_icon, R.string.nav_drawer_items_5));
        }

        menuItems.add(new NavigationDrawerItem(14, context.getString(R.string.inbox_menu_item).toUpperCase(), R.drawable.menu_inbox_icon, R.string.inbox_menu_item));

        menuItems.add(new NavigationDrawerItem(ID.SYSTEM_SETTINGS, context.getString(R.string.nav_drawer_items_6), R.drawable.menu_settings_icon, R.string.nav_drawer_items_6));

        menuItems.add(new NavigationDrawerItem(ID.LOGOUT, context.getString(R.string.nav_drawer_items_7), R.drawable.menu_logout_icon, R.string.nav_drawer_items_7));

        return menuItems;
    }

    /**
     * Holds only some of the ids. Each value matches the constant of the same name in
     * NavigationMenuController.ID, so code that compares against either class gets the same
     * numbers.
     */
    public static class ID {
        public static final int SECURITY              = 0;
        public static final int CAMERAS               = 1;
        public static final int DETECTORS             = 2;
        public static final int HOME_AUTOMATION       = 4;
        public static final int SYSTEM_SETTINGS       = 7;
        public static final int LOGOUT                = 8;
        public static final int NVR                   = 9;
        public static final int VIDEO_CLIPS           = 12;
    }
}
