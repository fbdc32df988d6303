/*
 * A non-cancelable loading dialog with a title and a spinning image, kept in the shared
 * RiscoAlertDialog.dialogs list while it is started. onCreate inflates the layout and builds an
 * endlessly repeating rotation. When a non-default design controller is active, it also restyles
 * the background, the border, and the icon and text colors. onStart and onStop add and remove the
 * dialog from the shared list. show() starts the animation after super.show(), because
 * loadingImage and rAnim are only assigned in onCreate, which the first Dialog.show() call
 * triggers.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class RiscoLoadingDialog extends AlertDialog {
    private ImageView loadingImage;
    private String title = "";
    private RotateAnimation rAnim;

    public RiscoLoadingDialog(Context context, String title) {
        super(context);
        // Only null falls back to the loading string; an empty title is kept as it is.
        if(title == null){
            title = context.getResources().getString(R.string.loading);
        }

        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here on creation; onStart checks contains first so this entry is not added
        // twice.
        RiscoAlertDialog.dialogs.add(this);
        setContentView(R.layout.risco_loading_dialog);
        setCancelable(false);

        TextView titleView = findViewById(R.id.alertTitle);
        titleView.setText(title);

        ProgressBar progressBar = findViewById(R.id.progressBarLoading);
        loadingImage = findViewById(R.id.alertLoadingImage);

        // Rotates from 0 to 359 degrees around the view's centre (0.5 of its own width and
        // height). With 1000 ms, linear timing and infinite repeats, that is one steady turn per
        // second.
        rAnim = new RotateAnimation(0F, 359F, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setDuration(1000);
        rAnim.setInterpolator(new LinearInterpolator());
        rAnim.setRepeatCount(Animation.INFINITE);

        setCancelable(false);

        //for Home Guard we use spinner
        if (getContext().getPackageName().equals("com.homeguardapp")) {
            loadingImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        DesignController designController = DesignController.getInstance(getContext());
        // Restyling happens only for non-default controllers; otherwise the layout's own
        // background and colors stay.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ViewGroup view = findViewById(R.id.alertView);
            // Assumes the layout background is a GradientDrawable. Any existing color filter is
            // cleared before new colors are applied.
            GradientDrawable drawable = (GradientDrawable) view.getBackground();
            drawable.clearColorFilter();

            ComplexColor complexColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
            GradientDrawable backgroundColorDrawable = null;
            // Prefers the design's "screenBackgroundColor" drawable, but only when it is a
            // GradientDrawable, since a corner radius and a stroke are set on it.
            if (complexColor != null) {
                Drawable backgroundDrawable = complexColor.getDrawableColor();
                if (backgroundDrawable instanceof GradientDrawable) {
                    backgroundColorDrawable = (GradientDrawable) backgroundDrawable;
                }
            }

            if (backgroundColorDrawable != null) {
                int borderColor = DesignController.getColor("iconColor", -1);
                // The corner radius is 10 dp converted to pixels; at a density of 2.0 that is 20
                // px.
                backgroundColorDrawable.setCornerRadius(10*getContext().getResources().getDisplayMetrics().density);
                // getColor returns the fallback -1 when no "iconColor" is set, and a white 4 px
                // border is used instead. Opaque white is also -1, so a configured white gives the
                // same result.
                if (borderColor != -1) {
                    backgroundColorDrawable.setStroke(4, borderColor);
                } else {
                    backgroundColorDrawable.setStroke(4, Color.WHITE);
                }
                view.setBackground(backgroundColorDrawable);
            } else {
                // Without a gradient drawable, the existing background is recolored in place,
                // falling back to the dark_27_34_41 resource color.
                int backgroundColor = DesignController.getColor("screenBackgroundColor", -1);
                if (backgroundColor != -1) {
                    drawable.setColor(backgroundColor);
                } else {
                    drawable.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.dark_27_34_41, getContext().getTheme()));
                }

                int borderColor = DesignController.getColor("iconColor", -1);
                if (borderColor != -1) {
                    drawable.setStroke(4, borderColor);
                } else {
                    drawable.setStroke(4, Color.WHITE);
                }
            }

            // Tints the rotating image, the progress bar's indeterminate drawable and the title,
            // so whichever indicator is visible matches the design.
            designController.setImageColor(loadingImage);
            designController.setIconColor(progressBar.getIndeterminateDrawable());

            designController.setGeneralTextColor(titleView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!RiscoAlertDialog.dialogs.contains(this)) {
            RiscoAlertDialog.dialogs.add(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removal on stop keeps the shared list limited to dialogs that are currently started.
        RiscoAlertDialog.dialogs.remove(this);
    }

    @Override
    public void show() {
        // Any exception from showing is printed and swallowed; if super.show() throws, the
        // animation is not started.
        try {

            super.show();
            loadingImage.startAnimation(rAnim);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
