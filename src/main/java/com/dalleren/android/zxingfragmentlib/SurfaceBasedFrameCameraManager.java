/*
 * Extends the ZXing camera manager so the scan framing rectangle is sized from the preview surface
 * rather than the default calculation. openDriver keeps the surface holder, and getFramingRect
 * then reads that surface's frame, bounds each side and centres the rectangle in it.
 */
package com.dalleren.android.zxingfragmentlib;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.CameraManager;

import java.io.IOException;

public class SurfaceBasedFrameCameraManager extends CameraManager {

    /**
     * Set only in openDriver and read under the same lock by getFramingRect.
     */
    private SurfaceHolder holder;

    public SurfaceBasedFrameCameraManager(Context context) {
        super(context);
    }

    @Override
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        super.openDriver(holder);
    }

    @Override
    public synchronized Rect getFramingRect() {
        // Before openDriver has run there is no surface to measure, so the parent's rectangle is
        // used.
        if (holder == null) {
            return super.getFramingRect();
        }

        Rect containingFrame = holder.getSurfaceFrame();

        // Width and height are bounded separately, width between 240 and 1200, height between 240
        // and 675.
        int width = findDesiredDimensionInRange(containingFrame.width(), 240, 1200);
        int height = findDesiredDimensionInRange(containingFrame.height(), 240, 675);

        // Center the framing rectangle within the surface frame
        int left = (containingFrame.width() - width) / 2;
        int top = (containingFrame.height() - height) / 2;

        return new Rect(left, top, left + width, top + height);
    }
}
