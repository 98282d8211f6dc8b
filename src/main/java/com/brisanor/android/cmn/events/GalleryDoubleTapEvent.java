package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * Carries a double tap on a gallery mode item together with the view that was tapped.
 */
public class GalleryDoubleTapEvent {
    private MotionEvent mMotionEvent;
    private View mTarget;

    public View getTarget() {
        return mTarget;
    }

    /**
     * The MotionEvent is held by reference, so a receiver that needs it after dispatch has to copy
     * it.
     */
    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    /**
     * Event fired on double tap on gallery mode item.
     *
     * @param motionEvent MotionEvent object
     * @param view        Tapped View object
     */
    public GalleryDoubleTapEvent(MotionEvent motionEvent, View view) {
        mMotionEvent = motionEvent;
        mTarget = view;
    }
}
