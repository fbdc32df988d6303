package com.fendavel.irisco.utils;

import android.content.Context;

import com.fendavel.irisco.app.RiscoApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its files. Media (snapshots, recordings, NVR thumbnails) goes under the
 * app's own external files folder, which needs no storage permission from API 29 on; the billing
 * log stays in private storage.
 */
public class RiscoAppEnvironment {

    private static final String BILLING_LOG_FILE_NAME = "billing_log.txt";

    /**
     * The root of the app's media folders; private storage when no external storage is mounted.
     */
    public static File getExternalStorageDirectory() {
        Context context = RiscoApplication.getCurrentInstance();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }

    public static File getBillingLogFile() {
        return new File(RiscoApplication.getCurrentInstance().getFilesDir(), BILLING_LOG_FILE_NAME);
    }

    /**
     * A stream that appends to the billing log, or null when the file cannot be opened.
     */
    public static DataOutputStream getBillingLogFileDataOutput() {
        try {
            return new DataOutputStream(new FileOutputStream(getBillingLogFile(), true));
        } catch (IOException e) {
            LogDebug.e("RiscoAppEnvironment", "billing log: " + e.getMessage());
            return null;
        }
    }
}
