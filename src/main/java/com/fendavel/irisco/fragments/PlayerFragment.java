/*
 * Plays one stored video clip, taken from the fragment arguments, on a SurfaceView through the
 * IPlaySDK file player, with play and stop controls and a seek bar that shows progress but ignores
 * touches. The SDK calls in start, startOnRotation, stop and the polling loop run on a dedicated
 * HandlerThread through operationHandler, while delayed seeks and view changes go through
 * mainHandler. The volatile flags isStarted and isStartInProcess are shared by both threads and
 * make start, stop and pause return early while a transition is pending. After a start, update and
 * doUpdate form a loop that reads the play position about once a second, moves the seek bar and
 * closes the clip at the end of the file; ignoreUpdate suspends that reading around seeks and
 * restarts. Rotation resizes the surface, stops the clip and reopens it at the saved position, and
 * onResume reopens it through start.
 */
package com.fendavel.irisco.fragments;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment {

    private final static String TAG = "PlayerFragment";

    /**
     * SDK player port obtained from PLAYGetFreePort on every open. Every later SDK call for the
     * open file uses it, so start, startOnRotation and pause overwrite it each time they reopen
     * the file.
     */
    private int FILE_PORT = 0;

    /**
     * Both flags are written on the worker thread and read on the main thread, hence volatile.
     * isStartInProcess stays true from the moment start or stop is requested until the worker
     * finishes, and acts as the busy lock for start, stop and pause.
     */
    private volatile boolean isStarted = false;
    private volatile boolean isStartInProcess = false;

    private RelativeLayout mRelativeLayoutHeader;
    private ImageButton mImageButtonBack;
    private TextView mTextViewTitle;
    private ImageView imageMenu;
    private SurfaceView playerSurfaceView;
    private TextView textViewDateTime;
    /**
     * Formats the clip's creation timestamp for the date line, using the device's default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");

    private ProgressBar progressBarLoader;
    private RelativeLayout relativeProgressLoading;
    private LinearLayout playerControlRootView;
    private RelativeLayout playerRootView;
    private VideoClipRowItemData videoData;

    private ExecutorService executorService;
    private RelativeLayout.LayoutParams paramsOfPlayerRootView;
    private float cameraImageWidth;

    /**
     * Worker thread that queues all playback work in order; onDestroyView quits it.
     */
    private HandlerThread operationThread = null;
    /**
     * Handler on the worker looper. It stays null until onLooperPrepared runs, so posting to it
     * depends on initWorkerThread having completed.
     */
    private Handler operationHandler = null;
    /**
     * Posts view updates and delayed seeks to the UI thread; onDestroyView clears every pending
     * callback on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageView playButton = null;
    private ImageView stopButton = null;
    private SeekBar seekBar = null;
    private TextView textViewStart;
    private TextView textViewStop;
    /**
     * Last play position reported by the SDK, used as a fraction of the file where 1 marks the
     * end. It is the resume point for start and rotation, and it drives the seek bar at 100 units
     * per whole file.
     */
    private float lastPlayedPosition = 0f;

    /**
     * Seek bar value: the position times 100, truncated, so 0.427 becomes 42.
     */
    int mPlayProgress = 0;

    int enabledColor = 0;

    private Button buttonDeleteVideo;
    private Button buttonSaveVideo;

    /**
     * Requests that the clip stay stopped. The stop button, onPause and the end-of-file check set
     * it, and the play button clears it. onResume reads it to decide whether to stop again after
     * reopening.
     */
    private boolean isStop = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_fragment, container, false);

        designController = DesignController.getInstance(getActivity());

        mRelativeLayoutHeader = view.findViewById(R.id.relativeLayoutHeaderPlayerFragment);
        mImageButtonBack = view.findViewById(R.id.imageButtonBackPlayerFragment);
        mTextViewTitle = view.findViewById(R.id.textViewTitlePlayerFragment);
        imageMenu = view.findViewById(R.id.image_menu);

        playerSurfaceView = view.findViewById(R.id.playerView);
        textViewDateTime = view.findViewById(R.id.text_view_date_time);

        progressBarLoader = view.findViewById(R.id.progressBar);
        relativeProgressLoading = view.findViewById(R.id.rl_progressLoading);

        playerControlRootView = view.findViewById(R.id.player_control_root_view);
        playerRootView = view.findViewById(R.id.player_root_view);

        playButton = view.findViewById(R.id.playIcon);
        stopButton = view.findViewById(R.id.pauseIcon);

        textViewStart = view.findViewById(R.id.text_view_start);
        textViewStop = view.findViewById(R.id.text_view_stop);

        buttonDeleteVideo = view.findViewById(R.id.deleteImage);
        buttonSaveVideo = view.findViewById(R.id.saveImage);

        seekBar = view.findViewById(R.id.playSeekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    seekBar.getProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBar.setOnTouchListener((view1, motionEvent) -> {
            // Disable the user from changing what part of the
            // seek bar is being selected.
            return true;
        });

        FragmentActivity activity = getActivity();
        // Portrait is forced while the view is built, so the first sizing uses the portrait
        // layout. onResume later sets the orientation back to unspecified, which allows rotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Computed once here; onVideoSizeChanged uses it for every portrait sizing.
        cameraImageWidth = calculateCameraWidth(activity);

        Bundle bundle = getArguments();
        // Requires fragment arguments: a missing bundle throws here. A missing videoData entry
        // only leaves the title and date empty and makes start open nothing.
        videoData = (VideoClipRowItemData) bundle.get("videoData");

        if (videoData != null) {
            mTextViewTitle.setText(videoData.getFileName());
            textViewDateTime.setText(sdf.format(new Date(videoData.getCreateTimestamp())));
        }

        paramsOfPlayerRootView = (RelativeLayout.LayoutParams) playerRootView.getLayoutParams();
        executorService = Executors.newSingleThreadExecutor();

        // Posted so the sizing runs after the root view is attached, using the current
        // orientation.
        playerRootView.post(() -> onVideoSizeChanged());

        // The click listeners hold the activity weakly and do nothing once it has been collected.
        WeakReference<FragmentActivity> frgActivityReference = new WeakReference<>(getActivity());
        mImageButtonBack.setOnClickListener(v -> {
            FragmentActivity activity1 = frgActivityReference.get();
            if (activity1 == null) {
                return;
            }
            activity1.onBackPressed();
        });

        playButton.setOnClickListener(v -> {
            FragmentActivity activity1 = frgActivityReference.get();
            if (activity1 == null) {
                return;
            }

            // Clearing isStop lets onResume keep the clip playing after it reopens it.
            isStop = false;

            start();
        });

        stopButton.setOnClickListener(v -> {
            FragmentActivity activity1 = frgActivityReference.get();
            if (activity1 == null) {
                return;
            }

            isStop = true;

            stop();
        });

        // Both buttons start hidden; their listeners below can fire only while a button is
        // visible.
        buttonDeleteVideo.setVisibility(View.GONE);
        buttonSaveVideo.setVisibility(View.GONE);

        WeakReference<PlayerFragment> weakThis = new WeakReference<>(this);
        buttonDeleteVideo.setOnClickListener(v -> {
            final FragmentActivity activity1 = frgActivityReference.get();
            if (activity1 == null) {
                return;
            }

            DialogManager.getInstance().showDialogDelete(activity1,
                    activity1.getString(R.string.delete_video_title), null, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlayerFragment fragment = weakThis.get();
                            if (fragment == null || !fragment.isAdded()) {
                                return;
                            }

                            // Button index 0 confirms the deletion; any other index only closes
                            // the dialog.
                            if (which == 0) {
                                fragment.deleteVideo(fragment.videoData.getFullPath());
                            } else {
                                DialogManager.getInstance().dismissDialog();
                            }
                        }
                    });
        });

        buttonSaveVideo.setOnClickListener(v -> {
            PlayerFragment fragment = weakThis.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            FragmentActivity activity1 = frgActivityReference.get();
            if (activity1 == null) {
                return;
            }

            // Only a missing path is handled, by showing an error. For a clip that has a path,
            // this button does nothing further.
            if (videoData.getFullPath() == null) {
                DialogManager.getInstance().showErrorDialog(
                        activity1, fragment.getString(R.string.download), fragment.getString(R.string.general_error));
            }
        });

        //Design configuration
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            // A non-default design replaces the header logo, colours and seek bar tint. The
            // default design only gets the built-in logo through setAppLogo.
            Drawable image = new StoredImageFetcher(getContext()).getImage("navigation_bar_logo",
                    new Size(181, 61));
            // If no stored image is found, the design controller supplies a fallback for the same
            // key.
            if (image == null) {
                image = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", image);
            }
            imageMenu.setBackground(image);

            designController.setScreenBackground(view);
            designController.setCustomHeaderBackgroundDrawable(
                    view.findViewById(R.id.relativeLayoutHeaderPlayerFragment)
            );
            designController.setGeneralTextColor(mTextViewTitle);

            ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarTitleFontColor != null) {
                mTextViewTitle.setTextColor(navigationBarTitleFontColor.getHexColor());
            }

            DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            // White is the value returned when no main button colour is configured, so it also
            // means "not set", and the seek bar then falls back to the app's icon colour.
            int mainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);
            if (mainButtonColor != Color.WHITE) {
                seekBar.getProgressDrawable().setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
            } else {
                seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(
                        getContext(), R.color.icons_color), PorterDuff.Mode.SRC_IN);

                seekBar.getThumb().setColorFilter(ContextCompat.getColor(
                        getContext(), R.color.icons_color), PorterDuff.Mode.SRC_IN);
            }
        } else {
            setAppLogo();
        }

        // The worker thread is started last so that operationHandler exists before onResume
        // schedules the first start.
        initWorkerThread();

        return view;
    }

    private DesignController designController;

    /**
     * Default logo: WRAP_CONTENT lets the header image keep its drawable's own size.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams paramsImageMenu = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        paramsImageMenu.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        paramsImageMenu.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(paramsImageMenu);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Starts the HandlerThread that runs SDK work in order and creates operationHandler on it. The
     * latch lets onCreateView wait for onLooperPrepared, but the wait is bounded at 10
     * milliseconds, after which it continues whether or not the handler has been assigned. An
     * interruption is only logged.
     */
    private void initWorkerThread() {
        final CountDownLatch latch = new CountDownLatch(1);

        operationThread = new HandlerThread("NVR operation") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();

                operationHandler = new Handler(getLooper());
                latch.countDown();
            }
        };
        operationThread.start();

        try {
            latch.await(10, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            LogDebug.i(TAG, ex.toString());
        }
    }

    /**
     * Returns the display width in pixels minus 30; for example, a 1080 pixel wide screen gives
     * 1050. With a null activity the metrics stay zero and the result is -30, which
     * onVideoSizeChanged treats as unknown and replaces with the display width.
     */
    public static float calculateCameraWidth(FragmentActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();

        if(activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        return dm.widthPixels - 30;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // Allows rotation again now that the portrait layout has been sized.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The host must be a MainScreen, or the cast throws. Its action bar is hidden and locked
        // while the player is shown, and onPause unlocks it.
        MainScreen mainScreen = (MainScreen) activity;
        mainScreen.actionBarHide();
        mainScreen.actionBarLock(true);
        mRelativeLayoutHeader.setVisibility(View.VISIBLE);

        // The start is delayed 250 ms and reopens the clip at lastPlayedPosition. Because onPause
        // always sets isStop, a return from the background reopens the clip and stops it 500 ms
        // later, keeping the position. On first display isStop is false, so the clip keeps
        // playing.
        mainHandler.postDelayed(() -> {
            start();
            if (isStop) {
                mainHandler.postDelayed(() -> {
                    stop();
                }, 500);
            }
        }, 250);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before the activity check, so a later onResume leaves the clip stopped even when the
        // activity is gone here.
        isStop = true;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarLock(false);
        }

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // stop returns early when nothing is playing or a transition is pending.
        stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Usually has no effect after onPause, since stop returns while the earlier stop is still
        // in process or once isStarted is false.
        stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending starts, seeks and UI refreshes so that none of them touch the destroyed
        // views.
        mainHandler.removeCallbacksAndMessages(null);
        if (operationThread != null) {
            // quitSafely delivers messages already due and drops delayed ones. This ends the
            // once-a-second update loop, because later posts to a quitting looper are refused.
            operationThread.quitSafely();
        }
    }

    /**
     * Shows a control as active at full opacity and highlights the label that matches its tag:
     * START highlights the start label and greys the stop label, and STOP does the reverse.
     * Callers always pair it with disable on the other button, and the two calls colour the labels
     * the same way. Under a custom design with a non-white main button colour, the icon is tinted
     * with that colour when the stored entry has one specific value; otherwise the design
     * controller colours it.
     */
    private void enable(ImageView imageView) {

        // Skipped once the fragment is detached, because getResources would then throw.
        if (!isAdded()) {
            return;
        }

        imageView.setAlpha(1F);

        if("START".equals(imageView.getTag())) {
            textViewStart.setTextColor(getResources().getColor(R.color.general_text));
            textViewStop.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        } else if("STOP".equals(imageView.getTag())) {
            textViewStop.setTextColor(getResources().getColor(R.color.general_text));
            textViewStart.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        }

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            //check for main button color if exist or not
            int mainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);

            if (mainButtonColor != Color.WHITE) {
                ComplexColor complexCol = RGColorMap.getInstance().getColor("mainButtonColor");

                if (complexCol != null && complexCol.getHexColor() == -14272954) {
                    imageView.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                } else {
                    designController.setImageColor(imageView);
                }
            }
        }
    }

    /**
     * Mirror of enable at half opacity. A START-tagged view greys the start label and highlights
     * the stop label, a STOP-tagged view does the reverse, and the design tinting is the same.
     */
    private void disable(ImageView imageView) {

        if (!isAdded()) {
            return;
        }

        imageView.setAlpha(0.5F);

        if("START".equals(imageView.getTag())) {
            textViewStop.setTextColor(getResources().getColor(R.color.general_text));
            textViewStart.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        } else if("STOP".equals(imageView.getTag())) {
            textViewStart.setTextColor(getResources().getColor(R.color.general_text));
            textViewStop.setTextColor(getResources().getColor(R.color.grey_97_97_97));
        }

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            //check for main button color if exist or not
            int mainButtonColor = DesignController.getColor("mainButtonColor", Color.WHITE);

            if (mainButtonColor != Color.WHITE) {
                ComplexColor complexCol = RGColorMap.getInstance().getColor("mainButtonColor");

                if (complexCol != null && complexCol.getHexColor() == -14272954) {
                    imageView.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
                } else {
                    designController.setImageColor(imageView);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Polling is suspended before the views change, so doUpdate does not read the player while
        // it is being stopped and reopened.
        ignoreUpdate = true;
        // Landscape hides every control and lets the surface fill the screen; portrait restores
        // the controls and the 4:3 sizing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            textViewDateTime.setVisibility(View.GONE);
            playerControlRootView.setVisibility(View.GONE);
            mRelativeLayoutHeader.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            onVideoSizeChanged(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            textViewDateTime.setVisibility(View.VISIBLE);
            playerControlRootView.setVisibility(View.VISIBLE);
            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            onVideoSizeChanged(false);
        }

        // The playing state and position are captured before stop clears isStarted. The reopened
        // clip then resumes where it was, and plays only if it was playing or starting.
        boolean needToStart = isStarted || isStartInProcess;
        float lastPosition = lastPlayedPosition;

        // Set again so that stop sees polling as already suspended and leaves it suspended;
        // startOnRotation clears it after reseeking.
        ignoreUpdate = true;
        stop();

        final boolean isStartedFinal = needToStart;
        // startOnRotation runs 250 ms later on the main thread. Its SDK work is queued on the same
        // worker thread behind the doStop that stop posted.
        mainHandler.postDelayed(() -> {
            startOnRotation(lastPosition, isStartedFinal);
        }, 250);
    }

    private void onVideoSizeChanged() {
        onVideoSizeChanged(false);
    }

    /**
     * In landscape, the surface and loading overlay fill the parent and the method returns. In
     * portrait, it fits a 1280x960 frame into a box cameraImageWidth wide and three quarters of
     * that high. It first scales to the box height and, if the rounded width still exceeds the
     * box, rescales to the width. For a 1080 pixel screen the box is 1050x787 and the scale is
     * 960/787≈1.22. The width is 1049.3, which rounds to 1049 and fits, so the surface becomes
     * 1049x787, centred.
     */
    private void onVideoSizeChanged(boolean isFullScreen) {
        final Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            playerSurfaceView.setLayoutParams(layoutParams);
            playerSurfaceView.invalidate();

            relativeProgressLoading.setLayoutParams(layoutParams);
            relativeProgressLoading.invalidate();

            return;
        }

        int screenWidth = (int) cameraImageWidth;
        int screenHeight = (int)(cameraImageWidth * 0.75f);

        // A non-positive width, such as -30 from calculateCameraWidth without an activity, falls
        // back to the display width.
        if(screenWidth <= 0) {
            screenWidth = resources.getDisplayMetrics().widthPixels;
        }

        if(screenHeight <= 0) {
            screenHeight = (int)(resources.getDisplayMetrics().widthPixels * 0.75f);
        }

        // Camera resolution
        int videoLength = 960;
        int videoWidth = 1280;
        float scale = (float)videoLength / (float)screenHeight;
        float newVideoWidth = videoWidth / scale;
        float newVideoHeight = videoLength / scale;

        // Width-fit branch: scale becomes 1280 / screenWidth, so the width equals the box and the
        // height follows the 4:3 ratio.
        if (Math.round(newVideoWidth) > screenWidth) {
            scale = (float)videoWidth / (float)screenWidth;
            newVideoHeight = videoLength / scale;
            newVideoWidth = videoWidth / scale;
        }

        // Reuses the surface's existing params so its other rules stay in place. The same object
        // is later given to the loading overlay, so the spinner covers exactly the video area.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)playerSurfaceView.getLayoutParams();
        layoutParams.width = Math.round(newVideoWidth);
        layoutParams.height = Math.round(newVideoHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        playerSurfaceView.setLayoutParams(layoutParams);
        playerSurfaceView.invalidate();
        playerRootView.invalidate();

        // Applies only to the windowed layout.
        if (!isFullScreen) {
            seekBar.post(() -> {
                RelativeLayout.LayoutParams seekBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The seek bar sits 20 pixels in from each side, with its top 32 dp (as converted
                // by UiUtils.dipToPixels) above the surface's bottom edge, so it overlays the
                // lower part of the video.
                seekBarLayoutParams.setMargins(20,
                        layoutParams.height - UiUtils.dipToPixels(32),
                        20, 0);

                seekBar.setLayoutParams(seekBarLayoutParams);
                seekBar.setVisibility(View.VISIBLE);
                seekBar.invalidate();
            });
            relativeProgressLoading.post(() -> {
                relativeProgressLoading.setLayoutParams(layoutParams);
                relativeProgressLoading.invalidate();
            });
        }
    }


    public VideoClipRowItemData getVideoData() {
        return videoData;
    }

    /**
     * Replaces the clip used by the next start. The title and date were set in onCreateView and
     * are not refreshed here.
     */
    public void setVideoData(VideoClipRowItemData videoData) {
        this.videoData = videoData;
    }

    /**
     * A value of 0, which equals View.VISIBLE, shows the overlay and starts its frame animation.
     * Any other value stops a running animation and removes the overlay. The progress bar
     * background must be an AnimationDrawable, or the cast throws.
     */
    private void getDisplayLoading(int visible) {

        if(visible == 0) {

            relativeProgressLoading.setVisibility(View.VISIBLE);
            ((AnimationDrawable) progressBarLoader.getBackground()).start();
        } else {

            AnimationDrawable animationDrawable = ((AnimationDrawable) progressBarLoader.getBackground());

            if(animationDrawable.isRunning()) {
                animationDrawable.stop();
            }

            relativeProgressLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Starts of the playback of a video clip.
     */
    private void start() {
        start(lastPlayedPosition);
    }

    /**
     * Starts of the playback of a video clip.
     */
    private void start(float position) {
        // Exit immediately if a video clip is started or its start is in progress.
        if(isStarted || isStartInProcess) {
            return;
        }

        // Set on the main thread before posting, so a second tap before the worker runs returns at
        // the guard above.
        isStartInProcess = true;

        getDisplayLoading(0);

        // All SDK work from here runs on the worker thread. The local isStarted shadows the field
        // until it is written back below.
        operationHandler.post(() -> {

            boolean isStarted = false;
            if (videoData != null ) {
                // A fresh port is taken for every open. The file is opened, its duration and frame
                // count are read, sound sharing is set and playback begins on the surface. Each
                // step reports success as a non-zero return, and a failed open or play leaves
                // isStarted false.
                FILE_PORT = IPlaySDK.PLAYGetFreePort();
                isStarted = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
                if (isStarted) {
                    IPlaySDK.PLAYStopSound();
                    // Get the video time.
                    fileTime = IPlaySDK.PLAYGetFileTime(FILE_PORT);
                    int ppres = IPlaySDK.PLAYPlaySoundShare(FILE_PORT);
                    Log.d(TAG, "Player : ppres = " + ppres);

                    // Get the frames number.
                    fileFramesCount = IPlaySDK.PLAYGetFileTotalFrames(FILE_PORT);
                    isStarted = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                    // A non-zero resume point is applied 300 ms later on the main thread. Polling
                    // stays suspended until then, so doUpdate cannot overwrite lastPlayedPosition
                    // with a position near the start.
                    if (position != 0f) {

                        ignoreUpdate = true;
                        mainHandler.postDelayed(() -> {
                            IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);
                            ignoreUpdate = false;
                        }, 300);
                    } else {
                        lastPlayedPosition = 0f;
                        ignoreUpdate = false;
                    }
                    Log.d(TAG, "Player : started ? " + (isStarted ? "YES" : "NO") + ", time = " + fileTime + ", frames = " + fileFramesCount);
                }
            }

            // The flags are published only after the SDK calls finish, which releases the start
            // guard.
            this.isStarted = isStarted;
            isStartInProcess = false;

            // The buttons follow the outcome, so a failed start leaves play enabled; update then
            // begins the polling loop.
            mainHandler.post(() -> {
                playButton.setEnabled(!this.isStarted);
                stopButton.setEnabled(!playButton.isEnabled());

                if (playButton.isEnabled()) {
                    enable(playButton);
                    disable(stopButton);
                } else {
                    enable(stopButton);
                    disable(playButton);
                }

                getDisplayLoading(View.INVISIBLE);
                update();
            });
        });
    }

    /**
     * Reopens the clip after rotation at the captured position. Unlike start, it has no busy guard
     * and does not stop sound first. If the clip was playing, it keeps playing from that position.
     * If not, the clip is opened, sought and then stopped and closed again on the worker thread.
     * Inside the lambdas isStarted means the parameter, the state before rotation; the field is
     * this.isStarted.
     */
    private void startOnRotation(float position, boolean isStarted) {
        isStartInProcess = true;

        getDisplayLoading(0);

        operationHandler.post(() -> {
            boolean isPlayed = false;
            if (videoData != null ) {
                FILE_PORT = IPlaySDK.PLAYGetFreePort();
                isPlayed = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
                if (isPlayed) {
                    // Get the video time.
                    fileTime = IPlaySDK.PLAYGetFileTime(FILE_PORT);
                    IPlaySDK.PLAYPlaySoundShare(FILE_PORT);
                    // Get the frames number.
                    fileFramesCount = IPlaySDK.PLAYGetFileTotalFrames(FILE_PORT);
                    isPlayed = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                    // With a saved position, the seek happens 100 ms later on the main thread. The
                    // decision to stop again and the release of ignoreUpdate come another 100 ms
                    // later on the worker.
                    if (position != 0f) {
                        mainHandler.postDelayed(() -> {
                            IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);

                            operationHandler.postDelayed(() -> {
                                if (!isStarted) {
                                    IPlaySDK.PLAYStop(FILE_PORT);
                                    IPlaySDK.PLAYStopSound();
                                    IPlaySDK.PLAYCloseFile(FILE_PORT);
                                    this.isStarted = false;
                                    isStartInProcess = false;
                                }
                                ignoreUpdate = false;
                            }, 100);
                        }, 100);
                    } else {
                        // At position 0, a stopped clip is still opened and sought to 0 before
                        // being closed, after 200 ms and then 100 ms. A playing clip simply
                        // restarts from the beginning, and polling resumes at once.
                        if (!isStarted) {
                            mainHandler.postDelayed(() -> {
                                IPlaySDK.PLAYSetPlayPos(FILE_PORT, position);

                                operationHandler.postDelayed(() -> {
                                    if (!isStarted) {
                                        IPlaySDK.PLAYStop(FILE_PORT);
                                        IPlaySDK.PLAYStopSound();
                                        IPlaySDK.PLAYCloseFile(FILE_PORT);
                                        this.isStarted = false;
                                        isStartInProcess = false;
                                    }
                                    ignoreUpdate = false;
                                }, 100);
                            }, 200);
                        } else {
                            lastPlayedPosition = 0f;
                            ignoreUpdate = false;
                        }
                    }
                    Log.d(TAG, "Player : started ? " + (isPlayed ? "YES" : "NO") + ", time = " + fileTime + ", frames = " + fileFramesCount);
                }
            }

            // This runs before the delayed close above, so for a clip that was stopped the field
            // is true until that close runs. The buttons show the playing state until a later
            // doUpdate pass sees the field cleared.
            this.isStarted = isPlayed;
            isStartInProcess = false;

            mainHandler.post(() -> {
                playButton.setEnabled(!this.isStarted);
                stopButton.setEnabled(!playButton.isEnabled());

                if (playButton.isEnabled()) {
                    enable(playButton);
                    disable(stopButton);
                } else {
                    enable(stopButton);
                    disable(playButton);
                }

                getDisplayLoading(View.INVISIBLE);
                update();
            });
        });
    }

    /**
     * Stops playing the video clip.
     */
    private void stop() {
        // Exit immediately if a video clip is not playing.
        if(!isStarted || isStartInProcess) {
            return;
        }

        // The previous ignoreUpdate value is remembered, so a caller that had already suspended
        // polling, such as onConfigurationChanged, keeps it suspended after the stop. Otherwise
        // polling resumes once doStop is done.
        boolean needToIgnoreMessages = ignoreUpdate;
        ignoreUpdate = true;
        // Marks the stop as busy, so start, stop and pause return early until doStop clears the
        // flag.
        isStartInProcess = true;

        operationHandler.post(() -> {
            doStop();
            if (!needToIgnoreMessages) {
                ignoreUpdate = false;
            }
        });
    }

    /**
     * Runs on the worker thread, called from stop and from doUpdate at the end of the file. The
     * SDK stops playback and sound before the file is closed; then both flags are cleared and the
     * buttons refreshed on the main thread. With nothing playing, it only releases the busy flag
     * that stop set.
     */
    private void doStop() {
        if (!isStarted) {
            isStartInProcess = false;
            return;
        }

        IPlaySDK.PLAYStop(FILE_PORT);
        IPlaySDK.PLAYStopSound();
        IPlaySDK.PLAYCloseFile(FILE_PORT);
        isStarted = false;
        isStartInProcess = false;

        Log.d(TAG, "Player : play stoped");

        mainHandler.post(() -> {
            playButton.setEnabled(!isStarted);
            stopButton.setEnabled(!playButton.isEnabled());

            if (playButton.isEnabled()) {
                enable(playButton);
                disable(stopButton);
            } else {
                enable(stopButton);
                disable(playButton);
            }
        });
    }

    /**
     * Same teardown as doStop but without the isStarted check. It also rewinds the saved position
     * to 0 and re-enables polling from the main thread after the buttons are refreshed.
     */
    private void shoutdown() {
        IPlaySDK.PLAYStop(FILE_PORT);
        IPlaySDK.PLAYStopSound();
        IPlaySDK.PLAYCloseFile(FILE_PORT);
        isStarted = false;
        isStartInProcess = false;
        lastPlayedPosition = 0f;

        Log.d(TAG, "Player : play stoped");

        mainHandler.post(() -> {
            playButton.setEnabled(!isStarted);
            stopButton.setEnabled(!playButton.isEnabled());

            if (playButton.isEnabled()) {
                enable(playButton);
                disable(stopButton);
            } else {
                enable(stopButton);
                disable(playButton);
            }

            ignoreUpdate = false;
        });
    }

    /**
     * Duration and frame count, read on each open; they appear only in log output.
     */
    private int fileTime = 0;
    private int fileFramesCount = 0;

    /**
     * Schedules one doUpdate on the worker thread a second from now. Because doUpdate calls back
     * here each time, a single call keeps polling until the worker looper quits.
     */
    private void update() {
        operationHandler.postDelayed(() -> {
            doUpdate();
        }, 1000);
    }

    /**
     * While true, doUpdate still refreshes the UI but does not read the play position. It is set
     * around seeks, stops and rotation restarts.
     */
    private boolean ignoreUpdate = false;

    /**
     * A changed position is stored. An unchanged position at or past 1 is treated as the end of
     * the file: the saved position is rewound, the clip is stopped and closed, and isStop is set.
     * For example, polls of 0.98, 1.0 and 1.0 store 0.98, then 1.0, and stop on the third poll.
     * The UI part then runs on the main thread on every pass.
     */
    private void doUpdate() {
        if (!ignoreUpdate && isStarted && !isStartInProcess) {
            float playedPosition = IPlaySDK.PLAYGetPlayPos(FILE_PORT);
            if (lastPlayedPosition != playedPosition) {
                lastPlayedPosition = playedPosition;
                Log.d(TAG, "Player : played = " + playedPosition);
            } else if (playedPosition >= 1f) {
                lastPlayedPosition = 0f;
                Log.d(TAG, "Player : play reach end of file");
                // Already on the worker thread, so the teardown is called directly instead of
                // through stop.
                doStop();
                isStop = true;

                mainHandler.post(() -> {
                    updateSeekBar(0f);
                });
            }
        }

        // After an end of file lastPlayedPosition is 0, so this refresh also leaves the bar at the
        // start.
        mainHandler.post(() -> {
            updateSeekBar(lastPlayedPosition);

            // Play stays disabled while any transition is in process, not only while the clip is
            // playing.
            playButton.setEnabled(!isStarted && !isStartInProcess);
            stopButton.setEnabled(!playButton.isEnabled());

            if (playButton.isEnabled()) {
                enable(playButton);
                disable(stopButton);
            } else {
                enable(stopButton);
                disable(playButton);
            }
            // Scheduled from the main thread after the refresh, so each loop has one poll in
            // flight at a time.
            update();
        });
    }

    /**
     * A negative value keeps the previous progress. Otherwise the position is multiplied by 100
     * and truncated, so 0.427 gives 42. The bar itself is set through another main-thread post,
     * even when this is already called on the main thread.
     */
    private void updateSeekBar(float currentProgress) {
        if(currentProgress >= 0) {
            mPlayProgress = (int) (currentProgress * 100);
        }

        mainHandler.post(() -> {
            seekBar.setProgress(mPlayProgress);
        });
    }

    /**
     * -1 means that no position has been saved by a pause.
     */
    private float positionBeforePause = -1f;

    /**
     * Pause mode records the current position and stops playback without closing the file. Resume
     * mode opens the file again on a new free port and plays it. After 100 ms it seeks, on the
     * main thread, to the saved position and then sets the saved value to 0. The SDK runs on the
     * calling thread, behind the same busy guard as stop.
     */
    private void pause(boolean pauseMode) {

        if (!isStarted || isStartInProcess) {
            return;
        }

        if(pauseMode) {
            positionBeforePause = IPlaySDK.PLAYGetPlayPos(FILE_PORT);
            IPlaySDK.PLAYStop(FILE_PORT);
        } else if(positionBeforePause != -1f) {
            FILE_PORT = IPlaySDK.PLAYGetFreePort();
            boolean isOpened = IPlaySDK.PLAYOpenFile(FILE_PORT, videoData.getFullPath()) != 0;
            if (isOpened) {
                boolean isPlayed = IPlaySDK.PLAYPlay(FILE_PORT, playerSurfaceView) != 0;
                if (isPlayed) {
                    mainHandler.postDelayed(() -> {
                        IPlaySDK.PLAYSetPlayPos(FILE_PORT, positionBeforePause);
                        positionBeforePause = 0f;
                        ignoreUpdate = false;
                    }, 100);
                } else {
                    ignoreUpdate = false;
                }
                Log.d(TAG, "Player : started ? " + (isPlayed ? "YES" : "NO") + ", time = " + fileTime + ", frames = " + fileFramesCount);
            } else {
                ignoreUpdate = false;
            }
        }
    }

    /**
     * Stops the clip, deletes its file and returns to the clips list, which lists the files again.
     */
    private void deleteVideo(String filePath) {
        // stop queues the teardown on the worker thread and returns at once; the deletion below
        // runs on the main thread without waiting for it.
        stop();
        if (filePath != null) {
            // The boolean result of delete is not checked, so the fragment navigates back either
            // way.
            new java.io.File(filePath).delete();
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
