/*
 * Runs one camera through the INetSDK network library and the IPlaySDK decoder. For a standalone
 * camera, login opens its own proxy session, starts real play and routes raw stream buffers
 * through invoke into the decoder port, and into a record port while recording. An NVR channel
 * instead borrows the session of the shared RiscoDahuaP2PNvr instance and gets its decoder and
 * callbacks from setupFrom and setupForRealPlay. Every PTZ, rotation and mirror method uses
 * mLoginHandle and mChannel, so one of these setup paths must run first. Snapshots are requested
 * on a worker thread and come back through a callback registered once via SharedState, while NVR
 * thumbnails are saved as JPEG files on external storage.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.SurfaceView;

import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.NetSDK.SNAP_PARAMS;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;

import java.io.File;

/**
 * Registers itself as the real-data callback, so the SDK hands each stream buffer to invoke.
 */
public class RiscoDahuaP2PCamera extends RiscoCamera implements CB_fRealDataCallBackEx {
    private static final String TAG = RiscoDahuaP2PCamera.class.getSimpleName();

    public RiscoDahuaP2PCamera(Activity activity, int id, CameraFragment.CameraScreenType cameraScreenType,
                               SurfaceView surfaceView, RiscoCamViewListener riscoCamViewListener) {
        super(activity, id, cameraScreenType, surfaceView, riscoCamViewListener);
    }

    /**
     * On a repeat login, the existing connector is reset and mLoginHandle is cleared, so a stale
     * handle never survives into the new session. On first use, a connector bound to this camera
     * is created.
     */
    private void resetDHProxyClient() {
        if (mDHProxyClient != null) {
            mDHProxyClient.reset();
            mLoginHandle = 0;
        } else {
            mDHProxyClient = new RiscoDahuaP2PCameraConnector(this);
        }
    }

    /**
     * When non-null, the thumbnail decode callback saves a per-channel JPEG under this NVR's id.
     * It is set only through setNvrDevice.
     */
    NVR nvrDevice = null;

    @Override
    public long login(int cameraId, RiscoCameraListener mRiscoCameraListener) {
        this.mRiscoCameraListener = mRiscoCameraListener;

        // Passed to the connector's login; its value becomes the error code reported when login
        // returns 0.
        Integer error = new Integer(0);
        // Standalone cameras open their own session. NVR channels reuse the single NVR login
        // handle and skip all stream setup here.
        if (!isNvr()) {
            resetDHProxyClient();
            // The decoder port is taken before login so that invoke and the display callback have
            // a port to feed once data flows.
            playPort = IPlaySDK.PLAYGetFreePort();

            // Network timeouts and retry count are applied globally before login, so the
            // connection attempt uses TIMEOUT and TRY_NUMBER.
            NET_PARAM stuNetParam = new NET_PARAM();
            stuNetParam.nConnectTime = TIMEOUT;
            stuNetParam.nConnectTryNum = TRY_NUMBER;
            stuNetParam.nWaittime = TIMEOUT;
            INetSDK.SetNetworkParam(stuNetParam);

            NET_DEVICEINFO deviceInfo = new NET_DEVICEINFO();
            mLoginHandle = mDHProxyClient.login(deviceInfo, error);
            // A zero handle means login failed, so PTZ capability is queried only with a live
            // handle.
            if (mLoginHandle != 0) {
                mIsPtz = isPtzRequest(mLoginHandle);
            }
            if (mLoginHandle != 0) {
                boolean success = startRealPlay();
                if (success) {
                    // The data callback is attached only when real play produced a handle;
                    // otherwise invoke would never receive buffers.
                    if (lRealHandle != 0) {
                        INetSDK.SetRealDataCallBackEx(lRealHandle,
                                this, 0x00000001);
                    }
                    IPlaySDK.PLAYSetDisplayCallBack(playPort, new PlayCallBackR(), 0);
                } else {
                    // "22" covers the case where login succeeded but real play did not start. A
                    // failed login instead reports the connector's error value.
                    reportError("22");
                }
            } else {
                reportError("" + error);
            }
            // Returns the handle even on failure, so callers detect failure by checking for 0.
            return mLoginHandle;
        } else {
            // Neither playPort nor the callbacks are set in this branch; setupFrom and
            // setupForRealPlay cover them for NVR channels.
            mLoginHandle = RiscoDahuaP2PNvr.getInstance().getLoginHandle();
            mIsPtz = isPtzRequest(mLoginHandle);

            return mLoginHandle;
        }
    }

