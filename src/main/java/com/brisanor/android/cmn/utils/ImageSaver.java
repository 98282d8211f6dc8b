package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an image as a PNG file in the application's files directory, internal or external, and
 * loads it back.
 */
public class ImageSaver {

    private final Context mContext;
    private boolean mExternal;
    /**
     * Instances with the same name and location overwrite each other's file.
     */
    private String mFileName = "image.png";

    public ImageSaver(Context context) {
        mContext = context;
    }

    public ImageSaver setExternal(boolean external) {
        mExternal = external;
        return this;
    }

    public ImageSaver setFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    /**
     * False when there is no bitmap or it could not be written.
     */
    public boolean save(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // Replaces any earlier file; try-with-resources closes the stream on every path.
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            // PNG is lossless, so the quality value 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null when no image was saved.
     */
    public Bitmap load() {
        File file = getFile();
        // A file that exists but cannot be decoded also gives null.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private File getFile() {
        File directory = mExternal ? mContext.getExternalFilesDir(null) : mContext.getFilesDir();
        return new File(directory, mFileName);
    }
}
