package com.fendavel.irisco.views.selectors;

/**
 * One entry of a generated selector: a State constant and the colour drawn in that state.
 */
public class SelectorColorElement
{
    private final int state;
    private final int color;

    public SelectorColorElement(int state, int color)
    {
        this.state = state;
        this.color = color;
    }

    public int getState()
    {
        return state;
    }

    public int getColor()
    {
        return color;
    }
}
