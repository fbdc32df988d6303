/*
 * A SurfaceView that paints a placeholder until real video starts. A blurred snapshot is stretched
 * over the whole view; with no snapshot, the camera name and a centered default image are drawn.
 * videoStarted stops placeholder drawing, and the setters trigger a redraw.
 */
package com.fendavel.irisco.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.fendavel.irisco.utils.UiUtils;

public class CameraSurfaceView extends SurfaceView {

    private Bitmap snapshot = null;
    private Bitmap default_snapshot = null;
    private boolean isRealVideoStarted = false;
    private String name = "";

    private float dp12;
    private float dp15;
    private float dp24;
    private Paint textPaint;

    public CameraSurfaceView(Context context) {
        super(context);
        // SurfaceView skips onDraw by default; without this call the placeholder would never be
        // painted.
        setWillNotDraw(false);
        initResources();
    }

    public CameraSurfaceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initResources();
    }

    public CameraSurfaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        initResources();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraSurfaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        initResources();
    }

    public void setSnapshot ( Bitmap snapshot ) {
        this.snapshot = snapshot;
        invalidate();
    }
    public void setDefaultSnapshot (Bitmap defImg){
        default_snapshot = defImg;
        invalidate();
    }
    /**
     * Scales the image to exactly w by h pixels without filtering before storing it.
     */
    public void setDefaultSnapshot (Bitmap defImg, int w, int h){
        default_snapshot = Bitmap.createScaledBitmap (defImg, w, h, false);
        invalidate();
    }

    public void setName (String name) {
        this.name = name;
        invalidate();
    }

    public void videoStarted(){
        this.isRealVideoStarted = true;
        invalidate();
    }

    /**
     * Does not invalidate, so the placeholder reappears only at the next redraw triggered
     * elsewhere.
     */
    public void videoStopped(){
        this.isRealVideoStarted = false;
    }


    private void initResources(){
        dp12 = UiUtils.dipToPixels(12);
        dp15 = UiUtils.dipToPixels(15);
        dp24 = UiUtils.dipToPixels(24);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Once video has started nothing is drawn here, leaving the surface content visible.
        if ( !isRealVideoStarted ){

            if ( snapshot != null ){
                Paint newP = new Paint();
                // Blur radius is 8 pixels, and a new Paint and filter are allocated on every draw.
                newP.setMaskFilter( new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL));
                RectF rectF = new RectF(0.0f, 0.0f, getWidth(), getHeight());
                canvas.drawBitmap( snapshot, null, rectF, newP);

            } else {
                if ( default_snapshot != null ){
                    int w = default_snapshot.getWidth();
                    int h = default_snapshot.getHeight();

                    // The name is drawn in 12dp white text with its baseline at (15dp, 24dp), only
                    // in the default-image case.
                    if ( name != null )canvas.drawText(name, dp15, dp24, textPaint);
                    // Centers by integer halves: a 400x300 view and a 100x50 bitmap give left
                    // 200-50=150 and top 150-25=125.
                    canvas.drawBitmap( default_snapshot, getWidth()/2 - w/2, getHeight()/2 - h/2, null);
                }
            }
        }
    }
}
