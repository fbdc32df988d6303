/*
 * Turns a manually typed start and end time into a download window on the playback timeline. It
 * converts both times to minutes of the day and sets the slider to scale 30. In a block posted to
 * the slider, it centres the slider on the window's midpoint and fills mDownloadWindow with the
 * from and to dates, the span in minutes and the slider's pixels per minute. It then refreshes the
 * download buttons.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.dialogs.OnManualTimeDownloadListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class CameraNvrPlaybackTimeDownloadListener implements OnManualTimeDownloadListener {
    final CameraNvrPlaybackFragment fragment;

    CameraNvrPlaybackTimeDownloadListener(CameraNvrPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTimeEnteredDownload(String startH, String startM, String startS,
                                      String endH, String endM, String endS) {

        fragment.mTimerSlider.invalidate();

        // Seconds are optional; an unparsable value counts as zero.
        float startSeconds = 0.f;
        try {
            startSeconds = Float.parseFloat(startS);
        } catch (Exception ignore) {
        }

        // Converts seconds to a fraction of a minute, so 30 seconds becomes 0.5; zero or a
        // negative value passes through unchanged.
        final float startSecondsInMinutes = startSeconds > 0 ? startSeconds / 60 : startSeconds;

        float endSeconds = 0.f;

        try {
            endSeconds = Float.parseFloat(endS);
        } catch (Exception ignore) {
        }

        final float endSecondsInMinutes = endSeconds > 0 ? endSeconds / 60 : endSeconds;

        // Hours and minutes have no fallback: a non-integer string makes Integer.parseInt throw
        // NumberFormatException out of this method.
        final float startTotalMinute = (Integer.parseInt(startH) * 60 + Integer.parseInt(startM)) + startSecondsInMinutes;
        // This is half the window length, so moveTo below lands on the midpoint. For 10:00:30 to
        // 10:02:00 the start is 600.5 minutes, the offset is (602 - 600.5) / 2 = 0.75, and the
        // slider moves to 601.25.
        final float offset = (Integer.parseInt(endH) * 60 + Integer.parseInt(endM) + endSecondsInMinutes - (Integer.parseInt(startH) * 60 + Integer.parseInt(startM) + startSecondsInMinutes)) / 2;
        final int startTotalM = Integer.parseInt(startH) * 60 + Integer.parseInt(startM),
                endTotalM = Integer.parseInt(endH) * 60 + Integer.parseInt(endM);
        final float finalStartSeconds = startSeconds,
                finalEndSeconds = endSeconds;

        fragment.mTimerSlider.setScale(30);
        fragment.mTimerSlider.setIsDownloadVisible(true);
        // The posted block runs on a later UI pass and repeats setScale(30), so the
        // pixels-per-minute value given to the download window is read at that scale.
        fragment.mTimerSlider.post(() -> {
            fragment.mTimerSlider.invalidate();
            fragment.mTimerSlider.setScale(30);
            fragment.mTimerSlider.moveTo(startTotalMinute + offset);
            float pixelPerMinute = fragment.mTimerSlider.getPixelsPerMinute();
            // Each date is the date for the whole minute plus the seconds cast to int, so
            // fractional seconds are dropped from the dates.
            fragment.mDownloadWindow.setFromDate(new Date(fragment.getDateFrommin(startTotalM).getTime() + TimeUnit.MILLISECONDS.convert((int) finalStartSeconds, TimeUnit.SECONDS)));
            fragment.mDownloadWindow.setToDate(new Date(fragment.getDateFrommin(endTotalM).getTime() + TimeUnit.MILLISECONDS.convert((int) finalEndSeconds, TimeUnit.SECONDS)));
            // The span keeps fractional seconds; in the example above it is 602 - 600.5 = 1.5
            // minutes.
            fragment.mDownloadWindow.setSpanMinutes(endTotalM + finalEndSeconds / 60 - (startTotalM + finalStartSeconds / 60));
            fragment.mDownloadWindow.setPixelsPerMinute(pixelPerMinute);

            // Sync the slider's hour and minute fields
            fragment.mTimerSlider.mTimerSliderHours = fragment.mTimerSlider.getTimerSliderHours();
            fragment.mTimerSlider.mTimerSliderMinutes = fragment.mTimerSlider.getTimerSliderMinutes();
            fragment.mTimerSlider.postInvalidateOnAnimation();
            fragment.updateDownloadButtons();
        });
    }

    @Override
    public void onTimeCancel() {
    }
}
