/*
 * Plays, snapshots and records one channel of an NVR reached through a RiscoDahuaP2PNvr
 * connection. startRealPlay builds a RiscoDahuaP2PCamera for the channel in setupCamera, which
 * starts the stream with the NVR login handle. It then marks the camera as an NVR channel with a
 * PTZ flag taken from the camera's model parameter. Pause, resume, recording and stopRealPlay act
 * on that stored camera object, which stopRealPlay releases. snap requests a picture from the SDK
 * on a background thread and decodes it in the SDK callback; startRecord and stopRecord open and
 * close a separate PlaySDK port whose number is passed to the camera through setupForRecord.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.SNAP_PARAMS;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The camera object exists only between a successful startRealPlay and stopRealPlay; mIsRecording
 * and mRecordPort describe the single recording that can be open at a time.
 */
public class NvrCamera {
    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    private int mNvrChannelNumber;
    private RiscoDahuaP2PCamera mRiscoDahuaP2PCamera;
    private boolean mIsRecording;
    private int mRecordPort;

    private IpCamera cloudCamera = null;
    private int mCameraId;

    public RiscoDahuaP2PCamera getmRiscoDahuaP2PCamera() {return mRiscoDahuaP2PCamera;}

    /**
     * The channel number addresses the stream on the NVR, while cameraId is only handed back in
     * snapshot callbacks and by getCameraId.
     */
    public NvrCamera(RiscoDahuaP2PNvr riscoDahuaP2PNvr, int channelNumber, int cameraId) {
        mRiscoDahuaP2PNvr = riscoDahuaP2PNvr;
        mNvrChannelNumber = channelNumber;
        mCameraId = cameraId;
    }

    /**
     * Returns true only when setupCamera produced a camera; any exception during setup is
     * swallowed and gives false.
     */
    public boolean startRealPlay(
            FragmentActivity fragmentActivity,
            IpCamera cloudCamera,
            SurfaceView realPlaySurface,
            RiscoCamViewListener listener
    ) {
        boolean started = false;
        try {
            mRiscoDahuaP2PCamera = setupCamera(fragmentActivity, cloudCamera, realPlaySurface, listener);
            if(mRiscoDahuaP2PCamera != null) {

                // Same model list as isPtzSupported; comparison ignores case, so "ipc-a15" matches
                // "IPC-A15".
                String model = GeneralMethods.getMapFromKeyVal(cloudCamera.getCameraParameters()).get("model");
                boolean isPTZ = model.equalsIgnoreCase("SD49225T-HN") ||
                        model.equalsIgnoreCase("IPC-A15") ||
                        model.equalsIgnoreCase("RVCM82E0800A") ||
                        model.equalsIgnoreCase("SD49425XB-HNR") ||
                        model.equalsIgnoreCase("IP PTZ Camera") ||
                        model.equalsIgnoreCase("IPC-A26H") ||
                        model.equalsIgnoreCase("RVCM61H1700A");

                // Overrides the channel set in setupCamera from cloudCamera.getNvrChannelNo() with
                // the channel number given to the constructor.
                mRiscoDahuaP2PCamera.setLoginHandle(mRiscoDahuaP2PNvr.getLoginHandle());
                mRiscoDahuaP2PCamera.setChannel(mNvrChannelNumber);
                mRiscoDahuaP2PCamera.setPtzSupported(isPTZ);
                mRiscoDahuaP2PCamera.setNvr(true);

                if (mRiscoDahuaP2PCamera != null) {
                    started = true;
                }
            }
        } catch (Exception e) {

        }
        return started;
    }

    public void stopRealPlay(){
        if (mRiscoDahuaP2PCamera != null){
            // stopRecord runs first while the camera field is still set, because it calls
            // setupForRecord on that camera.
            stopRecord();
            mRiscoDahuaP2PCamera.stopRecord();
            mRiscoDahuaP2PCamera.stopTalk();
            mRiscoDahuaP2PCamera.stopRealPlay();
            mRiscoDahuaP2PCamera.stopFilePlay();

            // Clearing the field makes isPlaying report false and lets the next startRealPlay
            // build a fresh camera.
            mRiscoDahuaP2PCamera = null;
        }
    }

    /**
     * Needs a camera from startRealPlay; after stopRealPlay the field is null.
     */
    public void pauseRealPlay(){
        mRiscoDahuaP2PCamera.pauseRealPlay();
    }

    public void resumeRealPlay(){
        mRiscoDahuaP2PCamera.resumeRealPlay();
    }

