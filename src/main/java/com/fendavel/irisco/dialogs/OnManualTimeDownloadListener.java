package com.fendavel.irisco.dialogs;

/**
 * Receives the download span typed in DialogManuallyDownload: the "from" and "to" times as hour,
 * minute and second strings, or a cancel.
 */
public interface OnManualTimeDownloadListener {
    void onTimeEnteredDownload(String startH, String startM, String startS,
                               String endH, String endM, String endS);

    void onTimeCancel();
}
