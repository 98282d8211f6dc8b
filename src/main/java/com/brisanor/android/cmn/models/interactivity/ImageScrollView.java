/*
 * Scroll container for an image-based page element, configured from a ScrollViewVO and driven by
 * the gesture callbacks of ScalableScrollView. configure creates or resizes a single
 * ImageScrollContentView to the model's content size. Each scroll change then tells that content
 * view which rectangle is visible. The direction flags decide which axes may scroll, and taps are
 * posted to the EventBus as page tap events.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.ui.interactivity.ImageScrollContentView;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageScrollView extends ScalableScrollView {
    /**
     * Direction values are bit flags tested with &, so 3 (horizontal | vertical) enables both axes
     * and 0 disables scrolling and down handling.
     */
    public static final int SCROLL_DIRECTION_NONE = 0;
    public static final int SCROLL_DIRECTION_HORIZONTAL = 1;
    public static final int SCROLL_DIRECTION_VERTICAL = 2;
    private static final Logger logger = LoggerFactory.getLogger(ImageScrollView.class);
    protected ScrollViewVO mDataVO;
    protected ImageScrollContentView mContentView;
    protected Rect mContentRect;
    private int mScrollDirection = SCROLL_DIRECTION_NONE;
    private boolean mNeedLayoutContentHolder = false;

    public ImageScrollView(final Context context) {
        super(context);
        mContentRect = new Rect();
    }

    public void setScrollDirection(final int direction) {
        mScrollDirection = direction;
    }

    @Override
    protected void init() {
        TAG = "ImageScrollView";
        super.init();
    }

    /**
     * Drops the content view's state and the model but keeps the content view attached, so a later
     * configure reuses it.
     */
    public void clear() {
        if (mContentView != null) {
            mContentView.clear();
        }
        reset();
        mDataVO = null;
        mNeedLayoutContentHolder = false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (DEBUG) {
            logger.info("On touch event");
        }
        // Every touch goes to the gesture detector, whose callbacks below decide scrolling and
        // taps.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Objects other than ScrollViewVO are ignored and leave the current state unchanged.
     */
    public void configure(final Object data) {
        if (data instanceof ScrollViewVO) {
            mDataVO = (ScrollViewVO) data;
            createContentImageView();

            mContentView.configure(mDataVO);

            final ViewConfiguration configuration = ViewConfiguration.get(getContext());

            // Without bounce both distances are 0, so overScrollBy cannot move past the content
            // edges.
            mOverscrollDistance = mDataVO.bounces ? configuration.getScaledOverscrollDistance() : 0;
            mOverflingDistance = mDataVO.bounces ? configuration.getScaledOverflingDistance() : 0;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContentView != null) {
            // The content is pinned at the origin at its measured size; scrolling moves the view's
            // window over it rather than moving the child.
            mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
        }
    }

    @Override
    public boolean canScrollVertically(final int dy) {
        if ((mScrollDirection & SCROLL_DIRECTION_VERTICAL) != SCROLL_DIRECTION_VERTICAL) {
            return false;
        }

        // Content that overhangs the viewport by less than the touch slop is treated as not
        // scrollable.
        if (getScrollRangeY() < mTouchSlop) {
            return false;
        }

        if (Math.abs(dy) < mTouchSlop) {
            return false;
        }

        // Scrolling down is allowed while more than mCloseEnough remains to the bottom: with range
        // 500 and scrollY 480, 20 remain, so with mCloseEnough 30 this test fails.
        if (Math.abs(getScrollRangeY() - getScrollY()) > mCloseEnough && dy > 0) {
            return true;
        }

        // Scrolling up is allowed while the view is more than mCloseEnough below the top.
        if (Math.abs(getScrollY()) > mCloseEnough && dy < 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canScrollHorizontally(final int dx) {
        if ((mScrollDirection & SCROLL_DIRECTION_HORIZONTAL) != SCROLL_DIRECTION_HORIZONTAL) {
            return false;
        }

        if (getScrollRangeX() < mTouchSlop) {
            return false;
        }

        if (Math.abs(dx) < mTouchSlop) {
            return false;
        }

        return super.canScrollHorizontally(dx);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The visible window in content coordinates: a 300 by 200 view scrolled to (50, 80) gives
        // the rectangle from (50, 80) to (350, 280).
        mContentRect.set(0, 0, getWidth(), getHeight());
        mContentRect.offset(l, t);

        if (mContentView != null) {
            mContentView.computeVisibleContent(mContentRect);
        }

    }

    @Override
    protected boolean performDown(final MotionEvent ev) {
        // Returning false when no direction is set leaves the down event unconsumed.
        return(mScrollDirection != SCROLL_DIRECTION_NONE);
    }

    @Override
    protected boolean performScroll(final MotionEvent e1, final MotionEvent e2,
            final float distanceX, final float distanceY) {
        final int deltaX = Math.round(distanceX);
        final int deltaY = Math.round(distanceY);

        // Scroll state 0: not scrolling
        if (mScrollState == 0 && mScrollDirection == SCROLL_DIRECTION_NONE) {
            return(false);
        }

        final int oldX = getScrollX();
        final int oldY = getScrollY();
        // Scroll state 1: touch scrolling
        setScrollState(1);
        final int scrollX = deltaX;
        final int scrollY = deltaY;
        // Axes not in mScrollDirection get a zero delta, so direction 1 moves only horizontally;
        // the same overscroll distance bounds both axes.
        overScrollBy((mScrollDirection & SCROLL_DIRECTION_HORIZONTAL) != SCROLL_DIRECTION_HORIZONTAL ? 0 : scrollX, (mScrollDirection & SCROLL_DIRECTION_VERTICAL) != SCROLL_DIRECTION_VERTICAL ? 0 : scrollY, oldX, oldY,
                getScrollRangeX(), getScrollRangeY(),
                mOverscrollDistance, mOverscrollDistance, true);

        return(true);
    }

    @Override
    protected boolean performSingleTap(final MotionEvent event) {
        // Taps are not handled here but posted to the default EventBus with this view as the
        // source.
        EventBus.getDefault().post(new PageSingleTapEvent(event, this));

        return(true);
    }

    @Override
    protected boolean performDoubleTap(final MotionEvent event) {
        EventBus.getDefault().post(new PageDoubleTapEvent(event, this));

        return(true);
    }

    protected void createContentImageView() {
        // Layout params come from the model's content size, so contentSizeVO must be set before
        // configure; an existing content view is resized rather than replaced.
        final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(mDataVO.contentSizeVO.width, mDataVO.contentSizeVO.height);
        if (mContentView == null) {
            mContentView = new ImageScrollContentView(getContext());
            addView(mContentView, contentParams);
        }
        else {
            mContentView.setLayoutParams(contentParams);
        }
        mNeedLayoutContentHolder = true;
        requestLayout();
    }

}
