/*
 * Runs status refresh through a single OrchestratorAsyncTask: start launches it at most once and
 * stop finishes and cancels it. Both methods are synchronized and also call the base class
 * versions. HA device refresh is a no-op, and refresh is reported as external.
 */
package com.fendavel.irisco.smarthome.v2;

import android.content.Context;

import com.fendavel.irisco.smarthome.v2.services.async.AbstractAsyncTask;
import com.fendavel.irisco.smarthome.v2.services.async.OrchestratorAsyncTask;
import com.fendavel.irisco.system.SystemRefreshManager;
import com.fendavel.irisco.utils.LogDebug;

import java.util.concurrent.atomic.AtomicBoolean;

public class SystemRefreshManagerV2 extends SystemRefreshManager {

    private final static String TAG = "SystemRefreshManagerV2";

    private final AtomicBoolean autoRefreshOn = new AtomicBoolean();

    private AbstractAsyncTask task;

    @Override
    public void refreshHADevices(Context context) {
        // skip method
    }

    @Override
    public synchronized void startAutoStatusRefresh(Context context) {
        if (autoRefreshOn.get()) {
            return;
        }
        // If a previous execute threw, task is set but the flag stayed false, so this start stops
        // that leftover task before creating a new one.
        if (task != null) {
            stopAutoStatusRefresh();
        }

        try {
            task = new OrchestratorAsyncTask(context);
            task.execute();
            // The flag is set only after execute returns, so a failed launch leaves auto refresh
            // marked off and a later start tries again.
            autoRefreshOn.set(true);
        } catch (Throwable t) {
            LogDebug.e(TAG, String.format("Error starting auto refresh: %s", t.getMessage()), t);
        }
        // These two calls run even when the task failed to start.
        setIfHAShouldBeRefreshed(false);
        super.startAutoStatusRefresh(context);
    }

    @Override
    public synchronized void stopAutoStatusRefresh() {
        if (task != null) {
            // finish runs before cancel(true); the true argument allows AsyncTask to interrupt the
            // running task's thread.
            task.finish();
            task.cancel(true);
            task = null;
            autoRefreshOn.set(false);
        }
        // The base stop runs even when no task was running.
        super.stopAutoStatusRefresh();
    }

    @Override
    protected boolean isRefreshExternal() {
        return true;
    }
}
