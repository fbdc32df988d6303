/*
 * A Switch that each constructor recolours through the current DesignController, using the
 * design's thumb and track tints.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * An on/off switch in the design's colours.
 */
public class SwitchButton extends Switch
{
    public SwitchButton(Context context)
    {
        super(context);
        setStyle();
    }

    public SwitchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle()
    {
        DesignController controller = DesignController.getInstance(getContext());
        // When no controller exists yet, or the design has no main button colour, the switch keeps
        // its platform colours.
        if (controller != null) {
            controller.setSwitchButtonColors(this);
        }
    }
}
