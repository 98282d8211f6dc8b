/*
 * Configures a horizontal, fixed-size thumbnail strip on top of the parent's init: full-width,
 * wrap-content LinearLayout params, bottom padding equal to the divider dimension, selected state,
 * and a translucent themed rectangle as background. Sizes and colors are looked up by name through
 * ResourcesUtil and ThemeUtil, so the app and theme must define thumbs_list_divider_size,
 * stroke_width, thumbsListBackgroundColor and thumbsListStrokeColor.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;

public class ThumbsRecyclerView extends HorizontalSnappingRecyclerView {

	public ThumbsRecyclerView(Context context) {
		super(context);
	}

	public ThumbsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();

		int pxHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		int pxWidth = LinearLayout.LayoutParams.MATCH_PARENT;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pxWidth, pxHeight);

		int resId = ResourcesUtil.getResId(getContext(), "thumbs_list_divider_size", ResourcesUtil.Type.DIMENSION);

		int dividerSize = getResources().getDimensionPixelSize(resId);
		// Only the bottom is padded, leaving room below the thumbnails.
		this.setPadding(0, 0, 0, dividerSize);

		this.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		this.setHasFixedSize(true);
		this.setLayoutParams(lp);
		this.setSelected(true);

		ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape());
		int colorId = ThemeUtil.getResourceId(getContext(), "thumbsListBackgroundColor", "attr");
		// The resolved attribute's data is used directly as an ARGB color.
		rectShapeDrawable.getPaint().setColor(ThemeUtil.getAttribute(getContext(), colorId).data);

		// set the fill
		rectShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		// Set after the color, so it replaces the color's alpha with 100 of 255, a partly
		// transparent fill.
		rectShapeDrawable.getPaint().setAlpha(100);

		ShapeDrawable rectShapeDrawableOUT = new ShapeDrawable(new RectShape());
		int resIdColor = ThemeUtil.getResourceId(getContext(), "thumbsListStrokeColor", "attr");
		rectShapeDrawableOUT.getPaint().setColor(ThemeUtil.getAttribute(getContext(), resIdColor).data);

		// set the stroke
		rectShapeDrawableOUT.getPaint().setStyle(Paint.Style.STROKE);

		resId = ResourcesUtil.getResId(getContext(), "stroke_width", ResourcesUtil.Type.DIMENSION);
		rectShapeDrawableOUT.getPaint().setStrokeWidth(getResources().getDimensionPixelSize(resId));

		// The background layer list holds the translucent fill.
		Drawable[] drawArray = { rectShapeDrawable };
		LayerDrawable layer = new LayerDrawable(drawArray);

		// setBackground needs API 16, so older versions fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			this.setBackgroundDrawable(layer);
		} else {
			this.setBackground(layer);
		}
	}

}
