package com.fendavel.irisco.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.fragments.WalkthroughFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RiscoCamera;
import com.fendavel.irisco.utils.RiscoCameraFactory;
import com.fendavel.irisco.utils.RiscoCameraListener;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.digitalzoom.RiscoDigitalZoom;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RiscoCamView extends RiscoCamViewBase implements RiscoCameraListener {
    public static final int CAMERA_DETAILS_PLAY_ERROR_CODE = 25;
    private static final String TAG = RiscoCamView.class.getSimpleName();
    public static final int kPresetCount = 3;
    /**
     * Shared by every RiscoCamView instance. Its single worker runs talk waits, PTZ moves and
     * stops, pinch zoom, rotate, flip, logout and the info animation strictly in the order they
     * were submitted.
     */
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    private boolean hasMic;
    /**
     * True from the start of the UI-thread part of initialize or takeImage until loading ends.
     * While it is true, surface touches are swallowed, talk presses are ignored and isLoggedIn
     * reports true.
     */
    private boolean isInLoadingProccess;
    /**
     * Set by stopAllActions and cleared when its queued logout task finishes, and also cleared by
     * the file initialize. While it is true, talk presses are ignored and isLoggedIn reports
     * false.
     */
    private volatile boolean isInStopProccess = false;
    private Thread loader;
    private Activity mActivity;
    private Button mButtonFlipCamera;
    private Button mButtonPtzInfo;
    private Button mButtonPtzPreset1;
    private Button mButtonPtzPreset2;
    private Button mButtonPtzPreset3;
    private Button mButtonPtzPresetCompass;
    private Button mButtonPtzPresetSet;
    private Button mButtonPtzRotateCamera;
    private float mDensity;
    private Drawable mDrawablePresets;
    private Handler mHandler;
    private ImageView mImageViewPtzActionCompletedSuccess;
    private ImageView mImageViewPtzArrowsDown;
    private ImageView mImageViewPtzArrowsLeft;
    private ImageView mImageViewPtzArrowsRight;
    private ImageView mImageViewPtzArrowsUp;
    private ImageView mImageViewPtzInfoView;
    private ImageView mImageViewRecordingIndicator;
    private ImageView mImageViewTalk;
    private boolean mIsPtz;
    /**
     * Keeps mHandler from holding several copies of mRunnablePtzPresetSelectionTime. It is reset
     * whenever a preset button cancels that runnable.
     */
    private volatile boolean mIsPtzPresetSelectionTimeScheduled;
    private LinearLayout mLinearLayoutRecordingIndicator;
    /**
     * Playback position in whole percent, written by PlayProgressRunnable and pushed into the seek
     * bar.
     */
    private int mPlayProgress;
    private SharedPreferences mPrefs;
    /**
     * True once the selected preset slot is known to hold a stored position. Together with
     * mPtzShowOverwrite, it decides whether showing the controls brings the pin back for
     * overwriting.
     */
    private volatile boolean mPtzPresetExists;
    /**
     * Slot 1, 2 or 3 chosen by the last preset button click, and 0 before any click.
     * ptzPresetSetAction sends it to the camera as a byte.
     */
    private int mPtzPresetSelected;
    /**
     * Epoch milliseconds of the last preset selection. A selection counts as live for 60000 ms
     * after this time.
     */
    private long mPtzPresetsSelectionTime;
    private ScaleGestureDetector mPtzScaleDetector;
    /**
     * Set after a successful ptzMove while a stored preset is selected, which marks the camera as
     * having moved away from that preset.
     */
    private volatile boolean mPtzShowOverwrite;
    /**
     * Whether the pin button should reappear the next time the PTZ controls are shown.
     */
    private volatile boolean mPtzShowSet;
    /**
     * Time of the last pan command sent from a drag, used to limit drags to one command per 250
     * ms. It is reset to 0 on release so the next drag can send at once.
     */
    private long mPtzStart;
    private float mPtzX;
    private float mPtzY;
    /**
     * Pinch-zoom direction chosen by the scale detector for the current gesture; while either one
     * is true, drags do not pan. Both are cleared on finger release and when a pinch only hides
     * the arrows.
     */
    volatile boolean mPtzZoomIn;
    volatile boolean mPtzZoomOut;
    private ImageView mRecordingIndicator;
    private RelativeLayout mRelativeLayoutPtzArrows;
    private View mRelativeLayoutTalk;
    private RiscoCamViewListener mRiscoCamViewListener;
    RiscoCamera mRiscoCamera;
    private Runnable mRunnablePtzArrows;
    private Runnable mRunnablePtzPresetSelectionTime;
    private Runnable mRunnableRecordingIndicator;
    private CameraFragment.CameraScreenType mScreenType;
    private Button mTalkButton;
    private ImageButton mTalkButtonAlarm;
    private TextView mTextViewRecordingIndicator;
    private int mTimeRecordingIndicator;
    /**
     * Used by callbacks and background tasks so they do not keep a finished activity alive.
     * mActivity holds a strong reference to the same activity.
     */
    private WeakReference<Activity> mWeakActivity;
    private SurfaceView m_PlayView;
    private boolean onViv;
    /**
     * Loop condition for PlayProgressRunnable. It must already be true when the thread starts, or
     * the loop exits on its first check.
     */
    private volatile boolean playProgressShouldRun;
    private Thread playProgressThread;
    private String recordFileName;
    private View rootView;
    private RiscoCamViewType screenType;
    private SeekBar seekBar;
    private Thread talkThread;
    private final int TIMEOUT = 30000;
    private final int TRY_NUMBER = 1;
    private final int ANIM_TIME_SEEKBAR = 250;
    private final byte PRESET_1 = 1;
    private final byte PRESET_2 = 2;
    private final byte PRESET_3 = 3;
    /**
     * -2 means no drag move is running, and -1 means the last drag gave no direction. Any value
     * from 0 up is the PTZ code last sent to ptzMove, which is stopped on release.
     */
    private int mPtzDirection = -2;
    /**
     * The literals in the preset, drag and hide code match these three values: a 60000 ms
     * selection window, a 250 ms drag throttle and 5000 ms before the PTZ controls hide.
     */
    private final int kPtzPresetSelectionMs = 60000;
    private final long kPtzDelayMs = 250L;
    private final int kPtzVisibilityMs = 5000;
    /**
     * Counts the stopAllActions calls whose logout task has not finished yet. A loader thread that
     * sees a positive count skips login.
     */
    private AtomicInteger mStopActions = new AtomicInteger(0);
    /**
     * Becomes true once a preset button has been clicked, and is handed to WalkthroughFragment.
     * While it is false, showWalkthrough paints preset 1 as selected.
     */
    AtomicBoolean isButtonClick = new AtomicBoolean(false);
    /**
     * Whether digital zoom handles touches. It is true by default and for non-PTZ cameras; for PTZ
     * cameras it stays true only for two listed models.
     */
    private boolean isDigitalZoom = true;
    /**
     * Requested surface size, kept so that resumeFilePlay can apply it again. 0 means no fixed
     * size.
     */
    private int playViewWidth = 0;
    private int playViewHeight = 0;

    /**
     * LIVE is set by the live initialize and enables the tap that toggles the alarm talk button.
     * The file initialize sets LOCAL_FILE.
     */
    public enum RiscoCamViewType {
        LIVE,
        LOCAL_FILE,
        REMOTE_FILE
    }

    /**
     * Both constructors inflate the layout and bind the seek bar and the surface through init,
     * before any camera exists.
     */
    public RiscoCamView(Context context) {
        super(context);
        init();
    }

    public RiscoCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Call this before the live initialize. The private initialize hides mRelativeLayoutTalk and
     * attaches the click handler only to talk buttons already set, and playCallback shows them
     * later when hasMic is true.
     */
    public void setTalkButton(View relativeLayoutTalk, Button talkButton, ImageView imageViewTalk) {
        this.mRelativeLayoutTalk = relativeLayoutTalk;
        this.mTalkButton = talkButton;
        this.mImageViewTalk = imageViewTalk;
    }

    /**
     * Alarm-screen variant of the talk button. Taps on a live surface toggle its visibility, and
     * its background shows the mic state.
     */
    public void setTalkButton(ImageButton talkButtonAlarm) {
        this.mTalkButtonAlarm = talkButtonAlarm;
    }

    /**
     * Single indicator that blinks with record_indicator_animation while a recording runs.
     */
    public void setRecordingIndicator(ImageView recordingIndicator) {
        this.mRecordingIndicator = recordingIndicator;
    }

    /**
     * Indicator with a running seconds counter. The runnable built below holds the view weakly, so
     * a pending one-second post does not keep it alive after the screen is gone.
     */
    public void setRecordingIndicator(LinearLayout linearLayoutRecordingIndicator, TextView textViewRecordingIndicator, ImageView imageViewRecordingIndicator) {
        this.mLinearLayoutRecordingIndicator = linearLayoutRecordingIndicator;
        this.mTextViewRecordingIndicator = textViewRecordingIndicator;
        this.mImageViewRecordingIndicator = imageViewRecordingIndicator;
        final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        this.mRunnableRecordingIndicator = new Runnable() {
            public void run() {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    m.setRecordingIndicatorText(m.mTimeRecordingIndicator);
                }
            }
        };
    }

    /**
     * Shows cnt, increments the counter and posts itself again after 1000 ms, so the text moves on
     * once a second while the layout stays visible. Hiding the layout ends the chain at the next
     * tick. About 75 s after recording starts, the label reads
     * ConstantsRisco.formatMinutesSeconds(75).
     */
    private void setRecordingIndicatorText(int cnt) {
        if (this.mLinearLayoutRecordingIndicator.getVisibility() == View.VISIBLE) {
            this.mTextViewRecordingIndicator.setText(ConstantsRisco.formatMinutesSeconds(cnt));
            this.mTimeRecordingIndicator++;
            if (this.mHandler == null) {
                this.mHandler = new Handler(Looper.getMainLooper());
            }
            this.mHandler.postDelayed(this.mRunnableRecordingIndicator, 1000);
        }
    }

    /**
     * Finds the four arrows and the success tick inside the given layout and attaches one shared
     * touch listener to all four arrows.
     */
    public void setRelativeLayoutPtzArrows(RelativeLayout relativeLayoutPtzArrows) {
        this.mRelativeLayoutPtzArrows = relativeLayoutPtzArrows;
        this.mImageViewPtzArrowsUp = (ImageView) this.mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzUpCameraFragment);
        this.mImageViewPtzArrowsDown = (ImageView) this.mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzDownCameraFragment);
        this.mImageViewPtzArrowsLeft = (ImageView) this.mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzLeftCameraFragment);
        this.mImageViewPtzArrowsRight = (ImageView) this.mRelativeLayoutPtzArrows.findViewById(R.id.imageViewPtzRightCameraFragment);
        this.mImageViewPtzActionCompletedSuccess = (ImageView) this.mRelativeLayoutPtzArrows.findViewById(R.id.custom_action_success_image);
        final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        View.OnTouchListener onTouchListenerArrows = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                RiscoCamView m = weakThis.get();
                if (m == null) {
                    return false;
                }
                m.ptzActionButtonArrows(weakThis, view, motionEvent);
                // Returning true keeps ACTION_MOVE and ACTION_UP coming to this arrow, and the UP
                // event is what stops the camera.
                return true;
            }
        };
        this.mImageViewPtzArrowsUp.setOnTouchListener(onTouchListenerArrows);
        this.mImageViewPtzArrowsDown.setOnTouchListener(onTouchListenerArrows);
        this.mImageViewPtzArrowsLeft.setOnTouchListener(onTouchListenerArrows);
        this.mImageViewPtzArrowsRight.setOnTouchListener(onTouchListenerArrows);
    }

    public void setPtzInfoView(ImageView ptzInfoView) {
        this.mImageViewPtzInfoView = ptzInfoView;
    }

    /**
     * Attaches the preset, pin, compass, rotate, flip and info handlers. The rotate, flip and info
     * buttons follow onViv as it stands when this is called; onDigitalZoomChanged applies onViv
     * again later.
     */
    public void setRelativeLayoutPtzPresets(Button buttonPtzPreset1, Button buttonPtzPreset2, Button buttonPtzPreset3, Button buttonPtzPresetSet, Button buttonPtzPresetCompass, Button buttonPtzRotateCamera, Button buttonFlipCamera, Button buttonPtzInfo) {
        this.mButtonPtzPreset1 = buttonPtzPreset1;
        this.mButtonPtzPreset2 = buttonPtzPreset2;
        this.mButtonPtzPreset3 = buttonPtzPreset3;
        this.mButtonPtzPresetSet = buttonPtzPresetSet;
        this.mButtonPtzPresetCompass = buttonPtzPresetCompass;
        this.mButtonPtzRotateCamera = buttonPtzRotateCamera;
        this.mButtonFlipCamera = buttonFlipCamera;
        this.mButtonPtzInfo = buttonPtzInfo;
        // A new set of buttons starts with no preset clicked, so the walkthrough will paint preset
        // 1.
        isButtonClick.set(false);
        if (this.onViv) {
            this.mButtonPtzRotateCamera.setVisibility(View.GONE);
            this.mButtonFlipCamera.setVisibility(View.GONE);
            this.mButtonPtzInfo.setVisibility(View.GONE);
        } else {
            this.mButtonPtzRotateCamera.setVisibility(View.VISIBLE);
            this.mButtonFlipCamera.setVisibility(View.VISIBLE);
            this.mButtonPtzInfo.setVisibility(View.VISIBLE);
        }
        final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        // Each preset button cancels any pending clear of the selection and selects its slot. If
        // the slot holds a stored preset, the camera moves there and the pin is offered for
        // overwriting; otherwise the pin is offered for saving a new preset. The three handlers
        // differ only in the slot number.
        this.mButtonPtzPreset1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    isButtonClick.set(true);
                    m.mHandler.removeCallbacks(m.mRunnablePtzPresetSelectionTime);
                    m.mIsPtzPresetSelectionTimeScheduled = false;
                    m.mPtzPresetSelected = 1;
                    m.setPresetSelected(m.mButtonPtzPreset1);
                    // The camera answers whether the slot is stored. presetOverwrite shows the pin
                    // only if the arrows layout is visible at that moment.
                    if (m.mRiscoCamera.isPtzPresetExists(1)) {
                        m.mPtzPresetExists = true;
                        m.mPtzShowSet = true;
                        m.mPtzShowOverwrite = false;
                        m.presetOverwrite();
                        mRiscoCamera.ptzPresetMoveTo((byte) 1);
                        return;
                    }
                    m.presetSet();
                }
            }
        });
        this.mButtonPtzPreset2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    isButtonClick.set(true);
                    m.mHandler.removeCallbacks(m.mRunnablePtzPresetSelectionTime);
                    m.mIsPtzPresetSelectionTimeScheduled = false;
                    m.mPtzPresetSelected = 2;
                    m.setPresetSelected(m.mButtonPtzPreset2);
                    if (m.mRiscoCamera.isPtzPresetExists(2)) {
                        m.mPtzPresetExists = true;
                        m.mPtzShowSet = true;
                        m.mPtzShowOverwrite = false;
                        m.presetOverwrite();
                        mRiscoCamera.ptzPresetMoveTo((byte) 2);
                        return;
                    }
                    m.presetSet();
                }
            }
        });
        this.mButtonPtzPreset3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    isButtonClick.set(true);
                    m.mHandler.removeCallbacks(m.mRunnablePtzPresetSelectionTime);
                    m.mIsPtzPresetSelectionTimeScheduled = false;
                    m.mPtzPresetSelected = 3;
                    m.setPresetSelected(m.mButtonPtzPreset3);
                    if (m.mRiscoCamera.isPtzPresetExists(3)) {
                        m.mPtzPresetExists = true;
                        m.mPtzShowSet = true;
                        m.mPtzShowOverwrite = false;
                        m.presetOverwrite();
                        mRiscoCamera.ptzPresetMoveTo((byte) 3);
                        return;
                    }
                    m.presetSet();
                }
            }
        });
        // Saves the camera's current position into the slot chosen by the last preset click.
        this.mButtonPtzPresetSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    m.ptzPresetSetAction();
                }
            }
        });
        // Compass button. A selection older than 60 s is cleared; a live selection gets its clear
        // scheduled 60 s from now unless one is already pending. The camera then goes to its home
        // position in both cases. For a selection made at t, a click at t + 70 s clears it, while
        // a click at t + 10 s posts the clear for t + 70 s.
        this.mButtonPtzPresetCompass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    long selectionExpiry = m.mPtzPresetsSelectionTime + 60000;
                    if (selectionExpiry < System.currentTimeMillis()) {
                        m.setPresetSelected(null);
                    }
                    long selectionExpiry2 = m.mPtzPresetsSelectionTime + 60000;
                    if (selectionExpiry2 > System.currentTimeMillis() && !m.mIsPtzPresetSelectionTimeScheduled) {
                        m.mIsPtzPresetSelectionTimeScheduled = true;
                        Handler handler = m.mHandler;
                        Runnable selectionTimeRunnable = m.mRunnablePtzPresetSelectionTime;
                        handler.postDelayed(selectionTimeRunnable, 60000);
                    }
                    mRiscoCamera.ptzMoveToHome();
                }
            }
        });
        // Rotate and flip both disable their button, run the camera call on the shared executor
        // and re-enable the button on the main thread after the call returns. A tap on the
        // disabled button in between is ignored, so only one call is queued at a time.
        this.mButtonPtzRotateCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (weakThis.get() != null) {
                    mButtonPtzRotateCamera.setEnabled(false);
                    RiscoCamView.sExecutorService.execute(new Runnable() {
                        public void run() {
                            RiscoCamView m = weakThis.get();
                            if (m != null) {
                                m.mRiscoCamera.ptzRotate180();
                                m.mHandler.post(new Runnable() {
                                    public void run() {
                                        mButtonPtzRotateCamera.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // Same disable, execute and re-enable pattern as rotate, calling flip.
        this.mButtonFlipCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (weakThis.get() != null) {
                    mButtonFlipCamera.setEnabled(false);
                    RiscoCamView.sExecutorService.execute(new Runnable() {
                        public void run() {
                            RiscoCamView m = weakThis.get();
                            if (m != null) {
                                m.mRiscoCamera.flip();
                                m.mHandler.post(new Runnable() {
                                    public void run() {
                                        mButtonFlipCamera.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        this.mButtonPtzInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    // The button is re-enabled at the end of walkthrough(), after the
                    // walkthrough fragment has been added or when that fails.
                    mButtonPtzInfo.setEnabled(false);
                    m.showWalkthrough();
                }
            }
        });
    }

    /**
     * Starts a live session. Nothing is ready when this returns: the camera, its PTZ state and the
     * zoom handlers appear only after the executor task, the UI-thread block and the loader thread
     * have each run. Calls that use mRiscoCamera must wait until then.
     */
    @Override
    public void initialize(final Activity activity, final RiscoCamViewListener riscoCamViewListener, final int cameraId, final int playViewWidth, final int playViewHeight, boolean isNeedStreamCallback, final VideoEventManager.VideoEventListener videoEventListener) {
        this.mActivity = activity;
        this.mWeakActivity = new WeakReference<>(activity);
        // Queued behind any earlier stop or PTZ task, so a logout from an earlier stopAllActions
        // finishes before this setup begins.
        sExecutorService.execute(new Runnable() {
            public void run() {
                // If the activity is gone by the time the task runs, the whole setup is skipped.
                final Activity activity = RiscoCamView.this.mWeakActivity.get();
                if (activity != null) {
                    // Blocks the executor until any talk start or stop thread ends, so setup does
                    // not overlap a talk call.
                    RiscoCamView.this.waitForInitializationToBeDone();
                    final CountDownLatch latch = new CountDownLatch(1);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            RiscoCamView.this.isInLoadingProccess = true;
                            RiscoCamView.this.mRiscoCamViewListener = riscoCamViewListener;
                            RiscoCamView.this.screenType = RiscoCamViewType.LIVE;
                            // A non-null listener here marks a snapshot session. playCallback and
                            // setVisibleMicButton then keep the talk buttons hidden.
                            SharedState.getInstance().setVideoEventListenerSnap(videoEventListener);
                            final IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
                            if (camera != null) {
                                // Parses the camera parameters into a key/value map to read the
                                // model. Any failure leaves hasMic and onViv unchanged and is
                                // printed only in debug builds.
                                HashMap<String, String> cameraData = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());
                                try {
                                    RiscoCamView.this.hasMic = RiscoCamView.this.isCameraHasSpeaker(cameraData.get("model"));
                                    RiscoCamView.this.onViv = RiscoCamView.this.isOnViv(cameraData.get("model"));
                                } catch (Exception e) {
                                    if (LogDebug.isDebug()) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Rebinds the surface at the requested size. With a non-null
                            // videoEventListener, it sets m_PlayView to null, so the factory gets
                            // no surface.
                            RiscoCamView.this.initialize(Integer.valueOf(playViewWidth), Integer.valueOf(playViewHeight), videoEventListener);
                            RiscoCamView.this.mRiscoCamera = RiscoCameraFactory.getRiscoCamera(cameraId, RiscoCamView.this.mWeakActivity.get(), RiscoCamView.this.mScreenType, RiscoCamView.this.m_PlayView, RiscoCamView.this.screenInitType, RiscoCamView.this.mRiscoCamViewListener);
                            // A factory miss is reported as the connection error with an empty
                            // code, that is the camera_connection_failed text followed by " (Code:
                            // )".
                            if (RiscoCamView.this.mRiscoCamera == null) {
                                RiscoCamView.this.reportError("");
                                RiscoCamView.this.isInLoadingProccess = false;
                                latch.countDown();
                                return;
                            }
                            RiscoCamView.this.mRiscoCamera.setPreLogin();
                            RiscoCamView.this.loader = new Thread(new Runnable() {
                                public void run() {
                                    // If stopAllActions was called after this setup was queued,
                                    // the counter is above 0, so login is skipped and loading just
                                    // ends.
                                    if (mStopActions.get() <= 0) {
                                        mRiscoCamera.login(cameraId, RiscoCamView.this);
                                        // Checked after login returns. A stop requested during
                                        // login ends the stream instead of setting up PTZ.
                                        if (mRiscoCamera.isShouldStop()) {
                                            RiscoCamView.this.stopRealPlay();
                                            RiscoCamView.this.isInLoadingProccess = false;
                                            latch.countDown();
                                        } else {
                                            // Runs on the loader thread. The scale detector is
                                            // created through a post to mHandler, but the digital
                                            // zoom object is created right here.
                                            if (RiscoCamView.this.mRiscoCamera.isPtz()) {
                                                // PTZ cameras use digital zoom only for specific models
                                                isDigitalZoom = false;
                                                if (camera != null) {
                                                    String model = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters()).get("model");
                                                    // The model match ignores case. For example, a PTZ
                                                    // camera of model IPC-A26H keeps digital zoom as
                                                    // well as PTZ pinch, while any other PTZ model gets
                                                    // PTZ pinch only.
                                                    if (model != null && (model.equalsIgnoreCase("RVCM61H1700A") || model.equalsIgnoreCase("IPC-A26H"))) {
                                                        isDigitalZoom = true;
                                                    }
                                                }
                                                RiscoCamView.this.mIsPtz = true;
                                                RiscoCamView.this.ptzScaleDetectorInit();
                                                if (isDigitalZoom) {
                                                    RiscoCamView.this.digitalScaleDetectorInit();
                                                }
                                                // Creates the hide runnable that every timed hide of
                                                // the PTZ controls uses. Until this runs,
                                                // mRunnablePtzArrows is null.
                                                RiscoCamView.this.ptzRunnableInit(new WeakReference<>(RiscoCamView.this));
                                            } else {
                                                // Non-PTZ cameras always get digital zoom.
                                                RiscoCamView.this.digitalScaleDetectorInit();
                                            }
                                            RiscoCamView.this.isInLoadingProccess = false;
                                            latch.countDown();
                                        }
                                    } else {
                                        RiscoCamView.this.isInLoadingProccess = false;
                                        latch.countDown();
                                    }
                                }
                            });
                            RiscoCamView.this.loader.start();
                        }
                    });
                }
            }
        });
    }

    /**
     * Plays a recorded file on the calling thread, which must be the UI thread because it changes
     * the seek bar. An existing mRiscoCamera is reused; otherwise the factory result is needed,
     * and a null result returns without playing.
     */
    @Override
    public void initialize(Activity activity, RiscoCamViewListener riscoCamViewListener, String fileName, boolean isLocalFile, int cameraId) {
        this.mActivity = activity;
        this.mWeakActivity = new WeakReference<>(activity);
        this.mRiscoCamViewListener = riscoCamViewListener;
        this.screenType = RiscoCamViewType.LOCAL_FILE;
        if (this.mRiscoCamera == null) {
            this.mRiscoCamera = RiscoCameraFactory.getRiscoCamera(cameraId, this.mWeakActivity.get(), this.mScreenType, this.m_PlayView, this.mRiscoCamViewListener);
            if (this.mRiscoCamera == null) {
                this.isInStopProccess = false;
                return;
            }
        }
        // Resets progress to 0 and starts the polling thread before playback itself; the thread's
        // first read comes a second later.
        this.mPlayProgress = 0;
        this.playProgressThread = new Thread(new PlayProgressRunnable());
        this.playProgressShouldRun = true;
        this.playProgressThread.start();
        startFilePlay(fileName, isLocalFile);
        this.isInStopProccess = false;
    }

    /**
     * Only a RiscoDahuaP2PCamera takes the NVR login handle; other camera types ignore it.
     */
    @Override
    public void setNvrLoginHandle(long loginHandle) {
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null && (riscoCamera instanceof RiscoDahuaP2PCamera)) {
            ((RiscoDahuaP2PCamera) riscoCamera).setLoginHandle(loginHandle);
        }
    }

    /**
     * Binds views at construction time with no size and no snapshot listener, which wires the live
     * surface and its touch handler.
     */
    private void init() {
        initialize(null, null, null);
    }

    /**
     * Called by the constructors with nulls and again by each live or snapshot initialize. The
     * first call inflates the layout into this view, and each call replaces mHandler. A width or
     * height of 0 means no fixed surface size.
     */
    private void initialize(Integer playViewWidth, Integer playViewHeight, VideoEventManager.VideoEventListener videoEventListener) {
        // Inflates only once. Later calls reuse rootView, so views are rebound and their listeners
        // replaced.
        if (this.rootView == null) {
            this.rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_risco_cam_layout, this, true);
        }
        View view = this.rootView;
        this.playViewWidth = playViewWidth == null ? 0 : playViewWidth.intValue();
        this.playViewHeight = playViewHeight == null ? 0 : playViewHeight.intValue();
        // Creates a new main-looper handler on every call. Runnables posted to the previous
        // handler cannot be removed through removeCallbacks on the new one.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mDensity = getResources().getDisplayMetrics().density;
        // Mode 0 is Context.MODE_PRIVATE. The app_settings file holds the ptz_has_shown_info flag
        // that playCallback reads.
        this.mPrefs = getContext().getSharedPreferences("app_settings", 0);
        if (sExecutorService == null) {
            sExecutorService = Executors.newSingleThreadExecutor();
        }
        // Only talk buttons set before this call get their click handler, and their container
        // starts hidden until playCallback shows it.
        if (this.mTalkButton != null) {
            this.mRelativeLayoutTalk.setVisibility(View.GONE);
            this.mTalkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    talkButtonWasPressed();
                }
            });
        }
        if (this.mTalkButtonAlarm != null) {
            this.mTalkButtonAlarm.setVisibility(View.INVISIBLE);
            this.mTalkButtonAlarm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    talkButtonWasPressed();
                }
            });
        }
        this.seekBar = (SeekBar) view.findViewById(R.id.playSeekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and the progress is read as a percentage, so 40 seeks to
                // 0.4 of the file. The progress thread's setProgress calls do not seek again.
                if (fromUser) {
                    IPlaySDK.PLAYSetPlayPos(RiscoCamView.this.mRiscoCamera.getFilePlayPort(), ((float) seekBar.getProgress()) / 100.0f);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.seekBar.setAlpha(1.0f);
        this.seekBar.setVisibility(View.GONE);
        // Tints the track and thumb with mainButtonColor when RGColorMap defines it; otherwise the
        // default colours stay.
        ComplexColor mainColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (mainColor != null) {
            Drawable progressDrawable = this.seekBar.getProgressDrawable();
            Drawable thumbDrawable = this.seekBar.getThumb();
            progressDrawable.setColorFilter(mainColor.getHexColor(), PorterDuff.Mode.SRC_IN);
            thumbDrawable.setColorFilter(mainColor.getHexColor(), PorterDuff.Mode.SRC_IN);
        }
        // Without a snapshot listener, the live surface is bound. With one, the touch handler is
        // removed and m_PlayView becomes null, so touches no longer reach ptzAction.
        if (videoEventListener == null) {
            this.m_PlayView = (SurfaceView) view.findViewById(R.id.view_PlayWindow);
            // Sets a fixed buffer size only on API 24 and later, and only when both dimensions are
            // non-null. A 0 is passed on as given here, while resumeFilePlay skips a stored 0.
            if (Build.VERSION.SDK_INT >= 24 && !(playViewWidth == null || playViewHeight == null)) {
                this.m_PlayView.getHolder().setFixedSize(playViewWidth.intValue(), playViewHeight.intValue());
            }
            this.m_PlayView.setKeepScreenOn(true);
            final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
            this.m_PlayView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    RiscoCamView m = weakThis.get();
                    if (m == null) {
                        return false;
                    }
                    // While loading, touches are consumed but not acted on, since mRiscoCamera may
                    // not exist yet.
                    if (m.isInLoadingProccess) {
                        return true;
                    }
                    ptzAction(weakThis, event);
                    // ptzAction sees every event; only the release goes on to the talk-button
                    // fade.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // On live cameras with a speaker, taps toggle the alarm talk button: a visible
                    // one fades out over 250 ms and a hidden one fades in. The actual visibility
                    // change happens when the fade ends.
                    if (m.screenType == RiscoCamViewType.LIVE && m.mTalkButtonAlarm != null && m.hasMic) {
                        Animation anim = null;
                        if (m.mTalkButtonAlarm.getVisibility() == View.VISIBLE && m.screenType == RiscoCamViewType.LIVE) {
                            anim = new AlphaAnimation(1.0f, 0.0f);
                        } else {
                            anim = new AlphaAnimation(0.0f, 1.0f);
                        }
                        anim.setDuration(250);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                RiscoCamView m = weakThis.get();
                                if (m != null) {
                                    if (m.mTalkButtonAlarm.getVisibility() == View.VISIBLE) {
                                        m.mTalkButtonAlarm.setVisibility(View.INVISIBLE);
                                    } else {
                                        m.mTalkButtonAlarm.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        m.mTalkButtonAlarm.startAnimation(anim);
                    }
                    return true;
                }
            });
            return;
        }
        if (this.m_PlayView != null) {
            this.m_PlayView.setOnTouchListener(null);
        }
        this.m_PlayView = null;
    }

    /**
     * These play controls hand the call straight to the camera, so mRiscoCamera must already
     * exist.
     */
    @Override
    public boolean startRealPlay() {
        return this.mRiscoCamera.startRealPlay();
    }

    @Override
    public void stopRealPlay() {
        this.mRiscoCamera.stopRealPlay();
    }

    /**
     * Stops the session. File playback and the UI controls stop at once, and the logout, recording
     * stop and end-of-session callback run on the executor after any queued work. synchronized
     * serializes concurrent callers.
     */
    @Override
    public synchronized void stopAllActions() {
        this.isInStopProccess = true;
        // Raised before anything else, so a loader thread that has not logged in yet will skip
        // login.
        this.mStopActions.getAndIncrement();
        // Needs mWeakActivity, so one of the public initialize methods must have run first.
        stopFilePlay();
        if (this.mRelativeLayoutTalk != null) {
            this.mRelativeLayoutTalk.setVisibility(View.GONE);
        }
        if (this.mTalkButtonAlarm != null) {
            this.mTalkButtonAlarm.setVisibility(View.INVISIBLE);
        }
        if (this.mImageViewPtzInfoView != null) {
            this.mImageViewPtzInfoView.setVisibility(View.GONE);
        }
        // mRunnablePtzArrows exists only after a PTZ login or a call to showPtzOnStart has created
        // it.
        if (this.mRelativeLayoutPtzArrows != null) {
            this.mHandler.post(this.mRunnablePtzArrows);
        }
        sExecutorService.execute(new Runnable() {
            public void run() {
                // Waits for any talk thread, so the logout does not overlap a talk start or stop.
                RiscoCamView.this.waitForInitializationToBeDone();
                if (RiscoCamView.this.mRiscoCamera != null) {
                    RiscoCamView.this.mRiscoCamera.logout();
                }
                RiscoCamView.this.stopRecord();
                if (RiscoCamView.this.mRiscoCamViewListener != null) {
                    RiscoCamView.this.mRiscoCamViewListener.onEndStreamingSession();
                }
                RiscoCamView.this.isInStopProccess = false;
                // Decremented only after logout, so a loader that checks the counter before this
                // point still skips login.
                RiscoCamView.this.mStopActions.getAndDecrement();
            }
        });
    }

    /**
     * Copies another camera object's state only when it has the same camera id.
     */
    @Override
    public void splitCameras(RiscoDahuaP2PCamera riscoDahuaP2PCamera) {
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null && riscoCamera.getCameraId() == riscoDahuaP2PCamera.getCameraId()) {
            this.mRiscoCamera.copyFrom(riscoDahuaP2PCamera);
        }
    }

    /**
     * Needs mRiscoCamera. The seek bar shows the last known progress as playback starts.
     */
    @Override
    public void startFilePlay(String fileName, boolean isLocalFile) {
        this.mRiscoCamera.startFilePlay(fileName, isLocalFile, this.mRiscoCamViewListener);
        this.seekBar.setProgress(this.mPlayProgress);
        this.seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the loop flag first, so the polling thread exits at its next check. The seek bar
     * reset is posted to the UI thread, so this can be called from any thread.
     */
    @Override
    public void stopFilePlay() {
        this.playProgressShouldRun = false;
        if (this.mRiscoCamera != null) {
            this.mRiscoCamera.stopFilePlay();
        }
        Activity activity = this.mWeakActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    RiscoCamView.this.seekBar.setProgress(RiscoCamView.this.mPlayProgress);
                    RiscoCamView.this.seekBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Stops polling, pauses the camera's file play and hides the seek bar. The returned position,
     * 0 when there is no camera, is the value resumeFilePlay expects back.
     */
    public float pauseFilePlay() {
        this.playProgressShouldRun = false;
        float fSeekPos = 0.0f;
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null) {
            fSeekPos = riscoCamera.pauseFilePlay();
        }
        this.seekBar.setVisibility(View.GONE);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                RiscoCamView.this.seekBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fSeekPos;
    }

    /**
     * Resumes file play at fSeekPos. The surface is looked up again because a snapshot initialize
     * may have set m_PlayView to null.
     */
    public void resumeFilePlay(float fSeekPos, boolean showSound) {
        this.m_PlayView = (SurfaceView) this.rootView.findViewById(R.id.view_PlayWindow);
        // A stored 0 means no size was requested, so setFixedSize is skipped.
        if (Build.VERSION.SDK_INT >= 24 && this.playViewWidth != 0 && this.playViewHeight != 0) {
            this.m_PlayView.getHolder().setFixedSize(this.playViewWidth, this.playViewHeight);
        }
        this.m_PlayView.setKeepScreenOn(true);
        this.mRiscoCamera.resumeFilePlay(fSeekPos, showSound, this.m_PlayView);
        // The flag is set before the new polling thread starts, so the thread's loop runs.
        this.playProgressShouldRun = true;
        this.playProgressThread = new Thread(new PlayProgressRunnable());
        this.playProgressThread.start();
        this.seekBar.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                RiscoCamView.this.seekBar.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void pauseRealPlay() {
        this.mRiscoCamera.pauseRealPlay();
    }

    @Override
    public void resumeRealPlay() {
        this.mRiscoCamera.resumeRealPlay();
    }

    /**
     * Total file time from the play SDK for the file port, or 0 when no file is playing.
     */
    public int getFileTime() {
        RiscoCamera riscoCamera;
        int fileTime = 0;
        if (!(this.mRiscoCamera == null || (riscoCamera = this.mRiscoCamera) == null || !riscoCamera.isFilePlaying())) {
            fileTime = IPlaySDK.PLAYGetFileTime(this.mRiscoCamera.getFilePlayPort());
        }
        return fileTime;
    }

    /**
     * Records live video to a new mp4 path from getNewFileName; a null path starts nothing and
     * returns false. On success, the blinking indicator and the seconds counter start from 0.
     */
    @Override
    public boolean startRecord() {
        boolean isStarted = false;
        this.recordFileName = getNewFileName(getContext(), "mp4");
        if (this.recordFileName != null) {
            isStarted = this.mRiscoCamera.startRecord(this.recordFileName);
            if (isStarted && this.mRecordingIndicator != null) {
                this.mRecordingIndicator.setVisibility(View.VISIBLE);
                this.mRecordingIndicator.startAnimation(AnimationUtils.loadAnimation(this.mActivity, R.anim.record_indicator_animation));
            }
            if (isStarted && this.mLinearLayoutRecordingIndicator != null) {
                this.mTimeRecordingIndicator = 0;
                this.mLinearLayoutRecordingIndicator.setVisibility(View.VISIBLE);
                setRecordingIndicatorText(this.mTimeRecordingIndicator);
            }
        }
        return isStarted;
    }

    /**
     * Indicator-only variant for callers that drive recording themselves. true shows the
     * indicators; false adds the recorded file to the gallery once and hides the indicators on the
     * UI thread.
     */
    public void startRecordIndicator(boolean isStarted, final FragmentActivity activity) {
        if (activity != null) {
            if (isStarted) {
                if (this.mRecordingIndicator != null) {
                    this.mRecordingIndicator.setVisibility(View.VISIBLE);
                    this.mRecordingIndicator.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.record_indicator_animation));
                }
                if (this.mLinearLayoutRecordingIndicator != null) {
                    this.mTimeRecordingIndicator = 0;
                    this.mLinearLayoutRecordingIndicator.setVisibility(View.VISIBLE);
                    setRecordingIndicatorText(this.mTimeRecordingIndicator);
                    return;
                }
                return;
            }
            // Clearing recordFileName after the gallery add keeps a later stopRecord from adding
            // the same file again.
            if (this.recordFileName != null) {
                VideoEventManager.galleryAddPic(activity, new File(this.recordFileName));
                this.recordFileName = null;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (RiscoCamView.this.mRecordingIndicator != null) {
                        RiscoCamView.this.mRecordingIndicator.clearAnimation();
                        RiscoCamView.this.mRecordingIndicator.setVisibility(View.GONE);
                    }
                    if (RiscoCamView.this.mLinearLayoutRecordingIndicator != null) {
                        RiscoCamView.this.mLinearLayoutRecordingIndicator.setVisibility(View.GONE);
                        RiscoCamView.this.mHandler.removeCallbacks(RiscoCamView.this.mRunnableRecordingIndicator);
                    }
                }
            });
        }
    }

    /**
     * Stops the camera recording, adds the file to the gallery once and hides both indicators on
     * the main thread. Removing the counter runnable ends its one-second chain. With no camera,
     * the camera step is skipped and the rest still runs.
     */
    @Override
    public void stopRecord() {
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null) {
            riscoCamera.stopRecord();
        }
        if (this.recordFileName != null) {
            VideoEventManager.galleryAddPic(this.mActivity, new File(this.recordFileName));
            this.recordFileName = null;
        }
        if (this.mHandler == null) {
            this.mHandler = new Handler(Looper.getMainLooper());
        }
        this.mHandler.post(new Runnable() {
            public void run() {
                if (RiscoCamView.this.mRecordingIndicator != null) {
                    RiscoCamView.this.mRecordingIndicator.clearAnimation();
                    RiscoCamView.this.mRecordingIndicator.setVisibility(View.GONE);
                }
                if (RiscoCamView.this.mLinearLayoutRecordingIndicator != null) {
                    RiscoCamView.this.mLinearLayoutRecordingIndicator.setVisibility(View.GONE);
                    RiscoCamView.this.mHandler.removeCallbacks(RiscoCamView.this.mRunnableRecordingIndicator);
                }
            }
        });
    }

    /**
     * Builds "<camera_connection_failed text> (Code: <reportKey>)" and passes it to
     * onStreamingError on the UI thread; with no listener, the message is dropped. Needs mActivity
     * to be set by initialize.
     */
    @Override
    public void reportError(String reportKey) {
        final String errorMessage = String.format("%s (Code: %s)", new Object[]{this.mActivity.getString(R.string.camera_connection_failed), reportKey});
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (RiscoCamView.this.mRiscoCamViewListener != null) {
                    RiscoCamView.this.mRiscoCamViewListener.onStreamingError(errorMessage);
                }
            }
        });
    }

    /**
     * Joins talkThread when one exists, so executor tasks that call this wait for a pending talk
     * start or stop. An interrupt is printed and the wait ends early.
     */
    private void waitForInitializationToBeDone() {
        try {
            if (this.talkThread != null) {
                this.talkThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on talkThread. After the camera call, the UI update reads m_bRecordStatus to pick the
     * icon, so the icon shows whatever state the camera reached. Both buttons are re-enabled here
     * after talkButtonWasPressed disabled them.
     */
    private void startTalk() {
        this.mRiscoCamera.startTalk();
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (RiscoCamView.this.mTalkButton != null) {
                    Drawable talkStatusImg = null;
                    // mic_on plus the talk image when m_bRecordStatus is true; mic_mute with no
                    // image otherwise.
                    if (RiscoCamView.this.mRiscoCamera.m_bRecordStatus) {
                        talkStatusImg = ContextCompat.getDrawable(RiscoCamView.this.getContext(), R.drawable.mic_on);
                        if (RiscoCamView.this.mImageViewTalk != null) {
                            RiscoCamView.this.mImageViewTalk.setVisibility(View.VISIBLE);
                        }
                    } else {
                        talkStatusImg = ContextCompat.getDrawable(RiscoCamView.this.getContext(), R.drawable.mic_mute);
                        if (RiscoCamView.this.mImageViewTalk != null) {
                            RiscoCamView.this.mImageViewTalk.setVisibility(View.GONE);
                        }
                    }
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                    // the intrinsic size first.
                    talkStatusImg.setBounds(0, 0, talkStatusImg.getIntrinsicWidth(), talkStatusImg.getIntrinsicHeight());
                    DesignController.setColor(talkStatusImg, "iconColor", ContextCompat.getColor(RiscoCamView.this.getContext(), R.color.icons_color));
                    RiscoCamView.this.mTalkButton.setCompoundDrawables((Drawable) null, talkStatusImg, (Drawable) null, (Drawable) null);
                    RiscoCamView.this.mTalkButton.setEnabled(true);
                }
                if (RiscoCamView.this.mTalkButtonAlarm != null) {
                    int resId = RiscoCamView.this.mRiscoCamera.m_bRecordStatus ? R.drawable.mic_on_alarm : R.drawable.mic_mute_alarm;
                    RiscoCamView.this.mTalkButtonAlarm.setBackgroundResource(resId);
                    RiscoCamView.this.mTalkButtonAlarm.setEnabled(true);
                }
            }
        });
    }

    /**
     * Runs the same UI refresh as startTalk after stopping, and does nothing at all when there is
     * no camera.
     */
    public void stopTalk() {
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null) {
            riscoCamera.stopTalk();
            this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (RiscoCamView.this.mTalkButton != null) {
                        Drawable talkStatusImg = null;
                        if (RiscoCamView.this.mRiscoCamera.m_bRecordStatus) {
                            talkStatusImg = ContextCompat.getDrawable(RiscoCamView.this.getContext(), R.drawable.mic_on);
                            if (RiscoCamView.this.mImageViewTalk != null) {
                                RiscoCamView.this.mImageViewTalk.setVisibility(View.VISIBLE);
                            }
                        } else {
                            talkStatusImg = ContextCompat.getDrawable(RiscoCamView.this.getContext(), R.drawable.mic_mute);
                            if (RiscoCamView.this.mImageViewTalk != null) {
                                RiscoCamView.this.mImageViewTalk.setVisibility(View.GONE);
                            }
                        }
                        talkStatusImg.setBounds(0, 0, talkStatusImg.getIntrinsicWidth(), talkStatusImg.getIntrinsicHeight());
                        DesignController.setColor(talkStatusImg, "iconColor", ContextCompat.getColor(RiscoCamView.this.getContext(), R.color.icons_color));
                        RiscoCamView.this.mTalkButton.setCompoundDrawables((Drawable) null, talkStatusImg, (Drawable) null, (Drawable) null);
                        RiscoCamView.this.mTalkButton.setEnabled(true);
                    }
                    if (RiscoCamView.this.mTalkButtonAlarm != null) {
                        int resId = RiscoCamView.this.mRiscoCamera.m_bRecordStatus ? R.drawable.mic_on_alarm : R.drawable.mic_mute_alarm;
                        RiscoCamView.this.mTalkButtonAlarm.setBackgroundResource(resId);
                        RiscoCamView.this.mTalkButtonAlarm.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Toggles talk. Presses are ignored while loading or stopping, and while either talk button
     * that has been set is disabled, which drops a press made during a running toggle.
     */
    private void talkButtonWasPressed() {
        if (this.isInLoadingProccess || this.isInStopProccess) {
            return;
        }
        if (this.mTalkButton == null || this.mTalkButton.isEnabled()) {
            if (this.mTalkButtonAlarm == null || this.mTalkButtonAlarm.isEnabled()) {
                // The pause is set through CameraFragment before the permission check. If the
                // permission is missing, the pause is lifted again at once.
                CameraFragment.setAtomicPause(true);
                // A nonzero result means RECORD_AUDIO is not granted. The retry runnable is stored
                // under key 5, the same code passed to requestPermissions, so the permission
                // result can run this press again.
                if (ContextCompat.checkSelfPermission(this.mActivity, "android.permission.RECORD_AUDIO") != 0) {
                    CameraFragment.setAtomicPause(false);
                    final WeakReference<RiscoCamView> weakRiscoCamView = new WeakReference<>(this);
                    final WeakReference<Activity> weakActivity = new WeakReference<>(this.mActivity);
                    // retried once the permission result arrives
                    final Runnable r = new Runnable() {
                        public void run() {
                            Activity a = weakActivity.get();
                            if (a != null) {
                                RiscoCamView m = weakRiscoCamView.get();
                                if (m != null) {
                                    m.talkButtonWasPressed();
                                }
                            }
                        }
                    };
                    SharedState.getInstance().setMapRunnable(5, r);
                    ActivityCompat.requestPermissions(this.mActivity, new String[]{"android.permission.RECORD_AUDIO"}, 5);
                    return;
                }
                // Both buttons stay disabled until startTalk or stopTalk re-enables them on the UI
                // thread.
                Button button = this.mTalkButton;
                if (button != null) {
                    button.setEnabled(false);
                }
                ImageButton imageButton = this.mTalkButtonAlarm;
                if (imageButton != null) {
                    imageButton.setEnabled(false);
                }
                // Kept in talkThread so executor tasks can join it. An m_TalkHandle of 0 leads to
                // startTalk; any other value leads to stopTalk.
                this.talkThread = new Thread(new Runnable() {
                    public void run() {
                        if (mRiscoCamera.m_TalkHandle == 0) {
                            RiscoCamView.this.startTalk();
                        } else {
                            RiscoCamView.this.stopTalk();
                        }
                    }
                });
                this.talkThread.start();
            }
        }
    }

    /**
     * Returns false when there is no camera.
     */
    public boolean isFilePlaying() {
        RiscoCamera riscoCamera;
        return this.mRiscoCamera != null && (riscoCamera = this.mRiscoCamera) != null && riscoCamera.isFilePlaying();
    }

    public boolean isCamera() {
        return this.mRiscoCamera != null;
    }

    /**
     * Saves one frame to fileName. During file play, the frame is taken from the playing port at
     * once. Otherwise videoFileName is opened on a spare port at the seek bar position and
     * captured after its first frame is displayed. A positive PLAYCatchPic result counts as
     * success, and a dialog reports the outcome in both cases.
     */
    public void savePicture(String videoFileName, final String fileName) {
        RiscoCamera riscoCamera = this.mRiscoCamera;
        if (riscoCamera != null && riscoCamera.isFilePlaying()) {
            final int nRetVal = IPlaySDK.PLAYCatchPic(this.mRiscoCamera.getFilePlayPort(), fileName);
            Activity activity = this.mWeakActivity.get();
            if (activity != null) {
                if (nRetVal > 0) {
                    String resultStr = activity.getString(R.string.save_image_success);
                    DialogManager.getInstance().showErrorDialog(activity, resultStr, activity.getString(R.string.save_image));
                } else {
                    String resultStr2 = activity.getString(R.string.save_image_failed);
                    DialogManager.getInstance().showErrorDialog(activity, resultStr2, activity.getString(R.string.general_error));
                }
            }
        } else {
            // open the file on a spare port and grab a frame once it is displayed
            float fSeekPos = ((float) this.seekBar.getProgress()) / 100.0f;
            // The spare port is separate from any file port the camera is using.
            final int nPort = IPlaySDK.PLAYGetFreePort();
            IPlaySDK.PLAYOpenFile(nPort, videoFileName);
            // Plays with no surface, because frames are needed only for the display callback.
            IPlaySDK.PLAYPlay(nPort, (SurfaceView) null);
            // Seeks to the seek bar fraction; for example, progress 40 gives 0.4.
            IPlaySDK.PLAYSetPlayPos(nPort, fSeekPos);
            // The first displayed frame triggers the capture. The callback unregisters itself
            // first, so later frames do not start more captures.
            IPlaySDK.PLAYSetDisplayCallBack(nPort, (port, buffer, size, width, height, stamp, type, user) -> {
                IPlaySDK.PLAYSetDisplayCallBack(nPort, null, 0L);
                // The capture runs on the main thread 32 ms later, and then the port is stopped
                // and closed. Only a successful file is added to the gallery.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        int nRetVal = IPlaySDK.PLAYCatchPic(nPort, fileName);
                        IPlaySDK.PLAYStop(nPort);
                        IPlaySDK.PLAYCloseFile(nPort);
                        Activity activity = mWeakActivity.get();
                        if (activity != null) {
                            if (nRetVal > 0) {
                                VideoEventManager.galleryAddPic(activity, new File(fileName));
                                String resultStr = activity.getString(R.string.save_image_success);
                                DialogManager.getInstance().showErrorDialog(activity, resultStr, activity.getString(R.string.save_image));
                                return;
                            }
                            String resultStr2 = activity.getString(R.string.save_image_failed);
                            DialogManager.getInstance().showErrorDialog(activity, resultStr2, activity.getString(R.string.general_error));
                        }
                    }
                }, 32);
            }, 0L);
        }
    }

    /**
     * Shows the arrows and presets when they are hidden. 5 s later it creates the hide runnable if
     * that is still missing; it does not schedule a hide itself.
     */
    private void showPtzOnStart() {
        RelativeLayout relativeLayout = this.mRelativeLayoutPtzArrows;
        if (relativeLayout != null && relativeLayout.getVisibility() != View.VISIBLE) {
            this.mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
            if (this.mRiscoCamera.isSupportsPresets()) {
                this.mButtonPtzPreset1.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset2.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset3.setVisibility(View.VISIBLE);
                if (this.mPtzPresetExists && this.mPtzShowOverwrite) {
                    presetOverwrite();
                } else if (this.mPtzShowSet) {
                    presetSet();
                }
            }
            this.mImageViewPtzArrowsUp.setVisibility(View.VISIBLE);
            this.mImageViewPtzArrowsDown.setVisibility(View.VISIBLE);
            this.mImageViewPtzArrowsRight.setVisibility(View.VISIBLE);
            this.mImageViewPtzArrowsLeft.setVisibility(View.VISIBLE);
            // The delayed post uses a new main-looper handler, so mHandler.removeCallbacks cannot
            // cancel it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    ptzRunnableInit(new WeakReference<>(RiscoCamView.this));
                }
            }, 5000);
        }
    }

    /**
     * Routes one surface touch. PTZ cameras with digital zoom pass the event to the zoom object
     * first. Otherwise, on the live camera screen, drags pan the camera and pinches zoom it
     * through the scale detector. Non-PTZ cameras on that screen send the event to digital zoom
     * only.
     */
    private void ptzAction(final WeakReference<RiscoCamView> weakThis, MotionEvent event) {
        RiscoCamView m = weakThis.get();
        if (m == null) {
            return;
        }
        // A missing zoom object is created on demand from the camera's current video view.
        if (m.mIsPtz && isDigitalZoom) {
            if (m.digitalZoom == null) {
                digitalScaleDetectorInit();
            }
            if (digitalZoom != null) {
                digitalZoom.onTouchEventForZoom(event);
                digitalZoom.onTouchEventForGesture(event);
            }
        }
        // A second finger or a zoomed-in view belongs to digital zoom, so PTZ does not react. When
        // no zoom object exists, this check is skipped.
        if (m.mIsPtz && digitalZoom != null && (event.getPointerCount() > 1 || digitalZoom.isViewScaled())) {
            return;
        }
        // PTZ handling needs the live camera screen, no file playing and the arrows layout set.
        // Each touch cancels the pending auto-hide.
        if (m.mIsPtz && m.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE && !m.mRiscoCamera.isFilePlaying() && m.mRelativeLayoutPtzArrows != null) {
            m.mRelativeLayoutPtzArrows.removeCallbacks(m.mRunnablePtzArrows);
            int motionAction = event.getAction();
            // The detector is created by a post to mHandler, so the first touches after login may
            // pass before it exists.
            if (m.mPtzScaleDetector == null) {
                ptzScaleDetectorInit();
            }
            if (m.mPtzScaleDetector != null) {
                m.mPtzScaleDetector.onTouchEvent(event);
            }
            // During a pinch, only the release gets through, so a zoom gesture never also pans.
            if ((m.mPtzZoomIn || m.mPtzZoomOut) && motionAction != MotionEvent.ACTION_UP) {
                return;
            }
            // Touch-down records the anchor point for drag deltas and shows the controls again
            // with the pin in its previous state.
            if (motionAction == MotionEvent.ACTION_DOWN) {
                m.mPtzX = event.getX();
                m.mPtzY = event.getY();
                if (m.mRelativeLayoutPtzArrows.getVisibility() != View.VISIBLE) {
                    m.mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
                    if (m.mRiscoCamera.isSupportsPresets()) {
                        m.mButtonPtzPreset1.setVisibility(View.VISIBLE);
                        m.mButtonPtzPreset2.setVisibility(View.VISIBLE);
                        m.mButtonPtzPreset3.setVisibility(View.VISIBLE);
                        if (m.mPtzPresetExists && m.mPtzShowOverwrite) {
                            m.presetOverwrite();
                        } else if (m.mPtzShowSet) {
                            m.presetSet();
                        }
                    }
                    m.mImageViewPtzArrowsUp.setVisibility(View.VISIBLE);
                    m.mImageViewPtzArrowsDown.setVisibility(View.VISIBLE);
                    m.mImageViewPtzArrowsRight.setVisibility(View.VISIBLE);
                    m.mImageViewPtzArrowsLeft.setVisibility(View.VISIBLE);
                }
            } else if (motionAction == MotionEvent.ACTION_MOVE) {
                long now = System.currentTimeMillis();
                // Allows at most one pan decision per 250 ms. Moves in between are dropped without
                // moving the anchor.
                if (m.mPtzStart + 250 <= now) {
                    m.mPtzStart = now;
                    float newX = event.getX();
                    float newY = event.getY();
                    // Deltas are old minus new, so a finger moving left or up gives a positive dx
                    // or dy.
                    int dx = (int) (m.mPtzX - newX);
                    int dy = (int) (m.mPtzY - newY);
                    // Ignores moves smaller than twice the rounded density on both axes. For
                    // example, density 2.75 rounds to 3, so a 6 px move is needed. The anchor
                    // moves only when a step is taken.
                    if (Math.abs(dx) >= Math.round(m.mDensity) * 2 || Math.abs(dy) >= Math.round(m.mDensity) * 2) {
                        m.mPtzX = newX;
                        m.mPtzY = newY;
                        // derive the pan direction from the drag vector
                        int ratio;
                        // Integer ratio of horizontal to vertical movement. A purely horizontal
                        // move counts as 3, which is above the threshold of 2 for a horizontal
                        // move.
                        if (dy != 0) {
                            ratio = Math.abs(dx / dy);
                        } else {
                            ratio = 3;
                        }
                        // Codes: a mostly horizontal move gives 3 for positive dx and 2 for
                        // negative dx, the codes the right and left arrows send. A ratio below 1
                        // gives 1 for positive dy and 0 for negative dy, the down and up arrow
                        // codes. A ratio of 1 or 2 gives the diagonal codes 35, 33, 34 or 32.
                        // Example: (100,100) to (40,90) gives dx 60, dy 10, ratio 6, code 3;
                        // (100,100) to (130,70) gives dx -30, dy 30, ratio 1, code 34.
                        int action = 2;
                        if (dx > 0 && ratio > 2) {
                            action = 3;
                        } else if (dx >= 0 || ratio <= 2) {
                            if (dy > 0 && ratio < 1) {
                                action = 1;
                            } else if (dy < 0 && ratio < 1) {
                                action = 0;
                            } else if (dx > 0 && dy > 0 && ratio <= 2) {
                                action = 35;
                            } else if (dx > 0 && dy < 0 && ratio <= 2) {
                                action = 33;
                            } else if (dx >= 0 || dy <= 0 || ratio > 2) {
                                action = (dx >= 0 || dy >= 0 || ratio > 2) ? -1 : 32;
                            } else {
                                action = 34;
                            }
                        }
                        // The swap pairs are 0 and 1, 32 and 34, and 33 and 35; the horizontal
                        // codes 2 and 3 stay the same.
                        int rotationDegrees = this.mRiscoCamera.getPtzrotationDegrees();
                        if (rotationDegrees > 0) {
                            // a rotated camera swaps the vertical directions
                            if (action == 0) {
                                action = 1;
                            } else if (action == 1) {
                                action = 0;
                            } else if (action == 32) {
                                action = 34;
                            } else if (action == 34) {
                                action = 32;
                            } else if (action == 33) {
                                action = 35;
                            } else if (action == 35) {
                                action = 33;
                            }
                        }
                        // A command is sent only when the direction changes, so a steady drag
                        // sends one ptzMove rather than one per 250 ms step.
                        if (m.mPtzDirection != action) {
                            m.mPtzDirection = action;
                            // A code of -1 is recorded but nothing is sent for it.
                            if (action != -1) {
                                final int direction = action;
                                sExecutorService.execute(new Runnable() {
                                    public void run() {
                                        RiscoCamView m = weakThis.get();
                                        if (m != null) {
                                            // A move that succeeds while a stored preset is
                                            // selected marks the camera as off that preset, so the
                                            // pin comes back for overwriting. The compass button
                                            // is shown after every attempt.
                                            if (m.mRiscoCamera.ptzMove(direction) && m.mPtzPresetExists) {
                                                m.mPtzShowOverwrite = true;
                                            }
                                            m.post(new Runnable() {
                                                public void run() {
                                                    RiscoCamView m = weakThis.get();
                                                    if (m != null) {
                                                        m.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                // Same 60 s expiry scheduling as the compass button: a live
                                // selection gets a single pending clear.
                                long selectionExpiry = m.mPtzPresetsSelectionTime + 60000;
                                if (selectionExpiry > System.currentTimeMillis() && !m.mIsPtzPresetSelectionTimeScheduled) {
                                    m.mIsPtzPresetSelectionTimeScheduled = true;
                                    Handler handler = m.mHandler;
                                    Runnable selectionTimeRunnable = m.mRunnablePtzPresetSelectionTime;
                                    handler.postDelayed(selectionTimeRunnable, 60000);
                                }
                            }
                        }
                    }
                }
            } else if (motionAction == MotionEvent.ACTION_UP) {
                // On release, the controls hide 5 s later, the info overlay closes and the pinch
                // flags reset; mImageViewPtzInfoView must have been set by setPtzInfoView. The
                // executor then stops the last direction sent, skipping -1 and -2, and resets the
                // throttle and the direction so the next drag starts fresh.
                m.mRelativeLayoutPtzArrows.postDelayed(m.mRunnablePtzArrows, 5000);
                m.mImageViewPtzInfoView.setVisibility(View.GONE);
                m.mPtzZoomIn = false;
                m.mPtzZoomOut = false;
                sExecutorService.execute(new Runnable() {
                    public void run() {
                        RiscoCamView m = weakThis.get();
                        if (m != null) {
                            int direction = m.mPtzDirection;
                            if (direction >= 0) {
                                m.mRiscoCamera.ptzMoveStop(direction);
                            }
                            m.mPtzStart = 0;
                            m.mPtzDirection = -2;
                        }
                    }
                });
            }
            return;
        }
        // Non-PTZ path: digital zoom handles the whole gesture while no file is playing.
        if (m.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
            RiscoCamera riscoCamera = m.mRiscoCamera;
            if (riscoCamera != null && !riscoCamera.isFilePlaying()) {
                if (m.digitalZoom == null) {
                    digitalScaleDetectorInit();
                }
                digitalZoom.onTouchEvent(event);
            }
        }
    }

    /**
     * Handles the on-screen arrows. A press starts a move in the arrow's direction, and a release
     * stops that move and schedules the 5 s hide. Other actions, such as ACTION_MOVE, only cancel
     * the pending hide and update mPtzStart.
     */
    private void ptzActionButtonArrows(final WeakReference<RiscoCamView> weakThis, View button, MotionEvent event) {
        RiscoCamView m = weakThis.get();
        if (m == null) {
            return;
        }
        m.mRelativeLayoutPtzArrows.removeCallbacks(m.mRunnablePtzArrows);
        m.mPtzStart = System.currentTimeMillis();
        int arrow;
        // Up is 0, down 1, left 2 and right 3. Any other view gives -1, and a press with -1 sends
        // nothing.
        if (button == m.mImageViewPtzArrowsUp) {
            arrow = 0;
        } else if (button == m.mImageViewPtzArrowsDown) {
            arrow = 1;
        } else if (button == m.mImageViewPtzArrowsLeft) {
            arrow = 2;
        } else if (button == m.mImageViewPtzArrowsRight) {
            arrow = 3;
        } else {
            arrow = -1;
        }
        int direction = 0;
        // On a rotated camera, up and down swap, so pressing up sends 1 and pressing down sends 0.
        // Left and right are sent unchanged.
        int rotationDegrees = this.mRiscoCamera.getPtzrotationDegrees();
        if (rotationDegrees > 0) {
            if (arrow == 0) {
                direction = 1;
            } else if (arrow != 1) {
                direction = arrow;
            }
        } else {
            direction = arrow;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (direction == -1) {
                return;
            }
            final int moveDirection = direction;
            sExecutorService.execute(new Runnable() {
                public void run() {
                    RiscoCamView m = weakThis.get();
                    if (m != null) {
                        if (m.mRiscoCamera.ptzMove(moveDirection) && m.mPtzPresetExists) {
                            m.mPtzShowOverwrite = true;
                        }
                        m.post(new Runnable() {
                            public void run() {
                                RiscoCamView m = weakThis.get();
                                if (m != null) {
                                    m.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            });
            long selectionExpiry = m.mPtzPresetsSelectionTime + 60000;
            if (selectionExpiry > System.currentTimeMillis() && !m.mIsPtzPresetSelectionTimeScheduled) {
                m.mIsPtzPresetSelectionTimeScheduled = true;
                Handler handler = m.mHandler;
                Runnable selectionTimeRunnable = m.mRunnablePtzPresetSelectionTime;
                handler.postDelayed(selectionTimeRunnable, 60000);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            final int stopDirection = direction;
            sExecutorService.execute(new Runnable() {
                public void run() {
                    RiscoCamView m = weakThis.get();
                    if (m != null) {
                        // The release sends ptzMoveStop with the direction of the arrow that was held.
                        m.mRiscoCamera.ptzMoveStop(stopDirection);
                    }
                }
            });
            m.mRelativeLayoutPtzArrows.postDelayed(m.mRunnablePtzArrows, 5000);
        }
    }

    /**
     * Redraws all three preset buttons as unselected. For a non-null button, it then gives that
     * button the selected look and restarts the 60 s selection window. null clears the selection
     * and hides the pin.
     */
    private void setPresetSelected(Button buttonSelected) {
        this.mButtonPtzPreset1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        this.mButtonPtzPreset1.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        this.mButtonPtzPreset2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        this.mButtonPtzPreset2.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        this.mButtonPtzPreset3.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_border));
        this.mButtonPtzPreset3.setTextColor(ContextCompat.getColor(getContext(), R.color.white_transparency_128));
        if (buttonSelected == null) {
            this.mPtzShowSet = false;
            this.mPtzShowOverwrite = false;
            this.mButtonPtzPresetSet.setVisibility(View.GONE);
            return;
        }
        this.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
        // Text colour 0 is fully transparent, so only the label cut into the background shows.
        buttonSelected.setTextColor(0);
        if (this.mDrawablePresets == null) {
            this.mDrawablePresets = getResources().getDrawable(R.drawable.xml_preset_button_selected);
        }
        // Uses the button's laid-out size, so this must run after layout; before layout, width and
        // height are 0.
        int width = buttonSelected.getWidth();
        int height = buttonSelected.getHeight();
        // the label is cut out of the selected background
        Bitmap bitmap = ConstantsRisco.convertToBitmap(this.mDrawablePresets, width, height);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(1);
        p.setAntiAlias(true);
        // Colour 0 drawn in SRC mode replaces the pixels under the glyphs with transparency, which
        // cuts the label out of the selected background.
        p.setColor(0);
        p.setTextSize(buttonSelected.getTextSize());
        p.setTextAlign(Paint.Align.CENTER);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        p.setTypeface(buttonSelected.getTypeface());
        // The baseline centres the text and lifts it by 2 dp. A 40 px high button with 30 px text
        // at density 2 gets y = 20 + 15 - 4 = 31.
        canvas.drawText(buttonSelected.getText().toString(), width / 2, (height / 2) + (int) (buttonSelected.getTextSize() / 2.0f) - Math.round(this.mDensity * 2.0f), p);
        buttonSelected.setBackground(new BitmapDrawable(getResources(), bitmap));
        this.mPtzPresetsSelectionTime = System.currentTimeMillis();
        // The clear runnable is built once and reused, so removeCallbacks with this reference
        // cancels any pending clear.
        if (this.mRunnablePtzPresetSelectionTime == null) {
            final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
            this.mRunnablePtzPresetSelectionTime = new Runnable() {
                public void run() {
                    RiscoCamView m = weakThis.get();
                    if (m != null) {
                        m.setPresetSelected(null);
                        m.mButtonPtzPresetSet.setVisibility(View.GONE);
                        m.mPtzShowSet = false;
                        m.mPtzShowOverwrite = false;
                    }
                }
            };
        }
    }

    /**
     * Offers the pin for saving into an empty slot: it marks no stored preset and shows the pin,
     * but only on cameras that support presets.
     */
    private void presetSet() {
        if (this.mRiscoCamera.isSupportsPresets()) {
            this.mPtzPresetExists = false;
            this.mPtzShowSet = true;
            this.mPtzShowOverwrite = false;
            this.mButtonPtzPresetSet.setBackground(getResources().getDrawable(R.drawable.push_pin));
            this.mButtonPtzPresetSet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pin for overwriting only when presets are supported and the arrows layout is on
     * screen. The flags are left to the caller.
     */
    private void presetOverwrite() {
        if (this.mRiscoCamera.isSupportsPresets() && this.mRelativeLayoutPtzArrows.getVisibility() == View.VISIBLE) {
            this.mButtonPtzPresetSet.setBackground(getResources().getDrawable(R.drawable.push_pin));
            this.mButtonPtzPresetSet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built once and shared by every timed hide. It hides the arrows, all preset buttons, the pin
     * and the success tick, checking each for null because some setters may not have run.
     */
    private void ptzRunnableInit(WeakReference<RiscoCamView> weakThis) {
        if (this.mRunnablePtzArrows == null) {
            this.mRunnablePtzArrows = new Runnable() {
                public void run() {
                    RiscoCamView m = weakThis != null ? weakThis.get() : null;
                    if (m != null) {
                        if (m.mRelativeLayoutPtzArrows != null) {
                            m.mRelativeLayoutPtzArrows.setVisibility(View.GONE);
                        }
                        if (m.mButtonPtzPreset1 != null) {
                            m.mButtonPtzPreset1.setVisibility(View.GONE);
                        }
                        if (m.mButtonPtzPreset2 != null) {
                            m.mButtonPtzPreset2.setVisibility(View.GONE);
                        }
                        if (m.mButtonPtzPreset3 != null) {
                            m.mButtonPtzPreset3.setVisibility(View.GONE);
                        }
                        if (m.mButtonPtzPresetSet != null) {
                            m.mButtonPtzPresetSet.setVisibility(View.GONE);
                        }
                        if (m.mImageViewPtzActionCompletedSuccess != null) {
                            m.mImageViewPtzActionCompletedSuccess.setVisibility(View.GONE);
                        }
                    }
                }
            };
        }
    }

    /**
     * Until the posted creation runs, ptzAction posts another creation and skips the detector.
     */
    private void ptzScaleDetectorInit() {
        final Handler handler = this.mHandler;
        final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        handler.post(new Runnable() {
            public void run() {
                mPtzScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        RiscoCamView m = weakThis.get();
                        // Pinches during file play send nothing to the camera.
                        if (m == null || m.mRiscoCamera == null || m.mRiscoCamera.isFilePlaying()) {
                            return true;
                        }
                        // A pinch while the arrows are visible only hides them. Zooming starts on
                        // a later scale step, once the arrows are gone.
                        if (m.mRelativeLayoutPtzArrows.isShown()) {
                            m.mPtzZoomIn = false;
                            m.mPtzZoomOut = false;
                            m.mRelativeLayoutPtzArrows.setVisibility(View.GONE);
                            return true;
                        }
                        // the zoom direction is chosen once per gesture
                        if (m.mPtzZoomIn || m.mPtzZoomOut) {
                            return true;
                        }
                        // A factor above 1 means the fingers are spreading, which gives zoom in; a
                        // factor of exactly 1 counts as zoom out.
                        final boolean zoomIn = detector.getScaleFactor() > 1.0f;
                        m.mPtzZoomIn = zoomIn;
                        m.mPtzZoomOut = !zoomIn;
                        // The zoom command goes through the executor, after any pan commands
                        // already queued.
                        sExecutorService.execute(new Runnable() {
                            public void run() {
                                RiscoCamView m = weakThis.get();
                                if (m != null) {
                                    if (zoomIn) {
                                        m.mRiscoCamera.ptzZoomIn();
                                    } else {
                                        m.mRiscoCamera.ptzZoomOut();
                                    }
                                }
                            }
                        });
                        return true;
                    }

                    // Sends the stop that matches the direction chosen for this gesture. The flags
                    // themselves are cleared on ACTION_UP in ptzAction.
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        RiscoCamView m = weakThis.get();
                        if (m != null && m.mRiscoCamera != null && !m.mRiscoCamera.isFilePlaying()) {
                            if (m.mPtzZoomIn) m.mRiscoCamera.ptzZoomInStop(); else if (m.mPtzZoomOut) m.mRiscoCamera.ptzZoomOutStop();
                        }
                    }
                });
            }
        });
    }

    /**
     * Releases the digital zoom when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.digitalZoom != null) {
            this.digitalZoom.release();
        }
    }

    /**
     * Replaces any previous zoom object, which is released. A scaled state hides the PTZ controls
     * and an unscaled one brings them back through onDigitalZoomChanged.
     */
    private void digitalScaleDetectorInit() {
        if (this.digitalZoom != null) {
            this.digitalZoom.release();
        }
        this.digitalZoom = new RiscoDigitalZoom(this.mRiscoCamera.getVideoView());
        final WeakReference<RiscoCamView> weakReference = new WeakReference<>(this);
        this.digitalZoom.addScaleStateListener(scaledState -> {
            RiscoCamView m = weakReference.get();
            if (m != null) {
                m.onDigitalZoomChanged(scaledState);
            }
        });
    }

    /**
     * Saves the slot chosen by the last preset click, with the pin disabled during the camera
     * call. When ptzPresetSet returns false, the selection window restarts with a new timestamp,
     * the success tick is shown, the slot's button is redrawn as selected, and the camera's preset
     * list is requested again.
     */
    private void ptzPresetSetAction() {
        this.mButtonPtzPresetSet.setEnabled(false);
        if (!this.mRiscoCamera.ptzPresetSet((byte) this.mPtzPresetSelected)) {
            this.mHandler.removeCallbacks(this.mRunnablePtzPresetSelectionTime);
            this.mPtzPresetsSelectionTime = System.currentTimeMillis();
            this.mImageViewPtzActionCompletedSuccess.setVisibility(View.VISIBLE);
            int i = this.mPtzPresetSelected;
            if (i == 1) {
                setPresetSelected(this.mButtonPtzPreset1);
            } else if (i == 2) {
                setPresetSelected(this.mButtonPtzPreset2);
            } else if (i == 3) {
                setPresetSelected(this.mButtonPtzPreset3);
            }
            RiscoCamera riscoCamera = this.mRiscoCamera;
            riscoCamera.getPtzPresetList(riscoCamera.getLoginHandle());
        }
        this.mButtonPtzPresetSet.setEnabled(true);
    }

    /**
     * Plays the drawables as frames on the info view from the executor thread, about one frame
     * every speed ms, posting each to the UI thread. While it loops, the single executor runs
     * nothing else, so queued PTZ commands wait until the info view is hidden and the fade-out
     * starts.
     */
    private void playInfoAnimation(final WeakReference<RiscoCamView> weakThis, final int[] drawables, final int speed, final Animation.AnimationListener animationListener) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                final RiscoCamView m = weakThis.get();
                if (m != null) {
                    Resources res = m.getResources();
                    Resources.Theme theme = m.getContext().getTheme();
                    final Drawable drawable = Build.VERSION.SDK_INT < 21 ? ContextCompat.getDrawable(m.mActivity, drawables[0]) : res.getDrawable(drawables[0], theme);
                    m.post(new Runnable() {
                        public void run() {
                            RiscoCamView m = weakThis.get();
                            if (m != null) {
                                m.setInfoViewBg(drawable);
                            }
                        }
                    });
                    long timeStart = System.currentTimeMillis();
                    int drawableLength = drawables.length;
                    // frames loop from the second one until the info view is hidden
                    for (int j = 1; j < drawableLength; j = (j == drawableLength - 1 ? 1 : j) + 1) {
                        // After the last index, the update jumps to 2, so frame 1 appears only in
                        // the first pass. With 63 ids, the order is 1 to 62 and then 2 to 62 again
                        // and again.
                        final Drawable frame;
                        if (Build.VERSION.SDK_INT < 21) {
                            frame = ContextCompat.getDrawable(m.mActivity, drawables[j]);
                        } else {
                            frame = res.getDrawable(drawables[j], theme);
                        }
                        // The sleep subtracts the time spent loading since the previous post. With
                        // speed 40, a frame that took 15 ms to load waits 25 ms more; a load
                        // slower than 40 ms skips the sleep.
                        long timeSleep = ((long) speed) + timeStart;
                        timeSleep -= System.currentTimeMillis();
                        if (timeSleep > 0) {
                            try {
                                Thread.sleep(timeSleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        m.post(new Runnable() {
                            public void run() {
                                RiscoCamView m = weakThis.get();
                                if (m != null) {
                                    m.setInfoViewBg(frame);
                                }
                            }
                        });
                        timeStart = System.currentTimeMillis();
                        // Read from the worker thread. The view is hidden by a tap on it or by
                        // ACTION_UP in ptzAction, and the frame just posted is still shown before
                        // the fade.
                        if (m.mImageViewPtzInfoView.getVisibility() != View.VISIBLE) {
                            break;
                        }
                    }
                    // Runs a 250 ms fade and then the caller's listener; ptzPlayInfoAnimation uses
                    // the fade's end to bring the controls back.
                    m.post(new Runnable() {
                        public void run() {
                            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                            fadeOut.setDuration(250);
                            fadeOut.setAnimationListener(animationListener);
                            mImageViewPtzInfoView.startAnimation(fadeOut);
                        }
                    });
                }
            }
        });
    }

    private void setInfoViewBg(Drawable drawable) {
        this.mImageViewPtzInfoView.setBackground(drawable);
    }

    /**
     * 63 frame ids in order, from 00000 to 00062.
     */
    private int[] getInfoIds() {
        return new int[]{R.drawable.arrows2_00000, R.drawable.arrows2_00001, R.drawable.arrows2_00002, R.drawable.arrows2_00003, R.drawable.arrows2_00004, R.drawable.arrows2_00005, R.drawable.arrows2_00006, R.drawable.arrows2_00007, R.drawable.arrows2_00008, R.drawable.arrows2_00009, R.drawable.arrows2_00010, R.drawable.arrows2_00011, R.drawable.arrows2_00012, R.drawable.arrows2_00013, R.drawable.arrows2_00014, R.drawable.arrows2_00015, R.drawable.arrows2_00016, R.drawable.arrows2_00017, R.drawable.arrows2_00018, R.drawable.arrows2_00019, R.drawable.arrows2_00020, R.drawable.arrows2_00021, R.drawable.arrows2_00022, R.drawable.arrows2_00023, R.drawable.arrows2_00024, R.drawable.arrows2_00025, R.drawable.arrows2_00026, R.drawable.arrows2_00027, R.drawable.arrows2_00028, R.drawable.arrows2_00029, R.drawable.arrows2_00030, R.drawable.arrows2_00031, R.drawable.arrows2_00032, R.drawable.arrows2_00033, R.drawable.arrows2_00034, R.drawable.arrows2_00035, R.drawable.arrows2_00036, R.drawable.arrows2_00037, R.drawable.arrows2_00038, R.drawable.arrows2_00039, R.drawable.arrows2_00040, R.drawable.arrows2_00041, R.drawable.arrows2_00042, R.drawable.arrows2_00043, R.drawable.arrows2_00044, R.drawable.arrows2_00045, R.drawable.arrows2_00046, R.drawable.arrows2_00047, R.drawable.arrows2_00048, R.drawable.arrows2_00049, R.drawable.arrows2_00050, R.drawable.arrows2_00051, R.drawable.arrows2_00052, R.drawable.arrows2_00053, R.drawable.arrows2_00054, R.drawable.arrows2_00055, R.drawable.arrows2_00056, R.drawable.arrows2_00057, R.drawable.arrows2_00058, R.drawable.arrows2_00059, R.drawable.arrows2_00060, R.drawable.arrows2_00061, R.drawable.arrows2_00062};
    }

    /**
     * Returns the shared static executor, so work submitted there runs in order with this view's
     * camera commands.
     */
    public ExecutorService getExecutorService() {
        return sExecutorService;
    }

    public RiscoCamera getRiscoCamera() {
        return this.mRiscoCamera;
    }

    /**
     * PTZ handling, the arrows and the play callbacks act only on CAMERA_TYPE. The value is also
     * passed to RiscoCameraFactory, so set it before initialize.
     */
    public void setScreenType(CameraFragment.CameraScreenType screenType2) {
        this.mScreenType = screenType2;
    }

    /**
     * Restores the controls for a live PTZ camera on the camera screen when this view is visible.
     * The zoom state then decides, through onDigitalZoomChanged, whether the controls show or stay
     * invisible.
     */
    public void ptzArrowsShow() {
        if (this.mRiscoCamera != null && !this.mRiscoCamera.isFilePlaying() && this.mIsPtz && this.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE && getVisibility() == View.VISIBLE) {
            boolean scaleStateZoom = true;
            if (this.mRiscoCamera.isSupportsPresets()) {
                this.mButtonPtzPreset1.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset2.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset3.setVisibility(View.VISIBLE);
                if (this.mPtzPresetExists && this.mPtzShowOverwrite) {
                    presetOverwrite();
                } else if (this.mPtzShowSet) {
                    presetSet();
                }
            }
            // No zoom object counts as not zoomed, so the controls become visible.
            RiscoDigitalZoom riscoDigitalZoom = this.digitalZoom;
            if (riscoDigitalZoom == null || !riscoDigitalZoom.isViewScaled()) {
                scaleStateZoom = false;
            }
            onDigitalZoomChanged(scaleStateZoom);
        }
    }

    /**
     * digitallyZoomed true means the video is digitally zoomed: all PTZ controls become INVISIBLE and keep
     * their layout space. false shows them, except presets when unsupported, the pin when nothing
     * is selected and the buttons VIV models hide, and schedules the usual 5 s hide. For non-PTZ
     * cameras nothing changes.
     */
    public void onDigitalZoomChanged(boolean digitallyZoomed) {
        if (this.mIsPtz && this.digitalZoom != null && digitallyZoomed) {
            this.mRelativeLayoutPtzArrows.setVisibility(View.INVISIBLE);
            this.mButtonFlipCamera.setVisibility(View.INVISIBLE);
            this.mButtonPtzInfo.setVisibility(View.INVISIBLE);
            this.mButtonPtzPresetCompass.setVisibility(View.INVISIBLE);
            this.mButtonPtzRotateCamera.setVisibility(View.INVISIBLE);
            this.mButtonPtzPreset1.setVisibility(View.INVISIBLE);
            this.mButtonPtzPreset2.setVisibility(View.INVISIBLE);
            this.mButtonPtzPreset3.setVisibility(View.INVISIBLE);
            this.mButtonPtzPresetSet.setVisibility(View.INVISIBLE);
        } else if (this.mIsPtz && !digitallyZoomed) {
            if (this.mRiscoCamera.isSupportsPresets()) {
                this.mButtonPtzPreset1.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset2.setVisibility(View.VISIBLE);
                this.mButtonPtzPreset3.setVisibility(View.VISIBLE);
                if (this.mPtzShowSet) {
                    this.mButtonPtzPresetSet.setVisibility(View.VISIBLE);
                }
            }
            this.mRelativeLayoutPtzArrows.setVisibility(View.VISIBLE);
            this.mRelativeLayoutPtzArrows.postDelayed(this.mRunnablePtzArrows, 5000);
            this.mButtonFlipCamera.setVisibility(this.onViv ? View.GONE : View.VISIBLE);
            this.mButtonPtzInfo.setVisibility(this.onViv ? View.GONE : View.VISIBLE);
            this.mButtonPtzPresetCompass.setVisibility(View.VISIBLE);
            this.mButtonPtzRotateCamera.setVisibility(this.onViv ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Schedules the standard hide 5 s from now. Needs the arrows layout to be set and the hide
     * runnable to exist.
     */
    public void ptzArrowsHide() {
        this.mRelativeLayoutPtzArrows.postDelayed(this.mRunnablePtzArrows, 5000);
    }

    /**
     * The preset buttons and pin are shown after onDigitalZoomChanged, even when zoomed.
     */
    public void ptzArrowsShowAll() {
        RiscoDigitalZoom riscoDigitalZoom = this.digitalZoom;
        onDigitalZoomChanged(riscoDigitalZoom != null && riscoDigitalZoom.isViewScaled());
        this.mButtonPtzPreset1.setVisibility(View.VISIBLE);
        this.mButtonPtzPreset2.setVisibility(View.VISIBLE);
        this.mButtonPtzPreset3.setVisibility(View.VISIBLE);
        this.mButtonPtzPresetSet.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the controls and turns PTZ handling off for later touches.
     */
    private void ptzRemove() {
        this.mHandler.post(this.mRunnablePtzArrows);
        this.mIsPtz = false;
    }

    /**
     * Shows the info overlay, hides the controls at once and starts the animation at 40 ms per
     * frame, about 25 frames a second. A tap on the overlay hides it, which ends the loop, runs
     * the fade-out and then brings the arrows back through ptzArrowsShow.
     */
    public void ptzPlayInfoAnimation() {
        this.mImageViewPtzInfoView.setVisibility(View.VISIBLE);
        this.mHandler.removeCallbacks(this.mRunnablePtzArrows);
        this.mHandler.post(this.mRunnablePtzArrows);
        final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
        playInfoAnimation(weakThis, getInfoIds(), 40, new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                RiscoCamView m = weakThis.get();
                if (m != null) {
                    m.mHandler.removeCallbacks(m.mRunnablePtzArrows);
                    m.ptzArrowsShow();
                }
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.mImageViewPtzInfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mImageViewPtzInfoView.setVisibility(View.GONE);
                mImageViewPtzInfoView.setOnClickListener(null);
            }
        });
    }

    /**
     * Stopping takes priority over loading: a view being stopped reports false even while loading.
     * A loading view reports true, and otherwise a nonzero login handle means logged in.
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        if (this.isInStopProccess) {
            return false;
        }
        if (this.isInLoadingProccess) {
            return true;
        }
        if (this.mRiscoCamera != null && this.mRiscoCamera.getLoginHandle() != 0) {
            isLoggedIn = true;
        }
        return isLoggedIn;
    }

    /**
     * Takes a snapshot through the camera after resetting digital zoom. The executor task waits on
     * the latch, so the next queued task, such as a logout, starts only after the camera's
     * takeImage has returned.
     */
    @Override
    public void takeImage(final Activity activity, final int cameraId, final int playViewWidth, final int playViewHeight, final RiscoCamViewListener originalRiscoCamViewListener, final VideoEventManager.VideoEventListener originalVideoEventListener) {
        if (this.digitalZoom != null) {
            this.digitalZoom.resetZoom();
        }
        sExecutorService.execute(new Runnable() {
            public void run() {
                waitForInitializationToBeDone();
                // Loading is marked from the executor thread, before the UI part runs, so surface
                // touches and talk presses are ignored from here on.
                isInLoadingProccess = true;
                final CountDownLatch latch = new CountDownLatch(1);
                mHandler.post(new Runnable() {
                    public void run() {
                        // With a non-null snapshot listener, this rebinding sets m_PlayView to
                        // null, so a newly created camera gets no surface.
                        initialize(Integer.valueOf(playViewWidth), Integer.valueOf(playViewHeight), originalVideoEventListener);
                        // An existing camera is reused, and a new one is created only when none
                        // exists. A failure releases the latch without an error report.
                        if (mRiscoCamera == null) {
                            mRiscoCamera = RiscoCameraFactory.getRiscoCamera(cameraId, activity, mScreenType, m_PlayView, originalRiscoCamViewListener);
                            if (mRiscoCamera == null) {
                                isInLoadingProccess = false;
                                latch.countDown();
                                return;
                            }
                        }
                        loader = new Thread(new Runnable() {
                            public void run() {
                                mRiscoCamera.takeImage(activity, cameraId, playViewWidth, playViewHeight, originalRiscoCamViewListener, originalVideoEventListener);
                                isInLoadingProccess = false;
                                latch.countDown();
                            }
                        });
                        loader.start();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When live play starts on a PTZ camera, the preset selection is cleared and the controls are
     * restored.
     */
    public void onStreamPlayStarted() {
        if (this.mRiscoCamera != null && !this.mRiscoCamera.isFilePlaying() && this.mIsPtz && this.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
            setPresetSelected(null);
            ptzArrowsShow();
        }
    }

    /**
     * Stream-started callback, ignored entirely when there is no listener. The first live PTZ
     * stream, tracked by ptz_has_shown_info in app_settings, shows every control and the
     * walkthrough; later streams clear the selection and restore the controls. The talk buttons
     * appear when the camera has a speaker and no snapshot listener is stored.
     */
    @Override
    public void playCallback() {
        if (this.mRiscoCamViewListener != null) {
            boolean isPtzShown = this.mPrefs.getBoolean("ptz_has_shown_info", false);
            if (this.mRiscoCamera != null && !this.mRiscoCamera.isFilePlaying() && this.mIsPtz && this.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE && !isPtzShown) {
                // The flag is written before the walkthrough is shown, so the walkthrough counts
                // as shown even if it is never completed.
                this.mPrefs.edit().putBoolean("ptz_has_shown_info", true).apply();
                final WeakReference<RiscoCamView> weakThis = new WeakReference<>(this);
                this.mRelativeLayoutPtzArrows.post(new Runnable() {
                    public void run() {
                        RiscoCamView m = weakThis != null ? weakThis.get() : null;
                        if (m != null) {
                            m.ptzArrowsShowAll();
                        }
                    }
                });
                // Posted after the show-all step on the same view's queue, so the controls are
                // already set visible when walkthrough reads their positions.
                this.mRelativeLayoutPtzArrows.postDelayed(new Runnable() {
                    public void run() {
                        RiscoCamView m = weakThis != null ? weakThis.get() : null;
                        if (m != null) {
                            m.showWalkthrough();
                        }
                    }
                }, 64);
            } else if (this.mRiscoCamera != null && !this.mRiscoCamera.isFilePlaying() && this.mIsPtz && this.mScreenType == CameraFragment.CameraScreenType.CAMERA_TYPE) {
                setPresetSelected(null);
                ptzArrowsShow();
            }
            RiscoCamViewListener riscoCamViewListener = this.mRiscoCamViewListener;
            if (riscoCamViewListener != null) {
                riscoCamViewListener.onStartStreamingSession();
            }
            // hasMic comes from the model in the live initialize, or from setHasMic.
            if (this.hasMic && this.mTalkButton != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                this.mRelativeLayoutTalk.setVisibility(View.VISIBLE);
                this.mTalkButton.setEnabled(true);
            }
            if (this.hasMic && this.mTalkButtonAlarm != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
                this.mTalkButtonAlarm.setVisibility(View.VISIBLE);
                this.mTalkButtonAlarm.setEnabled(true);
            }
        }
    }

    /**
     * Posted to the arrows layout, so it runs on the UI thread. Without a prior preset click,
     * preset 1 gets the plain selected background before the walkthrough starts.
     */
    public void showWalkthrough() {
        final WeakReference<RiscoCamView> weakRiscoCamView = new WeakReference<>(this);
        this.mRelativeLayoutPtzArrows.post(new Runnable() {
            public void run() {
                RiscoCamView m = weakRiscoCamView.get();
                if (m != null) {
                    if (!isButtonClick.get()) {
                        mButtonPtzPreset1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.xml_preset_button_selected));
                    }
                    m.walkthrough();
                }
            }
        });
    }

    /**
     * Builds and adds the walkthrough fragment with four steps, each having a highlighted view, a
     * message and a rect, plus a bitmap of the preset bar. Any exception is printed and the info
     * button is re-enabled.
     */
    private void walkthrough() {
        try {
            // The hide runnable may be queued on mHandler or on the layout's own queue, so both
            // are cleared to keep the controls up while their positions are read.
            this.mHandler.removeCallbacks(this.mRunnablePtzArrows);
            this.mRelativeLayoutPtzArrows.removeCallbacks(this.mRunnablePtzArrows);
            ViewGroup buttonBar = (ViewGroup) this.mButtonPtzPreset1.getParent();
            this.mButtonPtzPresetSet.setVisibility(View.INVISIBLE);
            // Bitmap.createBitmap is called on the drawing cache before the cache is turned off
            // again.
            buttonBar.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(buttonBar.getDrawingCache());
            buttonBar.setDrawingCacheEnabled(false);
            // The bar bitmap goes under key 2, which is the index mButtonPtzPreset1 has in
            // viewsToHighlightList.
            HashMap<Integer, Bitmap> viewsToClearList = new HashMap<>();
            viewsToClearList.put(2, bitmap);
            ArrayList<View> viewsToHighlightList = new ArrayList<>();
            viewsToHighlightList.add(this.mButtonPtzPresetCompass);
            viewsToHighlightList.add(this.mButtonPtzRotateCamera);
            viewsToHighlightList.add(this.mButtonPtzPreset1);
            viewsToHighlightList.add(this.mButtonPtzPresetSet);
            ArrayList<String> messages = new ArrayList<>();
            // The messages follow the same order as the highlighted views: compass, rotate,
            // presets, pin.
            messages.add(this.mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_1));
            messages.add(this.mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_2));
            messages.add(this.mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_3));
            messages.add(this.mWeakActivity.get().getResources().getString(R.string.preset_walkthrough_screen_4));
            // The parent must be a FrameLayout. Its position is added so the compass rect is in
            // the parent's coordinate space, shifted down by 3 dp.
            FrameLayout layout = (FrameLayout) getParent();
            ArrayList<Rect> viewRects = new ArrayList<>();
            Rect rect = new Rect();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.mButtonPtzPresetCompass.getLayoutParams();
            rect.left = (int) (this.mButtonPtzPresetCompass.getX() + layout.getX());
            rect.top = (int) (this.mButtonPtzPresetCompass.getY() + layout.getY() - params.bottomMargin * 0 + this.mDensity * 3.0f);
            rect.right = (int) (this.mButtonPtzPresetCompass.getX() + layout.getX() + ((float) this.mButtonPtzPresetCompass.getWidth()));
            rect.bottom = (int) (this.mButtonPtzPresetCompass.getY() + layout.getY() + this.mButtonPtzPresetCompass.getHeight() - params.bottomMargin * 0 + this.mDensity * 3.0f);
            viewRects.add(rect);
            Rect rect2 = new Rect();
            rect2.left = (int) (this.mRelativeLayoutPtzArrows.getWidth() - (this.mButtonPtzRotateCamera.getWidth() * 0 + this.mButtonPtzRotateCamera.getX()));
            int bottomOffset = UiUtils.dipToPixels(20);
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, and the rotate rect's top
            // depends on it.
            if (getResources().getConfiguration().orientation == 2) {
                rect2.top = this.mRelativeLayoutPtzArrows.getHeight() - (this.mButtonPtzRotateCamera.getHeight() + bottomOffset);
            } else {
                rect2.top = this.mRelativeLayoutPtzArrows.getHeight() - (this.mButtonPtzRotateCamera.getHeight() * 0 - bottomOffset);
            }
            rect2.right = 0;
            rect2.bottom = 0;
            viewRects.add(rect2);
            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) this.mButtonPtzPreset1.getLayoutParams();
            ViewGroup presetBar = (ViewGroup) this.mButtonPtzPreset1.getParent();
            Rect rect3 = new Rect();
            // Covers preset 1 through preset 3, widened to the left by preset 1's start margin and
            // upward by the bar's top padding.
            rect3.left = (int) (this.mButtonPtzPreset1.getX() - ((float) params2.getMarginStart()));
            rect3.top = (int) (this.mButtonPtzPreset1.getY() - ((float) presetBar.getPaddingTop()));
            rect3.right = ((int) this.mButtonPtzPreset3.getX()) + this.mButtonPtzPreset3.getWidth();
            rect3.bottom = ((int) this.mButtonPtzPreset1.getY()) + this.mButtonPtzPreset1.getHeight();
            viewRects.add(rect3);
            Rect rect4 = new Rect();
            rect4.left = this.mRelativeLayoutPtzArrows.getWidth() - this.mButtonPtzPresetSet.getWidth() * 0;
            rect4.top = (int) this.mButtonPtzPresetSet.getY();
            rect4.right = this.mButtonPtzPresetSet.getWidth();
            rect4.bottom = this.mButtonPtzPresetSet.getHeight();
            viewRects.add(rect4);
            if (getResources().getConfiguration().orientation == 2) {
                // landscape shows only the compass and rotate steps
                viewsToClearList.clear();
                // Removing index 2 twice drops the presets step and the pin step, since the list
                // shifts after the first removal. The bitmap map is emptied to match.
                viewsToHighlightList.remove(2);
                viewsToHighlightList.remove(2);
                messages.remove(2);
                messages.remove(2);
            }
            ((FragmentActivity) this.mActivity).getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new WalkthroughFragment(viewsToHighlightList, messages, viewRects, this, viewsToClearList, this.isButtonClick), "WalkthroughFragment").addToBackStack(null).commit();
            // Hides the controls right after the fragment transaction is committed; the commit
            // itself runs later on the main thread.
            this.mRelativeLayoutPtzArrows.post(this.mRunnablePtzArrows);
            this.mButtonPtzInfo.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            this.mButtonPtzInfo.setEnabled(true);
        }
    }

    public void setHasMic(boolean hasMic2) {
        this.hasMic = hasMic2;
    }

    /**
     * Lets stopRecord or startRecordIndicator add a file recorded elsewhere to the gallery.
     */
    public void setRecordFileName(String recordFileName2) {
        this.recordFileName = recordFileName2;
    }

    /**
     * Polls the file position once a second while playProgressShouldRun is set and a file is
     * playing; if either condition fails, the thread ends. A read of 0.375 sets 37, but a read of
     * exactly 0 leaves the last progress in place.
     */
    class PlayProgressRunnable implements Runnable {
        PlayProgressRunnable() {
        }

        public void run() {
            while (RiscoCamView.this.playProgressShouldRun) {
                try {
                    Thread.sleep(1000);
                    if (RiscoCamView.this.playProgressShouldRun && RiscoCamView.this.mRiscoCamera.isFilePlaying()) {
                        RiscoCamView.this.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                float fSeekPos = IPlaySDK.PLAYGetPlayPos(RiscoCamView.this.mRiscoCamera.getFilePlayPort());
                                if (fSeekPos != 0.0f) {
                                    RiscoCamView.this.mPlayProgress = (int) (fSeekPos * 100.0f);
                                }
                                RiscoCamView.this.seekBar.setProgress(RiscoCamView.this.mPlayProgress);
                            }
                        });
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static entry to the same executor the views use, for callers that have no instance.
     */
    public static void execute(Runnable command) {
        sExecutorService.execute(command);
    }

    /**
     * Overrides the value the live initialize derives from the model. It affects the rotate, flip
     * and info buttons the next time they are shown or hidden.
     */
    public void setOnViv(boolean onViv2) {
        this.onViv = onViv2;
    }

    /**
     * Uses the same condition as the talk part of playCallback: the camera has a speaker and no
     * snapshot listener is stored.
     */
    public void setVisibleMicButton() {
        if (this.hasMic && this.mTalkButton != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
            this.mRelativeLayoutTalk.setVisibility(View.VISIBLE);
            this.mTalkButton.setEnabled(true);
        }
        if (this.hasMic && this.mTalkButtonAlarm != null && SharedState.getInstance().getVideoEventListenerSnap() == null) {
            this.mTalkButtonAlarm.setVisibility(View.VISIBLE);
            this.mTalkButtonAlarm.setEnabled(true);
        }
    }
}
