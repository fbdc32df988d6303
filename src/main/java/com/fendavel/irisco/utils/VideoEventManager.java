package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.VideoEvent;
import com.fendavel.irisco.cloud.model.Zone;
import com.fendavel.irisco.cloud.response.GetVideoEventByUID;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.cloud.response.TriggerZoneCamera;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The media of panel events and of PIR cameras, and the app's media folders.
 * <p>
 * A video event (cloud.model.VideoEvent) carries its media as
 * {"images":[{"cameraId":3,"url":".."}], "videos":[{"cameraId":3,"url":".."}]}; a relative url is
 * on the cloud server. getImagesForEvent fetches them into getVideoFilesDir and reports the images
 * (camera id, local path) and then each clip (index, camera id and file name, "" when it could not
 * be fetched). A PIR camera takes a picture when the panel is asked through
 * ControlPanel/TriggerZoneCamera; the answer is a video event with the picture.
 * <p>
 * Results go to the listener on the worker thread. While the manager is not active (its screen is
 * paused) they are held and delivered when it becomes active again. releaseResources drops the
 * work in progress.
 */
public class VideoEventManager {

    private static final String TAG = "VideoEventManager";
    private static final int TIMEOUT_MS = 60 * 1000;
    /**
     * Recording stops, or does not start, below this much free space.
     */
    static final long MIN_FREE_SPACE_BYTES = 100L * 1024 * 1024;
    private static final String VIDEO_FILES_FOLDER = "videoevents";

    public interface VideoEventListener {
        void didGetVideoEvent(VideoEvent videoEvent);

        void didFailOperation(int errorCode, String errorDescription, int errorResourceID);

        void didFindCameraInfo(int cameraId);

        void didFinishOperation();

        void didFinishSnapshot(int cameraId, String path);

        void didFinishSnapshotImage(int cameraId, Bitmap bitmap);

        void didReceiveNewImages(ArrayList<Pair<Integer, String>> images);

        void didReceiveNewVideos(int index, Pair<Integer, String> video);
    }

    /**
     * A listener that ignores every call; override the ones needed.
     */
    public static class VideoEventAdapter implements VideoEventListener {
        @Override
        public void didGetVideoEvent(VideoEvent videoEvent) {
        }

        @Override
        public void didFailOperation(int errorCode, String errorDescription, int errorResourceID) {
        }

        @Override
        public void didFindCameraInfo(int cameraId) {
        }

        @Override
        public void didFinishOperation() {
        }

        @Override
        public void didFinishSnapshot(int cameraId, String path) {
        }

        @Override
        public void didFinishSnapshotImage(int cameraId, Bitmap bitmap) {
        }

        @Override
        public void didReceiveNewImages(ArrayList<Pair<Integer, String>> images) {
        }

        @Override
        public void didReceiveNewVideos(int index, Pair<Integer, String> video) {
        }
    }

    private interface Delivery {
        void deliver(VideoEventListener listener);
    }

    private final WeakReference<Activity> mWeakActivity;
    private final Context mContext;
    private volatile VideoEventListener mListener;
    private boolean mIsActive = true;
    private final ArrayList<Delivery> mPending = new ArrayList<>();
    /**
     * Bumped by releaseResources; work started under an older value delivers nothing.
     */
    private final AtomicInteger mGeneration = new AtomicInteger();

    public VideoEventManager(Activity activity, VideoEventListener listener, CameraFragment.CameraScreenType screenType) {
        mWeakActivity = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mListener = listener;
    }

    public void setVideoEventListener(VideoEventListener listener) {
        mListener = listener;
    }

    /**
     * Results that arrived while inactive are delivered when it becomes active.
     */
    public void setActive(boolean active) {
        ArrayList<Delivery> held;
        synchronized (mPending) {
            mIsActive = active;
            if (!active || mPending.isEmpty()) {
                return;
            }
            held = new ArrayList<>(mPending);
            mPending.clear();
            VideoEventListener listener = mListener;
            if (listener != null) {
                for (Delivery delivery : held) {
                    delivery.deliver(listener);
                }
            }
        }
    }

    public void releaseResources() {
        mGeneration.incrementAndGet();
        synchronized (mPending) {
            mPending.clear();
        }
    }

    /**
     * Fetches the images and clips of an event.
     */
    public void getImagesForEvent(VideoEvent videoEvent) {
        final int generation = mGeneration.get();
        startWork(() -> fetchEventMedia(videoEvent, generation));
    }

