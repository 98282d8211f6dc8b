package com.brisanor.android.cmn.stores;

import android.graphics.Bitmap;

/**
 * Resizes the bitmaps that gallery pages show.
 */
public class BitmapStore {

    private static BitmapStore instance;

    public static BitmapStore getInstance() {
        if (instance == null) {
            instance = new BitmapStore();
        }
        return instance;
    }

    /**
     * Returns a copy of the source scaled, with its aspect ratio kept, to fit width x height; a
     * box side under minimumSize (such as 0 before layout) counts as minimumSize. May throw
     * OutOfMemoryError.
     */
    public Bitmap resizeBitmap(Bitmap source, int width, int height, int minimumSize) {
        float boxWidth = Math.max(width, minimumSize);
        float boxHeight = Math.max(height, minimumSize);
        // The smaller ratio fits both sides and may enlarge as well as shrink. A 1000x500 source
        // in a 300x300 box scales by min(0.3, 0.6) = 0.3, giving 300x150.
        float scale = Math.min(boxWidth / source.getWidth(), boxHeight / source.getHeight());
        // The floor of 1 stops a very thin source from rounding a side to 0.
        int newWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }
}
