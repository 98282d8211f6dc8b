package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.utils.ResourcesUtil;

/**
 * A button that inflates its own layout (a text and an optional icon) and draws an outline in the
 * colours of its style; pressed, it is filled with a tint of the highlight colour. Its owner sets
 * tapCallback to the action a tap runs.
 */
public class BaseActionButton extends RelativeLayout {

    public enum Style {
        ACCENT,
        BLACK,
        RED,
        HIDDEN
    }

    public interface TapCallback {
        void onTapHandler();
    }

    public TapCallback tapCallback;

    private Style mStyle = Style.BLACK;
    private TextView mTextView;
    private ImageView mIconView;

    public BaseActionButton(Context context) {
        super(context);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout anew, so calling it again leaves one copy of the views.
     */
    protected void init() {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(getLayoutID(), this, true);
        mTextView = (TextView) findViewById(R.id.action_button_text);
        mIconView = (ImageView) findViewById(R.id.action_button_icon);
        setClickable(true);
        applyStyle();
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setIcon(int drawableResId) {
        mIconView.setImageResource(drawableResId);
        mIconView.setVisibility(View.VISIBLE);
    }

    /**
     * HIDDEN hides the button; any other style shows it again.
     */
    public void setStyle(Style style) {
        mStyle = style;
        setVisibility(style == Style.HIDDEN ? View.GONE : View.VISIBLE);
        applyStyle();
    }

    public boolean isAccented() {
        return mStyle == Style.ACCENT;
    }

    protected int getLayoutID() {
        return R.layout.action_button_layout;
    }

    protected int getNormalColor() {
        String name = mStyle == Style.ACCENT ? "cpg_accent_color" : (mStyle == Style.RED ? "action_button_red_color" : "action_button_black_color");
        return ContextCompat.getColor(getContext(), getColorResId(name));
    }

    protected int getHighlightColor() {
        return getNormalColor();
    }

    protected int getTextNormalColor() {
        return getNormalColor();
    }

    protected int getTextHighlightColor() {
        return getNormalColor();
    }

    protected int getColorResId(String name) {
        return ResourcesUtil.getResId(getContext(), name, ResourcesUtil.Type.COLOR);
    }

    private void applyStyle() {
        int stroke = getResources().getDimensionPixelSize(R.dimen.button_stroke_size);
        GradientDrawable normal = new GradientDrawable();
        normal.setStroke(stroke, getNormalColor());
        GradientDrawable pressed = new GradientDrawable();
        pressed.setStroke(stroke, getHighlightColor());
        pressed.setColor(getHighlightColor() & 0x33FFFFFF);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, normal);
        setBackground(background);

        ColorStateList textColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{getTextHighlightColor(), getTextNormalColor()});
        mTextView.setTextColor(textColors);
        mIconView.setImageTintList(textColors);
    }
}
