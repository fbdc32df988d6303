/*
 * Handles the result of the playback date picker for an NVR camera. On OK it stores the chosen
 * date on the fragment and shows the loading indicator. It then applies a list of recordings,
 * either the one the dialog passed in or one queried from the NVR on the fragment's executor
 * thread. With recordings it enables the playback controls and slider and hands the list to the
 * fragment; with none it shows the error text and disables them. Both completed paths hide the
 * loading indicator and re-enable the calendar button, which onCancel also does.
 */
package com.fendavel.irisco.fragments;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.fendavel.irisco.dialogs.DialogDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

class CameraNvrPlaybackDatePickerCallback implements DialogDatePicker.Callback {
    final CameraNvrPlaybackFragment fragment;
    /**
     * Holds the activity weakly so a pending callback or background query does not keep a finished
     * activity alive; onOk checks it at the start and again after the query.
     */
    final WeakReference weakActivity;

    CameraNvrPlaybackDatePickerCallback(CameraNvrPlaybackFragment fragment, WeakReference weakRefActivity) {
        this.fragment = fragment;
        weakActivity = weakRefActivity;
    }

    @Override
    public void onOk(Date date, ArrayList<NET_RECORDFILE_INFO> records) {
        // If the activity has been collected, the result is dropped and nothing is updated, the
        // calendar button included.
        FragmentActivity activity = (FragmentActivity) weakActivity.get();
        if (activity == null)
            return;
        fragment.toggleLoadingError(View.GONE);
        fragment.getDisplayLoading(View.VISIBLE);
        fragment.mDate = date;
        fragment.setTimes(fragment.mDate);
        fragment.setDateText(fragment.mDate);
        // A non-null list is used as is, even when it is empty; only null triggers a query to the
        // NVR.
        if (records != null) {
            fragment.mRecords = records;
            if (fragment.mRecords.size() > 0) {
                fragment.toggleLoadingError(View.GONE);
                fragment.setDownloadButton(true);
                fragment.setManualButton(true);
                fragment.setFastForwardButton(true);
                fragment.setPreviousButton(true);
                fragment.setNextButton(true);
                fragment.setPlayButton(true);
                fragment.mTimerSlider.setEnableScrolling(true);
                fragment.setupTimerSlider();
                fragment.setRecords(fragment.mRecords);
            } else { // In case of no records
                fragment.toggleLoadingError(View.VISIBLE);
                fragment.errorTextview.setShadowLayer(10.f, 0, 0, Color.BLACK);
                fragment.setDownloadButton(false);
                fragment.setManualButton(false);
                fragment.setFastForwardButton(false);
                fragment.setPreviousButton(false);
                fragment.setNextButton(false);
                fragment.setPlayButton(false);
                fragment.mTimerSlider.setEnableScrolling(false);
                // Rebuilding the slider is posted to its message queue, so it runs on a later UI
                // pass, after the controls above are disabled.
                fragment.mTimerSlider.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.setupTimerSlider();
                    }
                });
            }

            // Runs after either branch so the day-change buttons reflect whether the new date has
            // any recordings.
            fragment.updateButtonsOnChangeDay(fragment.mRecords.size() > 0);
            fragment.getDisplayLoading(View.GONE);
            fragment.mButtonCalendar.setEnabled(true);
        } else {
            // The NVR query runs on the executor. It uses the login handle, the camera, and the
            // fragment's mTimeStart and mTimeEnd as they stand when the task runs, which is after
            // setTimes was called with the new date.
            fragment.mExecutorService.execute(() -> {
                fragment.mRecords = GalleryPlaybackFragment.queryRecordFiles(
                        fragment.mRiscoDahuaP2PNvr.getLoginHandle(), fragment.mIpCamera, fragment.mTimeStart, fragment.mTimeEnd);
                // Read again because the activity may have gone during the query; in that case the
                // result stays in mRecords but nothing is shown.
                FragmentActivity activity2 = (FragmentActivity) weakActivity.get();
                if (activity2 == null)
                    return;
                // mRecords was written on the executor thread and is read here on the UI thread,
                // where all view changes must happen.
                activity2.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.setPreviousButton(fragment.mRecords.size() > 1);
                        if (fragment.mRecords.size() > 0) {
                            fragment.toggleLoadingError(View.GONE);
                            fragment.setDownloadButton(true);
                            fragment.setManualButton(true);
                            fragment.setFastForwardButton(true);
                            fragment.setPreviousButton(true);
                            fragment.setNextButton(true);
                            fragment.setPlayButton(true);
                            fragment.mTimerSlider.setEnableScrolling(true);
                            fragment.setupTimerSlider();
                            fragment.setRecords(fragment.mRecords);
                        } else { // In case of no records
                            fragment.toggleLoadingError(View.VISIBLE);
                            fragment.errorTextview.setShadowLayer(10.f, 0, 0, Color.BLACK);
                            fragment.setDownloadButton(false);
                            fragment.setManualButton(false);
                            fragment.setFastForwardButton(false);
                            fragment.setPreviousButton(false);
                            fragment.setNextButton(false);
                            fragment.setPlayButton(false);
                            fragment.mTimerSlider.setEnableScrolling(false);
                            fragment.mTimerSlider.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.setupTimerSlider();
                                }
                            });
                        }

                        fragment.updateButtonsOnChangeDay(fragment.mRecords.size() > 0);
                        fragment.getDisplayLoading(View.GONE);

                        fragment.mButtonCalendar.setEnabled(true);
                    }
                });
            });
        }
    }

    @Override
    public void onCancel() {
        // Cancelling only re-enables the calendar button; the date, records and controls keep
        // their previous state.
        fragment.mButtonCalendar.setEnabled(true);
    }

    @Override
    public void onDismiss() {
    }
}
