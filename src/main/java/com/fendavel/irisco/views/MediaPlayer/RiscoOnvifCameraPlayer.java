/*
 * Shows a live RTSP camera stream in a SurfaceView using LibVLC, and can record it to a file and
 * zoom it digitally. initialize reads the camera's URL and credentials, inflates the layout and
 * builds a fresh SurfaceView; the surface callbacks then build, attach and play the LibVLC player,
 * or close it. Building, starting and stopping the player all run in order on one dedicated
 * HandlerThread. LibVLC event listeners run off the main thread and post view changes and listener
 * callbacks through the main-thread Handler. When an open over UDP ends before any video appears,
 * the player is rebuilt over TCP, and a recording that spans a surface rebuild is restarted with
 * its elapsed time carried over.
 */
package com.fendavel.irisco.views.MediaPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.RiscoCamViewBase;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.views.digitalzoom.RiscoDigitalZoom;
import com.vlc.lib.RecordEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The surface lifecycle drives when the player is created and torn down, and touches on the video
 * frame are passed to the digital zoom.
 */
public class RiscoOnvifCameraPlayer extends RiscoCamViewBase implements SurfaceHolder.Callback, View.OnTouchListener {

    public static final String TAG = "RiscoOnvifCameraPlayer";

    /**
     * Passed to reportError when the username or password is empty, so the user sees "(Code: 25)"
     * after the connection-failed text.
     */
    private static final int CAMERA_DETAILS_PLAY_ERROR_CODE = 25;
    private View view;
    private FrameLayout mVideoSurfaceFrame = null;
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    /**
     * Stays -1 until the first surfaceCreated stores the current configuration orientation.
     */
    private int currentOrientation = -1;

    private Activity activity;
    private RiscoCamViewListener listener;
    /**
     * Read on both the calling thread and the operation thread, which is why it is atomic;
     * initialize resets it to false.
     */
    private AtomicBoolean shouldStop = new AtomicBoolean(false);
    private boolean isRecording = false;
    /**
     * Becomes true on the first Vout event of a player and is cleared by closePlayer,
     * initPlayerView and a media Error, so each session reports its video size and start once.
     */
    private boolean isPlaying = false;

    private RelativeLayout playerRootView;

    private boolean wasDetached = false;
    private String fullPath;
    private String username;
    private String password;
    /**
     * LibVLC event threads and the operation thread use this to reach views and the listener,
     * since those may only be touched on the main thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Assigned on the operation thread in onLooperPrepared, not in the constructor body.
     */
    private Handler operationHandler;
    private HandlerThread operationThread;
    private ProgressBar loadingIndicator = null;
    private GeneralTextView loadingText = null;

    /**
     * Only Opening is ever stored here, so a later Ended or Error can tell that the stream never
     * got past opening.
     */
    private int mediaPlayerState = -1;
    private MediaPlayer player = null;
    private LibVLC libVLC =null;
    private Media media = null;
    private RecordEvent recordEvent = null;
    private SurfaceView videoView = null;
    /**
     * Chooses whether getVideoOptions adds the TCP transport options; the fallback paths only ever
     * switch it from false to true.
     */
    private boolean transport_tcp = true;
    private boolean hasMic;
    private TextView recordingTime = null;
    private Handler recordingHandler = new Handler(Looper.getMainLooper());
    private Runnable runnableRecordingIndicator;
    private long currentRecordTimeInSeconds = 0;
    private boolean isReeinit = false;
    private boolean isInit = true;
    /**
     * Set when any activity pauses and cleared by startRealPlay; while it is true surfaceCreated
     * does not start playback.
     */
    private boolean inBackground = false;
    private Application.ActivityLifecycleCallbacks callbacks = null;
    boolean isActive = false;
    /**
     * Holds whether a recording was running when initPlayerView rebuilt the surface;
     * surfaceChanged uses it to restart the recording and then clears it.
     */
    private boolean ignoreStopRecord = false;
    /**
     * Seconds already recorded before a surface rebuild, so the restarted recording's indicator
     * keeps counting from there instead of from zero.
     */
    private long lastRecordedCount = 0;
    private boolean isPaused =false;
    /**
     * Each recording writes into its own new directory here, and stopRecord moves the single
     * output file out of it.
     */
    private File tempRecordDirectory = null;

