/*
 * Horizontal list that snaps the item nearest its centre to the middle and reports that item as
 * selected. The first and last items get half the list's width as outer margin so even they can
 * reach the centre, and off-centre items can be shrunk by their distance from it. The scroll
 * listener, touch handling and the scroll methods share mUserScrolling, mScrolling and
 * mCurrentPosition to tell a user drag from scrolling started in code. A snap goes through
 * scrollToView, which marks the child selected and scrolls by the gap between its centre and the
 * list's.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSnappingRecyclerView extends RecyclerView {

    public interface OnItemSelectedListener {
        /**
         * Receives the adapter, the selected view and its adapter position after the user drags to
         * an item or taps one off centre.
         */
        void onItemSelected(RecyclerView.Adapter adapter, View view, int position);
    }

    /**
     * Touch events closer together than this many milliseconds, during a drag that began while
     * settling, are treated as a user scroll.
     */
    private static final int MINIMUM_SCROLL_EVENT_OFFSET_MS = 20;

    /**
     * mUserScrolling marks a drag begun by the user; mScrolling marks that settling has started,
     * so a drag that follows a code-started scroll is not counted as the user's.
     */
    private boolean mUserScrolling = false;
    private boolean mScrolling = false;
    private long lastScrollTime = 0;
    private int mCurrentPosition = -1;

    private boolean mScaleUnfocusedViews = false;
    private OnItemSelectedListener mSelectedListener;

    private int mScrollState;

    /**
     * Target set by scrollToPosition and used once in the next onLayout.
     */
    private int mPendingSmoothScrollToPosition = -1;


    public HorizontalSnappingRecyclerView(Context context) {
        super(context);
        init();
    }

    public HorizontalSnappingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalSnappingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void updateCurrentPosition(View v) {
        if (v == null) {
            return;
        }

        if (getLayoutManager() == null) {
            return;
        }

        mCurrentPosition = getLayoutManager().getPosition(v);
    }

    public void setScaleUnfocusedViews(boolean scaleView) {
        mScaleUnfocusedViews = scaleView;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Any invalidation also refreshes margins and scaling.
        updateViews();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mSelectedListener = listener;
    }

    protected void init() {

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateViews();
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Snapping from idle also settles, so the second idle finds mUserScrolling false
                // and only records the new centre position.
                if (newState == SCROLL_STATE_DRAGGING) {
                    if (!mScrolling) {
                        mUserScrolling = true;
                    }

                } else if (newState == SCROLL_STATE_IDLE) {

                    View centerView = getCenterView();
                    if (mUserScrolling) {
                        scrollToView(centerView);
                        dispatchItemSelected(centerView);

                    }

                    updateCurrentPosition(centerView);
                    mUserScrolling = false;
                    mScrolling = false;

                } else if(newState == SCROLL_STATE_SETTLING) {
                    mScrolling = true;
                }
                mScrollState = newState;
            }
        });
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        // Margins are set before the row is measured, so a row added by a layout takes its place.
        setMarginsForChild(child);

        // Views added for any position other than the current one start deselected.
        if (getLayoutManager().getPosition(child) != mCurrentPosition) {
            child.setSelected(false);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        scrollToPosition(mCurrentPosition);
    }

    private void updateViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View currentChild = getChildAt(i);
            //Center the first and last views
            setMarginsForChild(currentChild);

            if (mScaleUnfocusedViews) {
                //Scale views
                float percentageFromCenter = getPercentageFromCenter(currentChild);
                // Example: width 1000, child 200 wide at x 600: its centre 700 is 200 from 500,
                // giving 200 / (500 + 200) ≈ 0.286 and a scale of about 0.83; a null view yields 1
                // and thus 0.4.
                float scaleFactor = 1f - (percentageFromCenter * .6f);
                if (currentChild != null) {
                    currentChild.setScaleX(scaleFactor);
                    currentChild.setScaleY(scaleFactor);
                }
            }
        }
    }

    private float getPercentageFromCenter(View view) {
        if (view == null) {
            return 1;
        }
        float centerX = getMeasuredWidth() / 2;
        float childX = view.getX() + view.getWidth() / 2;
        return Math.abs(Math.max(centerX, childX) - Math.min(centerX, childX)) / (getMeasuredWidth() / 2 + view.getWidth());
    }



    private void setSelectedChild(View selectedChild) {
        if (selectedChild == null) {
            return;
        }

        selectedChild.setSelected(true);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!child.equals(selectedChild)) {
                child.setSelected(false);
            }
        }
    }

    private void setMarginsForChild(View child) {
        if (child == null) {
            return;
        }
        // Needs a layout manager. A single item is both first and last and so gets both half-width
        // margins.
        int lastPosition = getLayoutManager().getItemCount() - 1;

        int position = getLayoutManager().getPosition(child);

        int marginStart = (position == 0) ? getMeasuredWidth() / 2 : 0;
        int marginEnd = (position == lastPosition) ? getMeasuredWidth() / 2 : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MarginLayoutParams) child.getLayoutParams()).setMarginStart(marginStart);
            ((MarginLayoutParams) child.getLayoutParams()).setMarginEnd(marginEnd);
        }
        ((MarginLayoutParams) child.getLayoutParams()).setMargins(marginStart, 0, marginEnd, 0);
        child.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        long currentTime = System.currentTimeMillis();


        // Both conditions hold when the user starts dragging while a settle is under way, because
        // the dragging branch leaves mScrolling set.
        if (mScrolling && mScrollState == SCROLL_STATE_DRAGGING && (currentTime - lastScrollTime) < MINIMUM_SCROLL_EVENT_OFFSET_MS) {
            mUserScrolling = true;
        }

        lastScrollTime = currentTime;

        View touchedChild = getChildClosestToPosition((int) event.getX());
        // A tap released on a child that is not the centre one snaps to it, selects it and
        // consumes the event.
        if (!mUserScrolling && event.getAction() == MotionEvent.ACTION_UP) {
            if (touchedChild != getCenterView()) {
                scrollToView(touchedChild);
                dispatchItemSelected(touchedChild);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View touchedChild = getChildClosestToPosition((int) event.getX());

        // Touches on any child other than the centre one are taken by the list, so only the centre
        // child receives them.
        if (touchedChild != getCenterView()) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }


    private void dispatchItemSelected(View view) {
        if (view == null) {
            return;
        }
        if (mSelectedListener == null) {
            return;
        }

        // The position is stored here only when a listener is set.
        updateCurrentPosition(view);
        mSelectedListener.onItemSelected(getAdapter(), view, mCurrentPosition);
    }

    private View getChildClosestToPosition(int x) {
        if (getChildCount() <= 0) {
            return null;
        }
        int distance = Integer.MAX_VALUE;
        View closest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int newDistance = (int) child.getX() + child.getWidth() / 2 - x;
            // Compares centre distances; on a tie the earlier child wins, and null means there are
            // no children.
            if (Math.abs(newDistance) < Math.abs(distance)) {
                distance = newDistance;
                closest = child;
            }
        }
        return closest;
    }

    private View getCenterView() {
        return getChildClosestToPosition(getMeasuredWidth() / 2);
    }

    public void smoothScrollToPosition(int position) {
        if (getLayoutManager() == null) {
            return;
        }

        // A view that is not laid out gives null, which scrollToView ignores, so nothing happens.
        if (position == mCurrentPosition) {
            return;
        }

        View nextView = getLayoutManager().findViewByPosition(position);


        scrollToView(nextView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mPendingSmoothScrollToPosition > -1) {
            int pos = mPendingSmoothScrollToPosition;
            // Cleared before the call so each pending scroll runs only once.
            mPendingSmoothScrollToPosition = -1;
            smoothScrollToPosition(pos);
        }
    }

    public void scrollToPosition(int position) {
        // Ignored while the user drags, when no layout manager is set, or when the position is
        // already current.
        if (mUserScrolling) {
            return;
        }

        if (getLayoutManager() == null) {
            return;
        }
        if (position == mCurrentPosition) {
            return;
        }

        View nextView = getLayoutManager().findViewByPosition(position);

        if (nextView == null) {
            // Needs a LinearLayoutManager. An off-screen target is first jumped to with an offset
            // of half the width, so after the next layout onLayout can centre it with a smooth
            // scroll.
            LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
            llm.scrollToPositionWithOffset(position, getMeasuredWidth() / 2);
        }

        mPendingSmoothScrollToPosition = position;
        requestLayout();
    }

    private void scrollToView(View child) {
        if (child == null) {
            return;
        }

        // Stops any running scroll before the new snap starts.
        stopScroll();

        setSelectedChild(child);


        int scrollDistance = getScrollDistance(child);
        if (scrollDistance != 0) {
            smoothScrollBy(scrollDistance, 0);
        }


    }

    private int getScrollDistance(View child) {
        Rect parentRect = new Rect(0, 0, getMeasuredWidth(), 0);
        Rect childRect = new Rect(child.getLeft(), 0, child.getRight(), 0);
        // Example: width 1000 gives a centre of 500; a child from 600 to 800 centres at 700, so
        // the list scrolls 200 to the right.
        return childRect.centerX() - parentRect.centerX();
    }

}
