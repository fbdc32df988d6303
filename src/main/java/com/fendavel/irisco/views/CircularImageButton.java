/*
 * Builds an image button that asks the shared DesignController for its circular background as soon
 * as any of the three constructors runs.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A round image button with the design's circular background; the selected state marks the
 * active choice.
 */
public class CircularImageButton extends ImageButton
{
    public CircularImageButton(Context context)
    {
        super(context);
        setStyle();
    }

    public CircularImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle();
    }

    public CircularImageButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    /**
     * Each constructor calls this after super, so getContext is set; when getInstance returns null
     * the button keeps its default background.
     */
    private void setStyle()
    {
        DesignController controller = DesignController.getInstance(getContext());
        if (controller != null) {
            controller.setCircularImageButtonBackground(this);
        }
    }
}
