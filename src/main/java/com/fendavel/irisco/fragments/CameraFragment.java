/*
 * Shows camera media in one of three modes, chosen by CameraScreenType: a live camera screen, an
 * event-log screen for a recorded event, and an alarm screen. Live video runs through one of three
 * players: RiscoCamView, RiscoOnvifCameraPlayer, or an NvrCamera channel that is reached through
 * the RiscoDahuaP2PNvr singleton. For events, VideoEventManager callbacks usually arrive off the
 * main thread and are posted back to it. They fill a horizontal strip of CameraView items, shown
 * by CameraAdapter; selecting an item shows its image or plays its clip in the main view. The live
 * button's title acts as a small state machine (live view, then record, then stop), and snapshots
 * and saves go through PIN and storage-permission checks. Static flags (isPause, mShouldStartLive,
 * shouldshowRecord, isCallPermission) carry state across instances. Layout params captured in
 * onCreateView are restored whenever the screen returns from fullscreen landscape to portrait.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.CameraAdapter;
import com.fendavel.irisco.adapters.CameraView;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.model.VideoEvent;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.MSDHandle;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.managers.AlarmManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.GeneralMethods;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.PictureUtils;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.utils.UiUtils;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.CameraImageThumbnails;
import com.fendavel.irisco.views.CameraImageView;
import com.fendavel.irisco.views.MediaPlayer.RiscoOnvifCameraPlayer;
import com.fendavel.irisco.views.RiscoCamView;
import com.fendavel.irisco.views.RiscoCamViewBase;
import com.fendavel.irisco.views.RiscoCamViewListener;
import com.fendavel.irisco.views.SurfingAlarmLayout;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * One instance receives video-event, player, dialog, thumbnail-click and alarm-overlay callbacks,
 * so every callback reads and writes the same fields below; callbacks that may arrive off the main
 * thread hop to it before touching views.
 */
