package com.fendavel.irisco.pushnotifications.inbox.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The installer inbox of the logged-in user, through the cloud's inbox endpoints: the messages
 * (/api/wuws/inbox), the unread count for the menu badge (/api/wuws/inbox/counts, {"total","unread"})
 * and marking messages read (/api/wuws/inbox/markasread). Messages the user has seen are marked
 * read at once on the device and sent to the server by sendMessagesIReaded. Inbox pushes (data
 * with a title or body and no alarm text "m") are handled here rather than as alarm messages.
 */
public class RiscoInboxApi {

    private static final String TAG = "RiscoInboxApi";
    private static final int FIRST_PAGE = 100;
    private static final int TIMEOUT_MS = 30 * 1000;

    public interface MessagesCallback {
        void onResult(List<RiscoInboxMessage> messages, Error error);
    }

    public interface ImageCallback {
        void onResult(Drawable image, Error error);
    }

    public interface PushMessageCallback {
        void onResult(Map<String, String> data, Bitmap bitmap, Error error);
    }

    private static RiscoInboxApi sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Drawable> mImages = new HashMap<>();
    private final LinkedHashSet<String> mReadNotSent = new LinkedHashSet<>();
    private List<RiscoInboxMessage> mMessages;
    private int mUnreadCount;

    public static synchronized RiscoInboxApi getInstance() {
        if (sInstance == null) {
            sInstance = new RiscoInboxApi();
        }
        return sInstance;
    }

    /**
     * The messages fetched last, null before the first fetch or after a full refresh.
     */
    public synchronized List<RiscoInboxMessage> getMessages() {
        return mMessages;
    }

    public synchronized int getUnreadMessagesCount() {
        return mUnreadCount;
    }

    /**
     * Fetches the first page of messages and the unread count in the background.
     */
    public void take() {
        take(FIRST_PAGE, null);
    }

    /**
     * Fetches the newest messages and the unread count; the callback runs on the main thread.
     */
    public void take(int count, MessagesCallback callback) {
        ICAPI.execute(() -> {
            ICAPI icapi = new ICAPI();
            ResponseJson page = icapi.takeInboxMessages(count, 0);
            List<RiscoInboxMessage> messages = null;
            Error error = null;
            if (page == null || page.isError() || page.getResponseAsArray() == null) {
                error = new Error(page == null || page.getErrorText() == null ? "Inbox unavailable" : page.getErrorText());
            } else {
                messages = parse(page.getResponseAsArray());
                synchronized (this) {
                    mMessages = messages;
                }
            }
            refreshUnreadCount(icapi);
            if (callback != null) {
                final List<RiscoInboxMessage> result = messages;
                final Error finalError = error;
                mMainHandler.post(() -> callback.onResult(result, finalError));
            }
        });
    }

    private List<RiscoInboxMessage> parse(JSONArray array) {
        ArrayList<RiscoInboxMessage> messages = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    RiscoInboxMessage message = RiscoInboxMessage.fromJson(json);
                    // seen on this device but not yet confirmed by the server
                    if (message.getId() != null && mReadNotSent.contains(message.getId())) {
                        message.setReaded(true);
                    }
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    private void refreshUnreadCount(ICAPI icapi) {
        ResponseJson counts = icapi.getUnreadMessagesCount();
        if (counts != null && !counts.isError() && counts.getResponse() != null) {
            synchronized (this) {
                mUnreadCount = Math.max(0, counts.getResponse().optInt("unread", 0) - mReadNotSent.size());
            }
        }
    }

    /**
     * Marks a message read on the device; the server hears of it with sendMessagesIReaded.
     */
    public synchronized void addToReaded(RiscoInboxMessage message) {
        if (message == null || message.isReaded()) {
            return;
        }
        message.setReaded(true);
        if (message.getId() != null) {
            mReadNotSent.add(message.getId());
        }
        mUnreadCount = Math.max(0, mUnreadCount - 1);
    }

    /**
     * Sends the messages read since the last call; they are kept for the next call if that fails.
     */
    public void sendMessagesIReaded() {
        final ArrayList<String> ids;
        synchronized (this) {
            if (mReadNotSent.isEmpty()) {
                return;
            }
            ids = new ArrayList<>(mReadNotSent);
        }
        ICAPI.execute(() -> {
            ResponseJson result = new ICAPI().markAsRead(ids);
            if (result != null && !result.isError()) {
                synchronized (this) {
                    ids.forEach(mReadNotSent::remove);
                }
            } else {
                LogDebug.w(TAG, "messages not marked read");
            }
        });
    }

    /**
     * Drops the fetched messages and fetches them and the count again, so the inbox is current
     * when the user returns.
     */
    public void requestToFullRefresh() {
        synchronized (this) {
            mMessages = null;
        }
        RGUser user = RGUser.getInstance();
        if (user != null && user.canLogin()) {
            take();
        }
    }

    public synchronized void logout() {
        mMessages = null;
        mUnreadCount = 0;
        mReadNotSent.clear();
        mImages.clear();
    }

    /**
     * A message picture already loaded, or null.
     */
    public synchronized Drawable getImage(String url) {
        return mImages.get(url);
    }

    /**
     * Loads a message picture in the background; the callback runs on the main thread.
     */
    public void loadImage(String url, ImageCallback callback) {
        ICAPI.execute(() -> {
            Bitmap bitmap = fetchBitmap(url);
            Drawable image = null;
            if (bitmap != null) {
                image = new BitmapDrawable(RiscoApplication.getCurrentInstance().getResources(), bitmap);
                synchronized (this) {
                    mImages.put(url, image);
                }
            }
            final Drawable result = image;
            if (callback != null) {
                mMainHandler.post(() -> callback.onResult(result, result == null ? new Error("Image unavailable") : null));
            }
        });
    }

    /**
     * True for an inbox push: the inbox is then refreshed, its picture (image-url, else icon-url)
     * is loaded in the background and the callback gets it, or null. Other pushes return false and
     * the callback is not called.
     */
    public boolean onMessageReceived(RemoteMessage message, PushMessageCallback callback) {
        Map<String, String> data = message == null ? null : message.getData();
        if (data == null || data.containsKey("m") || !(data.containsKey("title") || data.containsKey("body"))) {
            return false;
        }
        synchronized (this) {
            mMessages = null;
            mUnreadCount++;
        }
        ICAPI.execute(() -> {
            String url = data.get("image-url") != null ? data.get("image-url") : data.get("icon-url");
            Bitmap bitmap = url == null ? null : fetchBitmap(url);
            if (callback != null) {
                callback.onResult(data, bitmap, url != null && bitmap == null ? new Error("Image unavailable") : null);
            }
        });
        return true;
    }

    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            LogDebug.w(TAG, "image not loaded: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
