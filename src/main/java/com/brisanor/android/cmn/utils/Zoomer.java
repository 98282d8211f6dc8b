package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from one value to another over the platform's short animation time. The
 * owner calls computeZoom on each frame and reads getCurrZoom while it returns true.
 */
public class Zoomer {

    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final int mDuration;
    private boolean mFinished = true;
    private long mStartTime;
    private float mStartZoom;
    private float mEndZoom;
    private float mCurrZoom;

    public Zoomer(Context context) {
        // Duration in milliseconds from the platform's short animation time.
        mDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void startZoom(float fromZoom, float toZoom) {
        mStartTime = SystemClock.elapsedRealtime();
        mStartZoom = fromZoom;
        mEndZoom = toZoom;
        mCurrZoom = fromZoom;
        mFinished = false;
    }

    /**
     * Advances the zoom to the current time; false once the end value has been handed out.
     */
    public boolean computeZoom() {
        if (mFinished) {
            return false;
        }
        // Fraction of the time elapsed. 100 ms into 200 ms gives t 0.5, which decelerates to 0.75,
        // so a zoom from 1 to 3 is at 2.5.
        float t = (SystemClock.elapsedRealtime() - mStartTime) / (float) mDuration;
        if (t >= 1f) {
            // This call still returns true with the end value; the next call returns false.
            mFinished = true;
            mCurrZoom = mEndZoom;
        } else {
            mCurrZoom = mStartZoom + (mEndZoom - mStartZoom) * mInterpolator.getInterpolation(t);
        }
        return true;
    }

    public float getCurrZoom() {
        return mCurrZoom;
    }

    /**
     * Converts a point in the coordinates of a view into those of one of its ancestors, taking
     * the scale, translation and scrolling of every view in between into account.
     */
    public static Point convertPoint(Point point, View from, View to) {
        float[] xy = {point.x, point.y};
        View view = from;
        // If to is not an ancestor, the walk stops at the root and the point is in the root's
        // coordinates.
        while (view != to) {
            // The view's scale, rotation and translation about its pivot apply before its layout
            // offset.
            view.getMatrix().mapPoints(xy);
            xy[0] += view.getLeft();
            xy[1] += view.getTop();
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
            // The parent's scroll moves its children, so it is taken off.
            xy[0] -= view.getScrollX();
            xy[1] -= view.getScrollY();
        }
        return new Point(Math.round(xy[0]), Math.round(xy[1]));
    }
}
