/*
 * Downloads an image from the given URL on a background thread and frames it with bottom and right
 * shadow drawables through BitmapUtils.combineCoverImage, using fit-inside scaling. The composed
 * bitmap, or null, goes to the handler on the main thread.
 */
package com.brisanor.android.lcmn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.brisanor.android.lcmn.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private CoverWorkerHandler mHandler;
    private Context mContext;
    private Point mDisplay;
    private static String LOG_TAG = "CoverWorkerTask";

    private final static Logger logger = LoggerFactory.getLogger(CoverWorkerTask.class);

    public interface CoverWorkerHandler {
        void onComplete(Bitmap result);
    }

    public CoverWorkerTask(CoverWorkerHandler handler, Context context, Point display) {
        mHandler = handler;
        mContext = context;
        mDisplay = display;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap result = null;
        InputStream ips = null;
        URLConnection conn = null;
        try {
            URL url = new URL(params[0]);
            conn = url.openConnection();
            conn.connect();
            ips = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(ips);
            // Stays null when the stream cannot be decoded; URL and I/O failures are only logged
            // and also leave it null.
            result = BitmapFactory.decodeStream(bis);
            bis.close();
            ips.close();
        } catch (MalformedURLException e) {
            logger.error("Invalid url format.");
        } catch (IOException e) {
            logger.error("Open connection failed.");
        }

       Resources res = mContext.getResources();

        Bitmap shadowBitmap = BitmapFactory.decodeResource(res, R.drawable.library_cover_bottom_shadow);
        Bitmap borderBitmap1 = BitmapFactory.decodeResource(res, R.drawable.library_cover_right_shadow);

        // The same resource is decoded a second time, so that each overlay slot gets its own
        // Bitmap object; combineCoverImage may recycle the one passed as its first overlay.
        Bitmap borderBitmap2 = BitmapFactory.decodeResource(res, R.drawable.library_cover_right_shadow);

        BitmapUtils.Cover cover = BitmapUtils.getInstance().combineCoverImage(result, shadowBitmap, borderBitmap1, borderBitmap2, mDisplay.x, mDisplay.y, BitmapUtils.SCALE_TOUCH_IN);
        // no cover is built when the download or decoding failed
        return cover != null ? cover.bitmap : null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // The handler is optional; with none set, the result is dropped.
        if (mHandler != null) {
            mHandler.onComplete(result);
        }
    }
}