    public boolean isPlaying(){
        if (mRiscoDahuaP2PCamera == null){
            return false;
        }else
            return mRiscoDahuaP2PCamera.isPlaying();
    }

    private RiscoDahuaP2PCamera setupCamera(
            FragmentActivity fragmentActivity,
            IpCamera cloudCamera,
            SurfaceView realPlaySurface,
            RiscoCamViewListener listener
    ) {

        // Without a caller listener, a default is used that only stops playback on a streaming
        // error.
        if (listener == null){
            listener = new RiscoCamViewListener() {
                @Override public void onStreamingError(String message) {stopRealPlay();}
                @Override public void onStartStreamingSession() {}
                @Override public void onEndStreamingSession() {}
                @Override public void onPlayFileVideoStart() {}
                @Override public void onPlayFileVideoEnd() {}
                @Override public void onWifiSignalChanged(int wifiStrength) {}
                @Override public void onVideoSizeChanged(int videoWidth, int videoHeight) {}
            };
        }

        // Must be assigned before isPtzSupported is called below, since that method reads
        // this.cloudCamera.
        this.cloudCamera = cloudCamera;

        RiscoDahuaP2PCamera comb = new RiscoDahuaP2PCamera(
                fragmentActivity,
                cloudCamera.getId(),
                CameraFragment.CameraScreenType.CAMERA_TYPE,
                realPlaySurface,
                listener
        );

        // The start-session callback reads the listener through a weak reference and does nothing
        // once it has been collected.
        final WeakReference reference = new WeakReference<>(listener);

        comb.setRiscoCameraListener(()->{

            RiscoCamViewListener listener1 = (RiscoCamViewListener) reference.get();

            if (listener1 == null){
                return;
            }
            listener1.onStartStreamingSession();

        }, 0);

        comb.setChannel(cloudCamera.getNvrChannelNo());
        comb.setupPtzForChannel(mRiscoDahuaP2PNvr.getLoginHandle(), isPtzSupported());
        comb.setupFrom(mRiscoDahuaP2PNvr);
        boolean ok = comb.startRealPlay();
        // A failed start returns null, which startRealPlay turns into false.
        if (!ok) {
            stopRealPlay();
            comb = null;
        }else {
            comb.setupForRealPlay();
        }

        return comb;
    }


    /**
     * Requires setupCamera to have stored cloudCamera.
     */
    public boolean isPtzSupported(){
        String model = GeneralMethods.getMapFromKeyVal(this.cloudCamera.getCameraParameters()).get("model");
        if (model.equalsIgnoreCase("SD49225T-HN"))
            return true;
        else if (model.equalsIgnoreCase("IPC-A15"))
            return true;
        else if (model.equalsIgnoreCase("RVCM82E0800A"))
            return true;
        else if (model.equalsIgnoreCase("SD49425XB-HNR"))
            return true;
        else if (model.equalsIgnoreCase("IP PTZ Camera"))
            return true;
        else if (model.equalsIgnoreCase("IPC-A26H"))
            return true;
        else if (model.equalsIgnoreCase("RVCM61H1700A"))
            return true;
        else
            return false;
    }

    public void snap(Activity activity, int w, int h, Callback callback) {
        final int cameraIdLocal = mCameraId;
        final int channelNumber = mNvrChannelNumber;
        // Copied into finals so the SDK callback and the worker thread use the values from the
        // time of the call.
        final long loginHandle = mRiscoDahuaP2PNvr.getLoginHandle();

        // If the activity is collected before the picture arrives, the result is dropped and no
        // callback fires.
        final WeakReference reference = new WeakReference<>(activity);
        SharedState.getInstance().setTestfSnapSet(true);
        INetSDK.SetSnapRevCallBack((loginHandle1, buff, revLen, CmdSerial, reserved) -> {

            Activity act1 = (Activity) reference.get();
            if (act1 == null) {
                return;
            }

            // A command serial of 0 is reported as a snapshot with a null bitmap.
            if (CmdSerial == 0){
                if (callback == null) return;
                callback.onSnapPicture(cameraIdLocal, null);
                return;
            }

            Bitmap bmp = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With a target size the first decode reads only the dimensions so
            // calculateInSampleSize can pick a downscale factor; the second decode builds the
            // bitmap.
            if (w != 0 && h != 0){
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buff, 0, revLen, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = VideoEventManager.calculateInSampleSize(
                        options,
                        w,
                        h
                );
            }else {
                // Without a target size each side is halved, e.g. a 1920x1080 picture decodes as
                // 960x540.
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
            }
            bmp = BitmapFactory.decodeByteArray(buff, 0, revLen, options);
            if (callback == null) return;
            callback.onSnapPicture(cameraIdLocal,bmp);
        });

        // The request is sent on a new thread; a picture arrives later through the callback set
        // above, while a refused request is reported here.
        new Thread(() -> {
            SNAP_PARAMS params = new SNAP_PARAMS();
            params.Channel = channelNumber;
            params.Quality = 3;
            params.ImageSize = 1;
            params.mode = 0;
            params.InterSnap = 5;
            params.CmdSerial = 100;

            if (!INetSDK.SnapPictureEx(loginHandle, params)){
                // The shared snapshot listener gets a null image and is then cleared, so it is
                // told only once.
                if (SharedState.getInstance().getVideoEventListenerSnap() != null){
                    SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(
                            cameraIdLocal,
                            null
                    );
                    SharedState.getInstance().setVideoEventListenerSnap(null);
                }
                if (callback == null) return;
                callback.onSnapPictureError(cameraIdLocal);
            }
        }).start();

    }

