/*
 * Builds a text-only button whose text colour comes from the shared DesignController in every
 * constructor.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A text-only button in the design's main button colour.
 */
public class SecondaryButton extends Button
{
    public SecondaryButton(Context context)
    {
        super(context);
        setStyle();
    }

    public SecondaryButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle();
    }

    public SecondaryButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Runs after super, so the controller's colour replaces any text colour from the layout;
     * without a controller the button keeps its own colour.
     */
    private void setStyle()
    {
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null) {
            controller.setSecondaryButtonTextColor(this);
        }
    }
}
