/*
 * Base FrameLayout for interactive zones. configure stores the entry and frame, and adds a corner
 * icon when the entry's icon flag is set. It then registers the hosting context as the listener
 * and builds a gesture detector from instantiateGestureListener; clear undoes each step. onLayout
 * places the icon on every pass, and its resource is chosen by frame area through subclass hooks.
 * Zones can also register with an exclusive playback monitor, whose notify hooks do nothing here.
 * configure casts the entry to PageElementVO and the context to OnInteractiveViewListener, so both
 * must match.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackNotify;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base view for interactive zones, with access to the ActionBar
 */
public class ZoneView extends FrameLayout implements IExclusivePlaybackNotify {
    private static final int DOUBLE_ICON = 1;
    private static final int NORMAL_ICON = 2;
    private static final Logger logger = LoggerFactory.getLogger(ZoneView.class);

    public interface OnInteractiveViewListener {

    }

    // Public Variables
    final public boolean ALLOW_DRAW = false;

    // App Variables
    protected IEntry mData;
    /**
     * Starts at 1; WebZoneView passes it to BitmapFactory as inSampleSize.
     */
    protected int mSampleRate;
    /**
     * Null before configure and after clear; while null, touches passed to
     * gestureDetectorOnTouchEvent are ignored.
     */
    protected GestureDetectorCompat mGestureDetector;
    protected OnInteractiveViewListener onInteractiveViewtListener;
    protected IExclusivePlaybackMonitor mExclusivePlaybackMonitor;
    protected ImageView mIconView;
    /**
     * Measured in layoutIcon and read by subclasses to place the icon.
     */
    protected Point mIconSize;
    private boolean mNeedLayoutIcon = false;
    private FrameVO mFrameVO;

    public ZoneView(Context context) {
        super(context);
        // With ALLOW_DRAW false this sets willNotDraw, so the layout skips its own onDraw and
        // draws only its children.
        setWillNotDraw(!ALLOW_DRAW);
        mSampleRate = 1;
    }

    /**
     * A single slot: a second call replaces the earlier listener.
     */
    public void addOnInteractiveViewListener(OnInteractiveViewListener l) {
        onInteractiveViewtListener = l;
    }

    public void removeOnInteractiveViewListener() {
        if (onInteractiveViewtListener != null) {
            onInteractiveViewtListener = null;
        }
    }

    public IEntry getData() {
        return mData;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    /**
     * Unregisters from the previous monitor first, so this zone is never notified by two monitors.
     * The argument must not be null, because registerNotify is called on it directly.
     */
    public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor exclusivePlaybackMonitor) {
        /*
         * Unregister old <br> Register new
         */
        if (mExclusivePlaybackMonitor != null) mExclusivePlaybackMonitor.unregisterNotify(this);
        mExclusivePlaybackMonitor = exclusivePlaybackMonitor;
        mExclusivePlaybackMonitor.registerNotify(this);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void configure(IEntry data, FrameVO frame) {
        mData = data;
        mFrameVO = frame;
        // Casting the entry means configure accepts only PageElementVO entries.
        if (((PageElementVO) getData()).icon) {
            addIcon();
        }

        // Add Listener
        addOnInteractiveViewListener((OnInteractiveViewListener) getContext());
        mGestureDetector = new GestureDetectorCompat(getContext(), instantiateGestureListener());
    }

    public void clear() {
        if (mData != null) {
            mData = null;
        }
        if (mIconView != null) {
            mIconView.setImageBitmap(null);
            removeView(mIconView);
            mIconView = null;
        }

        removeOnInteractiveViewListener();

        if (mGestureDetector != null) {
            mGestureDetector = null;
        }
        if (mExclusivePlaybackMonitor != null) {
            mExclusivePlaybackMonitor.unregisterNotify(this);
            mExclusivePlaybackMonitor = null;
        }
        logger.info("Interactive view clear finish");
    }

    /**
     * The null check only covers a missing context; a context that is not an AppCompatActivity
     * fails on the cast instead.
     */
    protected ActionBar getActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getContext();
        if (activity == null) {
            return null;
        }
        return activity.getSupportActionBar();
    }

    protected void gestureDetectorOnTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the zone's own size; for example, left 100 and right 900 give a width of 800.
        layoutIcon(right - left, bottom - top);
    }

    /**
     * The view is reused and only added when it has no parent, so repeated calls never add a
     * second icon.
     */
    protected void addIcon() {
        if (mIconView == null) {
            mIconView = new ImageView(getContext());
        }

        mIconView.setClickable(false);
        mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconView.setImageResource(getIconResource());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (mIconView.getParent() == null) {
            addView(mIconView, layout);
        }
        mNeedLayoutIcon = true;
    }


    protected void layoutIcon(int measuredWidth, int measuredHeight) {
        if (mIconView != null) {
            float scale = getResources().getDisplayMetrics().density;

            // The intrinsic pixel size is divided by the screen density. A 144 px drawable at
            // density 3 gives 48, which is then used directly as a pixel size.
            int width = (int) (mIconView.getDrawable().getIntrinsicWidth() / scale);
            int height = (int) (mIconView.getDrawable().getIntrinsicHeight() / scale);

            mIconView.layout(0, 0, width, height);
            mIconSize = new Point(width, height);
        }
    }

    /**
     * Default listener with no overrides; subclasses return their own so taps do something.
     */
    protected GestureDetector.OnGestureListener instantiateGestureListener() {
        return new InteractiveViewGestureListener();
    }

    protected void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = getParent();
        // The parent may be null when the zone is not attached, and the call is then skipped.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    class InteractiveViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    }

    /**
     * Hooks for the monitor's notifications, empty here; subclasses override them to react when
     * another zone starts or stops playback.
     */
    public void onExclusivePlaybackStart(ZoneView playbackStarter) {
    }

    public void onExclusivePlaybackStop(ZoneView playbackStopper) {
    }

    /**
     * Chooses between the two subclass hooks by frame area.
     */
    protected final int getIconResource() {
        return getIconSizeType() == DOUBLE_ICON ? getDoubleIconResources() : getNormalIconResources();
    }

    private int getIconSizeType() {
        if (mFrameVO == null) {
            // The frame is set by configure, so calling this earlier throws.
            throw new ExceptionInInitializerError("Set icon size type PageVO.FrameVO is null!");
        }
        // Casting to float first makes the product float, not int. The threshold is 786432: a
        // 1024x768 frame is not above it and gets the normal icon, while 1280x800 (1024000) gets
        // the double icon.
        float frameSize = (float) mFrameVO.width * mFrameVO.height;
        return frameSize > 768 * 1024 ? DOUBLE_ICON : NORMAL_ICON;
    }

    /**
     * Both hooks return 0 here, meaning no resource; subclasses that show an icon override them.
     */
    protected int getDoubleIconResources() {
        return 0;
    }

    protected int getNormalIconResources() {
        return 0;
    }
}
