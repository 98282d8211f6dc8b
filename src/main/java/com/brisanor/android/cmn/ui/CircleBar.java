/*
 * Draws a centred row of dots, one for each of mCount pages, with only the dot at mSelectedIndex
 * in the accent colour. configure changes the count and so both remeasures and redraws;
 * setSelected only redraws.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.R;

/**
 * Page indicator: one dot a page, the selected page's dot in the accent colour.
 */
public class CircleBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mSelectedIndex;

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout is needed here because the measured width depends on the count.
     */
    public void configure(int count, int selectedIndex) {
        mCount = count;
        mSelectedIndex = selectedIndex;
        requestLayout();
        invalidate();
    }

    public void setSelected(int index) {
        mSelectedIndex = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = getResources().getDimensionPixelSize(R.dimen.circle_bar_dot_size);
        // Each dot takes a slot twice its diameter: 5 pages with a 10 px dot ask for 100 x 10 px,
        // which resolveSize may cut down to what the parent allows.
        setMeasuredDimension(resolveSize(mCount * diameter * 2, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getResources().getDimensionPixelSize(R.dimen.circle_bar_dot_size) / 2f;
        // radius * 4 is one slot, so this centres the row: a width of 120 with 5 dots of radius 5
        // gives a 100 px row and a left margin of 10.
        float left = (getWidth() - mCount * radius * 4) / 2f;
        for (int i = 0; i < mCount; i++) {
            // An index outside 0 to count - 1 leaves every dot in the plain colour.
            mPaint.setColor(ContextCompat.getColor(getContext(), i == mSelectedIndex ? R.color.cpg_accent_color : R.color.circle_bar_dot_color));
            // Each dot sits in the middle of its slot: dot 0 at left + 2r, which is 20 in the
            // example above, and dot 1 at 40.
            canvas.drawCircle(left + radius * (4 * i + 2), getHeight() / 2f, radius, mPaint);
        }
    }
}
