/*
 * Hosts one publication page as a scalable, scrollable view around an InteractiveContentView that
 * configure creates or reuses, sizes to the page frame and chooses a scale type for by comparing
 * page shape with device orientation. onMeasure turns the display size and that scale type into
 * the fit scale. The view listens on the default EventBus for double taps, posts single taps and
 * forwards visibility, settle and scroll-state changes to the content. Below KitKat it also owns
 * the page's web views: it builds them as siblings of the content when the page becomes visible,
 * removes them when it leaves, and repositions and rescales them after every layout or scale
 * change.
 */
package com.brisanor.android.cmn.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.interactivity.InteractiveContentView;
import com.brisanor.android.cmn.utils.Zoomer;
import com.brisanor.android.cmn.view.ScalableScrollView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageView extends ScalableScrollView implements ViewPagerChild {
    
    private static final Logger logger = LoggerFactory.getLogger(PageView.class);

    public enum PageOrientation {
        LANDSCAPE,
        PORTRAIT
    }

    public enum ScaleType {
        FIT,
        FILL_X
    }

    protected PageVO mData;
    protected PageOrientation mPageOrientation;
    protected ScaleType mScaleType;
    protected ArrayList<WebView> mWebViews;
    protected boolean mUsingAlternateWebViews;
    protected boolean mIsUnableToDrag = false;

    public PageView(Context inContext) {
        super(inContext);
    }

    public PageView(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
    }

    public PageView(Context inContext, AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
    }

    /**
     * Forwards pause to the page content; like the other accessors here it casts content, so
     * content must be the InteractiveContentView added by configure.
     */
    public void onPause() {
        if (content != null) {
            ((InteractiveContentView) content).onPause();
        }
    }

    public void onResume() {
        if (content != null) {
            ((InteractiveContentView) content).onResume();
        }
    }

    @Override
    protected void init() {
        // TAG is assigned before super.init() so the parent's setup already sees this view's tag.
        TAG = "PageView";
        super.init();
        mPageOrientation = PageOrientation.PORTRAIT;

        // Before KitKat the page's web views are managed and laid out by this view
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only in this branch is mWebViews created, so every web-view helper must stay behind
            // the mUsingAlternateWebViews check.
            mWebViews = new ArrayList<WebView>();
            mUsingAlternateWebViews = true;
        }
        else {
            mUsingAlternateWebViews = false;
        }
        // Registration happens both here and on attach, so each site checks first to avoid
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach keeps a detached page from handling taps; onAttachedToWindow
        // registers it again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    public InteractiveContentView getInteractiveContent() {
        return (InteractiveContentView) content;
    }

    @Override
    public void clear() {
        reset();
        if (content != null) {
            ((InteractiveContentView)content).clear();
        }
        // Dropping mData leaves the page unconfigured until configure is called again.
        mData = null;
    }

    @Override
    public boolean setIsVisibleRect(boolean inVisibleRect) {
        if (getInteractiveContent() != null) {
            boolean doUpdate = getInteractiveContent().setIsVisibleRect(inVisibleRect);
            // The content decides whether visibility really changed; only then does a page that
            // leaves view snap back to fit scale and release its web views.
            if (doUpdate && !inVisibleRect) {
                performScale(mFitScale);
                if (mUsingAlternateWebViews) {
                    clearWebViews();
                }
            }
            if (doUpdate && inVisibleRect && mUsingAlternateWebViews) {
                // content is saved and restored around populateWebViews so that adding the web
                // views cannot leave it pointing at one of them.
                View temp = content;
                populateWebViews(mData);
                content = temp;
            }
            return doUpdate;
        }
        return false;
    }

    @Override
    public boolean setSettled(boolean inSettled) {
        if (inSettled && mData != null) {
            // A settled page hands its data to SoundScopeManager before the settle state reaches
            // the content.
            SoundScopeManager.getInstance().updatePageData(mData);
        }
        return getInteractiveContent().setSettled(inSettled);
    }

    public void configure(PageVO inData) {
        mData = inData;
        // An existing content view is reconfigured and only resized, so repeated configure calls
        // never add a second child.
        InteractiveContentView data = getInteractiveContent();
        boolean needsAdd = false;
        if (data == null) {
            data = new InteractiveContentView(getContext());
            needsAdd = true;
        }
        data.configure(inData);

        int width = mData.getFrameVO().width;
        int height = mData.getFrameVO().height;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        if (needsAdd) {
            addView(data, layoutParams);
        }
        else {
            data.setLayoutParams(layoutParams);
            requestLayout();
        }

        // Orientation comes from the frame: 1024x768 gives LANDSCAPE, while 768x1024 or a square
        // frame gives PORTRAIT.
        if (width > height) {
            mPageOrientation = PageOrientation.LANDSCAPE;
        }
        else {
            mPageOrientation = PageOrientation.PORTRAIT;
        }
        decideOnScaleType(getContext().getResources().getConfiguration());
    }

    public void onEventMainThread(PageDoubleTapEvent inEvent) {
        // Double taps are ignored until the page has settled.
        if (!(getInteractiveContent().isSettled())) {
            return;
        }

        MotionEvent event = inEvent.getMotionEvent();
        // A tap posted by another view carries that view's coordinates, so the point is converted
        // into this view's space before zooming.
        if (inEvent.getTarget() != this) {
            performDoubleTap(Zoomer.convertPoint(
                new Point((int) event.getX(), (int) event.getY()),
                inEvent.getTarget(),
                this));
        }
        else {
            performDoubleTap(inEvent.getMotionEvent());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent inEvent) {
        // If the parent already claims the gesture this view adds nothing.
        boolean handled = super.onInterceptTouchEvent(inEvent);
        if (handled) {
            return handled;
        }

        /*
         * This method just determines whether we want to intercept the motion.
         */
        final int action = inEvent.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL ||
            (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            return false;
        }

        // Once a child has been given a drag, every later non-down event is left to it until
        // onCancelTouchEvent clears the flag.
        if ((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
            if (DEBUG) logger.info("Unable to drag shortcut, returning false");
            if (mIsUnableToDrag) {
                return false;
            }
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                final int activePointerId = mActivePointerId;
                // A pointer id of -1 means no gesture is being tracked, as after
                // onCancelTouchEvent.
                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = inEvent.findPointerIndex(activePointerId);
                final float x;
                final float y;
                // findPointerIndex returns -1 for a pointer that is gone, and reading that index
                // throws, so the move is simply not intercepted.
                try {
                    x = inEvent.getX(pointerIndex);
                }
                catch (IllegalArgumentException inException) {
                    break;
                }
                float dx = x - mLastMotionX;
                final float xDiff = Math.abs(dx);
                try {
                    y = inEvent.getY(pointerIndex);
                }
                catch (IllegalArgumentException e) {
                    break;
                }
                float dy = y - mLastMotionY;
                final float yDiff = Math.abs(dy);
                if (DEBUG) logger.info("Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);

                // Let a child that can scroll in the drag direction take the move
                if (dx != 0 && !isGutterDragX(mLastMotionX, dx) && childCanScrollHorizontally(this, false,
                    (int) dx, (int) x, (int) y))
                {
                    if (DEBUG) logger.info("Child can scroll horizontally");
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (dy != 0 && !isGutterDragY(mLastMotionY, dy) && childCanScrollVertically(this, false,
                    (int) dy, (int) x, (int) y))
                {
                    if (DEBUG) logger.info("Child can scroll vertically");
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }

                // Past the slop this view starts dragging: with a slop of 8, a move of dx 10 and
                // dy 2 starts a drag, while dx 5 and dy 5 does not.
                if (xDiff > mTouchSlop || yDiff > mTouchSlop) {
                    if (DEBUG) logger.info("Starting drag!");
                    setScrollState(1);
                    handled = true;
                    mLastMotionX = x;
                    mLastMotionY = y;
                }

                if (handled) {
                    // The stored down event is replayed to the gesture detector so it sees the
                    // gesture from its start.
                    mGestureDetector.onTouchEvent(mInitialMotionEvent);
                }
        }

        return handled;
    }

    /**
     * Returns the whole default display size in pixels, not this view's measured size, so the fit
     * scale is relative to the screen.
     */
    private Point getMeasuredSize() {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View child = content;
        if (child == null) {
            return;
        }

        Point measuredSize = getMeasuredSize();
        float entireWidth = measuredSize.x;
        float entireHeight = measuredSize.y;

        float childWidth = child.getMeasuredWidth();
        float childHeight = child.getMeasuredHeight();

        // With a 1280x800 display and a 768x1024 child, widthFit is about 1.667 and heightFit
        // about 0.781; FIT takes 0.781 and FILL_X takes 1.667.
        float widthFit = entireWidth / childWidth;
        float heightFit = entireHeight / childHeight;
        float fit;

        switch (mScaleType) {
            case FILL_X: {
                fit = widthFit;
                break;
            }
            case FIT:
            default: {
                fit = Math.min(widthFit, heightFit);
                break;
            }
        }

        // Changes within mScaleSlop are ignored; otherwise the new fit is applied when the page
        // was at fit scale or is now smaller than the new fit.
        if (Math.abs(fit - mFitScale) > mScaleSlop) {
            mApplyFitScale = isInFitScale() || mActualScale < fit;
            mFitScale = fit;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the scale type changes here; the new fit scale is worked out on the next measure.
        decideOnScaleType(newConfig);
    }

    @Override
    protected void setScrollState(int newState) {
        // The content is told only about real state changes, not repeated calls with the same
        // state.
        boolean sendMessage = mScrollState != newState;
        super.setScrollState(newState);
        if (sendMessage && content != null) {
            getInteractiveContent().notifyPageScrollState(newState);
        }

    }

    @Override
    protected boolean performSingleTap(MotionEvent inEvent) {
        // Single taps go out on the EventBus with this view as the target, and the tap counts as
        // handled.
        EventBus.getDefault().post(new PageSingleTapEvent(inEvent, this));
        return true;
    }

    @Override
    protected void onCancelTouchEvent(MotionEvent inEvent) {
        super.onCancelTouchEvent(inEvent);
        mIsUnableToDrag = false;
        // The stored down event is recycled and cleared, and the pointer id reset, so the next
        // ACTION_MOVE is not handled before a new down.
        if (mInitialMotionEvent != null) {
            mInitialMotionEvent.recycle();
            mInitialMotionEvent = null;
        }
        mActivePointerId = -1;
    }

    protected void decideOnScaleType(Configuration inConfig) {
        // FILL_X is used only for a portrait page on a landscape device, so the page fills the
        // width and scrolls vertically; every other pairing fits the whole page.
        if (inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && mPageOrientation == PageOrientation.PORTRAIT) {
            mScaleType = ScaleType.FILL_X;
        }
        else {
            mScaleType = ScaleType.FIT;
        }
    }

    @Override
    protected void layoutChildren(int l, int t, int r, int b) {
        super.layoutChildren(l, t, r, b);
        // Web views are not inside the content, so they are repositioned after each layout and
        // each scale change to stay on the page.
        layoutAlternateWebViews();
    }

    @Override
    protected void setActualScale(float inScale) {
        super.setActualScale(inScale);
        layoutAlternateWebViews();
    }

    protected void populateWebViews(PageVO inData) {
        ArrayList<IEntry> webViewVOs = null;
        // Web views come from the first zone of the page data in mData whose first entry is a
        // WebViewVO; a page without one gets none.
        for (ArrayList<IEntry> list : mData.dataVO.zones) {
            if (list.size() > 0 && list.get(0) instanceof WebViewVO) {
                webViewVOs = list;
                break;
            }
        }
        if (webViewVOs == null) {
            return;
        }

        // That zone list is sorted in place by ascending zOrder, and later-added views draw on
        // top, so higher zOrder ends up in front.
        Collections.sort(webViewVOs, new Comparator<IEntry>() {
            @Override
            public int compare(IEntry lhs, IEntry rhs) {
                return ((WebViewVO) lhs).zOrder - ((WebViewVO) rhs).zOrder;
            }
        });

        for (IEntry webViewVO : webViewVOs) {
            WebViewVO vo = (WebViewVO) webViewVO;

            WebView webView = new WebView(getContext());
            webView.setWebViewClient(mWebViewClient);
            webView.setWebChromeClient(mWebChromeClient);

            // Multiple windows are enabled so that pages opening new windows reach
            // mWebChromeClient.onCreateWindow.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);

            // Transparent background
            webView.setBackgroundColor(0x00000000);

            webView.setInitialScale(100);

            // Non-interactive web views send their touches to the page's gesture handling instead
            // of acting on them.
            if (!vo.interactive) {
                webView.setOnTouchListener(mWebViewTouchListener);
            }

            webView.loadUrl(getUrl(vo));
            // The tag holds the WebViewVO that layoutAlternateWebViews reads back for each view's
            // frame.
            webView.setTag(vo);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vo.frameVO.width, vo.frameVO.height);
            addView(webView, layoutParams);

            mWebViews.add(webView);
        }
    }

    protected void clearWebViews() {
        for (WebView webView : mWebViews) {
            // Loading a blank page first stops what the view was showing before it is removed.
            webView.loadUrl("about:blank");
            try {
                removeView(webView);
            } catch (Exception ex) {
            }
        }
        mWebViews.clear();
    }

    protected void layoutAlternateWebViews() {
        if (mUsingAlternateWebViews) {
            int x = content.getLeft();
            int y = content.getTop();
            for (WebView webView : mWebViews) {
                WebViewVO webViewData = (WebViewVO) webView.getTag();
                // Frame offsets are scaled and added to the content's position: x 100 at scale 0.5
                // with content left 40 gives 90.
                int webX = (int) (webViewData.frameVO.x * mActualScale) + x;
                int webY = (int) (webViewData.frameVO.y * mActualScale) + y;
                webView.layout(webX,
                    webY,
                    webX + webViewData.frameVO.width,
                    webY + webViewData.frameVO.height);

                // Each view is laid out at its unscaled frame size and then scaled around its
                // top-left corner, so it lines up with the scaled content.
                webView.setPivotX(0);
                webView.setPivotY(0);
                webView.setScaleX(mActualScale);
                webView.setScaleY(mActualScale);
            }
        }
    }

    protected String getUrl(WebViewVO inVO) {
        String retVal = inVO.url;
        // A non-external URL is read as a local folder; if it has an index.html the file URL of
        // that page is loaded, otherwise the URL is returned unchanged.
        if (!inVO.external) {
            File index = new File(inVO.url + "/index.html");
            if (index.exists()) {
                retVal = "file://" + index.getAbsolutePath();
            }
        }
        return retVal;
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets each web view load the links it follows itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A view whose load failed is stopped and hidden instead of showing an error page.
            view.stopLoading();

            // Hide the failed view
            view.setVisibility(View.INVISIBLE);
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView inWebView, boolean inDialog, boolean inUserGesture, Message inResultMsg) {
            // The new WebView is never added to a layout; it only receives the new window's first
            // navigation and passes it to another app.
            WebView newWebView = new WebView(PageView.this.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any URL opened in a new window goes out as an ACTION_VIEW intent; without a
                    // matching app a warning is logged, and the load is always cancelled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        PageView.this.getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException inException) {
                        logger.warn("No activity to open " + url);
                    }
                    return true;
                }
            });
            // The new view is handed back through the transport in the message so the requesting
            // page gets its window.
            final WebView.WebViewTransport transport = (WebView.WebViewTransport)inResultMsg.obj;
            transport.setWebView(newWebView);
            inResultMsg.sendToTarget();
            return true;
        }
    };

    private OnTouchListener mWebViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touches are fed to the page's scale and gesture detectors and then consumed, so
            // pinches and taps on a non-interactive web view act on the page.
            if (PageView.this.mScaleGestureDetector != null) {
                PageView.this.mScaleGestureDetector.onTouchEvent(event);
            }
            PageView.this.mGestureDetector.onTouchEvent(event);

            return true;
        }
    };


}
