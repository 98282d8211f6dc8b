package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager the reader's page and gallery pagers build on.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