public class CameraFragment extends Fragment implements VideoEventManager.VideoEventListener, RiscoCamViewListener,
		RiscoAlertDialog.OnButtonPressedListener, CameraAdapter.CameraItemClick, SurfingAlarmLayout.SurfingAlarmLayoutListener {

	/**
	 * Period of the free-space check while recording: 10000 ms, so mRunnableHasFreeSpace re-posts
	 * itself every 10 seconds until recording stops or space runs out.
	 */
	private final static int kHasFreeSpaceCheckInterval = 10000; // milliseconds

	/**
	 * Only created by showThumbnails, so it stays null on the plain camera screen; callbacks that
	 * touch thumbnails return early while it is null, and onDestroyView releases it.
	 */
	CameraAdapter cameraAdapter;

	/**
	 * The strip item most recently clicked, set at the top of onThumbnailClick; its video file
	 * name decides whether toggling, pausing and saving act on a clip.
	 */
	CameraView mCameraView;

	/**
	 * The ordinal is written in onSaveInstanceState and mapped back in onCreateView as 0, 1,
	 * anything else. Reordering these constants would restore a different screen after recreation.
	 */
	public enum CameraScreenType {
		CAMERA_TYPE, EVENT_LOG_TYPE, ALARM_TYPE
	};

	/**
	 * Passed on to riscoCamView. With CAMERAS_LIST_TYPE, a camera that is not NVR-only bypasses
	 * the NVR path in startLiveVideoFromNvrChannel.
	 */
	public enum CameraScreenInitType {
		CAMERAS_LIST_TYPE, NVR_GALLERY_TYPE
	};

	/**
	 * The framework recreates fragments through this public no-argument constructor. Only values
	 * stored by onSaveInstanceState come back after that; the log record, the NVR device and the
	 * init type set by the other constructors do not.
	 */
	public CameraFragment() {
	}

	/**
	 * Camera screen for one camera id; the id is looked up both as an IP camera and as a zone by
	 * setupHeader.
	 */
	public CameraFragment(CameraScreenType screenType, int cameraId) {
		this.screenType = screenType;
		this.cameraId = cameraId;
	}

	/**
	 * The NVR given here is used as is by startLiveVideoFromNvrChannel instead of being searched
	 * for in the site's NVR list.
	 */
	public CameraFragment(CameraScreenType screenType, int cameraId, NVR nvr) {
		this.screenType = screenType;
		this.cameraId = cameraId;
		mNvrDevice = nvr;
	}

	/**
	 * tcpLogRecord must be non-null, because its log time is parsed here to give the date shown in
	 * the event header and to enable the report-to-MS button.
	 */
	public CameraFragment(CameraScreenType screenType, VideoEvent event, ControlPanelEvent tcpLogRecord) {
		this.screenType = screenType;
		this.videoEvent = event;
		this.eventTime = ICAPI.parseDate(tcpLogRecord.getLogTime(), null);
		this.tcpLogRecord = tcpLogRecord;
	}

	/**
	 * initScreenType must be set before onCreateView, which hands it to riscoCamView.
	 */
	public CameraFragment(CameraScreenType screenType, CameraScreenInitType screenInitType, int cameraId) {
		this.screenType = screenType;
		this.cameraId = cameraId;
		initScreenType = screenInitType;
	}

	/**
	 * viuid identifies the alarm's video event; onCreateView passes it to getVideoEventForAlarm.
	 */
	public CameraFragment(CameraScreenType screenType, String viuid) {
		this.screenType = screenType;
		this.viuid = viuid;
	}

	/**
	 * Bundle keys used by onSaveInstanceState and onCreateView. kCameraid is public, so other code
	 * may read the same key.
	 */
	private static final String TAG = "CameraFragment";
	private static final String kScreenType = "screentype";
	public static final String kCameraid = "cameraid";
	private static final String kViuid = "viuid";
	private static final String kEventTime = "eventtime";
	private static final String kVideoEvent = "videoevent";

	private View view;
	private RecyclerView mRecyclerViewCameraFragment;
	private CameraImageView cameraImageView;
	private Handler mHandlerMain;

	private RelativeLayout mRelativeLayoutHeader;
	private TextView mTextViewTitle;
	private ImageButton mImageButtonBack;

	private DesignController designController;

	private RelativeLayout mRelativeLayoutPtzArrows;
	private ImageView mImageViewPtzInfoAnim;
	private Button mButtonPtzPreset1;
	private Button mButtonPtzPreset2;
	private Button mButtonPtzPreset3;
	private Button mButtonPtzPresetSet;
	private Button mButtonPtzPresetCompass;
	private Button mButtonPtzInfo;
	private Button mButtonPtzRotateCamera;
	private Button mButtonFlipCamera;
	private ImageView imageMenu;

	private NvrCamera mNvrCamera;

	/**
	 * The host activity, cast in onAttach. It is told which screen type has media focus: the own
	 * type while a stream or clip plays, ALARM_TYPE once it stops.
	 */
	private OnAlarmFragmentInteractionListener alarmInteractionListener;

	/**
	 * Defaults to the camera-list behaviour, so fragments built without this value take the
	 * direct, non-NVR path for cameras that are not NVR-only.
	 */
	private CameraScreenInitType initScreenType = CameraScreenInitType.CAMERAS_LIST_TYPE;

	private ImageView mImageViewWifiStrength;
	/**
	 * Created in code rather than inflated, and replaced by playFileVideoStop(boolean); other
	 * views keep no reference to the old instance, only this field.
	 */
	private RiscoOnvifCameraPlayer riscoOnvifCameraPlayer;
	private FrameLayout rootViewOfOnvifCameraPlayer;

	/**
	 * The event whose images and clips fill the strip; numberOfImagesInEvent on it gives the
	 * offset at which clip thumbnails start.
	 */
	private VideoEvent videoEvent;
	private Date eventTime;
	private ControlPanelEvent tcpLogRecord;
	private LinearLayout mLinearLayoutLoadingView;
	private TextView mTextViewLoading;

	private FrameLayout frameLayoutCameraView;
	private CameraScreenType screenType;
	/**
	 * Shared by every instance through setAtomicPause. Both onCreateView and onResume set it to
	 * true; onPause resets the live button icon only while it is true.
	 */
	static AtomicBoolean isPause = new AtomicBoolean(true);
	/**
	 * True from showLiveVideo until onStartStreamingSession, or until a failure path clears it.
	 * While true, snapshot and thumbnail callbacks leave the loading overlay on screen.
	 */
	private boolean isLoadingVideo;

	/**
	 * These six params are captured in onCreateView at their portrait sizes. setPortraitView puts
	 * them back after setLandscapeView replaced the views' params with MATCH_PARENT ones.
	 */
	private FrameLayout.LayoutParams paramsOfCameraImageView;
	private FrameLayout.LayoutParams paramsOfNewRiscoCamView;
	private FrameLayout.LayoutParams paramsOfRiscoCamView;
	private LinearLayout.LayoutParams paramsOfFrameLayoutCameraView;
	private ViewGroup.MarginLayoutParams paramsOfImageButtonTalkAlarm;
	private FrameLayout.LayoutParams paramsOfLinearLayoutRecordingIndicator;

	/**
	 * -1 means no camera chosen yet: takeImageWasPressed then does nothing. The first thumbnail at
	 * position 0, or didFindCameraInfo on the camera screen, adopts a real id.
	 */
	private int cameraId = -1;

	private LinearLayout linearLayoutImageButtons;
	private RelativeLayout relativeLayoutCameraTitle;
	private RelativeLayout relativeLayoutCameraTitle2;
	private int mStatusBarHeight;
	private int mScrollPositionThumbnails;

	private View mRelativelayoutTalk;
	private Button mImageButtonTalk;
	private ImageView mImageViewTalk;

	/**
	 * Width in pixels of the main media box, set by
	 * calculateResolutionForCameraImageViewAndThumbnails; box heights are derived from it as width
	 * * 3 / 4.
	 */
	private float cameraImageWidth;
	private float thumbnailWidth;
	/**
	 * Last positive position returned by pauseFilePlay. A value above zero makes the toggle resume
	 * instead of restart; stopRiscoCamVideo resets it to 0.
	 */
	private float filePlayPosition;
	private boolean isFilePlaying;

	private SurfaceView mSurfaceViewRiscoCamView;
	/**
	 * Whichever player is live: riscoCamView for file play, NVR and camera types 21/22, or
	 * riscoOnvifCameraPlayer otherwise. record() drives recording through it when there is no NVR
	 * camera.
	 */
	private RiscoCamViewBase riscoCamViewBase;
	private RiscoCamView riscoCamView;

	/**
	 * Refreshed from RGSystem when a camera is chosen or resumed; stopRiscoCamVideo compares it
	 * with 21 and 22 to decide whether riscoCamView must be torn down.
	 */
	private int mCameraType;
	private String viuid;

	/**
	 * Set by takeImage and cleared by the snapshot callbacks; onResume logs it.
	 */
	private AtomicBoolean isTakingImage = new AtomicBoolean(false);
	/**
	 * Static so the value survives to onResume: onCreateView sets it for an IP camera on the
	 * camera screen, onResume consumes it once to start live video, and onPause clears it.
	 */
	private static boolean mShouldStartLive;
	/**
	 * Set when record() has to ask for storage permission. The next onResume resets the button to
	 * Record, and onPause skips its own icon reset while it is set.
	 */
	private static boolean shouldshowRecord;
	/**
	 * Kept current by systemStatusBroadcastReciver; setPortraitView shows the action bar on the
	 * event screen only while this is false.
	 */
	private boolean isAlarmActivated = false;
	/**
	 * True only between the add in onCreate and the remove in onDestroyView, so the alarm-overlay
	 * listener is never removed twice or removed without having been added.
	 */
	private boolean isSurfingAlarmListenerAdded;
	/**
	 * Display density from onCreateView, used to turn dp margins into pixels; it must be set
	 * before calculateResolutionForCameraImageViewAndThumbnails, which divides by its integer
	 * part.
	 */
	private float mScreenDensity;
	private Bitmap bitmapCamera;

	private DialogPinCode mDialogPinCode;

	/**
	 * Boolean arguments are boxed so that each call here can pass null for the buttons it leaves
	 * unchanged, e.g. (null, true, null) only re-enables taking images.
	 */
	public interface CameraViewListener {
		void buttonsStatusHasChanged(Boolean liveButtonEnabled, Boolean takeImageEnabled, Boolean saveEnabled);

		void hasIpCameraInEvent(boolean ipCameraInEvent);
	}

	private CameraViewListener listener;

	/**
	 * Backing list of CameraAdapter; an item's list position is its thumbnail position, with event
	 * images first and clips after them.
	 */
	ArrayList<CameraView> mCameraViews;
	/**
	 * Views of the selected thumbnail, cached by onThumbnailClick so that play, pause and stop can
	 * swap its play/pause icon without searching the recycler again.
	 */
	private FrameLayout mThumbnailSelected;
	private RelativeLayout mRelativeLayoutThumbnailMissingImageSelected;
	private ImageView mImageViewThumbnailSelected;
	private CameraImageThumbnails camerasImageThumbnailSelected;
	private RelativeLayout mRelativeLayoutMissingVideoFragment;
	private RelativeLayout mRelativeLayoutMissingCameraFragment;
	private TextView textViewThumbnailNumbers;

	private Button liveButton;
	private Button saveButton;
	private Button takeImageButton;

	/**
	 * Kept so that onStop can dismiss a confirmation that is still open.
	 */
	private RiscoAlertDialog reportToMSDDialog;
	/**
	 * Null on the camera screen until takeImage needs it; onStop and release() release it and set
	 * it to null.
	 */
	private VideoEventManager videoManager;
	private String mScreenName = "Camera";
	/**
	 * Last fully visible thumbnail, recorded before turning to landscape and scrolled back to
	 * after portrait returns.
	 */
	private int mIntegerCameraSelectedPos = 0;

	/**
	 * Set to 1280 x 960 by initVideoSize and zeroed when a stream ends or fails. A non-zero size
	 * makes orientation changes replay onVideoSizeChanged.
	 */
	private int mWidthVideo;
	private int mHeightVideo;

	/**
	 * Lets other code change the shared pause flag that onPause reads before resetting the live
	 * button.
	 */
	public static void setAtomicPause(boolean value) {

		isPause.set(value);
	}

	/**
	 * Runs only while recording. When free space runs out it stops the recording, shows an error
	 * and restores the Record button; otherwise it schedules itself again. record(false) and
	 * onStop remove it.
	 */
	private Runnable mRunnableHasFreeSpace = new Runnable() {
		@Override
		public void run() {
			if (!VideoEventManager.hasFreeSpace()) {
				record(false);
				String title = getString(R.string.recording_stopped);
				DialogManager.getInstance().showErrorDialog(getActivity(), title,
						getString(R.string.not_enought_free_space));
				riscoCamViewBase.stopRecord();
				changeIcon(R.drawable.camera_record_button, R.string.record);
				liveButton.setEnabled(true);
			} else {
				// Re-posting from inside run() is what makes the check periodic; removeCallbacks
				// on this same instance stops the chain.
				mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
			}
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so the alarm flag only tracks status
	 * broadcasts while the fragment is resumed.
	 */
	private BroadcastReceiver systemStatusBroadcastReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			isAlarmActivated = RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			alarmInteractionListener = (OnAlarmFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new instance starts with no snapshot in progress.
		isTakingImage.set(false);
		// Media directory that deleteAllTemperoraryFiles removes.
		dirMedia = VideoEventManager.getAppMediaDirectory(getString(R.string.name_of_app));
		// Alarm screens do not listen for the alarm overlay. onDestroyView unregisters only when
		// the listener was added here.
		if(screenType != CameraScreenType.ALARM_TYPE) {
			SurfingAlarmLayout.addSurfingAlarmLayoutListener(this);
			isSurfingAlarmListenerAdded = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_camera, container, false);
		designController = DesignController.getInstance(getActivity());
		// Pins the requested orientation to the current one while the screen is built; onResume
		// releases it to UNSPECIFIED.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
			isAlarmActivated = true;
		}

		// Main-looper handler, so every runnable posted through it touches views on the UI thread
		// even when posted from a player or SDK thread.
		mHandlerMain = new Handler(Looper.getMainLooper());
		isPause.set(true);

		mCameraViews = new ArrayList<CameraView>();

		mRelativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeaderCameraFragment);
		mImageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackCameraFragment);
		mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleCameraFragment);
		mRecyclerViewCameraFragment = (RecyclerView) view.findViewById(R.id.recyclerViewCameraFragment);

		frameLayoutCameraView = (FrameLayout) view.findViewById(R.id.frameLayoutCameraView);
		mLinearLayoutLoadingView = (LinearLayout) frameLayoutCameraView.
				findViewById(R.id.linearLayoutProgressBar);
		mTextViewLoading = (TextView) frameLayoutCameraView.
				findViewById(R.id.textViewTakingImage);
		cameraImageView = (CameraImageView) view.findViewById(R.id.CameraImageView);

		mRelativeLayoutMissingCameraFragment = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutMissingCameraFragment);
		mRelativeLayoutMissingVideoFragment = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutMissingVideoFragment);

		mRelativeLayoutPtzArrows = (RelativeLayout) view.findViewById(R.id.relativeLayoutPtzArrowsCameraFragment);
		mImageViewPtzInfoAnim = (ImageView) view.findViewById(R.id.imageViewPtzInfoAnimCameraFragment);
		mButtonPtzPreset1 = (Button) view.findViewById(R.id.buttonPreset1CameraFragment);
		mButtonPtzPreset2 = (Button) view.findViewById(R.id.buttonPreset2CameraFragment);
		mButtonPtzPreset3 = (Button) view.findViewById(R.id.buttonPreset3CameraFragment);
		mButtonPtzPresetSet = (Button) view.findViewById(R.id.buttonPresetSetCameraFragment);
		mButtonPtzPresetCompass = (Button) view.findViewById(R.id.buttonPtzCompassCameraFragment);
		mButtonPtzRotateCamera = (Button) view.findViewById(R.id.buttonPtzRotateCameraCameraFragment);
		mButtonFlipCamera = (Button) view.findViewById(R.id.buttonFlipCameraCameraFragment);
		imageMenu = view.findViewById(R.id.image_menu);
		saveButton = view.findViewById(R.id.saveImageButton);
		mButtonPtzInfo = (Button) view.findViewById(R.id.buttonPtzInfoCameraCameraFragment);

		mImageViewWifiStrength = (ImageView) view.findViewById(R.id.imageViewWifiStrengthCameraFragment);
		rootViewOfOnvifCameraPlayer = (FrameLayout) view.findViewById(R.id.rootViewOfOnvifCameraPlayer);
		// The ONVIF player starts hidden; showLiveVideo makes it visible only for camera types
		// other than 21 and 22.
		riscoOnvifCameraPlayer = new RiscoOnvifCameraPlayer(view.getContext());
		riscoOnvifCameraPlayer.setVisibility(View.GONE);
		rootViewOfOnvifCameraPlayer.addView(riscoOnvifCameraPlayer);
		riscoCamView = (RiscoCamView) view.findViewById(R.id.RiscoCamView);
		// Must run after the constructor fields are set and before any live start, because
		// riscoCamView uses the init type during initialisation.
		riscoCamView.setInitScreenType(initScreenType);
		mSurfaceViewRiscoCamView = (SurfaceView) riscoCamView.findViewById(R.id.view_PlayWindow);
		textViewThumbnailNumbers = (TextView) view.findViewById(R.id.textViewThumbnailNumbers);

		relativeLayoutCameraTitle = (RelativeLayout) view.findViewById(R.id.relativeLayoutCameraTitle);
		relativeLayoutCameraTitle2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutCameraTitle2);
		linearLayoutImageButtons = (LinearLayout) view.findViewById(R.id.linearLayoutImageButtons);
		TextView eventAndTimeText = (TextView) view.findViewById(R.id.textViewEventAndTime);

		mRelativelayoutTalk = view.findViewById(R.id.relativeLayoutTalkCameraFragment);
		mImageButtonTalk = (Button) view.findViewById(R.id.imageButtonTalkButtonCameraFragment);
		mImageViewTalk = (ImageView) view.findViewById(R.id.imageViewTalkRedCircleCameraFragment);
		mImageButtonTalkAlarm = (ImageButton) view.findViewById(R.id.imageButtonTalkAlarmCameraFragment);
		mLinearLayoutRecordingIndicator = (LinearLayout) view.findViewById(R.id.linearLayoutRecordingIndicatorCameraFragment);
		mTextViewRecordingIndicator = (TextView) view.findViewById(R.id.textViewRecordingIndicatorCameraFragment);
		mImageViewRecordingIndicator = (ImageView) view.findViewById(R.id.imageViewRecordingIndicatorCameraFragment);

		Typeface typeface = ConstantsRisco.getTypefaceRobotoBold(getActivity().getAssets());
		mButtonPtzPreset1.setTypeface(typeface);
		mButtonPtzPreset2.setTypeface(typeface);
		mButtonPtzPreset3.setTypeface(typeface);
		mButtonPtzPresetSet.setTypeface(typeface);

		// Horizontal thumbnail strip; a fixed size is declared so that item changes do not
		// re-measure the recycler itself.
		mRecyclerViewCameraFragment.setLayoutManager(new LinearLayoutManager(getActivity(),
				LinearLayoutManager.HORIZONTAL, false));
		mRecyclerViewCameraFragment.setHasFixedSize(true);

		// Read before the resolution calculation below, which divides by its integer part on the
		// alarm screen.
		mScreenDensity = getActivity().getResources().getDisplayMetrics().density;

		// A saved bundle overrides constructor values. The ordinal is mapped back so that 0 gives
		// CAMERA_TYPE, 1 gives EVENT_LOG_TYPE and anything else, including a missing key, gives
		// ALARM_TYPE.
		if (savedInstanceState != null) {
			final int screenTypeInt = savedInstanceState.getInt(kScreenType);
			if (screenTypeInt == 0) {
				screenType = CameraScreenType.CAMERA_TYPE;
			} else if (screenTypeInt == 1) {
				screenType = CameraScreenType.EVENT_LOG_TYPE;
			} else {
				screenType = CameraScreenType.ALARM_TYPE;
			}
			cameraId = savedInstanceState.getInt(kCameraid);
			viuid = savedInstanceState.getString(kViuid);
			// The saved event time is a formatted string; parseDate turns it back into a Date.
			eventTime = ICAPI.parseDate(savedInstanceState.getString(kEventTime), null);
			videoEvent = savedInstanceState.getParcelable(kVideoEvent);
		}

		// Must run before the sizing block below, which reads cameraImageWidth.
		calculateResolutionForCameraImageViewAndThumbnails(getResources().getConfiguration().orientation);

		// The event screen needs both a time and an event; without either it falls through to
		// shared setup with no thumbnails and no fetch.
		if (screenType == CameraScreenType.EVENT_LOG_TYPE && eventTime != null && videoEvent != null) {
			// Pushes the content below the action bar by its theme height; setLandscapeView
			// removes this padding and setPortraitView restores it.
			int metrics = getActionBarSize();
			view.setPadding(0, metrics, 0, 0);

			// Month abbreviation, day, year, two tabs, then 24-hour hours and minutes, in the
			// device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy\t\tHH:mm", Locale.getDefault());
			String eventTimeString = sdf.format(eventTime);
			eventAndTimeText.setText(eventTimeString);

			// The strip items must exist before the fetch starts, because setImageOnThumbnail
			// writes into existing positions by index.
			showThumbnails();

			setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_image));
			// Images arrive through didReceiveNewImages and clips through didReceiveNewVideos on
			// this fragment.
			videoManager = new VideoEventManager(getActivity(), this, CameraScreenType.EVENT_LOG_TYPE);
			videoManager.getImagesForEvent(videoEvent);

			// Saving is offered on the event screen from the start, whatever is selected.
			saveButton.setVisibility(View.VISIBLE);

		} else if (screenType == CameraScreenType.ALARM_TYPE) {
			// The alarm screen hides buttons and titles; a separate live button may be supplied
			// through setLiveViewButtonAlarm.
			linearLayoutImageButtons.setVisibility(View.GONE);
			relativeLayoutCameraTitle.setVisibility(View.GONE);
			relativeLayoutCameraTitle2.setVisibility(View.GONE);

			if (designController != null) {
				designController.setMenuBackground(view);
			}
			// The loading overlay stays up until didGetVideoEvent or the first images hide it.
			setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_image));
			showThumbnails();
			videoManager = new VideoEventManager(getActivity(), this, CameraScreenType.ALARM_TYPE);
			// Only the alarm screen is fetched by viuid; setImageOnThumbnail may grow the strip
			// beyond its initial single placeholder.
			videoManager.getVideoEventForAlarm(viuid);

		} else if (screenType == CameraScreenType.CAMERA_TYPE) {
			// The camera screen has no event time, so the label is hidden while keeping its space.
			eventAndTimeText.setVisibility(View.INVISIBLE);
		}

		// Every media layer gets the same box: width cameraImageWidth and height width * 3 / 4
		// with integer division, e.g. 1080 gives 810 and 1050 gives 787.
		cameraImageView.getLayoutParams().width = (int) cameraImageWidth;
		cameraImageView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		mRelativeLayoutMissingCameraFragment.getLayoutParams().width = (int) cameraImageWidth;
		mRelativeLayoutMissingCameraFragment.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		mRelativeLayoutMissingVideoFragment.getLayoutParams().width = (int) cameraImageWidth;
		mRelativeLayoutMissingVideoFragment.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		frameLayoutCameraView.getLayoutParams().width = (int) cameraImageWidth;
		frameLayoutCameraView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		riscoOnvifCameraPlayer.getLayoutParams().width = (int) cameraImageWidth;
		riscoOnvifCameraPlayer.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		riscoCamView.getLayoutParams().width = (int) cameraImageWidth;
		riscoCamView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		mRelativeLayoutPtzArrows.getLayoutParams().width = (int) cameraImageWidth;
		mRelativeLayoutPtzArrows.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		mImageViewPtzInfoAnim.getLayoutParams().width = (int) cameraImageWidth;
		mImageViewPtzInfoAnim.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

		// Captured only after the sizing above, so setPortraitView restores these portrait sizes
		// rather than the inflated ones.
		paramsOfFrameLayoutCameraView = (LinearLayout.LayoutParams) frameLayoutCameraView.getLayoutParams();
		paramsOfCameraImageView = (FrameLayout.LayoutParams) cameraImageView.getLayoutParams();
		paramsOfNewRiscoCamView = (FrameLayout.LayoutParams) riscoOnvifCameraPlayer.getLayoutParams();
		paramsOfRiscoCamView = (FrameLayout.LayoutParams) riscoCamView.getLayoutParams();
		paramsOfImageButtonTalkAlarm = (ViewGroup.MarginLayoutParams) mImageButtonTalkAlarm.getLayoutParams();
		paramsOfLinearLayoutRecordingIndicator = (FrameLayout.LayoutParams) mLinearLayoutRecordingIndicator.getLayoutParams();

		// Event and alarm screens frame the media: a portrait background, 4 dp padding, and
		// margins of 4 dp horizontally and 3 dp vertically. At density 2.75 that is 11 px padding
		// and 11 by 8 px margins, since 8.25 is truncated.
		if (screenType != CameraScreenType.CAMERA_TYPE) {
			cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
			riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
			riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
			mRelativeLayoutMissingCameraFragment.setBackground(getResources().getDrawable(
					R.drawable.camera_image_background_portrait));
			int paddingInPixels = (int) (4 * mScreenDensity);
			cameraImageView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
			mRelativeLayoutMissingCameraFragment.setPadding(paddingInPixels, paddingInPixels, paddingInPixels,
					paddingInPixels);

			int paddingWidthInPixels = (int) (4 * mScreenDensity);
			int paddingHeightInPixels = (int) (3 * mScreenDensity);
			paramsOfCameraImageView.setMargins(paddingWidthInPixels, paddingHeightInPixels, paddingWidthInPixels,
					paddingHeightInPixels);
			paramsOfNewRiscoCamView.setMargins(paddingWidthInPixels, paddingHeightInPixels, paddingWidthInPixels,
					paddingHeightInPixels);
			paramsOfRiscoCamView.setMargins(paddingWidthInPixels, paddingHeightInPixels, paddingWidthInPixels,
					paddingHeightInPixels);
		}

		// On the alarm screen only the outer frame keeps the portrait background; the inner layers
		// drop theirs so that a single frame is drawn.
		if (screenType == CameraScreenType.ALARM_TYPE) {
			frameLayoutCameraView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
			riscoOnvifCameraPlayer.setBackground(null);
			riscoCamView.setBackground(null);
			cameraImageView.setBackground(null);
			mRelativeLayoutMissingCameraFragment.setBackground(null);
			mRelativeLayoutMissingVideoFragment.setBackground(null);
			// The battery message fits the box less 10 px, and each double line break in its text
			// becomes a single one.
			TextView textView = (TextView)frameLayoutCameraView.
					findViewById(R.id.textViewCunsumingBatteryMessage);
			textView.getLayoutParams().width = (int) cameraImageWidth - 10;
			String text = textView.getText().toString();
			text = text.replace("\n\n","\n");
			textView.setText(text);
		}
		// arrangeButtonsInView assigns takeImageButton, liveButton and their listeners; any code
		// that touches those buttons needs it to have run first.
		setupHeader();
		arrangeButtonsInView(view);

		// The root view must be focusable and hold focus to receive the back key through the
		// listener below.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Only the release of the back key is handled. In portrait the alarm screen returns false
		// so that the activity handles it, and other screens go back through backButtonWasPressed.
		// In landscape the key is always consumed but only acts while a walkthrough is shown.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (screenType != CameraScreenType.ALARM_TYPE) {
							backButtonWasPressed();
						} else {
							return false;
						}
					} else {
						WalkthroughFragment cameraWalkthroughFragment = (WalkthroughFragment) getActivity()
								.getSupportFragmentManager().findFragmentByTag("WalkthroughFragment");
						if (cameraWalkthroughFragment != null) {
							backButtonWasPressed();
						}
					}
					return true;
				}
				return false;
			}
		});
		// An IP camera on the camera screen starts live video automatically at the next onResume.
		if (screenType == CameraScreenType.CAMERA_TYPE && VideoEventManager.isCameraIP(cameraId)) {
			mShouldStartLive = true;
		}

		// Custom designs paint the background through the design controller; the default design
		// uses a fixed dark colour on alarm screens.
		if(screenType == CameraScreenType.ALARM_TYPE){
			if(designController != null && !(designController instanceof DefaultDesignController)){
				designController.setScreenBackground(view.findViewById(R.id.linearLayoutRootCameraFragment));
			} else {
				view.findViewById(R.id.linearLayoutRootCameraFragment).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_27_34_41));
			}
		} else {
			if (designController != null && !(designController instanceof DefaultDesignController)) {
				designController.setScreenBackground(view.findViewById(R.id.linearLayoutRootCameraFragment));
				designController.setScreenBackground(view.findViewById(R.id.linearLayoutAddQuickButtonsBgCameraFragment));
				designController.setScreenSolidBackground(relativeLayoutCameraTitle2);
				DesignController.setStateListDrawable(view.findViewById(R.id.textViewAddQuickButtonsCameraFragment),
						"mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
				DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

				// Both branches show the menu logo; they differ only in how the quick-buttons
				// pager behind it is coloured.
				int filterColor = DesignController.getColor("iconColor", Color.WHITE);
				if (filterColor == Color.WHITE) {
					imageMenu.setVisibility(View.VISIBLE);
					view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera).setBackgroundColor(getContext().getResources().getColor(R.color.dark_47_58_70));
				}else {
					imageMenu.setVisibility(View.VISIBLE);
					designController.setScreenBackground(view.findViewById(R.id.viewPagerQuickButtonsFragmentCamera));

				}


				// Reads a stored navigation logo; when no size is stored, imageMenu keeps whatever
				// the layout gave it.
				StoredImageFetcher imageFetcher = new StoredImageFetcher(getContext());

				Size navImageSize = imageFetcher.getImageSize("navigation_bar_logo");
				if (navImageSize != null) {

					// A logo up to 260 by 100 pixels is used at its own size; anything larger is
					// loaded at 181 by 61.
					if (navImageSize.getWidth() <= 260 &&
							navImageSize.getHeight() <= 100) {
						Drawable navigationIcon = imageFetcher.getImage("navigation_bar_logo");


						// When loading returns null, the design controller supplies a fallback
						// drawable for the same name.
						if (navigationIcon == null) {
							navigationIcon = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationIcon);
						}


						imageMenu.setBackground(navigationIcon);
					} else {
						Drawable navigationIcon = imageFetcher.getImage("navigation_bar_logo", new Size(181, 61));

						if (navigationIcon == null) {
							navigationIcon = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", navigationIcon);
						}


						imageMenu.setBackground(navigationIcon);
					}
				}

			} else {
				setAppLogo();
			}
		}

		// Quick buttons exist only on the camera screen; the controller is also registered
		// globally as the edit listener, and release() unregisters it.
		if (screenType == CameraScreenType.CAMERA_TYPE) {
			mQuickButtonsController = new QuickButtonsController();
			mQuickButtonsController.setupQuickButtonsView(getActivity(), this, view, cameraId);
			ConstantsRisco.setQuickButtonsEditListener(mQuickButtonsController);
			if (designController != null && !(designController instanceof DefaultDesignController)) {
				designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeaderCameraFragment));
				designController.setGeneralTextColor(mTextViewTitle);
				ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
				if (color != null) {
					mTextViewTitle.setTextColor(color.getHexColor());
				}
				designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
			}
		}

		// Needed so that onOptionsItemSelected receives the home button.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Default logo at wrap-content size, used when the default design controller is active or none
	 * is available.
	 */
	private void setAppLogo() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageMenu.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		imageMenu.setLayoutParams(params);

		imageMenu.setBackgroundResource(R.drawable.risco_small_logo);

	}

	/**
	 * Null except on the camera screen; release() tears it down and clears it.
	 */
	private QuickButtonsController mQuickButtonsController;

	/**
	 * Picks the icon from the button's current enabled state, so takeImageButtonEnable must call
	 * setEnabled before this. Only custom designs tint the enabled icon; the disabled icon is
	 * always the grey one.
	 */
	private void adjustTakeImageButton(){
		if(getActivity() == null || !isAdded() || takeImageButton  == null){
			return;
		}
		Drawable drawable = null;
		// Enabled gives the coloured icon, tinted by custom designs; disabled gives the grey
		// variant untinted.
		if(takeImageButton.isEnabled()){
			drawable = getResources().getDrawable(R.drawable.cameras_stills_icon);
			if(designController != null && !(designController instanceof DefaultDesignController)){
				designController.setIconColor(drawable);
			}
		}
		else{
			drawable = getResources().getDrawable(R.drawable.cameras_stills_icon_gray);
		}
		takeImageButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

	}

	/**
	 * Same icon rule as adjustTakeImageButton, for the save button; saveImageButtonEnable sets the
	 * state first.
	 */
	private void adjustSaveImageButton(){
		if(getActivity() == null || !isAdded() || saveButton  == null){
			return;
		}
		Drawable drawable = null;
		if(saveButton.isEnabled()){
			drawable = getResources().getDrawable(R.drawable.camera_download_icon);
			if(designController != null && !(designController instanceof DefaultDesignController)){
				designController.setIconColor(drawable);
			}
		}
		else{
			drawable = getResources().getDrawable(R.drawable.camera_download_icon_gray);
		}
		saveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

	}

	@Override
	public void onResume() {
		super.onResume();
		if(videoManager != null) {
			videoManager.setActive(true);
		}

		// Resets the shared pause flag each time any camera screen resumes.
		isPause.set(true);
		boolean landScapeMode = false;
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if(screenType != null) {
			// screenType is null only when the fragment was recreated without saved state; the
			// requested orientation is then left unchanged.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}


		// Landscape always hides the action bar. Portrait hides and locks it only on the camera
		// screen, which shows its own header instead.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landScapeMode = true;
			((MainScreen) activity).actionBarHide();
		} else {
			if (screenType == CameraScreenType.CAMERA_TYPE) {
				((MainScreen) activity).actionBarHide();
				((MainScreen) activity).actionBarLock(true);
				mRelativeLayoutHeader.setVisibility(View.VISIBLE);
			} else {
				mRelativeLayoutHeader.setVisibility(View.GONE);
			}
		}

		// Paired with the unregister in onPause; registering twice without it would fail.
		IntentFilter intentFilter = new IntentFilter("risco.system.status.broadcast");
		activity.registerReceiver(systemStatusBroadcastReciver, intentFilter);

		// Starts refreshing quick buttons and re-attaches their child fragments through the child
		// fragment manager.
		if (mQuickButtonsController != null) {
			mQuickButtonsController.startOnSystemRefreshListener();
			mQuickButtonsController.updateFragments(getChildFragmentManager());
		}

		Log.i(TAG, "On Resume isLoadingVideo: " + isLoadingVideo);
		// Leaves the loading overlay visible while a live stream is still starting.
		if (!isLoadingVideo) {
			setLoadingImageViewVisibility(View.GONE, null);
		}
		Log.i(TAG, "On Resume isTakingImage: " + isTakingImage.get());
		// Set by callTakeImage when it had to request storage permission; returning here after the
		// permission prompt runs the take-image again, which re-checks the permission.
		if(isCallPermission.get()){
			callTakeImage();
		}

		// orientationMode prevents re-applying the landscape layout when it is already in place.
		if (landScapeMode) {
			if (orientationMode != OrientationMode.LANDSCAPE) {
				setLandscapeView();
			}
		}

		// Refreshes the camera type because stopRiscoCamVideo reads it when tearing down players.
		IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
		if (camera != null) {
			mCameraType = camera.getType();
		}
		// Cleared before starting, so the auto-live start happens only once per request.
		if(mShouldStartLive) {
			mShouldStartLive = false;
			onVideoSizeChanged(1280,720);
			liveWasPressed();
		}
		// After a record-permission prompt, the live button shows Record again, ready for a second
		// try.
		if (shouldshowRecord){
			shouldshowRecord = false;
			changeIcon(R.drawable.camera_record_button, R.string.record);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MainScreen mainScreen = (MainScreen) getActivity();

		// Read before super and before the layout swap, while the portrait strip is still laid
		// out.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerViewCameraFragment.getLayoutManager();
			mIntegerCameraSelectedPos = layoutManager.findLastCompletelyVisibleItemPosition();
		}
		super.onConfigurationChanged(newConfig);
		// Dialog sizing depends on orientation, so any open dialog is closed rather than carried
		// over.
		DialogManager.getInstance().dismissDialog();
		int orientation = newConfig.orientation;
		// The camera walkthrough is popped on every rotation of the camera screen.
		if (screenType == CameraScreenType.CAMERA_TYPE) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			WalkthroughFragment cameraWalkthroughFragment = (WalkthroughFragment) fm
					.findFragmentByTag("WalkthroughFragment");
			if (cameraWalkthroughFragment != null) {
				fm.popBackStack();
			}
		}

		// scrollX is recorded before switching to landscape so that portrait can restore it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mScrollPositionThumbnails = mRecyclerViewCameraFragment.getScrollX();
			setLandscapeView();
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitView();
			// Delayed 100 ms so the recycler is laid out in portrait before scrolling to the saved
			// item and offset.
			mRecyclerViewCameraFragment.postDelayed(new Runnable() {
				@Override
				public void run() {
					mRecyclerViewCameraFragment.scrollToPosition(mIntegerCameraSelectedPos);
					mRecyclerViewCameraFragment.scrollTo(mScrollPositionThumbnails, 0);
				}
			}, 100);
		}
		// Posted on the root view with a 96 ms delay; the runnable re-reads the activity because
		// the fragment may be detached by then.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (designController != null && activity != null) {
					designController.setActionBarTitleTextColor(activity.getActionBar(), activity);
				}
			}
		}, 96);
	}

	@Override
	public void onPause() {
		if(videoManager!=null) {
			videoManager.setActive(false);
		}
		// On the camera screen: leave quick-button edit mode, unlock the action bar, release media
		// focus, reset the live icon when isPause allows it, and stop two-way talk.
		if (screenType == CameraScreenType.CAMERA_TYPE) {
			if (mQuickButtonsController != null) {
				mQuickButtonsController.setQuickButtonsEditMode(false);
			}
			((MainScreen) (getActivity())).actionBarLock(false);

			// Tells the host this screen no longer holds media focus.
			alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
			if (isPause.get()) {
				changeIcon(R.drawable.live_view_button, R.string.live_view);
			}
			riscoCamView.stopTalk();
		}
		// Matches the register call in onResume.
		getActivity().unregisterReceiver(systemStatusBroadcastReciver);

		// During an alarm the orientation and action bar are left as they are.
		if (RGSystem.getInstance().getSystemStatusCode() != RGSystem.SystemStatusCode.ALARM) {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			CameraFragment cameraFragment = (CameraFragment) manager.findFragmentByTag(CameraScreenType.CAMERA_TYPE.name());
			CameraFragment eventLogFragment = (CameraFragment) manager.findFragmentByTag(CameraScreenType.EVENT_LOG_TYPE.name());
			// The camera and event screens are found by their enum names used as fragment tags. If
			// neither is visible, the app returns to portrait with the action bar shown; otherwise
			// the action bar is only shown.
			if (!((cameraFragment != null && cameraFragment.isVisible()) ||
					(eventLogFragment != null && eventLogFragment.isVisible()))) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					((MainScreen) activity).actionBarShow();
				}
			} else {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					((MainScreen) activity).actionBarShow();
				}
			}
		}

		// Quick buttons stop listening for system refreshes while paused; onResume starts them
		// again.
		if (mQuickButtonsController != null) {
			mQuickButtonsController.setQuickButtonsEditMode(false);
			mQuickButtonsController.stopOnSystemRefreshListener();
		}

		// Any open walkthrough is popped when leaving, on every screen type.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		WalkthroughFragment cameraWalkthroughFragment = (WalkthroughFragment) fm
				.findFragmentByTag("WalkthroughFragment");
		if (cameraWalkthroughFragment != null) {
			fm.popBackStack();
		}
		// The icon is not reset while a record-permission prompt is pending, because the next
		// onResume resets it itself through shouldshowRecord.
		if (screenType == CameraScreenType.CAMERA_TYPE && VideoEventManager.isCameraIP(cameraId) && !shouldshowRecord) {
			if (isPause.get()) {
				changeIcon(R.drawable.live_view_button, R.string.live_view);
			}
			if (riscoCamView != null) {
				riscoCamView.stopTalk();
			}
		}
		// A pending auto-live start never survives a pause.
		mShouldStartLive = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// videoManager must be null afterwards, because snapshot callbacks test it to decide
		// whether to forward results.
		if(videoManager != null) {
			videoManager.releaseResources();
			videoManager = null;
		}
		videoManager = null;

		// playFileVideoStop also calls stopRiscoCamVideo, so NVR, ONVIF and RiscoCamView playback
		// all stop here.
		playFileVideoStop();
		stopRiscoCamVideo();
		dismissReportToMSDDialog();
		// Without this the free-space check could keep running after the screen stopped.
		mHandlerMain.removeCallbacks(mRunnableHasFreeSpace);

		changeIcon(R.drawable.live_view_button, R.string.live_view);

		// The NVR camera is stopped and cleared here, so a later start builds a new NvrCamera.
		release();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is removed exactly when it was added in onCreate.
		if(isSurfingAlarmListenerAdded) {
			SurfingAlarmLayout.removeSurfingAlarmLayoutListener(this);
			isSurfingAlarmListenerAdded = false;
		}

		// Detaching the adapter first lets the recycler drop its view holders before the adapter
		// releases its resources.
		if(mRecyclerViewCameraFragment != null){
			mRecyclerViewCameraFragment.setAdapter(null);
		}

		// cameraAdapter is null afterwards, which makes the thumbnail callbacks return early.
		if(cameraAdapter != null){
			cameraAdapter.release();
			cameraAdapter = null;
		}

		// Empties the media frame so its players and overlays are dropped with the view.
		if(view != null){
			View loadingLayout = view.findViewById(R.id.frameLayoutCameraView);
			if(loadingLayout != null && loadingLayout instanceof FrameLayout ){
				((FrameLayout)loadingLayout).removeAllViews();
			}
		}
	}

	/**
	 * Synchronized so that concurrent release calls cannot both stop the NVR camera. It stops NVR
	 * recording and real play, tears down quick buttons, dismisses any PIN dialog, and clears the
	 * fullscreen flag that setLandscapeView added.
	 */
	private synchronized void release(){

		if(videoManager != null) {
			videoManager.releaseResources();
			videoManager = null;
		}


		// Recording is stopped before real play, so the recorder ends while frames are still
		// flowing.
		if (this.mNvrCamera != null) {
			mNvrCamera.stopRecord();
			mNvrCamera.stopRealPlay();
			mNvrCamera = null;
		}

		if(mQuickButtonsController != null){
			mQuickButtonsController.onDestroyView();
			mQuickButtonsController = null;
			ConstantsRisco.setQuickButtonsEditListener(null);
		}

		if(mQuickButtonsController != null){
			mQuickButtonsController.releaseResorces();
			mQuickButtonsController = null;
			ConstantsRisco.setQuickButtonsEditListener(null);
		}

		// Also unlocks orientation, even when no dialog was open.
		dismissPinCodeDialog();

		// Fullscreen is cleared so that the next screen gets its status bar back.
		Activity activity = getActivity();
		if(activity != null){
			try {
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (screenType != CameraScreenType.ALARM_TYPE) {
			if (item.getItemId() == android.R.id.home) {
				backButtonWasPressed();

				return true;
			}
		}
		return false;
	}

	@Override
	public void didFinishOperation() {

		final Activity activity = getActivity();
		if(activity == null){
			return;
		}

		// The weak reference lets the posted runnable skip its work if the activity is gone by the
		// time it runs.
		final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityWeakReference.get();
				if(activity == null){
					return;
				}
				// Cleared unconditionally here, unlike the snapshot callbacks, which keep it while
				// a live stream is loading.
				isTakingImage.set(false);
				if(takeImageButton != null){
					takeImageButtonEnable(true);
				}
				setConsumingBatteryMessageViewVisibility(View.GONE);
				setLoadingImageViewVisibility(View.GONE, null);
				if(mRecyclerViewCameraFragment != null && cameraAdapter != null) {
					// A position that is not laid out has no view holder; the method then returns,
					// which also skips the listener call below.
					if (mRecyclerViewCameraFragment.findViewHolderForAdapterPosition(0) == null) {
						return;
					}
					FrameLayout frameLayout = ((FrameLayout) mRecyclerViewCameraFragment.
							findViewHolderForAdapterPosition(
									0).itemView);
					if (frameLayout != null) {
						TextView textViewLoading = (TextView) frameLayout.
								findViewById(R.id.textViewLoading);
						// Only a thumbnail still showing its loading label is reset, with a null
						// path, so a thumbnail that already has an image keeps it.
						if (textViewLoading.getVisibility() == View.VISIBLE) {
							setImageOnThumbnail(0, null, cameraId, null);
						}
					}
				}
				// Only the take-image state changes; live and save are left as they are.
				if (listener != null) {
					listener.buttonsStatusHasChanged(null, true, null);
				}
			}
		});
	}

	@Override
	public void didReceiveNewImages(ArrayList<Pair<Integer, String>> idsArray) {
		final Activity activity = getActivity();
		// Without an adapter, for example on the camera screen or after onDestroyView, there is no
		// strip to fill.
		if (cameraAdapter == null) {
			return;
		}

		if(activity == null){
			return;
		}

		// The main screen or alarm manager may be missing; the runnable then does nothing.
		if(idsArray.size() > 0){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainScreen mainScreen = SharedState.getInstance().getMainScreen();
					if(mainScreen == null){
						return;
					}
					AlarmManager alarmManager = mainScreen.getAlarmManager();
					if(alarmManager == null){
						return;
					}
					if(screenType == CameraScreenType.ALARM_TYPE){
						alarmManager.setTakePictureButtonVisibility(View.VISIBLE);
					}
				}
			});
		}

		// The pairs are copied into a new list so that the posted runnable does not depend on the
		// caller's list after this method returns.
		final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
		// The posted runnable iterates this copy.
		final ArrayList<Pair<Integer, String>> uriSnapshotArray = new ArrayList<Pair<Integer, String>>();
		uriSnapshotArray.addAll(idsArray);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityWeakReference.get();
				if(activity == null){
					return;
				}

				int index = 0;
				if (uriSnapshotArray.size() > 0) {
					if (!isLoadingVideo) {
						setLoadingImageViewVisibility(View.GONE, null);
					}
				}
				// Positions always start at 0 for each batch, e.g. three pairs fill positions 0, 1
				// and 2.
				for (Pair<Integer, String> cameraPair : uriSnapshotArray) {
					setImageOnThumbnail(index, cameraPair.second, cameraPair.first, null);
					index++;
				}
			}
		});

	}

	@Override
	public void didReceiveNewVideos(int index, Pair<Integer, String> videoPair) {
		final FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}

		// An empty clip name skips decoding and still posts a placeholder with the clip name.
		if (!TextUtils.isEmpty(videoPair.second)) {
			final CountDownLatch countDownLatch = new CountDownLatch(1);
			// Clip names are relative to the video files directory.
			File mediaDirectory = VideoEventManager.getVideoFilesDir(activity);
			File movFile = new File(mediaDirectory, videoPair.second);
			final String path = movFile.getAbsolutePath();
			// Each clip gets its own player port; the open-success paths below stop and close it.
			int port = IPlaySDK.PLAYGetFreePort();
			int result = IPlaySDK.PLAYOpenFile(port, path);
			// The code treats a non-zero result as a successfully opened file.
			if (result != 0) {
				IPlaySDK.PLAYPlay(port, (SurfaceView) null);

				// The thumbnail path is the clip file name with ".jpg" appended, in the same
				// directory.
				File mediaFile = VideoEventManager.getVideoFilesDir(activity);
				mediaFile = new File(mediaFile, videoPair.second + ".jpg");
				// An existing thumbnail is reused only on the event screen; on other screens it is
				// deleted and captured again.
				if (mediaFile.exists()) {
					// The reuse path posts the thumbnail and closes the port without decoding a
					// frame.
					if(screenType == CameraScreenType.EVENT_LOG_TYPE) {
						final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
						final File finalMediaFile = mediaFile;
						final int finalIndex1 = index;
						mHandlerMain.post(new Runnable() {
							@Override
							public void run() {
								Activity activity = activityWeakReference.get();
								if(activity == null){
									return;
								}

								// Resolved inside the runnable so that it uses videoEvent as it is
								// when the runnable runs, not when it was posted.
								int finalIndex = VideoEventManager.numberOfImagesInEvent(videoEvent)
										+ finalIndex1;
								if (!isLoadingVideo) {
									setLoadingImageViewVisibility(View.GONE, null);
								}
								setImageOnThumbnail(finalIndex, finalMediaFile.getAbsolutePath(), videoPair.first,
										videoPair.second);
							}
						});
						// The port is closed before returning, because the capture path below is
						// skipped.
						try {
							IPlaySDK.PLAYStop(port);
							IPlaySDK.PLAYCloseFile(port);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					// On non-event screens the old thumbnail is removed so that the capture below
					// writes a fresh one.
					mediaFile.delete();
				}

				// Final copy of the path for use in the display callback.
				final String pathPhoto = mediaFile.getAbsolutePath();
				// Grab the first displayed frame of the clip as its thumbnail
				IPlaySDK.PLAYSetDisplayCallBack(port, (callbackPort, buffer, bufferSize, frameWidth, frameHeight,
						timeStamp, frameType, userData) -> {
					// Removing the callback on its first call keeps later frames from capturing
					// over the file.
					IPlaySDK.PLAYSetDisplayCallBack(port, null, 0L);
					IPlaySDK.PLAYCatchPic(port, pathPhoto);
					countDownLatch.countDown();
				}, 0L);

				// Waits up to 1000 ms; on timeout it carries on and posts the path even if no
				// frame was captured.
				try {
					countDownLatch.await(1000, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The port is closed whether or not a frame arrived.
				try {
					IPlaySDK.PLAYStop(port);
					IPlaySDK.PLAYCloseFile(port);
				}catch (Exception e){
					e.printStackTrace();
				}

				final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
				final int finalIndex1 = index;
				mHandlerMain.post(new Runnable() {
					@Override
					public void run() {
						Activity activity = activityWeakReference.get();
						if(activity == null){
							return;
						}

						// Same offset as above: clip thumbnails follow all image thumbnails.
						int finalIndex = VideoEventManager.numberOfImagesInEvent(videoEvent) + finalIndex1;
						if (!isLoadingVideo) {
							setLoadingImageViewVisibility(View.GONE, null);
						}
						setImageOnThumbnail(finalIndex, pathPhoto, videoPair.first, videoPair.second);
					}
				});
			} else {
				// When the open failed, the clip still gets a strip item, with no image but with
				// its clip name.
				final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
				final int finalIndex1 = index;
				mHandlerMain.post(new Runnable() {
					@Override
					public void run() {

						Activity activity = activityWeakReference.get();
						if(activity == null){
							return;
						}

						int finalIndex = VideoEventManager.numberOfImagesInEvent(videoEvent) + finalIndex1;
						if (!isLoadingVideo) {
							setLoadingImageViewVisibility(View.GONE, null);
						}
						setImageOnThumbnail(finalIndex, null, videoPair.first, videoPair.second);
					}
				});
			}
		} else {
			// Same placeholder as the failed-open branch, for an empty clip name.
			final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
			final int finalIndex1 = index;
			mHandlerMain.post(new Runnable() {
				@Override
				public void run() {
					Activity activity = activityWeakReference.get();
					if(activity == null){
						return;
					}
					int finalIndex = VideoEventManager.numberOfImagesInEvent(videoEvent) + finalIndex1;
					if (!isLoadingVideo) {
						setLoadingImageViewVisibility(View.GONE, null);
					}
					setImageOnThumbnail(finalIndex, null, videoPair.first, videoPair.second);
				}
			});
		}
	}

	@Override
	public void didFinishSnapshot(final int camId, final String path) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only type 22 stops its live view after a snapshot.
				IpCamera p2pCamera = RGSystem.getInstance().getCamera(camId);
				if (p2pCamera != null) {
					if (p2pCamera.getType() == 22) {
						stopRiscoCamVideo();
					}
				}

				// While a live stream is starting, the flag and overlay stay as they are so that
				// the stream's start can clear them.
				if (!isLoadingVideo) {
					isTakingImage.set(false);
					setLoadingImageViewVisibility(View.GONE, null);
				}
				setConsumingBatteryMessageViewVisibility(View.GONE);

				takeImageButtonEnable(true);
				// A null path leaves the previous image and the save state unchanged.
				if (path != null) {
					cameraImageView.setImageURI(Uri.parse(path));
					saveButton.setEnabled(true);
					saveImageButtonEnable(true);
				}
				if (listener != null) {
					listener.buttonsStatusHasChanged(null, true, null);
				}
			}
		});
	}

	@Override
	public void didFinishSnapshotImage(final int camId, final Bitmap bitmap) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IpCamera p2pCamera = RGSystem.getInstance().getCamera(camId);
				if (p2pCamera != null) {
					if (p2pCamera.getType() == 22) {
						stopRiscoCamVideo();
					}
				}

				if (!isLoadingVideo) {
					isTakingImage.set(false);
					setLoadingImageViewVisibility(View.GONE, null);
				}
				setConsumingBatteryMessageViewVisibility(View.GONE);
				takeImageButtonEnable(true);
				// A null bitmap leaves the previous image and the save state unchanged.
				if (bitmap != null) {

					cameraImageView.setImageBitmap(bitmap);
					saveButton.setEnabled(true);
					saveImageButtonEnable(true);

				}
				if(listener != null) {
					listener.buttonsStatusHasChanged(null, true, null);
				}
			}
		});

	}

	@Override
	public void didGetVideoEvent(final VideoEvent videoEvent) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The parameter shadows the field, so the field is written through
				// CameraFragment.this.
				CameraFragment.this.videoEvent = videoEvent;
				// With one or more images, the overlay is left for the image callbacks to hide.
				if (videoEvent != null) {
					if (VideoEventManager
							.numberOfImagesInEvent(videoEvent) == 0) {
						setLoadingImageViewVisibility(View.GONE, null);
					}
				} else {
					setLoadingImageViewVisibility(View.GONE, null);
				}
			}
		});
	}

	/**
	 * Media directory for this app, set in onCreate.
	 */
	private File dirMedia;

	@Override
	public void didFailOperation(int errorCode, final String errorDescription, int errorResourceID) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// The UI reset is posted, while the dialog below is shown from the calling thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoadingImageViewVisibility(View.GONE, null);
				setConsumingBatteryMessageViewVisibility(View.GONE);

				takeImageButtonEnable(true);
				if (listener != null) {
					listener.buttonsStatusHasChanged(null, true, null);
				}
			}
		});


		// Message choice: a non-zero resource id wins, then a non-empty description, then the
		// timed-out text.
		if (errorResourceID != 0) {
			DialogManager.getInstance().showErrorDialog(getActivity(), errorResourceID, getString(R.string.connection_error));
		} else {
			String message =  errorDescription;
			if (TextUtils.isEmpty(errorDescription)) {
				message = getString(R.string.request_timed_out);
			}
			DialogManager.getInstance().showErrorDialog(getActivity(), message, getString(R.string.connection_error));
		}
	}

	@Override
	public void didFindCameraInfo(int cameraId) {

		// Only the first reported camera is adopted; later reports keep the current id.
		if (screenType == CameraScreenType.CAMERA_TYPE && this.cameraId == -1) {
			this.cameraId = cameraId;
			IpCamera ipCamera = RGSystem.getInstance().getCamera(this.cameraId);
			if (ipCamera != null) {
				mCameraType = ipCamera.getType();
			}
		}

		// The listener is told only about the camera of the selected thumbnail.
		if (camerasImageThumbnailSelected != null) {
			isThumnailIsNotDetectec = false;
			if (camerasImageThumbnailSelected.getCameraId() == cameraId) {
				if (VideoEventManager.isCameraIP(cameraId)) {
					if (listener != null) {
						listener.hasIpCameraInEvent(true);
					}
				} else {
					if (listener != null) {
						listener.hasIpCameraInEvent(false);
					}
				}
			}
		}
	}

	private boolean isThumnailIsNotDetectec = true;

	/**
	 * Separate manager used for alarm-screen snapshots, so that the shared videoManager's listener
	 * can be muted meanwhile.
	 */
	private VideoEventManager snapShotManager = null;

	@Override
	public void onStreamingError(String errorString) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Tearing down first, so the button states set below are not overwritten by the stop path.
		stopRiscoCamVideo();

		// setLoadingImageViewVisibility also hides the missing-video panel, so it must run before
		// the panel is shown below.
		setLoadingImageViewVisibility(View.INVISIBLE, null);
		// The alarm screen shows no missing-video panel.
		if(screenType != CameraScreenType.ALARM_TYPE){
			if (mRelativeLayoutMissingVideoFragment != null) {
				mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
			}
		}
		liveButton.setEnabled(true);
		takeImageButtonEnable(true);
		changeIcon(R.drawable.live_view_button, R.string.live_view);

		if (screenType == CameraScreenType.ALARM_TYPE) {
			mImageButtonTalkAlarm.setVisibility(View.INVISIBLE);
		} else {
			mRelativelayoutTalk.setVisibility(View.GONE);
		}
		if (listener != null) {
			listener.buttonsStatusHasChanged(true, null, null);
		}

		// A zero size stops the rotation handlers from calling onVideoSizeChanged.
		mWidthVideo = 0;
		mHeightVideo = 0;
	}

	@Override
	public void onStartStreamingSession() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Cleared here so that a second start notification from the player does nothing.
		if (isLoadingVideo) {
			isLoadingVideo = false;
			if (riscoCamView != null) {
				riscoCamView.onStreamPlayStarted();
			}
			setLoadingImageViewVisibility(View.GONE, (String) null);
			liveButton.setEnabled(true);
			takeImageButtonEnable(true);
			if(screenType != CameraScreenType.EVENT_LOG_TYPE) {
				liveButton.setVisibility(View.VISIBLE);
			}

			// From now on a press of the live button records, because liveWasPressed reads the
			// button title.
			changeIcon(R.drawable.camera_record_button, R.string.record);
			if (listener != null) {
				listener.buttonsStatusHasChanged(true, null, true);
			}

			// The event screen can save while streaming; other screens disable saving, since the
			// shown frame is live video.
			if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
				saveButton.setEnabled(true);
				saveImageButtonEnable(true);
			}else {
				saveImageButtonEnable(false);
			}
		}
	}


	@Override
	public void onEndStreamingSession() {

		Activity activity = getActivity();
		if(activity == null){
			return;
		}
		// The weak reference lets the posted work skip a finished activity.
		final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityWeakReference.get();
				// isAdded guards against view and resource access after the fragment was removed.
				if(activity == null || !isAdded()){
					return;
				}
				// The ONVIF player is closed even when another player was streaming.
				riscoOnvifCameraPlayer.closePlayer();
				if(screenType != CameraScreenType.EVENT_LOG_TYPE) {
					liveButton.setVisibility(View.VISIBLE);
					liveButton.setEnabled(true);
				}
				if (screenType == CameraScreenType.ALARM_TYPE) {
					mImageButtonTalkAlarm.setVisibility(View.INVISIBLE);
				} else {
					mRelativelayoutTalk.setVisibility(View.GONE);
				}
				// Outside the event screen saving stays enabled only while a still image is shown.
				if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
					saveImageButtonEnable(true);
				} else {
					if(cameraImageView.getVisibility() != View.VISIBLE) {
						saveImageButtonEnable(false);
					}
				}
				changeIcon(R.drawable.live_view_button, R.string.live_view);

				if (listener != null) {
					listener.buttonsStatusHasChanged(true, true, false);
				}
				// Releases media focus so that the host knows nothing is streaming.
				alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);

				// Zeroing prevents rotation handlers from resizing a stream that has ended.
				mWidthVideo = 0;
				mHeightVideo = 0;
			}
		});

	}

	@Override
	public void onPlayFileVideoStart() {

	}

	@Override
	public void onPlayFileVideoEnd() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = activityWeakReference.get();
				if(activity == null){
					return;
				}
				playFileVideoStop();
				// Shows the selected thumbnail's drawable in place of the last video frame.
				cameraImageView.setImageDrawable(camerasImageThumbnailSelected.getDrawable());
			}
		});
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
	}

	/**
	 * Fits an assumed 1280 x 960 (4:3) video into the portrait media box and aligns the talk
	 * button, recording indicator and PTZ overlays with it; in landscape only the recording
	 * indicator is repositioned.
	 */
	public void initVideoSize(){
		// Returns when the fragment is leaving or has no view, because layout params and resources
		// are used below.
		if (isDetached() || isRemoving() || getActivity() == null || riscoCamView == null){
			return;
		}
		// The video size is fixed to 1280 x 960 here, not read from the stream.
		mWidthVideo = 1280;
		mHeightVideo = 960;

		Resources mResources = getResources();
		// In landscape the recording indicator keeps its portrait margins and moves to the end
		// edge; the box sizes are left alone.
		if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(paramsOfLinearLayoutRecordingIndicator.width, paramsOfLinearLayoutRecordingIndicator.height);
			layoutParams.setMargins(paramsOfLinearLayoutRecordingIndicator.leftMargin, paramsOfLinearLayoutRecordingIndicator.topMargin,
					paramsOfLinearLayoutRecordingIndicator.rightMargin, paramsOfLinearLayoutRecordingIndicator.bottomMargin);
			layoutParams.gravity = Gravity.END;
			mLinearLayoutRecordingIndicator.setLayoutParams(layoutParams);
			return;
		}

		// The box is width x width * 3 / 4; when the width is 0, the display width is used
		// instead.
		int imageViewWidth = (int) cameraImageWidth;
		int imageViewHeight = (int) (cameraImageWidth * 3 / 4);
		int widthScreen = imageViewWidth > 0 ? imageViewWidth : mResources.getDisplayMetrics().widthPixels;
		int heightScreen = imageViewHeight > 0 ? imageViewHeight : mResources.getDisplayMetrics().widthPixels * 3 / 4;
		// Scales by height first, e.g. a 1080 x 810 box gives scaleRate = 960 / 810 ≈ 1.185, so
		// the video becomes 1080 x 810 exactly.
		float scaleRate = (float) mHeightVideo / (float) heightScreen;
		int newWidth = Math.round(mWidthVideo / scaleRate);
		int newHeight = Math.round(mHeightVideo / scaleRate);

		// Too wide after fitting the height: refit by width so the video fits both ways.
		if (newWidth > widthScreen){
			scaleRate = (float) mWidthVideo / (float) widthScreen;
			newWidth = Math.round(mWidthVideo / scaleRate);
			newHeight = Math.round(mHeightVideo / scaleRate);
		}

		// riscoCamView takes the fitted size, which may be smaller than the box on one axis.
		riscoCamView.getLayoutParams().width = newWidth;
		riscoCamView.getLayoutParams().height = newHeight;

		// The talk button moves inward by half the unused width and up by half the unused height,
		// e.g. 0 px for the 1080 x 810 example.
		FrameLayout.LayoutParams imageButtonLayoutParams = new FrameLayout.LayoutParams(paramsOfImageButtonTalkAlarm.width, paramsOfImageButtonTalkAlarm.height);
		imageButtonLayoutParams.setMargins(paramsOfImageButtonTalkAlarm.leftMargin+ (widthScreen - newWidth) / 2, 0,
				0, paramsOfImageButtonTalkAlarm.bottomMargin + (heightScreen - newHeight) / 2);
		imageButtonLayoutParams.gravity = Gravity.LEFT| Gravity.BOTTOM;
		mImageButtonTalkAlarm.setLayoutParams(imageButtonLayoutParams);

		// The recording indicator is offset the same way, from its portrait margins, and kept at
		// the end edge.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(paramsOfLinearLayoutRecordingIndicator.width, paramsOfLinearLayoutRecordingIndicator.height);
		layoutParams.setMargins(paramsOfLinearLayoutRecordingIndicator.leftMargin + (widthScreen - newWidth) / 2, paramsOfLinearLayoutRecordingIndicator.topMargin + (heightScreen - newHeight) / 2,
				paramsOfLinearLayoutRecordingIndicator.rightMargin, paramsOfLinearLayoutRecordingIndicator.bottomMargin);
		layoutParams.gravity = Gravity.END;
		mLinearLayoutRecordingIndicator.setLayoutParams(layoutParams);

		// The PTZ overlays cover the fitted video rather than the whole box.
		mRelativeLayoutPtzArrows.getLayoutParams().width = riscoCamView.getLayoutParams().width;
		mRelativeLayoutPtzArrows.getLayoutParams().height = riscoCamView.getLayoutParams().height;

		mImageViewPtzInfoAnim.getLayoutParams().width = riscoCamView.getLayoutParams().width;
		mImageViewPtzInfoAnim.getLayoutParams().height = riscoCamView.getLayoutParams().height;
		// Before API 24 the surface buffer is fixed to the fitted size here; on 24 and above
		// onNvrChannelConnected sets it instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			mSurfaceViewRiscoCamView.getHolder().setFixedSize(newWidth, newHeight);
		}
	}

	/**
	 * Offers a confirmation only when the log record carries MS data that has not expired;
	 * otherwise an expiry error is shown.
	 */
	protected void onReportToMSDClick() {
		// tcpLogRecord is null on screens not built from a log record, which leads to the error
		// branch.
		if (tcpLogRecord != null && tcpLogRecord.getMsd() != null
				&& !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
			reportToMSDDialog = new RiscoAlertDialog(getActivity(), getString(R.string.report_to_ms),
					getString(R.string.report_to_ms_alert_text, tcpLogRecord.getEventName()), getString(R.string.yes), true);
			reportToMSDDialog.setButtonListener(this);
			reportToMSDDialog.show();
		} else {
			DialogManager.getInstance().showErrorDialog(getActivity(),
					getActivity().getString(R.string.ms_event_expired_error),
					getActivity().getString(R.string.report_to_ms));
		}
	}

	@Override
	public void onWifiSignalChanged(int percentage) {
		// The icon is made visible on the first report and stays visible.
		if (percentage <= 30) {
			mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_poor);
		} else if (percentage <= 60) {
			mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_good);
		} else {
			mImageViewWifiStrength.setBackgroundResource(R.drawable.wifi_excellent);
		}
		mImageViewWifiStrength.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNegativeButtonPressed() {

	}

	@Override
	public void onPositiveButtonPressed() {
		// Expiry is checked again because time may have passed since the dialog opened.
		if (tcpLogRecord.getMsd() != null && !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
			DialogManager.getInstance().showLoadingDialog(getActivity(), null);
			final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(getActivity());
			// Network calls run off the main thread through ICAPI.execute; the loading dialog
			// shown above stays up until one of the dismiss calls below.
			ICAPI.execute(new Runnable() {
				@Override
				public void run() {
					RGSystem system = RGSystem.getInstance();
					RGUser user = RGUser.getInstance();
					ICAPI icapi = new ICAPI();
					// Authentication uses the stored user name and password for the current user.
					if (icapi.authenticate(activityWeakReference.get(), user.getUserName(),
							user.getPassword())) {
						MSDHandle msdHandle = icapi.msdHandle(system.getElasURL(),
								user.getAuthorizationTokenType(user.getUserName()),
								user.getAuthorizationToken(user.getUserName()),
								user.getICAPISessionId(user.getUserName()),
								user.getICAPISiteId(user.getUserName()),
								tcpLogRecord.getMsd().getMsdTag());
						Activity activity = activityWeakReference.get();
						// The response state is checked before the activity check, so isError may
						// run with a null activity.
						boolean isError = ICAPI.isError(activity, msdHandle.getResponseState());
						if(activity == null){
							DialogManager.getInstance().dismissDialogLoading();
							return;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogManager.getInstance().dismissDialog();
								if(activityWeakReference.get() == null){
									return;
								}
								// Only a successful report shows a confirmation.
								if (!isError) {
									new RiscoAlertDialog(
											getActivity(),
											getString(R.string.alerts),
											getString(R.string.event_reported,
													tcpLogRecord.getEventName()),
											getString(R.string.ok), false).show();
									// Clearing the MS data makes the expiry checks fail, so the
									// same event cannot be reported again.
									tcpLogRecord.setMsd(null);
								}
							}
						});
					} else {
						// Only the loading dialog: an error dialog shown by authenticate stays.
						DialogManager.getInstance().dismissDialogLoading();
					}
				}
			});
		}
	}

	/**
	 * Always stops live video, hides the overlay and releases media focus, even when no clip is
	 * playing; the thumbnail icon and adapter state are restored only when a clip was playing.
	 */
	public void playFileVideoStop() {
		stopRiscoCamVideo();
		setLoadingImageViewVisibility(View.GONE, null);
		// Focus is returned before the early return, so calling this with nothing playing still
		// releases it.
		alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
		// isFilePlaying is the only state that marks a clip as playing; the rest runs only once
		// per playback.
		if (!isFilePlaying) {
			return;
		}
		isFilePlaying = false;
		if(camerasImageThumbnailSelected!=null) {
			cameraImageView.setImageDrawable(camerasImageThumbnailSelected.getDrawable());
		}
		// Only a selected thumbnail that holds a clip gets its play icon back.
		if ((camerasImageThumbnailSelected != null)
				&& (!TextUtils.isEmpty(mCameraView.getVideoFileName()))) {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}
			Drawable playDrawable = DesignController.ResourcesCompatSupport(activity,
					R.drawable.live_view_button);
			mImageViewThumbnailSelected.setImageDrawable(playDrawable);
			if(designController != null) {
				designController.setImageColor(mImageViewThumbnailSelected);
			}
			mCameraView.setPlaying(false);
			cameraAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Stop play by call stopAllActions for RiscoCamView and recreate RiscoOnvifCameraPlayer
	 * 
	 * @param stopCameraView
	 */
	public void playFileVideoStop(final boolean stopCameraView) {
		// With stopCameraView set, riscoCamView is stopped only while it is visible; the ONVIF
		// player is then always replaced by a fresh hidden instance in the same container.
		if (stopCameraView && riscoCamView.getVisibility() == View.VISIBLE) {
			riscoCamView.stopAllActions();
		}

		playFileVideoStop();
		rootViewOfOnvifCameraPlayer.removeAllViews();
		riscoOnvifCameraPlayer = new RiscoOnvifCameraPlayer(view.getContext());
		riscoOnvifCameraPlayer.setVisibility(View.GONE);
		rootViewOfOnvifCameraPlayer.addView(riscoOnvifCameraPlayer);
	}

	/**
	 * Three cases: playing means pause; paused with a saved position means resume from it;
	 * position 0 means start the selected clip from the beginning.
	 */
	private void playFileVideoToggle() {
		if (isFilePlaying) {
			playFileVideoPause();
		} else if (filePlayPosition > 0) {
			playFileVideoResume(filePlayPosition);
		} else if (!isFilePlaying && filePlayPosition == 0) {
			playFileVideoStart(mCameraView.getVideoFileName(), true);
		}
	}

	/**
	 * Pauses the clip and keeps its position for a later resume, then shows the play icon and
	 * releases media focus.
	 */
	private void playFileVideoPause() {

		FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}
		// Only a positive position replaces the saved one; otherwise the earlier position is kept.
		float position = riscoCamView.pauseFilePlay();
		if (position > 0) {
			filePlayPosition = position;
		}
		isFilePlaying = false;
		alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
		Drawable playDrawable = DesignController.ResourcesCompatSupport(activity,
				R.drawable.live_view_button);
		mImageViewThumbnailSelected.setImageDrawable(playDrawable);
		if(designController != null) {
			designController.setImageColor(mImageViewThumbnailSelected);
		}
		mCameraView.setPlaying(false);
		cameraAdapter.notifyDataSetChanged();

	}

	/**
	 * Resumes from the saved position and shows the pause icon; media focus goes to this screen
	 * type.
	 */
	private void playFileVideoResume(float startPosition) {
		if(getActivity() == null){
			return;
		}
		// The second argument is true here and false in the rotation handlers below.
		riscoCamView.resumeFilePlay(startPosition, true);
		isFilePlaying = true;		mImageViewThumbnailSelected
				.setImageResource(R.drawable.camera_pause_button);
		alarmInteractionListener.setNewCameraFragmentFocus(screenType);
		if(designController != null) {
			designController.setImageColor(mImageViewThumbnailSelected);
		}
		mCameraView.setPlaying(true);
		cameraAdapter.notifyDataSetChanged();


	}

	/**
	 * Plays an event clip from the video files directory inside riscoCamView. It returns without
	 * doing anything when the name is null or the file is missing. The thumbnail shows a pause
	 * icon while the clip plays.
	 */
	private void playFileVideoStart(String videoFileName, final boolean shouldSeekLiveVideo) {
		if (videoFileName == null) {
			return;
		}
		if(getActivity() == null){
			return;
		}
		File videoFileForPlay = VideoEventManager.getVideoFilesDir(getActivity());
		videoFileForPlay = new File(videoFileForPlay, videoFileName);
		// A missing file leaves the current view untouched; no error is shown.
		if(!videoFileForPlay.exists()){
			return;
		}
		videoFileName = videoFileForPlay.getAbsolutePath();
		// Only riscoCamView stays visible during clip play; the still image and the ONVIF player
		// are hidden.
		riscoOnvifCameraPlayer.setVisibility(View.GONE);
		cameraImageView.setVisibility(View.GONE);
		riscoCamView.setVisibility(View.VISIBLE);
		mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
		riscoCamView.requestLayout();
		riscoCamViewBase = riscoCamView;

		final String fileName = videoFileName;
		// The start passes through riscoCamView's executor and is then posted to the view, so
		// initialize runs on the view's thread rather than on the executor.
		riscoCamView.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				riscoCamView.post(new Runnable() {
					@Override
					public void run() {
						isFilePlaying = true;
						riscoCamView.initialize(getActivity(), CameraFragment.this, fileName, shouldSeekLiveVideo, cameraId);
					}
				});
			}
		});

		// Clears the playing flag on every item before the current one is marked below.
		resetPlayCameraAdapter();

		alarmInteractionListener.setNewCameraFragmentFocus(screenType);
		mImageViewThumbnailSelected.setImageResource(R.drawable.camera_pause_button);
		if(designController != null) {
			designController.setImageColor(mImageViewThumbnailSelected);
		}
		mCameraView.setPlaying(true);
		cameraAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks every strip item as not playing and redraws, so that at most the item set afterwards
	 * shows the playing state.
	 */
	private void resetPlayCameraAdapter() {
		for (CameraView cameraView : mCameraViews) {
			cameraView.setPlaying(false);
		}
		cameraAdapter.notifyDataSetChanged();
	}

	/**
	 * Snapshot entry point: ignored while the button is disabled or no camera is chosen. It
	 * releases media focus on the camera screen, stops talk and live video, then asks for a PIN
	 * when the site needs one.
	 */
	public void takeImageWasPressed() {

		// cameraId stays -1 until a camera is chosen, so snapshots cannot start earlier.
		if (!takeImageButton.isEnabled() || cameraId == -1) {
			return;
		}
		if(screenType == CameraScreenType.CAMERA_TYPE) {
			alarmInteractionListener.setNewCameraFragmentFocus(CameraScreenType.ALARM_TYPE);
		}
		// Talk and live video are stopped before the snapshot so that the camera is free.
		if(riscoCamView != null){
			riscoCamView.stopTalk();
		}
		stopRiscoCamVideo();
		// With a PIN required, the snapshot only runs after onCorrectPINCodeEntered.
		if (RGSystem.getInstance().shouldEnterPinCode()) {
			// Orientation is held in portrait while the PIN dialog is up; both dialog outcomes
			// unlock it.
			lockOrientationChanges();
			DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
				@Override
				public void onCorrectPINCodeEntered() {
					unlockOrientationChanges();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callTakeImage();
						}
					});
				}

				@Override
				public void onPINCodeCancel() {
					unlockOrientationChanges();
				}
			});

			FragmentActivity activity = getActivity();
			if(activity == null){
				return;
			}
			dialogPinCode.show(activity.getSupportFragmentManager(), null);
		} else {
			callTakeImage();
		}
	}

	/**
	 * Static so that it survives the activity pause caused by the permission prompt; onResume
	 * reads it, and takeImage clears it.
	 */
	static AtomicBoolean isCallPermission = new AtomicBoolean(false);

	/**
	 * Runs takeImage once storage write permission is granted. On API 23 and above without
	 * permission it requests it with code 2, stores a retry runnable under the same key 2 in
	 * SharedState, and flags isCallPermission.
	 */
	private void callTakeImage(){
		Log.i(TAG,"callTakeImage: ");
		Activity activity = getActivity();
		int writePermission;
		// Below API 23 the permission is granted at install time, so the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writePermission = ContextCompat
					.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
				final WeakReference<CameraFragment> cameraFragmentWeakReference = new WeakReference<CameraFragment>(this);
				// The retry re-checks the permission and returns if it is still denied; weak
				// references let it skip a destroyed activity or fragment.
				Runnable writeExternalStorageRunnable = new Runnable() {
					@Override
					public void run() {
						Activity activity = activityWeakReference.get();
						if(activity == null){
							return;
						}
						CameraFragment fragment = cameraFragmentWeakReference.get();
						if(fragment == null){
							return;
						}

						int writePermission = ContextCompat.checkSelfPermission(activity,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (writePermission != PackageManager.PERMISSION_GRANTED) {
							return;
						}
						takeImage();
					}
				};
				// Set so that onResume calls callTakeImage again after the prompt closes.
				isCallPermission.set(true);
				// Key 2 matches the request code below, so the permission result can find this
				// runnable.
				SharedState.getInstance().setMapRunnable(2, writeExternalStorageRunnable);
				ActivityCompat.requestPermissions(activity,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
				return;
			}
			if (writePermission == PackageManager.PERMISSION_GRANTED) {
				takeImage();
			}

		} else {
			takeImage();
		}
	}

	/**
	 * Forces portrait while a PIN dialog is shown; exceptions are ignored.
	 */
	private void lockOrientationChanges() {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}catch (Exception e){

		}
	}

	/**
	 * Releases the orientation back to the sensor; exceptions are ignored.
	 */
	private void unlockOrientationChanges() {

		try {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}catch (Exception e){

		}


	}
	/**
	 * The live button's title is its state: Record starts recording, Stop stops it, and any other
	 * title (live view) starts the live stream, after a PIN when required. On the alarm screen a
	 * non-IP camera only stops video. Exceptions are caught and printed.
	 */
	public void liveWasPressed() {
		try {
			setConsumingBatteryMessageViewVisibility(View.GONE);
			takeImageButton.setEnabled(true);
			// A disabled live button means a start or a recording change is under way, so the
			// press is ignored.
			if (!liveButton.isEnabled()) {
				return;
			}
			// Brings the ONVIF player out of background mode before it is used again.
			if(riscoOnvifCameraPlayer.isInBackground()){
				riscoOnvifCameraPlayer.setInBackground(false);
			}
			// On the alarm screen a non-IP camera has no live stream, so the press only stops
			// playback.
			if(screenType == CameraScreenType.ALARM_TYPE && !VideoEventManager.isCameraIP(cameraId)){
				stopRiscoCamVideo();
				return;
			}
			// Titles are compared without case against the localised strings, so the button's text
			// must always come from changeIcon.
			String recordTitle = getString(R.string.record);
			final String buttonTitle = liveButton.getText().toString();
			if (buttonTitle.equalsIgnoreCase(recordTitle)) {
				record(true);
			} else if (buttonTitle.equalsIgnoreCase(getString(R.string.stop))) {
				record(false);
				liveButton.clearAnimation();
			} else {
				// The PIN listener holds the fragment weakly, so a late PIN entry after
				// destruction does nothing.
				if (RGSystem.getInstance().shouldEnterPinCode()) {
					lockOrientationChanges();
					final WeakReference<CameraFragment> weakReferenceCameraFragment
							= new WeakReference<CameraFragment>(this);
					DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem
							.getInstance().getSite().getId()));
					dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
						@Override
						public void onCorrectPINCodeEntered() {
							unlockOrientationChanges();
							CameraFragment cameraFragment = weakReferenceCameraFragment.get();
							if(cameraFragment == null){
								return;
							}
							cameraFragment.showLiveVideo(cameraFragment);
						}

						@Override
						public void onPINCodeCancel() {
							unlockOrientationChanges();
						}
					});
					FragmentActivity activity = getActivity();
					if(activity == null){
						return;
					}
					dialogPinCode.show(activity.getSupportFragmentManager(), null);
				} else {
					showLiveVideo(this);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the tracked PIN dialog if it is shown and always unlocks orientation.
	 */
	public void dismissPinCodeDialog(){
		if(mDialogPinCode != null && mDialogPinCode.isVisible()){
			mDialogPinCode.dismiss();
		}
		mDialogPinCode = null;
		unlockOrientationChanges();
	}

	/**
	 * Receives button-state and IP-camera notifications; it may be null, and every call site
	 * checks.
	 */
	public void setCameraViewListener(CameraViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the platform status-bar dimension and returns 0 when the resource is missing.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Stops talk and clears selection on every item and on the visible thumbnail views. The loop
	 * stops at the first missing-image view that was selected, leaving later children untouched.
	 */
	protected void unSelectedPreviousThumbnailImage() {

		if(riscoCamView != null){
			riscoCamView.stopTalk();
		}

		// Model flags are cleared first, because the adapter redraws from them.
		for(CameraView cameraView: mCameraViews){
			cameraView.setSelect(false);
		}
		// Only children currently attached to the recycler are visited.
		for (int i = 0; i < mRecyclerViewCameraFragment.getChildCount(); i++) {
			View cameraFrameLayout = mRecyclerViewCameraFragment.getChildAt(i);

			CameraImageThumbnails relativeLayout = (CameraImageThumbnails) cameraFrameLayout
					.findViewById(R.id.cameraImageThumbnail);
			RelativeLayout relativeLayoutMissingImage = (RelativeLayout) cameraFrameLayout
					.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
			if (relativeLayout.isSelected()) {
				relativeLayout.setSelected(false);
			}
			// The break ends the loop at the first selected missing-image view.
			if (relativeLayoutMissingImage.isSelected()) {
				relativeLayoutMissingImage.setSelected(false);
				break;
			}
		}
		cameraAdapter.notifyDataSetChanged();

	}

	/**
	 * Time of the last accepted thumbnail click, in milliseconds, for the 500 ms debounce.
	 */
	long lastThumbnailClicked;

	@Override
	public void onClickCameraItem(View v, CameraView cameraView) {
		long currentTime = System.currentTimeMillis();
		// E.g. clicks at t, t+300 and t+600 ms: the second is dropped and the third accepted.
		if(currentTime - lastThumbnailClicked < 500){
			return;
		}
		lastThumbnailClicked = currentTime;
		// Matching by index rather than by object, so exactly the item with the clicked index is
		// selected.
		for(CameraView currentView : mCameraViews){
			if(cameraView.getIndex() == currentView.getIndex()){
				currentView.setSelect(true);
			}else{
				currentView.setSelect(false);
			}
		}
		cameraAdapter.notifyDataSetChanged();
		onThumbnailClick(v, cameraView);
	}

	/**
	 * Adds an empty placeholder item at the given position; flag 0 marks it as still without
	 * content until setImageOnThumbnail sets flag 1.
	 */
	private void addThumbnailsToThumbnailsStripe(int position) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		CameraView cameraView = new CameraView();
		cameraView.setIndex(position);
		cameraView.setFlag(0);
		cameraView.setVideoFileName(null);
		cameraView.setSelect(false);
		cameraView.setSelectFirst(false);
		mCameraViews.add(cameraView);
	}

	/**
	 * Re-dispatches a click through the item's bound holder; an unbound item is skipped.
	 */
	private synchronized void onThumbnailClick(CameraView cameraView) {
		CameraAdapter.ViewHolder holder = cameraView.getHolder();
		if (holder != null) {
			onThumbnailClick(holder.camerasImageButton, cameraView);
		}

	}

	/**
	 * Selects or toggles a thumbnail. A new selection clears the previous one, stops playback,
	 * caches the selected views and shows the item by its clip name: null shows the image, an
	 * empty name the missing panel, any other name plays the clip. Clicking the already selected
	 * item only toggles its clip.
	 */
	private synchronized void onThumbnailClick(View view, CameraView cameraView) {

		this.mCameraView = cameraView;
		FrameLayout paramsLinearLayout = null;

		final CameraImageThumbnails imageThumbnailsView;
		// A click on the missing-image overlay arrives as a RelativeLayout, so the thumbnail is
		// looked up in its parent frame.
		if (view instanceof RelativeLayout) {
			paramsLinearLayout = (FrameLayout) ((RelativeLayout) view).getParent();
			imageThumbnailsView = (CameraImageThumbnails) paramsLinearLayout
					.findViewById(R.id.cameraImageThumbnail);
		} else {
			imageThumbnailsView = (CameraImageThumbnails) view;
		}
		// The clicked item's camera becomes the fragment's camera for snapshots and live video.
		cameraId = cameraView.getCamId();
		IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
		if (camera != null) {
			mCameraType = camera.getType();
		}
		mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);
		// The selected state of the thumbnail view decides whether this is a new selection or a
		// toggle.
		if (!imageThumbnailsView.isSelected()) {
			unSelectedPreviousThumbnailImage();
			imageThumbnailsView.setSelected(true);
			cameraView.setSelect(true);
			cameraAdapter.notifyDataSetChanged();
			// Any playback of the previous item stops before the new one is shown.
			playFileVideoStop();
			camerasImageThumbnailSelected = imageThumbnailsView;
			if(camerasImageThumbnailSelected!=null) {
				if(VideoEventManager.isCameraIP(imageThumbnailsView.getCameraId())) {
					if (listener != null) {
						listener.hasIpCameraInEvent(true);
					}
				}else{
					if (listener != null) {
						listener.hasIpCameraInEvent(false);
					}
				}
			}
			// The parent frame holds the play icon and the missing-image overlay used by later
			// play and pause calls.
			mThumbnailSelected = (FrameLayout) camerasImageThumbnailSelected.getParent();
			mImageViewThumbnailSelected = (ImageView) mThumbnailSelected
					.findViewById(R.id.imageViewPlayThumbnail);
			mRelativeLayoutThumbnailMissingImageSelected = (RelativeLayout) mThumbnailSelected
					.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);

			// Clip name states: null means an image item, "" means a clip with no file, anything
			// else is a playable file name.
			final String videoName = imageThumbnailsView.getVideoFileName();
			// Image items show the thumbnail's drawable, a loading placeholder when the drawable
			// is not ready, or the missing panel when the thumbnail is hidden.
			if (videoName == null) {
				if (imageThumbnailsView.getVisibility() == View.VISIBLE) {
					mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
					cameraImageView.setVisibility(View.VISIBLE);

					// Saving is offered only when there is a drawable to save.
					if (imageThumbnailsView.getDrawable() != null) {
						saveButton.setVisibility(View.VISIBLE);
						((BitmapDrawable) imageThumbnailsView.getDrawable()).getBitmap();
						cameraImageView.setImageDrawable(imageThumbnailsView.getDrawable());
					} else {
						saveButton.setVisibility(View.GONE);
						// The placeholder is drawn at the current size of cameraImageView.
						cameraImageView.setImageDrawable(writeOnDrawable(getString(R.string.loading)));
					}

				} else {
					saveButton.setVisibility(View.GONE);
					mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
					cameraImageView.setVisibility(View.GONE);
					cameraImageView.setImageDrawable(null);
				}
				saveButton.setText(R.string.download);
			} else if (videoName.equals("")) {
				mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
				cameraImageView.setVisibility(View.GONE);
				saveButton.setText(R.string.download);
				saveButton.setVisibility(View.GONE);
			} else {
				saveButton.setVisibility(View.VISIBLE);
				mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
				if (mLiveViewButtonAlarm != null) {
					mLiveViewButtonAlarm.setVisibility(View.GONE);
				}
				playFileVideoStart(videoName, true);
			}
			// Counter shows the item's own image number, 1-based.
			updateTextViewThumbnailText(imageThumbnailsView.getImageNum());

			setLoadingImageViewVisibility(View.INVISIBLE, null);
			// The event screen leaves the live button state unchanged.
			if (screenType != CameraScreenType.EVENT_LOG_TYPE) {
				liveButton.setEnabled(true);
			}
			if (screenType == CameraScreenType.ALARM_TYPE) {
				if (listener != null) {
					listener.buttonsStatusHasChanged(true, true, false);
				}
			}
		} else {

			// Re-caches the views in case the item was re-bound since it was selected.
			camerasImageThumbnailSelected = imageThumbnailsView;
			mThumbnailSelected = (FrameLayout) camerasImageThumbnailSelected.getParent();
			mImageViewThumbnailSelected = (ImageView) mThumbnailSelected
					.findViewById(R.id.imageViewPlayThumbnail);
			mRelativeLayoutThumbnailMissingImageSelected = (RelativeLayout) mThumbnailSelected
					.findViewById(R.id.relativeLayoutMissingThumbnailFrameLayout);
			// Toggling only applies to clip items.
			if (!TextUtils.isEmpty(mCameraView.getVideoFileName())) {
				playFileVideoToggle();
			}

		}
	}

	/**
	 * Draws text in white, 18 sp, centred on a black bitmap the size of cameraImageView. It needs
	 * the view to be laid out, because createBitmap rejects a zero width or height.
	 */
	public BitmapDrawable writeOnDrawable(String text) {
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		// ARGB_8888 uses 4 bytes per pixel, e.g. 1080 x 810 takes about 3.5 MB.
		Bitmap bitmap = Bitmap.createBitmap(cameraImageView.getWidth(),
				cameraImageView.getHeight(), bitmapConfig);
		Rect bounds = new Rect(0, 0, cameraImageView.getWidth(), cameraImageView.getHeight());
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(UiUtils.sp2px(18)); // Text Size
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(bounds, paint);
		RectF textBounds = new RectF(bounds);
		// Text bounds: the width is the measured text width, the height the font's descent minus
		// its ascent.
		textBounds.right = paint.measureText(text, 0, text.length());
		textBounds.bottom = paint.descent() - paint.ascent();
		// Centring: left = (W - textWidth) / 2, e.g. W = 1080 and a 200 px text give left = 440;
		// top is centred the same way.
		textBounds.left += (bounds.width() - textBounds.right) / 2.0f;
		textBounds.top += (bounds.height() - textBounds.bottom) / 2.0f;
		paint.setColor(Color.WHITE); // Text Color
		// Drawing at top - ascent puts the baseline so that the text's top edge sits at top.
		canvas.drawText(text, textBounds.left, textBounds.top - paint.ascent(),
				paint); // Draw Text
		return new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * Binds and wires the take-image, live and save buttons and sets their visibility per screen.
	 * On the camera screen save starts disabled and live shows only for IP cameras. On the event
	 * screen, with an MS setting and valid MS data, a report button replaces live.
	 */
	private void arrangeButtonsInView(View view) {

		takeImageButton = (Button) view.findViewById(R.id.takePictureButton);

		// Clicks go through takeImageWasPressed, which applies the PIN and permission checks.
		takeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeImageWasPressed();
			}
		});

		liveButton = (Button) view.findViewById(R.id.liveViewButton);
		liveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current still is cleared before any live change.
				cameraImageView.setImageBitmap(null);
				liveWasPressed();
			}
		});

		// Both branches enable save; the camera screen disables it again below.
		if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
			saveImageButtonEnable(true);
		} else {
			saveImageButtonEnable(true);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImageButtonWasPressed();
			}
		});

		// The live button is not made visible for non-IP cameras on the camera screen.
		if (screenType == CameraScreenType.CAMERA_TYPE) {
			takeImageButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			saveImageButtonEnable(false);
			if (VideoEventManager.isCameraIP(cameraId)) {
				liveButton.setVisibility(View.VISIBLE);
			}
		} else if (screenType == CameraScreenType.EVENT_LOG_TYPE
				&& RGUser.getInstance().getMSOnDemandSetting() != null) {
			// The report button appears only for a non-expired record that carries MS data, and
			// the live button is then hidden.
			if (tcpLogRecord != null && tcpLogRecord.getMsd() != null
					&& !RGUser.getInstance().isMSDExpiered(tcpLogRecord)) {
				Button buttonReportMS = (Button) view.findViewById(R.id.msdButton);
				buttonReportMS.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.report_to_ms_drawable_icon, 0, 0);
				buttonReportMS.setVisibility(View.VISIBLE);
				buttonReportMS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onReportToMSDClick();
					}
				});
				liveButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves what is on screen. The missing panel shows an error. With riscoCamView visible and a
	 * thumbnail selected, the clip or frame is saved through saveImage; otherwise the still bitmap
	 * is written to the gallery under a time-stamped name.
	 */
	private void saveImageButtonWasPressed() {

		// Nothing to save while the missing-content panel is visible.
		if (mRelativeLayoutMissingCameraFragment.getVisibility() == View.VISIBLE) {
			String message = getString(R.string.download);
			DialogManager.getInstance().showErrorDialog(getActivity(), message,
					getString(R.string.general_error));

			return;
		}
		// A visible riscoCamView with a selected thumbnail means clip content is shown.
		if (riscoCamView.getVisibility() == View.VISIBLE && camerasImageThumbnailSelected != null) {

			saveImage();
		} else {
			// The cast assumes the still is a BitmapDrawable; a null drawable shows the failure
			// message.
			BitmapDrawable drawable = (BitmapDrawable) cameraImageView.getDrawable();

			if (drawable == null) {
				String message = getString(R.string.download_image_failed);
				DialogManager.getInstance().showErrorDialog(getActivity(), message,
						getString(R.string.general_error));
				return;
			}
			try
			{
				Bitmap bitmap = drawable.getBitmap();
				// Name pattern "MMM-dd-yyyy_HHmmssSSS.jpeg"; the milliseconds make saves in the
				// same second get different names.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS");		String fileName = sdf.format(new Date())+".jpeg";
				// A false result and any exception both show the save-failed message.
				if (PictureUtils.getInstance().saveCameraImage(bitmap,fileName)) {

					String message = getActivity().getString(R.string.save_image_success);
					DialogManager.getInstance().showErrorDialog(
							getActivity(), message,
							getActivity().getString(R.string.save_image));
				} else {
					String message = getActivity().getString(R.string.save_image_failed);
					DialogManager.getInstance().showErrorDialog(
							getActivity(), message,
							getActivity().getString(R.string.save_image));
				}
			}catch(Exception e){
				String message = getActivity().getString(R.string.save_image_failed);
				DialogManager.getInstance().showErrorDialog(
						getActivity(), message,
						getActivity().getString(R.string.save_image));
			}
		}
	}

	/**
	 * Handles back: restores the tab navigation and title for the event screen, or the title, or a
	 * PTZ hint while a walkthrough is open, for the camera screen. It then re-tints the title and
	 * lets the activity pop.
	 */
	private void backButtonWasPressed() {

		FragmentActivity activity = getActivity();
		// A MainScreen host may block the title changes; other hosts always allow them.
		boolean canGoBack = true;
		if (activity instanceof MainScreen) {
			MainScreen mainScreen = (MainScreen) activity;
			canGoBack = mainScreen.canGoBack();
		}
		// The event screen returns to the first tab of the action bar.
		if (screenType == CameraScreenType.EVENT_LOG_TYPE && canGoBack) {
			ActionBar actionBar = activity.getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			if (actionBar.getTabCount() > 0) {
				actionBar.selectTab(actionBar.getTabAt(0));
			}
			activity.setTitle(getResources().getString(R.string.nav_drawer_items_4));
			SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_4);
		} else if (screenType == CameraScreenType.CAMERA_TYPE && canGoBack) {
			// With a walkthrough open, the PTZ info animation is replayed instead of resetting the
			// title.
			WalkthroughFragment cameraWalkthroughFragment = (WalkthroughFragment) activity
					.getSupportFragmentManager().findFragmentByTag("WalkthroughFragment");
			if (cameraWalkthroughFragment == null) {
				activity.setTitle(getResources().getString(R.string.nav_drawer_items_1));

				SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_1);
			} else {
				if (riscoCamView != null) {
					riscoCamView.ptzPlayInfoAnimation();
				}
			}
		}
		// The title colour is re-applied because the title may have just changed.
		if (designController != null) {
			designController.setActionBarTitleTextColor(activity.getActionBar(), activity);
		}
		// Back is always passed on to the activity, whatever happened above.
		activity.onBackPressed();
	}

	/**
	 * Sets the media width and the thumbnail width. The base is the display width, or the height
	 * in landscape or whenever the width exceeds the height. Camera screens use the base, event
	 * screens base - 30, alarm screens base - 120 / (int) density.
	 */
	private void calculateResolutionForCameraImageViewAndThumbnails(int orientation) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Portrait 1080 x 2340 gives a base of 1080: camera 1080, event 1050.
		int cameraImageWidth = metrics.widthPixels;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				|| metrics.widthPixels > metrics.heightPixels) {
			cameraImageWidth = metrics.heightPixels;
		}
		// The 30 px inset matches the frame margins used on non-camera screens.
		if(screenType != CameraScreenType.CAMERA_TYPE) {
			this.cameraImageWidth = cameraImageWidth - 30;
		}else{
			this.cameraImageWidth = cameraImageWidth ;
		}
		// Overrides the line above from the base width: at density 2.75, (int) density is 2, so
		// 1080 - 60 = 1020.
		if (screenType == CameraScreenType.ALARM_TYPE) {
			this.cameraImageWidth = cameraImageWidth - 120 / (int) mScreenDensity;
		}

		// Thumbnails are 7/24 of the base with integer maths, e.g. 1080 * 7 / 24 = 315; a
		// landscape request while the display is still portrait uses the display width.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && metrics.widthPixels < metrics.heightPixels) {
			thumbnailWidth = metrics.widthPixels * 7 / 24;
		} else {
			thumbnailWidth = cameraImageWidth * 7 / 24;
		}
	}


	/**
	 * Sets the live button's text and top icon, padding 9 dp (7 dp for live view), and mirrors the
	 * same look onto the external alarm live button, which it also enables. It is synchronized
	 * because player callbacks and UI code both call it.
	 */
	private synchronized void changeIcon(int iconId, int textID) {
		Activity mActivity = getActivity();
		if(mActivity == null) {
			return;
		}
		String mainButtonTitle = getString(textID);
		liveButton.setText(mainButtonTitle);
		liveButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconId, 0, 0);
		float scale = mActivity.getResources().getDisplayMetrics().density;
		// At density 2.75 the padding is 24 px, or 19 px for live view.
		if (textID != R.string.live_view) {
			liveButton.setCompoundDrawablePadding((int) (9.0f * scale));
		} else {
			liveButton.setCompoundDrawablePadding((int) (7.0f * scale));
		}
		RGSystem system = RGSystem.getInstance();
		// The icon is tinted for the listed designs, or whenever the title is not Record, so the
		// Record icon keeps its own colours otherwise.
		if (system.isUnifiedDesign() || system.isColoredDesign() || system.isFalckDesign() || textID != R.string.record) {
			if (designController != null) {
				designController.setButtonImageColor(liveButton);
			}
		}
		// The alarm screen's external button always follows the main one and is re-enabled on
		// every change.
		if (mLiveViewButtonAlarm != null) {
			mLiveViewButtonAlarm.setText(mainButtonTitle);
			mLiveViewButtonAlarm.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconId, 0, 0);
			if (textID != R.string.live_view) {
				mLiveViewButtonAlarm.setCompoundDrawablePadding((int) (9.0f * scale));
			} else {
				mLiveViewButtonAlarm.setCompoundDrawablePadding((int) (7.0f * scale));
			}
			if(system.isUnifiedDesign() || system.isColoredDesign() || system.isFalckDesign() || textID != R.string.record){
				if(designController != null){
					designController.setButtonImageColor(mLiveViewButtonAlarm);
				}
			}
			mLiveViewButtonAlarm.setEnabled(true);
		}
	}

	/**
	 * Dismisses the report confirmation if it is showing and drops the reference.
	 */
	private void dismissReportToMSDDialog() {
		if (reportToMSDDialog != null && reportToMSDDialog.isShowing()) {
			reportToMSDDialog.dismiss();
		}
		reportToMSDDialog = null;
	}

	/**
	 * Layout last applied; UNDEFINED until the first setLandscapeView or setPortraitView.
	 */
	private enum OrientationMode {
		UNDEFINED, PORTRAIT, LANDSCAPE
	}

	/**
	 * onResume compares this with LANDSCAPE to avoid re-applying the landscape layout.
	 */
	private OrientationMode orientationMode = OrientationMode.UNDEFINED;

	/**
	 * Reads the theme's action bar height in pixels, 0 when the theme does not define it; the
	 * typed array is recycled after use.
	 */
	private int getActionBarSize() {
		final TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		return mActionBarSize;
	}

	/**
	 * Starts or stops recording on the NVR camera if present, otherwise on riscoCamViewBase.
	 * Starting needs storage permission and free space; success switches to Stop and starts
	 * free-space polling. The live button is disabled during the call and re-enabled on every exit
	 * path.
	 */
	private void record(boolean shouldStartRecording) {


		// Disabled at once so that liveWasPressed ignores repeated presses while this runs.
		liveButton.setEnabled(false);
		// With no player there is nothing to record.
		if (riscoCamViewBase == null && mNvrCamera == null) {
			liveButton.setEnabled(true);
			return;
		}
		// Start order: permission, then free space, then player; a failure at any step leaves the
		// Record title.
		if (shouldStartRecording) {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				liveButton.setEnabled(true);
				return;
			}
			int writePermission = ContextCompat
					.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Without permission the request goes out with code 2 and shouldshowRecord marks the
			// button for reset on the next resume; recording is not retried automatically.
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
				liveButton.setEnabled(true);
				shouldshowRecord = true;
				return;
			}
			// Refuses to start when free space is already too low; the periodic check handles
			// running out later.
			if (!VideoEventManager.hasFreeSpace()) {
				String title = getString(R.string.recording_cannot_start);
				DialogManager.getInstance().showErrorDialog(getActivity(), title,
						getString(R.string.not_enought_free_space));
				liveButton.setEnabled(true);
				return;
			}
			// The NVR path records to a new mp4 name and drives riscoCamView's recording indicator
			// itself.
			if (mNvrCamera != null) {
				// The file name is generated for the mp4 extension and passed to riscoCamView so
				// it knows the recording file.
				String fileName = RiscoCamViewBase.getNewFileName(getContext(), "mp4");
				boolean isAlive = mNvrCamera.startRecord(fileName, activity, new NvrCamera.Callback() {
					@Override
					public void onSnapPicture(int camId, Bitmap bitmap) {

					}

					@Override
					public void onSnapPictureError(int errorCode) {

					}

					@Override
					public void onError(String message) {

					}
				});
				// When recording did not start, stop is called to leave the camera in a clean
				// state and the title stays Record.
				if (isAlive) {
					changeIcon(R.drawable.camera_stop_button, R.string.stop);
					// Free-space polling starts only after a successful start.
					mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
					riscoCamView.startRecordIndicator(true, getActivity());
					riscoCamView.setRecordFileName(fileName);
				} else {
					mNvrCamera.stopRecord();
					changeIcon(R.drawable.camera_record_button, R.string.record);
				}
			} else {
				// Non-NVR players report success from startRecord; a failure is followed by a
				// stop.
				boolean isAlive = riscoCamViewBase.startRecord();
				if (isAlive) {
					changeIcon(R.drawable.camera_stop_button, R.string.stop);
					mHandlerMain.postDelayed(mRunnableHasFreeSpace, kHasFreeSpaceCheckInterval);
				} else {
					riscoCamViewBase.stopRecord();
					changeIcon(R.drawable.camera_record_button, R.string.record);
				}
			}
		} else {
			// Polling is removed before stopping, so it cannot fire against a finished recording.
			mHandlerMain.removeCallbacks(mRunnableHasFreeSpace);

			// Only the NVR path turns the recording indicator off here.
			if (mNvrCamera != null) {
				mNvrCamera.stopRecord();
				riscoCamView.startRecordIndicator(false, getActivity());
			} else {
				riscoCamViewBase.stopRecord();
			}

			changeIcon(R.drawable.camera_record_button, R.string.record);
		}
		// Every path that reaches here re-enables the button, including a failed start.
		liveButton.setEnabled(true);
	}

	/**
	 * Alarm screens own a live button outside this layout; changeIcon mirrors text and icon onto
	 * it and clip play hides it.
	 */
	public void setLiveViewButtonAlarm(Button buttonLiveView) {
		mLiveViewButtonAlarm = buttonLiveView;
	}

	/**
	 * Reports visibility of riscoCamView, not whether frames are flowing.
	 */
	public boolean isPlaying() {
		return (riscoCamView.getVisibility() == View.VISIBLE);
	}
	/**
	 * A null value makes the next NVR start create a new NvrCamera.
	 */
	public void setNvrCamera(NvrCamera nvrCamera) {
		mNvrCamera = nvrCamera;
	}

	/**
	 * Implemented by the host activity: it receives the screen type that currently holds media
	 * focus, ALARM_TYPE when media stops.
	 */
	public interface OnAlarmFragmentInteractionListener {
		void setNewCameraFragmentFocus(CameraScreenType screenType);
	}

	/**
	 * The title is the IP camera's name or, for other ids, the zone's name; it is null when
	 * neither lookup finds anything.
	 */
	private void setupHeader() {
		// The same id is treated as a camera id or a zone id, depending on isCameraIP.
		boolean isIpCamera = VideoEventManager.isCameraIP(cameraId);
		String title = null;
		if (isIpCamera) {
			IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
			if (camera != null) {
				title = camera.getName();
			}
		} else {
			Zone zone = RGSystem.getInstance().getZone(cameraId);
			if (zone != null) {
				title = zone.getZoneName();
			}
		}
		// The back button follows the same path as the hardware back key.
		mTextViewTitle.setText(title);

		mImageButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonWasPressed();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (screenType != null) {
			// A null screen type is not written, so restoration later treats the missing key as 0,
			// the camera screen.
			savedInstanceState.putInt(kScreenType, screenType.ordinal());
		}
		savedInstanceState.putInt(kCameraid, cameraId);
		savedInstanceState.putString(kViuid, viuid);
		// The time is stored as a formatted string; parseDate reads it back.
		savedInstanceState.putString(kEventTime, ICAPI.formatDate(eventTime));
		savedInstanceState.putParcelable(kVideoEvent, videoEvent);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Starts live video for cameraId. It shows the loading overlay and tries the NVR path first;
	 * otherwise it picks riscoCamView for camera types 21 and 22 or the ONVIF player for other
	 * types. It then wires the talk, recording and PTZ controls and initialises the chosen player.
	 */
	private void showLiveVideo(RiscoCamViewListener listener) {

		Activity activity = getActivity();
		if(activity == null){
			return;
		}

		// Media focus moves to this screen before playback starts.
		alarmInteractionListener.setNewCameraFragmentFocus(screenType);
		liveButton.setEnabled(false);
		takeImageButtonEnable(true);
		setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.loading_video));
		// Stays true until onStartStreamingSession or a failure path clears it.
		isLoadingVideo = true;
		if (this.listener != null) {
			this.listener.buttonsStatusHasChanged(false,null,null);
		}
		int cameraId = this.cameraId;
		// The field is copied to a local, so the id used below stays fixed even if the field
		// changes.
		IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
		// An unknown camera returns here with the loading overlay left visible.
		if (camera == null) {
			isLoadingVideo = false;
			liveButton.setEnabled(true);
			return;
		}
		mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);

		// A true result means the NVR path has taken over, including its own failure handling.
		if (startLiveVideoFromNvrChannel(camera, listener)) {
			return;
		}

		mCameraType = camera.getType();
		cameraImageView.setVisibility(View.GONE);
		mSurfaceViewRiscoCamView.setVisibility(View.GONE);
		boolean onViv = false;
		// Types 21 and 22 play in riscoCamView; only 22 passes onViv = true to initialize.
		if (camera.getType() == 21) {
			riscoOnvifCameraPlayer.setVisibility(View.GONE);
			riscoCamView.setVisibility(View.VISIBLE);
			mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
			riscoCamViewBase = riscoCamView;
		} else if (camera.getType() == 22) {
			riscoOnvifCameraPlayer.setVisibility(View.GONE);
			riscoCamView.setVisibility(View.VISIBLE);
			mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
			riscoCamViewBase = riscoCamView;
			onViv = true;
		} else {
			// Any other type plays in the ONVIF player, which becomes riscoCamViewBase.
			riscoOnvifCameraPlayer.setVisibility(View.VISIBLE);
			riscoCamView.setVisibility(View.GONE);
			mSurfaceViewRiscoCamView.setVisibility(View.GONE);
			riscoCamViewBase = riscoOnvifCameraPlayer;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The alarm screen uses a single mute-style talk button; other screens use the talk layout
		// with its indicator.
		if (screenType == CameraScreenType.ALARM_TYPE) {
			mImageButtonTalkAlarm.setBackgroundResource(R.drawable.mic_mute_alarm);
			mImageButtonTalkAlarm.setEnabled(true);
			riscoCamView.setTalkButton(mImageButtonTalkAlarm);
		} else {
			riscoCamView.setTalkButton(mRelativelayoutTalk, mImageButtonTalk, mImageViewTalk);
		}
		// riscoCamView's controls are wired even when the ONVIF player streams.
		riscoCamView.setRecordingIndicator(mLinearLayoutRecordingIndicator, mTextViewRecordingIndicator, mImageViewRecordingIndicator);
		riscoCamView.setRelativeLayoutPtzArrows(mRelativeLayoutPtzArrows);
		riscoCamView.setPtzInfoView(mImageViewPtzInfoAnim);
		riscoCamView.setRelativeLayoutPtzPresets(mButtonPtzPreset1, mButtonPtzPreset2, mButtonPtzPreset3,
				mButtonPtzPresetSet, mButtonPtzPresetCompass, mButtonPtzRotateCamera, mButtonFlipCamera, mButtonPtzInfo);
		riscoCamView.setScreenType(screenType);
		// Screen height is passed before screen width.
		riscoCamViewBase.initialize(activity, listener, cameraId, metrics.heightPixels, metrics.widthPixels, onViv, null);
		riscoCamViewBase.setVisibility(View.VISIBLE);
		liveButton.setEnabled(true);
		saveImageButtonEnable(false);
		// Lays the overlays out for the 4:3 size once the player starts.
		initVideoSize();
	}


	/**
	 * External live button supplied for alarm screens; null elsewhere, and every use checks it.
	 */
	private Button mLiveViewButtonAlarm;
	/**
	 * NVR that the channel is played through, from the constructor or found by the camera's NVR
	 * id; once set, it is reused by later starts.
	 */
	private NVR mNvrDevice;

	/**
	 * Decides whether the camera plays through the NVR and, if so, starts that path. It returns
	 * false when the caller should use a direct player, and true otherwise, even when the NVR is
	 * offline and the failure UI will follow after 3 seconds.
	 */
	private boolean startLiveVideoFromNvrChannel(final IpCamera camera, RiscoCamViewListener listener) {
		Activity activity = getActivity();
		if(activity == null){
			return false;
		}

		// A camera that is not NVR-only opened from the camera list always plays directly, and any
		// NVR camera left from before is dropped.
		if (!camera.isOnlyViaNvr() && initScreenType == CameraScreenInitType.CAMERAS_LIST_TYPE) {
			setNvrCamera(null);
			riscoCamView.setInitScreenType(initScreenType);
			return false;
		} else if (!camera.isOnlyViaNvr() && (camera.getNvrId() <= 0 || RiscoDahuaP2PNvr.getInstance().isOffline())) {
			// Not NVR-only and no NVR id, or the NVR offline: play directly and drop any stale NVR
			// camera.
			if (mNvrCamera != null) {
				setNvrCamera(null);
			}
			return false;
		}
		// One NvrCamera per fragment is reused until release() or setNvrCamera(null) clears it.
		if (mNvrCamera == null) {
			setNvrCamera(new NvrCamera(RiscoDahuaP2PNvr.getInstance(),
					camera.getNvrChannelNo(), camera.getId()));
		}
		final WeakReference<CameraFragment> weakReferenceCameraFragment = new WeakReference<CameraFragment>(this);

		riscoOnvifCameraPlayer.setVisibility(View.GONE);
		riscoCamView.setVisibility(View.VISIBLE);

		// The model comes from the camera's key/value parameters; isOnViv decides from it.
		HashMap<String, String> params = GeneralMethods.getMapFromKeyVal(camera.getCameraParameters());
		// The microphone is turned off for NVR playback, here and again after play starts.
		boolean onViv = riscoCamView.isOnViv( params.get("model") );
		riscoCamView.setHasMic(false);
		riscoCamView.setOnViv(onViv);

		riscoCamView.setTalkButton(mRelativelayoutTalk, mImageButtonTalk, mImageViewTalk);
		riscoCamView.setRecordingIndicator(mLinearLayoutRecordingIndicator, mTextViewRecordingIndicator, mImageViewRecordingIndicator);
		riscoCamView.setRelativeLayoutPtzArrows(mRelativeLayoutPtzArrows);
		riscoCamView.setPtzInfoView(mImageViewPtzInfoAnim);
		riscoCamViewBase = riscoCamView;

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// On the alarm screen the single talk button replaces the talk layout set above, and the
		// overlays are sized now.
		if (screenType == CameraScreenType.ALARM_TYPE) {
			mImageButtonTalkAlarm.setBackgroundResource(R.drawable.mic_mute_alarm);
			mImageButtonTalkAlarm.setEnabled(true);
			riscoCamView.setTalkButton(mImageButtonTalkAlarm);
			initVideoSize();
		}

		// PTZ presets and the screen type are wired only outside the alarm screen.
		if(screenType != CameraScreenType.ALARM_TYPE) {
			riscoCamView.setRelativeLayoutPtzPresets(mButtonPtzPreset1, mButtonPtzPreset2, mButtonPtzPreset3,
					mButtonPtzPresetSet, mButtonPtzPresetCompass, mButtonPtzRotateCamera, mButtonFlipCamera, mButtonPtzInfo);
			riscoCamView.setScreenType(screenType);
		}

		// The NVR path always passes onViv = true, unlike the direct path, which does so only for
		// type 22.
		riscoCamViewBase.initialize(activity, listener, camera.getId(), metrics.heightPixels, metrics.widthPixels, true, null);

		// NVR-only with the NVR offline: after 3 seconds the missing-video panel is shown and the
		// session ended, unless the fragment is gone.
		if (camera.isOnlyViaNvr() && RiscoDahuaP2PNvr.getInstance().isOffline()) {
			mHandlerMain.postDelayed(new Runnable() {
				@Override
				public void run() {
					CameraFragment cameraFragment = weakReferenceCameraFragment.get();
					if (cameraFragment != null) {
						cameraFragment.isLoadingVideo = false;
						cameraFragment.setLoadingImageViewVisibility(View.GONE, null);
						cameraFragment.riscoCamView.setVisibility(View.GONE);
						cameraFragment.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
						cameraFragment.cameraImageView.setVisibility(View.GONE);
						cameraFragment.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
						cameraFragment.onEndStreamingSession();
						Log.d(TAG, "NO CAMERA CONNECTED");
					}
				}
			}, 3000);
		} else {
			// The NVR singleton must be given the right device before login or playback.
			RiscoDahuaP2PNvr p2pNvr = RiscoDahuaP2PNvr.getInstance();
			// The constructor's NVR wins; otherwise the first site NVR whose id equals the
			// camera's NVR id is used.
			if (mNvrDevice != null) {
				p2pNvr.setNvr(mNvrDevice);
			} else {
				// When no NVR id matches, setNvr is not called and the singleton keeps its
				// previous device.
				RGSystem system = RGSystem.getInstance();
				ArrayList<NVR> nvrList = system.getSiteDetails().getNVRs();
				if (nvrList != null) {
					for (NVR nvr : nvrList) {
						if (nvr.getId() == camera.getNvrId()) {
							mNvrDevice = nvr;
							p2pNvr.setNvr(mNvrDevice);
							break;
						}
					}
				}
			}
			// Already logged in: the channel connects on the next main-loop pass.
			if (p2pNvr.isLoggedIn()) {
				mHandlerMain.post(new Runnable() {
					@Override
					public void run() {
						CameraFragment cameraFragment = weakReferenceCameraFragment.get();
						if (cameraFragment == null) {
							return;
						}
						cameraFragment.onNvrChannelConnected(camera);
					}
				});
			} else {
				// Otherwise connection waits for login; both outcomes post to the main thread, and
				// a collected fragment causes playback to be stopped instead.
				p2pNvr.addCallback(new RiscoDahuaP2PNvr.Callback() {
					@Override
					public void onConnected(RiscoDahuaP2PNvr nvr) {
						mHandlerMain.post(new Runnable() {
							@Override
							public void run() {
								CameraFragment cameraFragment = weakReferenceCameraFragment.get();

								// The fragment is held only weakly; when it is gone, the stop
								// calls run on the captured instance.
								if (cameraFragment == null) {
									stopRiscoCamVideo();
									playFileVideoStop();
									return;
								}
								cameraFragment.onNvrChannelConnected(camera);
							}
						});
					}

					@Override
					public void onFailed() {
						mHandlerMain.post(new Runnable() {
							@Override
							public void run() {
								CameraFragment cameraFragment = weakReferenceCameraFragment.get();

								if (cameraFragment == null) {
									stopRiscoCamVideo();
									playFileVideoStop();
									return;
								}
								cameraFragment.isLoadingVideo = false;
								cameraFragment.setLoadingImageViewVisibility(View.GONE, null);
								cameraFragment.riscoCamView.setVisibility(View.GONE);
								cameraFragment.mSurfaceViewRiscoCamView.setVisibility(View.GONE);
								cameraFragment.cameraImageView.setVisibility(View.GONE);
								cameraFragment.mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
								cameraFragment.onNvrChannelConnectFail();
							}
						});
					}
				});
				// Login starts after the callback is added, so its result reaches this fragment.
				p2pNvr.login();
			}
			// Saving is disabled while the NVR stream is shown.
			saveImageButtonEnable(false);
		}
		// The caller must not start a direct player after this.
		return true;
	}

	/**
	 * Starts NVR real play once logged in. It sizes the surface, hands over the login handle,
	 * shows the view, and 200 ms later starts playback on a new thread. The result is handled on
	 * the UI thread: overlays and split cameras on success, the missing panel and an ended session
	 * on failure.
	 */
	private void onNvrChannelConnected(final IpCamera camera) {
		try {
			Activity activity = getActivity();
			if (activity == null) {
				stopRiscoCamVideo();
				playFileVideoStop();
				return;
			}
			final WeakReference<CameraFragment> cameraFragmentWeakReference = new WeakReference<CameraFragment>(this);
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int heightPixels = metrics.heightPixels;
			final int widthPixels = metrics.widthPixels;
			// On API 24 and above the surface buffer is fixed to height x width of the display, in
			// that order; initVideoSize covers earlier versions.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				mSurfaceViewRiscoCamView.getHolder().setFixedSize(heightPixels, widthPixels);
			}


			// The player needs the NVR login handle before real play can start.
			riscoCamViewBase.setNvrLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());

			riscoCamViewBase.setVisibility(View.VISIBLE);
			mSurfaceViewRiscoCamView.setVisibility(View.VISIBLE);
			// The 200 ms delay gives the surface time to appear; the size is set again in case it
			// changed.
			mSurfaceViewRiscoCamView.postDelayed(new Runnable() {
				@Override
				public void run() {
					CameraFragment cameraFragment = cameraFragmentWeakReference.get();
					if (cameraFragment == null) {
						return;
					}
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						mSurfaceViewRiscoCamView.getHolder().setFixedSize(heightPixels, widthPixels);
					}
					try {
						// startRealPlay runs on its own thread, so the UI thread is not blocked
						// while the channel opens.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									CameraFragment cameraFragment = cameraFragmentWeakReference.get();
									if (cameraFragment == null) {
										return;
									}
									// startRealPlay gets the surface and this fragment as its
									// listener.
									final boolean ok = mNvrCamera.startRealPlay(getActivity(),
											camera, mSurfaceViewRiscoCamView,
											cameraFragment);
									// The outcome is applied on the UI thread.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// On success the overlays are sized and the
												// channel's camera is split into riscoCamView, with
												// the mic turned off.
												if (ok) {
													initVideoSize();
													riscoCamView.splitCameras(mNvrCamera.getmRiscoDahuaP2PCamera());
													riscoCamView.setHasMic(false);
													riscoCamView.setVisibleMicButton();
												} else {
													// On failure the screen falls back to the
													// missing-video panel and ends the session.
													isLoadingVideo = false;
													setLoadingImageViewVisibility(View.GONE, null);
													riscoCamView.setVisibility(View.GONE);
													mSurfaceViewRiscoCamView.setVisibility(View.GONE);
													cameraImageView.setVisibility(View.GONE);
													mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
													onEndStreamingSession();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					} catch (Exception e) {
						// A thread that cannot be started gets the same fallback as a failed play.
						try {
							isLoadingVideo = false;
							setLoadingImageViewVisibility(View.GONE, null);
							riscoCamView.setVisibility(View.GONE);
							mSurfaceViewRiscoCamView.setVisibility(View.GONE);
							cameraImageView.setVisibility(View.GONE);
							mRelativeLayoutMissingVideoFragment.setVisibility(View.VISIBLE);
							onEndStreamingSession();
						} catch (Exception e2) {
							e.printStackTrace();
						}
					}
				}
			}, 200);
		} catch (Exception e) {

		}
	}

	/**
	 * An NVR connection failure is handled like the end of a stream.
	 */
	private void onNvrChannelConnectFail() {
		onEndStreamingSession();
	}

	/**
	 * Creates one strip item per event image and clip, with at least one placeholder, binds the
	 * adapter and sets the counter to "1/N". Items start empty and are filled later by index.
	 */
	private void showThumbnails() {

		// Images come first in the count, which is why clip positions are offset by the image
		// count.
		int numberOfChannels = VideoEventManager.numberOfImagesInEvent(videoEvent)
				+ VideoEventManager.numberOfVideosInEvent(videoEvent);

		// E.g. 2 images and 1 clip give 3 items; an empty or null event still gets 1 placeholder.
		if (numberOfChannels == 0) {
			numberOfChannels = 1;
		}
		for (int i = 0; i < numberOfChannels; i++) {
			addThumbnailsToThumbnailsStripe(i);
		}
		// The adapter shares mCameraViews, so later edits to the list show after
		// notifyDataSetChanged.
		cameraAdapter = new CameraAdapter(getActivity(),R.layout.thumbnail_frame_layout,
				mCameraViews, thumbnailWidth, this);
		mRecyclerViewCameraFragment.setAdapter(cameraAdapter);
		// Counter starts at the first item, e.g. "1/3".
		updateTextViewThumbnailText(0);
	}

	/**
	 * Stops whatever plays. During an alarm with an NVR camera it stops recording and play, ends
	 * the session, resets riscoCamView and returns. Otherwise it stops the NVR camera, the ONVIF
	 * player if visible, and riscoCamView for camera types 21 or 22 or while it is visible.
	 * Exceptions only clear isLoadingVideo.
	 */
	private void stopRiscoCamVideo() {
		try {
			// During an alarm the NVR teardown is complete on its own and the rest is skipped.
			if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM
					&& mNvrCamera != null) {
				mNvrCamera.stopRecord();
				riscoCamView.startRecordIndicator(false, getActivity());
				mNvrCamera.stopRealPlay();
				isLoadingVideo = false;
				onEndStreamingSession();
				// riscoCamView is reset for types 21 and 22, or whenever it is visible, and the
				// still view comes back.
				if (mCameraType == 22 || mCameraType == 21 || riscoCamView.getVisibility() == View.VISIBLE) {
					filePlayPosition = 0;
					if (riscoCamView != null) {
						riscoCamView.stopAllActions();
						riscoCamView.setVisibility(View.GONE);
					}
					if (mSurfaceViewRiscoCamView != null) {
						mSurfaceViewRiscoCamView.setVisibility(View.GONE);
					}
					if (cameraImageView != null) {
						cameraImageView.setVisibility(View.VISIBLE);
					}
				}
				changeIcon(R.drawable.live_view_button, R.string.live_view);
				return;
			}

			// NVR playback stops first and the session end is reported.
			if (mNvrCamera != null) {
				mNvrCamera.stopRecord();
				if (riscoCamView != null) {
					riscoCamView.startRecordIndicator(false, getActivity());
				}
				mNvrCamera.stopRealPlay();
				isLoadingVideo = false;
				if (riscoCamView != null) {
					riscoCamView.setVisibility(View.GONE);
				}
				if (mSurfaceViewRiscoCamView != null) {
					mSurfaceViewRiscoCamView.setVisibility(View.GONE);
				}
				if (cameraImageView != null) {
					cameraImageView.setVisibility(View.VISIBLE);
				}
				isLoadingVideo = false;
				onEndStreamingSession();
			}

			// Only a visible ONVIF player is stopped; its still view comes back.
			if (riscoOnvifCameraPlayer != null && riscoOnvifCameraPlayer.getVisibility() == View.VISIBLE) {
				riscoOnvifCameraPlayer.stopAllActions();
				riscoOnvifCameraPlayer.setVisibility(View.GONE);
				cameraImageView.setVisibility(View.VISIBLE);
			}

			// Resets the clip position, because riscoCamView is stopped rather than paused.
			if (mCameraType == 22 || mCameraType == 21 || riscoCamView.getVisibility() == View.VISIBLE) {
				filePlayPosition = 0;
				if (riscoCamView != null) {
					riscoCamView.stopAllActions();
					riscoCamView.setVisibility(View.GONE);
				}
				if (mSurfaceViewRiscoCamView != null) {
					mSurfaceViewRiscoCamView.setVisibility(View.GONE);
				}
				if (cameraImageView != null) {
					cameraImageView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			// Any failure still clears the loading state so that later callbacks can hide the
			// overlay.
			isLoadingVideo = false;
		}
	}

	/**
	 * Starts a snapshot: busy UI, buttons off, the event manager released. Type 22 without NVR
	 * uses riscoCamView.takeImage, an NVR camera uses a JPEG snap, and everything else uses
	 * VideoEventManager; the alarm screen uses a separate manager. Results come back through the
	 * did* callbacks.
	 */
	private void takeImage() {
		Log.i(TAG, "takeImage: ");
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Cleared so that onResume does not start a second snapshot.
		isCallPermission.set(false);
		isTakingImage.set(true);
		Log.i(TAG, "takeImage: " + isTakingImage.get());
		setLoadingImageViewVisibility(View.VISIBLE, getString(R.string.taking_image));
		// Non-IP cameras also show the battery-use message until the result arrives.
		if (!VideoEventManager.isCameraIP(cameraId)) {
			setConsumingBatteryMessageViewVisibility(View.VISIBLE);
		}
		takeImageButtonEnable(false);
		saveImageButtonEnable(false);
		if (listener != null) {
			listener.buttonsStatusHasChanged(null, false, null);
		}
		// The shared manager's work is released before the snapshot; it is reused below if still
		// set.
		if (videoManager != null) {
			videoManager.releaseResources();
		}
		// Zoom is reset so the snapshot is not taken at the current zoom level.
		if (riscoCamView != null) {
			riscoCamView.resetZoom();
		}

		// Path choice: type 22 with no NVR camera, an NVR camera, or the event manager.
		IpCamera camera = RGSystem.getInstance().getCamera(cameraId);
		// The type 22 path switches the live button back to live view, because the snapshot uses
		// the camera directly.
		if (camera != null && camera.getType() == 22 && mNvrCamera == null) {
			final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
			final WeakReference<CameraFragment> cameraFragmentWeakReference = new WeakReference<CameraFragment>(this);
			int width = cameraImageView.getWidth();
			int height = cameraImageView.getHeight();
			changeIcon(R.drawable.live_view_button, R.string.live_view);
			// The inline listener forwards only errors and the end of the session; this fragment
			// is also passed in to receive snapshot results.
			riscoCamView.takeImage(activity, cameraId, width, height, new RiscoCamViewListener() {
				@Override
				public void onStreamingError(String errorString) {
					// Button states are reset before the activity check, on every error.
					takeImageButtonEnable(true);
					saveImageButtonEnable(false);
					if (activityWeakReference.get() == null) {
						return;
					}
					CameraFragment cameraFragment = cameraFragmentWeakReference.get();
					if (cameraFragment != null) {
						cameraFragment.onStreamingError(errorString);
					}
				}

				@Override
				public void onEndStreamingSession() {
					if (activityWeakReference.get() == null) {
						return;
					}
					CameraFragment cameraFragment = cameraFragmentWeakReference.get();
					if (cameraFragment != null) {
						cameraFragment.onEndStreamingSession();
					}
				}

				@Override
				public void onPlayFileVideoEnd() {

				}

				@Override
				public void onPlayFileVideoStart() {

				}

				@Override
				public void onStartStreamingSession() {

				}

				@Override
				public void onVideoSizeChanged(int width, int height) {

				}

				@Override
				public void onWifiSignalChanged(int percentage) {

				}
			}, this);
		} else if (mNvrCamera != null && camera != null) {
			// The NVR snap is requested at the size of the still view.
			int width = cameraImageView.getWidth();
			int height = cameraImageView.getHeight();
			mNvrCamera.snap(activity, width, height, new NvrCamera.Callback() {
				@Override
				public void onSnapPicture(int camId, Bitmap bitmap) {
					// The frame is written as a new gallery file; success reports its path through
					// didFinishSnapshot.
					File imageFile = VideoEventManager.getNewFileInGallery(activity.getString(R.string.name_of_app));
					try {
						imageFile.createNewFile();
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// The NVR frame is written as JPEG at quality 100 into a new gallery file.
						// On a write error the failure is reported instead of a snapshot path.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
						byte[] imageBytes = byteArrayOutputStream.toByteArray();
						try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
							fileOutputStream.write(imageBytes);
							fileOutputStream.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
						CameraFragment.this.didFailOperation(0, "", R.string.save_image_failed);
						return;
					}
					// Reported on the caller's thread; didFinishSnapshot posts its UI work itself.
					CameraFragment.this.didFinishSnapshot(camId, imageFile.getAbsolutePath());
				}

				@Override
				public void onSnapPictureError(int errorCode) {
					// Snap errors are reported with an empty description and no resource, so the
					// timed-out text is shown.
					CameraFragment.this.didFailOperation(errorCode, "", 0);
				}

				@Override
				public void onError(String message) {

				}
			});
		} else {
			// A new manager is created when none exists; otherwise this fragment is set again as
			// its listener.
			if (videoManager == null) {
				videoManager = new VideoEventManager(getActivity(), this, screenType);
			} else {
				videoManager.setVideoEventListener(this);
			}
			// An active ONVIF player is stopped before the camera is asked for an image.
			if (riscoOnvifCameraPlayer.isActive()) {
				riscoOnvifCameraPlayer.stopAllActions();
			}
			// Camera and event screens use the shared manager directly.
			if (screenType != CameraScreenType.ALARM_TYPE) {
				videoManager.takeImageWithCamera(cameraId);
			} else {
				// On the alarm screen the shared manager is muted so that its callbacks cannot
				// also reach this fragment during the snapshot.
				videoManager.setVideoEventListener(null);
				// Results are forwarded only while videoManager is still set, and the listener is
				// then restored; the buttons are updated either way.
				snapShotManager = new VideoEventManager(getActivity(), new VideoEventManager.VideoEventAdapter() {
					@Override
					public void didFinishSnapshot(int camId, String path) {
						// After onStop has cleared videoManager, the result is dropped but the
						// buttons are still re-enabled.
						if (videoManager != null) {
							CameraFragment.this.didFinishSnapshot(camId, path);
							videoManager.setVideoEventListener(CameraFragment.this);
						}
						CameraFragment.this.takeImageButtonEnable(true);
						CameraFragment.this.saveImageButtonEnable(true);
					}

					@Override
					public void didFinishSnapshotImage(int camId, Bitmap bitmap) {
						if (videoManager != null) {
							CameraFragment.this.didFinishSnapshotImage(camId, bitmap);
							videoManager.setVideoEventListener(CameraFragment.this);
						}
						CameraFragment.this.takeImageButtonEnable(true);
						CameraFragment.this.saveImageButtonEnable(true);
					}

					@Override
					public void didFailOperation(int errorCode, String errorDescription, int errorResourceID) {
						if (videoManager != null) {
							CameraFragment.this.didFailOperation(errorCode, errorDescription, errorResourceID);
							videoManager.setVideoEventListener(CameraFragment.this);
						}
						CameraFragment.this.takeImageButtonEnable(true);
						CameraFragment.this.saveImageButtonEnable(false);
					}

					@Override
					public void didFindCameraInfo(int camId) {
						if (videoManager != null) {
							CameraFragment.this.didFindCameraInfo(camId);
						}
					}
				}, screenType);
				// On the alarm screen the take button is re-enabled right after the request,
				// without waiting for the result.
				snapShotManager.takeImageWithCamera(cameraId);
				takeImageButtonEnable(true);
			}
		}
		// The live button is enabled again on every path.
		liveButton.setEnabled(true);
	}

	/**
	 * Recording indicator views; riscoCamView drives them once setRecordingIndicator hands them
	 * over.
	 */
	private TextView mTextViewRecordingIndicator;
	private LinearLayout mLinearLayoutRecordingIndicator;
	private ImageView mImageViewRecordingIndicator;
	private ImageButton mImageButtonTalkAlarm;

	/**
	 * Deletes the directory tree depth first and returns whether the directory itself was deleted,
	 * false when it never existed.
	 */
	public boolean deleteDirectory(File path) {
		if (path.exists()) {
			// Each subdirectory is emptied before its own delete.
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		} else {
			Log.e(TAG, "deleteDirectory: Path does not exist");
		}
		// Files and directories must be empty before this delete can succeed.
		return (path.delete());
	}

	/**
	 * Removes the media directory computed in onCreate; nothing happens when it is null.
	 */
	public void deleteAllTemperoraryFiles() {
		if (dirMedia != null) {
			deleteDirectory(dirMedia);
		}
	}

	/**
	 * Shows or hides the battery-use message; hiding a visible message also hides the loading
	 * overlay.
	 */
	private void setConsumingBatteryMessageViewVisibility(final int visibility) {
		// The loading overlay is hidden only when the message was actually visible.
		if (visibility == View.GONE && frameLayoutCameraView.
				findViewById(R.id.textViewCunsumingBatteryMessage).
				getVisibility() == View.VISIBLE) {
			setLoadingImageViewVisibility(View.GONE, null);
			frameLayoutCameraView.
					findViewById(R.id.textViewCunsumingBatteryMessage).
					setVisibility(visibility);
		}else{
			frameLayoutCameraView.
					findViewById(R.id.textViewCunsumingBatteryMessage).
					setVisibility(visibility);
		}
	}

	/**
	 * Fills one strip item with an image path, camera and clip name and redraws. When that item is
	 * selected, the main view is updated. When it is position 0 and no camera is chosen yet, it
	 * also selects the item and adopts its camera. Any exception, such as an index past the end,
	 * is caught and printed.
	 */
	private void setImageOnThumbnail(final int position, String path, int cameraId,
									 String videoFile) {
		try {
			if (cameraAdapter == null) {
				return;
			}
			// The alarm strip grows by one item when the position is just past its end, e.g. size
			// 1 and position 1.
			if (screenType == CameraScreenType.ALARM_TYPE && mCameraViews.size() - 1 < position) {
				CameraView cameraView = new CameraView();
				cameraView.setIndex(position);
				cameraView.setFlag(0);
				cameraView.setVideoFileName(null);
				cameraView.setSelect(false);
				cameraView.setSelectFirst(false);
				mCameraViews.add(cameraView);
			}
			// Flag 1 marks the item as filled, replacing the placeholder's 0.
			mCameraViews.get(position).setBitmap(path);
			mCameraViews.get(position).setCamId(cameraId);
			mCameraViews.get(position).setVideoFileName(videoFile);
			mCameraViews.get(position).setFlag(1);
			cameraAdapter.notifyDataSetChanged();

			// Only a selected item changes the main view.
			if (mCameraViews.get(position).isSelect()) {
				// A null or empty path shows the missing panel instead.
				if (path != null && !path.equalsIgnoreCase("")) {
					if (camerasImageThumbnailSelected != null) {
						// When the selected thumbnail view shows another camera, it is cleared and
						// the item is re-clicked so that the views cache the right camera.
						if (camerasImageThumbnailSelected.getCameraId() != cameraId) {
							camerasImageThumbnailSelected = null;
							Log.d(TAG, "Selected thumnail is not like added");
							if (mCameraViews.get(position).getHolder() != null) {
								onThumbnailClick(mCameraViews.get(position));
							}
						}
					}
					// Same clip-name rules as onThumbnailClick: null is an image, "" a missing
					// clip, anything else a clip to play.
					if (videoFile == null) {
						mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
						cameraImageView.setVisibility(View.VISIBLE);
						saveButton.setVisibility(View.VISIBLE);
						cameraImageView.setImageURI(Uri.parse(path));
					} else if (videoFile.equals("")) {
						// A clip without a file shows the missing panel and cannot be saved.
						mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
						cameraImageView.setVisibility(View.GONE);
						saveButton.setText(R.string.download);
						saveButton.setVisibility(View.GONE);
					} else {
						saveButton.setVisibility(View.GONE);
						mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
						if (mLiveViewButtonAlarm != null) {
							mLiveViewButtonAlarm.setVisibility(View.GONE);
						}
						playFileVideoStart(videoFile, true);
					}
				} else {
					// Selected item without an image: the missing panel is shown.
					saveButton.setVisibility(View.GONE);
					mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
					cameraImageView.setVisibility(View.GONE);
					cameraImageView.setImageDrawable(null);
				}

			}

			// The first item delivered while no camera is chosen becomes the selection and sets
			// the fragment's camera.
			if (position == 0 && this.cameraId == -1) {
				if (camerasImageThumbnailSelected == null) {
					if (VideoEventManager.isCameraIP(cameraId)) {
						if (listener != null) {
							listener.hasIpCameraInEvent(true);
						}
					} else {
						if (listener != null) {
							listener.hasIpCameraInEvent(false);
						}
					}
				}
				// Both the selected and the selected-first flags are set on position 0.
				mCameraViews.get(0).setSelect(true);
				mCameraViews.get(0).setSelectFirst(true);
				cameraAdapter.notifyDataSetChanged();
				this.cameraId = cameraId;
				IpCamera ipCamera = RGSystem.getInstance().getCamera(this.cameraId);
				if (ipCamera != null) {
					mCameraType = ipCamera.getType();
				}
				// The main view shows the first item's image, or the missing panel when it has
				// none.
				if (mCameraViews.get(0).getBitmap() == null) {
					saveButton.setVisibility(View.GONE);
					mRelativeLayoutMissingCameraFragment.setVisibility(View.VISIBLE);
					cameraImageView.setVisibility(View.GONE);
					cameraImageView.setImageDrawable(null);
				} else {
					mRelativeLayoutMissingCameraFragment.setVisibility(View.GONE);
					cameraImageView.setVisibility(View.VISIBLE);
					cameraImageView.setImageURI(Uri.parse(mCameraViews.get(0).getBitmap()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the loading overlay and sets its text when given one; a null text keeps the
	 * previous text. It always hides the missing-video panel too, so callers that show that panel
	 * must call this first.
	 */
	private void setLoadingImageViewVisibility(final int visibility, String loadingText) {
		Log.i(TAG,"setLoadingImageViewVisibility: ");
		Log.i(TAG,"visibility: " + visibility);
		Log.i(TAG,"text: " + loadingText);
		// The overlay's visibility is set whether or not its text view exists.
		if (mLinearLayoutLoadingView != null)
		{
			if (mTextViewLoading != null){
				mLinearLayoutLoadingView.setVisibility(visibility);
				if(loadingText != null){
					mTextViewLoading.setText(loadingText);
				}
			}else{
				mLinearLayoutLoadingView.setVisibility(visibility);
			}
		}
		// Hidden on every call, whatever visibility was asked for.
		if (mRelativeLayoutMissingVideoFragment != null)
		{
			mRelativeLayoutMissingVideoFragment.setVisibility(View.GONE);
		}

	}

	/**
	 * After a rotation, redraws a selected clip at its position in the new layout. A playing clip
	 * is paused and resumed 288 ms later, just ahead. A paused clip goes through resume, pause,
	 * resume, pause over 288 + 256 + 256 ms, ending paused at the same position.
	 */
	private void onConfigurationChangeResumeFilePlay() {

		// Only a selected thumbnail with a clip is handled.
		if ((camerasImageThumbnailSelected != null)
				&& (!TextUtils.isEmpty(mCameraView.getVideoFileName()))
				&& camerasImageThumbnailSelected.isSelected()) {
			// Requires a camera in riscoCamView or an NVR camera.
			if (riscoCamView.getRiscoCamera() != null || mNvrCamera != null) {
				if (isFilePlaying) {
					playFileVideoPause();
					// The file time falls back to 30 when it is not positive.
					float imageCount = riscoCamView.getFileTime();
					if (imageCount <= 0) {
						imageCount = 30f;
					}
					// Resumes slightly ahead: 1 / fileTime / 10, e.g. 1 / 30 / 10 ≈ 0.0033 for the
					// default 30.
					final float currentPosition = (filePlayPosition
							+ (1f / imageCount / 10f));
					// 288 ms gives the new layout time to apply before playback resumes.
					mHandlerMain.postDelayed(new Runnable() {
						@Override
						public void run() {
							playFileVideoResume(currentPosition);
						}
					}, 288);
				} else {
					// The paused position is restored at the end of the sequence.
					final float currentPosition = filePlayPosition;
					riscoCamView.resumeFilePlay(currentPosition, false);
					isFilePlaying = true;

					mHandlerMain.postDelayed(new Runnable() {
						@Override
						public void run() {
							playFileVideoPause();
							mHandlerMain.postDelayed(new Runnable() {
								@Override
								public void run() {
									riscoCamView.resumeFilePlay(currentPosition, false);
									isFilePlaying = true;
									mHandlerMain.postDelayed(new Runnable() {
										@Override
										public void run() {
											playFileVideoPause();
											filePlayPosition = currentPosition;
										}
									}, 256);
								}
							}, 256);
						}
					}, 288);

				}
			}
		}
	}

	/**
	 * Fullscreen landscape: hides the action bar, header and per-screen chrome and sets the window
	 * fullscreen. Media views fill the frame, and 224 ms later the ONVIF stream size is replayed
	 * and the PTZ arrows shown. The talk button is lifted by 16 dp, backgrounds switch to
	 * landscape, and a selected clip is redrawn.
	 */
	private void setLandscapeView() {

		final FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}
		// Recorded first so that onResume does not apply this layout again.
		orientationMode = OrientationMode.LANDSCAPE;
		((MainScreen) activity).actionBarHide();
		mRelativeLayoutHeader.setVisibility(View.GONE);
		// Fullscreen is cleared by setPortraitView and release().
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = activity.getWindow().getDecorView();
		final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		// Alarm screens keep their header rows and only hide the thumbnail strip.
		if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
			view.setPadding(0, 0, 0, 0);
			relativeLayoutCameraTitle.setVisibility(View.GONE);
			relativeLayoutCameraTitle2.setVisibility(View.GONE);
		}else if (screenType == CameraScreenType.ALARM_TYPE) {
			mRecyclerViewCameraFragment.setVisibility(View.GONE);
		} else if (screenType == CameraScreenType.CAMERA_TYPE) {
			view.setPadding(0, 0, 0, 0);
			relativeLayoutCameraTitle.setVisibility(View.GONE);
			relativeLayoutCameraTitle2.setVisibility(View.GONE);
			linearLayoutImageButtons.setVisibility(View.GONE);
		}

		// The frame fills its parent; setPortraitView restores the captured portrait params.
		frameLayoutCameraView
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayoutCameraView.invalidate();


		// This one params object is shared by the still view, both missing panels and both PTZ
		// overlays, so changing it changes all five.
		FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		cameraImageView.setLayoutParams(fullScreenParams);
		mRelativeLayoutMissingCameraFragment.setLayoutParams(fullScreenParams);
		mRelativeLayoutMissingVideoFragment.setLayoutParams(fullScreenParams);

		// The two players share a separate params object.
		FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		riscoOnvifCameraPlayer.setLayoutParams(playerParams);
		riscoCamView.setLayoutParams(playerParams);
		mRelativeLayoutPtzArrows.setLayoutParams(fullScreenParams);
		mImageViewPtzInfoAnim.setLayoutParams(fullScreenParams);

		// 224 ms lets the new layout settle before the stream size is replayed and the PTZ arrows
		// shown.
		frameLayoutCameraView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(riscoOnvifCameraPlayer.getVisibility() == View.VISIBLE){
					riscoOnvifCameraPlayer.post(new Runnable() {
						@Override
						public void run() {
							// Replays only for a live stream with a known size, not during clip
							// play.
							if(!isFilePlaying && mWidthVideo > 0 && mHeightVideo >0 ){
								onVideoSizeChanged(mWidthVideo, mHeightVideo);
							}
						}
					});

				}
				if (riscoCamView != null) {
					riscoCamView.ptzArrowsShow();
				}
			}
		}, 224);
		// The talk button keeps its portrait margins and is raised 16 dp, e.g. 44 px at density
		// 2.75.
		FrameLayout.LayoutParams imageButtonLayoutParams = new FrameLayout.LayoutParams(
				paramsOfImageButtonTalkAlarm.width, paramsOfImageButtonTalkAlarm.height);
		imageButtonLayoutParams.setMargins(paramsOfImageButtonTalkAlarm.leftMargin, 0, 0,
				paramsOfImageButtonTalkAlarm.bottomMargin + (int) (16 * mScreenDensity));
		imageButtonLayoutParams.gravity = Gravity.START| Gravity.BOTTOM;
		mImageButtonTalkAlarm.setLayoutParams(imageButtonLayoutParams);

		// Event and alarm screens use the landscape frame and a black frame background.
		if (screenType != CameraScreenType.CAMERA_TYPE) {
			cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape, getActivity().getTheme()));
			riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape, getActivity().getTheme()));
			riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_landscape, getActivity().getTheme()));
			frameLayoutCameraView.setBackgroundColor(Color.BLACK);
		}

		// Redraws a selected clip for the new size.
		onConfigurationChangeResumeFilePlay();
		// An active ONVIF player rebuilds its view for the new size.
		if(riscoOnvifCameraPlayer.isActive()){
			riscoOnvifCameraPlayer.initPlayerView();
		}

	}

	/**
	 * Restores portrait: clears fullscreen, shows per-screen chrome, and puts back the captured
	 * params. It then recomputes the 4:3 box, re-applies padding and backgrounds, and replays
	 * either the stream size or the clip redraw. Only missing resources are caught.
	 */
	private void setPortraitView() {

		try {
			Activity activity = getActivity();
			if(activity == null){
				return;
			}
			// onResume compares against this to decide whether landscape must be applied again.
			orientationMode = OrientationMode.PORTRAIT;
			View decorView = activity.getWindow().getDecorView();
			final int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			decorView.setSystemUiVisibility(uiOptions);
			// Undoes the fullscreen flag added by setLandscapeView.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (screenType == CameraScreenType.EVENT_LOG_TYPE) {
				int metrics = getActionBarSize();
				view.setPadding(0, metrics, 0, 0);
				// The action bar reappears only outside an alarm.
				if (!isAlarmActivated) {
					((MainScreen) activity).actionBarShow();
				}
				relativeLayoutCameraTitle.setVisibility(View.VISIBLE);
				relativeLayoutCameraTitle2.setVisibility(View.VISIBLE);
			} else if (screenType == CameraScreenType.ALARM_TYPE) {
				// The alarm frame is resized from a fresh portrait width, since its saved params
				// may hold the landscape size.
				calculateResolutionForCameraImageViewAndThumbnails(Configuration.ORIENTATION_PORTRAIT);
				paramsOfFrameLayoutCameraView.width = (int) cameraImageWidth;
				paramsOfFrameLayoutCameraView.height = (int) (0.75f * cameraImageWidth);
				mRecyclerViewCameraFragment.setVisibility(View.VISIBLE);
			} else if (screenType == CameraScreenType.CAMERA_TYPE) {
				mRelativeLayoutHeader.setVisibility(View.VISIBLE);
				relativeLayoutCameraTitle.setVisibility(View.VISIBLE);
				relativeLayoutCameraTitle2.setVisibility(View.VISIBLE);
				linearLayoutImageButtons.setVisibility(View.VISIBLE);
				if (mQuickButtonsController != null) {
					mQuickButtonsController.setQuickButtonsEditMode(false);
				}
			}
			// Putting back the params captured in onCreateView restores the portrait box sizes.
			frameLayoutCameraView.setLayoutParams(paramsOfFrameLayoutCameraView);
			frameLayoutCameraView.invalidate();

			// The still view and both missing panels share paramsOfCameraImageView, as in
			// onCreateView.
			cameraImageView.setLayoutParams(paramsOfCameraImageView);
			mRelativeLayoutMissingCameraFragment.setLayoutParams(paramsOfCameraImageView);
			mRelativeLayoutMissingVideoFragment.setLayoutParams(paramsOfCameraImageView);
			// riscoCamView gets paramsOfRiscoCamView back; the PTZ overlays below share this same
			// object.
			riscoCamView.setLayoutParams(paramsOfRiscoCamView);

			riscoOnvifCameraPlayer.setLayoutParams(paramsOfNewRiscoCamView);
			mImageButtonTalkAlarm.setLayoutParams(paramsOfImageButtonTalkAlarm);
			// Recomputes for portrait in case the display size changed while in landscape.
			calculateResolutionForCameraImageViewAndThumbnails(Configuration.ORIENTATION_PORTRAIT);
			cameraImageView.getLayoutParams().width = (int) cameraImageWidth;
			cameraImageView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

			mRelativeLayoutMissingCameraFragment.getLayoutParams().width = (int) cameraImageWidth;
			mRelativeLayoutMissingCameraFragment.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

			mRelativeLayoutMissingVideoFragment.getLayoutParams().width = (int) cameraImageWidth;
			mRelativeLayoutMissingVideoFragment.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

			riscoOnvifCameraPlayer.getLayoutParams().width = (int) cameraImageWidth;
			riscoOnvifCameraPlayer.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

			riscoCamView.getLayoutParams().width = (int) cameraImageWidth;
			riscoCamView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3 / 4;

			// Setting the shared params and then their width to riscoCamView's width touches the
			// same object riscoCamView uses.
			mRelativeLayoutPtzArrows.setLayoutParams(paramsOfRiscoCamView);
			mRelativeLayoutPtzArrows.getLayoutParams().width = riscoCamView.getLayoutParams().width;
			mRelativeLayoutPtzArrows.getLayoutParams().height = riscoCamView.getLayoutParams().height;

			mImageViewPtzInfoAnim.setLayoutParams(paramsOfRiscoCamView);
			mImageViewPtzInfoAnim.getLayoutParams().width = riscoCamView.getLayoutParams().width;
			mImageViewPtzInfoAnim.getLayoutParams().height = riscoCamView.getLayoutParams().height;

			// Padding is posted so it applies after the new params take effect.
			if (screenType != CameraScreenType.CAMERA_TYPE) {
				final int imagePadding = (int) (4 * getResources().getDisplayMetrics().density);
				// 4 dp on each side, e.g. 11 px at density 2.75.
				cameraImageView.post(new Runnable() {
					@Override
					public void run() {
						cameraImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
					}
				});
				if (screenType == CameraScreenType.ALARM_TYPE) {
					frameLayoutCameraView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
					riscoCamView.setBackground(null);
					cameraImageView.setBackground(null);
					riscoOnvifCameraPlayer.setBackground(null);
				} else {
					cameraImageView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
					riscoOnvifCameraPlayer.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
					riscoCamView.setBackground(getResources().getDrawable(R.drawable.camera_image_background_portrait));
				}
			}
			// A live stream with a known size is replayed; otherwise a selected clip is redrawn.
			if(!isFilePlaying && mWidthVideo > 0 && mHeightVideo >0 ){
				onVideoSizeChanged(mWidthVideo, mHeightVideo);
			}else{
				onConfigurationChangeResumeFilePlay();
			}
			if (riscoCamView != null) {
				riscoCamView.ptzArrowsShow();
			}
			if(riscoOnvifCameraPlayer.isActive()){
				riscoOnvifCameraPlayer.initPlayerView();
			}
		}catch (Resources.NotFoundException ex){
			// Only a missing resource is caught here; any other exception propagates.
			ex.printStackTrace();
		}
	}

	@Override
	public void alarmViewShown() {
		// When the alarm overlay appears over a camera or event screen, media stops; event screens
		// also reset clip play.
		if(screenType != CameraScreenType.ALARM_TYPE){
			if(screenType == CameraScreenType.EVENT_LOG_TYPE){
				playFileVideoStop();
			}else {
				stopRiscoCamVideo();
			}
		}
	}

	@Override
	public void alarmViewHidden() {
		// When the overlay hides, the event screen tells the listener again whether the selected
		// thumbnail's camera is an IP camera.
		if(screenType == CameraScreenType.EVENT_LOG_TYPE){
			if(camerasImageThumbnailSelected!=null) {
				if(VideoEventManager.isCameraIP(camerasImageThumbnailSelected.getCameraId())) {
					if (listener != null) {
						listener.hasIpCameraInEvent(true);
					}
				}else{
					if (listener != null) {
						listener.hasIpCameraInEvent(false);
					}
				}
			}
		}
	}

	/**
	 * Save image handler
	 */
	public void saveImage() {

		// Saves the selected media. It needs storage permission, with a retry runnable under code
		// 2. It needs a gallery file and an existing file for the selected item's clip name. A
		// selected visible clip is copied through saveClip; otherwise riscoCamView writes a
		// picture taken from that file.
		FragmentActivity activity = getActivity();
		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without permission the retry runnable is stored under key 2, matching the request code,
		// and this call returns.
		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			final WeakReference<CameraFragment> cameraFragmentWeakReference = new WeakReference<CameraFragment>(this);
			final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
			Runnable writeExternalStorageRunnable = new Runnable() {
				@Override
				public void run() {
					Activity activity = activityWeakReference.get();
					if(activity == null){
						return;
					}
					CameraFragment cameraFragment = cameraFragmentWeakReference.get();
					if(cameraFragment == null){
						return;
					}
					cameraFragment.saveImage();
				}
			};
			// The runnable calls saveImage again once the permission result arrives.
			SharedState.getInstance().setMapRunnable(2, writeExternalStorageRunnable);
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2);
			return;
		}

		// No gallery file means the save cannot start; the message says video or image depending
		// on the selected file's extension.
		File file = VideoEventManager.getNewFileInGallery(getString(R.string.name_of_app));
		if(file == null){
			String message = getString(R.string.download_image_failed);
			// getFileName reads only visible selected thumbnails.
			if(getFileName() != null && isVideoFile(getFileName())) {
				message = getString(R.string.save_video_failed);
			}
			DialogManager.getInstance().showErrorDialog(getActivity(), message,
					getString(R.string.general_error));
			return;
		}

		// The clip file is resolved in the video files directory from the clicked item's clip
		// name.
		File mediaDirectory = VideoEventManager.getVideoFilesDir(getActivity());
		File movFile = new File(mediaDirectory, mCameraView.getVideoFileName());
		if (!movFile.exists()) {
			String message = getString(R.string.download_image_failed);
			// Names containing ".mp4" or ".avi" get the video-failed message.
			if(mCameraView.getVideoFileName().contains(".mp4") || mCameraView.getVideoFileName().contains(".avi")){
				message = getString(R.string.save_video_failed);
			}
			DialogManager.getInstance().showErrorDialog(getActivity(), message,
					getString(R.string.general_error));
			return;
		}

		// A selected visible clip is copied as a video; otherwise a picture taken from the file is
		// written to the gallery file.
		if (getFileName() != null) {
			saveClip();
		} else {
			riscoCamView.savePicture(movFile.getAbsolutePath(),file.getAbsolutePath());
		}
	}

	private boolean isVideoFile(String fileName){

		// One or more non-whitespace characters, then a dot and a listed extension,
		// case-insensitive, e.g. "clip.MP4" matches while "my clip.mp4" and "a.jpg" do not.
		String videoFile = "([^\\s]+(\\.(?i)(webm|mpg|oog|mp4|m4p|m4v|avi|wmv|mov|flv))$)";
		Pattern p = Pattern.compile(videoFile);

		// matches() requires the whole name to fit the pattern.
		return p.matcher(fileName).matches();

	}

	private void saveClip() {

		// Copies the selected clip into the gallery in the background and shows a success or
		// failure alert. It needs storage permission and has the same retry-under-key-2 flow as
		// saveImage.
		final FragmentActivity activity = getActivity();
		if(activity == null){
			return;
		}
		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			final WeakReference<CameraFragment> cameraFragmentWeakReference = new WeakReference<CameraFragment>(this);
			final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
			Runnable writeExternalStorageRunnable = new Runnable() {
				@Override
				public void run() {
					Activity activity = activityWeakReference.get();
					if(activity == null){
						return;
					}
					CameraFragment cameraFragment = cameraFragmentWeakReference.get();
					if(cameraFragment == null){
						return;
					}
					cameraFragment.saveClip();
				}
			};
			SharedState.getInstance().setMapRunnable(2, writeExternalStorageRunnable);
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2);
			return;
		}

		String fileName = getFileName();
		if (fileName == null) {
			saveClipDispalyAlert(false);
			return;
		}
		// The extension is the text after the last dot, e.g. "mp4" for "a.b.mp4"; with no dot it
		// stays null.
		String orginalExt = null;
		int index = fileName.lastIndexOf(".");
		if (index != -1 && index < fileName.length()) {
			orginalExt = fileName.substring(index + 1);
		}

		// The new name carries the original extension.
		String newName = VideoEventManager.createFileName(orginalExt);
		File newFile = new File(getMediaPathSaved(), newName);
		// Tries names in DCIM/Camera until one is free, inserting a counter before the last four
		// characters, e.g. "abc.mp4" gives "abc0.mp4", then "abc1.mp4".
		int count = 0;
		while (newFile.exists()) {
			newFile = new File(getMediaPathSaved(), fileName.substring(0, fileName.length() - 4)
					+ count + fileName.substring(fileName.length() - 4));
			count++;
		}

		// The source is the clip in the video files directory; the destination comes from
		// RiscoCamViewBase for the same name.
		File mediaDirectory = VideoEventManager.getVideoFilesDir(getActivity());
		File movFile = new File(mediaDirectory, fileName);
		// getNewFileWithName gets the context and the clip's own name.
		File newFilePath = RiscoCamViewBase.getNewFileWithName(getContext(), fileName);

		// The loading dialog and the copy start on the UI thread; saveVideo runs one of the two
		// runnables depending on the outcome.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().showLoadingDialog(activity, null);
				// Each outcome dismisses the dialogs and shows its alert through
				// saveClipDispalyAlert.
				PictureUtils.getInstance().saveVideo(movFile, newFilePath, new Runnable() {
					@Override
					public void run() {
						saveClipDispalyAlert(true);
					}
				}, new Runnable() {
					@Override
					public void run() {
						saveClipDispalyAlert(false);
					}
				});
			}
		});


	}

	/**
	 * DCIM/Camera under external storage up to API 28, under the fixed "/sdcard" path from API 29
	 * on.
	 */
	private File getMediaPathSaved() {
		File mediaPath;
		// P is API 28, so API 28 still uses getExternalStorageDirectory.
		if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
			mediaPath = Environment.getExternalStorageDirectory();
		} else {
			mediaPath = new File("/sdcard");
		}

		// The folder path is returned without being created.
		String mediaFolder = mediaPath.getPath() + "/DCIM/Camera/";
		return new File(mediaFolder);
	}

	/**
	 * Returns the clip name of the first visible selected thumbnail, or null when none is visible
	 * or selected.
	 */
	private String getFileName() {
		// Only attached children are scanned, so a selection scrolled out of view is not found.
		for (int i = 0; i < mRecyclerViewCameraFragment.getChildCount(); i++) {
			CameraImageThumbnails view = (CameraImageThumbnails) mRecyclerViewCameraFragment
					.getChildAt(i).findViewById(R.id.cameraImageThumbnail);
			if (view.isSelected()) {
				return view.getVideoFileName();
			}
		}
		// Null sends saveImage to the picture path and makes saveClip show a failure.
		return null;
	}

	/**
	 * Closes the loading dialog and any other dialog, then shows the save result; exceptions are
	 * printed.
	 */
	private void saveClipDispalyAlert(boolean isSucceed) {
		try {
			// Both dialog kinds are closed so the result alert is the only one shown.
			DialogManager.getInstance().dismissDialogLoading();
			DialogManager.getInstance().dismissDialog();
			if (isSucceed) {
				String message = RiscoApplication.getCurrentInstance()
						.getString(R.string.video_saved_in_gallaery);
				DialogManager.getInstance().showErrorDialog(getActivity(), message,
						getString(R.string.save));
			} else {
				String message = RiscoApplication.getCurrentInstance()
						.getString(R.string.save_clip_failed);
				DialogManager.getInstance().showErrorDialog(getActivity(), message,
						getString(R.string.general_error));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets the save button's state before its icon, because adjustSaveImageButton reads isEnabled.
	 */
	private void saveImageButtonEnable(boolean b) {
		if(saveButton == null){
			return;
		}
		// Does nothing when the button is not yet bound.
		saveButton.setEnabled(b);
		adjustSaveImageButton();
	}

	/**
	 * Same order as saveImageButtonEnable, for the take-image button.
	 */
	private void takeImageButtonEnable(boolean b) {
		if(takeImageButton == null){
			return;
		}
		takeImageButton.setEnabled(b);
		adjustTakeImageButton();
	}

	/**
	 * Shows the 1-based item number over the adapter's item count, e.g. index 0 of 3 items gives
	 * "1/3"; it needs cameraAdapter to be set.
	 */
	private void updateTextViewThumbnailText(int currentImage) {
		textViewThumbnailNumbers.setText(String.valueOf(currentImage + 1) + "/" + String.valueOf(cameraAdapter.getItemCount())) ;
	}

}
