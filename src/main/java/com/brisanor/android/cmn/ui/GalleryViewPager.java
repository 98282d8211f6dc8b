/*
 * Pages of images whose scale type can be changed on every page at once.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalleryViewPager extends MViewPager {
    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateAllPages(ImageView.ScaleType scaleType) {
        // Each child must be a GalleryPage, or the cast fails; only pages currently attached are
        // updated.
        for(int cnt = 0; cnt < getChildCount(); cnt++){
            ((GalleryPage) getChildAt(cnt)).updateImageScaleType(scaleType);
        }
    }
}
