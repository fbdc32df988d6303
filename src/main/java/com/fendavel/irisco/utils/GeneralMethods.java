package com.fendavel.irisco.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.KeyVal;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Error texts for the server's result codes, key/value lists as maps, and files behind content
 * URIs.
 */
public class GeneralMethods {

    /**
     * The error text to show: the given one, or the general message when there is none.
     */
    public static String stringFromErrorString(Context context, String errorString) {
        if (!TextUtils.isEmpty(errorString)) {
            return errorString;
        }
        return context == null ? "" : context.getString(R.string.general_error_message_no_error_code);
    }

    /**
     * The text for a server (TAS) result code, as ICAPI maps result codes. A string resource id,
     * which the camera screen passes for its own errors, gives that string. A code without a text
     * gives the general message.
     */
    public static String stringFromTASError(Context context, int tasErrorCode) {
        if (context == null) {
            return "";
        }
        try {
            if ("string".equals(context.getResources().getResourceTypeName(tasErrorCode))) {
                return context.getString(tasErrorCode);
            }
        } catch (Resources.NotFoundException e) {
            // not a resource id, so a result code
        }
        String text = ICAPI.getResultString(context, tasErrorCode);
        if (TextUtils.isEmpty(text)) {
            text = context.getString(R.string.general_error_message_no_error_code);
        }
        return text;
    }

    /**
     * A map of the pairs' keys to their values; a later duplicate key wins. A null list gives an
     * empty map.
     */
    public static HashMap<String, String> getMapFromKeyVal(List<KeyVal> keyVals) {
        HashMap<String, String> map = new HashMap<>();
        if (keyVals != null) {
            for (KeyVal keyVal : keyVals) {
                if (keyVal != null && keyVal.getKey() != null) {
                    map.put(keyVal.getKey(), keyVal.getVal());
                }
            }
        }
        return map;
    }

    public static HashMap<String, String> getMapFromArrayOfKVPair(List<KeyVal> keyVals) {
        return getMapFromKeyVal(keyVals);
    }

    /**
     * The file path behind an image URI: the media store's path for a content URI, the URI's own
     * path otherwise, and "" when there is none.
     */
    public static String getImagePathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("content".equals(uri.getScheme()) && context != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0 && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                }
            } catch (RuntimeException e) {
                LogDebug.e("GeneralMethods", "getImagePathFromURI: " + e.getMessage());
            }
            return "";
        }
        return uri.getPath() == null ? "" : uri.getPath();
    }

    /**
     * Deletes the file a URI points to: through the content resolver for a content URI, as a
     * file otherwise.
     */
    public static boolean deleteFileFromUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if ("content".equals(uri.getScheme())) {
                return RiscoApplication.getCurrentInstance().getContentResolver().delete(uri, null, null) > 0;
            }
            return uri.getPath() != null && new File(uri.getPath()).delete();
        } catch (RuntimeException e) {
            LogDebug.e("GeneralMethods", "deleteFileFromUri: " + e.getMessage());
            return false;
        }
    }
}
