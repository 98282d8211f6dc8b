/*
 * A plain GridView that routes all three constructors through one init hook, passing null
 * attributes and style 0 when they are absent.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LibraryGridView extends GridView {

    public LibraryGridView(Context context) {
        super(context);
        init(null, 0);
    }

    public LibraryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LibraryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Empty hook that every constructor calls after super(). Subclasses can override it to read
     * attrs and defStyle.
     */
    protected void init(AttributeSet attrs, int defStyle) {
    }

}
