/*
 * Plays back one camera's NVR recordings for a single day and lets the user save a chosen span to
 * the gallery. The records given to setRecords drive three things: the timer slider, the first and
 * last bounds that enable previous, next and fast forward, and the lookup of the record nearest
 * the slider pointer. Playback opens a NetSDK playback handle whose data callback feeds a PlaySDK
 * port that renders into the surface view; mPlaybackHandle, mPlayPort, mIsPlaying and isPaused
 * hold that state, and playbackStop tears it down. While playing, mRunnableProgress polls the
 * frame time once a second on the main handler to move the slider, update the buttons and skip
 * ahead when time stalls. Downloads run on a single-thread executor that waits on a CountDownLatch
 * per file, and a finished avi is converted to mp4.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.dialogs.DialogDatePicker;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogManuallyDownload;
import com.fendavel.irisco.dialogs.DialogManuallyPlay;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.TimerSliderItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RLog;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.CameraSurfaceView;
import com.fendavel.irisco.views.RiscoDownloadWindow;
import com.fendavel.irisco.views.RiscoPlaybackTimerSlider;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraNvrPlaybackFragment extends Fragment implements RiscoPlaybackTimerSlider.RiscoPlaybackTimerSliderListener {
    private static final String TAG = "CameraNvrPlaybackFragment";
    private static final String CONVERTER_TAG = "CONVERTER";
    /**
     * Camera id, -1 until the camera constructor or the saved instance state sets it; onCreateView
     * looks the camera up again by this id, and setupHeader and the date picker read it too.
     */
    private int mCameraId = -1;
    /**
     * The surface view's layout params as first inflated; onVideoSizeChanged copies their width
     * and height into each new params object it builds.
     */
    private LinearLayout.LayoutParams paramsOfCameraSurfaceView;

    /**
     * Main-looper handler used for the once-a-second progress poll, the scroll debounce, and UI
     * updates posted from SDK and executor threads.
     */
    private Handler mHandlerMain;
    /**
     * True between a successful playback start and a stop or pause; the play button, the download
     * button and playbackScrolled branch on it, and playbackScrolled reads it before stopping so
     * it knows whether to restart.
     */
    public AtomicBoolean mIsPlaying = new AtomicBoolean();

    IpCamera mIpCamera;

    /**
     * The day's records. Next, previous and getRecordsBetween move by list index, so they assume
     * the list is in time order. setRecords replaces the reference and never leaves it null.
     */
    ArrayList<NET_RECORDFILE_INFO> mRecords = new ArrayList<>();
    ArrayList<NET_RECORDFILE_INFO> mRecordsCalendar;
    /**
     * Shared helper from RiscoDahuaP2PNvr.getInstance that supplies the login handle, cached
     * snapshots, fast forward and the command queue used for time playback.
     */
    RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    /**
     * Day being viewed; every pointer-to-time conversion starts from this date's calendar day, and
     * closing the download window resets it to the current date.
     */
    Date mDate;
    /**
     * NetSDK playback handle, 0 when nothing is playing; set by the start and snapshot methods and
     * cleared by playbackStop.
     */
    private long mPlaybackHandle;
    /**
     * PlaySDK port that the data callbacks push stream bytes into and that renders to the surface;
     * 0 means no port, and getOSDtime also treats -1 as none.
     */
    private int mPlayPort;
    /**
     * Chooses the playback mode: true plays by time from the pointer to the end of the day, false
     * plays the single record nearest the pointer.
     */
    private boolean mIsContinuous;

    /**
     * Set while the finger is on the slider; the progress poll then leaves the slider alone so it
     * does not jump back under the user.
     */
    boolean isScrolledByUser = false;
    private Runnable mRunnableProgress;
    private Runnable mRunnablePlaybackScrolled;
    /**
     * Id of the download in progress, 0 when there is none or it failed to start; the cancel
     * button stops it and zeroes it, and the end-of-download UI shows the error text when it is 0.
     */
    private long mDownloadId;
    /**
     * Single worker thread, so downloads and snapshots run one after another off the main thread;
     * onDestroyView shuts it down.
     */
    ExecutorService mExecutorService;
    /**
     * Latch the worker thread waits on for the current file; the progress callback, a failed start
     * or the cancel button counts it down.
     */
    private CountDownLatch mCountDownLatchDownload;

    // set while a video is loading; the timer slider cannot be scrolled meanwhile
    private volatile boolean _isInLoading = false;

    /**
     * Screen width in pixels at creation, used as the portrait surface width; 0 if there was no
     * activity.
     */
    private float cameraImageWidth;

    private String mScreenName = "NVR";
    /**
     * Orientation flag kept by onConfigurationChanged; the post-download cleanup reads it to hide
     * the controls again in landscape.
     */
    AtomicBoolean isPortirate = new AtomicBoolean(true);

    public CameraNvrPlaybackFragment() {
    }

    private IpCamera camera = null;

    /**
     * Needs a non-null camera, since getId is called on it; only the id survives recreation,
     * through onSaveInstanceState.
     */
    public CameraNvrPlaybackFragment(IpCamera camera) {
        this();

        this.mCameraId = camera.getId();
        mIpCamera = camera;
        isConvertStarted = false;
    }

    /**
     * Stores the day's records and derives the second-of-day bounds that updateControlsOnPlay
     * compares against. A null list becomes empty and leaves the bounds untouched. With one
     * record, first-end and last-start are both -1, which turns previous and next off. Example:
     * records 08:00–08:10, 12:00–12:05 and 23:50 to 00:20 the next day give firstRecordEndTime
     * 29400 and lastRecordStartTime 85800. After the last end is clamped to 23:59:59,
     * lastRecordEndTime is 86399.
     */
    public void setRecords(ArrayList<NET_RECORDFILE_INFO> records) {

        if (records != null) {
            mRecords = records;
        } else {
            mRecords = new ArrayList<>();
        }

        if (mRecords != null && !mRecords.isEmpty()) {

            // set first and last record
            if (mRecords.size() == 1) {
                firstRecordEndTime = -1;
                lastRecordStartTime = -1;
            } else if (mRecords.size() == 2) {
                firstRecordEndTime = getSeconds(mRecords.get(0).endtime);
                lastRecordStartTime = getSeconds(mRecords.get(1).starttime);
            } else {
                firstRecordEndTime = getSeconds(mRecords.get(0).endtime);
                lastRecordStartTime = getSeconds(mRecords.get(mRecords.size() - 1).starttime);
            }

            // a last record that ends on a later day is clamped to the end of its start day
            NET_TIME last_record_start = mRecords.get(mRecords.size() - 1).starttime;
            NET_TIME last_record_end = mRecords.get(mRecords.size() - 1).endtime;

            Calendar calendarStart = Calendar.getInstance();
            // The two calendars are built the same way from the NET_TIME fields, so only a
            // difference in the day parts decides the clamp.
            calendarStart.set((int) last_record_start.dwYear, (int) last_record_start.dwMonth, (int) last_record_start.dwDay, 0, 0, 0);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.set((int) last_record_end.dwYear, (int) last_record_end.dwMonth, (int) last_record_end.dwDay, 0, 0, 0);

            if (calendarEnd.getTimeInMillis() > calendarStart.getTimeInMillis()) {
                // The clamp goes through the endtime object held by the last record itself, not
                // through a copy.
                last_record_end.setTime(last_record_start.dwYear, last_record_start.dwMonth, last_record_start.dwDay, 23, 59, 59);
            }

            lastRecordEndTime = getSeconds(last_record_end);
        }
    }

    /**
     * Tells whether the download span, in minutes of the day, touches any record; boundaries
     * count, so a span ending exactly at a record's start still qualifies. Example: a record
     * 10:00–10:05 is minutes 600–605; span 604–610 returns true, span 606–610 returns false. An
     * empty or null list returns false.
     */
    private boolean ifCanBeDownloaded(int startPosition, int endPosition) {

        boolean exists = false;

        if (mRecords != null && mRecords.size() > 0) {

            for (NET_RECORDFILE_INFO ntr : mRecords) {

                // Seconds are dropped, so a record 10:05:50–10:06:10 counts as minutes 605–606.
                int start = getMinutes(ntr.starttime);
                int end = getMinutes(ntr.endtime);

                if ((startPosition >= start && startPosition <= end)) {
                    exists = true;
                    break;
                }
                if ((endPosition >= start && endPosition <= end)) {
                    exists = true;
                    break;
                }
                // On its own this test holds whenever the two inclusive ranges share any minute;
                // the loop stops at the first record that passes any of the tests.
                if (endPosition >= start && startPosition <= end) {
                    exists = true;
                    break;
                }
                if (startPosition >= start && endPosition <= end) {
                    exists = true;
                    break;
                }
                if (start >= startPosition && end <= endPosition) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Last frame time seen by the progress poll, kept by reference to the object getOSDtime
     * returned.
     */
    private NET_TIME lastPlayedTime = null;
    /**
     * Consecutive one-second polls in which the frame time did not move; reset on movement or
     * while paused.
     */
    private int noPlayedTimeCount = 0;

    /**
     * Returns true on the first call and whenever any of the six fields differ from the stored
     * time, storing the new one; equal times return false and leave the stored one in place.
     */
    public boolean isPlayedTimeChanged(NET_TIME time) {
        if (lastPlayedTime == null) {
            lastPlayedTime = time;
            return true;
        } else if (lastPlayedTime.dwYear == time.dwYear &&
                lastPlayedTime.dwMonth == time.dwMonth &&
                lastPlayedTime.dwDay == time.dwDay &&
                lastPlayedTime.dwHour == time.dwHour &&
                lastPlayedTime.dwMinute == time.dwMinute &&
                lastPlayedTime.dwSecond == time.dwSecond) {
            return false;
        }
        lastPlayedTime = time;
        return true;
    }

    public void setIsContinuous(boolean isContinuous) {

        mIsContinuous = isContinuous;
    }

    private RelativeLayout mRelativeLayoutHeader;
    private ImageButton mImageButtonBack;
    private TextView mTextViewTitle;
    private CameraSurfaceView mSurfaceView;
    private ImageView mImageViewSurfacePlaceholder;

    private ImageView mErrorPlaceHolder;
    private ImageView imageMenu;

    private LinearLayout mLinearLayoutSurface;
    /**
     * Height of the surface container, measured in a post after layout; onVideoSizeChanged uses it
     * to centre the video vertically.
     */
    private int mHeightLinear;

    private boolean scrollEventHandled;

    TextView mTextViewTime;
    RiscoPlaybackTimerSlider mTimerSlider;
    private LinearLayout playbackTimerOverlay;
    /**
     * Slider position last shown, in minutes with a fraction for seconds; the progress poll
     * compares the new frame time to it to tell whether video is moving.
     */
    float mProgressMinutes;

    RiscoDownloadWindow mDownloadWindow;
    private LinearLayout mLinearLayoutPlay;
    private ImageButton mImageButtonPrevious;
    private ImageButton mImageButtonRewind;
    private ImageButton mImageButtonPlay;
    private ImageButton mImageButtonForward;
    private ImageButton mImageButtonNext;
    private RelativeLayout mRelativeLayoutDownlaod;
    Button mButtonCalendar;
    private Button mButtonDownload;
    private Button mButtonSave;
    private Button mButtonCancel;
    private TextView mTvManually;
    private RelativeLayout mRlManually;

    private RelativeLayout mRelativeLayoutDownloadProgress;
    private TextView mTextViewDownload;
    private ProgressBar mProgressBarDownload;
    private ImageView mImageViewProgressDownload;
    private Button mButtonDownloadCancel;

    private TextView mTextViewDate;

    /**
     * Set by the no-argument playbackPause; the play button checks it on its stopped path and
     * stops playback fully before starting again.
     */
    private boolean isSurfacePlayPause = false;

    /**
     * Start and end handed to time playback. setTimes, setTimeStart and setManualTimeStart fill
     * them with one-based months, and in those three the end is 23:59:59 of the start's day.
     */
    NET_TIME mTimeStart, mTimeEnd;
    /**
     * Span for a time-based download, filled by setTimesDownload on the worker thread.
     */
    private NET_TIME mTimeStartDownload, mTimeEndDownload;

    /**
     * Seconds-of-day bounds from setRecords; -1 means unset.
     */
    private long firstRecordEndTime = -1;
    private long lastRecordStartTime = -1;
    private long lastRecordEndTime = -1;
    private long secondRecordFirstRecord = 0;

    private RelativeLayout relativeProgressLoading;
    private ProgressBar progressBarLoader;
    private RelativeLayout relativeLayout;
    TextView errorTextview;

    /**
     * Builds the screen. It finds the views, restores the camera id and shows a snapshot or
     * default image, then creates the progress and scroll runnables. It then sets up the header,
     * buttons, slider, download window and date, and themes the header. The controls are enabled
     * only when mRecords already has entries. Portrait is forced here and released in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_playback, container, false);

        mRelativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeaderCameraPlaybackFragment);
        mImageButtonBack = (ImageButton)view.findViewById(R.id.imageButtonBackCameraPlaybackFragment);
        mTextViewTitle = (TextView)view.findViewById(R.id.textViewTitleCameraPlaybackFragment);
        mSurfaceView = (CameraSurfaceView)view.findViewById(R.id.surfaceViewCameraPlaybackFragment);
        mImageViewSurfacePlaceholder = (ImageView)view.findViewById(R.id.imageViewSurfacePlaceholder);
        imageMenu = view.findViewById(R.id.image_menu);
        mTextViewTime = (TextView)view.findViewById(R.id.textViewTimeCameraPlaybackFragment);
        mTimerSlider = (RiscoPlaybackTimerSlider)view.findViewById(R.id.riscoPlaybackTimerSliderCameraPlaybackFragment);
        playbackTimerOverlay = view.findViewById(R.id.playbackTimerOverlay);
        mDownloadWindow = (RiscoDownloadWindow)view.findViewById(R.id.riscoDownloadWindowCameraPlaybackFragment);
        mLinearLayoutPlay = (LinearLayout)view.findViewById(R.id.linearLayoutPlayCameraPlaybackFragment);
        mImageButtonPrevious = (ImageButton)view.findViewById(R.id.imageButtonPreviousCameraPlaybackFragment);
        mImageButtonRewind = (ImageButton)view.findViewById(R.id.imageButtonRewindCameraPlaybackFragment);
        mImageButtonPlay = (ImageButton)view.findViewById(R.id.imageButtonPlayCameraPlaybackFragment);
        mImageButtonForward = (ImageButton)view.findViewById(R.id.imageButtonForwardCameraPlaybackFragment);
        mImageButtonNext = (ImageButton)view.findViewById(R.id.imageButtonNextCameraPlaybackFragment);
        mRelativeLayoutDownlaod = (RelativeLayout)view.findViewById(R.id.relativeLayoutDownloadCameraPlaybackFragment);
        mButtonCalendar = (Button)view.findViewById(R.id.buttonCalendarCameraPlaybackFragment);
        mButtonDownload = (Button)view.findViewById(R.id.buttonDownloadCameraPlaybackFragment);
        mButtonSave = (Button)view.findViewById(R.id.buttonSaveCameraPlaybackFragment);
        mButtonCancel = (Button)view.findViewById(R.id.buttonCancelCameraPlaybackFragment);
        mTextViewDate = (TextView)view.findViewById(R.id.textViewDateCameraPlaybackFragment);
        mRelativeLayoutDownloadProgress = (RelativeLayout)view.findViewById(R.id.relativeLayoutDownloadProgressCameraPlaybackFragment);
        mTextViewDownload = (TextView)view.findViewById(R.id.textViewDownloadCameraPlaybackFragment);
        mProgressBarDownload = (ProgressBar)view.findViewById(R.id.progressBarDownloadCameraPlaybackFragment);
        mImageViewProgressDownload = (ImageView) view.findViewById(R.id.imageViewProgressFrameDialogSiteLocked);
        mButtonDownloadCancel = (Button) view.findViewById(R.id.buttonDownloadCancelCameraPlaybackFragment);

        relativeLayout = view.findViewById(R.id.rl_errorLoading);
        relativeProgressLoading = view.findViewById(R.id.rl_progressLoading);
        progressBarLoader = view.findViewById(R.id.progressBar);
        errorTextview = view.findViewById(R.id.textView_error);

        mRlManually = view.findViewById(R.id.rl_manually);

        mTvManually = view.findViewById(R.id.tv_manullay);

        mLinearLayoutSurface = view.findViewById(R.id.linearLayoutSurface);
        mLinearLayoutSurface.setBackgroundColor(Color.BLACK);
        mErrorPlaceHolder = view.findViewById(R.id.imageViewErrorPlaceholder);
        paramsOfCameraSurfaceView = (LinearLayout.LayoutParams) this.mSurfaceView.getLayoutParams();
        mTimerSlider.registerUserScroolEventListener(this);

        FragmentActivity activity = getActivity();

        // The no-argument constructor leaves the id at -1, so after recreation the saved id is the
        // only way back to the camera.
        if(savedInstanceState != null)
            mCameraId = savedInstanceState.getInt("cameraid");

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mHandlerMain = new Handler(Looper.getMainLooper());

        cameraImageWidth = CameraNvrPlaybackFragment.calculateCameraWidth(activity);

        this.mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();
        // The camera is read again from RGSystem by id, so this field can become null even if the
        // constructor set it; the snapshot lookup below guards for that.
        this.mIpCamera = RGSystem.getInstance().getCamera(mCameraId);

        if(mSurfaceView != null) {

            Bitmap snapshot = this.mIpCamera != null ? this.mRiscoDahuaP2PNvr.getSnapshot(this.mIpCamera.getId()) : null;

            // set snapshot to surface view and small placeholder
            if(snapshot != null) {
                mSurfaceView.setSnapshot(snapshot);
                mImageViewSurfacePlaceholder.setImageBitmap(snapshot);
                mImageViewSurfacePlaceholder.setVisibility(View.VISIBLE);
                mErrorPlaceHolder.setVisibility(View.GONE);
            } else {
                // With no cached snapshot, the bundled default image is used for both the surface
                // and the small placeholder, and the small placeholder stays hidden.
                mSurfaceView.setDefaultSnapshot(BitmapFactory.decodeResource(getResources(), R.drawable.nvr_def_camera), 116,68);
                mImageViewSurfacePlaceholder.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nvr_def_camera));
                mImageViewSurfacePlaceholder.setVisibility(View.GONE);
                mErrorPlaceHolder.setVisibility(View.GONE);
            }
        }

        // Runs after the snapshot block and makes the error placeholder visible and the small
        // placeholder gone, until videoStarted hides them.
        videoStopped();

        // The runnables hold only a weak reference, so queued posts do not keep a destroyed
        // fragment alive; they return when it is gone.
        final WeakReference<CameraNvrPlaybackFragment> fragmentWeakReference = new WeakReference<>(this);

        mDate = new Date();
        mExecutorService = Executors.newSingleThreadExecutor();
        // Once-a-second poll of the played time. It skips slider work while the user scrolls.
        // While paused it returns without rescheduling, so playbackPause(false) or a new start
        // must post it again. Otherwise it reposts itself, even when no port is open and
        // getOSDtime returns null.
        mRunnableProgress = () -> {
            CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;

            if(!isScrolledByUser) {

                mTimerSlider.setEnableScrolling(!isInLoading());

                NET_TIME time = getOSDtime();
                if (time != null) {

                    if (isPaused.get()) {
                        noPlayedTimeCount = 0;
                        return;
                    }

                    // A changed time resets the stall counter. An unchanged one counts up, and the
                    // 20th unchanged poll in a row, about 20 seconds, jumps to the next file.
                    if (isPlayedTimeChanged(time)) {
                        noPlayedTimeCount = 0;

                        // Example: a frame time of 14:03:30 gives 50610 seconds, which is 843.5
                        // minutes on the slider.
                        long currentTimeInSeconds = (time.dwHour * 60 * 60) + (time.dwMinute * 60) + time.dwSecond;

                        // Any movement since the last poll means frames are arriving, so the UI is
                        // switched to the playing state here.
                        if (fragment.mProgressMinutes != (currentTimeInSeconds / 60f)) {

                            // the time is moving, so the loading can be hidden in case the start event was missed
                            getDisplayLoading(View.GONE);

                            // hide only. the show should be handled manually in the playback start functions
                            if(fragment.mTextViewDownload.getVisibility() == View.VISIBLE) fragment.mTextViewDownload.setVisibility(View.GONE);

                            if(getActivity() != null && isAdded()) {

                                // An open download window is closed because playback has taken
                                // over the slider.
                                if(mDownloadWindow.getVisibility() == View.VISIBLE) {
                                    displayDownload(false);
                                    reset();
                                }

                                setButtonPlayDrawable(getActivity(), R.drawable.nvr_play_pause);
                            }
                        }

                        // Stored before moveTo so the next poll compares against the position
                        // actually shown.
                        fragment.mProgressMinutes = currentTimeInSeconds / 60f;
                        fragment.mTimerSlider.moveTo(fragment.mProgressMinutes);

                        // then update buttons
                        fragment.updateControlsOnPlay(currentTimeInSeconds);
                    } else if (++noPlayedTimeCount == 20) {
                        // the played time has not changed for 20 checks: the playback is stuck, go to the next file
                        startNextFile();
                    }
                }
            }
            // Rescheduled through the fragment reference, so a destroyed fragment ends the chain
            // at the null check above.
            fragment.mHandlerMain.postDelayed(fragment.mRunnableProgress, 1000);
        };
        // Debounced target of the slider's scroll callbacks; runs playbackScrolled once scrolling
        // has paused for 500 ms.
        mRunnablePlaybackScrolled = () -> {
            CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            fragment.playbackScrolled();
        };

        // Time playback starts out covering the whole of today, 00:00:00 to 23:59:59.
        setTimes(mDate);
        setupHeader();
        setupButtons();
        setupTimerSlider();
        setupDownloadWindow(activity);
        setDateText(mDate);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sets the surface buffer to the display size with height and width swapped, the landscape
        // shape, whatever the current orientation.
        mSurfaceView.getHolder().setFixedSize(displayMetrics.heightPixels, displayMetrics.widthPixels);

        // The default design keeps the bundled logo. Any other design recolours the header,
        // background, slider and title and loads a stored logo.
        DesignController controller = DesignController.getInstance(activity);
        if (controller != null) {
            if (controller instanceof DefaultDesignController) {

                imageMenu.setVisibility(View.VISIBLE);
                setAppLogo();
            } else {

                controller.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
                DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

                controller.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeaderCameraPlaybackFragment));
                controller.setGeneralTextColor(mTextViewTitle);
                controller.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
                controller.setScreenBackground(mLinearLayoutSurface);

                int primaryColor = DesignController.getColor("iconColor", Color.WHITE);

                // With white icons the slider keeps this dark background and grey recordings; a
                // themed icon colour switches to the menu background colour and white recordings.
                int normalMode = Color.argb(255, 36, 48, 60);
                int backgroundColor = normalMode;

                if (primaryColor != Color.WHITE) {
                    backgroundColor = RGColorMap.getInstance().getColor("menuScreenBackgroundColor").getHexColor();
                }

                int recordingsColor = Color.argb(255, 151, 151, 151);

                if (primaryColor != Color.WHITE){
                    recordingsColor = ContextCompat.getColor(getContext(), R.color.white);
                }

                mTimerSlider.setColorBackground(backgroundColor);
                mTimerSlider.setColorRecordings(recordingsColor);

                ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
                if (color != null) {
                    int finalColorButtons = color.getHexColor();
                    mTextViewTitle.setTextColor(finalColorButtons);
                }

                StoredImageFetcher fetcher = new StoredImageFetcher(getContext());
                // A null size means no stored logo, and then neither branch below sets one.
                Size size = fetcher.getImageSize("navigation_bar_logo");

                // logos up to 260x100 are used as they are, bigger ones are scaled to 181x61
                if (size != null && ((size.getWidth() <= 260) && (size.getHeight() <= 100))) {

                    Drawable logo = fetcher.getImage("navigation_bar_logo");

                    if (logo == null) {
                        logo = controller.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }

                    imageMenu.setBackground(logo);

                } else if (size != null) {
                    Drawable logo = fetcher.getImage("navigation_bar_logo", new Size(181, 61));

                    if (logo == null)
                        logo = controller.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    imageMenu.setBackground(logo);
                }

            }
        }

        // the controls are enabled only if there are recordings
        if (mRecords.size() <= 0) {
            // Posted through mHandlerMain, so the no-recordings text appears on a later pass of
            // the main loop. With no records, play, download, manual, previous, next, fast forward
            // and scrolling are all off.
            toggleLoadingError(View.VISIBLE);
            errorTextview.setShadowLayer(10, 0, 0, Color.BLACK);
            setDownloadButton(false);
            setManualButton(false);

            setFastForwardButton(false);
            setPreviousButton(false);
            setNextButton(false);
            setPlayButton(false);
            mTimerSlider.setEnableScrolling(false);

            // Posted so the slider clears its recordings after it has been laid out.
            mTimerSlider.post(new Runnable() {
                @Override
                public void run() {
                    mTimerSlider.setRecordings(null);
                }
            });

        } else {
            this.toggleLoadingError(View.GONE);

            setDownloadButton(true);
            setManualButton(true);

            // Previous, next and fast forward start off; updateControlsOnPlay turns them on once
            // the poll reads a played time.
            setFastForwardButton(false);
            setPreviousButton(false);
            setNextButton(false);
            setPlayButton(true);
            mTimerSlider.setEnableScrolling(true);

            // Queued after the post made in setupTimerSlider, so it runs later and leaves the
            // pointer at minute 0.
            mTimerSlider.post(() -> mTimerSlider.moveTo(0));
        }

        // The height is known only after layout, so it is read in a post and the surface is sized
        // right after.
        mLinearLayoutSurface.post(() -> {

            mHeightLinear = mLinearLayoutSurface.getHeight();
            onVideoSizeChanged();
        });

        // A visible calendar button means the download window is closed, so the dialog asks for a
        // playback time; otherwise it asks for a download time.
        mTvManually.setOnClickListener(view1 -> {

            if (mButtonCalendar.getVisibility() == View.VISIBLE) {

                // Any playback is stopped first so the chosen time starts on a new port.
                playbackStop();
                videoStopped();
                isSurfacePlayPause = false;

                final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());
                final WeakReference<CameraNvrPlaybackFragment> playbackFragmentWeakReference = new WeakReference<>(this);

                DialogManuallyPlay manuallyPlay = DialogManuallyPlay.newINSTANCE();
                manuallyPlay.setmOnManualTimeListener((h, m, s) -> {
                    // Integer.parseInt throws NumberFormatException if the dialog returns
                    // non-numeric text.
                    final int hour = Integer.parseInt(h), minute = Integer.parseInt(m), second = Integer.parseInt(s);
                    FragmentActivity activity1 = activityWeakReference.get();
                    CameraNvrPlaybackFragment fragment = playbackFragmentWeakReference.get();
                    if (activity1 == null || fragment == null) {
                        return;
                    }

                    // play from the time the user entered
                    fragment.setManualTimeStart(hour, minute, second);
                    // The slider takes whole minutes, so 13:45:20 moves it to minute 825, while
                    // time playback still starts at second 20.
                    fragment.mTimerSlider.moveTo(hour * 60 + minute);
                    // If no video shows within the default 10-second timeout, the play icon is put
                    // back.
                    fragment.getDisplayLoading(View.VISIBLE, () -> fragment.setButtonPlayDrawable(activity1, R.drawable.nvr_play_icon));

                    if (fragment.mIsContinuous) {
                        fragment.playbackStartByTime(fragment.mRiscoDahuaP2PNvr.getLoginHandle(), fragment.mIpCamera, fragment.mSurfaceView, fragment.mTimeStart, fragment.mTimeEnd);
                    } else {
                        // File mode plays the record whose start is nearest the typed minute,
                        // which may start before or after it.
                        NET_RECORDFILE_INFO record = fragment.getRecordAtPointer();
                        if (record == null) {
                            fragment.getDisplayLoading(View.GONE);
                            return;
                        }
                        fragment.playbackStartByFile(fragment.mRiscoDahuaP2PNvr.getLoginHandle(), record, fragment.mSurfaceView);
                    }
                    // Reads back the pointer so the poll's first comparison measures movement from
                    // this value.
                    fragment.mProgressMinutes = fragment.mTimerSlider.getMinuteAtPointer();
                });

                if (getActivity() == null) {
                    return;
                }

                manuallyPlay.show(getActivity().getSupportFragmentManager(), null);

            } else {
                DialogManuallyDownload manuallyDownload = DialogManuallyDownload.newINSTANCE();
                manuallyDownload.setmOnManualTimeListener(new CameraNvrPlaybackTimeDownloadListener(this));

                if (getActivity() == null) {
                    return;
                }

                manuallyDownload.show(getActivity().getSupportFragmentManager(), null);

            }

        });

        return view;
    }

    /**
     * Default design: shows the bundled logo at its own size.
     */
    private void setAppLogo() {

        RelativeLayout.LayoutParams logoparams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        logoparams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        logoparams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(logoparams);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Turns a minute of the day into a Date on mDate's day. Calendar is lenient by default, so
     * minute 130 becomes 02:10; milliseconds are kept from mDate.
     */
    final Date getDateFrommin(int position) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate); // set mDate to current mDate
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, position);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    // plays the record after the one at the current position, or stops when there is none
    private void startNextFile() {
        mHandlerMain.post(() -> {
            if (!doStartNextFile()) {
                playbackStop();
            }
        });
    }

    /**
     * Finds the record nearest the pointer and starts the one after it in list order, returning
     * true only when a start was issued. On the last record, next is disabled and false is
     * returned; any exception also yields false.
     */
    private boolean doStartNextFile() {
        try {
            NET_RECORDFILE_INFO record = getRecordAtPointer();
            if (record == null) {
                return false;
            }

            int pos = mRecords.indexOf(record);

            if (pos + 1 < mRecords.size()) {

                // The loading box gets a 5-second timeout instead of the default 10, and the
                // timeout stops playback.
                getDisplayLoading(View.VISIBLE, () -> playbackStop(), 5000);

                mImageButtonPrevious.setEnabled(true);
                NET_RECORDFILE_INFO tobestart = mRecords.get(pos + 1);

                playbackStop();

                // The slider jumps to the next record's start minute before its playback starts,
                // so the next getRecordAtPointer finds that record.
                mTimerSlider.moveTo((int) (tobestart.starttime.dwHour * 60 + tobestart.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), tobestart, mSurfaceView);
                return true;
            } else {
                mImageButtonNext.setEnabled(false);
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Reads the time stamp of the current frame. It returns null without a port or when the query
     * fails. Otherwise it returns a new NET_TIME, or the first record's own starttime object when
     * the date check below trips.
     */
    public NET_TIME getOSDtime() {
        if (mPlayPort == 0 || mPlayPort == -1) {
            return null;
        }
        // Filled as six 32-bit little-endian integers in bytes 0–23: year, month, day, hour,
        // minute, second. The 25th byte is not read.
        byte[] bytTime = new byte[25];
        Integer nOSDTimeLen = new Integer(0);
        long iPlayedTime = IPlaySDK.PLAYQueryInfo(mPlayPort, 1, bytTime, bytTime.length, nOSDTimeLen);
        if (iPlayedTime == 0) {
            RLog.ERROR("PlaybackPlayerIssue", "This should not happen");
            return null;
        }

        // Each field is assembled low byte first; for example, bytes 0x0E, 0, 0, 0 at offsets
        // 12–15 give an hour of 14.
        long y = (((long) (bytTime[3] & 0xFF) << 24) + ((long) (bytTime[2] & 0xFF) << 16) + (((bytTime[1] & 0xFF) << 8) + (bytTime[0] & 0xFF)));
        long m = (((long) (bytTime[7] & 0xFF) << 24) + ((long) (bytTime[6] & 0xFF) << 16) + (((bytTime[5] & 0xFF) << 8) + (bytTime[4] & 0xFF)));
        long d = (((long) (bytTime[11] & 0xFF) << 24) + ((long) (bytTime[10] & 0xFF) << 16) + (((bytTime[9] & 0xFF) << 8) + (bytTime[8] & 0xFF)));
        long h = (((long) (bytTime[15] & 0xFF) << 24) + ((long) (bytTime[14] & 0xFF) << 16) + (((bytTime[13] & 0xFF) << 8) + (bytTime[12] & 0xFF)));
        long mi = (((long) (bytTime[19] & 0xFF) << 24) + ((long) (bytTime[18] & 0xFF) << 16) + (((bytTime[17] & 0xFF) << 8) + (bytTime[16] & 0xFF)));
        long s = (((long) (bytTime[23] & 0xFF) << 24) + ((long) (bytTime[22] & 0xFF) << 16) + (((bytTime[21] & 0xFF) << 8) + (bytTime[20] & 0xFF)));

        NET_TIME nTime = new NET_TIME();

        nTime.dwYear = y;
        nTime.dwMonth = m;
        nTime.dwDay = d;
        nTime.dwHour = h;
        nTime.dwMinute = mi;
        nTime.dwSecond = s;

        // mRecords must be non-empty here, since get(0) throws IndexOutOfBoundsException
        // otherwise.
        NET_TIME startTime =  mRecords.get(0).starttime;

        // a date before the first record falls back to the first record's start
        if (nTime.dwYear < startTime.dwYear ||
                nTime.dwMonth < startTime.dwMonth ||
                nTime.dwDay < startTime.dwDay) {
            return startTime;
        }
        return nTime;
    }

    /**
     * Runs on each return to the screen: lets the device rotate, keeps the screen on and hides the
     * action bar. The activity is cast to MainScreen, so any other host throws ClassCastException.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        if(activity == null)
            return;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((MainScreen)activity).actionBarLock(false);
        ((MainScreen)activity).actionBarHide();
        ((MainScreen)activity).actionBarLock(true);
        mRelativeLayoutHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Locks portrait again for MainScreen, drops keep-screen-on and stops playback so nothing
     * streams while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainScreen) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(activity == null)
            return;

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playbackStop();
    }

    /**
     * Stops playback a second time; with the port already 0, playbackStop only posts the play icon
     * reset.
     */
    @Override
    public void onStop() {
        super.onStop();
        playbackStop();
    }

    /**
     * shutdown lets tasks already queued finish, so a running download keeps its thread until its
     * latch is released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mExecutorService.shutdown();
    }

    /**
     * Lets onCreateView restore the camera after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    /**
     * With a download in progress, landscape hides every control but the video. Portrait then
     * brings back the header, slider, cancel button and download window, while the play row and
     * download row stay invisible. Without a download, landscape hides the same controls plus the
     * manual link and the download progress. Portrait restores them, showing the download window
     * only if its save button is visible. Each path resizes the surface through
     * onVideoSizeChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mRelativeLayoutDownloadProgress.getVisibility() == View.VISIBLE) {

            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRelativeLayoutHeader.setVisibility(View.GONE);
                mButtonDownloadCancel.setVisibility(View.GONE);
                mTimerSlider.setVisibility(View.GONE);
                mDownloadWindow.setVisibility(View.GONE);
                mLinearLayoutPlay.setVisibility(View.GONE);
                mRelativeLayoutDownlaod.setVisibility(View.GONE);
                isPortirate.set(false);
                onVideoSizeChanged();
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mButtonDownloadCancel.setVisibility(View.VISIBLE);
                mDownloadWindow.setVisibility(View.VISIBLE);
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                mTimerSlider.setVisibility(View.VISIBLE);
                mLinearLayoutPlay.setVisibility(View.INVISIBLE);
                mRelativeLayoutDownlaod.setVisibility(View.INVISIBLE);
                onVideoSizeChanged();
                isPortirate.set(true);
            }
            return;
        }

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRelativeLayoutHeader.setVisibility(View.GONE);
            displayDownloadCancel(false);
            mTimerSlider.setVisibility(View.GONE);
            mDownloadWindow.setVisibility(View.GONE);
            mLinearLayoutPlay.setVisibility(View.GONE);
            mRelativeLayoutDownlaod.setVisibility(View.GONE);
            mTvManually.setVisibility(View.GONE);
            onVideoSizeChanged();
            isPortirate.set(false);

        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            mTimerSlider.setVisibility(View.VISIBLE);
            mLinearLayoutPlay.setVisibility(View.VISIBLE);
            mRelativeLayoutDownlaod.setVisibility(View.VISIBLE);
            if (mButtonSave.getVisibility() == View.VISIBLE) {
                mDownloadWindow.setVisibility(View.VISIBLE);
            }
            mTvManually.setVisibility(View.VISIBLE);

            onVideoSizeChanged();
            isPortirate.set(true);
        }
    }

    /**
     * Width of the default display in pixels; with a null activity the new DisplayMetrics is
     * returned unfilled, so the result is 0.
     */
    public static float calculateCameraWidth(FragmentActivity activity) {

        DisplayMetrics metrics = new DisplayMetrics();

        if (activity != null)
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * The title is the camera name for an IP camera id and the zone name otherwise; a missing
     * entry leaves the title null. Back is passed to the activity's back handling through a weak
     * reference.
     */
    private void setupHeader() {
        String title = null;

        if (VideoEventManager.isCameraIP(mCameraId)) {
            IpCamera camera = RGSystem.getInstance().getCamera(mCameraId);
            if (camera != null) {
                title = camera.getName();
            }
        } else {
            Zone zone = RGSystem.getInstance().getZone(mCameraId);
            if (zone != null) {
                title = zone.getZoneName();
            }
        }

        mTextViewTitle.setText(title);
        final WeakReference<FragmentActivity> activityWeak = new WeakReference<>(getActivity());

        mImageButtonBack.setOnClickListener(v -> {
            FragmentActivity activity12 = activityWeak.get();
            if (activity12 == null) {
                return;
            }
            activity12.onBackPressed();
        });
    }

    /**
     * Wires every playback and download control. Previous and next move by list index from the
     * record nearest the pointer. Play cycles through pause, resume and a new start. Save runs the
     * download on the executor and reports back on the UI thread.
     */
    private void setupButtons() {

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());
        final WeakReference<CameraNvrPlaybackFragment> playbackFragmentWeakReference = new WeakReference<>(this);

        mImageButtonPrevious.setEnabled(mIsContinuous);
        mImageButtonNext.setEnabled(mIsContinuous);

        mImageButtonPrevious.setOnClickListener(v -> {
            NET_RECORDFILE_INFO record = getRecordAtPointer();
            if (record == null) {
                return;
            }
            int pos = mRecords.indexOf(record);
            // Example: a nearest record at index 1 moves to index 0 and plays it, and previous is
            // then disabled because pos is now 0.
            if (pos > 0) {
                mImageButtonNext.setEnabled(true);
                pos--;
                NET_RECORDFILE_INFO tobestart = mRecords.get(pos);
                playbackStop();
                mTimerSlider.moveTo((int) (tobestart.starttime.dwHour * 60 + tobestart.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), tobestart, mSurfaceView);
            }
            // Checked after the decrement, so reaching the first record disables previous in the
            // same click.
            if (pos == 0) {
                mImageButtonPrevious.setEnabled(false);
            }
        });
        mImageButtonNext.setOnClickListener(v -> {
            NET_RECORDFILE_INFO record = getRecordAtPointer();
            if (record == null) {
                return;
            }

            int pos = mRecords.indexOf(record);
            if (pos + 1 < mRecords.size()) {

                mImageButtonPrevious.setEnabled(true);
                NET_RECORDFILE_INFO tobestart = mRecords.get(pos + 1);
                playbackStop();
                mTimerSlider.moveTo((int) (tobestart.starttime.dwHour * 60 + tobestart.starttime.dwMinute));
                playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), tobestart, mSurfaceView);
            } else {
                mImageButtonNext.setEnabled(false);
            }
        });
        // A long press sends true and a tap sends false to PlayBackControlDirection with the
        // shared login handle.
        mImageButtonRewind.setOnLongClickListener(v -> {

            INetSDK.PlayBackControlDirection(mRiscoDahuaP2PNvr.getLoginHandle(), true);
            return true;

        });
        mImageButtonRewind.setOnClickListener(v -> {
            INetSDK.PlayBackControlDirection(mRiscoDahuaP2PNvr.getLoginHandle(), false);
        });
        // Fast forward lasts while the finger is down: down starts it and up stops it, but only
        // with both a handle and a port; otherwise the event is not consumed.
        mImageButtonForward.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (mPlaybackHandle != 0 && mPlayPort != 0) {
                    mRiscoDahuaP2PNvr.startFastForward(mPlaybackHandle, mPlayPort);
                    return true;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (mPlaybackHandle != 0 && mPlayPort != 0) {
                    mRiscoDahuaP2PNvr.stopFastForward(mPlaybackHandle, mPlayPort, mSurfaceView);
                    return true;
                }
            }
            return false;
        });
        // Three states: playing pauses the port, paused resumes it and restarts the poll, and
        // stopped starts a new playback from the pointer.
        mImageButtonPlay.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            if (mIsPlaying.get()) {
                playbackPause(true);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
                videoStopped();
            } else if (isPaused.get()) {
                mIsPlaying.set(true);
                playbackPause(false);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_pause);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            } else {
                // Starting anew closes any open download window and restores the full-day slider.
                if(mDownloadWindow.getVisibility() == View.VISIBLE) {
                    displayDownload(false);
                    reset();
                }

                if(isSurfacePlayPause) {
                    playbackStop();
                    videoStopped();
                    isSurfacePlayPause = false;
                }

                // the loading box is hidden again if the video does not start in time
                getDisplayLoading(View.VISIBLE, new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
                        }
                    }
                });

                // Time mode starts at the pointer's second; file mode snaps the pointer to the
                // nearest record's start minute and plays that record.
                if (mIsContinuous) {
                    setTimeStart(mDate);
                    playbackStartByTime(mRiscoDahuaP2PNvr.getLoginHandle(), mIpCamera, mSurfaceView, mTimeStart, mTimeEnd);
                    mProgressMinutes = mTimerSlider.getMinuteAtPointer();
                } else {
                    NET_RECORDFILE_INFO record = getRecordAtPointer();

                    // With no records there is nothing to play, so the loading shown above is
                    // hidden at once.
                    if(record == null) {
                        getDisplayLoading(View.GONE);
                        return;
                    }

                    mProgressMinutes = record.starttime.dwHour * 60 + record.starttime.dwMinute;

                    mTimerSlider.moveTo(mProgressMinutes);
                    playbackStartByFile(mRiscoDahuaP2PNvr.getLoginHandle(), record, mSurfaceView);
                }
                setButtonPlayDrawable(activity, R.drawable.nvr_play_pause);
                // Removing first keeps a single poll loop even when one is already queued.
                mHandlerMain.removeCallbacks(mRunnableProgress);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            }
        });

        // Stops playback and opens the date picker; the button stays disabled until
        // updateButtonsOnChangeDay enables it again.
        mButtonCalendar.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            playbackStop();
            setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
            mButtonCalendar.setEnabled(false);

            displayCalendar(activity, mRecordsCalendar);
        });
        mButtonDownload.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            // Only the port is paused, so isPaused stays set while the download window is open.
            if (mIsPlaying.get()) {
                playbackPause(true);
                setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
            }
            displayDownload(true);
        });

        // Saves the selected span. Without write permission it only requests it, with request code
        // 2, and returns, so the user has to press save again after granting.
        mButtonSave.setOnClickListener(v -> {
            FragmentActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            CameraNvrPlaybackFragment instance = playbackFragmentWeakReference.get();
            if (instance == null) {
                return;
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
                return;
            }

            instance.playbackTimerOverlay.setVisibility(View.VISIBLE);
            instance.displayDownloadCancel(true);

            int startPosition = instance.mDownloadWindow.getStart();
            int endPosition = instance.mDownloadWindow.getEnd();

            // Slider positions become seconds of the day; an equal start and end, say 600 and 600,
            // becomes 600 to 630.
            int startPositionSecondConverted = instance.mTimerSlider.getSecondAt(startPosition);
            int endPositionSecondConverted = instance.mTimerSlider.getSecondAt(endPosition);

            // a zero-length span is extended by 30 seconds
            if (startPositionSecondConverted == endPositionSecondConverted) {
                endPositionSecondConverted += 30;
            }

            // Midnight of mDate plus the second offsets: a start of 36000 seconds gives 10:00:00
            // on that day.
            Calendar c = new GregorianCalendar();
            c.setTime(instance.mDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            final Date startDate = new Date(c.getTimeInMillis());
            final Date endDate = new Date(c.getTimeInMillis());

            startDate.setTime(startDate.getTime() + TimeUnit.MILLISECONDS.convert(startPositionSecondConverted, TimeUnit.SECONDS));
            endDate.setTime(endDate.getTime() + TimeUnit.MILLISECONDS.convert(endPositionSecondConverted, TimeUnit.SECONDS));

            // The worker blocks on latches, so this must stay off the main thread.
            instance.mExecutorService.execute(() -> {
                FragmentActivity activity1 = activityWeakReference.get();
                if (activity1 == null) {
                    return;
                }

                CameraNvrPlaybackFragment fragment = playbackFragmentWeakReference.get();

                if (fragment == null) {
                    return;
                }

                // new file in the app's gallery folder
                final String fileName = VideoEventManager.getNewFileInGallery(fragment.getString(R.string.name_of_app), "avi").getAbsolutePath();

                fragment.mDownloadId = 0;

                // Dates stored on the download window take precedence over the slider span and are
                // cleared after use, so they apply to one download only.
                if (fragment.mIsContinuous) {
                    if (mDownloadWindow.getFromDate() != null && mDownloadWindow.getToDate() != null) {
                        setTimesDownload(mDownloadWindow.getFromDate(), mDownloadWindow.getToDate());
                        mDownloadWindow.setFromDate(null);
                        mDownloadWindow.setToDate(null);
                    } else {
                        setTimesDownload(startDate, endDate);
                    }

                    // A new latch per download, stored on the fragment so the cancel button can
                    // release this wait.
                    fragment.mCountDownLatchDownload = new CountDownLatch(1);
                    fragment.mDownloadId = fragment.downloadRecordTime(
                            fragment.mRiscoDahuaP2PNvr.getLoginHandle(),
                            fragment.mIpCamera.getNvrChannelNo(),
                            fragment.mTimeStartDownload,
                            fragment.mTimeEndDownload,
                            fileName,
                            fragment.mProgressBarDownload,
                            fragment.mCountDownLatchDownload);
                    try {
                        fragment.mCountDownLatchDownload.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Each record overlapping the span is downloaded in turn to the same path, one
                    // latch at a time.
                    ArrayList<NET_RECORDFILE_INFO> records = getRecordsBetween(startDate, endDate, fragment.mRecords);
                    int size = records.size();
                    for (int i = 0; i < size; i++) {
                        fragment.mCountDownLatchDownload = new CountDownLatch(1);
                        final NET_RECORDFILE_INFO ntrecord = records.get(i);
                        fragment.mDownloadId = fragment.downloadRecordFile(
                                fragment.mRiscoDahuaP2PNvr.getLoginHandle(),
                                ntrecord,
                                fileName,
                                fragment.mProgressBarDownload,
                                fragment.mCountDownLatchDownload);
                        try {
                            fragment.mCountDownLatchDownload.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Zero means the start failed or cancel cleared the id, so no further
                        // records are fetched.
                        if (fragment.mDownloadId == 0) {
                            break;
                        }
                    }
                }

                // Results go back to the UI thread; the weak reference and the isAdded check skip
                // the update if the screen is gone.
                activity1.runOnUiThread(() -> {
                    CameraNvrPlaybackFragment innerFragment = playbackFragmentWeakReference.get();
                    if (innerFragment == null || !innerFragment.isAdded()) {
                        return;
                    }

                    innerFragment.playbackTimerOverlay.setVisibility(View.INVISIBLE);
                    innerFragment.mProgressBarDownload.setVisibility(View.INVISIBLE);
                    innerFragment.mImageViewProgressDownload.setVisibility(View.INVISIBLE);

                    // A cancel also lands here, because the cancel button zeroes mDownloadId
                    // before releasing the latch.
                    if (innerFragment.mDownloadId == 0) {
                        innerFragment.getDisplayLoading(View.INVISIBLE);
                        innerFragment.mTextViewDownload.setText(innerFragment.getString(R.string.error));
                        // reset time slider position
                        innerFragment.displayDownloadCancel(false);

                        innerFragment.displayDownload(false);
                        reset();

                    } else {
                        innerFragment.mTextViewDownload.setText(innerFragment.getString(R.string.download_complete));
                        // Leaves the completion text on screen for two seconds before resetting
                        // the slider and closing the download UI.
                        innerFragment.mHandlerMain.postDelayed(() -> {

                            try {
                                CameraNvrPlaybackFragment innerFragment1 = playbackFragmentWeakReference.get();
                                if (innerFragment1 == null)
                                    return;

                                innerFragment1.mTimerSlider.reset();

                                // Runs the cancel button's listener, which closes the download
                                // window and resets the slider.
                                innerFragment1.mButtonCancel.callOnClick();

                                innerFragment1.displayDownloadCancel(false);
                                innerFragment1.displayDownload(false);
                                reset();

                                // The close calls above make the play and download rows visible;
                                // in landscape they are hidden again here.
                                activity1.runOnUiThread(() -> {
                                    if(!isPortirate.get()) {
                                        mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
                                        mButtonDownloadCancel.setVisibility(View.GONE);
                                        mRelativeLayoutDownlaod.setVisibility(View.GONE);
                                        mRelativeLayoutHeader.setVisibility(View.GONE);
                                        mButtonDownloadCancel.setVisibility(View.GONE);
                                        mTimerSlider.setVisibility(View.GONE);
                                        mDownloadWindow.setVisibility(View.GONE);
                                        mLinearLayoutPlay.setVisibility(View.GONE);
                                        mRelativeLayoutDownlaod.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                            }

                        }, 2000);
                    }
                });
            });
        });

        mButtonCancel.setOnClickListener(v -> {
            displayDownload(false);
            reset();
        });
        // Stops the SDK download, zeroes the id and releases the worker's latch, so the worker
        // ends its loop and reports through the error path.
        mButtonDownloadCancel.setOnClickListener(v -> {
            displayDownloadCancel(false);
            displayDownload(false);
            reset();
            if (mDownloadId != 0) {
                INetSDK.StopDownload(mDownloadId);
                mDownloadId = 0;
            }
            if (mCountDownLatchDownload != null) {
                mCountDownLatchDownload.countDown();
            }

            mTimerSlider.reset();
        });
    }

    /**
     * Puts the timer slider back to its default state.
     */
    private void reset() {
        mTimerSlider.reset();
    }

    /*
    check the current playback position against the records;
    the buttons are enabled if there is a record to go to
     */
    final void updateControlsOnPlay(long currentTimeInSeconds) {

        if (firstRecordEndTime == -1 && lastRecordStartTime == -1){

            setNextButton(false);
            setPreviousButton(false);

        } else {
            // check if has previous
            if (currentTimeInSeconds > firstRecordEndTime) {
                setPreviousButton(true);
            } else {
                setPreviousButton(false);
                RLog.DEBUG("5205","currentTimeInSeconds : " + currentTimeInSeconds);
                RLog.DEBUG("5205","firstRecord  : start : " + mRecords.get(0).starttime + ": " + ((mRecords.get(0).starttime.dwHour * 60 * 60) + (mRecords.get(0).starttime.dwMinute * 60) + (mRecords.get(0).starttime.dwSecond)));
                RLog.DEBUG("5205","firstRecord  : end   : " + mRecords.get(0).endtime + ": " + ((mRecords.get(0).endtime.dwHour * 60 * 60) + (mRecords.get(0).endtime.dwMinute * 60) + (mRecords.get(0).endtime.dwSecond)));
                RLog.DEBUG("5205","secondRecord : start : " + mRecords.get(1).starttime + ": " + ((mRecords.get(1).starttime.dwHour * 60 * 60) + (mRecords.get(1).starttime.dwMinute * 60) + (mRecords.get(1).starttime.dwSecond)));
                RLog.DEBUG("5205","secondRecord : end   : " + mRecords.get(1).endtime + ": " + ((mRecords.get(1).endtime.dwHour * 60 * 60) + (mRecords.get(1).endtime.dwMinute * 60) + (mRecords.get(1).endtime.dwSecond)));
            }

            // check if has next
            if (currentTimeInSeconds < lastRecordStartTime) {
                setNextButton(true);
            } else {
                setNextButton(false);
            }

            // fast forward is possible until the end of the last record
            if (currentTimeInSeconds < lastRecordEndTime) {
                setFastForwardButton(true);
            } else {
                setFastForwardButton(false);
            }
        }
    }

    // time of day in seconds
    private long getSeconds(NET_TIME nt){

        // Example: 01:02:03 gives 3723.
        return ((nt.dwHour * 60 * 60) + (nt.dwMinute * 60) + (nt.dwSecond));

    }

    // time of day in minutes
    private int getMinutes(NET_TIME nt){
        // Seconds are dropped: 01:02:59 gives 62.
        return (int) ((nt.dwHour * 60) + (nt.dwMinute));
    }

    /**
     * Acts only while the download window is shown. Window pixel positions become minutes through
     * the slider, and negatives are clamped to 0. Save is enabled only when the span is not 0–0
     * and overlaps a record.
     */
    final void updateDownloadButtons() {

        if (mDownloadWindow.getVisibility() == View.VISIBLE) {
            int startPosition = mDownloadWindow.getStart();
            int endPosition = mDownloadWindow.getEnd();

            int startPositionConverted = (int) mTimerSlider.getMinuteAt(startPosition);
            int endPositionConverted = (int) mTimerSlider.getMinuteAt(endPosition);

            if (startPositionConverted <= 0) {
                startPositionConverted = 0;
            }

            if (endPositionConverted <= 0) {
                endPositionConverted = 0;
            }

            if (startPositionConverted <= 0 && endPositionConverted <= 0) {
                mButtonSave.setEnabled(false);
            } else {

                // the span can be downloaded only if it has records
                boolean isDownloadable = ifCanBeDownloaded(startPositionConverted, endPositionConverted);

                mButtonSave.setEnabled(isDownloadable);

            }
        }
    }

    /**
     * Opening zooms the slider to scale 10 and shows a two-minute download window at the pointer.
     * The scale is set again in a post and the move in a nested post, so each runs after the
     * slider has laid out the previous step. Closing restores the full-day scale, resets mDate to
     * the current date, restarts the progress poll and rebuilds the slider.
     */
    private void displayDownload(final boolean value) {
        if (value) {
            mButtonSave.setEnabled(true);
            // Read before rescaling, since the new scale changes the minute that the pointer
            // position maps to.
            final float progress = mTimerSlider.getMinuteAtPointer();
            mTimerSlider.setScale(10);
            mTimerSlider.invalidate();
            mTimerSlider.setIsDownloadVisible(true);
            mTimerSlider.post(() -> {
                mTimerSlider.setScale(10);
                mTimerSlider.invalidate();
                mTimerSlider.post(() -> {
                    mTimerSlider.moveTo(progress);

                    float pixelsPerMinute = mTimerSlider.getPixelsPerMinute();
                    mDownloadWindow.setSpanMinutes(2);
                    mDownloadWindow.setPixelsPerMinute(pixelsPerMinute);

                    mButtonCalendar.setVisibility(View.GONE);
                    mButtonDownload.setVisibility(View.GONE);
                    mRlManually.setVisibility(View.VISIBLE);
                    mButtonSave.setVisibility(View.VISIBLE);
                    mButtonCancel.setVisibility(View.VISIBLE);
                    mDownloadWindow.setVisibility(View.VISIBLE);

                    updateDownloadButtons();
                });
            });
        } else {
            mButtonCalendar.setVisibility(View.VISIBLE);
            mButtonDownload.setVisibility(View.VISIBLE);
            mRlManually.setVisibility(View.VISIBLE);
            mButtonSave.setVisibility(View.GONE);
            mButtonCancel.setVisibility(View.GONE);
            playbackTimerOverlay.setVisibility(View.INVISIBLE);
            mDownloadWindow.setVisibility(View.INVISIBLE);
            mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
            mButtonDownloadCancel.setVisibility(View.GONE);

            // mDate returns to the current date here, even when the calendar had picked another
            // day.
            mDate =  new Date();

            mTimerSlider.invalidate();
            mTimerSlider.setScale(RiscoPlaybackTimerSlider.MINUTES_IN_DAY);
            mTimerSlider.setIsDownloadVisible(false);

            if (mHandlerMain != null && mRunnableProgress != null) {
                isScrolledByUser = false;
                mHandlerMain.removeCallbacks(mRunnableProgress);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            }
            setupTimerSlider();
        }
    }

    /**
     * true swaps the play and download rows for the progress bar and cancel button and resets
     * progress to 0; false does the reverse.
     */
    private void displayDownloadCancel(final boolean value) {
        if (value) {
            mRelativeLayoutDownloadProgress.setVisibility(View.VISIBLE);
            mButtonDownloadCancel.setVisibility(View.VISIBLE);
            mProgressBarDownload.setProgress(0);
            mProgressBarDownload.setVisibility(View.VISIBLE);
            mImageViewProgressDownload.setVisibility(View.VISIBLE);
            mTextViewDownload.setText(getString(R.string.downloading));
            mTextViewDownload.setVisibility(View.VISIBLE);
            mLinearLayoutPlay.setVisibility(View.INVISIBLE);
            mRelativeLayoutDownlaod.setVisibility(View.INVISIBLE);
            mTvManually.setVisibility(View.INVISIBLE);
        } else {
            mRelativeLayoutDownloadProgress.setVisibility(View.GONE);
            mButtonDownloadCancel.setVisibility(View.GONE);
            mLinearLayoutPlay.setVisibility(View.VISIBLE);
            mRelativeLayoutDownlaod.setVisibility(View.VISIBLE);
            mTvManually.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The picker gets mDate and the camera id; its result comes back through
     * CameraNvrPlaybackDatePickerCallback.
     */
    private void displayCalendar(FragmentActivity activity, ArrayList<NET_RECORDFILE_INFO> records) {
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        DialogDatePicker d = new DialogDatePicker();
        d.setDate(mDate);
        d.setCameraId(mCameraId);

        d.setInterface(new CameraNvrPlaybackDatePickerCallback(this, activityWeakReference));
        d.show(activity.getSupportFragmentManager(), null);

    }

    /**
     * Re-enables the calendar and sets play to the flag. A false flag also disables fast forward,
     * next, download and the manual link, while true leaves them as they are.
     */
    final void updateButtonsOnChangeDay(final boolean more10) {
        mButtonCalendar.setEnabled(true);
        mImageButtonPlay.setEnabled(more10);

        if (!more10) {
            mImageButtonForward.setEnabled(false);
            mImageButtonNext.setEnabled(false);
            mButtonDownload.setEnabled(false);
            mTvManually.setEnabled(false);
        }
    }

    /**
     * Does nothing when the activity is null, which is the case when a posted update runs after
     * the fragment detached.
     */
    final void setButtonPlayDrawable(FragmentActivity activity, int id) {
        if (activity != null && activity.getResources() != null) {
            Resources resource = activity.getResources();
            Drawable drawable = ResourcesCompat.getDrawable(resource, id, activity.getTheme());
            mImageButtonPlay.setImageDrawable(drawable);
        }
    }

    /**
     * Rebuilds the slider items from mRecords. Each item starts at its record's start minute and
     * spans the whole minutes between start and end, with any positive sub-minute length counted
     * as 1. Example: 10:00:00–10:00:40 is 40000 ms, so 1 minute; 10:00–10:07:30 is 7. Null entries
     * are skipped, and the pointer moves to the earliest start.
     */
    final void setupTimerSlider() {

        if (mRecords == null) {
            return;
        }

        int c = mRecords.size();
        ArrayList<TimerSliderItem> recordings = new ArrayList<>(c);
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < c; i++) {
            NET_RECORDFILE_INFO ntr = mRecords.get(i);

            if (ntr == null) {
                continue;
            }

            int start = (int) (ntr.starttime.dwHour * 60 + ntr.starttime.dwMinute);
            if (start < min) {
                min = start;
            }

            // Full dates are used here, so a record running past midnight gets its whole length.
            Calendar ets = Calendar.getInstance();
            ets.set(Calendar.YEAR, (int) ntr.endtime.dwYear);
            ets.set(Calendar.MONTH, (int) ntr.endtime.dwMonth - 1);
            ets.set(Calendar.DAY_OF_MONTH, (int) ntr.endtime.dwDay);
            ets.set(Calendar.HOUR_OF_DAY, (int) ntr.endtime.dwHour);
            ets.set(Calendar.MINUTE, (int) ntr.endtime.dwMinute);
            ets.set(Calendar.SECOND, (int) ntr.endtime.dwSecond);

            Calendar sts = Calendar.getInstance();
            sts.set(Calendar.YEAR, (int) ntr.starttime.dwYear);
            sts.set(Calendar.MONTH, (int) ntr.starttime.dwMonth - 1);
            sts.set(Calendar.DAY_OF_MONTH, (int) ntr.starttime.dwDay);
            sts.set(Calendar.HOUR_OF_DAY, (int) ntr.starttime.dwHour);
            sts.set(Calendar.MINUTE, (int) ntr.starttime.dwMinute);
            sts.set(Calendar.SECOND, (int) ntr.starttime.dwSecond);

            long diff = ets.getTimeInMillis() - sts.getTimeInMillis();
            long spanLength = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            if (spanLength == 0 && diff > 0) {
                spanLength = 1;
            }

            recordings.add(new TimerSliderItem(start, start, (int)spanLength));
        }
        mTimerSlider.setRecordings(recordings);
        final int m = min;
        // Posted so the move happens after setRecordings has been applied and the slider laid out.
        mTimerSlider.post(() -> {

            if (mRecords.size() <= 0) {
                mTimerSlider.moveTo(0);
            } else {
                mTimerSlider.moveTo(m);
            }

        });
    }

    /**
     * Keeps the download window's scale in step with the slider and debounces scroll-driven
     * playback restarts.
     */
    private void setupDownloadWindow(FragmentActivity activity) {
        mTimerSlider.post(new Runnable() {
            @Override
            public void run() {
                mDownloadWindow.setPixelsPerMinute(mTimerSlider.getPixelsPerMinute());
                mDownloadWindow.invalidate();
            }
        });

        final WeakReference<CameraNvrPlaybackFragment> weakThis = new WeakReference<>(this);

        mTimerSlider.setCallback(new RiscoPlaybackTimerSlider.Callback() {
            @Override
            public void onScaled(RiscoPlaybackTimerSlider timerSlider) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                float pixelsPerMinute = fragment.mTimerSlider.getPixelsPerMinute();
                fragment.mDownloadWindow.setPixelsPerMinute(pixelsPerMinute);
            }

            @Override
            public void onScrolled(RiscoPlaybackTimerSlider timerSlider) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                fragment.updateDownloadButtons();

                // Each scroll callback pushes the restart 500 ms further out, so playbackScrolled
                // runs once after the scrolling pauses.
                fragment.mHandlerMain.removeCallbacks(fragment.mRunnablePlaybackScrolled);
                fragment.mHandlerMain.postDelayed(fragment.mRunnablePlaybackScrolled, 500);
            }
        });
        mDownloadWindow.setCallback(new RiscoDownloadWindow.Callback() {
            @Override
            public void onSpanChanged(int startPosition, int endPosition) {
                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                fragment.updateDownloadButtons();
            }
        });
    }

    /**
     * Whole calendar day of the given date, 00:00:00 to 23:59:59, with the month converted to
     * one-based.
     */
    final void setTimes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = c.get(Calendar.YEAR);
        mTimeStart.dwMonth = c.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;

        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Unlike setTimes, the start month keeps Calendar's zero-based value and the end month is that
     * value plus 1; the end day repeats the start day.
     */
    private void setTimesCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = c.get(Calendar.YEAR);
        mTimeStart.dwMonth = c.get(Calendar.MONTH);
        mTimeStart.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = 0;
        mTimeStart.dwMinute = 0;
        mTimeStart.dwSecond = 0;

        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth + 1;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * The typed hour, minute and second on mDate's day. Calendar's leniency rolls overflow
     * forward, so 25:00:00 lands at 01:00:00 on the next day. The end is 23:59:59 of the resulting
     * day.
     */
    final void setManualTimeStart(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);

        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = c.get(Calendar.YEAR);
        mTimeStart.dwMonth = c.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = c.get(Calendar.HOUR_OF_DAY);
        mTimeStart.dwMinute = c.get(Calendar.MINUTE);
        mTimeStart.dwSecond = c.get(Calendar.SECOND);

        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    /**
     * Turns the pointer into hours, minutes and seconds on the given date. Example: 90.5 minutes
     * is 5430 s, so hours 1, remainder 1830, minutes 30, seconds 30. At exactly 3600 s the else
     * branch sets minute 60, which the lenient Calendar turns into 01:00:00. 3660 s gives hour 1
     * with 60 seconds, which becomes 01:01:00.
     */
    private void setTimeStart(Date date) {
        int min_in_seconds = (int) (mTimerSlider.getMinuteAtPointer() * 60);
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        int diff = min_in_seconds % 3600;

        if (min_in_seconds > 3600){
            hours = min_in_seconds / 3600;

            if (diff != 0) {
                if (diff > 60) {
                    minutes = diff / 60;

                    diff = diff % 60;
                    if (diff !=0 )
                        seconds = diff;

                } else {
                    seconds = diff;
                }
            }
        } else {

            minutes = min_in_seconds / 60;

            seconds = min_in_seconds % 60;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, seconds);

        mTimeStart = new NET_TIME();
        mTimeStart.dwYear = c.get(Calendar.YEAR);
        mTimeStart.dwMonth = c.get(Calendar.MONTH) + 1;
        mTimeStart.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeStart.dwHour = c.get(Calendar.HOUR_OF_DAY);
        mTimeStart.dwMinute = c.get(Calendar.MINUTE);
        mTimeStart.dwSecond = c.get(Calendar.SECOND);

        mTimeEnd = new NET_TIME();
        mTimeEnd.dwYear = mTimeStart.dwYear;
        mTimeEnd.dwMonth = mTimeStart.dwMonth;
        mTimeEnd.dwDay = mTimeStart.dwDay;
        mTimeEnd.dwHour = 23;
        mTimeEnd.dwMinute = 59;
        mTimeEnd.dwSecond = 59;
    }

    // the record whose start is closest to the current pointer position
    private NET_RECORDFILE_INFO getRecordAtPointer() {
        if (mRecords == null || mRecords.size() == 0) {
            return null;
        }

        // Example: minute 125 gives hour 2 and minute 5; seconds and milliseconds stay those of
        // mDate.
        int minute = (int) mTimerSlider.getMinuteAtPointer();
        int hour = minute / 60;

        Calendar c = Calendar.getInstance();
        c.setTime(mDate); // set mDate to current mDate
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute - (60 * hour));
        Date pointerDate = c.getTime();

        final long dateMillis = pointerDate.getTime();

        // Ranks by absolute distance, so a later record can win: with the pointer at 10:20, a
        // record starting at 10:30 beats one starting at 10:00.
        return Collections.min(mRecords, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO ntrlhs, NET_RECORDFILE_INFO ntrrhs) {
                long lhs = Math.abs(toDate(ntrlhs.starttime).getTime() - dateMillis);
                long rhs = Math.abs(toDate(ntrrhs.starttime).getTime() - dateMillis);
                return Long.compare(lhs, rhs);
            }
        });
    }

    /**
     * Same nearest-start search as getRecordAtPointer, for a given date and list.
     */
    private NET_RECORDFILE_INFO getRecordAt(Date pointerDate, ArrayList<NET_RECORDFILE_INFO> records) {
        if (records == null || records.size() == 0) {
            return null;
        }

        final long dateMillis = pointerDate.getTime();
        return Collections.min(records, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO ntrlhs, NET_RECORDFILE_INFO ntrrhs) {
                long lhs = Math.abs(toDate(ntrlhs.starttime).getTime() - dateMillis);
                long rhs = Math.abs(toDate(ntrrhs.starttime).getTime() - dateMillis);
                return Long.compare(lhs, rhs);
            }
        });
    }

    /**
     * Returns the records from the first one ending at or after start up to the last one
     * starting at or before end. They are taken as one contiguous index range, so the list must be
     * in time order. For example, with five-minute records at 09:00, 09:30, 10:00 and 10:30 and a span of
     * 09:10–10:05, the result is 09:30 and 10:00. Returns null for a null or empty list.
     */
    private ArrayList<NET_RECORDFILE_INFO> getRecordsBetween(Date start, Date end, ArrayList<NET_RECORDFILE_INFO> records) {
        if (records == null || records.size() == 0) {
            return null;
        }

        ArrayList<NET_RECORDFILE_INFO> rets = new ArrayList<>();

        final long dateMillisstart = start.getTime();
        final long dateMillisend = end.getTime();
        // Records ending before the span start are ranked last, so this picks the record with the
        // earliest end at or after the start.
        NET_RECORDFILE_INFO begin = Collections.min(records, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO ntrlhs, NET_RECORDFILE_INFO ntrrhs) {
                long lhs = toDate(ntrlhs.endtime).getTime() - dateMillisstart;
                long rhs = toDate(ntrrhs.endtime).getTime() - dateMillisstart;

                // Records ending before start get the largest distance, so they never win.
                lhs = lhs < 0 ? Long.MAX_VALUE : lhs;
                rhs = rhs < 0 ? Long.MAX_VALUE : rhs;
                return Long.compare(lhs, rhs);
            }
        });

        // Records starting after the span end get the largest distance; the rest are ranked by how
        // far their start lies before the end, so the latest start at or before it wins.
        NET_RECORDFILE_INFO ends = Collections.min(records, new Comparator<NET_RECORDFILE_INFO>() {
            @Override
            public int compare(NET_RECORDFILE_INFO ntrlhs, NET_RECORDFILE_INFO ntrrhs) {
                long lhs = toDate(ntrlhs.starttime).getTime() - dateMillisend;
                long rhs = toDate(ntrrhs.starttime).getTime() - dateMillisend;

                lhs = lhs > 0 ? Long.MAX_VALUE : lhs;
                rhs = rhs > 0 ? Long.MAX_VALUE : rhs;
                return Long.compare(Math.abs(lhs), Math.abs(rhs));
            }
        });

        int beginint = records.indexOf(begin);
        int endsint = records.indexOf(ends);

        // If no record lies inside the span, begin can come after ends in the list. For records
        // 09:00–09:05 and 09:30–09:35 and a span of 09:10–09:20, begin is index 1 and ends is
        // index 0, so the result is empty.
        for (int i = beginint; i <= endsint; i++) {
            rets.add(records.get(i));
        }

        return rets;
    }

    /**
     * Builds a Date in the default time zone from a one-based month. Milliseconds keep those of
     * the current time, so two conversions of the same NET_TIME can differ by under a second.
     */
    private Date toDate(NET_TIME time) {
        Calendar c = new GregorianCalendar();
        c.set(Calendar.YEAR, (int) time.dwYear);
        c.set(Calendar.MONTH, (int) time.dwMonth - 1);
        c.set(Calendar.DAY_OF_MONTH, (int) time.dwDay);
        c.set(Calendar.HOUR_OF_DAY, (int) time.dwHour);
        c.set(Calendar.MINUTE, (int) time.dwMinute);
        c.set(Calendar.SECOND, (int) time.dwSecond);
        return c.getTime();
    }

    /**
     * The end takes year and month from the start and only day and time from endDate, so a span
     * crossing into another month keeps the start's month for its end.
     */
    private void setTimesDownload(Date startDate, Date endDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);

        mTimeStartDownload = new NET_TIME();
        mTimeStartDownload.dwYear = c.get(Calendar.YEAR);
        mTimeStartDownload.dwMonth = c.get(Calendar.MONTH) + 1;
        mTimeStartDownload.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeStartDownload.dwHour = c.get(Calendar.HOUR_OF_DAY);
        mTimeStartDownload.dwMinute = c.get(Calendar.MINUTE);
        mTimeStartDownload.dwSecond = c.get(Calendar.SECOND);

        c.setTime(endDate);
        mTimeEndDownload = new NET_TIME();
        mTimeEndDownload.dwYear = mTimeStartDownload.dwYear;
        mTimeEndDownload.dwMonth = mTimeStartDownload.dwMonth;
        mTimeEndDownload.dwDay = c.get(Calendar.DAY_OF_MONTH);
        mTimeEndDownload.dwHour = c.get(Calendar.HOUR_OF_DAY);
        mTimeEndDownload.dwMinute = c.get(Calendar.MINUTE);
        mTimeEndDownload.dwSecond = c.get(Calendar.SECOND);
    }

    /**
     * Shows the day as day/month/year. The month is unpadded because the pattern has a single M,
     * and the backslashes are literal in the pattern and then replaced by slashes. Anything less
     * than 24 hours before now, later times included, adds the today line.
     */
    final void setDateText(Date date) {

        String dateFmt = "dd\\M\\yyyy";
        Date now = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFmt);
        long diff = (now.getTime() - date.getTime());
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        String targetDate = sdf.format(date);
        if (days < 1) {
            targetDate += "\n" + getString(R.string.today);
        }

        targetDate = targetDate.replace("\\", "/");
        mTextViewDate.setText(targetDate);
    }

    /**
     * Time playback, queued on RiscoDahuaP2PNvr.executeCommand. The steps run in order: open the
     * NetSDK playback with a data callback, close any old port, take a free port and open it as a
     * stream, start rendering and sound, hook a one-time display callback, then post the playing
     * state to the main thread. A failure before the port is ready shows the error or stops
     * playback.
     */
    private void playbackStartByTime(final long lUserId, IpCamera srv, final SurfaceView sv, NET_TIME time1, NET_TIME time2) {

        final WeakReference<CameraNvrPlaybackFragment> fragmentWeakReference = new WeakReference<>(this);

        RiscoDahuaP2PNvr.getInstance().executeCommand(() -> {
            INetSDK.SetDeviceMode(lUserId, 6, 0);
            INetSDK.SetDeviceMode(lUserId, 8, 0);

            CB_fDownLoadPosCallBack cBack = (lPlayHandle, dwTotalSize, dwDownLoadSize) -> {

            };
            CB_fDataCallBack fdata = (lPlayHandle, dwDataType, pBuffer, dwBufSize) -> {
                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();

                if (fragment == null) {
                    return 0;
                }

                // Reads mPlayPort on every packet, so packets go to whatever port the fragment
                // holds at that moment.
                IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);
                return 1;
            };

            mPlaybackHandle = INetSDK.PlayBackByTimeEx(lUserId, srv.getNvrChannelNo(), time1, time2, cBack, fdata);
            // A zero handle means the playback did not open; the error overlay replaces the
            // loading box.
            if (mPlaybackHandle == 0) {
                displayPlaybackError();
                return;
            }

            // Any earlier port is closed before a new one is taken, so ports are not left open
            // across restarts.
            if (mPlayPort > 0) {
                RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
                IPlaySDK.PLAYCloseStream(mPlayPort);
            }

            mPlayPort = IPlaySDK.PLAYGetFreePort();
            // Stream buffer of 1024 × 1024 × 100 = 104,857,600 bytes.
            if (IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 1024 * 100) == 0) {
                mHandlerMain.post(() -> playbackStop());

                return;
            }

            IPlaySDK.PLAYSetStreamOpenMode(mPlayPort, 1);

            if (IPlaySDK.PLAYPlay(mPlayPort, sv) == 0) {

                mHandlerMain.post(() -> playbackStop());

                return;
            }

            if (IPlaySDK.PLAYPlaySound(mPlayPort) == 0) {
                mHandlerMain.post(() -> playbackStop());

                return;
            }

            // hide the loading once the first frame is displayed
            IPlaySDKCallBack.fDisplayCBFun displayCBFun = (nPort, pBuf, nSize, nWidth, nHeight, stamp, type, reserved) -> {
                // Unregisters itself on the first frame, so the loading is hidden once per start.
                IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, 0);
                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                mHandlerMain.post(() -> getDisplayLoading(View.GONE));
            };
            IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, displayCBFun, 0);

            final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());

            // State and UI changes go through the main handler because this body runs inside
            // executeCommand.
            mHandlerMain.post(() -> {
                mIsPlaying.set(true);

                setButtonPlayDrawable(activityWeakReference.get(), R.drawable.nvr_play_pause);
                videoStarted();

                // start updating the displayed time
                mHandlerMain.removeCallbacks(mRunnableProgress);
                mHandlerMain.postDelayed(mRunnableProgress, 1000);
            });
        });
    }

    /**
     * File playback with the same pipeline as playbackStartByTime, but it runs on the caller's
     * thread, and failures call playbackStop directly instead of posting it. The record is first
     * stored in currentPlaybackInfo.
     */
    private void playbackStartByFile(final long lUserId, final NET_RECORDFILE_INFO record, final SurfaceView sv) {

        currentPlaybackInfo = record;

        INetSDK.SetDeviceMode(lUserId, 6, 0);
        INetSDK.SetDeviceMode(lUserId, 8, 0);

        final WeakReference<CameraNvrPlaybackFragment> fragmentWeakReference = new WeakReference<>(this);
        mPlaybackHandle = INetSDK.PlayBackByRecordFileEx(lUserId, record, new CB_fDownLoadPosCallBack() {
            @Override
            public void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {
            }
        }, new CB_fDataCallBack() {
            @Override
            public int invoke(long lPlayHandle, int dwDataType, byte[] pBuffer, int dwBufSize) {
                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                if (fragment == null) {
                    return 0;
                }
                IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);
                return 1;
            }
        });

        if (mPlaybackHandle == 0) {
            displayPlaybackError();
            return;
        }

        if (mPlayPort > 0) {
            RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
            IPlaySDK.PLAYCloseStream(mPlayPort);
        }

        mPlayPort = IPlaySDK.PLAYGetFreePort();
        if (IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 1024 * 100) == 0) {
            playbackStop();

            return;
        }

        IPlaySDK.PLAYSetStreamOpenMode(mPlayPort, 1);

        if (IPlaySDK.PLAYPlay(mPlayPort, sv) == 0) {

            playbackStop();

            return;
        }

        if (IPlaySDK.PLAYPlaySound(mPlayPort) == 0) {

            playbackStop();

            return;
        }

        IPlaySDKCallBack.fDisplayCBFun displayCBFun = (nPort, pBuf, nSize, nWidth, nHeight, stamp, type, reserved) -> {
            // Like the time variant, fires once and then removes itself.
            IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, 0);
            CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    // hide loading because a new video started playing
                    getDisplayLoading(View.GONE);
                }
            });
        };

        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, displayCBFun, 0);

        mIsPlaying.set(true);
        videoStarted();

        // schedule next run
        mHandlerMain.removeCallbacks(mRunnableProgress);
        mHandlerMain.postDelayed(mRunnableProgress, 1000);

    }

    /**
     * Same pipeline as time playback with a 512,000-byte stream buffer and no sound, used to show
     * one frame: the display callback stops playback as soon as a frame is drawn.
     */
    private void snapshotByTime(final long lUserId, IpCamera srv, final SurfaceView sv, NET_TIME time1, NET_TIME time2) {
        INetSDK.SetDeviceMode(lUserId, 6, 0);
        INetSDK.SetDeviceMode(lUserId, 8, 0);

        final WeakReference<CameraNvrPlaybackFragment> fragmentWeakReference = new WeakReference<>(this);

        CB_fDownLoadPosCallBack cBack = (lPlayHandle, dwTotalSize, dwDownLoadSize) -> {

        };
        CB_fDataCallBack fdata = (lPlayHandle, dwDataType, pBuffer, dwBufSize) -> {

            CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();

            if (fragment == null) {
                return 0;
            }

            IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);
            return 1;
        };
        mPlaybackHandle = INetSDK.PlayBackByTimeEx(lUserId, srv.getNvrChannelNo(), time1, time2, cBack, fdata);
        if (mPlaybackHandle == 0) {

            displayPlaybackError();
            return;
        }

        if (mPlayPort > 0) {
            RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
            IPlaySDK.PLAYCloseStream(mPlayPort);
        }

        mPlayPort = IPlaySDK.PLAYGetFreePort();
        if (IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 500) == 0) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.playbackStop();
                }
            });
            return;
        }

        if (IPlaySDK.PLAYPlay(mPlayPort, sv) == 0) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.playbackStop();
                }
            });
            return;
        }

        // The port is captured so the callback unregisters the port it was set on, even if
        // mPlayPort has changed by then.
        final int fPlayPort = mPlayPort;

        // stop after the first frame is displayed
        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, new IPlaySDKCallBack.fDisplayCBFun() {
            @Override
            public void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int stamp, int type, long reserved) {

                IPlaySDK.PLAYSetDisplayCallBack(fPlayPort, null, 0);

                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                if (fragment == null) {
                    return;
                }

                fragment.mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                        if (fragment == null) {
                            return;
                        }
                        fragment.playbackStop();
                    }
                });

            }
        }, 0);

    }

    /**
     * Posted, so it can be called from SDK threads: hides the loading, restores the play icon and
     * shows the camera-not-responding text in the error overlay.
     */
    private void displayPlaybackError() {

        if (mHandlerMain != null) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    getDisplayLoading(View.GONE);

                    FragmentActivity activity = CameraNvrPlaybackFragment.this.getActivity();
                    if (activity == null) {
                        return;
                    }

                    CameraNvrPlaybackFragment.this.setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);
                    if (relativeLayout != null) {
                        relativeLayout.setVisibility(View.VISIBLE);

                        TextView errorTV = (TextView) relativeLayout.findViewById(R.id.textView_error);
                        errorTV.setText(R.string.camera_not_responding);
                    }

                }
            });
        }
    }

    /**
     * Posted to the main handler; VISIBLE shows the no-recordings message and disables the manual
     * link, and any other value hides the overlay.
     */
    final void toggleLoadingError(final int visibility) {
        if (mHandlerMain != null) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {

                    if (visibility == View.VISIBLE) {
                        relativeLayout.setVisibility(View.VISIBLE);
                        setManualButton(false);
                        TextView errorTV = (TextView) relativeLayout.findViewById(R.id.textView_error);
                        errorTV.setText(R.string.no_recordings_for_the_day_new);
                    } else {
                        relativeLayout.setVisibility(View.GONE);

                    }

                }
            });
        }

    }

    /**
     * File counterpart of snapshotByTime: plays the record into a small stream and stops after the
     * first displayed frame.
     */
    private void snapshotByFile(final long lUserId, final NET_RECORDFILE_INFO record, final SurfaceView sv) {
        INetSDK.SetDeviceMode(lUserId, 6, 0);
        INetSDK.SetDeviceMode(lUserId, 8, 0);

        final WeakReference<CameraNvrPlaybackFragment> fragmentWeakReference = new WeakReference<>(this);

        mPlaybackHandle = INetSDK.PlayBackByRecordFileEx(lUserId, record, new CB_fDownLoadPosCallBack() {
            @Override
            public void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {

            }
        }, new CB_fDataCallBack() {
            @Override
            public int invoke(long lPlayHandle, int dwDataType, byte[] pBuffer, int dwBufSize) {

                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();

                if (fragment == null) {
                    return 0;
                }

                IPlaySDK.PLAYInputData(fragment.mPlayPort, pBuffer, pBuffer.length);

                return 1;
            }
        });
        if (mPlaybackHandle == 0) {

            displayPlaybackError();
            return;
        }

        if (mPlayPort > 0) {
            RLog.DEBUG("PlaybackPlayerIssue", "Releasing the port");
            IPlaySDK.PLAYCloseStream(mPlayPort);
        }

        mPlayPort = IPlaySDK.PLAYGetFreePort();
        if (IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 1024 * 500) == 0) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.playbackStop();
                }
            });
            return;
        }

        if (IPlaySDK.PLAYPlay(mPlayPort, sv) == 0) {
            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.playbackStop();
                }
            });
            return;
        }

        // Captured for the same reason as in snapshotByTime: the callback must clear the port it
        // was registered on.
        final int fPlayPort = mPlayPort;

        // stop after the first frame is displayed
        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, new IPlaySDKCallBack.fDisplayCBFun() {
            @Override
            public void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int stamp, int type, long reserved) {

                IPlaySDK.PLAYSetDisplayCallBack(fPlayPort, null, 0);

                CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();

                if (fragment == null) {
                    return;
                }

                fragment.mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {

                        CameraNvrPlaybackFragment fragment = fragmentWeakReference.get();

                        if (fragment == null) {
                            return;
                        }

                        fragment.playbackStop();
                    }
                });
            }
        }, 0);
    }

    /**
     * Shows the loading dialog, waits for the slider's layout, then runs the snapshot on the
     * executor. The dialog is dismissed in playbackStop when a port is open, which the first-frame
     * callback triggers.
     */
    private void snapshot(FragmentActivity activity) {

        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));

        final WeakReference<CameraNvrPlaybackFragment> weakThis = new WeakReference<>(this);

        mTimerSlider.post(new Runnable() {
            @Override
            public void run() {

                CameraNvrPlaybackFragment fragment = weakThis.get();
                if (fragment == null)
                    return;

                fragment.mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        CameraNvrPlaybackFragment fragment = weakThis.get();

                        if (fragment == null)
                            return;

                        // Time mode snapshots from the pointer's second; file mode uses the record
                        // nearest the pointer and does nothing without one.
                        if (fragment.mIsContinuous) {
                            fragment.setTimeStart(fragment.mDate);

                            fragment.snapshotByTime(
                                    fragment.mRiscoDahuaP2PNvr.getLoginHandle(),
                                    fragment.mIpCamera,
                                    fragment.mSurfaceView,
                                    fragment.mTimeStart,
                                    fragment.mTimeEnd);
                        } else {
                            NET_RECORDFILE_INFO record = getRecordAtPointer();
                            if (record != null) {
                                fragment.snapshotByFile(
                                        fragment.mRiscoDahuaP2PNvr.getLoginHandle(),
                                        record, fragment.mSurfaceView);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Stop with no completion step.
     */
    final void playbackStop() {
        playbackStop(null);
    }

    /**
     * Pauses or resumes only the PlaySDK port; the NetSDK handle keeps running. Pausing also stops
     * sound, the progress poll and the loading dialog. Resuming restores sound, and the caller
     * posts the poll again. With no port nothing changes, isPaused included.
     */
    final void playbackPause(boolean stop) {
        if (mPlayPort != 0) {
            IPlaySDK.PLAYPause(mPlayPort, (short) (stop ? 1 : 0));

            if (stop) {
                mIsPlaying.set(false);
                IPlaySDK.PLAYStopSoundShare(mPlayPort);

                // also remove observer
                mHandlerMain.removeCallbacks(mRunnableProgress);

                // hide loading
                DialogManager.getInstance().dismissDialogLoading();
            } else {
                IPlaySDK.PLAYPlaySoundShare(mPlayPort);
            }

            isPaused.set(stop);
        }
    }

    /**
     * Set only by playbackPause(boolean) and cleared by every playbackStop; the progress poll, the
     * play button and the scroll-end handler read it.
     */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);

    /**
     * Tears down in order: stop rendering, stop sound, close the stream, stop the NetSDK playback,
     * then zero the handle and port and cancel the poll. The completion always runs on the main
     * thread after the play icon is reset, even when nothing was playing.
     */
    private void playbackStop(final Runnable comletion) {

        isPaused.set(false);

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());

        if (mPlayPort != 0) {
            IPlaySDK.PLAYStop(mPlayPort);
            IPlaySDK.PLAYStopSoundShare(mPlayPort);
            IPlaySDK.PLAYCloseStream(mPlayPort);
            INetSDK.StopPlayBack(mPlaybackHandle);

            videoStopped();

            mPlayPort = 0;
            mPlaybackHandle = 0;
            mIsPlaying.set(false);

            mHandlerMain.removeCallbacks(mRunnableProgress);

            DialogManager.getInstance().dismissDialogLoading();

            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {

                    FragmentActivity activity = activityWeakReference.get();

                    CameraNvrPlaybackFragment.this.setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);

                    if (comletion != null) {
                        comletion.run();
                    }
                }
            });

        } else {

            mHandlerMain.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = activityWeakReference.get();

                    CameraNvrPlaybackFragment.this.setButtonPlayDrawable(activity, R.drawable.nvr_play_icon);

                    if (comletion != null) {
                        comletion.run();
                    }
                }
            });
        }
    }

    /**
     * Pauses both the PlaySDK port and the NetSDK stream and marks isSurfacePlayPause, so the play
     * button's next start from stopped stops everything first.
     */
    private void playbackPause() {
        if (mPlaybackHandle == 0) {
            return;
        }

        IPlaySDK.PLAYPause(mPlayPort, (short) 1);
        INetSDK.PausePlayBack(mPlaybackHandle, true);
        mIsPlaying.set(false);
        isSurfacePlayPause = true;
    }

    /**
     * Undoes the no-argument playbackPause: unpauses the port and the stream and marks playing
     * again.
     */
    private void playbackResume() {
        if (mPlaybackHandle == 0) {
            return;
        }

        IPlaySDK.PLAYPause(mPlayPort, (short) 0);
        INetSDK.PausePlayBack(mPlaybackHandle, false);
        mIsPlaying.set(true);
    }

    /**
     * Restarts playback at the pointer after a scroll, but only if it was playing before.
     */
    private void playbackScrolled() {
        // the record nearest to where the user scrolled
        final NET_RECORDFILE_INFO record = getRecordAtPointer();

        // Read before playbackStop, which clears mIsPlaying.
        final boolean wasPlaying = mIsPlaying.get();

        // stop the current recording and restart it at the new position if it was playing
        playbackStop(new Runnable() {
            @Override
            public void run() {
                if (wasPlaying) {

                    // The timeout has an empty callback, so the box only hides after 10 seconds.
                    getDisplayLoading(View.VISIBLE, () -> {});
                    // Scrolling stays off until the loading hides or times out, so another scroll
                    // cannot start a second restart meanwhile.
                    mTimerSlider.setEnableScrolling(false);

                    if (mIsContinuous) {
                        setTimeStart(mDate);
                        playbackStartByTime(
                                mRiscoDahuaP2PNvr.getLoginHandle(),
                                mIpCamera,
                                mSurfaceView,
                                mTimeStart, mTimeEnd
                        );

                        mProgressMinutes = mTimerSlider.getMinuteAtPointer();

                    } else {

                        if (record == null) {
                            return;
                        }
                        mProgressMinutes = record.starttime.dwHour * 60 + record.starttime.dwMinute;
                        mTimerSlider.moveTo(mProgressMinutes);
                        playbackStartByFile(
                                mRiscoDahuaP2PNvr.getLoginHandle(),
                                record, mSurfaceView);
                    }

                    mHandlerMain.removeCallbacks(mRunnableProgress);
                    // The first poll comes after 3 seconds here rather than 1.
                    mHandlerMain.postDelayed(mRunnableProgress, 3000);
                }
            }
        });
    }

    /**
     * Starts a NetSDK download of one record into fileName and returns its id, 0 if it did not
     * start. Progress is posted to the bar as a percentage. A size of -1 marks the end: the mp4
     * conversion then runs on the callback thread before the latch is counted down. Reaching the
     * total size or a failed start also counts the latch down.
     */
    private long downloadRecordFile(long lLoginID, final NET_RECORDFILE_INFO ntr, final String fileName, ProgressBar progressBar, CountDownLatch countDownLatch) {

        isConvertStarted = false;
        final WeakReference<ProgressBar> weakReference = new WeakReference<>(progressBar);

        long id = INetSDK.DownloadByRecordFileEx(lLoginID, ntr, fileName, new CB_fDownLoadPosCallBack() {
            @Override
            public void invoke(long lPlayHandle, final int dwTotalSize, int dwDownLoadSize) {
                final ProgressBar progressBar = weakReference.get();

                if (progressBar == null) {
                    return;
                }

                // Example: 250 of 1000 gives 25. A total of 0 gives NaN or infinity, which the int
                // cast turns into 0 or Integer.MAX_VALUE.
                int ratio = (int) (((float) dwDownLoadSize / (float) dwTotalSize) * 100);

                // -1 marks the end of the download
                if (dwDownLoadSize == -1) {
                    // The conversion blocks this callback until it finishes, so the latch, and the
                    // worker waiting on it, wait for it too.
                    convertToMp4(fileName);
                    ratio = 100;
                }

                final int finalRatio = ratio;

                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = weakReference.get();
                        if (progressBar == null) {
                            return;
                        }

                        progressBar.setProgress(finalRatio);
                    }
                });

                if (dwDownLoadSize == dwTotalSize || dwDownLoadSize == -1) {
                    countDownLatch.countDown();
                }
            }
        }, null, null);

        if (id == 0) {
            // download not started
            countDownLatch.countDown();
        }

        return id;
    }

    /**
     * Time-range counterpart of downloadRecordFile on the given channel, with the same progress,
     * conversion and latch handling.
     */
    private long downloadRecordTime(final long lLoginID, int nChannelId, NET_TIME startTime, NET_TIME stopTime, String fileName, ProgressBar progressBar, CountDownLatch countDownLatch) {

        INetSDK.SetDeviceMode(lLoginID, 6, 0);

        isConvertStarted = false;
        final WeakReference<ProgressBar> weakReference = new WeakReference<>(progressBar);

        long id = INetSDK.DownloadByTimeEx(lLoginID, nChannelId, 0, startTime, stopTime, fileName, (lPlayHandle, dwTotalSize, dwDownLoadSize, index, ntr) -> {

            final ProgressBar bar = weakReference.get();

            if (bar == null) {
                return;
            }

            int ratio = (int) (((float) dwDownLoadSize / (float) dwTotalSize) * 100);

            // -1 marks the end of the download
            if (dwDownLoadSize == -1) {
                ratio = 100;
                convertToMp4(fileName);
            }

            final int finalRatio = ratio;
            bar.post(() -> {
                ProgressBar bar1 = weakReference.get();

                if (bar1 == null) {
                    return;
                }

                bar1.setProgress(finalRatio);
            });

            if (dwDownLoadSize == dwTotalSize || dwDownLoadSize == -1) {
                countDownLatch.countDown();
            }
        }, null, null);

        if (id == 0) {
            // download not started
            countDownLatch.countDown();
        }

        return id;
    }

    /**
     * Keeps a second end-of-download callback from starting another conversion while one runs;
     * cleared at each download start and after each conversion.
     */
    private boolean isConvertStarted;

    // converts the downloaded avi into an mp4 in the gallery and deletes the avi on success
    private void convertToMp4(String pathToAvi) {

        // Replays the avi through a spare PlaySDK port with no surface while PLAYStartDataRecord
        // writes the output. Bytes go in 102,400 at a time with 100 ms between chunks and 2 s to
        // drain at the end, so a 5 MiB file takes 52 chunks, roughly 7 seconds. Errors are logged
        // and swallowed, and the flag is cleared either way.
        try {
            if (isConvertStarted)
                return;

            isConvertStarted = true;

            Log.d(CONVERTER_TAG, "convertToMp4 =>");

            File mp4Output = VideoEventManager.getNewFileInGallery(RiscoApplication.getCurrentInstance().getString(R.string.name_of_app), "mp4");

            int playPort = IPlaySDK.PLAYGetFreePort();

            // A zero port skips the conversion and keeps the avi.
            if (playPort != 0) {
                Log.d(CONVERTER_TAG, "convertToMp4 => playPort " + playPort);
                IPlaySDK.PLAYSetStreamOpenMode(playPort, 1);

                IPlaySDK.PLAYOpenStream(playPort, null, 0, 1024 * 1024 * 10);
                IPlaySDK.PLAYPlay(playPort, (Surface) null);

                IPlaySDK.PLAYStartDataRecord(playPort, mp4Output.getAbsolutePath(), 5, null, 0);

                try (FileInputStream inputStream = new FileInputStream(new File(pathToAvi))) {

                byte buffer[] = new byte[1024 * 100];
                int readed = 0;

                check:
                while (inputStream.available() > 0) {
                    readed = inputStream.read(buffer, 0, buffer.length);
                    if (readed <= 0) {
                        Log.d(CONVERTER_TAG, "convertToMp4 => finish");
                        break check;
                    } else {
                        Log.d(CONVERTER_TAG, "convertToMp4 => readed " + readed);
                        IPlaySDK.PLAYInputData(playPort, buffer, readed);
                        Thread.sleep(100);
                    }
                }

                Thread.sleep(2000);
                IPlaySDK.PLAYStopDataRecord(playPort);
                IPlaySDK.PLAYStop(playPort);
                IPlaySDK.PLAYCloseStream(playPort);
                } catch (Exception e) {
                    IPlaySDK.PLAYStopDataRecord(playPort);
                    IPlaySDK.PLAYStop(playPort);
                    IPlaySDK.PLAYCloseStream(playPort);
                    throw e;
                }

                // Whole kilobytes: an output under 1024 bytes counts as 0 and the avi is kept.
                int mp4kbSize = Integer.parseInt(String.valueOf(mp4Output.length() / 1024));
                Log.d(CONVERTER_TAG, "convertToMp4 => finish output size is " + mp4kbSize + " kb");

                if (mp4kbSize > 0) {

                    File avi = new File(pathToAvi);
                    if (avi.exists()) {
                        avi.delete();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        isConvertStarted = false;
    }

    /**
     * Marks the scroll so the progress poll stops moving the slider.
     */
    @Override
    public void onUserScrollStart() {
        RLog.DEBUG("SCROLL_ISSUE", " START");
        isScrolledByUser = true;
    }

    /**
     * A paused playback is stopped fully before the restart check, so after scrolling it stays
     * stopped instead of resuming. playbackScrolled runs here directly as well as from the 500 ms
     * debounce.
     */
    @Override
    public void onUserScrollEnd() {
        if(isPaused.get()) {
            playbackStop();
        }
        RLog.DEBUG("SCROLL_ISSUE", " STOP");
        playbackScrolled();
        isScrolledByUser = false;

        // when the scroll ends hide the text view
        updateDownloadButtons();
        mTextViewTime.setVisibility(View.GONE);
    }

    /**
     * These setters pair enabled with alpha, full when on and half when off, so the state shows as
     * well as applies.
     */
    final void setNextButton(boolean value) {
        if (value) {
            mImageButtonNext.setAlpha(1f);
            mImageButtonNext.setEnabled(true);
        } else {
            mImageButtonNext.setAlpha(0.5f);
            mImageButtonNext.setEnabled(false);
        }
    }
    final void setPreviousButton(boolean value) {
        if (value) {
            mImageButtonPrevious.setAlpha(1f);
            mImageButtonPrevious.setEnabled(true);
        } else {
            mImageButtonPrevious.setAlpha(0.5f);
            mImageButtonPrevious.setEnabled(false);
        }
    }
    final void setFastForwardButton(boolean value) {
        if (value) {
            mImageButtonForward.setAlpha(1f);
            mImageButtonForward.setEnabled(true);
        } else {
            mImageButtonForward.setAlpha(0.5f);
            mImageButtonForward.setEnabled(false);
        }
    }
    final void setPlayButton(boolean value) {
        if (value) {
            mImageButtonPlay.setAlpha(1f);
            mImageButtonPlay.setEnabled(true);
        } else {
            mImageButtonPlay.setAlpha(0.5f);
            mImageButtonPlay.setEnabled(false);
        }
    }
    final void setDownloadButton(boolean value) {
        if (value) {
            mButtonDownload.setAlpha(1f);
            mButtonDownload.setEnabled(true);
        } else {
            mButtonDownload.setAlpha(0.5f);
            mButtonDownload.setEnabled(false);
        }
    }

    final void setManualButton(boolean value) {
        if (value) {
            mTvManually.setAlpha(1f);
            mTvManually.setEnabled(true);
        } else {
            mTvManually.setAlpha(0.5f);
            mTvManually.setEnabled(false);
        }
    }

    // --------------- start aspect ratio handling -----------------
    private int mWidthVideo;
    private int mHeightVideo;
    /**
     * Top margin, computed on the first call that gives a non-zero result and then reused, so
     * later size changes keep the first offset.
     */
    private int margin = 0;

    // in portrait the surface keeps the video's aspect ratio and is bound to the top of its parent
    public void onVideoSizeChanged() {
        if (mSurfaceView == null) {
            return;
        }

        // Example: a 1080-pixel-wide screen gives a 1080 × 810 box; the scale 960/810 yields a
        // 1080 × 810 video that fits the width. With a 1500-pixel container the margin is (1500 −
        // 810) / 2 = 345.
        mWidthVideo = 1280;
        mHeightVideo = 960;

        Resources resources = getResources();

        // Landscape fills the container and skips the margin.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            mSurfaceView.setLayoutParams(params);
            mImageViewSurfacePlaceholder.setLayoutParams(params);

            return;
        }

        int layoutWidth = (int) cameraImageWidth;
        int layoutHeight = (int) (cameraImageWidth * 0.75f);

        // on the first load these can be 0, so the screen width is used instead
        layoutWidth = layoutWidth <= 0 ? resources.getDisplayMetrics().widthPixels : layoutWidth;
        layoutHeight = layoutHeight <= 0 ? (int) (resources.getDisplayMetrics().widthPixels * 0.75f) : layoutHeight;

        float videoHeight = mHeightVideo;
        float videoWidth = mWidthVideo;
        float scale = videoHeight / layoutHeight;
        int width = Math.round(videoWidth / scale);
        int height = Math.round(videoHeight / scale);
        // If fitting the height would overflow the width, the scale is taken from the width
        // instead.
        if (width > layoutWidth) {
            scale = videoWidth / layoutWidth;
            width = Math.round(videoWidth / scale);
            height = Math.round(videoHeight / scale);
        }

        mSurfaceView.getLayoutParams().width = width;
        mSurfaceView.getLayoutParams().height = height;
        mImageViewSurfacePlaceholder.getLayoutParams().width = width;
        mImageViewSurfacePlaceholder.getLayoutParams().height = height;

        int topbot = mHeightLinear - height;

        if (margin == 0) {
            margin = topbot / 2;
        }

        // Width and height come from paramsOfCameraSurfaceView, the object captured in
        // onCreateView; while the surface still holds its original params, that is the object
        // sized just above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paramsOfCameraSurfaceView.width,
                paramsOfCameraSurfaceView.height);

        params.setMargins(0, margin, 0, 0);

        mSurfaceView.setLayoutParams(params);
        mImageViewSurfacePlaceholder.setLayoutParams(params);
    }

    // --------------- finish aspect ratio handling -----------------
    private class LoadingErrorCallback implements Runnable {

        private Runnable onTimeoutCallback = null;

        public Runnable getOnTimeoutCallback() {
            return onTimeoutCallback;
        }

        public void setOnTimeoutCallback(Runnable onTimeoutCallback) {
            this.onTimeoutCallback = onTimeoutCallback;
        }

        @Override
        public void run() {

            // Runs when the loading times out. It always re-enables the timeline and clears the
            // loading flag; the stored callback runs only if the loading box is still showing.
            if (relativeProgressLoading != null && relativeProgressLoading.getVisibility() == View.VISIBLE) {
                getDisplayLoading(View.GONE);

                if (onTimeoutCallback != null) {
                    onTimeoutCallback.run();
                }
            }

            // after the loading timed out the timeline is usable again
            mTimerSlider.setEnableScrolling(true);

            onTimeoutCallback = null;
            _isInLoading = false;
        }
    }

    /**
     * The single pending timeout; a new loading cancels and replaces it.
     */
    private LoadingErrorCallback errorLoadingCallback = null;
    /**
     * Separate main-looper handler, so removeCallbacks on it touches only loading timeouts.
     */
    private Handler loaderHandler = new Handler(Looper.getMainLooper());

    /**
     * Read by the progress poll to keep the slider locked while loading.
     */
    private boolean isInLoading() {
        return _isInLoading;
    }

    /**
     * Any value other than VISIBLE, INVISIBLE included, takes the hide path.
     */
    final void getDisplayLoading(int value) {
        this.getDisplayLoading(value, null);
    }
    /**
     * Default timeout of 10 seconds.
     */
    private void getDisplayLoading(int loadingValue, Runnable runnable) {
        this.getDisplayLoading(loadingValue, runnable, 10000);
    }

    /**
     * Showing locks the slider and schedules a timeout that runs the optional callback. It also
     * hides the error overlay, starts the spinner and disables download and manual. Hiding cancels
     * the timeout, stops the spinner and re-enables the slider, download and manual. Each show
     * replaces the previous timeout, so only the latest callback can run.
     */
    private void getDisplayLoading(int loadingValue, Runnable runnable, int timeout) {

        if (loadingValue == View.VISIBLE) {

            _isInLoading = true;

            mTimerSlider.setEnableScrolling(false);

            // the loading is hidden after the timeout unless data arrives before
            if (errorLoadingCallback != null) {
                loaderHandler.removeCallbacks(errorLoadingCallback);
            }

            errorLoadingCallback = new LoadingErrorCallback();
            errorLoadingCallback.setOnTimeoutCallback(runnable);
            loaderHandler.postDelayed(errorLoadingCallback, timeout);

            if (relativeLayout != null && relativeLayout.getVisibility() == View.VISIBLE)
                relativeLayout.setVisibility(View.GONE);

            CameraNvrPlaybackFragment.this.relativeProgressLoading.setVisibility(View.VISIBLE);

            ((AnimationDrawable) this.progressBarLoader.getBackground()).start();

            // no download while the video is loading
            setDownloadButton(false);
            setManualButton(false);

        } else {
            if (errorLoadingCallback != null) {
                loaderHandler.removeCallbacks(errorLoadingCallback);
                errorLoadingCallback = null;
            }

            AnimationDrawable animation = (AnimationDrawable) this.progressBarLoader.getBackground();
            if (animation.isRunning()) {
                animation.stop();
            }

            CameraNvrPlaybackFragment.this.relativeProgressLoading.setVisibility(View.GONE);
            mTimerSlider.setEnableScrolling(true);
            _isInLoading = false;

            setDownloadButton(true);
            setManualButton(true);
        }

    }

    /**
     * Hides both placeholders once playback has started.
     */
    private void videoStarted() {
        mSurfaceView.videoStarted();
        mImageViewSurfacePlaceholder.setVisibility(View.GONE);
        mErrorPlaceHolder.setVisibility(View.GONE);
    }

    /**
     * Shows the error placeholder and hides the small one while no video plays.
     */
    final void videoStopped() {
        mSurfaceView.videoStopped();
        mErrorPlaceHolder.setVisibility(View.VISIBLE);
        mImageViewSurfacePlaceholder.setVisibility(View.GONE);
    }

    /**
     * The record last passed to playbackStartByFile.
     */
    private NET_RECORDFILE_INFO currentPlaybackInfo = null;
}
