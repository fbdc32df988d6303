package com.fendavel.irisco.utils;

/**
 * Told by a camera each time a decoded frame has been drawn.
 */
public interface RiscoCameraListener {
    void playCallback();
}