    public RiscoOnvifCameraPlayer(Context context) {
        super(context);
        // The queue is created first so the operation handler exists before any surface callback
        // posts work to it.
        initQueue();
        LogDebug.i(TAG,"constructor");
        attachAppLiveCycleListener();

    }

    public RiscoOnvifCameraPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initQueue();
        LogDebug.i(TAG,"constructor with attrs");
        attachAppLiveCycleListener();

    }

    private void initQueue()
    {
        // Blocks until onLooperPrepared has created the handler, but for at most 100 ms; if that
        // elapses the constructor continues and the handler is assigned whenever the thread gets
        // there.
        final CountDownLatch latch = new CountDownLatch(1);
        operationThread = new HandlerThread("NVR operation") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Built inside onLooperPrepared so the Handler is bound to this thread's looper
                // and every posted operation runs on it, one after another.
                operationHandler = new Handler(getLooper());
                latch.countDown();
            }
        };
        operationThread.start();
        try {
            latch.await(100, TimeUnit.MILLISECONDS);
        }
        catch (Exception ex)
        {
            LogDebug.i(TAG,ex.toString());
        }
    }

    private static String getPath(String fullUrl, String username, String password) {

        String auth = username + ":" + password + "@";
        String authUrl = fullUrl.replace("rtsp://", "rtsp://" + auth);
        return authUrl;
    }


    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }


    /**
     * Registers on the whole application, so a pause of any activity, not only the host one, marks
     * this view as in background; onDetachedFromWindow unregisters it.
     */
    private void attachAppLiveCycleListener()
    {
        callbacks  = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                inBackground = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };

        RiscoApplication.getCurrentInstance().registerActivityLifecycleCallbacks(callbacks);
    }
    /**
     * Builds the LibVLC arguments: seven entries for TCP and five otherwise. The credentials are
     * passed both as RTSP input and stream-output options, and "-vvv" turns on verbose logging.
     */
    private ArrayList<String> getVideoOptions(boolean isTcp)
    {
        ArrayList<String> options = new ArrayList<>();
        if (isTcp) {
            options.add("--rtsp-tcp");
            options.add("--rtp-client-port=55000");
        }

        options.add("--rtsp-user="+username);
        options.add("--rtsp-pwd="+password);
        options.add("--sout-rtsp-user="+username);
        options.add("--sout-rtsp-pwd="+password);
        options.add("-vvv");
        LogDebug.i(TAG,"getVideoOptions "+username);
        return options;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Order matters: the listener and activity must be set before getCameraParameters, because its
     * failure path calls reportError, which uses both. playerRootView must be looked up before
     * initPlayerView adds the SurfaceView to it.
     */
    @Override
    public void initialize(Activity activity, RiscoCamViewListener listener, int cameraID, int width, int height, boolean drawFlag, VideoEventManager.VideoEventListener videoEventListener) {
        LogDebug.i(TAG,"initialize(), width="+width+", height="+height);
        isActive = true;
        this.activity = activity;
        this.listener = listener;
        // reportError has already been called, so the method returns without inflating a layout.
        if (!getCameraParameters(cameraID)) {
            return;
        }
        // Only reports a missing username or password; setup continues either way.
        validateCameraParameters();
        // Clears any layout from an earlier initialize, because inflate attaches the new one to
        // this view.
        removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.media_player_risco_cam_layout, this);
        mVideoSurfaceFrame = view.findViewById(R.id.player_view_frame);
        mVideoSurfaceFrame.setOnTouchListener(this);
        isInit = true;
        playerRootView = (RelativeLayout)view.findViewById(R.id.player_root_view);
        initPlayerView();
        showLoading();
        shouldStop.set(false);
        isRecording = false;
        isPlaying = false;
    }

    /**
     * closePlayer queues a stop on the operation thread and the rebuild is queued after it, so the
     * old player and LibVLC are released before new ones are made. isReeinit is only true while
     * this method runs on the calling thread, not during the queued work.
     */
    private void reinitCorePlayer() {
        isReeinit = true;
        closePlayer();
        operationHandler.post(() -> {
            initCorePlayer(transport_tcp);
            attachViewSurface();
            if (player.hasMedia()) {
                player.play();
                LogDebug.i(TAG,"======REINIT======");
            }
        });
        isReeinit = false;
    }

    private void initCorePlayer()
    {
        initCorePlayer(transport_tcp);
    }

    /**
     * Creates a new LibVLC, a Media for fullPath and a MediaPlayer, and installs both event
     * listeners; the caller must still attach the surface and call play. Callers in this file run
     * it on the operation thread.
     */
    private void initCorePlayer(boolean isTcp)
    {

        LogDebug.i(TAG,"initCorePlayer transport "+(isTcp ? "TCP" : "UDP"));
        libVLC = new LibVLC(getContext(), getVideoOptions(isTcp));
        LogDebug.i(TAG,"initCorePlayer fullPath "+Uri.parse(fullPath));
        media = new Media(libVLC, Uri.parse(fullPath));
        // Runs on a LibVLC event thread; anything touching views or the listener is posted to the
        // main thread.
        media.setEventListener(mediaEvent -> {
            switch (mediaEvent.type) {
                case Media.Event.StateChanged:
                    LogDebug.i(TAG,"MediaPlayer.StateChanged " + media.getState());
                    switch (media.getState()) {
                        case Media.State.Opening:
                            mediaPlayerState = Media.State.Opening;
                            break;
                        case Media.State.Ended:
                            // Ended while still Opening, with no video yet, means the connection
                            // failed: over UDP the player is rebuilt over TCP, and over TCP the
                            // spinner is hidden and an empty error is reported.
                            if (mediaPlayerState == Media.State.Opening && !isPlaying) {
                                if (!transport_tcp) {
                                    LogDebug.i(TAG,"MediaPlayer.StateChanged seems client should use tcp");
                                    mainThread.post(() -> {
                                        transport_tcp = true;
                                        reinitCorePlayer();
                                    });
                                } else {


                                    mainThread.post(() -> {
                                        try {

                                            if (listener != null)
                                            {
                                                hideLoading();
                                                listener.onStreamingError("");

                                            }

                                        } catch (Exception ignored) {

                                        }

                                    });
                                }
                            }
                            break;
                        case Media.State.Error:
                            // Takes the same UDP-to-TCP fallback, and the return skips the error
                            // report for that case.
                            if (mediaPlayerState == Media.State.Opening && !isPlaying && !transport_tcp) {
                                LogDebug.i(TAG,"MediaPlayer.StateChanged seems client should use tcp");
                                mainThread.post(() -> {
                                    transport_tcp = true;
                                    reinitCorePlayer();
                                });
                                return;
                            }
                            // Cleared so that a later Vout can announce a new session again.
                            isPlaying = false;
                            mainThread.post(() -> {
                                try {

                                    if (listener!=null)
                                    {
                                        hideLoading();
                                        listener.onStreamingError("");
                                    }

                                } catch (Exception ignored) {
                                }


                            });
                            break;
                        case Media.State.Playing:
                            // Only hides the spinner; the session start is announced from the
                            // player's Vout event instead.
                            mainThread.post(() -> {
                                try {

                                    if (listener!=null)
                                    {
                                        hideLoading();
                                    }

                                } catch (Exception ignored) {
                                }

                            });                            break;
                        default:
                            LogDebug.i(TAG,"Media.State not handled " + media.getState());
                            break;
                    }
                    break;
                default:
                    LogDebug.i(TAG,"MediaPlayer.Event not handled " + mediaEvent.type);
                    break;
            }
        });

        // Turns off hardware decoding, so the stream is decoded in software.
        media.setHWDecoderEnabled(false,false);
        player = new MediaPlayer(media);
        // The player keeps its own reference to the media, so the local one is released here;
        // stopRealPlay releases the player's media on teardown.
        media.release();
        player.setEventListener(e -> {
            switch (e.type) {
                case MediaPlayer.Event.Stopped:
                    LogDebug.i(TAG,"MediaPlayer.Stopped ");
                    break;
                case MediaPlayer.Event.Paused:
                    LogDebug.i(TAG,"MediaPlayer.Paused ");
                    break;
                case MediaPlayer.Event.Opening:
                    LogDebug.i(TAG,"MediaPlayer.EventOpening ");
                    break;
                case MediaPlayer.Event.Vout:
                    LogDebug.i(TAG,"MediaPlayer.Vout ");
                    // The guard makes the size and session-start callbacks fire once per session,
                    // even if Vout is raised again.
                    if (!isPlaying) {
                        isPlaying = true;
                        mainThread.post(() -> {
                            try {
                                // If there is no current video track the access throws inside the
                                // try and is dropped, so neither callback is sent.
                                Media.VideoTrack video = player.getCurrentVideoTrack();
                                LogDebug.i(TAG,"Video size [" + video.width + "x" + video.height + "]");
                                mVideoWidth = video.width;
                                mVideoHeight = video.height;
                                if (listener!=null)
                                {
                                    hideLoading();
                                    listener.onVideoSizeChanged(video.width, video.height);
                                }
                                if (listener!=null)
                                {
                                    hideLoading();
                                    listener.onStartStreamingSession();
                                }

                            } catch (Exception ignored) {

                            }
                        });
                    }

                    break;
                default:
                    LogDebug.i(TAG,"MediaPlayer not handled " + e.type+", isPlaying = "+isPlaying);
                    break;
            }
        });

    }

    /**
     * Returns true once the work is queued, before any playback starts, and false only when
     * shouldStop is set. The queued task reuses the current player, or builds and attaches a new
     * one when stopRealPlay has cleared it.
     */
    @Override
    public boolean startRealPlay() {
        if (inBackground) {
            inBackground = false;
        }

        if (shouldStop.get()) {
            return false;
        }
        operationHandler.post(() -> {
            try {
                // Checked again because shouldStop can change between posting and running.
                if (shouldStop.get()) {
                    return;
                }

                if (player != null) {
                    if (!player.isPlaying())
                        player.play();
                } else {
                    initCorePlayer(transport_tcp);
                    attachViewSurface();
                    if (!player.isPlaying())
                        player.play();
                }


                LogDebug.i(TAG,"======STARTED======");

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * The views are looked up on each call because initialize may have inflated a new layout since
     * the last one.
     */
    public void showLoading()
    {
        loadingIndicator = findViewById(R.id.loading);
        loadingText = findViewById(R.id.textViewLoading);

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);

    }

    public void hideLoading()
    {
        loadingIndicator = findViewById(R.id.loading);
        loadingText = findViewById(R.id.textViewLoading);

        loadingIndicator.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * Apart from its own steps, it leaves recording and the isPlaying flag alone; closePlayer
     * handles those.
     */
    @Override
    public void stopRealPlay() {
        // Runs on the operation queue, so it is ordered after any start queued before it. The
        // order is: stop playback, release the player's media, detach the views, then release and
        // drop the player and its LibVLC so the next start builds fresh ones.
        operationHandler.post( () -> {
            try {
                // With no player, for example after an earlier stop, the queued task does nothing.
                if (player != null) {
                    player.stop();
                    if (!player.getMedia().isReleased())
                        player.getMedia().release();

                    if (player!=null) {
                        IVLCVout vlcOut = player.getVLCVout();
                        if (vlcOut != null)
                            vlcOut.detachViews();
                    }

                    player.release();
                    player = null;
                    if (libVLC != null) {
                        libVLC.release();
                        libVLC = null;
                    }

                    LogDebug.i(TAG,"======STOPPED======");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Acts on the player directly on the calling thread rather than through the operation queue;
     * with no player it does nothing.
     */
    @Override
    public void pauseRealPlay() {
        if (player != null)
            if (player.isPlaying())
                player.pause();
    }

    /**
     * Like pause, it calls the current player directly, and with no player it does nothing.
     */
    @Override
    public void resumeRealPlay() {
        if (player != null)
            if (!player.isPlaying()) {
                player.play();
                LogDebug.i(TAG,"======RESUMED======");
            }
    }


    /**
     * Guards stopAllActions against re-entry; it is cleared only after the background thread has
     * sent onEndStreamingSession, so calls made meanwhile return at once.
     */
    private boolean isInStopProcess;
    @Override
    public synchronized void stopAllActions() {
        if (isInStopProcess) return;
        isInStopProcess = true;
        stopRecord();
        stopRealPlay();
        stopFilePlay();
        new Thread(() -> {
            if (listener != null)
                listener.onEndStreamingSession();
            isInStopProcess = false;
        }).start();
    }

    @Override
    public boolean startRecord() {
        return startRecord(true);
    }


    /**
     * Returns false when already recording, when RecordEvent reports no support for this player,
     * when the app media directory is missing, or when the temporary directory cannot be made. On
     * success it shows the indicator and starts a once-per-second tick on the main thread.
     */
    private boolean startRecord(boolean withTracking)
    {

        if (isRecording) return false;
        recordEvent = new RecordEvent();

        if (recordEvent.isSuportRecord(player)) {

            File mediaStorageDir = VideoEventManager.getAppMediaDirectory(getContext().getString(R.string.name_of_app));
            if (mediaStorageDir.exists()) {
                // The nanoTime suffix gives each recording a new directory, so stopRecord can
                // treat the first file it finds there as this recording's output.
                tempRecordDirectory =  new File(mediaStorageDir.getAbsolutePath()+"/.temp"+System.nanoTime());
                if (tempRecordDirectory.exists()) tempRecordDirectory.delete();
                tempRecordDirectory.mkdir();
                if (tempRecordDirectory.exists())
                    isRecording = recordEvent.startRecord(player,tempRecordDirectory.getAbsolutePath(),"");
            }
        }
        if (isRecording) {

            LinearLayout recordingIndicator = view.findViewById(R.id.linearLayoutRecordingIndicator);
            recordingTime = recordingIndicator.findViewById(R.id.textViewRecordingIndicator);
            recordingIndicator.setVisibility(View.VISIBLE);
            // Starts from lastRecordedCount, which is zero unless this recording resumes one that
            // was running before a surface rebuild.
            currentRecordTimeInSeconds = lastRecordedCount;
            // The runnable re-posts itself every 1000 ms while isRecording holds; stopRecord
            // removes it and sets it to null.
            if (runnableRecordingIndicator == null) {

                runnableRecordingIndicator = () -> {
                    if (isRecording) {
                        try {
                            currentRecordTimeInSeconds += 1;
                            // For example 75 seconds gives 1 minute and 15 seconds, shown as
                            // "01:15"; 600 seconds shows as "10:00".
                            long minutes = currentRecordTimeInSeconds / 60;
                            long seconds = currentRecordTimeInSeconds - (minutes * 60);
                            recordingTime.setText((minutes < 10 ? "0" : "") + "" + minutes + ":" + (seconds < 10 ? "0" : "") + "" + seconds);
                        }
                        catch (Exception ex)
                        {
                            LogDebug.i(TAG,"Error in process UI of recording "+ex.getLocalizedMessage());
                        }
                        recordingHandler.postDelayed(runnableRecordingIndicator, 1000);
                    }
                };
            }
            recordingHandler.postDelayed(runnableRecordingIndicator, 1000);
        }
        return isRecording;
    }

    /**
     * The recorder is stopped and the UI reset on the calling thread; a background thread then
     * waits for the output file and moves it into the media directory under a timestamped name.
     */
    @Override
    public void stopRecord() {
        if (isRecording) {
            recordEvent.stopRecord(player);
            isRecording = false;
            recordingHandler.removeCallbacks(runnableRecordingIndicator);
            runnableRecordingIndicator = null;
            LinearLayout recordingIndicator = view.findViewById(R.id.linearLayoutRecordingIndicator);
            recordingTime = recordingIndicator.findViewById(R.id.textViewRecordingIndicator);
            recordingIndicator.setVisibility(View.GONE);
            recordEvent = null;
            currentRecordTimeInSeconds = 0;
            new Thread() {
                public void run() {
                    try {
                        File[] currentFiles = tempRecordDirectory.listFiles();
                        int timeOut = 0;
                        // Polls every 100 ms until the recorder's file appears; if listFiles
                        // returns null, the exception is caught and logged below.
                        while (currentFiles.length==0) {
                            sleep(100);
                            currentFiles = tempRecordDirectory.listFiles();
                            if (currentFiles.length != 0) {
                                break;
                            }
                            LogDebug.i(TAG, "Wait for complete recording  timeout = " + timeOut+" ms");
                            timeOut += 100;
                            // timeOut grows by 100 after each empty poll, so the wait gives up
                            // after 101 empty polls, roughly 10.1 seconds.
                            if (timeOut > 10000) {
                                break;
                            }
                        }

                        if (currentFiles.length >0) {
                            File currentFile = currentFiles[0];
                            File newFile = new File(getNewFileName(currentFile));
                            // Moves the file into the media directory; the delete then removes the
                            // source if the rename left it in place, and the directory delete
                            // works only once it is empty.
                            currentFile.renameTo(newFile);
                            currentFile.delete();
                            tempRecordDirectory.delete();
                        }
                    }
                    catch (Exception ex)
                    {
                        LogDebug.i(TAG,"Error in stopRecord  "+ex.getLocalizedMessage());
                    }

                }
            }.start();
        }
    }

    /**
     * Copies the whole of src into dst in one transferTo call; FileOutputStream truncates any
     * existing dst first.
     */
    public void copy(File src, File dst) throws IOException {
        LogDebug.i(TAG, "Start copy " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());

        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
        LogDebug.i(TAG, "Copy end");
    }


    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot, the dot comes
     * first, or it comes last: "clip.MP4" gives "mp4", while ".hidden" and "a." give null.
     */
    public static String getExtension(String filename) {
        String ext = null;
        int i = filename.lastIndexOf('.');

        if (i > 0 && i < filename.length() - 1) {
            ext = filename.substring(i + 1).toLowerCase();
        }
        return ext;
    }


    /**
     * Posts to the UI thread and needs activity and listener to be set; an empty code yields a
     * message ending in "(Code: )".
     */
    @Override
    public void reportError(final String error) {
        Log.d(TAG, "reportError()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMessage = activity.getString(R.string.camera_connection_failed) + " (Code: " + error + ")";
                listener.onStreamingError(errorMessage);
            }
        });
    }


    /**
     * Prefers lookinUriMobile over lookinUri when both are present. Missing keys leave the fields
     * null, and any exception, such as a missing camera, reports an error and returns false.
     */
    private boolean getCameraParameters(int cameraID) {
        try {
            IpCamera cam = RGSystem.getInstance().getCamera(cameraID);
            if (cam.getCameraParameters() == null) {
                reportError("");
                return false;
            }
            HashMap<String, String> map = GeneralMethods.getMapFromArrayOfKVPair(cam.getCameraParameters());
            String fullPath = map.get("lookinUri");
            String lookinUriMobile = map.get("lookinUriMobile");
            fullPath = lookinUriMobile != null ? lookinUriMobile : fullPath;
            String username = map.get("user");
            String password = map.get("pass");
            this.username = username;
            this.password = password;
            this.fullPath = fullPath;
            this.hasMic = isCameraHasSpeaker(map.get("model"));

        } catch (Exception e) {
            e.printStackTrace();
            reportError("");
            return false;
        }
        return true;
    }


    /**
     * Builds a name like "MMM-dd-yyyy_HHmmssSSS" plus the source's extension, dot included, taken
     * from the last dot of the full path; an existing file with that name is deleted first.
     */
    private String getNewFileName(File f)
    {
        String date = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
        File mediaStorageDir = VideoEventManager.getAppMediaDirectory(getContext().getString(R.string.name_of_app));
        String extension = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("."));
        File newRecFile = new File(mediaStorageDir, date + extension);
        if (newRecFile.exists()) newRecFile.delete();
        return newRecFile.getAbsolutePath();
    }


    /**
     * Euclid's algorithm: gcd(1920, 1080) goes to (1080, 840), (840, 240), (240, 120), (120, 0)
     * and returns 120.
     */
    private int gcd( int i1, int i2 )
    {
        if (i2 == 0) {
            return i1;
        }
        return gcd( i2, i1 % i2 );
    }

    /**
     * Puts the larger side first, so 1920x1080 and 1080x1920 both give "16:9".
     */
    private String ratio( int i1, int i2 )
    {
        int gcd = gcd( i1, i2 );
        if (i1 > i2) {
            return toStr( i1/gcd, i2/gcd );
        }
        return toStr( i2/gcd, i1/gcd );
    }

    private String toStr(int i1, int i2) {
        return i1 + ":" + i2;
    }


    /**
     * Null and "" both count as empty; whitespace does not.
     */
    private boolean isEmptyValue(String val) {
        return (val==null || val.length()==0);
    }


    private void setupRecording(boolean withTracking) {
        getRootDir();
    }



    /**
     * Reports error code 25 when either credential is null or empty, without stopping
     * initialization.
     */
    private void validateCameraParameters() {
        if ( isEmptyValue(username) || isEmptyValue(password)) {
            reportError( String.valueOf(CAMERA_DETAILS_PLAY_ERROR_CODE));
        }

    }


    /**
     * Stops recording, then queues the player teardown. isRecording is forced to false unless
     * initPlayerView has asked for the recording to be kept across the rebuild; exceptions are
     * swallowed so teardown always reaches stopRealPlay where possible.
     */
    public void closePlayer() {
        try {
            stopRecord();
            if (!ignoreStopRecord) isRecording = false;
            stopRealPlay();
            isPlaying = false;
        } catch (Exception e) {
        }
    }

    /**
     * Pauses any current player, remembers whether a recording must be resumed, and replaces the
     * SurfaceView and its digital zoom with new ones. Adding the surface callback last means
     * surfaceCreated only fires for the fully set-up view.
     */
    public void initPlayerView() {
        if (player!=null) {
            if (player.isPlaying())
                player.pause();
        }


        // The assignment is the condition: ignoreStopRecord takes the value of isRecording, and
        // the branch follows it.
        if (ignoreStopRecord = isRecording)
        {
            lastRecordedCount = currentRecordTimeInSeconds;
        }
        else {
            lastRecordedCount = 0;
        }


        playerRootView.removeAllViews();
        videoView = new SurfaceView(getContext());

        if (digitalZoom != null) {
            digitalZoom.release();
        }
        digitalZoom =  new RiscoDigitalZoom(videoView);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(layoutParams);
        playerRootView.addView(videoView);
        playerRootView.invalidate();
        invalidate();


        // Both orientations give the player a 16:9 aspect ratio.
        if (player!=null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                ratio(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
                player.setAspectRatio(toStr(16, 9));
            } else {
                player.setAspectRatio(toStr(16, 9));

            }
        }


        isPlaying =false;

        showLoading();
        videoView.getHolder().addCallback(this);
    }

    /**
     * Must run with a non-null player; setScale(0) lets LibVLC fit the video to the surface.
     * Detaching first allows repeated attaches, and the window size is the view's current size,
     * zero if it is not yet laid out. The invalidation is posted because this runs on the
     * operation thread.
     */
    private void attachViewSurface () {
        final IVLCVout vlcOut = player.getVLCVout();
        player.setScale(0);
        vlcOut.detachViews();
        vlcOut.setVideoView(videoView);
        vlcOut.setWindowSize(videoView.getWidth(), videoView.getHeight());
        vlcOut.attachViews();
        mainThread.post(() -> {
            view.invalidate();
            videoView.invalidate();
            mVideoSurfaceFrame.requestLayout();
        });
    }

    /**
     * Detaches the player's video output from the views without stopping or releasing the player.
     */
    private void dettachViewSurface () {
        if (player!=null) {
            IVLCVout vlcOut = player.getVLCVout();
            if (vlcOut != null)
                vlcOut.detachViews();
        }
    }

    /**
     * The 2000 ms check on the main thread rebuilds over TCP if, after that delay, there is still
     * no video, the media is stuck in Opening, and the transport is UDP.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        currentOrientation = activity.getResources().getConfiguration().orientation;

        if (inBackground)
            return;
        isInit = false;
        // A player that still has its media is reused. Otherwise a new one is built and started.
        // This runs on the operation queue, so it is ordered after a stop queued by surfaceDestroyed.
        operationHandler.post(() -> {
            if (player==null || !player.hasMedia())
            {
                initCorePlayer();
                attachViewSurface();
                if (player.hasMedia() && !player.isPlaying()) {
                    player.play();
                    LogDebug.i(TAG,"======surfaceCreated======");
                    mainThread.postDelayed(() -> {
                        try {
                            if (!isPlaying) {
                                if (mediaPlayerState == Media.State.Opening) {
                                    if (!transport_tcp) {
                                        transport_tcp = true;
                                        reinitCorePlayer();
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }, 2000L);

                }
            }
        });



    }

    /**
     * When a recording ran across a surface rebuild, it is restarted one second after the new
     * surface settles; isRecording is cleared first so startRecord's guard lets it through.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (ignoreStopRecord)
        {
            ignoreStopRecord = false;
            isRecording=false;
            mainThread.postDelayed(() -> {
                try {
                    startRecord();
                } catch (Exception ignored) {
                }
            },1000);
        }
    }

    /**
     * Queues the player teardown; the next surfaceCreated builds a new player after it on the same
     * queue.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closePlayer();
    }

    /**
     * Unregisters the application lifecycle callbacks once and stops the operation thread, then
     * releases the digital zoom.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (callbacks!=null) {
            RiscoApplication.getCurrentInstance().
                    unregisterActivityLifecycleCallbacks(
                            callbacks
                    );
            callbacks = null;
            inBackground = false;
        }
        // The operations already queued, such as the close from surfaceDestroyed, still run.
        operationThread.quitSafely();
        if (digitalZoom != null) {
            digitalZoom.release();
        }
    }

    @Override //View.OnTouchListener
    //intreception of touch event on digital zoom
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch goes to both the zoom and gesture handlers, and returning true consumes every
        // touch on the frame.
        if (digitalZoom != null) {
            digitalZoom.onTouchEventForZoom(event);
            digitalZoom.onTouchEventForGesture(event);
        }
        return true;
    }
}
