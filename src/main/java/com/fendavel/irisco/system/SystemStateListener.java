package com.fendavel.irisco.system;

/**
 * Told once RGSystem has taken a new panel state, on the main thread. It is a Runnable so it can
 * be handed to RGSystem.setSystemStateAfterSetRequests.
 */
public interface SystemStateListener extends Runnable {

    void execute();

    @Override
    default void run() {
        execute();
    }
}