    /**
     * Loads the video event of an alarm by its UID, reports it, and then fetches its media.
     */
    public void getVideoEventForAlarm(String viuid) {
        final int generation = mGeneration.get();
        startWork(() -> {
            if (!authenticate(generation)) {
                return;
            }
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            GetVideoEventByUID response = new ICAPI().siteGetVideoEventByUID(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), viuid);
            if (ICAPI.isError(response.getResponseState()) || response.getVideoEvent() == null) {
                failed(generation, response.getResponseState());
                return;
            }
            VideoEvent videoEvent = response.getVideoEvent();
            deliver(generation, listener -> listener.didGetVideoEvent(videoEvent));
            fetchEventMedia(videoEvent, generation);
        });
    }

    /**
     * Asks the panel for a picture from the PIR camera of a zone (cameraId is the zone id) and
     * reports its local path through didFinishSnapshot, null when the panel sent none.
     */
    public void takeImageWithCamera(int cameraId) {
        final int generation = mGeneration.get();
        Zone zone = RGSystem.getInstance().getZone(cameraId);
        if (zone == null || zone.getPirCam() == null) {
            deliver(generation, listener -> listener.didFailOperation(0, "", R.string.camera_connection_failed));
            return;
        }
        startWork(() -> {
            if (!authenticate(generation)) {
                return;
            }
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            TriggerZoneCamera response = new ICAPI().triggerZoneCamera(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()),
                    user.getICAPISiteId(user.getUserName()), zone);
            ResponseState state = response.getResponseState();
            if (ICAPI.isError(state)) {
                failed(generation, state);
                return;
            }
            String path = null;
            Object snapshot = state.getResponseJSON();
            if (snapshot instanceof JSONObject) {
                VideoEvent videoEvent = new VideoEvent();
                videoEvent.fromJson((JSONObject) snapshot);
                JSONArray images = media(videoEvent, "images");
                if (images.length() > 0) {
                    path = fetch(images.optJSONObject(0), fileKey(videoEvent) + "_pir_" + cameraId + ".jpg");
                }
            }
            final String finalPath = path;
            deliver(generation, listener -> listener.didFinishSnapshot(cameraId, finalPath));
        });
    }

    private void fetchEventMedia(VideoEvent videoEvent, int generation) {
        if (videoEvent == null) {
            deliver(generation, VideoEventListener::didFinishOperation);
            return;
        }
        String key = fileKey(videoEvent);
        JSONArray images = media(videoEvent, "images");
        ArrayList<Pair<Integer, String>> imagePairs = new ArrayList<>();
        for (int i = 0; i < images.length() && generation == mGeneration.get(); i++) {
            JSONObject image = images.optJSONObject(i);
            int cameraId = image == null ? -1 : image.optInt("cameraId", -1);
            imagePairs.add(new Pair<>(cameraId, fetch(image, key + "_image_" + i + ".jpg")));
            deliver(generation, listener -> listener.didFindCameraInfo(cameraId));
        }
        deliver(generation, listener -> listener.didReceiveNewImages(imagePairs));
        JSONArray videos = media(videoEvent, "videos");
        for (int i = 0; i < videos.length() && generation == mGeneration.get(); i++) {
            JSONObject video = videos.optJSONObject(i);
            int cameraId = video == null ? -1 : video.optInt("cameraId", -1);
            String path = fetch(video, key + "_video_" + i + extensionOf(video, ".mp4"));
            String fileName = path == null ? "" : new File(path).getName();
            final int index = i;
            deliver(generation, listener -> listener.didReceiveNewVideos(index, new Pair<>(cameraId, fileName)));
        }
        deliver(generation, VideoEventListener::didFinishOperation);
    }

    public static int numberOfImagesInEvent(VideoEvent videoEvent) {
        return media(videoEvent, "images").length();
    }

    public static int numberOfVideosInEvent(VideoEvent videoEvent) {
        return media(videoEvent, "videos").length();
    }

    private static JSONArray media(VideoEvent videoEvent, String kind) {
        if (videoEvent == null || videoEvent.toJson() == null) {
            return new JSONArray();
        }
        JSONArray array = videoEvent.toJson().optJSONArray(kind);
        return array == null ? new JSONArray() : array;
    }

    private static String fileKey(VideoEvent videoEvent) {
        JSONObject json = videoEvent.toJson();
        String uid = json.optString("uid", "");
        return "event_" + (uid.isEmpty() ? Integer.toHexString(json.toString().hashCode()) : uid.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private static String extensionOf(JSONObject item, String defaultExtension) {
        String url = item == null ? null : item.optString("url", null);
        String segment = url == null ? null : Uri.parse(url).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') > 0) {
            return segment.substring(segment.lastIndexOf('.'));
        }
        return defaultExtension;
    }

    /**
     * Fetches one media item into the event files folder, reusing a copy fetched before. The
     * local path, or null when the item has no url or the fetch fails.
     */
    private String fetch(JSONObject item, String fileName) {
        String url = item == null ? null : item.optString("url", null);
        if (url == null || url.isEmpty()) {
            return null;
        }
        File target = new File(getVideoFilesDir(mContext), fileName);
        if (target.exists() && target.length() > 0) {
            return target.getAbsolutePath();
        }
        if (url.startsWith("/")) {
            url = ICAPI.getICAPIUrl(RGSystem.getInstance().getElasURL()) + url;
        }
        String host = Uri.parse(url).getHost();
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            RGUser user = RGUser.getInstance();
            String token = user == null ? null : user.getAuthorizationToken(user.getUserName());
            if (token != null && host != null
                    && host.equalsIgnoreCase(Uri.parse(ICAPI.getICAPIUrl(RGSystem.getInstance().getElasURL())).getHost())) {
                connection.setRequestProperty("Authorization", user.getAuthorizationTokenType(user.getUserName()) + " " + token);
            }
            if (connection.getResponseCode() / 100 != 2) {
                LogDebug.w(TAG, "media HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return partial.renameTo(target) ? target.getAbsolutePath() : null;
        } catch (IOException e) {
            LogDebug.w(TAG, "media fetch failed: " + e.getMessage());
            return null;
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean authenticate(int generation) {
        RGUser user = RGUser.getInstance();
        if (new ICAPI().authenticate(mWeakActivity.get(), user.getUserName(), user.getPassword())) {
            return true;
        }
        deliver(generation, listener -> listener.didFailOperation(401, "", R.string.authentication_failed));
        return false;
    }

    private void failed(int generation, ResponseState state) {
        int code = state == null ? -1 : state.getResult() != 0 ? state.getResult() : state.getStatus();
        String text = state == null ? "" : state.getErrorText();
        deliver(generation, listener -> listener.didFailOperation(code, text, 0));
    }

    private void startWork(Runnable work) {
        new Thread(work, TAG).start();
    }

    private void deliver(int generation, Delivery delivery) {
        if (generation != mGeneration.get()) {
            return;
        }
        synchronized (mPending) {
            if (!mIsActive) {
                mPending.add(delivery);
                return;
            }
        }
        VideoEventListener listener = mListener;
        if (listener != null) {
            delivery.deliver(listener);
        }
    }

    /*------------------------------------ cameras and files ---------------------------------*/

    /**
     * True for an IP camera of the site; the other camera ids are zones with a PIR camera.
     */
    public static boolean isCameraIP(int cameraId) {
        RGSystem system = RGSystem.getInstance();
        return system != null && system.getCamera(cameraId) != null;
    }

    /**
     * Whether the media folder's storage has room for recording.
     */
    public static boolean hasFreeSpace() {
        return hasFreeSpace(RiscoAppEnvironment.getExternalStorageDirectory().getUsableSpace());
    }

    static boolean hasFreeSpace(long usableBytes) {
        return usableBytes >= MIN_FREE_SPACE_BYTES;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The folder for the app's saved pictures and clips, created when missing; null when it
     * cannot be created.
     */
    public static File getAppMediaDirectory(String appName) {
        File directory = new File(RiscoAppEnvironment.getExternalStorageDirectory(), appName);
        if (!directory.exists() && !directory.mkdirs()) {
            LogDebug.e(TAG, "cannot create " + directory);
            return null;
        }
        return directory;
    }

    /**
     * The private folder where the media of events is fetched to.
     */
    public static File getVideoFilesDir(Context context) {
        File directory = new File(context.getFilesDir(), VIDEO_FILES_FOLDER);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static File getNewFileInGallery(String appName) {
        return getNewFileInGallery(appName, "jpg");
    }

    /**
     * A new file in the media folder named by the current time, e.g. Jan-05-2024_101512123.mp4;
     * null when the folder cannot be created.
     */
    public static File getNewFileInGallery(String appName, String extension) {
        File directory = getAppMediaDirectory(appName);
        return directory == null ? null : new File(directory, createFileName(extension));
    }

    /**
     * A name made of the current time and the extension (given without the dot); no extension
     * gives a name without one.
     */
    public static String createFileName(String extension) {
        String name = new SimpleDateFormat("MMM-dd-yyyy_HHmmssSSS", Locale.US).format(new Date());
        return extension == null || extension.isEmpty() ? name : name + "." + extension;
    }

    /**
     * Every file under the folder and its sub-folders, skipping hidden ones (recordings in
     * progress).
     */
    public static ArrayList<File> listRecursive(File directory) {
        ArrayList<File> files = new ArrayList<>();
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                files.addAll(listRecursive(child));
            } else {
                files.add(child);
            }
        }
        return files;
    }

    /**
     * The largest power of two to divide the image by so it still covers the requested size,
     * e.g. 1920x1080 for 480x270 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Tells the media scanner about a new file so the gallery shows it.
     */
    public static void galleryAddPic(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
