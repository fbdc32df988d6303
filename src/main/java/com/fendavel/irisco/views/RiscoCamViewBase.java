/*
 * Base FrameLayout for camera video views. It supplies default no-op playback, recording and
 * initialization hooks, with startRecord and startRealPlay reporting true. It also holds model
 * checks that depend on screenInitType and static helpers that build time-stamped file paths under
 * an app-named folder on external storage. resetZoom acts only once digitalZoom has been set.
 */
package com.fendavel.irisco.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.utils.RiscoAppEnvironment;
import com.fendavel.irisco.utils.RiscoDahuaP2PCamera;
import com.fendavel.irisco.utils.VideoEventManager;
import com.fendavel.irisco.views.digitalzoom.RiscoDigitalZoom;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Base class for views that show video of the cameras
 */
public abstract class RiscoCamViewBase extends FrameLayout {

	private static final String TAG = "RiscoCamViewBase";

	protected RiscoDigitalZoom digitalZoom;
	/**
	 * Defaults to the camera list type; setInitScreenType changes it, which affects
	 * isCameraHasSpeaker.
	 */
	protected CameraFragment.CameraScreenInitType screenInitType = CameraFragment.CameraScreenInitType.CAMERAS_LIST_TYPE;

	public RiscoCamViewBase(Context context) {
		super(context);
	}

	public RiscoCamViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInitScreenType (CameraFragment.CameraScreenInitType initScreenType){
		screenInitType = initScreenType;
	}

	/**
	 * Returns false for a null model or the NVR gallery screen type. The indexOf checks are
	 * case-sensitive prefix matches, while the contains checks upper-case the model and match
	 * anywhere. For example, "ipc-k22-x" fails the prefix tests but passes contains("IPC-K22").
	 */
	public boolean isCameraHasSpeaker( String modelType ){
		if ( modelType == null )return false;
		if ( screenInitType == CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE ) {
			return false;
		} else {
			return (modelType.indexOf("IPC-K100") == 0 ||
					modelType.indexOf("IPC-KW100W") == 0 ||
					modelType.indexOf("IPC-K15") == 0 ||
					modelType.indexOf("IPC-K22P") == 0 ||
					modelType.indexOf("IPC-K22") == 0 ||
					modelType.indexOf("IPC-A15") == 0 ||
					modelType.toUpperCase().contains("IPC-K22") ||
					modelType.toUpperCase().contains("IPC-K22P") ||
					modelType.toUpperCase().contains("RVCM11W1500A") ||
					modelType.toUpperCase().contains("IPC-A26H")||
					modelType.toUpperCase().contains("RVCM61H1700A"));
		}
	}

	/**
	 * True when the model contains either substring, case-sensitively; false for null or no match.
	 */
	public boolean isOnViv( String model ){
		boolean result = false;

		if ( model != null ) {

			if ( model.contains("SD49225T-HN") ) {
				result = true;
			} else if ( model.contains("RVCM82E0800A") ) {
				result = true;
			}
		}

		return result;
	}

	public void pauseRealPlay(){};

	public void resumeRealPlay(){};

	public void stopAllActions(){};

	/**
	 * If the name has a dot, it is replaced by a "MMM-dd-yyyy_HHmmssSSS" timestamp plus the text
	 * from the last dot on. For example, "clip.mp4" becomes the timestamp plus ".mp4". A name
	 * without a dot is used unchanged. The month abbreviation follows the default locale. An
	 * existing file at the path is deleted, and the result of the delete is not checked.
	 */
	public static File getNewFileWithName (Context context, String name ){
		String fileName = name;
		if ( name.lastIndexOf(".") != -1 ){
			fileName = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date()) + name.substring(name.lastIndexOf("."));
		}

		File target = new File( getRootDir(context), fileName );
		if (target.exists()){
			target.delete();
		}
		return target;
	}

	/**
	 * Defaults the extension to "avi".
	 */
	public static String getNewFileName (Context context){
		return getNewFileName(context, "avi");
	}

	/**
	 * Returns only the absolute path; the file itself is not created. Any existing file at that
	 * path is deleted first.
	 */
	public static String getNewFileName(Context context, String extension) {
		String fileName = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS").format(new Date());
		File target = new File( getRootDir(context), fileName + "." + extension);
		if (target.exists()){
			target.delete();
		}
		return target.getAbsolutePath();
	}



	/**
	 * Creates the folder on every call and ignores whether mkdirs succeeds, so the returned File
	 * may not exist.
	 */
	protected File getRootDir () {
		File file = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + getContext().getString(R.string.name_of_app) + File.separator);
		file.mkdirs();
		return file;
	}

	public static File getRootDir (Context context){
		File file = new File(RiscoAppEnvironment.getExternalStorageDirectory() + File.separator + context.getString(R.string.name_of_app) + File.separator);
		file.mkdirs();
		return file;
	}

	public boolean startRecord(){
		return true;
	};
	public void stopRecord(){};

	public boolean startRealPlay(){
		return true;
	}
	public void stopRealPlay(){};

	public void startFilePlay( String filePath, boolean isOpenCam ) {};
	public void stopFilePlay (){};

	public void setNvrLoginHandle( long lLoginHandle ){};

	public void splitCameras(RiscoDahuaP2PCamera camera){};

	/**
	 * Does nothing while digitalZoom is null.
	 */
	public void resetZoom (){
		if ( digitalZoom != null ) {
			digitalZoom.resetZoom();
		}
	}

	public void initialize(Activity activity, RiscoCamViewListener riscoCamViewListener, int channelNumber, int port, int streamType, boolean fullSizeMode, VideoEventManager.VideoEventListener videoEventListener){};

	public void initialize(Activity activity, RiscoCamViewListener riscoCamViewListener, String host, boolean fullSizeMode, int screenRotation){};

	public void takeImage (Activity activity, int screenRotation, int side, int resamplingType, RiscoCamViewListener riscoCamViewListener, VideoEventManager.VideoEventListener videoEventListener){};

	public void reportError(String error) {};
}
