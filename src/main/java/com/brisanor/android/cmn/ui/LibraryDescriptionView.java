package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * Caption strip that shows the description of the current gallery image.
 */
public class LibraryDescriptionView extends TextView {

    public LibraryDescriptionView(Context context) {
        super(context);
        // 8dp in pixels: on a density 2 screen the padding is 16 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // Black at alpha 0x99, about 60% opaque, so the image shows through the caption.
        setBackgroundColor(0x99000000);
        setTextColor(Color.WHITE);
    }

    /**
     * A null description empties the caption.
     */
    public void setDescription(String description) {
        setText(description);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the caption's space in the layout.
        setVisibility(View.INVISIBLE);
    }

    public void clear() {
        setText(null);
    }
}
