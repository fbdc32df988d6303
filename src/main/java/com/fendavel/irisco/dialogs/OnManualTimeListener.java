package com.fendavel.irisco.dialogs;

/**
 * Receives the playback start time typed in DialogManuallyPlay, as two-digit strings (an empty
 * digit is sent as 0). Cancelling needs no handling by default.
 */
public interface OnManualTimeListener {
    void onTimeEntered(String hours, String minutes, String seconds);

    default void onTimeCancel() {
    }
}
