// Stand-in for com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment (the unpublished rest of the zxing fragment library): a scanner over the camera device, decoding with zxing core.
package com.dalleren.android.zxingfragmentlib;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera preview with a frame where the code is to be held, reads the preview frames
 * with zxing and hands each decoded code to the callback, until stopScan.
 */
@SuppressWarnings("deprecation")
public class BarCodeScannerFragment extends Fragment implements SurfaceHolder.Callback {

    public interface IResultCallback {
        void result(Result rawResult);
    }

    private SurfaceBasedFrameCameraManager cameraManager;
    private IResultCallback callBack;
    private FrameView frameView;
    private int frameColor = Color.WHITE;
    private boolean hasSurface;
    private boolean scanning;
    private boolean torch;
    private final MultiFormatReader reader = new MultiFormatReader();

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!scanning || data == null || cameraManager == null) {
                return;
            }
            Result result = decode(data, cameraManager.getPreviewSize());
            if (result != null && callBack != null) {
                callBack.result(result);
            }
            if (scanning) {
                cameraManager.requestPreviewFrame(this);
            }
        }
    };

    public void setCallBack(IResultCallback callBack) {
        this.callBack = callBack;
    }

    public void setFrameColor(int color) {
        frameColor = color;
        if (frameView != null) {
            frameView.invalidate();
        }
    }

    public void setTorch(boolean enabled) {
        torch = enabled;
        if (cameraManager != null) {
            cameraManager.setTorch(enabled);
        }
    }

    public void stopScan() {
        scanning = false;
        if (cameraManager != null) {
            cameraManager.stopPreview();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameView = new FrameView(context);
        root.addView(frameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraManager = new SurfaceBasedFrameCameraManager(context);
        return root;
    }

    @Override
    public void onPause() {
        stopScan();
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSurface && getView() != null) {
            startScan(((SurfaceView) ((ViewGroup) getView()).getChildAt(0)).getHolder());
        }
    }

    private void startScan(SurfaceHolder holder) {
        if (cameraManager == null || !isResumed()) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
        } catch (IOException e) {
            return;
        }
        cameraManager.setTorch(torch);
        cameraManager.startPreview();
        scanning = true;
        cameraManager.requestPreviewFrame(previewCallback);
        if (frameView != null) {
            frameView.invalidate();
        }
    }

    private Result decode(byte[] data, Camera.Size size) {
        if (size == null || data.length < size.width * size.height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startScan(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * The frame drawn over the preview where the code is to be held.
     */
    private class FrameView extends View {

        private final Paint paint = new Paint();

        FrameView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (cameraManager == null) {
                return;
            }
            Rect frame = cameraManager.getFramingRect();
            paint.setColor(frameColor);
            canvas.drawRect(frame, paint);
        }
    }
}
