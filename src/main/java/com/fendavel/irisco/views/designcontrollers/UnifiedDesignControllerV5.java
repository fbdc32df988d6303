package com.fendavel.irisco.views.designcontrollers;

import android.content.Context;

import com.fendavel.irisco.views.selectors.SelectorColorElement;
import com.fendavel.irisco.views.selectors.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Version 5 of the unified design. Its buttons use state selectors built from two colour keys.
 */
public class UnifiedDesignControllerV5 extends UnifiedDesignController
{
    public UnifiedDesignControllerV5(Context context)
    {
        super(context);
    }

    /**
     * Pressed and selected take the pressed colour, every other state the normal one. Returns
     * null when the colour map has no normal colour.
     */
    public static List<SelectorColorElement> getSimpleSelectorElements(String normalKey, String pressedKey)
    {
        if (mapColor(normalKey) == null) {
            return null;
        }
        int normal = getColor(normalKey, 0);
        int pressed = getColor(pressedKey, normal);
        List<SelectorColorElement> elements = new ArrayList<>();
        elements.add(new SelectorColorElement(State.PRESSED, pressed));
        elements.add(new SelectorColorElement(State.SELECTED, pressed));
        elements.add(new SelectorColorElement(State.NORMAL, normal));
        return elements;
    }
}
