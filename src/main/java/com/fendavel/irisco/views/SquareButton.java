/*
 * Each constructor styles the button through the current DesignController. onMeasure then makes it
 * square, using the larger of its two measured sides.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * A square button with the design's square button background. Screens use its selected state
 * as an on/off toggle.
 */
public class SquareButton extends Button
{
    public SquareButton(Context context)
    {
        super(context);
        setStyle();
    }

    public SquareButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setStyle();
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setStyle();
    }

    private void setStyle()
    {
        DesignController controller = DesignController.getInstance(getContext());
        // getInstance returns null while RGSystem is missing or the context is null, so a button
        // built then keeps the background from its layout.
        if (controller != null) {
            controller.setSquareButtonBackground(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side wins. A button measured at 120 by 80 pixels becomes 120 by 120, so the
        // square covers the full measured content.
        int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }
}
