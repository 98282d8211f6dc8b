/*
 * Fills a ListView-style widget with topic rows, each showing a thumbnail, a category and a title
 * read from a TopicVO. getView reuses convertView and its Holder when given one; otherwise it
 * inflates the topic layout and caches its three child views in a new Holder set as the tag. The
 * thumbnail path is rewritten to its @2x JPEG form before the file is decoded.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

/**
 * {@link android.widget.BaseAdapter} implementation.
 * <br/>Adapter is used to display shelf list items.
 */
public class TopicsAdapter extends BaseAdapter {

    /**
     * Created once and shared by all rows of every instance.
     */
    private static final Typeface categoryTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    private Context mContext;
    private List<IEntry> mList;

    public TopicsAdapter(Context context, List<IEntry> list) {
        mContext = context;
        mList = list;
    }

    public void clear() {
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view when no context was given to the constructor.
        if (mContext == null) {
            return null;
        }
        View view;
        Holder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout parameters from XML are dropped and
            // the list supplies its own.
            view = View.inflate(mContext, ThemeUtil.getResourceId(mContext, "topic_layout", "layout"), null);
            holder = new Holder();
            holder.image = (ImageView) view.findViewById(ThemeUtil.getResourceId(mContext, "topicImageView", "id"));
            holder.category = (TextView) view.findViewById(ThemeUtil.getResourceId(mContext, "topicCategoryTextView", "id"));
            holder.category.setTypeface(categoryTypeface);
            holder.title = (TextView) view.findViewById(ThemeUtil.getResourceId(mContext, "topicTitleTextView", "id"));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        TopicVO vo = (TopicVO) mList.get(position);
        String imgSrc = vo.thumbVO.src;
        // non-PNG sources with a JPG extension are replaced by their @2x JPEG variant
        if (imgSrc.indexOf(".png") == -1) {
            int index = imgSrc.indexOf(".jpg");
            if (index != -1) {
                imgSrc = imgSrc.substring(0, index) + "@2x.jpg";
            }
        }
        File imgFile = new File(imgSrc);
        // If the file is missing, the row's image is cleared.
        if (imgFile.exists()) {
            // Decodes the whole file at full size, on the thread calling getView, each time the
            // row is bound.
            Bitmap tmpBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            holder.image.setImageBitmap(tmpBitmap);
        } else {
            holder.image.setImageDrawable(null);
        }

        holder.category.setText(vo.category);
        holder.title.setText(vo.title);
        return view;
    }

    public class Holder {
        public ImageView image;
        public TextView category;
        public TextView title;
    }

}
