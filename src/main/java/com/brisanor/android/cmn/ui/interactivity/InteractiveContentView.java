/*
 * Wraps a page view with an InteractiveContainerView overlay that holds the page's interactive
 * elements. The overlay is created and given data when the view becomes visible, and cleared when
 * it becomes invisible or is cleared. If the page data or its dataVO is not ready yet, a flag
 * defers creation until the next configure call. Pause and resume are passed on to the overlay,
 * and layout makes it cover the whole view.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.ContentView;

public class InteractiveContentView extends ContentView {

    protected InteractiveContainerView mPageElementsContainer;
    protected boolean mNeedRedrawHolder;
    /**
     * Set when addPageElementsContainer ran before usable data existed, so configure retries it
     * once data arrives.
     */
    protected boolean needConfigurePageElementContainer = false;

    public InteractiveContentView(Context context) {
        super(context);
    }

    public void onPause()
    {
        if (this.mPageElementsContainer != null)
        {
            this.mPageElementsContainer.onPause();
        }
    }

    public void onResume()
    {
        if (this.mPageElementsContainer != null)
        {
            this.mPageElementsContainer.onResume();
        }
    }

    @Override
    public void configure(Object data) {
        super.configure(data);

        if (needConfigurePageElementContainer)
        {
            needConfigurePageElementContainer = false;
            addPageElementsContainer();
        }
    }

    @Override
    public void clear() {
        super.clear();
        // The overlay instance is kept and only its content is cleared, so a later add reuses the
        // same child.
        clearPageElementsContainer();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int parentWidth = r - l;
        int parentHeight = b - t;

        // onLayout receives coordinates in the parent's space, but the child needs them in this
        // view's space. For l=100, t=50, r=500, b=650, the overlay is laid out at 0,0,400,600.
        l = t = 0;
        r = parentWidth;
        b = parentHeight;

        if (mPageElementsContainer != null)
            mPageElementsContainer.layout(l, t, r, b);
    }

    @Override
    protected void enterToVisibleState() {
        super.enterToVisibleState();
        addPageElementsContainer();
    }

    @Override
    protected void enterToInvisibleState() {
        super.enterToInvisibleState();
        clearPageElementsContainer();
    }

    protected void clearPageElementsContainer()
    {
        if (mPageElementsContainer != null)
        {
            mPageElementsContainer.clear();
        }
    }

    /**
     * Builds the overlay once, on the first call that has data, and refreshes its sample rate and
     * data on every call. With no data or no dataVO it only raises the deferral flag.
     */
    protected void addPageElementsContainer()
    {
        PageVO data = (PageVO)getData();
        if(data == null || data.dataVO == null)
        {
            needConfigurePageElementContainer = true;
            return;
        }

        if(mPageElementsContainer == null) {
            mPageElementsContainer = new InteractiveContainerView(getContext());
            addView(mPageElementsContainer);
        }

        // The sample rate is set before setData so the new data is handled at the current sample
        // size.
        mPageElementsContainer.setSampleRate(mSampleSize);
        mPageElementsContainer.setData((getData()));
    }
}
