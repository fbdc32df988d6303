package com.fendavel.irisco.views.selectors;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * Builds state list drawables from colour elements.
 */
public class SelectorGenerator
{
    /**
     * Entries keep the list's order, except NORMAL ones, which match every state and so go last.
     */
    public static StateListDrawable createSelector(List<SelectorColorElement> elements)
    {
        StateListDrawable selector = new StateListDrawable();
        for (SelectorColorElement element : elements) {
            if (element.getState() != State.NORMAL) {
                selector.addState(State.getAttributes(element.getState()), new ColorDrawable(element.getColor()));
            }
        }
        for (SelectorColorElement element : elements) {
            if (element.getState() == State.NORMAL) {
                selector.addState(State.getAttributes(State.NORMAL), new ColorDrawable(element.getColor()));
            }
        }
        return selector;
    }
}
