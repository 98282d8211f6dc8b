package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.util.List;

/**
 * Categories RecyclerView adapter.
 * <br/>Adapter is used to display shelf categories list items.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    /**
     * List is held by reference, not copied; changes made by the caller show only after refresh,
     * which redraws every row.
     */
    private List<IEntry> mSource;

    public void refresh(List<IEntry> source) {
        mSource = source;
        notifyDataSetChanged();
    }


    /**
     * Adapter constructor.
     */
    public CategoriesAdapter(List<IEntry> source) {
        refresh(source);
    }

    /**
     * Retrieves item position inside the collection.
     *
     * @param category Category value object representing list item
     * @return position index in the collection
     */
    public int getItemPosition(IEntry category) {
        // Returns -1 when the entry is absent; indexOf uses the entry's equals.
        return mSource.indexOf(category);
    }

    /**
     * Retrieves item at specified position in the collection.
     *
     * @param position index in a collection
     * @return Category VO instance
     */
    public IEntry getItemAtPosition(int position) {
        return mSource.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout is looked up by name at run time, so a missing "category_layout" gives id 0 and
        // inflate fails.
        int stubId = parent.getContext().getResources().getIdentifier("category_layout", "layout", parent.getContext().getPackageName());
        View view = LayoutInflater.from(parent.getContext())
                .inflate(stubId, parent, false);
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
     * Adapter ViewHolder inner class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView;
        private ColorStateList mSelector;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself must be a TextView; any other root type fails this cast.
            mTextView = (TextView) itemView;
            Context context = itemView.getContext();
            // Unselected and pressed-like states share the light color, with colorAccent as the
            // third state, so only that state stands out.
            mSelector = ThemeUtil.makeDefaultSelector(context,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "colorAccent", "attr")).data,
                    ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "defaultLightColor", "attr")).data);
        }

        /**
         * Binds item data.
         *
         * @param argument Datasource item
         */
        public void bind(IEntry argument) {
            // Every entry bound here must be a CategoryVO, or this cast throws.
            CategoryVO category = (CategoryVO) argument;
            mTextView.setText(category.title);
        }

        public void recycle() {
        }
    }

}
