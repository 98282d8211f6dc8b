/*
 * Builds an outlined button whose layout, views and colours are all looked up by resource name
 * through ResourcesUtil. Every constructor runs init, which inflates the layout, finds the text
 * and icon views, hides the icon and applies the current style. setStyle swaps the style and
 * rebuilds the text colour and the outline from ColorStateLists keyed on the pressed state.
 * Subclasses can change the look by overriding the layout id and the colour getters.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * Outlined button with a text and an optional icon, inflated from a layout found by name. Its
 * style gives the outline and text colour; a pressed button takes the highlight colours. What a tap
 * does is left to the owner, which usually calls tapCallback from its click listener.
 */
public class BaseActionButton extends LinearLayout {

    /**
     * ACCENT and RED pick their own outline colour, BLACK and HIDDEN share the black one, and
     * HIDDEN also makes the button invisible.
     */
    public enum Style { ACCENT, BLACK, RED, HIDDEN }

    public interface TapCallback {
        void onTapHandler();
    }

    /**
     * Null until the owner sets it; the button itself never calls it.
     */
    public TapCallback tapCallback;

    private Style mStyle = Style.BLACK;
    private TextView mText;
    private ImageView mIcon;

    public BaseActionButton(Context context) {
        super(context);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs once; subclasses' constructors may call it again.
     */
    protected void init() {
        // mText is set only after the layout is inflated, so a second call returns here instead of
        // inflating a second copy of the layout into this view.
        if (mText != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(getLayoutID(), this, true);
        mText = (TextView) findViewById(ResourcesUtil.getResId(getContext(), "action_button_text", ResourcesUtil.Type.ID));
        mIcon = (ImageView) findViewById(ResourcesUtil.getResId(getContext(), "action_button_icon", ResourcesUtil.Type.ID));
        setGravity(Gravity.CENTER);
        setClickable(true);
        // The icon stays hidden until setIcon is given a non-zero drawable id.
        setIcon(0);
        applyStyle();
    }

    public void setStyle(Style style) {
        mStyle = style;
        applyStyle();
    }

    public boolean isAccented() {
        return mStyle == Style.ACCENT;
    }

    public void setText(int resId) {
        mText.setText(resId);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    /**
     * 0 hides the icon.
     */
    public void setIcon(int drawableResId) {
        if (drawableResId == 0) {
            mIcon.setVisibility(View.GONE);
        } else {
            mIcon.setImageResource(drawableResId);
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A hidden button keeps its place in the layout.
     */
    protected void applyStyle() {
        if (mStyle == Style.HIDDEN) {
            setVisibility(View.INVISIBLE);
            return;
        }
        setVisibility(View.VISIBLE);
        // A ColorStateList uses its first matching entry, so the pressed entry must come first;
        // the empty set matches every state and would always win if placed before it.
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}};
        mText.setTextColor(new ColorStateList(states, new int[]{getTextHighlightColor(), getTextNormalColor()}));
        GradientDrawable outline = new GradientDrawable();
        // A 4dp corner and a 2dp stroke converted to pixels: at density 2 that is a radius of 8 px
        // and a 4 px stroke.
        outline.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        outline.setStroke(Math.round(getResources().getDisplayMetrics().density * 2),
                new ColorStateList(states, new int[]{getHighlightColor(), getNormalColor()}));
        setBackground(outline);
    }

    protected int getTextNormalColor() {
        return getNormalColor();
    }

    protected int getTextHighlightColor() {
        return getHighlightColor();
    }

    protected int getHighlightColor() {
        return ContextCompat.getColor(getContext(), getColorResId("action_button_highlight_color"));
    }

    protected int getNormalColor() {
        // Any style other than ACCENT or RED gets the black colour.
        String name = mStyle == Style.ACCENT ? "cpg_accent_color" : mStyle == Style.RED ? "action_button_red_color" : "action_button_black_color";
        return ContextCompat.getColor(getContext(), getColorResId(name));
    }

    /**
     * Called from the constructor through init, so an override runs before the subclass's own
     * fields are initialised.
     */
    protected int getLayoutID() {
        return ResourcesUtil.getResId(getContext(), "action_button_layout", ResourcesUtil.Type.LAYOUT);
    }

    protected int getColorResId(String name) {
        return ResourcesUtil.getResId(getContext(), name, ResourcesUtil.Type.COLOR);
    }
}
