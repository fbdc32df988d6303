/*
 * A button that restyles itself on construction. Each of the three constructors calls setStyle,
 * which asks the DesignController singleton to tint the button's image.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.fendavel.irisco.views.designcontrollers.DesignController;

public class CameraIconButton extends AppCompatButton {

    private static final String TAG = "CameraIconButton";

    public CameraIconButton(Context context) {
        super(context);
        setStyle();
    }

    public CameraIconButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setStyle();
    }

    public CameraIconButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyle();
    }


    private void setStyle() {
        Log.d(TAG, "setStyle() to image ");

        // Any exception from getting the controller or applying the color is caught and printed.
        // Construction, such as during layout inflation, then goes on and the button keeps its
        // default look.
        try {
            DesignController controller = DesignController.getInstance(getContext());

            if (controller != null) {
                controller.setButtonImageColor(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
