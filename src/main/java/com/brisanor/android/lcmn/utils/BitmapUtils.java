/*
 * Builds a composite cover image. The book cover is scaled to the display, a strip bitmap is
 * scaled to the cover's width and appended below it, and two overlay bitmaps are drawn over the
 * top-right corner and the left edge. getScaleByType supplies the scale factors for the cover and
 * the strip, and also for the top-right overlay, which is only ever shrunk. The result is a Cover
 * holding the new bitmap and the rectangle of the book area, served from a lazily created single
 * instance.
 */
package com.brisanor.android.lcmn.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

public class BitmapUtils {
    private static BitmapUtils instance;
    private static Object lock = new Object();

    /**
     * Scale modes for getScaleByType: IN fits inside the target box, OUT fills it, W matches its
     * width and H matches its height, each keeping the aspect ratio.
     */
    public final static int SCALE_TOUCH_IN = 0;
    public final static int SCALE_TOUCH_OUT = 1;
    public final static int SCALE_TOUCH_W = 2;
    public final static int SCALE_TOUCH_H = 3;

    public static BitmapUtils getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BitmapUtils();
                }
            }
        }

        return instance;
    }

    protected void recycleBitmap(Bitmap mBitmap) {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public class Cover {
        public Bitmap bitmap;
        public Rect rect;

        public Cover(Bitmap bitmap, Rect rect) {
            this.bitmap = bitmap;
            this.rect = rect;
        }
    }

    /**
     * Returns null only when bookCover is null; cover, lensB1 and lensB2 must be non-null.
     */
    public Cover combineCoverImage(Bitmap bookCover, Bitmap cover, Bitmap lensB1, Bitmap lensB2, int displayWidth, int displayHeight, int scaleType) {
        if (bookCover == null) {
            return null;
        }

        // Twice the strip's height is kept free. For example, with a 1000x1600 display, a 750x50
        // strip and a 500x1000 book cover in SCALE_TOUCH_IN, the target box is 1000x1500, the
        // scale is min(2, 1.5) = 1.5, and the cover becomes 750x1500.
        PointF bitmapScale = getScaleByType(bookCover.getWidth(), bookCover.getHeight(), displayWidth, displayHeight - (cover.getHeight() * 2), scaleType);
        int bookCoverWidth = (int) (bookCover.getWidth() * bitmapScale.x);
        int bookCoverHeight = (int) (bookCover.getHeight() * bitmapScale.y);
        Bitmap originalCoverBitmapMutable = Bitmap.createScaledBitmap(bookCover, bookCoverWidth, bookCoverHeight, true);

        int combinedCoverWidth = 0;
        int combinedCoverHeight = 0;

        combinedCoverWidth += bookCoverWidth;
        combinedCoverHeight += bookCoverHeight;

        // In the example the strip is matched to width 750 with factor 1, so the output is
        // 750x1550.
        PointF coverScale = getScaleByType(cover.getWidth(), cover.getHeight(), combinedCoverWidth, combinedCoverHeight, SCALE_TOUCH_W);
        int coverWidth = (int) (cover.getWidth() * coverScale.x);
        int coverHeight = (int) (cover.getHeight() * coverScale.y);
        Bitmap coverBitmap = Bitmap.createScaledBitmap(cover, coverWidth, coverHeight, true);

        combinedCoverHeight += coverHeight;

        PointF lens1Scale = getScaleByType(lensB1.getWidth(), lensB1.getHeight(), combinedCoverWidth, combinedCoverHeight, SCALE_TOUCH_W);
        int lens1Width = lensB1.getWidth();
        int lens1Height = lensB1.getHeight();
        Bitmap lens1Bitmap = lensB1;

        // The overlay is scaled down to the cover width only when it is wider than the cover;
        // otherwise it is drawn at its own size.
        if (lens1Scale.x < 1.0f) {
            lens1Width = (int) (lensB1.getWidth() * lens1Scale.x);
            lens1Height = (int) (lensB1.getHeight() * lens1Scale.y);

            lens1Bitmap = Bitmap.createScaledBitmap(lensB1, lens1Width, lens1Height, true);

        }

        // The left overlay keeps its width and is stretched to the book cover's height, so it does
        // not reach the strip.
        Bitmap lens2Bitmap = Bitmap.createScaledBitmap(lensB2, lensB2.getWidth(), originalCoverBitmapMutable.getHeight(), true);

        Bitmap output = Bitmap.createBitmap(combinedCoverWidth, combinedCoverHeight, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFF00);
        // Covers the book area only, without the strip; in the example this is (0, 0, 750, 1500).
        Rect bookParams = new Rect(0, 0, combinedCoverWidth, combinedCoverHeight - coverHeight);
        Canvas canvas = new Canvas(output);


        // painting the book rect yellow
        canvas.drawRect(0, 0, combinedCoverWidth, combinedCoverHeight - coverHeight, paint);

        // draw the cover
        canvas.drawBitmap(originalCoverBitmapMutable, (combinedCoverWidth - bookCoverWidth) / 2, 0, null);
        canvas.drawBitmap(coverBitmap, 0, combinedCoverHeight - coverHeight, null);
        // lenses
        canvas.drawBitmap(lens1Bitmap, combinedCoverWidth - lens1Width, 0, null);
        canvas.drawBitmap(lens2Bitmap, 0, 0, null);

        recycleBitmap(originalCoverBitmapMutable);
        recycleBitmap(coverBitmap);
        // When lensB1 was not scaled, lens1Bitmap is the caller's lensB1 itself and is recycled
        // here.
        recycleBitmap(lens1Bitmap);
        recycleBitmap(lens2Bitmap);

        return new Cover(output, bookParams);
    }

    protected PointF getScaleByType(int bitmapWidth, int bitmapHeight, int displayWidth, int displayHeight, int type) {
        // For a 200x400 bitmap in a 100x100 box, kw is 0.5 and kh is 0.25, so IN gives 0.25, OUT
        // 0.5, W 0.5 and H 0.25; unknown types give 1.
        float kw = (float) displayWidth / (float) bitmapWidth;
        float kh = (float) displayHeight / (float) bitmapHeight;

        float km = Math.max(kw, kh);
        float kl = Math.min(kw, kh);

        PointF res;
        switch (type) {
            case SCALE_TOUCH_OUT:
                res = new PointF(km, km);
                break;
            case SCALE_TOUCH_IN:
                res = new PointF(kl, kl);
                break;
            case SCALE_TOUCH_W:
                res = new PointF(kw, kw);
                break;
            case SCALE_TOUCH_H:
                res = new PointF(kh, kh);
                break;
            default:
                res = new PointF(1, 1);
                break;
        }
        return res;
    }
}
