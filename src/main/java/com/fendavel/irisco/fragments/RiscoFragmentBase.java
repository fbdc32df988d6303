package com.fendavel.irisco.fragments;

import android.content.res.Resources;

import androidx.annotation.ColorRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

/**
 * Base class of the app's full-screen fragments (the site list among them), with the helpers they
 * share.
 */
public abstract class RiscoFragmentBase extends Fragment {

    public RiscoFragmentBase() {
    }

    /**
     * The colour resource as a colour, resolved against the theme (theme attributes in colour
     * state lists need it).
     */
    public int getColor(@ColorRes int colorResId, Resources.Theme theme) {
        return ResourcesCompat.getColor(getResources(), colorResId, theme);
    }
}
