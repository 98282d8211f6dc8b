/*
 * List adapter for library publications. Each row is a LibraryItemView that follows the
 * publication's downloader and loads two images through Glide. The first is a placeholder drawable
 * scaled to the cover's aspect ratio; the second is the real cover from its URL. Item ids come
 * from each publication's modification time, and the adapter reports them as stable.
 * PublicationDiffCallback compares two publication lists by record id and by equals.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.ui.LibraryItemView;

import java.util.List;

public class LibraryBaseAdapter extends BaseAdapter {

    /**
     * Held by reference, so later changes to the caller's list show through. Views refresh only
     * after notifyDataSetChanged.
     */
    private List<Publication> mList;

    /**
     * No-op list update callback
     */
    private ListUpdateCallback mListUpdateCallback = new ListUpdateCallback() {
        @Override
        public void onInserted(final int position, final int count) {
        }

        @Override
        public void onRemoved(final int position, final int count) {
        }

        @Override
        public void onMoved(final int fromPosition, final int toPosition) {
        }

        @Override
        public void onChanged(final int position, final int count, final Object changePayload) {
        }
    };

    /**
     * Only swaps the list reference; it does not notify observers itself.
     */
    public void setData(List<Publication> list){
        mList = list;
    }

    public LibraryBaseAdapter(List<Publication> list){
        setData(list);
        // Field initializers run before the constructor body, so context is already set here.
        res = context.getResources();
    }

    @Override
    public int getCount() {
        // mList must not be null, as getCount and getView use it without a check.
        return mList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id changes whenever the publication's modification date changes, so a modified
        // publication counts as a new item.
        return mList.get(position).getModificationDate().getTime();
    }

    public Publication getPublicationByProductIdentifier(String prodIdentifier)
    {
        // Returns the first publication whose product identifier matches, ignoring case, or null
        // if none matches.
        for(Publication item: this.mList) {
            if (item.getProductIdentifier().equalsIgnoreCase(prodIdentifier)) {
                return item;
            }
        }
        return null;
    }

    Resources res = null;

    /**
     * The application context is shared by all rows and used both for inflating views and for
     * Glide.
     */
    final Context context = ApplicationManager.getInstance().getApplicationContext();
    /**
     * Method called to retrieve and display the data in a specified list row.
     *
     * @param position the current position of the item in the list to populate.
     * @param contentView the convert view.
     * @return the view to be displayed in the list.
     */
    @Override
    public View getView(final int position, final View contentView, final ViewGroup viewGroup) {
        final Publication publication = mList.get(position);
        View convertView = contentView;

        // Only newly created views register their cover overlay for a context menu, so a recycled
        // view is never registered twice.
        if (null == convertView) {
            convertView = new LibraryItemView(context);
            ApplicationManager.getInstance().getCurrentActivity().registerForContextMenu(((LibraryItemView)convertView).getCoverHighlightOverlay());
        }

        final LibraryItemView liv = (LibraryItemView)convertView;

        // A recycled view first stops observing the downloader of its previous publication, so
        // that downloader's progress no longer reaches this row.
        PublicationDownloader downloader = liv.getPublicationDownloader();
        if (downloader != null)
        {
            downloader.removeDownloadObserver(liv);
            liv.setPublicationDownloader(null);
        }

        // Then it observes the current publication's downloader, if any.
        downloader = publication.getDownloader();
        if (downloader != null)
        {
            downloader.addDownloadObserver(liv);
            liv.setPublicationDownloader(downloader);
        }

        liv.configure(publication);
        liv.getActionTitleText().setText(publication.getName());

        liv.updateViewsVisibility();

        final Resources resources = context.getResources();
        // On large layouts the image height is used; otherwise the full item height is used.
        final boolean isLargeLayout = context.getResources().getBoolean(R.bool.is_large_layout);
        final int width = resources.getDimensionPixelSize(R.dimen.library_item_width);
        int size = R.dimen.library_item_image_height;
        if(!resources.getBoolean(R.bool.is_large_layout)){
            size = R.dimen.library_item_height;
        }
        final int height = resources.getDimensionPixelSize(size);

        int phImgArh = context.getResources().getIdentifier("placeholder", "drawable", context.getPackageName());
        // The placeholder is scaled to the cover's aspect ratio, so its shape matches the cover
        // that replaces it.
        final Point placeHolderSize = calculatePlaceHolderSize(width, height, publication.getCoverAspectRatio());

        // The placeholder is a local drawable, so it skips the disk cache. Glide loads it into a
        // target of the computed size, and the listener puts the scaled bitmap into the row.
        Glide.with(context)
                .load(phImgArh)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Scaled again to exactly the computed size before it is shown.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(resource, placeHolderSize.x, placeHolderSize.y, true);
                        liv.getPlaceholderImage().setImageBitmap(scaledBitmap);
                        liv.updateLayout(scaledBitmap, liv.getPlaceholderImage(), isLargeLayout);
                        return false;
                    }
                })
                .into(placeHolderSize.x, placeHolderSize.y);


        // The cover comes from a URL and is cached on disk in every form Glide keeps. When it is
        // ready, the layout is adjusted to it.
        Glide.with(context)
        .load(publication.getCoverImageURL())
        .asBitmap()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                liv.updateLayout(resource, liv.getCoverImageView(), isLargeLayout);
                return false;
            }
        })
        .into(liv.getCoverImageView());

        return liv;
    }

    /**
     * The width sets the size and the height follows the aspect ratio (width/height). For width
     * 200 and ratio 2, the result is 200x100. For ratio 0.5, the width drops to 100 and the height
     * is 100 / 0.5 = 200.
     */
    private Point calculatePlaceHolderSize(int defaultWidth, int defaultHeight, double coverAspectRatio) {
        int phWidth = defaultWidth;
        int phHeight = defaultHeight;

        if (coverAspectRatio < 1) {
            phWidth = (int)(phWidth * coverAspectRatio);
            phHeight = (int)(phWidth * (1 / coverAspectRatio));
        }
        else {
            phHeight = (int)(phWidth * (1 / coverAspectRatio));
        }
        return new Point(phWidth, phHeight);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getItemId's modification times.
        return true;
    }


    /**
     * The {@link DiffUtil.Callback} to find the difference between two publication lists.
     *
     */
    class PublicationDiffCallback extends DiffUtil.Callback {

        // Стостояние списка до добавления
        private List<Publication> mOldList;

        // Состояние списка после добавления
        private List<Publication> mNewList;

        /**
         * Both lists are held by reference for the duration of one diff.
         */
        public PublicationDiffCallback(final List<Publication> oldList, final List<Publication> newList) {
            mOldList = oldList;
            mNewList = newList;
        }

        @Override
        public int getOldListSize() {
            return mOldList.size();
        }

        @Override
        public int getNewListSize() {
            return mNewList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Items are treated as the same publication when their record ids are equal.
            return mOldList.get(oldItemPosition).getRecordId() == mNewList.get(newItemPosition).getRecordId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Contents match only when Publication.equals says so.
            return (mOldList.get(oldItemPosition).equals(mNewList.get(newItemPosition)));
        }
    }

}
