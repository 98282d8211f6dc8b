package com.brisanor.android.cmn.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Helpers for drawables.
 */
public class DrawableUtil {

    /**
     * Paints the drawable's shape in the colour; a null drawable is left alone.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        // mutate keeps the filter off other drawables that share this one's state.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
