/*
 * Draws a divider drawable in the gap before each visible child except the first, centered on the
 * list's height. It reserves that gap by shifting every item right by the divider's intrinsic
 * width. The drawable comes from the theme's listDivider attribute or from a given resource.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class TagsItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDivider;

    public TagsItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // The drawable is read out before the TypedArray is recycled.
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public TagsItemDecoration(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Applies to every item, the first included, so the first item is also indented even
        // though no divider is drawn before it.
        outRect.left = mDivider.getIntrinsicWidth();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerWidth = mDivider.getIntrinsicWidth();
        int dividerHeight = mDivider.getIntrinsicHeight();
        parent.getWidth();
        int parentHeight = parent.getHeight();
        // For example, a 100 px tall list with a 20 px divider gives top 40 and bottom 60.
        int top = (parentHeight / 2) - (dividerHeight / 2);
        int bottom = (parentHeight / 2) + (dividerHeight / 2);
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Index 0 is the first attached child, not adapter position 0, so after scrolling the
            // first visible item also gets no divider.
            if (i == 0){
                continue;
            }

            final View child = parent.getChildAt(i);
            final int left = child.getLeft() - dividerWidth;
            final int right = child.getLeft();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
