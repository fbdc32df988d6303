package com.fendavel.irisco.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.CameraSurfaceView;

/**
 * The views of one cell of the NVR live grid, and the handler and pending callback of its
 * loading timeout.
 */
public class GalleryCameraViewHolder
{
    public final RelativeLayout relativeLayout;
    public final CameraSurfaceView surfaceView;
    public final ImageView imageViewCenter;
    public final ProgressBar progressBar;
    public final TextView textViewMessage;
    public final TextView textViewCameraName;
    public final Handler loadingHandler = new Handler(Looper.getMainLooper());
    public Runnable loadingCallback;

    public GalleryCameraViewHolder(RelativeLayout relativeLayout)
    {
        this.relativeLayout = relativeLayout;
        surfaceView = relativeLayout.findViewById(R.id.surfaceViewCameraView);
        imageViewCenter = relativeLayout.findViewById(R.id.imageViewCenterCameraView);
        progressBar = relativeLayout.findViewById(R.id.progressBarCameraView);
        textViewMessage = relativeLayout.findViewById(R.id.textViewMessageCameraView);
        textViewCameraName = relativeLayout.findViewById(R.id.textViewCameraNameCameraView);
    }
}
