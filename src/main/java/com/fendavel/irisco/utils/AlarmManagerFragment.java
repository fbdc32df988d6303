/*
 * Base fragment that, while resumed, polls the system status on the main thread every 500 ms and,
 * once it reads ALARM, dismisses the current dialog and hands off to the subclass's
 * onAlarmStarted. onResume restarts the polling chain and onStop ends it through the shared
 * running flag, which a queued poll checks before doing anything.
 */
package com.fendavel.irisco.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.system.RGSystem;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AlarmManagerFragment extends Fragment {
    private static final String TAG = "AlarmManagerFragment";
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void onResume() {
        super.onResume();
        isRunning.set(true);
        // Drops any poll still queued from an earlier resume, so only one polling chain runs at a
        // time.
        mainHandler.removeCallbacksAndMessages(null);
        startMonitor();
    }

    @Override
    public void onStop() {
        super.onStop();
        isRunning.set(false);
    }

    private void startMonitor() {
        mainHandler.postDelayed(() -> {
            if (isRunning.get()) {
                if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
                    DialogManager.getInstance().dismissDialog();
                    onAlarmStarted();
                } else {
                    startMonitor();
                }
            }
        }, 500);
    }

    protected abstract void onAlarmStarted();
}
