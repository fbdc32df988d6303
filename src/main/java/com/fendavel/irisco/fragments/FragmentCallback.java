package com.fendavel.irisco.fragments;

import androidx.fragment.app.Fragment;

/**
 * Told which button of a full-screen fragment the user pressed (the fragment's WHICH_BUTTON
 * constants).
 */
public interface FragmentCallback {
    void onClick(Fragment fragment, int which);
}
