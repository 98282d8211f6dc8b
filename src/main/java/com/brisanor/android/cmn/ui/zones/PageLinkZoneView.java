/*
 * A zone that shows a page-link icon against its right edge. On a confirmed single tap, it passes
 * its data, cast to PageLinkVO, to the registered listener, but only when that listener implements
 * OnPageLinkListener. The inherited ZoneView supplies the icon view, the listener field and the
 * gesture handling that this class feeds.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class PageLinkZoneView extends ZoneView {

    public interface OnPageLinkListener extends OnInteractiveViewListener {
        public void onPageLinkSelected(PageLinkVO pageLink);
    }

    public PageLinkZoneView(Context context) {
        super(context);
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new PageLinkGestureListener();
    }

    @Override
    protected int getDoubleIconResources() {
        return ResourcesUtil.getResId(getContext(), "pagelink_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "pagelink_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int width, int height) {
        super.layoutIcon(width, height);
        if (mIconView != null) {
            // This puts the icon's right edge on the view's right edge. For example, a width of
            // 200 and an icon 40 wide give x = 160, and y keeps whatever the base layout set.
            mIconView.setX(width - mIconSize.x);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetectorOnTouchEvent(event);
        // Returning true consumes every event, including ACTION_DOWN, so the view keeps receiving
        // the rest of each gesture and taps can be recognised.
        return true;
    }

    class PageLinkGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onInteractiveViewtListener != null
                    && onInteractiveViewtListener instanceof OnPageLinkListener) {
                ((OnPageLinkListener) onInteractiveViewtListener)
                        .onPageLinkSelected(((PageLinkVO) getData()));
            }
            return true;
        }
    }
}
