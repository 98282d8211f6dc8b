/*
 * Action button that uses one colour for text and background in both normal and highlighted
 * states, looked up by resource name, with a layout also found by name.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.utils.ResourcesUtil;

public class InfoScreenActionButton extends BaseActionButton {
    public InfoScreenActionButton(Context context) {
        super(context);
    }

    public InfoScreenActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoScreenActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getTextNormalColor() {
        // The text, highlight and text-highlight colours all return the normal colour, so
        // highlighting does not change the look.
        return getNormalColor();
    }

    @Override
    protected int getTextHighlightColor() {
        return getNormalColor();
    }

    @Override
    protected int getHighlightColor() {
        return getNormalColor();
    }

    @Override
    protected int getNormalColor() {
        // Resolves the named colour each time it is asked for, so the current context's resources
        // decide the value.
        return ContextCompat.getColor(getContext(), getColorResId("dialog_default_dark_color"));
    }

    @Override
    protected int getLayoutID() {
        // The layout id is found by name at run time through ResourcesUtil.
        return ResourcesUtil.getResId(getContext(), "info_screen_button_layout", ResourcesUtil.Type.LAYOUT);
    }
}
