/*
 * A zone that hosts an ImageScrollView built from its ScrollViewVO data and picks swipe icons from
 * that data's scroll flags. configure runs the base setup and then addScrollView, which creates
 * the scroll view once or reuses it with new layout params. It then configures the scroll view,
 * sets its direction and flags a layout pass. The next onLayout makes the scroll view fill the
 * zone and clears the flag. clear empties the scroll view and drops its touch listener but keeps
 * the instance for the next configure. Every data getter here casts to ScrollViewVO, so the zone
 * must be configured with one.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.models.interactivity.ImageScrollView;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class ScrollZoneView extends ZoneView {

    public interface OnScrollViewElementListener extends OnInteractiveViewListener {
        public void onSelected(ScrollViewVO scrollView);
    }

    protected ImageScrollView mImageScrollView;

    /**
     * Set by addScrollView and cleared in onLayout, so the scroll view is laid out once after each
     * configuration rather than on every layout pass.
     */
    private boolean mNeedLayoutScrollView;

    public ScrollZoneView(Context context) {
        super(context);
    }

    @Override
    public void configure(IEntry data, FrameVO frameVO) {
        super.configure(data, frameVO);

        addScrollView();
    }

    @Override
    public void clear() {
        super.clear();

        if (mImageScrollView != null) {
            mImageScrollView.clear();
            mImageScrollView.setOnTouchListener(null);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new InteractiveScrollViewGestureListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mImageScrollView != null) {
            // The child is measured with the zone's own specs, so it gets the same constraints the
            // zone received.
            mImageScrollView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        if (mNeedLayoutScrollView) {
            layoutImageScrollView(width, height);
            mNeedLayoutScrollView = false;
        }
    }

    protected void layoutImageScrollView(int width, int height) {
        if (mImageScrollView == null)
            return;

        // The scroll view fills the zone from its top-left corner. For example, bounds 10..310 by
        // 20..220 give a 300×200 layout at (0,0).
        mImageScrollView.layout(0, 0, width, height);
    }

    protected void addScrollView() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(((ScrollViewVO) getData()).frameVO.width, ((ScrollViewVO) getData()).frameVO.height);

        if (mImageScrollView == null) {
            mImageScrollView = new ImageScrollView(getContext());
            // Index 0 draws the scroll view beneath the zone's other children, such as the icon.
            addView(mImageScrollView, 0, layoutParams);
        } else {
            mImageScrollView.setLayoutParams(layoutParams);
        }

        mImageScrollView.configure(getData());
        mImageScrollView.setScrollDirection(getScrollDirection());

        mNeedLayoutScrollView = true;
        // requestLayout leads to onLayout, which consumes the flag set just above.
        requestLayout();
    }

    // Bit flags: 1 = horizontal, 2 = vertical
    protected int getScrollDirection() {
        // The flags combine as bits. Horizontal only gives 1, vertical only gives 2, both give 3,
        // and neither gives 0.
        int direction = 0;
        if (((ScrollViewVO) getData()).scrollsHorizontally) {
            direction |= 1;
        }
        if (((ScrollViewVO) getData()).scrollsVertically) {
            direction |= 2;
        }
        return direction;
    }

    @Override
    protected int getDoubleIconResources() {
        // Horizontal wins when both flags are set, and the generic swipe icon is used when neither
        // is set. getNormalIconResources follows the same order.
        if (((ScrollViewVO) getData()).scrollsHorizontally) {
            return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE);
        } else if (((ScrollViewVO) getData()).scrollsVertically) {
            return ResourcesUtil.getResId(getContext(), "swipe_vertical_icon_double", ResourcesUtil.Type.DRAWABLE);
        }
        return ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        if (((ScrollViewVO) getData()).scrollsHorizontally) {
            return ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE);
        } else if (((ScrollViewVO) getData()).scrollsVertically) {
            return ResourcesUtil.getResId(getContext(), "swipe_vertical_icon", ResourcesUtil.Type.DRAWABLE);
        }
        return ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int width, int height) {
        super.layoutIcon(width, height);
        if (mIconView != null) {
            // The icon sits in the bottom-right corner. For example, a 300×200 zone with a 40×40
            // icon places it at (260,160).
            mIconView.setX(width - mIconSize.x);
            mIconView.setY(height - mIconSize.y);
        }
    }

    class InteractiveScrollViewGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(onInteractiveViewtListener!=null)
                if(onInteractiveViewtListener instanceof OnScrollViewElementListener)
                ((OnScrollViewElementListener)onInteractiveViewtListener).onSelected((ScrollViewVO) getData());
            // The tap is reported as not consumed even after the listener has been notified.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The down event is reported as not handled by this listener.
            return false;
        }
    }
}
