/*
 * Builds a text view that takes the general text colour from the shared DesignController in every
 * constructor.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A text view in the design's general text colour.
 */
public class GeneralTextView extends TextView
{
    public GeneralTextView(Context context)
    {
        super(context);
        setStyle();
    }

    public GeneralTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle();
    }

    public GeneralTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Runs after the superclass constructor, so the controller's colour overrides a text colour
     * set in the layout attributes; with no controller the view keeps whatever colour it was
     * given.
     */
    private void setStyle()
    {
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null) {
            controller.setGeneralTextColor(this);
        }
    }
}
