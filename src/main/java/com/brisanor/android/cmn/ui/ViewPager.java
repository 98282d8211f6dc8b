package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pager the reader's page and gallery pagers build on.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks the view under (x, y) in its own coordinates: pages scale their content from its top
     * left corner, so a zone that scrolls (an image sequence, a scroll zone) keeps the drag that
     * starts on it instead of the pager taking it.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // The last child is drawn on top, so it is asked first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Undoes scroll, position and scale. With scroll 0, left 0 and scaleX 2, x 100 is
                // 50 in the child.
                float childX = (x + v.getScrollX() - child.getLeft()) / child.getScaleX();
                float childY = (y + v.getScrollY() - child.getTop()) / child.getScaleY();
                if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
                        && canScroll(child, true, dx, (int) childX, (int) childY)) {
                    return true;
                }
            }
        }
        // The pager calls this with checkV false for itself, so only its descendants can claim the
        // drag.
        return checkV && v.canScrollHorizontally(-dx);
    }
}
