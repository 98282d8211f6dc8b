/*
 * Horizontal, snapping list of tags. It sets up its own layout manager, vertical margins and
 * animator in init. The scroll helpers post their work to the view's queue, so they run after any
 * pending layout. selectAndScrollToTag asks the TagsAdapter for the tag's position before
 * scrolling there.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;

public class TagsRecyclerView extends HorizontalSnappingRecyclerView {

    public TagsRecyclerView(Context context) {
        super(context);
    }

    public TagsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void selectAndScrollToTag(final Tag tag)
    {
        // With no adapter, nothing is posted. The posted code casts the adapter to TagsAdapter, so
        // any other adapter type would throw.
        if (getAdapter() == null) return;

        // Posting defers the lookup and the scroll until after the current layout pass, when the
        // adapter's items are laid out.
        this.post(new Runnable() {
            @Override
            public void run() {
                TagsAdapter adapter = (TagsAdapter) TagsRecyclerView.this.getAdapter();
                int position = adapter.getItemDataPosition(tag);
                // Rows rebound in their own views keep their old margins, so they are set again for
                // the adapter's new positions.
                invalidate();
                smoothScrollToPosition(position);
            }
        });
    }

    public void selectScrollTo(final int position)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Smooth scroll, posted for the same reason as in selectAndScrollToTag.
                TagsRecyclerView.this.smoothScrollToPosition(position);
            }
        });
    }

    public void selectTo(int position)
    {
        // Jumps without animation and without posting, so it acts on the layout as it is now.
        scrollToPosition(position);
    }

    @Override
    protected void init() {
        super.init();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Context context = this.getContext();
        // The margin dimension is looked up by name in the app's package, and the same pixel size
        // is used for top and bottom.
        int marginDimensionId = context.getResources().getIdentifier("tags_recycler_view_margin", "dimen", context.getPackageName());
        params.bottomMargin = getResources().getDimensionPixelSize(marginDimensionId);
        params.topMargin = getResources().getDimensionPixelSize(marginDimensionId);

        this.setLayoutParams(params);
        // Item changes may change the list's size, so RecyclerView does not assume a fixed size.
        this.setHasFixedSize(false);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.setLayoutManager(layoutManager);
        // Changed rows are rebound in their own views, which keep their selected state.
        ((SimpleItemAnimator) this.getItemAnimator()).setSupportsChangeAnimations(false);

        // Marks the recycler itself as selected. Views that take their state from the parent can
        // then draw as selected.
        this.setSelected(true);
    }
}
