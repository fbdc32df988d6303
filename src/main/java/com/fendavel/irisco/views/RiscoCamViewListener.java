package com.fendavel.irisco.views;

/**
 * Callbacks from a camera view or player to the screen that shows it.
 */
public interface RiscoCamViewListener
{
    void onStreamingError(String message);

    void onStartStreamingSession();

    void onEndStreamingSession();

    void onPlayFileVideoStart();

    void onPlayFileVideoEnd();

    void onWifiSignalChanged(int wifiStrength);

    void onVideoSizeChanged(int videoWidth, int videoHeight);
}
