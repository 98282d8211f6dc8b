package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom image view designed for handling of subscription info image
 */
public class SubscriptionImageView extends ImageView {

    public SubscriptionImageView(Context context) {
        super(context);
    }

    public SubscriptionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Overridden to fit the drawable's aspect ratio into the available space
     *
     * @param widthMeasureSpec  Horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     *                          The requirements are encoded with
     *                          {@link android.view.View.MeasureSpec}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                // An intrinsic size of -1 or 0 gives a negative, infinite or NaN ratio. For
                // example a 400x200 drawable gives a ratio of 2.
                float ratio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();


                // Fill the width when the image is relatively wider than the space or the height
                // is unspecified, else fill the height. For example, with ratio 2 in a 300x300
                // space the view is measured as 300x150.
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                        || ratio >= (float) MeasureSpec.getSize(widthMeasureSpec) / MeasureSpec.getSize(heightMeasureSpec)) {
                    // constrained by width
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    setMeasuredDimension(width, (int) (width / ratio));
                } else {
                    // constrained by height
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    setMeasuredDimension((int) (height * ratio), height);
                }
            }
        } catch (Exception e) {
            // Any failure while measuring falls back to the default ImageView measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
