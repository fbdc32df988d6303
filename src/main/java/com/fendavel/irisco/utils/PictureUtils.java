package com.fendavel.irisco.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves camera pictures and clips into the app's media folder, where the clips screen lists them,
 * and tells the media scanner so the gallery shows them.
 */
public class PictureUtils {

    private static final String TAG = "PictureUtils";
    private static PictureUtils sInstance;

    private final Handler mHandlerMain = new Handler(Looper.getMainLooper());

    public static synchronized PictureUtils getInstance() {
        if (sInstance == null) {
            sInstance = new PictureUtils();
        }
        return sInstance;
    }

    /**
     * Writes the bitmap as a JPEG under the given file name. False when there is no bitmap or
     * the file cannot be written.
     */
    public boolean saveCameraImage(Bitmap bitmap, String fileName) {
        if (bitmap == null || fileName == null) {
            return false;
        }
        RiscoApplication application = RiscoApplication.getCurrentInstance();
        File directory = VideoEventManager.getAppMediaDirectory(application.getString(R.string.name_of_app));
        if (directory == null) {
            return false;
        }
        File file = new File(directory, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                file.delete();
                return false;
            }
        } catch (IOException e) {
            LogDebug.e(TAG, "saveCameraImage: " + e.getMessage());
            file.delete();
            return false;
        }
        VideoEventManager.galleryAddPic(application, file);
        return true;
    }

    /**
     * Copies a clip off the calling thread, then runs onSuccess or onFailure on the main thread.
     */
    public void saveVideo(File source, File target, Runnable onSuccess, Runnable onFailure) {
        new Thread(() -> {
            boolean saved = copy(source, target);
            if (saved) {
                VideoEventManager.galleryAddPic(RiscoApplication.getCurrentInstance(), target);
            }
            Runnable result = saved ? onSuccess : onFailure;
            if (result != null) {
                mHandlerMain.post(result);
            }
        }, "SAVE_VIDEO").start();
    }

    private static boolean copy(File source, File target) {
        if (source == null || target == null || !source.isFile()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LogDebug.e(TAG, "saveVideo: " + e.getMessage());
            target.delete();
            return false;
        }
    }
}
