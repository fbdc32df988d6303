package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UnifiedDesign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the files of a site's unified design (logos, the "colors" file) into the folder that
 * StoredImageFetcher and RGColorMap read, files/unified_design/name[.ext]. The URL last fetched
 * for a name is kept in the app settings under that name, so an unchanged file is not fetched
 * again; RGSystem removes those keys when the site is cleared.
 */
public class UnifiedDesignFileDownloader {

    private static final String TAG = "UnifiedDesignFileDownloader";
    private static final String FOLDER = "unified_design";
    private static final int TIMEOUT_MS = 30 * 1000;

    private final Context mContext;

    public UnifiedDesignFileDownloader(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * Fetches, off the calling thread, each design file whose URL changed or whose file is
     * missing. A null list does nothing.
     */
    public void updateUnifiedFiles(ArrayList<UnifiedDesign> unifiedDesigns) {
        if (unifiedDesigns == null || unifiedDesigns.isEmpty()) {
            return;
        }
        final ArrayList<UnifiedDesign> designs = new ArrayList<>(unifiedDesigns);
        ICAPI.executeAsync(() -> {
            for (UnifiedDesign design : designs) {
                update(design);
            }
        });
    }

    private void update(UnifiedDesign design) {
        String name = design.getName();
        String url = design.getUrl();
        if (name == null || url == null || url.isEmpty()) {
            return;
        }
        File folder = new File(mContext.getFilesDir(), FOLDER);
        File target = new File(folder, name + extensionOf(url));
        String storedUrl = DataStorageManager.getFromSharedPreferences(mContext, name);
        if (url.equals(storedUrl) && target.exists()) {
            return;
        }
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        // Files of the same name with another extension are replaced.
        File[] old = folder.listFiles((dir, fileName) -> fileName.equals(name) || fileName.startsWith(name + "."));
        File partial = new File(folder, name + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                LogDebug.w(TAG, name + ": HTTP " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            if (partial.renameTo(target)) {
                DataStorageManager.saveToSharedPreferences(mContext, name, url);
            }
        } catch (IOException e) {
            LogDebug.w(TAG, name + ": " + e.getMessage());
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The extension of the URL's last path segment with its dot, e.g. ".png", or "".
     */
    private static String extensionOf(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null) {
            return "";
        }
        int dot = segment.lastIndexOf('.');
        return dot > 0 ? segment.substring(dot) : "";
    }
}
