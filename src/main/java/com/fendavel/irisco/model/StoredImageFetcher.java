package com.fendavel.irisco.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;

import java.io.File;

/**
 * Reads the design images a site's unified design stores on the device (logos, splash), by name,
 * e.g. "navigation_bar_logo". They live in the app's files folder, under unified_design, as
 * name.png (any extension is accepted). A missing image gives null.
 */
public class StoredImageFetcher
{
    static final String FOLDER = "unified_design";

    private final Context context;

    public StoredImageFetcher(Context context)
    {
        this.context = context;
    }

    /**
     * The stored file of the image name, or null.
     */
    public File getFile(String name)
    {
        if (context == null || name == null) {
            return null;
        }
        File[] files = new File(context.getFilesDir(), FOLDER).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (file.isFile() && (fileName.equals(name) || fileName.startsWith(name + "."))) {
                return file;
            }
        }
        return null;
    }

    public Bitmap getBitmap(String name)
    {
        File file = getFile(name);
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * The stored image's size in pixels, read without decoding it.
     */
    public Size getImageSize(String name)
    {
        File file = getFile(name);
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    public Drawable getImage(String name)
    {
        Bitmap bitmap = getBitmap(name);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The image scaled to size, given in density-independent pixels.
     */
    public Drawable getImage(String name, Size size)
    {
        Bitmap bitmap = getBitmap(name);
        if (bitmap == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.max(1, Math.round(size.getWidth() * density));
        int height = Math.max(1, Math.round(size.getHeight() * density));
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
