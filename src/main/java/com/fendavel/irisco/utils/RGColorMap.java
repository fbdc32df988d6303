package com.fendavel.irisco.utils;

import android.content.Context;

import com.fendavel.irisco.model.StoredImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The colours of the site's unified design, by key ("mainButtonColor", "navigationBarTitleFontColor",
 * ...). They come from the design file "colors" that UnifiedDesignFileDownloader stores: a JSON
 * object whose values are either a hex colour ("#29313A") or a colour object as ComplexColor reads
 * it ({"type":2,"color":..,"gradients":[..]}). Without that file the map is empty and every screen
 * keeps its own look.
 */
public class RGColorMap {

    static final String COLORS_FILE_NAME = "colors";

    private static RGColorMap sInstance;

    private final Context mContext;
    private HashMap<String, ComplexColor> mColors = new HashMap<>();
    private long mLoadedFileStamp = -1;

    private RGColorMap(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new RGColorMap(context);
        }
    }

    public static RGColorMap getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The design's colours, read again when the stored file has changed since the last call.
     */
    public synchronized HashMap<String, ComplexColor> getColors() {
        File file = new StoredImageFetcher(mContext).getFile(COLORS_FILE_NAME);
        long stamp = file == null ? 0 : file.lastModified();
        if (stamp != mLoadedFileStamp) {
            mColors = file == null ? new HashMap<>() : readColors(file);
            mLoadedFileStamp = stamp;
        }
        return mColors;
    }

    /**
     * The colour of a key, or null when the design defines none.
     */
    public ComplexColor getColor(String name) {
        return getColors().get(name);
    }

    private static HashMap<String, ComplexColor> readColors(File file) {
        HashMap<String, ComplexColor> colors = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject colorObject = json.optJSONObject(key);
                if (colorObject != null) {
                    colors.put(key, new ComplexColor(colorObject));
                } else {
                    colors.put(key, new ComplexColor(json.getString(key)));
                }
            }
        } catch (IOException | JSONException e) {
            LogDebug.e("RGColorMap", "design colours unreadable: " + e.getMessage());
        }
        return colors;
    }
}
