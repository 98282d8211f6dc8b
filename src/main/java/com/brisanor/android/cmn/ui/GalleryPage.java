/*
 * Shows one gallery image inside a zoomable scroll view and loads its bitmaps only while the page
 * is marked visible. configure supplies the image and frame data, and setIsVisibleRect starts or
 * drops loading as visibility changes. On becoming visible, a small ".thumb" file next to the
 * source is decoded right away if one exists, while the full image is decoded in the background
 * and then replaces it. Going invisible recycles the bitmap, removes the image view and cancels
 * any running decode. Taps and a pinch-out from the fit scale are posted to the default EventBus
 * instead of being handled here.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.events.GalleryDoubleTapEvent;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.events.PinchOutEvent;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.stores.BitmapStore;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import java.io.File;

public class GalleryPage extends ScalableScrollView implements ViewPagerChild {

    /**
     * Stays false, so the constructor always marks the view as not drawing itself.
     */
    private static final boolean ALLOW_DRAW = false;

    /**
     * While true, onLayout skips its bitmap upscaling.
     */
    protected boolean mAnimating;

    protected ImageVO mDataVO;
    protected FrameVO mFrameVO;

    protected ImageView mImage;


    /**
     * Running product of gesture scale factors, used only for pinch-out detection and started from
     * the actual scale when a gesture begins at the fit scale.
     */
    protected float mComputedScale;

    protected ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Set when a gesture begins at the fit scale and cleared once the scale has moved more than
     * 0.05 either way.
     */
    protected boolean mDetectPinchOut = false;
    protected BitmapDecodingTask mBitmapProcessingTask;
    /**
     * Set by updateImageScaleType so that the rest of a gesture already in progress is dropped;
     * onScaleBegin clears it for the next gesture.
     */
    protected boolean mIgnoreScaleGesture = false;

    protected boolean isInVisibleRect = false;

    /**
     * isThumb and isImage record which bitmap is on the image view, so a return to the visible
     * state does not reload what is already shown.
     */
    protected boolean isThumb = false;
    protected boolean isImage = false;

    public GalleryPage(Context context) {
        super(context);
        if (!ALLOW_DRAW) {
            setWillNotDraw(true);
        }
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void init() {
        super.init();
        // Caps zoom at three times.
        mMaxScale = 3.f;
    }

    @Override
    protected ScaleGestureDetector.OnScaleGestureListener instantiateScaleGestureDetectorListener() {
        return new GalleryOnScaleGestureListener();
    }

    public void updateImageScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            return;
        }
        // The scale type is stored even when no image view exists yet, so addImage applies it
        // later.
        mScaleType = scaleType;

        if (mImage == null) {
            return;
        }

        // FIT_CENTER wraps the view to the bitmap, which is centred by gravity; any other scale
        // type fills the page and lets the ImageView scale inside it.
        int scaleCentered = (scaleType == ImageView.ScaleType.FIT_CENTER) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        mImage.getLayoutParams().width = scaleCentered;
        mImage.getLayoutParams().height = scaleCentered;
        mImage.setScaleType(scaleType);

        // The page returns to the fit scale, and any pinch still in progress stops affecting it.
        mIgnoreScaleGesture = true;
        if (!isInFitScale()) {
            performScale(mFitScale);
        }
    }

    public void configure(ImageVO dataVO, FrameVO frameVO) {
        mDataVO = dataVO;
        mFrameVO = frameVO;

        // Data that arrives after the page became visible starts loading at once; otherwise
        // loading waits for setIsVisibleRect.
        if (isInVisibleRect) {
            enterToVisibleState();
        }
    }

    @Override
    public boolean setIsVisibleRect(boolean isVisibleRect) {
        // Only an actual change triggers loading or clearing, so repeated calls with the same
        // value do nothing and return false.
        boolean isChange = isInVisibleRect != isVisibleRect;
        if (isChange) {
            isInVisibleRect = isVisibleRect;
            if (isVisibleRect) {
                enterToVisibleState();
            } else {
                enterToInvisibleState();
            }
        }
        return isChange;
    }

    protected void enterToVisibleState() {
        if (mDataVO == null) {
            return;
        }

        // isThumbFile appends ".thumb" itself, so both calls check the same file; the thumbnail is
        // decoded synchronously on this thread.
        if (isThumbFile(mDataVO.src) && !isThumb) {
            loadThumb(mDataVO.src + ".thumb");
        }

        if (!isImage) {
            loadImageAsync(mDataVO.src);
        }
    }


    protected void enterToInvisibleState() {
        // clear also sets isInVisibleRect back to false.
        clear();
    }

    @Override
    public boolean setSettled(boolean settled) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mImage != null) {
            Log.d("gallery", "Image measured dimens: " + mImage.getMeasuredWidth() + " x " + mImage.getMeasuredHeight());
        }

        if (mImage == null || mAnimating) {
            return;
        }
        if (mImage.getDrawable() == null) {
            return;
        }

        if (!(mImage.getDrawable() instanceof BitmapDrawable)) {
            return;
        }

        Drawable mDrawable = mImage.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();

        if (bitmap == null) {
            return;
        }

        // A bitmap narrower than the page is scaled up to the page size; if resizing fails or runs
        // out of memory, the original bitmap stays on the view.
        if (bitmap.getWidth() < getMeasuredWidth()) {
            Bitmap tempBitmap = null;
            try {
                tempBitmap = BitmapStore.getInstance().resizeBitmap(bitmap, getMeasuredWidth(), getMeasuredHeight(), 300);
            } catch (OutOfMemoryError error) {
                Log.d(getClass().getSimpleName(), "While resizing image throw OutOfMemory!");
            }

            if (tempBitmap != null) {
                mImage.setImageBitmap(tempBitmap);
            }

            // The old bitmap is recycled only once the resized copy has replaced it on the view.
            if (tempBitmap != null && bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    protected void addImage() {
        if (mImage != null) {
            return;
        }

        // Does nothing if a view already exists, so callers may call it before each bitmap is set.
        mImage = new ImageView(getContext());
        mImage.setAdjustViewBounds(true);
        int scaleCentered = (mScaleType == ImageView.ScaleType.FIT_CENTER) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                scaleCentered,
                scaleCentered,
                Gravity.CENTER
        );
        addView(mImage, params);
        mImage.setScaleType(mScaleType);
    }

    protected boolean isThumbFile(String thumbWithPath) {
        File file = new File(thumbWithPath + ".thumb");
        return file.exists();
    }

    public class GalleryOnScaleGestureListener extends OnScaleGestureListener {
        public GalleryOnScaleGestureListener() {
            super();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops the parent from taking the touch stream while the pinch lasts.
            requestParentDisallowInterceptTouchEvent(true);
            mIgnoreScaleGesture = false;
            if (isInFitScale()) {
                mComputedScale = mActualScale;
                mDetectPinchOut = true;
            }

            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mIgnoreScaleGesture) {
                return false;
            }

            // Example: with fit scale 1.0 and factors 0.98 then 0.96, the product is 0.9408, so
            // diff is -0.0592 and one PinchOutEvent is posted; tracking then stops until the next
            // gesture. The view still scales through super.onScale.
            if (mDetectPinchOut) {
                mComputedScale *= detector.getScaleFactor();

                float diff = mComputedScale - mFitScale;
                boolean isPinchOut = diff < -0.05f;
                if (isPinchOut) {
                    mDetectPinchOut = false;
                    EventBus.getDefault().post(new PinchOutEvent(GalleryPage.this));
                } else if (diff > 0.05f) {
                    mDetectPinchOut = false;
                }

            }

            return super.onScale(detector);
        }
    }

    @Override
    public void clear() {
        // The flags are reset only when there was a view to remove.
        if (mImage != null) {
            recycleBitmap(mImage);
            removeView(mImage);
            mImage = null;
            isThumb = false;
            isImage = false;
        }

        cancelBitmapProcessingTask();
        isInVisibleRect = false;
        // The page is also marked invisible, so a later setIsVisibleRect(true) counts as a change
        // and loads again.
        reset();
    }

    protected void recycleBitmap(ImageView iView) {
        // We consider that the ImageView is not used anymore
        // so it's safe to recycle the bitmap
        Drawable mDrawable = iView != null ? iView.getDrawable() : null;
        if (mDrawable != null && mDrawable instanceof BitmapDrawable) {
            BitmapDrawable mBitmapDrawable = (BitmapDrawable) mDrawable;
            Bitmap bitmap = mBitmapDrawable != null ? mBitmapDrawable.getBitmap() : null;
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        iView.setImageBitmap(null);

        // Requests a garbage collection after each recycle.
        System.gc();
    }


    protected void loadImageAsync(final String src) {

        // A finished task stays in the field and is never marked cancelled, so a new decode starts
        // only after cancelBitmapProcessingTask has cleared it, which clear does.
        if (mBitmapProcessingTask != null && !mBitmapProcessingTask.isCancelled()) {
            return;
        }

        final Point displaySize = getDisplaySize();

        mBitmapProcessingTask = new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
            @Override
            public void onComplete(final Bitmap bitmap) {
                // A result that comes after cancellation, or after the field was cleared, is
                // dropped.
                if (mBitmapProcessingTask == null || mBitmapProcessingTask.isCancelled()) {
                    return;
                }
                if (mImage == null) {
                    addImage();
                }
                // Recycles the thumbnail shown so far before the decoded image replaces it;
                // requestLayout then lets onLayout upscale it if it is narrower than the page.
                recycleBitmap(mImage);
                mImage.setImageBitmap(bitmap);
                isThumb = false;
                isImage = true;
                requestLayout();
            }

            @Override
            public void onError(Exception exception) {
            }
        }, displaySize);

        mBitmapProcessingTask.execute(src);
    }

    protected Point getDisplaySize(){
        // The decode target is the frame size, so configure must have supplied a non-null FrameVO
        // before loading starts.
        return new Point(mFrameVO.width, mFrameVO.height);
    }

    protected void loadThumb(String src) {
        Bitmap thumbBitmap = null;

        File file = new File(src);
        if (file.exists()) {
            try {
                thumbBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError error) {
                Log.d(getClass().getSimpleName(), "While loading thumb throw OutOfMemory!");
            }
        }

        Bitmap tempBitmap = null;
        if (thumbBitmap != null) {
            try {
                // The thumbnail is resized to the page's current measured size, and only the
                // resized copy is shown, which is why the decoded original is recycled below.
                tempBitmap = BitmapStore.getInstance().resizeBitmap(thumbBitmap, getMeasuredWidth(), getMeasuredHeight(), 300);
            } catch (OutOfMemoryError error) {
                Log.d(getClass().getSimpleName(), "While loading thumb throw OutOfMemory!");
            }
        }

        if (tempBitmap != null) {
            if (mImage == null) {
                addImage();
            }
            mImage.setImageBitmap(tempBitmap);
            isThumb = true;
        }

        if (thumbBitmap != null) {
            thumbBitmap.recycle();
        }
    }


    protected void cancelBitmapProcessingTask() {
        if (mBitmapProcessingTask != null) {
            // Clearing the field as well makes a callback from the cancelled task fail the check
            // in onComplete.
            mBitmapProcessingTask.cancel(true);
            mBitmapProcessingTask = null;
        }
    }

    @Override
    protected boolean performDoubleTap(MotionEvent event) {
        // Both tap handlers return true, so the event is consumed here and only listeners on the
        // bus act on it.
        EventBus.getDefault().post(new GalleryDoubleTapEvent(event, this));
        return true;
    }

    @Override
    protected boolean performSingleTap(MotionEvent event) {
        EventBus.getDefault().post(new GallerySingleTapEvent(event, this));
        return true;
    }
}
