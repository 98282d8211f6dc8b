package com.brisanor.android.cmn.events;

import android.view.View;

/**
 * Carries a pinch-out gesture and the view it happened on; no coordinates are kept.
 */
public class PinchOutEvent {
    private View mTarget;

    public View getTarget() {
        return mTarget;
    }

    /**
     * Event fired on pinch-out.
     *
     * @param view View where event is fired
     */
    public PinchOutEvent(View view) {
        mTarget = view;
    }
}
