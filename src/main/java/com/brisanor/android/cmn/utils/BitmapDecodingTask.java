/*
 * doInBackground reads only the image's bounds, lets sampleSize choose the subsampling from them,
 * and then decodes the pixels. A failure is kept in mException, and onPostExecute, on the main
 * thread, passes either the bitmap or that exception to the listener.
 */
package com.brisanor.android.cmn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Decodes an image file off the main thread, subsampled by the largest power of two that keeps it
 * at least as large as the target size, and hands the result to its listener on the main thread.
 */
public class BitmapDecodingTask extends AsyncTask<String, Void, Bitmap> {

    public interface BitmapDecodingListener {
        void onComplete(Bitmap bitmap);

        void onError(Exception exception);
    }

    private final BitmapDecodingListener mListener;
    private final Point mTargetSize;
    /**
     * Set on the background thread when decoding fails and read in onPostExecute, which AsyncTask
     * runs after doInBackground.
     */
    private Exception mException;

    public BitmapDecodingTask(BitmapDecodingListener listener, Point targetSize) {
        mListener = listener;
        mTargetSize = targetSize;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String path = params[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Bounds of 0 or less mean the file is missing or is not an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("Cannot decode " + path);
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + path);
            }
            return bitmap;
        } catch (Exception e) {
            mException = e;
        } catch (OutOfMemoryError e) {
            mException = new Exception(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mListener.onComplete(bitmap);
        } else {
            mListener.onError(mException);
        }
    }

    private int sampleSize(int width, int height) {
        int sampleSize = 1;
        if (mTargetSize == null || mTargetSize.x <= 0 || mTargetSize.y <= 0) {
            return sampleSize;
        }
        // Doubles while the next halving still leaves both sides at least the target: a 1000 by
        // 800 image with a 200 by 150 target tries 2 (500 by 400) and 4 (250 by 200), stops at 8
        // (125 wide), and decodes at 4.
        while (width / (sampleSize * 2) >= mTargetSize.x && height / (sampleSize * 2) >= mTargetSize.y) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
