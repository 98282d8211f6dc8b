/*
 * A ListView whose constructors all pass through to an empty init hook, the context-only form with
 * null attributes and style 0, so subclasses can add setup by overriding init.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TopicsListView extends ListView {
	
	public TopicsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public TopicsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TopicsListView(Context context) {
		super(context);
		init(null, 0);
	}

	protected void init(AttributeSet attrs, int defStyle) {
	}

}
