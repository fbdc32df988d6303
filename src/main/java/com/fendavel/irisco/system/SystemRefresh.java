package com.fendavel.irisco.system;

import android.content.Context;

import com.fendavel.irisco.utils.OnSystemRefresh;

/**
 * The background refresh of the current site: panel status, event log, quick buttons and
 * smart-home devices. RGSystem holds the one that fits the site's smart-home version
 * (SystemRefreshManager or SystemRefreshManagerV2).
 */
public interface SystemRefresh {

    void refreshQuickButtons();

    void refreshEventLog();

    void refreshHADevices(Context context);

    void setIfHAShouldBeRefreshed(boolean shouldBeRefreshed);

    void startAutoStatusRefresh(Context context);

    void stopAutoStatusRefresh();

    boolean isAutoRefreshRunning();

    void setRefreshingQuickButtonsDisabled(boolean refreshingQuickButtonsDisabled);

    void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel);

    void addOnSystemRefreshListener(OnSystemRefresh onSystemRefresh);

    void removeOnSystemRefreshListener(OnSystemRefresh onSystemRefresh);

    /**
     * Passes a refresh event to the listeners.
     */
    void onSystemRefresh(String event);
}
