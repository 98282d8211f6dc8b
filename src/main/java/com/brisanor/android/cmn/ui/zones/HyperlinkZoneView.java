/*
 * Shows a hyperlink icon pinned to the zone's right edge. On a confirmed single tap it passes the
 * zone's data, as a HyperLinkVO, to the listener if that listener implements OnHyperLinkListener.
 * Every touch event goes to the gesture detector and is consumed.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * Hyperlink interactive zone.
 */
public class HyperlinkZoneView extends ZoneView {
    public HyperlinkZoneView(Context context) {
        super(context);
    }

    @Override
    protected int getNormalIconResources() {
        // The drawable is looked up by name at runtime, so the resource must exist under that
        // name.
        return ResourcesUtil.getResId(getContext(), "hyperlink_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getDoubleIconResources() {
        return ResourcesUtil.getResId(getContext(), "hyperlink_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int width, int height) {
        // The base layout runs first, then the x position is overwritten, e.g. width 200 and icon
        // width 48 give x 152.
        super.layoutIcon(width, height);

        // ICON
        if (mIconView != null) {
            // align icon to the right edge
            mIconView.setX(width - mIconSize.x);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new HyperLinkGestureListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every event, even ones the detector ignores, so parent views
        // never receive them.
        gestureDetectorOnTouchEvent(event);

        //avoid propagation
        return true;
    }

    class HyperLinkGestureListener extends InteractiveViewGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Listeners of any other type are skipped, and the tap still counts as handled;
            // getData() must hold a HyperLinkVO or the cast fails.
            if (onInteractiveViewtListener != null
                    && onInteractiveViewtListener instanceof OnHyperLinkListener) {
                ((OnHyperLinkListener) onInteractiveViewtListener)
                        .onSelected((HyperLinkVO) getData());
            }
            return true;
        }
    }

    public interface OnHyperLinkListener extends OnInteractiveViewListener {
        /**
         * Notify that zone has been selected.
         *
         * @param hyperLink the selected hyperlink
         */
        void onSelected(HyperLinkVO hyperLink);
    }

}
