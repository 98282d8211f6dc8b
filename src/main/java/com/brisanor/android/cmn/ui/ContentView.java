/*
 * Shows a page's images as ImageViews placed at each image's frame, and decodes them in the
 * background only while the pager reports the page visible. configure swaps the data, and
 * setIsVisibleRect drives enterToVisibleState and enterToInvisibleState, which create or tear down
 * the views and decoding tasks. mImageViews and mTasks hold everything that has to be released.
 * The settled state is only recorded here and does not affect the images.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;

import java.util.ArrayList;

/**
 * Draws a page's images (PageVO.dataVO.images), each in its frame, while the page is in the
 * visible part of the pager; leaving it frees the bitmaps.
 */
public class ContentView extends FrameLayout implements ViewPagerChild {

    /**
     * Divides each frame's size to give the decode target, so 2 decodes images at about half their
     * frame size.
     */
    protected int mSampleSize = 1;

    private Object mData;
    private boolean mIsVisibleRect;
    private boolean mIsSettled;
    /**
     * The image views added by this view, kept at the bottom of the child order; releaseImages
     * removes every one of them.
     */
    private final ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
    /**
     * Decodes started for the current images; releaseImages cancels them.
     */
    private final ArrayList<BitmapDecodingTask> mTasks = new ArrayList<BitmapDecodingTask>();

    public ContentView(Context context) {
        super(context);
    }

    public void configure(Object data) {
        // Frees the previous data's images before switching, so the views of two pages never pile
        // up; the new images load at once only if the page is already visible, otherwise on the
        // next enterToVisibleState.
        releaseImages();
        mData = data;
        if (mIsVisibleRect) {
            loadImages();
        }
    }

    public Object getData() {
        return mData;
    }

    @Override
    public void clear() {
        if (mIsVisibleRect) {
            mIsVisibleRect = false;
            // Leaving the visible state here keeps mIsVisibleRect in step, so a later
            // setIsVisibleRect(true) on a reused view counts as a change and loads images again.
            enterToInvisibleState();
        }
        releaseImages();
        mIsSettled = false;
        mData = null;
    }

    /**
     * Returns true only when the visibility changes.
     */
    @Override
    public boolean setIsVisibleRect(boolean isVisibleRect) {
        if (mIsVisibleRect == isVisibleRect) {
            return false;
        }
        mIsVisibleRect = isVisibleRect;
        if (isVisibleRect) {
            enterToVisibleState();
        } else {
            enterToInvisibleState();
        }
        return true;
    }

    @Override
    public boolean setSettled(boolean isSettled) {
        if (mIsSettled == isSettled) {
            return false;
        }
        mIsSettled = isSettled;
        return true;
    }

    public boolean isSettled() {
        return mIsSettled;
    }

    /**
     * The page's images do not change with the page's own scroll state.
     */
    public void notifyPageScrollState(int state) {
    }

    protected void enterToVisibleState() {
        loadImages();
    }

    protected void enterToInvisibleState() {
        releaseImages();
    }

    private void loadImages() {
        // Anything that is not a PageVO with a dataVO and an image list shows no images.
        if (!(mData instanceof PageVO) || ((PageVO) mData).dataVO == null || ((PageVO) mData).dataVO.images == null) {
            return;
        }
        for (ImageVO imageVO : ((PageVO) mData).dataVO.images) {
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each image is placed at its frame's x and y from the top left and sized to the
            // frame's width and height; FIT_XY stretches the bitmap to that box.
            LayoutParams layoutParams = new LayoutParams(imageVO.frameVO.width, imageVO.frameVO.height, Gravity.LEFT | Gravity.TOP);
            layoutParams.leftMargin = imageVO.frameVO.x;
            layoutParams.topMargin = imageVO.frameVO.y;
            // The images go under everything else on the page.
            addView(imageView, mImageViews.size(), layoutParams);
            mImageViews.add(imageView);

            BitmapDecodingTask task = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    // A bitmap that arrives after releaseImages removed its view is recycled
                    // instead of shown.
                    if (mImageViews.contains(imageView)) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        bitmap.recycle();
                    }
                }

                @Override
                public void onError(Exception exception) {
                }
            }, new Point(imageVO.frameVO.width / mSampleSize, imageVO.frameVO.height / mSampleSize));
            mTasks.add(task);
            task.execute(imageVO.src);
        }
    }

    private void releaseImages() {
        for (BitmapDecodingTask task : mTasks) {
            // Cancelled first, so no decode started for these views keeps running once they are
            // gone.
            task.cancel(true);
        }
        mTasks.clear();
        for (ImageView imageView : mImageViews) {
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // The view lets go of the bitmap before it is recycled, so it never draws a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            removeView(imageView);
        }
        mImageViews.clear();
    }
}
