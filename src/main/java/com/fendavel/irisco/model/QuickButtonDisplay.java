package com.fendavel.irisco.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fendavel.irisco.views.designcontrollers.DesignController;

/**
 * How a quick button is drawn: its icon, on a round background that is lit while the button's
 * target is on.
 */
public class QuickButtonDisplay {

    private static final int COLOR_ON = 0xFF46D181;
    private static final int COLOR_OFF = 0xFF4A5663;

    private int iconResourceId;
    private boolean isOn;

    public QuickButtonDisplay() {
    }

    public QuickButtonDisplay(int iconResourceId, boolean isOn) {
        this.iconResourceId = iconResourceId;
        this.isOn = isOn;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    /**
     * A circle in the design's main button colour when on, dark grey when off.
     */
    public Drawable getBackgroundDrawable() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(isOn ? DesignController.getColor("mainButtonColor", COLOR_ON) : COLOR_OFF);
        return circle;
    }
}
