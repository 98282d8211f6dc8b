/*
 * Shows a large image as a grid of tile ImageViews, where each tile decodes only its own region of
 * the source file on a background task. configure creates enough tiles for the content and defers
 * the visible rectangle to onLayout, which gives each tile its bounds. computeVisibleContent then
 * decodes the tiles that overlap the visible area and cancels and hides the rest. All tiles share
 * one BitmapRegionDecoder: the first task creates it, and clear recycles it, or the running decode
 * does once it finishes.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageScrollContentView extends FrameLayout {
  protected static String LOG = "ImageScrollContentView";
  private static final Logger logger = LoggerFactory.getLogger(ImageScrollContentView.class);

  /**
   * Default minimum amount of decoded images to keep in memory (excluding 'in memory recycled')
   */
  protected static int MIN_RECYCLED_IMAGES = 0;
  /**
   * Edge length in pixels of each tile; both the child count and the tile bounds are derived from
   * it.
   */
  protected static int BITMAP_SIZE = 1024;
  protected BitmapRegionDecoder mBitmapRegionDecoder;

  /**
   * Guards creation and recycling of the shared decoder, which happen on the UI thread and on
   * background tasks.
   */
  protected Object lock = new Object();
  protected String mSourcePath;
  /**
   * Last visible area; configure seeds it with the frame size at the origin and clear sets it to
   * null.
   */
  protected Rect mLastVisibleRect;
  /**
   * Passed as inSampleSize, so 2 decodes each tile at half its width and height; a change only
   * affects decodes started afterwards.
   */
  protected int mBitmapSampleRate = 1;
  protected boolean mSetVisibleRectOnLayout = false;

  /**
   * True while decodeRegion runs, so clear defers recycling the decoder instead of recycling it
   * mid-decode.
   */
  protected boolean mIsRegionDecoding = false;
  protected boolean mRecycleDecoderAfterDecode = false;

  public ImageScrollContentView(Context context) {
    super(context);
    init(null, 0);
  }

  public ImageScrollContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public ImageScrollContentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  protected void init(AttributeSet attrs, int defStyle) {
  }

  public void setBitmapSampleRate(int sampleRate) {
    mBitmapSampleRate = sampleRate;
  }

  public void configure(ScrollViewVO scrollViewData) {
    mSourcePath = scrollViewData.contentVO.imageVO.src;
    mLastVisibleRect =
        new Rect(0, 0, scrollViewData.getFrameVO().width, scrollViewData.getFrameVO().height);

    // A pending recycle flag left by clear is dropped when no decoder exists, so the next task
    // does not discard the decoder it creates.
    if (mBitmapRegionDecoder == null) {
      mRecycleDecoderAfterDecode = false;
    }
    createNecessaryChildren(scrollViewData.contentSizeVO.width, scrollViewData.contentSizeVO.height);

    mSetVisibleRectOnLayout = true;
  }

  public void clear() {
    mSourcePath = null;

    // Recycle decoder
    if (mBitmapRegionDecoder != null
        && !mIsRegionDecoding) {
      synchronized (lock) {
        mBitmapRegionDecoder.recycle();
        mBitmapRegionDecoder = null;
      }
    } else {
      // if is decoding.. recycle after current is done
      logger.debug(
          "Region is decoding while clear called, recycle will be called when done.");
      // Reached both while a decode runs and when no decoder exists; the next task to finish
      // recycles the decoder if one is present.
      mRecycleDecoderAfterDecode = true;
    }

    // Leave some in memory instances for reuse
    while (getChildCount() > MIN_RECYCLED_IMAGES) {
      // Tile ImageViews are removed from the end until MIN_RECYCLED_IMAGES remain; with the
      // default 0 every tile goes, and configure builds new ones.
      View child = getChildAt(getChildCount() - 1);

      if (child != null && child instanceof ImageView) {
        ImageView imageView = (ImageView) child;
        cancelPotentialTask(imageView);
        removeView(imageView);
      }
    }

    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child != null && child instanceof ImageView) {
        cancelPotentialTask((ImageView) child);
      }
    }

    mLastVisibleRect = null;
  }

  public void computeVisibleContent(Rect visibleRect) {
    mLastVisibleRect = visibleRect;

    // A tile overlapping the visible rectangle starts decoding if it has no bitmap yet; any other
    // tile is cancelled, cleared and hidden, so only overlapping tiles keep bitmaps.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child != null && child instanceof ImageView) {
        ImageView imageView = (ImageView) child;

        Rect childRect = getImageTag(imageView).rect;
        if (Rect.intersects(visibleRect, childRect)) {
          runPotentialTask(imageView);
        } else {
          cancelPotentialTask(imageView);
        }
      }
    }
  }

  protected void createNecessaryChildren(int contentWidth, int contentHeight) {
    // Example: content 2500 by 1800 gives ceil(2.44) = 3 columns and ceil(1.76) = 2 rows, so 6
    // tiles; existing children are reused and extras are never removed.
    int colsCount = (int) Math.ceil((double) contentWidth / (double) BITMAP_SIZE);
    int rowsCount = (int) Math.ceil((double) contentHeight / (double) BITMAP_SIZE);
    int necessaryChildrenCount = colsCount * rowsCount;

    int newChildrenCount = necessaryChildrenCount - getChildCount();
    if (newChildrenCount > 0) {
      for (int i = 0; i < newChildrenCount; i++) {
        ImageView imgView = new ImageView(getContext());
        imgView.setTag(new ImageTag());
        addView(imgView);
      }
    }

    if (mLastVisibleRect != null) {
      computeVisibleContent(mLastVisibleRect);
    }
  }

  protected void runPotentialTask(ImageView imageView) {
    if (imageView == null) {
      return;
    }

    ImageTag imageTag = getImageTag(imageView);

    // Starting only when no task is pending and no bitmap is shown keeps repeated visibility
    // passes from decoding the same tile twice.
    if (imageTag != null && imageTag.task == null && getImageViewBitmap(imageView) == null) {
      imageTag.task = new BitmapRegionDecodeTask();
      imageTag.task.execute(imageView);
      imageView.setVisibility(VISIBLE);
    }
  }

  protected void cancelPotentialTask(ImageView imageView) {
    if (imageView == null) {
      return;
    }

    ImageTag imageTag = getImageTag(imageView);

    if (imageTag != null && imageTag.task != null) {
      // cancel(false) does not interrupt a decode in progress; the task checks isCancelled
      // afterwards and recycles its result. Clearing the reference lets a later runPotentialTask
      // start a fresh task.
      imageTag.task.cancel(false);
      imageTag.task = null;
    }

    imageView.setImageBitmap(null);
    imageView.setVisibility(INVISIBLE);
  }

  protected ImageTag getImageTag(ImageView view) {
    if (view == null) return null;

    if (view.getTag() == null)
      return null;

    if (!(view.getTag() instanceof ImageTag))
      return null;

    return (ImageTag) view.getTag();
  }

  protected Bitmap getImageViewBitmap(ImageView imageView) {
    if (imageView.getDrawable() != null) {
      BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
      if (drawable != null) {
        return drawable.getBitmap();
      }
    }
    return null;
  }

  /**
   * Returns the child at index if it is an ImageView, otherwise appends a new tagged tile at the
   * end of the children.
   */
  protected ImageView instantiateImage(int index) {
    View child = getChildAt(index);
    ImageView imageView;
    if (child != null && child instanceof ImageView) {
      imageView = (ImageView) child;
    } else {
      imageView = null;
    }

    if (imageView == null) {
      imageView = new ImageView(getContext());
      imageView.setTag(new ImageTag());
      addView(imageView);
    }

    return imageView;
  }

  /**
   * Decodes one tile's rect from the shared decoder off the UI thread and hands the bitmap to that
   * tile on completion; the tile's tag holds the task while it is pending.
   */
  public class BitmapRegionDecodeTask extends AsyncTask<ImageView, Void, Bitmap> {
    private String LOG = "BitmapRegionDecodeTask";

    private ImageView imageView;

    @Override
    protected Bitmap doInBackground(ImageView... params) {
      Bitmap bitmap = null;
      imageView = params[0];

      if (isCancelled()) {
        logger.debug("Region decoder task canceled.");
        return null;
      }

      BitmapFactory.Options tempOptions = new BitmapFactory.Options();
      tempOptions.inSampleSize = mBitmapSampleRate;

      // The first task to run creates the decoder under the lock; if instantiateRegionDecoder
      // returns null, nothing is decoded and bitmap stays null.
      if (mSourcePath != null && mBitmapRegionDecoder == null) {
        synchronized (lock) {
          mBitmapRegionDecoder = instantiateRegionDecoder(mSourcePath);
        }
      }

      try {
        if (imageView != null) {

          ImageTag tag = (ImageTag) imageView.getTag();
          logger.debug("Start region decoding " + imageView);

          // Region decode image
          if (tag != null && mBitmapRegionDecoder != null
              && !mBitmapRegionDecoder.isRecycled()) {
            mIsRegionDecoding = true;
            bitmap = mBitmapRegionDecoder.decodeRegion(tag.rect, tempOptions);
            mIsRegionDecoding = false;
          }

          logger.debug("End region decoding " + imageView + " Bitmap = " + bitmap);
        }
      } catch (Exception err) {
        logger.debug("Region decoder task failed. " + err.toString());
      }

      // A bitmap decoded for a cancelled task is recycled at once, since onPostExecute will not
      // run to use it.
      if (isCancelled()) {

        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }

        logger.debug("Region decoder task canceled.");
      }

      // Completes a recycle that clear deferred because a decode was running.
      if (mRecycleDecoderAfterDecode) {
        if (mBitmapRegionDecoder != null) {

          mRecycleDecoderAfterDecode = false;
          mBitmapRegionDecoder.recycle();
          mBitmapRegionDecoder = null;

        }
      }

      return bitmap;
    }

    @Override
    protected void onCancelled() {
      // Both cancel callbacks clear the tile and its task reference so the tile can be decoded
      // again.
      close();
      super.onCancelled();
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {

      close();
      super.onCancelled(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

      if (imageView != null) {

        if (bitmap != null) {
          // The fade-in plays only when the tile had no bitmap before. A null result leaves
          // tag.task set, so runPotentialTask will not retry the tile until cancelPotentialTask
          // clears it.
          if (getImageViewBitmap(imageView) == null) {
            imageView.startAnimation(
                AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
          }

          ImageTag tag = (ImageTag) imageView.getTag();
          tag.task = null;
          imageView.setImageBitmap(bitmap);
        }
      }
    }

    protected void close() {
      if (imageView != null) {
        imageView.setImageBitmap(null);
        ImageTag tag = (ImageTag) imageView.getTag();
        tag.task = null;
        logger.debug("Region decoder task resources released.");
      }
    }
  }

  /**
   * Per-tile state stored as the view tag: the pending decode task and the tile's bounds in
   * content pixels, which are also the region it decodes.
   */
  private class ImageTag {
    public BitmapRegionDecodeTask task = null;
    public Rect rect = new Rect();
  }

  /**
   * Lays out the tile children of the content. The content can have one or more children views
   * dependent on how the image was granulated.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;

    // Child index colsCount * row + col follows the same row-major order as
    // createNecessaryChildren, so tiles line up with children only when the laid-out size equals
    // the content size given to configure.
    int colsCount = (int) Math.ceil((double) width / (double) BITMAP_SIZE);
    int rowsCount = (int) Math.ceil((double) height / (double) BITMAP_SIZE);

    // Starting position
    int currentPosLtop = 0;
    int currentPosTtop = 0;

    for (int row = 0; row < rowsCount; row++) {

      int top1 = Math.max(0, Math.min(currentPosTtop - 1, height));
      int bottom1 = Math.min(top1 + BITMAP_SIZE + 1, height - 1);

      for (int col = 0; col < colsCount; col++) {

        // Each tile starts one pixel before its grid position and spans BITMAP_SIZE + 1, clamped
        // to the view, so neighbours overlap; width 2500 gives columns 0 to 1025, 1023 to 2048 and
        // 2047 to 2499.
        int left1 = Math.max(0, Math.min(currentPosLtop - 1, width));
        int right1 = Math.min(left1 + BITMAP_SIZE + 1, width - 1);

        // Get child from list
        int childId = colsCount * row + col;
        View child = getChildAt(childId);


        if (child != null) {
          if (child instanceof ImageView) {
            layoutImageView((ImageView) child, left1, top1, right1, bottom1);
          }

        } else {
          // If child does not exists, log a warning
          logger.warn("Child does not exist for scroll view");
        }

        // Increment
        currentPosLtop += BITMAP_SIZE;
      }

      // Reset left position for new row
      currentPosLtop = 0;

      //update Ttop for next row
      currentPosTtop += BITMAP_SIZE;
    }

    // Apply the pending visible rect once the children are laid out
    if (mSetVisibleRectOnLayout && mLastVisibleRect != null && !mLastVisibleRect.isEmpty()) {
      // Before layout every tag rect is empty and Rect.intersects fails for it, so the visible
      // area recorded by configure is applied here, once.
      mSetVisibleRectOnLayout = false;
      computeVisibleContent(mLastVisibleRect);
    }
  }

  protected void layoutImageView(ImageView view, int left, int top, int right, int bottom) {
    view.layout(left, top, right, bottom);

    ((ImageTag) view.getTag()).rect.set(left, top, right, bottom);
  }

  protected BitmapRegionDecoder instantiateRegionDecoder(String sourcePath) {
    try {
      // An unreadable source gives null; tasks then skip decoding and return no bitmap.
      return BitmapRegionDecoder.newInstance(sourcePath, false);
    } catch (IOException iox) {
      logger.debug("Failed instantiate region decoder. " + iox.toString());
      return null;
    }
  }
}
