package com.brisanor.android.cmn.events;

import android.view.MotionEvent;
import android.view.View;

/**
 * Carries a single tap on a reader mode item together with the view that was tapped.
 */
public class PageSingleTapEvent {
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
     * Event fired on single tap on reader mode item.
     *
     * @param motionEvent MotionEvent object
     * @param view        Tapped View object
     */
    public PageSingleTapEvent(MotionEvent motionEvent, View view) {
        mMotionEvent = motionEvent;
        mTarget = view;
    }
}
