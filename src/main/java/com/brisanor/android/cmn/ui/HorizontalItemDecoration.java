/*
 * Draws a divider drawable between the items of a horizontal RecyclerView, reserving space for it
 * to the left of each item except the one at adapter position 0.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds the theme's list divider attribute, read by the one-argument constructor.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;

    public HorizontalItemDecoration(Context context) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        // The divider comes from the current theme; the second constructor takes a drawable
        // resource instead.
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public HorizontalItemDecoration(Context context, int res) {
        mDivider = ContextCompat.getDrawable(context, res);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // An item whose position is not known (-1) is not treated as first, so it gets the offset
        // as well.
        boolean isFirstItem = position == 0;
        if(isFirstItem) {
            return;
        }

        // The gap is the drawable's intrinsic width, the same width onDraw uses, so the divider
        // fills it exactly.
        outRect.left = mDivider.getIntrinsicWidth();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Each divider spans the parent's height inside its vertical padding.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Dividers are drawn just left of each child's left edge, in the space reserved by
            // getItemOffsets; the first child has no such space, so its divider lies before it.
            final int right = child.getLeft() - params.leftMargin;
            final int left = right - mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
