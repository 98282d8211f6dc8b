/*
 * A ListView subclass whose every constructor passes its arguments to ListView and then calls init
 * with the attribute set; init does nothing here, so subclasses can override it to read
 * attributes.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView used to show the items library.
 */
public class LibraryListView extends ListView {

    public LibraryListView(Context context) {
        super(context);
        init(null, 0);
    }

    public LibraryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LibraryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, 0);
    }

    /**
     * Called from each constructor, so an override runs before its subclass's own constructor body
     * and field initializers.
     */
    protected void init(AttributeSet attrs, int defStyle) {
    }
}
