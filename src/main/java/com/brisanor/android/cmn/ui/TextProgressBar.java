/*
 * A LinearLayout that inflates a label and a progress bar, finding the layout, views and starting
 * text by resource name at runtime through ResourcesUtil. configure clears everything, sets the
 * maximum and applies the first update. Later updateProgress calls change the text and progress,
 * switching to indeterminate mode for negative progress.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisanor.android.cmn.utils.ResourcesUtil;

public class TextProgressBar extends LinearLayout {

    private TextView mText;
    public ProgressBar mProgressBar;

    public TextView getText() {
        return mText;
    }

    public TextProgressBar(Context inContext) {
        super(inContext);
        init(null, 0);
    }

    public TextProgressBar(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
        init(inAttrs, 0);
    }

    public TextProgressBar(Context inContext, AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
        init(inAttrs, inDefStyle);
    }

    public void configure(int inMax, int inProgress, String inText) {
        reset();
        mProgressBar.setMax(inMax);
        updateProgress(inMax, inProgress, inText);
    }

    /**
     * The maximum is set to 0 because updateProgress only adopts a new maximum while it is still
     * 0.
     */
    protected void reset() {
        mText.setText("");
        mProgressBar.setProgress(0);
        mProgressBar.setMax(0);
    }

    public void updateProgress(int inMax, int inProgress, String inText) {
        // Any negative progress shows an indeterminate bar; max and progress stay as they were.
        if (inProgress < 0) {
            mProgressBar.setIndeterminate(true);
        }
        else {
            mProgressBar.setIndeterminate(false);
            // The first update fixes the maximum: after configure(100, 10, text), a call of
            // updateProgress(200, 50, text) keeps max 100 and sets progress 50.
            if (mProgressBar.getMax() == 0) {
                mProgressBar.setMax(inMax);
            }
            mProgressBar.setProgress(inProgress);
        }
        mText.setText(inText);
    }

    protected void init(AttributeSet inAttrs, int inDefStyle) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourcesUtil.getResId(getContext(), "text_progressbar_layout", ResourcesUtil.Type.LAYOUT), this, true);
        mText = (TextView) findViewById(ResourcesUtil.getResId(getContext(), "progressbar_text", ResourcesUtil.Type.ID));
        // Until configure runs, the label shows the preparing string.
        mText.setText(getResources().getString(ResourcesUtil.getResId(getContext(), "Library_PublicationPurchasingState_Preparing", ResourcesUtil.Type.STRING)));

        mProgressBar = (ProgressBar) findViewById(ResourcesUtil.getResId(getContext(), "smoothProgressBar", ResourcesUtil.Type.ID));
    }
}