    @Override
    public void takeImage(final Activity activity, final int cameraId, final int snapWidth, final int snapHeight, RiscoCamViewListener mCamViewListener, final VideoEventManager.VideoEventListener listener) {
        final RiscoCamViewListener camViewListener = mCamViewListener;
        // The listener is kept in SharedState because the snapshot result arrives later through
        // the SDK callback, not from this call.
        SharedState.getInstance().setVideoEventListenerSnap(listener);
        mCameraId = cameraId;
        mSnapWidth = snapWidth;
        mSnapHeight = snapHeight;

        // Login runs with a null listener, and snap is attempted only when a handle was obtained.
        login(cameraId, null);
        if (mLoginHandle != 0) {
            snap(snapWidth, snapHeight, camViewListener);
        }
    }

    @Override
    public void ptzPresetMoveTo(byte index) {
        // Move-to-preset and set-preset share this call and differ only in the command value; the
        // preset index goes in the second byte argument.
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 10, (byte) 0, index, (byte) 0, false);
        ptzIsError(res, "INetSDK.SDKPTZControl (move to preset)");
    }

    @Override
    public boolean ptzPresetSet(byte index) {
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 11, (byte) 0, index, (byte) 0, false);
        return ptzIsError(res, "INetSDK.SDKPTZControl (preset attach)");
    }

    @Override
    public void ptzMoveToHome() {
        boolean res = INetSDK.SDKPTZControlEx(mLoginHandle, mChannel, 67, 1800, 0, 1, false);
        ptzIsError(res, "INetSDK.SDKPTZControlEx");
    }

    @Override
    public void ptzRotate180() {
        // Reads the current VideoInOptions config as text into a 5000-char buffer, waiting up to
        // 2000. The text is parsed into a struct, edited, then packed and written back.
        char[] szBuffer = new char[5000];
        boolean res;
        Integer nerror = new Integer(5);

        res = INetSDK.GetNewDevConfig(mLoginHandle, "VideoInOptions", mChannel,
                szBuffer, 5000, nerror, 2000);
        ptzIsError(res, "INetSDK.GetNewDevConfig");

        if (res) {
            CFG_VIDEO_IN_OPTIONS videoInOptions = new CFG_VIDEO_IN_OPTIONS();
            res = INetSDK.ParseData("VideoInOptions", szBuffer, videoInOptions, null);
            if (res) {
                int newDegree;
                // Toggle between two states: byRotate90 0 becomes 4 and records 180 degrees, while
                // 4 becomes 0 and records 0. Any other value is written back unchanged, with
                // newDegree 0.
                if (videoInOptions.byRotate90 == 0) {
                    newDegree = 180;
                    videoInOptions.byRotate90 = 4;
                } else if (videoInOptions.byRotate90 == 4) {
                    newDegree = 0;
                    videoInOptions.byRotate90 = 0;
                } else {
                    newDegree = 0;
                }

                // Night and normal option sets get the same value, so the rotation holds in both
                // modes.
                videoInOptions.stuNightOptions.byRotate90 = videoInOptions.byRotate90;
                videoInOptions.stuNormalOptions.byRotate90 = videoInOptions.byRotate90;

                char[] szOutBuffer = new char[32 * 1024];
                nerror = new Integer(5);
                res = INetSDK.PacketData("VideoInOptions", videoInOptions, szOutBuffer, 32 * 1024);
                ptzIsError(res, "INetSDK.PacketData");
                res = INetSDK.SetNewDevConfig(mLoginHandle, "VideoInOptions", mChannel,
                        szOutBuffer, 32 * 1024, nerror, 0, 2000);
                // mPtzRotationDegrees changes only after the device accepts the write.
                if (res) {
                    mPtzRotationDegrees = newDegree;
                }
                ptzIsError(res, "INetSDK.SetNewDevConfig");
            }
        }
    }

    @Override
    public void flip() {
        char[] szBuffer = new char[5000];
        boolean res;
        Integer nerror = new Integer(5);

        res = INetSDK.GetNewDevConfig(mLoginHandle, "VideoInOptions", mChannel,
                szBuffer, 5000, nerror, 2000);
        ptzIsError(res, "INetSDK.GetNewDevConfig");

        if (res) {
            CFG_VIDEO_IN_OPTIONS videoInOptions = new CFG_VIDEO_IN_OPTIONS();
            res = INetSDK.ParseData("VideoInOptions", szBuffer, videoInOptions, null);
            if (res) {
                // Each of the three mirror flags is inverted independently, so two calls to flip
                // restore the original state.
                videoInOptions.stuNightOptions.bMirror = !videoInOptions.stuNightOptions.bMirror;
                videoInOptions.stuNormalOptions.bMirror = !videoInOptions.stuNormalOptions.bMirror;
                videoInOptions.bMirror = !videoInOptions.bMirror;

                char[] szOutBuffer = new char[32 * 1024];
                nerror = new Integer(5);
                res = INetSDK.PacketData("VideoInOptions", videoInOptions, szOutBuffer, 32 * 1024);
                ptzIsError(res, "INetSDK.PacketData");
                res = INetSDK.SetNewDevConfig(mLoginHandle, "VideoInOptions", mChannel,
                        szOutBuffer, 32 * 1024, nerror, 0, 2000);
                ptzIsError(res, "INetSDK.SetNewDevConfig");
            }
        }
    }

    @Override
    public boolean ptzMove(int type) {
        // The caller's type is sent as the direction command with both speed bytes at 5. A final
        // false starts motion; ptzMoveStop sends the same command with true. Unlike the other PTZ
        // methods, this returns the raw SDK result.
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, type, (byte) 5, (byte) 5, (byte) 0, false);
        ptzIsError(res, "INetSDK.SDKPTZControl (move " + type + ")");
        return res;
    }

    @Override
    public void ptzMoveStop(int type) {
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, type, (byte) 5, (byte) 5, (byte) 0, true);
        ptzIsError(res, "INetSDK.SDKPTZControl (move)");
    }

    @Override
    public void ptzZoomIn() {
        // Zoom uses command 4 for in and 5 for out, at speed 15. The stop methods repeat the
        // command with speed 0 and the stop flag true.
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 4, (byte) 0, (byte) 15, (byte) 0, false);
        ptzIsError(res, "INetSDK.SDKPTZControl (zoom in)");
    }

    @Override
    public void ptzZoomInStop() {
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 4, (byte) 0, (byte) 0, (byte) 0, true);
        ptzIsError(res, "INetSDK.SDKPTZControl (zoom)");
    }

    @Override
    public void ptzZoomOut() {
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 5, (byte) 0, (byte) 15, (byte) 0, false);
        ptzIsError(res, "INetSDK.SDKPTZControl (zoom out)");
    }

    @Override
    public void ptzZoomOutStop() {
        boolean res = INetSDK.SDKPTZControl(mLoginHandle, mChannel, 5, (byte) 0, (byte) 0, (byte) 0, true);
        ptzIsError(res, "INetSDK.SDKPTZControl (zoom)");
    }

    /**
     * SetSnapRevCallBack takes no login handle, so the SharedState flag ensures one registration
     * serves every camera. Images arrive through SnapshotReceivedCallback.
     */
    private void snap(int snapWidth, int snapHeight, RiscoCamViewListener mCamViewListener) {
        this.mSnapWidth = snapWidth;
        this.mSnapHeight = snapHeight;

        SharedState sharedState = SharedState.getInstance();
        if (!sharedState.isTestfSnapSet()) {
            sharedState.setTestfSnapSet(true);

            INetSDK.SetSnapRevCallBack(new SnapshotReceivedCallback());
        }

        // The request runs off the caller's thread. Only a failed request is handled here; success
        // is reported by the registered callback.
        new Thread(() -> {
            SNAP_PARAMS stuSnapParams = new SNAP_PARAMS();
            stuSnapParams.Channel = mChannel;
            stuSnapParams.Quality = 3;
            stuSnapParams.ImageSize = 1;
            stuSnapParams.mode = 0;
            stuSnapParams.InterSnap = 5;
            stuSnapParams.CmdSerial = 100;

            boolean bSnapPictureEx = INetSDK.SnapPictureEx(mLoginHandle, stuSnapParams);
            if (!bSnapPictureEx) {
                // The failure is reported with a null image, and the listener is cleared so a
                // later snapshot cannot call it again.
                if (SharedState.getInstance().getVideoEventListenerSnap() != null) {
                    SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(mCameraId, null);
                    SharedState.getInstance().setVideoEventListenerSnap(null);
                }
                if (mCamViewListener != null) {
                    Activity activity = mWeakActivity.get();
                    // If the activity has already been collected, the view listener is skipped,
                    // because there is no UI thread to post to.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> mCamViewListener.onStreamingError(""));
                }
            }

        }).start();
    }

    public void setLoginHandle(long loginHandle) {
        mLoginHandle = loginHandle;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    /**
     * Shares the NVR's session, local port and connector, but takes a fresh decoder port so each
     * channel decodes on its own.
     */
    public void setupFrom(RiscoDahuaP2PNvr riscoDahuaP2PNvr) {
        mLoginHandle = riscoDahuaP2PNvr.getLoginHandle();
        playPort = IPlaySDK.PLAYGetFreePort();
        mLocalPort = riscoDahuaP2PNvr.getLocalPort();
        mDHProxyClient = riscoDahuaP2PNvr.getDHProxyClient();
    }

    /**
     * Only data type 0 reaches the decoder, and the same buffer is copied into the record port
     * while recording. The length comes from bBuffer.length rather than dwBufSize.
     */
    @Override
    public void invoke(long lRealHandle1, int dwDataType, byte[] bBuffer, int dwBufSize, int param) {
        if (dwDataType == 0 && playPort != 0) {
            IPlaySDK.PLAYInputData(playPort, bBuffer, bBuffer.length);

            if (isRecording && recordPort != 0) {
                IPlaySDK.PLAYInputData(recordPort, bBuffer, bBuffer.length);
            }
        }
    }

    /**
     * Synchronized and static, so concurrent thumbnail threads do not race while creating
     * directories. For nvrID 3 and channel 2, the path is nvr/nvr_3/ch_2.jpeg. Returns false when
     * the base directory cannot be created, and otherwise whatever PLAYCatchPicEx reports (nonzero
     * means success).
     */
    static synchronized boolean makeSnapshot(int playPort, int nvrID, int channel) {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "nvr");
        File nvrDir = new File(Environment.getExternalStorageDirectory() + File.separator + "nvr" + File.separator + "nvr_" + nvrID);
        if (!(dir.exists() && dir.isDirectory())) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        // The result is ignored, so an existing folder is not treated as an error.
        nvrDir.mkdir();

        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "nvr" +
                File.separator + "nvr_" + nvrID + File.separator + "ch_" + channel + ".jpeg");

        int success = IPlaySDK.PLAYCatchPicEx(playPort, file.getAbsolutePath(), 1);

        return success != 0;
    }

    /**
     * A Runnable posted to mHandler once the first frame is decoded; it carries an optional Bitmap
     * through its getter and setter.
     */
    public abstract static class RiscoNvrThumbnailVideoStartComplition implements Runnable {
        Bitmap snapshot = null;

        public Bitmap getSnapshot() {
            return snapshot;
        }

        public void setSnapshot(Bitmap snapshot) {
            this.snapshot = snapshot;
        }
    }

    /**
     * Opens real play with stream type 3 on mChannel, then opens a 500 KB decoder stream and plays
     * it into m_PlayView. If the play step fails, the stream is closed before returning false.
     */
    public boolean startThumbnailRealPlay(final RiscoNvrThumbnailVideoStartComplition completion) {
        lRealHandle = INetSDK.RealPlayEx(mLoginHandle, mChannel, 3);
        if (lRealHandle == 0) {
            return false;
        }
        boolean result = IPlaySDK.PLAYOpenStream(playPort, null, 0, 500 * 1024) != 0;
        if (result == true) {
            result = IPlaySDK.PLAYPlay(playPort, m_PlayView) != 0;
            if (result == false) {
                IPlaySDK.PLAYCloseStream(playPort);
                return false;
            }
        } else {
            return false;
        }

        // Frames are ignored while playPort is 0 or the frame type is 0. The first other frame
        // saves the thumbnail if needed, unregisters this callback and posts the completion.
        IPlaySDK.PLAYSetVisibleDecCallBack(playPort, (port, frame, size, frameInfo, dwUser) -> {
            if (playPort == 0 || frameInfo.nType == 0) {
                return;
            }

            if (nvrDevice != null) {
                boolean shouldUpdate = RiscoDahuaP2PNvr.getInstance().shouldUpdateSnapshot(mChannel);

                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "nvr" +
                        File.separator + "nvr_" + nvrDevice.getId() + File.separator + "ch_" + mChannel + ".jpeg");
                boolean fileExists = file.exists();

                // With shouldUpdate set, an existing thumbnail is deleted and captured again;
                // otherwise an existing file is kept.
                if (file.exists() && shouldUpdate) {
                    file.delete();
                    fileExists = false;
                }

                if (!fileExists) {
                    // Store a thumbnail of the first decoded frame for this channel
                    new Thread() {
                        @Override
                        public void run() {
                            // The file is written on its own thread so the decoder callback
                            // returns quickly.
                            makeSnapshot(playPort, nvrDevice.getId(), mChannel);
                        }
                    }.start();
                }
            }

            // Unregistering here makes the thumbnail and completion run once per
            // startThumbnailRealPlay call.
            IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0);
            mHandler.post(completion);
        }, 0);

        return true;
    }

    /**
     * Performs the same callback wiring that login does for a standalone camera, for NVR channels
     * set up through setupFrom.
     */
    public void setupForRealPlay() {
        m_callback = new RealDataCallBackExR();
        if (lRealHandle != 0) {
            INetSDK.SetRealDataCallBackEx(lRealHandle,
                    this, 0x00000001);
        }
        IPlaySDK.PLAYSetDisplayCallBack(playPort, new PlayCallBackR(), 0);
    }

    /**
     * invoke reads both values on every buffer; recording takes effect only while recordPort is
     * nonzero.
     */
    public void setupForRecord(boolean isRecording, int recordPort) {
        this.isRecording = isRecording;
        this.recordPort = recordPort;
    }

    public void setNvrDevice(NVR device) {
        this.nvrDevice = device;
    }
}
