/*
 * Maps small integer state codes to Android state-set attribute arrays, such as those used to
 * build StateListDrawable selectors. A negated attribute id means that state must be absent, and
 * several ids in one array must all match. toString gives names for only a few of the codes.
 */
package com.fendavel.irisco.views.selectors;

import android.util.StateSet;

public class State
{
    /**
     * These are local codes for getAttributes, not Android attribute ids; each of the eighteen
     * values is distinct.
     */
    public static final int NORMAL = 1;
    public static final int PRESSED = 2;
    public static final int ACTIVATED = 3;
    public static final int DISABLED = 4;
    public static final int ENABLED = 5;
    public static final int UNCHECKED = 6;
    public static final int CHECKED = 7;
    public static final int NO_NEED = 8;
    public static final int WINDOW_NO_FOCUS_ENABLED = 9;
    public static final int WINDOW_NO_FOCUS_DISABLED = 10;
    public static final int ENABLED_FOCUSED = 11;
    public static final int ENABLED_ACTIVATED = 12;
    public static final int FOCUSED = 13;
    public static final int NOT_PRESSED_FOCUSED = 14;
    public static final int ENABLED_UNCHECKED = 15;
    public static final int ENABLED_CHECKED = 16;
    public static final int SELECTED = 17;
    public static final int UN_SELECTED = 18;

    /**
     * Each listed code except NORMAL gets a new array; NORMAL and unknown codes get
     * StateSet.WILD_CARD, which matches any state, so it belongs last in a StateListDrawable,
     * where the first matching entry wins.
     */
    public static int[] getAttributes(int state)
    {
        int[] attributes = null;
        switch (state)
        {
            case NORMAL:
            {
                attributes = StateSet.WILD_CARD;
                break;
            }
            case PRESSED:
            {
                attributes = new int[] { android.R.attr.state_pressed };
                break;
            }
            case ACTIVATED:
            {
                attributes = new int[] { android.R.attr.state_activated };
                break;
            }
            case DISABLED:
            {
                // The minus sign makes this entry match only when the view is not enabled.
                attributes = new int[]{ -android.R.attr.state_enabled };
                break;
            }
            case UNCHECKED:
            {
                attributes = new int[] { -android.R.attr.state_checked };
                break;
            }
            case CHECKED:
            {
                attributes = new int[] { android.R.attr.state_checked };
                break;
            }
            case ENABLED:
            {
                attributes = new int[] { android.R.attr.state_enabled };
                break;
            }
            case NO_NEED:
            {
                attributes = new int[]{android.R.attr.stateNotNeeded };
                break;
            }

            // Both conditions must hold: the window lacks focus and the view is enabled.
            case WINDOW_NO_FOCUS_ENABLED:
            {
                attributes = new int[]{ -android.R.attr.state_window_focused, android.R.attr.state_enabled };
                break;
            }

            // Matches only when the window lacks focus and the view is disabled.
            case WINDOW_NO_FOCUS_DISABLED:
            {
                attributes = new int[]{ -android.R.attr.state_window_focused, -android.R.attr.state_enabled };
                break;
            }

            case ENABLED_FOCUSED:
            {
                attributes = new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused };
                break;
            }

            case ENABLED_ACTIVATED:
            {
                attributes = new int[]{ android.R.attr.state_enabled, android.R.attr.state_activated };
                break;
            }

            case FOCUSED:
            {
                attributes = new int[]{ android.R.attr.state_focused };
                break;
            }

            // Matches a focused view that is not pressed.
            case NOT_PRESSED_FOCUSED:
            {
                attributes = new int[]{ -android.R.attr.state_pressed, android.R.attr.state_focused };
                break;
            }

            // Enabled and not checked; the checked counterpart follows.
            case ENABLED_UNCHECKED:
            {
                attributes = new int[]{ android.R.attr.state_enabled, -android.R.attr.state_checked };
                break;
            }

            case ENABLED_CHECKED:
            {
                attributes = new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked };
                break;
            }

            case SELECTED:
            {
                attributes = new int[]{ android.R.attr.state_selected };
                break;
            }

            // Matches only views that are not selected.
            case UN_SELECTED:
            {
                attributes = new int[]{ -android.R.attr.state_selected };
                break;
            }

            // Unknown codes fall back to the wildcard, so they match every state instead of
            // failing.
            default:
            {
                attributes = StateSet.WILD_CARD;
            }
        }

        return attributes;
    }

    /**
     * Only NORMAL, PRESSED, ACTIVATED and NO_NEED have names; every other code, including valid
     * ones, gives an empty string.
     */
    public static String toString(int state)
    {
        String stateString = "";
        switch (state)
        {
            case NORMAL:
            {
                stateString = "NORMAL";
                break;
            }
            case PRESSED:
            {
                stateString = "PRESSED";
                break;
            }
            case ACTIVATED:
            {
                stateString = "ACTIVATED";
                break;
            }
            case NO_NEED:
            {
                stateString = "NO_NEED";
                break;
            }
            default:
            {
                stateString = "";
                break;
            }
        }

        return stateString;
    }
}
