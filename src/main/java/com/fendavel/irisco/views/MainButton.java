/*
 * A Button that applies DesignController styling when constructed: background, text color and the
 * tint of one compound drawable. If getInstance returns null, the button keeps its default look.
 * Unlike CameraIconButton, exceptions here are not caught.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class MainButton extends Button {

    public MainButton(Context context) {
        super(context);
        setStyle();
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }


    private void setStyle() {
        DesignController controller = DesignController.getInstance(getContext());

        if (controller != null) {

            controller.setMainButtonBackground(this);
            controller.setMainButtonTextColor(this);

            Drawable[] drawables = getCompoundDrawables();
            setDrawableColor(controller, drawables);

            // On API 17 and above, the relative (start/top/end/bottom) drawables are checked as
            // well, since icons set by start/end may not appear in the absolute array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                drawables = getCompoundDrawablesRelative();
                setDrawableColor(controller, drawables);
            }
        }
    }

    /**
     * Tints only the first non-null drawable in array order; the break skips any later ones.
     */
    private void setDrawableColor(DesignController controller, Drawable[] drawables) {
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];

            if (drawable != null) {
                controller.setMainButtonDrawableColor(drawable);
                break;
            }
        }
    }
}
