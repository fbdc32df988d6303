package com.fendavel.irisco.model;

/**
 * One entry of the drawer menu: its id (NavigationMenuController.ID), title and icon.
 */
public class NavigationDrawerItem
{
    private final int id;
    private final String title;
    private final int icon;

    /**
     * titleResId is the string the title was read from; the drawer shows title.
     */
    public NavigationDrawerItem(int id, String title, int icon, int titleResId)
    {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public int getIcon()
    {
        return icon;
    }
}
