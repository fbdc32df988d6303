// Stand-in for the camera part of the zxing Android scanner library (com.google.zxing.client.android.camera), over the platform camera device.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on a surface, switches the torch and hands single
 * preview frames (NV21, whose first width*height bytes are the luminance) to a callback.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    private final Context context;
    private Camera camera;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                throw new IOException("The camera cannot be opened", e);
            }
            if (camera == null) {
                throw new IOException("The device has no back camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void setTorch(boolean enabled) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * Asks for the next preview frame; the callback gets it with the preview size.
     */
    public synchronized void requestPreviewFrame(final Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * The preview size of the open camera, or null.
     */
    public synchronized Camera.Size getPreviewSize() {
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    /**
     * Where the code is to be held: the middle of the screen, about two thirds of each side.
     */
    public synchronized Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = findDesiredDimensionInRange(metrics.widthPixels, 240, 1200);
        int height = findDesiredDimensionInRange(metrics.heightPixels, 240, 675);
        int left = (metrics.widthPixels - width) / 2;
        int top = (metrics.heightPixels - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Two thirds of the resolution, kept within [hardMin, hardMax] (and never above the
     * resolution itself).
     */
    protected static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
        int dimension = resolution * 2 / 3;
        dimension = Math.max(hardMin, Math.min(hardMax, dimension));
        return Math.min(dimension, resolution);
    }
}
