package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager that tells its pages (ViewPagerChild) when they enter or leave the visible area and
 * which page has settled in the middle once scrolling stops, and passes pause and resume on to
 * its pages.
 */
public class MViewPager extends ViewPager {

    public interface OnViewPagerListener {
        void onViewPagerSwitchNavigationVisibility();
    }

    protected OnViewPagerListener mOnViewPagerListener;
    /**
     * Only while this is SCROLL_STATE_IDLE can a child settle.
     */
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * The child last told setSettled(true); null when none is.
     */
    private View mSettledChild;

    public MViewPager(Context context) {
        super(context);
        init();
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateChildren();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                updateChildren();
            }
        });
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        mOnViewPagerListener = listener;
    }

    /**
     * Only PageView children are told. Other ViewPagerChild pages are not.
     */
    public void onPause() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PageView) {
                ((PageView) getChildAt(i)).onPause();
            }
        }
    }

    public void onResume() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PageView) {
                ((PageView) getChildAt(i)).onResume();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Pages added or moved by layout get their visibility without waiting for a scroll.
        updateChildren();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // A removed view is never told setSettled(false) later, and it is not kept alive here.
        if (child == mSettledChild) {
            mSettledChild = null;
        }
    }

    /**
     * A child is visible while any part of it is inside the pager's scrolled window; the child
     * lined up with that window is settled while scrolling is idle.
     */
    protected void updateChildren() {
        int left = getScrollX();
        int right = left + getWidth();
        View settled = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ViewPagerChild)) {
                continue;
            }
            // Edges that only touch the window count as outside. With scrollX 1080 and width 1080,
            // a child at 0..1080 is hidden and one at 1080..2160 is visible. Width 0 (before
            // layout) hides all.
            boolean visible = getWidth() > 0 && child.getLeft() < right && child.getRight() > left;
            ((ViewPagerChild) child).setIsVisibleRect(visible);
            // The left edge must sit exactly at scrollX, so a page stopped part way settles
            // nothing.
            if (visible && mScrollState == SCROLL_STATE_IDLE && child.getLeft() == left) {
                settled = child;
            }
        }
        // setSettled is called only on a change, and the old child is unsettled before the new one
        // is settled.
        if (settled == mSettledChild) {
            return;
        }
        if (mSettledChild != null) {
            ((ViewPagerChild) mSettledChild).setSettled(false);
        }
        mSettledChild = settled;
        if (settled != null) {
            ((ViewPagerChild) settled).setSettled(true);
        }
    }
}
