/*
 * Downloads a cover image on a background thread and decodes it at a reduced size that roughly
 * fits the display. It then passes the image with three overlay bitmaps to
 * BitmapUtils.combineCoverImage. The overlays are decoded from resources when the task is created.
 * Every exit path recycles the overlays and the downloaded bitmap: the success path does so
 * directly, and failure and cancellation go through clear. The listener gets onComplete with the
 * composed cover, or onError on failure or cancellation.
 */
package com.brisanor.android.lcmn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.brisanor.android.lcmn.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Each instance holds its own decode options, stream and bitmaps for a single run.
 */
public class CoverDecodingTask extends AsyncTask<String, Void, BitmapUtils.Cover> {
    private BitmapUtils.Cover cover;
    private BitmapFactory.Options opt = null;
    private Resources res = null;
    private Bitmap shadowBitmap = null;
    private Bitmap topRightLensBitmap = null;
    private Bitmap leftLensBitmap = null;
    private Bitmap originalBitmap = null;
    private InputStream is = null;
    private CoverDecodingListener coverDecodingListener;
    private Point display;
    private Context context;

    public interface CoverDecodingListener {
        void onComplete(BitmapUtils.Cover result);

        void onError(Exception error);
    }

    public CoverDecodingTask(CoverDecodingListener callback, Point display, Context context, int shadowResId, int topRightLensResId, int leftLensResId) {
        this.coverDecodingListener = callback;
        this.display = display;
        this.context = context;

        res = context.getResources();
        // These decodes run on the thread that creates the task, not in the background.
        shadowBitmap = BitmapFactory.decodeResource(res, shadowResId);
        topRightLensBitmap = BitmapFactory.decodeResource(res, topRightLensResId);
        leftLensBitmap = BitmapFactory.decodeResource(res, leftLensResId);

        opt = new BitmapFactory.Options();
    }

    @Override
    protected BitmapUtils.Cover doInBackground(String... params) {
        String imageUrl = params[0];

        // Cancellation is checked between steps; each check releases everything through clear and
        // returns null.
        if (isCancelled()) {
            clear();
            return null;
        }

        opt.inInputShareable = true;
        opt.inPurgeable = true;
        // This first pass only reads the image's width and height into opt and decodes no pixels.
        opt.inJustDecodeBounds = true;
        try {
            is = new URL(imageUrl).openStream();
            originalBitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
        } catch (Exception e) {
        }

        if (isCancelled()) {
            clear();
            return null;
        }

        // Each side is divided by the display size and rounded, and the larger ratio becomes the
        // sample size. A 2000x3000 image on a 1080x1920 display gives max(2, 2) = 2, which halves
        // each side.
        int scale = Math.round((float) opt.outWidth / display.x);
        int h1 = Math.round((float) opt.outHeight / display.y);

        if (isCancelled()) {
            clear();
            return null;
        }

        scale = Math.max(scale, h1);

        opt.inSampleSize = scale;
        opt.inJustDecodeBounds = false;

        if (isCancelled()) {
            clear();
            return null;
        }

        try {
            is = new URL(imageUrl).openStream();
            originalBitmap = BitmapFactory.decodeStream(is, new Rect(), opt);
            is.close();
        } catch (Exception e) {
            clear();
            return null;
        }

        // Large layouts fit the cover inside the display; other layouts match the display width.
        int scaleTpe = res.getBoolean(R.bool.is_large_layout) ? BitmapUtils.SCALE_TOUCH_IN : BitmapUtils.SCALE_TOUCH_W;
        cover = BitmapUtils.getInstance().combineCoverImage(originalBitmap, shadowBitmap, topRightLensBitmap, leftLensBitmap, display.x, display.y, scaleTpe);

        if (isCancelled()) {
            clear();
            return null;
        }

        try {
            is.close();
        } catch (Exception e) {
        }
        // Only the newly composed bitmap in cover survives, and it passes to the listener.
        recycleBitmap(originalBitmap);
        recycleBitmap(shadowBitmap);
        recycleBitmap(topRightLensBitmap);
        recycleBitmap(leftLensBitmap);
        opt.requestCancelDecode();
        opt = null;
        display = null;

        return cover;
    }

    /**
     * Also recycles a built cover, since after cancellation no listener receives it.
     */
    protected void clear() {
        try {
            is.close();
        } catch (Exception e) {
        }

        recycleBitmap(originalBitmap);
        recycleBitmap(shadowBitmap);
        recycleBitmap(topRightLensBitmap);
        recycleBitmap(leftLensBitmap);
        opt.requestCancelDecode();
        opt = null;
        display = null;

        if (cover != null) {
            recycleBitmap(cover.bitmap);
            if (cover.rect != null) {
                cover.rect = null;
            }
            cover = null;
        }
    }

    protected void recycleBitmap(Bitmap mBitmap) {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    @Override
    protected void onPostExecute(BitmapUtils.Cover result) {
        if (result != null) {
            coverDecodingListener.onComplete(result);
        } else {
            coverDecodingListener.onError(new Exception("Cover bitmap decoding task failed!"));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the main thread in place of onPostExecute after cancellation, so the listener hears
     * an error in that case too.
     */
    @Override
    protected void onCancelled(BitmapUtils.Cover cover) {
        super.onCancelled(cover);
        coverDecodingListener.onError(new Exception("Cover bitmap decoding task failed!"));
    }
}
