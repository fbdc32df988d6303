package com.fendavel.irisco.fragments;

/**
 * A fragment that handles the back button itself. onBackPressed returns true when it did, so the
 * activity does nothing more.
 */
public interface BackPressedHandler {
    boolean onBackPressed();
}