    public interface Callback {
        void onSnapPicture(int camId, Bitmap bitmap);
        void onSnapPictureError(int camId);
        void onError(String message);
    }

    /** Recording **/
    public boolean startRecord(String filePath,Activity activity, Callback callback) {
        boolean ok = true;
        if (mIsRecording ||
                mRiscoDahuaP2PCamera == null ||
                !mRiscoDahuaP2PCamera.isPlaying()
        ) return false;

        final WeakReference reference = new WeakReference<>(activity);
        // The callback is held weakly, so a caller that keeps no reference to it will not receive
        // onError.
        final WeakReference<Callback> fCallback = new WeakReference<>(callback);
        // The free port stays in mRecordPort until stopRecord closes it; the stream buffer is 1024
        // * 100 = 102400 bytes.
        mRecordPort = IPlaySDK.PLAYGetFreePort();
        ok = IPlaySDK.PLAYOpenStream(
                mRecordPort,
                null,
                0,
                1024 * 100
        ) != 0;
        if (ok) {
            ok = IPlaySDK.PLAYPlay(mRecordPort, (SurfaceView)null) != 0;
            if (!ok) {
                IPlaySDK.PLAYCloseStream(mRecordPort);
            } else {
                // On a record error the activity shows a dialog, recording stops and the callback
                // gets the same message, which names missing external storage when that is the
                // cause.
                IPlaySDKCallBack.fRecordErrorCallBack fRecordErrorCallBack = (nErrOrType, nResult) -> {
                    Activity act1 = (Activity) reference.get();
                    if (act1 == null) return;

                    String errorMessage = act1.getString(R.string.unknown_error_message);
                    if(!VideoEventManager.isExternalStorageAvailable()) {
                        errorMessage = act1.getString(R.string.external_storage_not_available);
                    }
                    DialogManager.getInstance().showErrorDialog(
                            act1,
                            errorMessage,
                            act1.getString(R.string.general_error)
                    );
                    stopRecord();
                    Callback callback1 = fCallback.get();
                    if (callback1 != null) {
                        callback1.onError(errorMessage);
                    }
                };
                mIsRecording = IPlaySDK.PLAYStartDataRecord(
                        mRecordPort,
                        filePath,
                        5,
                        fRecordErrorCallBack,
                        0L
                ) != 0;
                ok = mIsRecording;
                // If recording could not start, the port is stopped and closed and any partly
                // written file is deleted.
                if (!ok) {
                    IPlaySDK.PLAYStop(mRecordPort);
                    IPlaySDK.PLAYCloseStream(mRecordPort);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        // The camera is told the outcome in every path past the first check, including false when
        // opening the stream failed.
        mRiscoDahuaP2PCamera.setupForRecord(mIsRecording,mRecordPort);
        return mIsRecording;
    }

    public void stopRecord(){
        // Repeated calls are no-ops, so both stopRealPlay and the error callback can call it.
        if (!mIsRecording)
            return;

        mIsRecording = false;
        IPlaySDK.PLAYStopDataRecord(mRecordPort);

        IPlaySDK.PLAYStop(mRecordPort);
        IPlaySDK.PLAYCloseStream(mRecordPort);

        mRiscoDahuaP2PCamera.setupForRecord(
                false,
                0
        );
    }

    public int getCameraId() {
        return mCameraId;
    }
}
