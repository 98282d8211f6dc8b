/*
 * Sets up a horizontal, fixed-size strip at the category_height dimension, full width, with its
 * background colour read from the theme attribute categoriesBackgroundColor.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;

/**
 * Horizontal strip of category titles on the theme's categories background.
 */
public class CategoriesRecyclerView extends HorizontalSnappingRecyclerView {

    public CategoriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the base setup first, then applies the strip's size, orientation and colour.
     */
    @Override
    protected void init() {
        super.init();

        int height = getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "category_height", ResourcesUtil.Type.DIMENSION));
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        this.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        this.setHasFixedSize(true);
        this.setSelected(true);

        // The attribute id is found by name; the data of the resolved attribute is used directly
        // as the colour value.
        int colorId = ThemeUtil.getResourceId(getContext(), "categoriesBackgroundColor", "attr");
        this.setBackgroundColor(ThemeUtil.getAttribute(getContext(), colorId).data);
    }
}
