/*
 * Builds the ordered list of navigation drawer entries for the current setup. Three flags decide
 * which optional entries are added. Each entry carries an int id from ID, a title already resolved
 * through the Context, a drawable and a string resource id. Entries are appended in one fixed
 * sequence, so the list order is the order of the add calls below.
 */
package com.fendavel.irisco.utils.navigation;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * This controller defines menu items ids, titles and icons
 */
public class NavigationMenuController {

    /**
     * Six entries are always added: cameras, home automation, video clips, inbox, settings and
     * logout. hasSystem adds five more (security, detectors, automation, event history,
     * notifications), and hasNVR and hasVideoDoorBell add one each. For example, all flags false
     * gives 6 items and all true gives 13. A new list is built on every call, and titles are read
     * in the Context's current language.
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

        if ( hasVideoDoorBell ) {
            menuItems.add(new NavigationDrawerItem(ID.VIDEO_DOORBELL, context.getString(R.string.menu_videodorrbell), R.drawable.video_door_bell, R.string.menu_videodorrbell));
        }

        if ( hasSystem ) {
            menuItems.add(new NavigationDrawerItem(ID.DETECTORS, context.getString(R.string.nav_drawer_items_2), R.drawable.menu_detectors_icon, R.string.nav_drawer_items_2));
            menuItems.add(new NavigationDrawerItem(ID.AUTOMATION, context.getString(R.string.utility_outputs), R.drawable.menu_utility_outputs, R.string.utility_outputs));
        }

        menuItems.add(new NavigationDrawerItem(ID.HOME_AUTOMATION, context.getString(R.string.home_automation), R.drawable.menu_home_automation_icon, R.string.home_automation));

        if ( hasSystem ){
            menuItems.add(new NavigationDrawerItem(ID.EVENT_HISTORY, context.getString(R.string.nav_drawer_items_4), R.drawable.menu_event_history_icon, R.string.nav_drawer_items_4));
        }

        menuItems.add(new NavigationDrawerItem(ID.VIDEO_CLIPS, context.getString(R.string.video_clips), R.drawable.video_clip_icon, R.string.video_clips));

        if ( hasSystem ){
            // The title is read from followers_menu_item and upper-cased with the default locale,
            // while the resource id passed alongside is nav_drawer_items_5.
            menuItems.add(new NavigationDrawerItem(ID.NOTIFICATIONS, context.getString(R.string.followers_menu_item).toUpperCase(), R.drawable.menu_notification_icon, R.string.nav_drawer_items_5));
        }

        menuItems.add(new NavigationDrawerItem(ID.INBOX, context.getString(R.string.inbox_menu_item).toUpperCase(), R.drawable.menu_inbox_icon, R.string.inbox_menu_item));

        menuItems.add(new NavigationDrawerItem(ID.SYSTEM_SETTINGS, context.getString(R.string.nav_drawer_items_6), R.drawable.menu_settings_icon, R.string.nav_drawer_items_6));

        menuItems.add(new NavigationDrawerItem(ID.LOGOUT, context.getString(R.string.nav_drawer_items_7), R.drawable.menu_logout_icon, R.string.nav_drawer_items_7));

        return menuItems;
    }

    /**
     * Ids that entries can be matched on. The values are not contiguous: no constant takes 10 or
     * 11.
     */
    public static class ID {
        public static final int SECURITY              = 0;
        public static final int CAMERAS               = 1;
        public static final int DETECTORS             = 2;
        public static final int AUTOMATION            = 3;
        public static final int HOME_AUTOMATION       = 4;
        public static final int EVENT_HISTORY         = 5;
        public static final int NOTIFICATIONS         = 6;
        public static final int SYSTEM_SETTINGS       = 7;
        public static final int LOGOUT                = 8;
        public static final int NVR                   = 9;
        public static final int VIDEO_CLIPS           = 12;
        public static final int VIDEO_DOORBELL        = 13;
        public static final int INBOX                 = 14;
    }
}
