/*
 * Wraps a network camera's live stream, local file playback, recording, two-way talk, snapshots
 * and PTZ queries around the NetSDK, PlaySDK and CodecSDK, leaving login, snapshot capture and PTZ
 * moves to subclasses. After a subclass has logged in and set mLoginHandle, startRealPlay opens
 * playPort and starts the device stream, and RealDataCallBackExR pushes each video buffer into
 * playPort and, while recording, into recordPort. Talk runs both ways: device audio goes into
 * talkPort through AudioDataCallBackR, and microphone buffers are encoded by AudioRecord and sent
 * by TalkAudioSender. Results reach the UI only through mHandler on the main looper. The
 * shouldStop flag, the handles and the port numbers are shared across these paths, and a value of
 * 0 means "not open".
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.company.CodecSDK.AAC_ENC_Format;
import com.company.CodecSDK.AudioBuf;
import com.company.CodecSDK.ICodecSDK;
import com.company.CodecSDK.Setformat;
import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CB_fSnapRev;
import com.company.NetSDK.CB_pfAudioDataCallBack;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_PTZ_PRESET_LIST;
import com.company.NetSDK.NET_SPEAK_PARAM;
import com.company.NetSDK.NET_TALK_TRANSFER_PARAM;
import com.company.NetSDK.SDKDEV_TALKFORMAT_LIST;
import com.company.NetSDK.SDK_PRODUCTION_DEFNITION;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.views.RiscoCamViewListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RiscoCamera {
    /**
     * Receives the live stream started by startRealPlay. Only buffers of data type 0 are used;
     * each is fed to the display port and also to recordPort while isRecording is set, so a
     * recording gets exactly the bytes being shown.
     */
    public class RealDataCallBackExR implements CB_fRealDataCallBackEx {

        @Override
        public void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param) {
            if (dwDataType == 0) {
                IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
                if (isRecording) {
                    IPlaySDK.PLAYInputData(recordPort, pBuffer, pBuffer.length);
                }
            }
        }
    }

    /**
     * Installed by setRiscoCameraListener, it waits for the first decoded frame that has a
     * non-zero width and height. It then clears the display, decode and visible-decode callbacks
     * so that it cannot fire again, and notifies the camera listener once on the main thread.
     */
    public class PlayVisibleDecCBFun implements IPlaySDKCallBack.fVisibleDecCBFun {
        @Override
        public void invoke(int nPort, byte[] pFrameBuf, int nBufLen, IPlaySDKCallBack.FRAME_INFO pFrameInfo, long nUser) {
            if (pFrameInfo.nWidth != 0 && pFrameInfo.nHeight != 0) {
                IPlaySDK.PLAYSetDisplayCallBack(playPort, null, 0L);
                IPlaySDK.PLAYSetDecodeCallBack(playPort, null, 0L);
                IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, null, 0L);
                IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0L);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRiscoCameraListener != null) {
                            mRiscoCameraListener.playCallback();
                        }
                    }
                });
            }
        }
    }

    /**
     * Installed on the file playback port by startFilePlay. On the first displayed frame it
     * removes itself and the visible-decode callback, so playCallback is posted to the main thread
     * only once per playback start.
     */
    public class PlayCallBackR implements IPlaySDKCallBack.fDisplayCBFun {
        @Override
        public void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, long nReserved) {
            IPlaySDK.PLAYSetDisplayCallBack(playPort, null, 0L);
            IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, null, 0L);
            IPlaySDK.PLAYSetVisibleDecCallBack(playPort, null, 0L);

            mHandler.post(() -> {
                if (mRiscoCameraListener != null) {
                    mRiscoCameraListener.playCallback();
                }
            });
        }
    }

    /**
     * Audio-capture callback opened by StartAudioRecord. Each raw microphone buffer is encoded and
     * framed by AudioRecord and sent on the current talk handle. Exceptions are caught and
     * dropped, so a single failed buffer does not propagate back into the capture callback.
     */
    public class TalkAudioSender implements IPlaySDKCallBack.pCallFunction {
        @Override
        public void invoke(byte[] pRecordBuffer, int RecordSize, long nReserved) {
            try {
                byte[] sendData = AudioRecord(pRecordBuffer);
                INetSDK.TalkSendData(m_TalkHandle, sendData);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Handles audio coming back from the device during talk. Only data of type 1 on the current
     * talk handle is played, into port 100 for encode type 0 and into port 99 otherwise, matching
     * the ports that StartAudioRecord opens.
     */
    public class AudioDataCallBackR implements CB_pfAudioDataCallBack {
        @Override
        public void invoke(long iTalkHandle, byte[] pDataBuf, byte DataType) {
            if (m_TalkHandle == iTalkHandle && 1 == DataType) {
                talkPort = 99;
                if (m_TalkFormatList.type[nCurType].encodeType == 0) {
                    talkPort = 100;
                    for (int i = 0; i < pDataBuf.length; i++) {
                        // Adding 128 to each byte of encode-type-0 audio converts between signed
                        // and unsigned 8-bit samples in place. For example, -128 becomes 0, and 0
                        // becomes 128, which is stored as (byte) -128.
                        byte temp = (byte) (pDataBuf[i] + 128);
                        pDataBuf[i] = temp;
                    }
                }
                IPlaySDK.PLAYInputData(talkPort, pDataBuf, pDataBuf.length);
            }
        }
    }

    /**
     * Disconnect callback registered for this camera. It turns a lost connection into a streaming
     * error through reportError, and it does nothing once the activity has been collected.
     */
    public class DeviceDisConnectR implements CB_fDisConnect {
        @Override
        public void invoke(long loginHandle, String deviceAddress, int devicePort) {
            Activity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            String message = activity.getString(R.string.camera_connection_failed);
            reportError(message);
        }
    }

    /**
     * Delivers a snapshot to the shared snapshot listener in SharedState. Nothing happens when no
     * listener is set or the activity is gone.
     */
    public class SnapshotReceivedCallback implements CB_fSnapRev {
        @Override
        public void invoke(long lLoginid, byte[] pImageBuf, int imageLength, int cmdSerial, int reserved) {
            Activity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }

            if (SharedState.getInstance().getVideoEventListenerSnap() == null) {
                return;
            }

            // cmdSerial == 0 reports a null snapshot. Either way the snapshot listener is cleared
            // afterwards, so each request is answered once.
            if (cmdSerial == 0) {
                SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshot(mCameraId, null);
                SharedState.getInstance().setVideoEventListenerSnap(null);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Without a target size, the image is decoded at half its width and height
                // (inSampleSize 2). With a target size, a bounds-only pass reads the image
                // dimensions first, so that calculateInSampleSize can choose a reduction factor
                // before the full decode.
                if (mSnapWidth == 0 || mSnapHeight == 0) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 2;
                } else {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(pImageBuf, 0, imageLength, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = VideoEventManager.calculateInSampleSize(options, mSnapWidth, mSnapHeight);
                }

                Bitmap image = BitmapFactory.decodeByteArray(pImageBuf, 0, imageLength, options);
                SharedState.getInstance().getVideoEventListenerSnap().didFinishSnapshotImage(mCameraId, image);
                SharedState.getInstance().setVideoEventListenerSnap(null);
            }
        }
    }

    public static final String TAG = "RiscoCamera";

    /**
     * kPresetCount is the threshold that supportsPresetsRequest compares against PresetMax. A
     * device reports presets as supported only when PresetMax is above 3.
     */
    public static final int TRY_NUMBER = 1;
    public static final int kPresetCount = 3;
    public static final int TIMEOUT = 30 * 1000;
    protected String ipAddress;
    protected int port = -1;
    protected String username;
    protected String password;
    protected int mLocalPort;
    protected int mChannel;
    protected int mCameraType;
    protected int mCameraId;
    protected CameraFragment.CameraScreenType mScreenType;
    protected boolean mIsSupportsPresets;
    protected boolean mIsFilePlaying;
    protected int mPlayProgress;
    protected int mPtzRotationDegrees;
    private NET_PTZ_PRESET_LIST mPtzPresetList;
    /**
     * Talk handle returned by StartTalkEx, and 0 when no talk session is open. Both
     * TalkAudioSender and AudioDataCallBackR read it from SDK callback threads.
     */
    public long m_TalkHandle = 0L;
    protected long m_aacHandle = 0L;
    protected long m_amrHandle = 0L;
    /**
     * Index of the talk format in use. Nothing in this class assigns it after its declaration, so
     * the first entry of m_TalkFormatList is always the one used.
     */
    private int nCurType = 0;
    public boolean m_bRecordStatus = false;
    protected boolean m_bOpenAudioRecord = false;
    protected SDKDEV_TALKFORMAT_LIST m_TalkFormatList = new SDKDEV_TALKFORMAT_LIST();
    /**
     * Set by surface destruction, logout and stopRealPlay, and cleared only by setPreLogin.
     * Subclasses read it through isShouldStop to abandon work in progress.
     */
    protected AtomicBoolean shouldStop = new AtomicBoolean(false);
    /**
     * Encode configuration cached by getVideoSize. Once it is non-null, videoSizeRect is returned
     * as it stands and the device is not queried again.
     */
    private CFG_ENCODE_INFO encodeInfo = null;
    private Rect videoSizeRect = new Rect();

    protected RealDataCallBackExR m_callback;
    protected long lRealHandle;
    /**
     * Port numbers use 0 to mean closed. pauseRealPlay, stopFilePlay and stopTalk skip their
     * teardown when the matching port is 0.
     */
    protected int playPort = 1;
    protected int filePlayPort = 0;
    protected int talkPort = 99;
    private boolean m_iNvr = false;
    protected int recordPort;
    protected boolean isRecording;
    protected boolean mIsPtz;

    protected RiscoDahuaP2PCameraConnector mDHProxyClient;

    protected long mLoginHandle;
    protected SurfaceView m_PlayView;
    protected Handler mHandler;
    protected DeviceDisConnectR disConnect = new DeviceDisConnectR();
    protected RiscoCameraListener mRiscoCameraListener;
    protected RiscoCamViewListener mRiscoCamViewListener;
    protected WeakReference<Activity> mWeakActivity;

    protected int mSnapWidth;
    protected int mSnapHeight;

    /**
     * The path, sound flag and listener of the last startFilePlay call. resumeFilePlay reuses them
     * to restart playback.
     */
    private String path;
    private boolean aPlaySound;
    private RiscoCamViewListener aRiscoCamViewListener;

    /**
     * Surface lifecycle events are forwarded to overridable hooks. Destroying the surface always
     * stops live play, so the decoder never keeps drawing to a view that no longer exists.
     */
    public RiscoCamera(Activity context, int channel, CameraFragment.CameraScreenType type, SurfaceView playView, RiscoCamViewListener listener) {
        mCameraId = channel;
        mScreenType = type;
        m_PlayView = playView;
        mWeakActivity = new WeakReference<>(context);
        mRiscoCamViewListener = listener;
        mHandler = new Handler(Looper.getMainLooper());

        try {
            if (m_PlayView != null && m_PlayView.getHolder() != null) {
                m_PlayView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        videoSurfaceCreated();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        videoSurfaceChanged();
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        videoSurfaceDestryed();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises shouldStop before stopping, so that a subclass still logging in or starting a stream
     * sees the stop request.
     */
    protected void videoSurfaceDestryed() {
        shouldStop.set(true);
        stopRealPlay();
    }

    protected void videoSurfaceChanged() {

    }

    protected void videoSurfaceCreated() {

    }

    /**
     * Shares the live and login handles of another camera object without opening anything new.
     * Stopping either object afterwards acts on the same device stream.
     */
    public void copyFrom(RiscoDahuaP2PCamera p2pCameraProxy) {
        lRealHandle = p2pCameraProxy.lRealHandle;
        mLoginHandle = p2pCameraProxy.mLoginHandle;
    }

    /**
     * Detaches the disconnect callback first, then stops recording and talk before live play.
     * Recording is fed from the live-data callback, so it has to end while that stream still
     * exists. For an NVR the proxy client and login handle are kept, because only non-NVR cameras
     * log out here.
     */
    public void logout() {
        DahuaSDK.deAttachDisconnectionCallback(disConnect);
        shouldStop.set(true);
        stopRecord();
        stopTalk();
        stopRealPlay();

        if (!isNvr()) {
            if (null != mDHProxyClient) {
                mDHProxyClient.logout();
                mLoginHandle = 0L;
            }

            mDHProxyClient = null;
        }

        m_callback = null;
        stopFilePlay();
        SharedState.getInstance().setTestfSnapSet(false);
    }

    public boolean startRealPlay() {
        return startRealPlay(true);
    }

    /**
     * Opens playPort with a 512,000-byte stream buffer, attaches it to the view, and then requests
     * the device stream on mChannel. Each failed step undoes the earlier ones and sets playPort to
     * 0. Sound starts only when requested and when no snapshot listener is waiting, and failing to
     * start sound also tears down the stream.
     */
    public boolean startRealPlay(boolean aPlaySound) {
        Log.d(TAG, "Starting camera name = " + getCameraId() + ", playPort = " + playPort);
        boolean iRet = IPlaySDK.PLAYOpenStream(playPort, null, 0, 512 * 1000) != 0;
        if (iRet) {
            iRet = IPlaySDK.PLAYPlay(playPort, m_PlayView) != 0;
            if (iRet) {
                lRealHandle = INetSDK.RealPlayEx(mLoginHandle, mChannel, 3);
                if (lRealHandle == 0) {
                    Log.d(TAG, "Starting camera name = " + getCameraId() + " lRealHandle = 0");
                    IPlaySDK.PLAYStop(playPort);
                    IPlaySDK.PLAYCloseStream(playPort);
                    playPort = 0;
                    return false;
                }

                Log.d(TAG, "Starting camera name = " + getCameraId() + " INetSDK.RealPlayEx OK");
                if (aPlaySound && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                    Log.d(TAG, "Starting camera name = " + getCameraId() + " aPlaySound && SharedState.getInstance().getVideoEventListenerSnap() ");
                    iRet = IPlaySDK.PLAYPlaySound(playPort) != 0;
                    if (!iRet) {
                        INetSDK.StopRealPlayEx(lRealHandle);
                        IPlaySDK.PLAYStop(playPort);
                        IPlaySDK.PLAYCloseStream(playPort);
                        playPort = 0;
                        Log.d(TAG, "Starting camera name = " + getCameraId() + " aPlaySound && SharedState.getInstance().getVideoEventListenerSnap() FAILED");
                        return false;
                    }
                }

                Log.d(TAG, "Started camera name = " + getCameraId());
                return true;
            }

            Log.d(TAG, "Starting camera name = " + getCameraId() + " IPlaySDK.PLAYCloseStream(playPort);");
            IPlaySDK.PLAYCloseStream(playPort);
            playPort = 0;
        } else {
            Log.d(TAG, "Starting camera name = " + getCameraId() + " IPlaySDK.PLAYOpenStream(playPort); FAILED");
        }

        return false;
    }

    public boolean isNvr() {
        return m_iNvr;
    }

    public void setNvr(boolean aNvr) {
        m_iNvr = aNvr;
    }

    /**
     * Stops rendering and sound but leaves the device stream and the open port in place.
     * resumeRealPlay restarts both on the same port.
     */
    public void pauseRealPlay() {
        if (playPort != 0) {
            IPlaySDK.PLAYStop(playPort);
            IPlaySDK.PLAYStopSound();
        }
    }

    public void resumeRealPlay() {
        IPlaySDK.PLAYPlay(playPort, m_PlayView);
        IPlaySDK.PLAYPlaySound(playPort);
    }

    /**
     * Synchronized, so the surface callback and logout cannot tear down the same stream at once.
     * Ports are closed only when a live handle exists, and on API levels above 23 only. The handle
     * and the port are reset to 0 in every case, so isPlaying then reports false.
     */
    public synchronized void stopRealPlay() {
        shouldStop.set(true);

        Log.d(TAG, "Stoping camera " + lRealHandle + ", port " + playPort + ", name = " + getCameraId());
        if (0 != lRealHandle) {
            INetSDK.StopRealPlayEx(lRealHandle);
            if (playPort != 0) {
                IPlaySDK.PLAYStopSound();
                if (Build.VERSION.SDK_INT > 23) {
                    IPlaySDK.PLAYStopSoundShare(playPort);
                    IPlaySDK.PLAYStop(playPort);
                    IPlaySDK.PLAYCloseStream(playPort);
                }
            }
        }

        lRealHandle = 0;
        playPort = 0;
        Log.d(TAG, "Stopped camera " + lRealHandle + ", port " + playPort + ", name = " + getCameraId());
    }

    /**
     * A position of -1 means that playback starts from the beginning.
     */
    public void startFilePlay(String path, boolean aPlaySound, RiscoCamViewListener aRiscoCamViewListener) {
        this.startFilePlay(path, aPlaySound, aRiscoCamViewListener, -1.0F);
    }

    /**
     * Takes a free port for the file, starts video and optional sound, and seeks only when the
     * position is positive. The end-of-file callback clears mIsFilePlaying and tells the listener
     * given here.
     */
    public void startFilePlay(String path, boolean aPlaySound, RiscoCamViewListener aRiscoCamViewListener, float position) {
        if (path == null) {
            return;
        }

        this.path = path;
        this.aPlaySound = aPlaySound;
        this.aRiscoCamViewListener = aRiscoCamViewListener;

        filePlayPort = IPlaySDK.PLAYGetFreePort();
        IPlaySDK.PLAYOpenFile(filePlayPort, path);
        IPlaySDK.PLAYPlay(filePlayPort, m_PlayView);
        if (aPlaySound) {
            IPlaySDK.PLAYPlaySound(filePlayPort);
        }

        if (position > 0) {
            IPlaySDK.PLAYSetPlayPos(filePlayPort, position);
        }

        PlayCallBackR callback = new PlayCallBackR();
        IPlaySDK.PLAYSetDisplayCallBack(filePlayPort, callback, 0L);

        IPlaySDK.PLAYSetFileEndCallBack(filePlayPort, (n, userData) -> {
            mIsFilePlaying = false;
            if (aRiscoCamViewListener != null) {
                aRiscoCamViewListener.onPlayFileVideoEnd();
            }
        }, 0L);

        mIsFilePlaying = true;
        mPlayProgress = 0;
    }

    public void stopFilePlay() {
        if (filePlayPort != 0) {
            IPlaySDK.PLAYStop(filePlayPort);
            IPlaySDK.PLAYStopSound();
            IPlaySDK.PLAYCloseFile(filePlayPort);
            filePlayPort = 0;
        }

        mIsFilePlaying = false;
        mPlayProgress = 0;
    }

    public float pauseFilePlay() {
        // Reads the current position before stopping, so the caller can later pass it to
        // resumeFilePlay.
        float position = IPlaySDK.PLAYGetPlayPos(filePlayPort);
        IPlaySDK.PLAYStop(filePlayPort);
        IPlaySDK.PLAYStopSound();
        mIsFilePlaying = false;
        return position;
    }

    /**
     * Restarts playback from the path, sound flag and listener stored by the last startFilePlay,
     * beginning at the given position.
     */
    public void resumeFilePlay(float position, boolean aPlaySoun, SurfaceView tmpView) {
        stopFilePlay();
        startFilePlay(path, aPlaySound, aRiscoCamViewListener, position);
        mIsFilePlaying = true;
    }

    /**
     * Recording needs an active live stream and no recording already running. It opens a separate
     * stream port with no view; RealDataCallBackExR then mirrors each live buffer into that port,
     * and PLAYStartDataRecord writes those buffers to fileName.
     */
    public boolean startRecord(String fileName) {
        if (isRecording || lRealHandle == 0) return false;

        // The error callback keeps only a weak reference of its own to the activity, so a
        // recording that is left running does not keep the activity alive.
        WeakReference<Activity> weakActivity = new WeakReference<>(mWeakActivity.get());

        recordPort = IPlaySDK.PLAYGetFreePort();
        boolean retVal = IPlaySDK.PLAYOpenStream(recordPort, null, 0, 1024 * 100) != 0;
        if (retVal) {
            retVal = IPlaySDK.PLAYPlay(recordPort, (SurfaceView) null) != 0;
            if (retVal) {
                // When a recording error occurs, this shows a dialog, stops the recording and
                // reports a streaming error. The message becomes more specific when external
                // storage is unavailable.
                IPlaySDKCallBack.fRecordErrorCallBack callback = (errorType, userData) -> {
                    LogDebug.i(TAG, "fRecordErrorCallBack, var1=" + errorType + ", var2=" + userData);
                    Activity activity = weakActivity.get();
                    if (activity == null) return;
                    String message = activity.getString(R.string.unknown_error_message);
                    if (!VideoEventManager.isExternalStorageAvailable()) {
                        message = activity.getString(R.string.external_storage_not_available);
                    }
                    DialogManager.getInstance().showErrorDialog(activity, message, activity.getString(R.string.general_error));
                    stopRecord();
                    reportError(message);
                };

                retVal = IPlaySDK.PLAYStartDataRecord(recordPort, fileName, 5, callback, 0L) != 0;
                isRecording = retVal;

                // If recording cannot start, the port is closed and any file already created at
                // fileName is deleted, so no empty or partial recording is left behind.
                if (!retVal) {
                    IPlaySDK.PLAYStop(recordPort);
                    IPlaySDK.PLAYCloseStream(recordPort);
                    File f = new File(fileName);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            } else {
                IPlaySDK.PLAYCloseStream(recordPort);
            }
        }

        return isRecording;
    }

    public void stopRecord() {
        if (!isRecording) return;

        if (recordPort != 0) {
            // isRecording is cleared before the port is closed, so RealDataCallBackExR stops
            // feeding recordPort before its stream goes away.
            isRecording = false;
            IPlaySDK.PLAYStopDataRecord(recordPort);
            IPlaySDK.PLAYStop(recordPort);
            IPlaySDK.PLAYCloseStream(recordPort);
            recordPort = 0;
        }
    }

    /**
     * Sets up two-way audio in order: query the device's talk formats, prepare an encoder for
     * encode types 8 and 3, set the device's talk modes, open the talk session with
     * AudioDataCallBackR, and then start microphone capture. Any failed step logs and returns.
     */
    public void startTalk() {
        boolean ret = false;
        if (INetSDK.QueryDevState(mLoginHandle, 9, m_TalkFormatList, 5000)) {
            ret = true;
            LogDebug.i(TAG, "QueryDevState SDK_DEVSTATE_TALK_ECTYPE success");
        } else {
            LogDebug.i(TAG, "QueryDevState SDK_DEVSTATE_TALK_ECTYPE failed");
            return;
        }

        if (m_TalkFormatList.type[nCurType].encodeType == 8) {
            m_aacHandle = ICodecSDK.AACEncInit();
            if (0 == m_aacHandle) {
                LogDebug.i(TAG, "AACEncInit failed");
                return;
            } else {
                // The AAC encoder is set to two channels because AudioRecord duplicates each mono
                // sample into left and right before encoding.
                AAC_ENC_Format aacEnc = new AAC_ENC_Format();
                aacEnc.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;
                aacEnc.channels = 2;
                aacEnc.bitRate = 64000;

                m_aacHandle = ICodecSDK.AACEncSetFormat(aacEnc, m_aacHandle);
                if (0 == m_aacHandle) {
                    LogDebug.i(TAG, "AACEncSetFormat failed");
                    return;
                }
            }
        }

        if (m_TalkFormatList.type[nCurType].encodeType == 3) {
            m_amrHandle = ICodecSDK.amrEncInit();
            if (0 == m_amrHandle) {
                LogDebug.i(TAG, "amrEncInit failed");
                return;
            } else {
                Setformat amrEnc = new Setformat();
                amrEnc.outbits = 0;
                amrEnc.dtx = 1;

                int amrRetVal = ICodecSDK.amrEncSetFormat(m_amrHandle, amrEnc);
                if (amrRetVal != 0) {
                    LogDebug.i(TAG, "amrEncSetFormat failed");
                    return;
                }
            }
        }

        ret = INetSDK.SetDeviceMode(mLoginHandle, 2, m_TalkFormatList.type[nCurType]);
        if (!ret) {
            LogDebug.i(TAG, "SetDeviceMode SDK_TALK_ENCODE_TYPE failed");
            return;
        }

        ret = INetSDK.SetDeviceMode(mLoginHandle, 1, null);
        if (!ret) {
            LogDebug.i(TAG, "SetDeviceMode SDK_TALK_SERVER_MODE failed");
            return;
        }

        NET_TALK_TRANSFER_PARAM talkParam = new NET_TALK_TRANSFER_PARAM();

        ret = INetSDK.SetDeviceMode(mLoginHandle, 11, talkParam);
        if (!ret) {
            LogDebug.i(TAG, "SetDeviceMode SDK_TALK_TRANSFER_MODE failed");
            return;
        }

        NET_SPEAK_PARAM speakParam = new NET_SPEAK_PARAM();
        speakParam.nSpeakerChannel = 0;
        speakParam.nMode = 0;
        speakParam.nEnableWait = 0;

        ret = INetSDK.SetDeviceMode(mLoginHandle, 7, speakParam);
        if (!ret) {
            LogDebug.i(TAG, "SetDeviceMode SDK_TALK_SPEAK_PARAM failed");
            return;
        }

        AudioDataCallBackR audioDataCallBack = new AudioDataCallBackR();
        m_TalkHandle = INetSDK.StartTalkEx(mLoginHandle, audioDataCallBack);
        if (0 != m_TalkHandle) {
            // Capture starts only after the talk handle exists, because TalkAudioSender sends on
            // m_TalkHandle. If capture cannot open, the talk session is stopped again.
            ret = StartAudioRecord();
            if (ret) {
                m_bOpenAudioRecord = true;
                m_bRecordStatus = true;
                LogDebug.i(TAG, "startTalk success");
            } else {
                INetSDK.StopTalkEx(m_TalkHandle);
                LogDebug.i(TAG, "StartAudioRecord failed");
                return;
            }
        } else {
            LogDebug.i(TAG, "StartTalkEx failed");
        }
    }

    public void stopTalk() {
        // Capture is closed first, so TalkAudioSender stops sending before the talk handle is
        // stopped.
        if (m_bOpenAudioRecord) {
            IPlaySDK.PLAYCloseAudioRecord();
            m_bOpenAudioRecord = false;
        }

        if (talkPort != 0) {
            IPlaySDK.PLAYStop(talkPort);
            IPlaySDK.PLAYStopSoundShare(talkPort);
            IPlaySDK.PLAYCloseStream(talkPort);
            talkPort = 0;
        }

        if (m_bRecordStatus) {
            m_bRecordStatus = false;
        }

        if (0 != m_TalkHandle) {
            // The handle is cleared only when StopTalkEx succeeds, so a failed stop leaves it set.
            boolean ret = INetSDK.StopTalkEx(m_TalkHandle);
            if (ret) {
                m_TalkHandle = 0L;
                LogDebug.i(TAG, "Stop talk success");
            } else {
                LogDebug.i(TAG, "Stop talk failed");
            }
        }

        if (0 != m_aacHandle) {
            m_aacHandle = 0;
        }

        if (0 != m_amrHandle) {
            m_amrHandle = 0;
        }
    }

    public abstract void takeImage(final Activity context, final int width, final int height, final int quality, RiscoCamViewListener viewListener, final VideoEventManager.VideoEventListener listener);

    /**
     * Stores the login handle used by the later PTZ and encode queries. The stream size is posted
     * to the view listener on the main thread, but only when both of its dimensions are positive.
     */
    public void setupPtzForChannel(long mLoginHandle, boolean isPtz) {
        this.mLoginHandle = mLoginHandle;
        final Rect rect = getVideoSize(this.mLoginHandle);
        if (mRiscoCamViewListener != null && rect.width() > 0 && rect.height() > 0) {
            mHandler.post(() -> mRiscoCamViewListener.onVideoSizeChanged(rect.width(), rect.height()));
        }
        mIsPtz = isPtz;
        mIsSupportsPresets = mIsPtz;
    }

    public void setPtzSupported(boolean isPtz) {
        mIsSupportsPresets = isPtz;
    }

    /**
     * An NVR returns the flag set earlier through setupPtzForChannel or setPtzSupported. Other
     * devices are queried only on the CAMERA_TYPE screen, and only a device whose production
     * definition says PTZ is then checked for presets and rotation.
     */
    protected boolean isPtzRequest(long loginHandle) {
        if (isNvr()) {
            return mIsSupportsPresets;
        }

        final Rect rect = getVideoSize(loginHandle);
        if (mRiscoCamViewListener != null && rect.width() > 0 && rect.height() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRiscoCamViewListener.onVideoSizeChanged(rect.width(), rect.height());
                }
            });
        }

        if (mScreenType != CameraFragment.CameraScreenType.CAMERA_TYPE) {
            return false;
        }

        // IPCs
        SDK_PRODUCTION_DEFNITION def = new SDK_PRODUCTION_DEFNITION();
        boolean result = INetSDK.QueryProductionDefinition(loginHandle, def, 5 * 1000);
        ptzIsError(result, "INetSDK.QueryProductionDefinition");
        if (result) {
            if (def.bPtz) {
                mIsSupportsPresets = supportsPresetsRequest(loginHandle);
                if (mIsSupportsPresets) {
                    getPtzPresetList(loginHandle);
                }

                mPtzRotationDegrees = ptzRotation(loginHandle);
            }
            return def.bPtz;
        } else {
            return false;
        }
    }

    /**
     * The main stream's resolution is used first, then the extra stream's, and 1280x720 when
     * neither stream is valid. Only right and bottom are set, so left and top stay 0 and width()
     * and height() equal those values.
     */
    protected Rect getVideoSize(long loginHandle) {
        if (encodeInfo == null) {
            char[] charArray = new char[5000];
            Integer integer = new Integer(0x05);
            if (INetSDK.GetNewDevConfig(loginHandle, "Encode", mChannel, charArray, 5000, integer, 2000)) {
                encodeInfo = new CFG_ENCODE_INFO();
                boolean resultParse = INetSDK.ParseData("Encode", charArray, encodeInfo, null);
                LogDebug.i(TAG, "resultParse=" + resultParse);
                if (resultParse) {
                    if (encodeInfo.nValidCountMainStream > 0) {
                        videoSizeRect.right = encodeInfo.stuMainStream[0].stuVideoFormat.nWidth;
                        videoSizeRect.bottom = encodeInfo.stuMainStream[0].stuVideoFormat.nHeight;
                    } else if (encodeInfo.nValidCountExtraStream > 0) {
                        videoSizeRect.right = encodeInfo.stuExtraStream[0].stuVideoFormat.nWidth;
                        videoSizeRect.bottom = encodeInfo.stuExtraStream[0].stuVideoFormat.nHeight;
                    } else {
                        videoSizeRect.right = 1280;
                        videoSizeRect.bottom = 720;
                    }
                }
            } else {
                encodeInfo = null;
            }
        }
        return videoSizeRect;
    }

    /**
     * Parses the JSON capability reply and returns true only when Preset is true and PresetMax is
     * above kPresetCount. For example, PresetMax 3 gives false and PresetMax 4 gives true. A
     * missing key leaves its default, and unparsable JSON gives false.
     */
    protected boolean supportsPresetsRequest(long loginHandle) {
        // detect if there are presets available
        char[] charArray = new char[5000];
        Integer integer = new Integer(0);
        boolean result = INetSDK.QueryNewSystemInfo(loginHandle, "ptz.getCurrentProtocolCaps", mChannel, charArray, integer, 3000);
        ptzIsError(result, "INetSDK.QueryNewSystemInfo");
        LogDebug.i(TAG, "supportsPresetsRequest, error=" + INetSDK.GetLastError() + ", integerError=" + integer);
        if (result) {
            String str = new String(charArray);
            try {
                int presetMax = 0;
                int presetMin = 0;
                boolean preset = false;
                JSONObject jsonObject = new JSONObject(str);
                if (!jsonObject.isNull("params")) {
                    JSONObject params = jsonObject.getJSONObject("params");
                    if (!params.isNull("caps")) {
                        JSONObject caps = params.getJSONObject("caps");
                        if (!caps.isNull("PresetMax")) {
                            presetMax = caps.getInt("PresetMax");
                        }
                        if (!caps.isNull("PresetMin")) {
                            presetMin = caps.getInt("PresetMin");
                        }

                        if (!caps.isNull("Preset")) {
                            preset = caps.getBoolean("Preset");
                        }
                    }
                }

                LogDebug.i(TAG, "isPtzRequest, preset=" + preset + ", presetMax=" + presetMax + ", presetMin=" + presetMin);

                if (preset && (presetMax > kPresetCount)) {
                    return true;
                }
            } catch (JSONException e) {
                if (LogDebug.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Queries twice: first into a list sized 5 to read dwRetPresetNum, then into a list of exactly
     * that size. The second list is stored before it is filled, so mPtzPresetList holds the full
     * reply once the query succeeds.
     */
    public void getPtzPresetList(long loginHandle) {
        NET_PTZ_PRESET_LIST pstuPresetList = new NET_PTZ_PRESET_LIST(0x05);
        boolean result = INetSDK.QueryDevState(loginHandle, 87, pstuPresetList, 3000);
        if (ptzIsError(result, "INetSDK.QueryDevState")) {
            if (!isNvr()) {
                mIsSupportsPresets = false;
            }
        }

        if (result) {
            pstuPresetList = new NET_PTZ_PRESET_LIST(pstuPresetList.dwRetPresetNum);
            mPtzPresetList = pstuPresetList;
            result = INetSDK.QueryDevState(loginHandle, 87, pstuPresetList, 3000);
            if (ptzIsError(result, "INetSDK.QueryDevState")) {
                if (!isNvr()) {
                    mIsSupportsPresets = false;
                }
            }

            if (!result) {
                LogDebug.i(TAG, "getPtzPresetList, GetLastError=" + INetSDK.GetLastError());
            }
        } else {
            LogDebug.i(TAG, "getPtzPresetList, GetLastError=" + INetSDK.GetLastError());
        }
    }

    /**
     * For an NVR the preset flag stands in for every index. Otherwise the index is looked up by a
     * linear scan of nIndex in the stored preset list, and the answer is false when no list has
     * been loaded.
     */
    public boolean isPtzPresetExists(int i) {
        if (isNvr()) {
            return mIsSupportsPresets;
        }

        if (mPtzPresetList != null) {
            int length = mPtzPresetList.pstuPtzPorsetList.length;
            for (int j = 0; j < length; j++) {
                if (length < j) {
                    break;
                }
                if (mPtzPresetList.pstuPtzPorsetList[j].nIndex == i) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 180 only when byRotate90 parses as 4. A failed fetch or parse, or any other value,
     * gives 0.
     */
    protected int ptzRotation(long loginHandle) {
        int rotation = 0;
        char[] videoInOptions = new char[5000];
        boolean result = INetSDK.GetNewDevConfig(loginHandle, "VideoInOptions", 0, videoInOptions, 5000, new Integer(0x05), 2000);
        ptzIsError(result, "INetSDK.GetNewDevConfig");
        if (result) {
            CFG_VIDEO_IN_OPTIONS cfg_video_in_options = new CFG_VIDEO_IN_OPTIONS();
            boolean isSuccessed = INetSDK.ParseData("VideoInOptions", videoInOptions, cfg_video_in_options, null);
            ptzIsError(isSuccessed, "INetSDK.ParseDatta");
            if (isSuccessed) {
                if ((cfg_video_in_options.byRotate90 != 0) && (cfg_video_in_options.byRotate90 == 4)) {
                    rotation = 180;
                }
            }
        }
        return rotation;
    }

    /**
     * Logs the function name and its result, and returns false for every input.
     */
    protected boolean ptzIsError(boolean paramBool, String paramString) {
        LogDebug.i(TAG, "function=" + paramString + ", result=" + paramBool);
        return false;
    }

    public abstract boolean ptzMove(int code);

    public abstract void ptzMoveToHome();

    public abstract boolean ptzPresetSet(byte index);

    public abstract void ptzPresetMoveTo(byte index);

    public abstract void flip();

    public abstract void ptzRotate180();

    public abstract void ptzZoomIn();

    public abstract void ptzZoomInStop();

    public abstract void ptzZoomOut();

    public abstract void ptzZoomOutStop();

    public abstract void ptzMoveStop(int position);

    public abstract long login(int snapshotInterval, RiscoCameraListener listener);

    public void setPreLogin() {
        shouldStop.set(false);
    }

    public boolean isShouldStop() {
        return shouldStop.get();
    }

    public SurfaceView getVideoView() {
        return m_PlayView;
    }

    /**
     * Opens port 100 for encode type 0 and port 99 otherwise, so that AudioDataCallBackR can play
     * device audio into it. It then opens capture with a buffer size chosen by encode type, using
     * 1024 bytes for types that are not listed. Success depends only on the capture opening.
     */
    boolean StartAudioRecord() {
        boolean bRet = false;
        int bufferSize = 1024;

        talkPort = 99;
        if (m_TalkFormatList.type[nCurType].encodeType == 0) {  //Wave
            talkPort = 100;
        }
        if (IPlaySDK.PLAYOpenStream(talkPort, null, 0, 1024 * 100) != 0) {
            IPlaySDK.PLAYPlay(talkPort, (SurfaceView) null);
            IPlaySDK.PLAYPlaySoundShare(talkPort);
        }

        switch (m_TalkFormatList.type[nCurType].encodeType) {
            case 0: // Wave
            case 1: //PCM
                bufferSize = 1024;
                break;
            case 2: //G711a
                bufferSize = 1280;
                break;
            case 3: //AMR
            case 4: //g711u
            case 5:
                bufferSize = 320;
                break;
            default:
                break;
        }

        if (IPlaySDK.PLAYOpenAudioRecord(new TalkAudioSender(),
                m_TalkFormatList.type[nCurType].nAudioBit,
                m_TalkFormatList.type[nCurType].dwSampleRate,
                bufferSize, 0L) != 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Encodes one capture buffer for the current talk format and wraps it in an 8-byte header.
     * Bytes 6 and 7 hold the payload length as low byte then high byte; for example, 1024 bytes
     * gives 0x00 and 0x04. Returns null when the AMR or AAC encoder produces nothing, or when the
     * encode type has no branch here.
     */
    byte[] AudioRecord(byte[] recordData) {
        int recordSize = recordData.length;

        if (m_TalkFormatList.type[nCurType].encodeType == 0 || m_TalkFormatList.type[nCurType].encodeType == 1) {
            byte[] stream = new byte[recordSize + 8];
            // 8-bit samples have 128 added to each byte before framing, which converts between
            // signed and unsigned form. The capture buffer is changed in place.
            if (m_TalkFormatList.type[nCurType].nAudioBit == 8) {
                for (int i = 0; i < recordSize; i++) {
                    byte temp = (byte) (recordData[i] + 128);
                    recordData[i] = temp;
                }
            }

            stream[0] = 0;
            stream[1] = 0;
            stream[2] = 1;
            stream[3] = (byte) 0xf0;
            stream[4] = (byte) ((m_TalkFormatList.type[nCurType].nAudioBit == 8) ? 0x07 : 0xc);
            stream[5] = 2;
            stream[6] = (byte) (recordSize & 0XFF);
            stream[7] = (byte) ((recordSize >> 8));
            System.arraycopy(recordData, 0, stream, 8, recordSize);

            return stream;

        } else if (m_TalkFormatList.type[nCurType].encodeType == 2) { //G711a

            byte[] g711_data = new byte[1024 * 100];
            int datalen = INetSDK.g711aEncode(recordData, g711_data, recordSize);
            byte[] stream = new byte[datalen + 8];

            stream[0] = 0;
            stream[1] = 0;
            stream[2] = 1;
            stream[3] = (byte) 0xf0;
            stream[4] = (byte) 0xe;
            stream[5] = 2;
            stream[6] = (byte) (datalen & 0xff);
            stream[7] = (byte) ((datalen >> 8));

            System.arraycopy(g711_data, 0, stream, 8, datalen);

            return stream;
        } else if (m_TalkFormatList.type[nCurType].encodeType == 4) { //G711u
            byte[] g711_data = new byte[1024 * 100];
            int datalen = INetSDK.g711uEncode(recordData, g711_data, recordSize);
            byte[] stream = new byte[datalen + 8];

            stream[0] = 0;
            stream[1] = 0;
            stream[2] = 1;
            stream[3] = (byte) 0xf0;
            stream[4] = (byte) 0xa;
            stream[5] = 2;
            stream[6] = (byte) (datalen & 0xff);
            stream[7] = (byte) ((datalen >> 8));

            System.arraycopy(g711_data, 0, stream, 8, datalen);

            return stream;
        } else if (m_TalkFormatList.type[nCurType].encodeType == 3) { //AMR
            byte[] amr_data = new byte[1024 * 100];
            AudioBuf audiobuf = new AudioBuf();
            audiobuf.pData = recordData;
            audiobuf.channels = 1;
            audiobuf.offset = 2;
            audiobuf.depth = 16;
            audiobuf.dataLen = recordData.length;
            audiobuf.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;
            Integer encodedLen = new Integer(0);
            int encodeRet = ICodecSDK.amrEncEncode(m_amrHandle, audiobuf, amr_data, encodedLen);
            if (0 != encodeRet || 0 == encodedLen) {
                return null;
            }
            int datalen = encodedLen.intValue();
            byte[] stream = new byte[datalen + 8];

            stream[0] = 0;
            stream[1] = 0;
            stream[2] = 1;
            stream[3] = (byte) 0xf0;
            stream[4] = (byte) 0x14;

            // Byte 5 is set for sample rates of 8000, 16000 and 48000 only; any other rate leaves
            // it at 0.
            if (8000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                stream[5] = 2;
            } else if (16000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                stream[5] = 4;
            } else if (48000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                stream[5] = 9;
            }

            stream[6] = (byte) (datalen & 0xff);
            stream[7] = (byte) ((datalen >> 8));

            System.arraycopy(amr_data, 0, stream, 8, datalen);

            return stream;
        } else if (m_TalkFormatList.type[nCurType].encodeType == 8) { //AAC
            int len = recordSize;
            byte[] audioData = new byte[len * 2];

            // duplicate mono samples into left and right stereo channels
            for (int i = (len / 2 - 1); i >= 0; i--) {
                audioData[i * 4] = recordData[i * 2]; //L1
                audioData[i * 4 + 1] = recordData[i * 2 + 1]; //L2
                audioData[i * 4 + 2] = recordData[i * 2]; //R1
                audioData[i * 4 + 3] = recordData[i * 2 + 1]; //R2

            }
            if (0 != m_aacHandle) {
                byte[] aac_data = new byte[1024 * 100];
                Integer encodedLen = new Integer(0);
                AudioBuf audiobuf = new AudioBuf();
                audiobuf.pData = audioData;
                audiobuf.channels = 2;
                audiobuf.offset = 4;
                audiobuf.depth = 16;
                audiobuf.dataLen = len * 2;
                audiobuf.frequency = m_TalkFormatList.type[nCurType].dwSampleRate;
                ICodecSDK.AACEncEncode(m_aacHandle, audiobuf, aac_data, encodedLen);
                if (0 < encodedLen) {
                    int datalen = encodedLen.intValue();
                    byte[] stream = new byte[datalen + 8];

                    stream[0] = 0;
                    stream[1] = 0;
                    stream[2] = 1;
                    stream[3] = (byte) 0xf0;
                    stream[4] = (byte) 0x17;

                    if (8000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                        stream[5] = 2;
                    } else if (16000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                        stream[5] = 4;
                    } else if (48000 == m_TalkFormatList.type[nCurType].dwSampleRate) {
                        stream[5] = 9;
                    }

                    stream[6] = (byte) (datalen & 0xff);
                    stream[7] = (byte) ((datalen >> 8));

                    System.arraycopy(aac_data, 0, stream, 8, datalen);
                    return stream;
                }
            }
        }

        return null;
    }

    /**
     * Detaches the disconnect callback so that the same loss is not reported again, then shows the
     * error on the main thread. The passed message is shown as a code after the generic
     * connection-failed text, and nothing is shown once the activity is gone.
     */
    public void reportError(String message) {
        DahuaSDK.deAttachDisconnectionCallback(disConnect);
        mHandler.post(() -> {
            Activity activity = mWeakActivity.get();
            if (activity == null) return;
            String errorMsg = activity.getString(R.string.camera_connection_failed) + " (Code: " + message + ")";
            if (mRiscoCamViewListener != null) {
                mRiscoCamViewListener.onStreamingError(errorMsg);
            }
        });
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    public int getCameraType() {
        return mCameraType;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public boolean isPtz() {
        return mIsPtz;
    }

    public long getLoginHandle() {
        return mLoginHandle;
    }

    public boolean isSupportsPresets() {
        return mIsSupportsPresets;
    }

    public boolean isFilePlaying() {
        return mIsFilePlaying;
    }

    public int getFilePlayPort() {
        return filePlayPort;
    }

    public int getPlayPort() {
        return playPort;
    }

    public int getPtzrotationDegrees() {
        return mPtzRotationDegrees;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * A live stream counts as playing while its handle is non-zero. stopRealPlay clears the
     * handle, and so does a failed RealPlayEx.
     */
    public boolean isPlaying() {
        return lRealHandle != 0L;
    }

    /**
     * A port of 0 selects playPort. The visible-decode callback it installs calls the listener
     * once, on the first frame with real dimensions.
     */
    public void setRiscoCameraListener(RiscoCameraListener listener, int port) {
        if (port == 0) {
            port = playPort;
        }
        mRiscoCameraListener = listener;
        IPlaySDK.PLAYSetVisibleDecCallBack(port, new PlayVisibleDecCBFun(), 0L);
    }
}
