/*
 * Shows a list of Tag rows in a RecyclerView, each row a TextView label reading "#" plus a name.
 * The tag list is replaced through refresh, which diffs the old list against the new one by record
 * id and dispatches the row changes. The constructor calls refresh against an initially empty
 * list, so every tag arrives as an insert. Each label prefers a string resource named after the
 * tag's localization key over the tag's own name.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.models.database.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.ViewHolder> {

    /**
     * Starts empty rather than null so that the first refresh has an old list to diff against.
     */
    private List<Tag> mSource = new ArrayList<>();

    public TagsAdapter(List<Tag> source){
        refresh(source);
    }

    /**
     * The diff compares the current list with the new one, so it must run before mSource is
     * replaced. The new list is kept by reference, and it must be non-null because the callback
     * reads its size.
     */
    public void refresh(List<Tag> source) {
        DiffUtil.calculateDiff(new TagsDiffCallback(this.mSource, source))
                .dispatchUpdatesTo(this);
        this.mSource = source;

    }

    public Tag getItemData(int position){
        // Returns null only for a null or empty list; any other out-of-range position goes
        // straight to List.get.
        if (mSource == null || mSource.size() == 0) return null;
        return mSource.get(position);
    }

    /**
     * Matches by record id, not by object identity, and returns 0 both for the first row and when
     * no row has that id.
     */
    public int getItemDataPosition(Tag data){
        if (mSource == null) return 0;
        for (int i=0;i<mSource.size();i++){
            if (mSource.get(i).getRecordId() == data.getRecordId()){
                return i;
            }
        }
        return 0;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is found by name in the app's package, and its root view must be a TextView
        // for the ViewHolder cast to hold.
        int id = parent.getContext().getResources().getIdentifier("tag_renderer_layout", "layout", parent.getContext().getPackageName());
        View view = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mSource.get(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return mSource.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            mTextView = (TextView) view;
        }

        public void bind(Tag tag) {
            String externalName = null;
            if (!TextUtils.isEmpty(tag.getLocalizationKey())) {
                // Resource names cannot contain hyphens, so a key such as "sci-fi" is looked up as
                // the string resource "sci_fi".
                String localizationKey = tag.getLocalizationKey().replaceAll("-", "_");
                Context ctx = mTextView.getContext();
                int id = ctx.getResources().getIdentifier(localizationKey, "string", ctx.getPackageName());
                // getIdentifier gives 0 when no such string exists, and the tag's stored name is
                // shown instead.
                if (id > 0) {
                    externalName = ctx.getResources().getString(id);
                }
            }

            String displayName = TextUtils.isEmpty(externalName) ? tag.getName() : externalName;
            mTextView.setText("#"+displayName);

        }

        public void recycle() {

        }
    }

    protected int getDrawableResId(Context context, String resName) {
        return ResourcesUtil.getResId(context, resName, ResourcesUtil.Type.DRAWABLE);
    }

    protected int getIntegerResId(Context context, String resName) {
        return ResourcesUtil.getResId(context, resName, ResourcesUtil.Type.INTEGER);
    }

    protected int getBackgroundAlpha(Context context, int resId) {
        return context.getResources().getInteger(resId);
    }

    class TagsDiffCallback extends DiffUtil.Callback {
        private List<Tag> mOldList;
        private List<Tag> mNewList;

        public TagsDiffCallback(List<Tag> oldList, List<Tag> newList) {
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
            Tag oldTag = mOldList.get(oldItemPosition);
            Tag newTag = mNewList.get(newItemPosition);
            // A tag whose name changed keeps its row and is only rebound.
            return oldTag.getRecordId() == newTag.getRecordId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // A synced tag is the same cached object in both lists, already holding its new name,
            // so the old name cannot be compared: every row is rebound.
            return false;
        }
    }
}
