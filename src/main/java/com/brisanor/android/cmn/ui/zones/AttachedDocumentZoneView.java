/*
 * Shows a zone icon for an attached document and reports a confirmed single tap to the listener.
 * Every touch event goes through the gesture detector, so taps are recognised there. The listener
 * is called only if it implements OnAttachedDocumentListener, and it receives the zone data as an
 * AttachedDocumentVO.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.view.MotionEvent;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public class AttachedDocumentZoneView extends ZoneView {
    public AttachedDocumentZoneView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning the detector's result means the view keeps getting a gesture only if the
        // listener accepts its first event, which onDown always does.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new AttachedDocumentGestureListener();
    }

    @Override
    protected int getDoubleIconResources() {
        // The drawable is found by resource name at runtime, not through a generated R constant.
        return ResourcesUtil.getResId(getContext(), "attached_document_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "attached_document_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int l, int t) {
        super.layoutIcon(l, t);
        if (mIconView != null) {
            // Moves the icon so its bottom-right corner sits at (l, t). With l=300, t=200 and a
            // 48x48 icon, it is drawn at x=252, y=152.
            mIconView.setX(l - mIconSize.x);
            mIconView.setY(t - mIconSize.y);
        }
    }

    class AttachedDocumentGestureListener extends InteractiveViewGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A listener that lacks this interface gets nothing, but the tap is still reported as
            // handled.
            if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnAttachedDocumentListener) {
                OnAttachedDocumentListener onAttachedDocumentListener = (OnAttachedDocumentListener)onInteractiveViewtListener;
                onAttachedDocumentListener.onSelected((AttachedDocumentVO) getData());
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Accepting the down event lets the detector receive the rest of the gesture and later
            // confirm the single tap.
            return true;
        }
    }

    public interface OnAttachedDocumentListener extends OnInteractiveViewListener {
        void onSelected(AttachedDocumentVO vo);
    }
}
