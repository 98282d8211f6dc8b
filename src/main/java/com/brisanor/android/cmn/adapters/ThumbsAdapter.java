/*
 * Shows page thumbnails in a RecyclerView, sizing each item from the thumb_width dimension and the
 * aspect ratio given to the constructor. bind resizes the item view, then, when the thumbnail file
 * exists, shows the progress bar and starts a BitmapDecodingTask whose listener hides it and sets
 * the bitmap. onViewRecycled calls recycle, which frees the shown bitmap, cancels a running task
 * and shows the progress bar again, so each holder starts its next bind empty.
 */
package com.brisanor.android.cmn.adapters;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

/**
 * Thumbs RecyclerView adapter.
 * <br/>Adapter is used to display page thumbs.
 */
public class ThumbsAdapter extends RecyclerView.Adapter<ThumbsAdapter.ViewHolder> {

    /**
     * Must be non-null before the RecyclerView asks for the count, since getItemCount reads its
     * size directly.
     */
    private List<PageVO> mSource;
    /**
     * Width divided by height of a thumbnail; values below 1 mean portrait.
     */
    private double mThumbAspectRatio;

    public void refresh(List<PageVO> source) {
        mSource = source;
        notifyDataSetChanged();
    }

    /**
     * Adapter constructor.
     */
    public ThumbsAdapter(List<PageVO> source, double aspectRatio) {
        mThumbAspectRatio = aspectRatio;
        refresh(source);
    }

    /**
     * Retrieves item position inside the collection.
     *
     * @param pageVO Page value object
     * @return position index in the collection
     */
    public int getItemPosition(PageVO pageVO) {
        return mSource.indexOf(pageVO);
    }

    /**
     * Retrieves item at specified position in the collection.
     *
     * @param position index in a collection
     * @return Page VO instance
     */
    public PageVO getItemAtPosition(int position) {
        return mSource.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ThemeUtil.getResourceId(parent.getContext(), "thumb_layout", "layout"), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mSource.get(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return mSource.size();
    }

    /**
     * Scales thumb size according to object aspect ratio.
     *
     * @param width       Maximum width
     * @param height      Maximum height
     * @param aspectRatio Target aspect ratio
     * @return Scaled point size
     */
    private Point calculateThumbSize(int width, int height, double aspectRatio) {
        int thumbWidth = width;
        int thumbHeight = height;
        // Portrait: width shrinks and height is rebuilt from it, e.g. 200 with ratio 0.5 gives 100
        // by 200. Otherwise the full width is kept and height shrinks, e.g. 200 with ratio 2 gives
        // 200 by 100.
        if (aspectRatio < 1) {
            thumbWidth = (int) (width * aspectRatio);
            thumbHeight = (int) (thumbWidth * (1 / aspectRatio));
        } else {
            thumbHeight = (int) (thumbWidth * (1 / aspectRatio));
        }
        return new Point(thumbWidth, thumbHeight);
    }

    /**
     * Adapter ViewHolder inner class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private ProgressBar mProgressBar;

        private BitmapDecodingTask mBitmapDecodingTask;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(ThemeUtil.getResourceId(itemView.getContext(), "thumbImageView", "id"));
            mProgressBar = (ProgressBar) itemView.findViewById(ThemeUtil.getResourceId(itemView.getContext(), "thumbProgressBar", "id"));
        }

        /**
         * Binds data item to the ViewHolder.
         *
         * @param argument Data item
         */
        public void bind(PageVO argument) {
            final PageVO pageVO = argument;
            // The same dimension serves as both limits, giving a square box that the thumbnail is
            // fitted into.
            int stub = (int) itemView.getContext().getResources().getDimension(ThemeUtil.getResourceId(itemView.getContext(), "thumb_width", "dimen"));
            // Assumes thumbVO and its file are non-null for every page.
            File thumbFile = pageVO.thumbVO.getFile();
            Point thumbSize = calculateThumbSize(stub, stub, mThumbAspectRatio);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = thumbSize.x;
            layoutParams.height = thumbSize.y;
            // Size is applied before decoding so the item keeps its final size while the progress
            // bar shows.
            itemView.requestLayout();
            // When the file is missing no task starts, so the holder keeps whatever image and
            // progress state it already had; after recycle, that is an empty image with the
            // progress bar showing.
            if (thumbFile.exists()) {
                mProgressBar.setVisibility(View.VISIBLE);
                Point size = new Point(thumbSize.x, thumbSize.y);
                BitmapDecodingTask.BitmapDecodingListener listener = new BitmapDecodingTask.BitmapDecodingListener() {
                    @Override
                    public void onComplete(Bitmap source) {
                        mProgressBar.setVisibility(View.GONE);
                        mImageView.setImageBitmap(source);
                    }

                    @Override
                    public void onError(Exception exception) {
                        // On failure the progress bar stays visible and the image is cleared.
                        recycleBitmap(mImageView);
                    }
                };
                // Each bind replaces the stored task reference; the task gets the computed size
                // along with the listener.
                mBitmapDecodingTask = new BitmapDecodingTask(listener, size);
                mBitmapDecodingTask.execute(thumbFile.getAbsolutePath());
            }
        }

        /**
         * Recycles the ViewHolder to reduse memory consumption.
         */
        public void recycle() {
            recycleBitmap(mImageView);
            if (mBitmapDecodingTask != null) {
                if (!mBitmapDecodingTask.isCancelled()) {
                    // Cancels the decode for the old page before the holder is reused.
                    mBitmapDecodingTask.cancel(true);
                    mBitmapDecodingTask = null;
                }
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }

        //Recycle image view
        private void recycleBitmap(ImageView imageView) {
            // Bitmap.recycle frees the pixels for good, so the bitmap shown here must not be used
            // by any other view.
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = (bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            imageView.setImageBitmap(null);
        }
    }

}
