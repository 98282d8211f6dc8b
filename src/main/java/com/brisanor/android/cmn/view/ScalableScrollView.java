/*
 * A FrameLayout that zooms and pans its content, the child most recently added. Zooming sets that
 * child's scaleX and scaleY around its top-left corner, and panning scrolls this view over the
 * scaled size. Touches go to a ScaleGestureDetector and a GestureDetector: a pinch calls
 * performScale, a drag calls overScrollBy, a fling starts the OverScroller and a double tap starts
 * the Zoomer. computeScroll moves both animations forward one frame at a time. mActualScale is
 * kept between mFitScale and mMaxScale, and mScrollState tracks whether a drag or an animation is
 * in progress.
 */
package com.brisanor.android.cmn.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.brisanor.android.cmn.utils.Zoomer;

public class ScalableScrollView extends FrameLayout {
	/**
	 * No drag, pinch or animation is in progress.
	 */
	public static final int SCROLL_STATE_IDLE = 0;

    /**
     * Constant indicating that the view is currently being dragged by touch.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    /**
     * Constant indicating that the view is currently settling into place.
     */
    public static final int SCROLL_STATE_SETTLING = 2;
    
	protected final static int INVALID_POINTER = -1;
	/**
	 * Maximum zoom per screen density, chosen in getMaxScaleByDensity.
	 */
	private static final float SCALE_DEFAULT = 1.5f;
	private static final float SCALE_XHDPI = 2f;
	private static final float SCALE_XXHDPI = 2.5f;
	private static final float SCALE_XXXHDPI = 3f;
	/**
	 * Converted to pixels in init as mCloseEnough, the distance from a fling's end that counts as
	 * finished.
	 */
	protected final static int CLOSE_ENOUGH = 2; // dips

	protected static final int DEFAULT_CONTENT_GRAVITY = Gravity.CENTER;

	/**
	 * The real gutter, mGutterSize, is the smaller of this value in pixels and a tenth of the
	 * measured width.
	 */
	protected static final int DEFAULT_GUTTER_SIZE = 16; // dips
	protected static boolean DEBUG = false;
	protected String TAG = ScalableScrollView.class.getSimpleName();
	protected int mGutterSize;

	protected View content;
	/**
	 * The current zoom, kept equal to the child's scaleX and scaleY by setActualScale.
	 */
	protected float mActualScale = 1.0f;
	/**
	 * Lower bound of the zoom in performScale, and the target of a double tap made while zoomed
	 * in.
	 */
	protected float mFitScale = 1.0f;
	protected float mMaxScale = 1.5f;
	/**
	 * Scales that differ by less than this are treated as equal.
	 */
	protected float    			  mScaleSlop = .001f;

	protected OverScroller mScroller;
	protected ScaleGestureDetector mScaleGestureDetector;
	protected GestureDetector mGestureDetector;
	protected Zoomer mZoomer;
	/**
	 * Zoom focus in unscaled content coordinates, computed as (touch point + scroll) / scale.
	 */
	protected float 			 mPivotX;
	protected float 			 mPivotY;
	protected boolean           mScaling;
	protected int               mTouchSlop;
	protected int               mDefaultGutterSize;
	protected int               mCloseEnough;
	protected int               mOverflingDistance;
	protected int               mOverscrollDistance;

	/**
	 * Copy of the last ACTION_DOWN, made with MotionEvent.obtain; onCancelTouchEvent recycles it.
	 */
	protected MotionEvent mInitialMotionEvent;
	protected float mLastMotionX;
	protected float mLastMotionY;

	protected int               mActivePointerId = INVALID_POINTER;

	protected int               mScrollState = SCROLL_STATE_IDLE;
	/**
	 * Pending request, taken by the next layoutChildren call, to snap the zoom to mFitScale.
	 */
	protected boolean 	        mApplyFitScale = false;

	public ScalableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ScalableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScalableScrollView(Context context) {
		super(context);
		init();
	}

	/**
	 * Example: densityDpi 420 fails the 640 and 480 tests and passes the 320 test, so this returns
	 * 2f.
	 */
	protected float getMaxScaleByDensity(){
		final int densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (densityDpi >= 640) {
			return SCALE_XXXHDPI;
		}
		if (densityDpi >= 480) {
			return SCALE_XXHDPI;
		}
		if (densityDpi >= 320) {
			return SCALE_XHDPI;
		}
		return SCALE_DEFAULT;
	}

	/**
	 * Called from init so that subclasses can supply their own scale listener.
	 */
	protected ScaleGestureDetector.OnScaleGestureListener instantiateScaleGestureDetectorListener(){
		return new OnScaleGestureListener();
	}

	/**
	 * Each constructor calls this. mGestureDetectorListener is a field initializer, so it has
	 * already been assigned when this runs.
	 */
	protected void init(){
		mMaxScale = getMaxScaleByDensity();
		mScroller = new OverScroller(getContext());
		mZoomer = new Zoomer(getContext());
		mGestureDetector = new GestureDetector(getContext(), mGestureDetectorListener);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), instantiateScaleGestureDetectorListener());
		setWillNotDraw(false);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mOverscrollDistance = configuration.getScaledOverscrollDistance();
		mOverflingDistance = configuration.getScaledOverflingDistance();
		mTouchSlop = configuration.getScaledTouchSlop();
		final float density = getContext().getResources().getDisplayMetrics().density;
		// Example: at density 3, CLOSE_ENOUGH of 2 dips gives 6 px.
		mCloseEnough = (int) (CLOSE_ENOUGH * density);
		mDefaultGutterSize = (int) (DEFAULT_GUTTER_SIZE * density);
		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);
	}

	public float getMaxScale() {
		return mMaxScale;
	}

	public void setMaxScale(float mMaxScale) {
		this.mMaxScale = mMaxScale;
		// Lowering the maximum below the current zoom zooms out at once, but performScale still
		// keeps the result at or above mFitScale.
		if(mMaxScale < mActualScale){
			performScale(mMaxScale);
		}
	}

	public float getActualScale() {
		return mActualScale;
	}

	protected void setActualScale(float actualScale) {
		this.mActualScale = actualScale;
		if (content != null) {
			content.setScaleX(actualScale);
			content.setScaleY(actualScale);
		}
	}

	public float getFitScale() {
		return mFitScale;
	}


	/**
	 * The test runs against the old fit scale. If the view was showing the old fit, the next
	 * layout snaps it to the new one; otherwise the current zoom stays. Once set, the flag stays
	 * set until layout uses it.
	 */
	public void setFitScale(float mFitScale) {
		if(!mApplyFitScale){
			mApplyFitScale = isInFitScale();
		}
		this.mFitScale = mFitScale;
		if(mApplyFitScale){
			requestLayout();
		}

	}

	/**
	 * Requests no layout; the child keeps its position until the next layout pass.
	 */
	public void reset() {
		setActualScale(1f);
		mFitScale = 1f;
		scrollTo(0,0);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The pivot ends at 0,0, so scaling grows the child right and down from its layout origin.
		// The scroll offsets in performScale depend on this.
		content = child;
		child.setPivotX(1f);
		child.setPivotY(1f);
		child.setPivotX(0f);
		child.setPivotY(0f);
		super.addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Masking removes the pointer-index bits, so secondary-pointer actions compare as their
		// base action.
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			onCancelTouchEvent(ev);
			return false;
		}

		if (action != MotionEvent.ACTION_DOWN) {
			// After the down event, keep taking moves while a drag or pinch is active, so they
			// reach onTouchEvent and the detectors.
			if (mScrollState == SCROLL_STATE_DRAGGING || mScaling) {
				return true;
			}
		}

		boolean ret = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mInitialMotionEvent = MotionEvent.obtain(ev);
				final float lastMotionX = ev.getX();
				final float lastMotionY = ev.getY();
				mLastMotionX = lastMotionX;
				mLastMotionY = lastMotionY;
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

				// If we're in a flinging state, we will capture the touch
				mScroller.computeScrollOffset();
				// A touch during a fling either lands the fling at its end, if it is within
				// mCloseEnough, and lets the children get the touch, or catches the view mid-fling
				// as a drag and stops the parent from intercepting. In both cases the fling
				// animation is stopped.
				if (mScrollState == SCROLL_STATE_SETTLING) {
					if (Math.abs(mScroller.getCurrX() - mScroller.getFinalX()) <= mCloseEnough &&
							Math.abs(mScroller.getCurrY() - mScroller.getFinalY()) <= mCloseEnough) {
						scrollTo(mScroller.getFinalX(), mScroller.getFinalY());
						setScrollState(SCROLL_STATE_IDLE);
					} else {
						if(DEBUG){
							Log.i(TAG, "Can scroll, this is dragging.");
						}
						requestParentDisallowInterceptTouchEvent(true);
						setScrollState(SCROLL_STATE_DRAGGING);
						ret = true;
					}
					mScroller.abortAnimation();
				}
				break;
			}
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL) {
			onCancelTouchEvent(ev);
		}

		boolean eventConsumed = false;
		// Both detectors see every event, and the event counts as consumed if either reports it.
		eventConsumed = mScaleGestureDetector.onTouchEvent(ev);
		eventConsumed |= mGestureDetector.onTouchEvent(ev);
		// Lifting the finger after a drag returns the state to idle and clears
		// mInitialMotionEvent.
		if (action == MotionEvent.ACTION_UP && mScrollState == SCROLL_STATE_DRAGGING) {
			onCancelTouchEvent(ev);
		}

		return eventConsumed;
	}

	@Override
	public void computeScroll() {
		int needsInvalidate = 0;
		// The zoom animation is advanced first, so the fling step below uses the ranges for the
		// new scale.
		if (mZoomer.computeZoom()) {
			final float newScale = mZoomer.getCurrZoom();
			performScale(newScale);
			ViewCompat.postInvalidateOnAnimation(this);
			needsInvalidate = 1;
		}
		if (mScroller.computeScrollOffset()) {
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			final int x = mScroller.getCurrX();
			final int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				final int rangeX = getScrollRangeX();
				final int rangeY = getScrollRangeY();
				// overScrollBy clamps the move to the range plus the overfling distance and
				// applies it through onOverScrolled.
				overScrollBy(x - oldX, y - oldY, oldX, oldY, rangeX, rangeY,
						mOverflingDistance, mOverflingDistance, false);
				onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
			}
			// awakenScrollBars returns true when it has already scheduled a redraw, so a second
			// one is posted only when it has not.
			if (!awakenScrollBars()) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
			needsInvalidate = 1;
		}
		// A settle that moved nothing this frame has ended, so the state resets. Passing null is
		// allowed because onCancelTouchEvent never reads its argument.
		if (mScrollState == SCROLL_STATE_SETTLING && needsInvalidate == 0) {
			onCancelTouchEvent(null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: a width of 100 px at density 2 gives min(10, 32) = 10 px.
		mGutterSize = Math.min(getMeasuredWidth() / 10, mDefaultGutterSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		if(DEBUG) {
			Log.i(TAG, "onLayout changed:" + changed + " left:" + left
					+ " right:" + right + " top:" + top + " bottom:" + bottom);
		}
		layoutChildren(left,top,right,bottom);
	}

	protected void layoutChildren(int left, int top, int right,int bottom) {
		final int count = getChildCount();
		// content is read only once a child exists.
		if (count == 0) {
			return;
		}

		final int width = right - left;
		final int height = bottom - top;
		if(content.getVisibility() != GONE) {
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
			final int weidth = content.getMeasuredWidth();
			final int height1 = content.getMeasuredHeight();
			int childLeft = 0 + lp.leftMargin;
			int topChild = top + lp.topMargin;
			// Applies the fit scale requested by setFitScale. The pivot is first set to 1 and then
			// back to 0, as in addView.
			if(mApplyFitScale){
				mApplyFitScale = false;
				content.setPivotX(1f);
				content.setPivotY(1f);
				setActualScale(mFitScale);
				content.setPivotX(0f);
				content.setPivotY(0f);
			}
			// Pulls the scroll position back inside the range, which shrinks when the zoom goes
			// down.
			scrollTo(Math.min(getScrollX(), getScrollRangeX()),Math.min(getScrollY(),getScrollRangeY()));
			// Gravity uses the scaled size, but layout uses the unscaled measured size, because
			// the scale is applied when drawing, around pivot 0,0.
			final int localWidth = (int) (weidth * mActualScale);
			final int localHeight = (int) (height1 * mActualScale);
			int gravity = lp.gravity;
			// child gravity has not been set, use default
			if (gravity == -1) {
				gravity = DEFAULT_CONTENT_GRAVITY;
			}
			final int hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			final int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
			switch (hgravity) {
				case Gravity.CENTER_HORIZONTAL:
					// Example: width 1000, localWidth 600, no margins gives (1000 - 600) / 2 =
					// 200. Content wider than the view gives a negative value that max pins to 0,
					// and scrolling shows the rest.
					childLeft = Math.max(0,
							((width - localWidth) / 2)
									+ lp.leftMargin - lp.rightMargin);
					break;
				case Gravity.RIGHT:
					childLeft = Math.max(0,
							(0 + width) - localWidth - lp.rightMargin);
					break;
				case Gravity.LEFT:
				default:
					childLeft = 0 + lp.leftMargin;
					break;
			}
			switch (vgravity) {
				case Gravity.TOP:
					topChild = 0 + lp.topMargin;
					break;
				case Gravity.BOTTOM:
					topChild = Math.max(0,
							(0 + height) - localHeight - lp.bottomMargin);
					break;
				case Gravity.CENTER_VERTICAL:
				default:
					topChild = Math
							.max(0,
									((height - localHeight) / 2)
											+ lp.topMargin - lp.bottomMargin);
					break;
			}
			if(DEBUG){
				Log.i(TAG,"Child left:" + childLeft + " top: " + topChild);
			}
			content.layout(childLeft, topChild, childLeft
					+ weidth, topChild + height1);
		}
	}


	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		if(DEBUG){
			Log.i(TAG,"onOverScrolled " + scrollX + ", " + scrollY + ", "
					+ clampedX + ", " + clampedY);
		}
		// The offsets were already clamped by overScrollBy, so they are applied as given.
		scrollTo(scrollX, scrollY);
	}
	@Override
	protected int computeVerticalScrollRange() {
		// Range is the scaled child height and extent is the view height, so the scrollbar thumb
		// shows the visible share of the zoomed content.
		return content == null ? getHeight() : Math.max(0, (int) (content.getHeight() * mActualScale));
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		// Negative offsets from overscroll are shown as 0 on the scrollbar.
		return Math.max(0, getScrollY());
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return content == null ? getWidth() : Math.max(0, (int) (content.getWidth() * mActualScale));
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return Math.max(0, getScrollX());
	}


	/*
	HELPER METHODS
	 */
	protected int getScrollRangeY() {
		// Example: a child 800 px tall at scale 1.5 is 1200 px; in a 1000 px view the range is
		// 200. Content shorter than the view gives 0.
		int scrollRange = 0;
		if (content != null) {
			scrollRange = Math.max(0, (int) (content.getHeight()
					* mActualScale) - getHeight());
		}
		return scrollRange;
	}

	protected int getScrollRangeX() {
		int scrollRange = 0;
		if (content != null) {
			scrollRange = Math.max(0, (int) (content.getWidth()
					* mActualScale) - getWidth());
		}
		return scrollRange;
	}

	/**
	 * Returns the view to idle after a drag, pinch or settle.
	 */
	protected void onCancelTouchEvent(MotionEvent ev){
		setScrollState(SCROLL_STATE_IDLE);
		mScaling = false;
		if(mInitialMotionEvent != null){
			mInitialMotionEvent.recycle();
			mInitialMotionEvent = null;
		}
	}

	protected boolean performScale(float newScale){
		if(this.content != null){
			float oldScale = mActualScale;
			// Clamp order: the max is applied first and the fit scale last, so mFitScale wins if
			// it is above mMaxScale.
			newScale = Math.max(mFitScale,Math.min(mMaxScale,newScale));
			// Compares with the child's actual scale, so a scale change smaller than the slop is
			// dropped.
			boolean changed = Math.abs(this.content.getScaleX() - newScale)  > mScaleSlop;
			if (changed) {
				// If the content fits the view in either direction, before or after the change,
				// layout is rerun so gravity places it again.
				boolean alreadyInRange = computeHorizontalScrollRange() <= computeHorizontalScrollExtent() ||
						computeVerticalScrollRange() <= computeVerticalScrollExtent();
				setActualScale(newScale);
				// Moving the scroll by pivot times the scale change keeps the focus point still.
				// Example: pivot 200 with scale going from 1 to 1.5 gives a delta of 100, and the
				// point's screen position stays 200*1.5 - 100 = 200.
				final int scrollDeltaX = Math.round((mPivotX * (mActualScale - oldScale)));
				final int scrollDeltaY = Math.round((mPivotY * (mActualScale - oldScale)));
				boolean scrolledOutOfRange = computeHorizontalScrollRange() <= computeHorizontalScrollExtent() ||
						computeVerticalScrollRange() <= computeVerticalScrollExtent();
				if(scrolledOutOfRange || alreadyInRange){
					layoutChildren(getLeft(), getTop(), getRight(), getBottom());
				}
				final int oldX = getScrollX();
				final int oldY = getScrollY();
				final int rangeX = getScrollRangeX();
				final int rangeY = getScrollRangeY();
				overScrollBy(scrollDeltaX, scrollDeltaY, oldX, oldY, rangeX, rangeY,
						mOverscrollDistance, mOverscrollDistance, true);
			}
			// Returns true whenever content exists, even if the scale did not change.
			return true;
		}
		return false;
	}

	protected boolean performDoubleTap(MotionEvent e){
		if(DEBUG){
			Log.i(TAG, "ON DOUBLE TAP with X: " + e.getX() + " Y: " + e.getY());
		}
		return performDoubleTap(new Point((int)e.getX(), (int) e.getY()));
	}

	protected boolean performDoubleTap(Point point){
		// The tap point becomes the pivot in unscaled content coordinates, as in onScaleBegin.
		mPivotX = ((point.x + getScrollX())
				/ mActualScale);
		mPivotY = ((point.y + getScrollY())
				/ mActualScale);
		// Toggles between the fit zoom and the maximum zoom. The Zoomer animates the change and
		// computeScroll applies each step through performScale.
		if (isInFitScale()) {
			mZoomer.startZoom(mActualScale, mMaxScale);
			setScrollState(SCROLL_STATE_SETTLING);
		} else {
			mZoomer.startZoom(mActualScale, mFitScale);
			setScrollState(SCROLL_STATE_SETTLING);
		}
		ViewCompat.postInvalidateOnAnimation(ScalableScrollView.this);
		return true;
	}

	protected boolean performScroll(MotionEvent e1, MotionEvent e2, float distanceX,
												  float distanceY) {
		if(DEBUG){
			Log.d(TAG, "SCROLL: distanceX " + distanceX + " distanceY: " + distanceY);
		}
		final int oldX = getScrollX();
		final int oldY = getScrollY();
		// The (int) casts drop fractions, so steps under one pixel are lost.
		setScrollState(SCROLL_STATE_DRAGGING);
		final int rangeX = getScrollRangeX();
		final int rangeY = getScrollRangeY();
		overScrollBy((int) distanceX, (int) distanceY, oldX, oldY, rangeX,
				rangeY, mOverscrollDistance, mOverscrollDistance, true);

		return true;
	}

	/**
	 * True when the current zoom is within mScaleSlop of the fit scale.
	 */
	protected boolean isInFitScale(){
		return Math.abs(mFitScale - mActualScale) < mScaleSlop;
	}

	protected void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
		final ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}


	protected void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}
		mScrollState = newState;
	}


	/**
	 * Forwards gestures to protected perform methods that subclasses can override.
	 */
	protected GestureDetector.SimpleOnGestureListener mGestureDetectorListener = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onDown(MotionEvent e) {
			if (DEBUG) {
				Log.i(TAG, "ON DOWN: [" + e.getX() + " ," + e.getY() + "]");
			}
			return performDown(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (DEBUG) {
				Log.d(TAG, "ON SINGLE TAP");
			}
			return performSingleTap(e);
		}


		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return performDoubleTap(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			return performScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			if (content == null) {
				return false;
			}
			if(DEBUG){
				Log.i(TAG, "onFling velocityX:" + velocityX + " velocityY:"
						+ velocityY);
			}
			setScrollState(SCROLL_STATE_SETTLING);
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			final int overFlingDistanceX = mOverflingDistance;
			final int overFlingDistanceY = mOverflingDistance;
			// Velocity is negated because it follows the finger, while the scroll offset moves the
			// other way. The bounds are 0 to each scroll range, plus the overfling margin.
			mScroller.fling(oldX, oldY, -(int) velocityX, -(int) velocityY, 0,
					getScrollRangeX(), 0, getScrollRangeY(), overFlingDistanceX,
					overFlingDistanceY);
			ViewCompat.postInvalidateOnAnimation(ScalableScrollView.this);

			return true;
		}
	};

	/**
	 * Scale listener to scale content in ScalableScrollView.
	 */
	public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			if(DEBUG){
				Log.i(TAG,"onScaleBegin");
			}
			// Returning false when there is no content keeps onScale from being called. mScaling
			// makes onInterceptTouchEvent take the following moves.
			if (content != null) {
				mScaling = true;
				mPivotX = (scaleGestureDetector.getFocusX() + getScrollX())
						/ mActualScale;
				mPivotY = (scaleGestureDetector.getFocusY() + getScrollY())
						/ mActualScale;
				return true;
			}
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
			mScaling = false;
			// Pivots are cleared so a later performScale call outside a gesture moves the scroll
			// by nothing.
			mPivotX = 0;
			mPivotY = 0;
		}

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			Log.d(TAG,"On scale factor: " + scaleGestureDetector.getScaleFactor());
			// The detector reports the change since the last event, so the factor multiplies the
			// current zoom.
			return performScale(mActualScale * scaleGestureDetector.getScaleFactor());
		}
	}

	/**
	 * Hook for subclasses; the value is returned from the GestureDetector's onDown.
	 */
	protected boolean performDown(MotionEvent event){
		return false;
	}

	protected boolean performSingleTap(MotionEvent event){
		return false;
	}

	protected boolean isGutterDragX(float x, float dx) {
		// True when a drag starts in the left gutter and moves right, or starts in the right
		// gutter and moves left.
		return (x < mGutterSize && dx > 0) || (x > getWidth() - mGutterSize && dx < 0);
	}

	protected boolean isGutterDragY(float y, float dy) {
		return (y < mGutterSize && dy > 0) || (y > getHeight() - mGutterSize && dy < 0);
	}

	/**
	 * Recursive hit test over the children, from the topmost down. Each child's point is shifted
	 * by the parent's scroll, divided by the child's scale, and then made relative to the child.
	 * Passing false for checkV leaves v itself out and tests only its descendants.
	 */
	protected boolean childCanScrollVertically(View v, boolean checkV, int dy, int x, int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();
			// Count backwards - let topmost views consume scroll distance first.
			for (int i = count - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				int translatedX = (int) ((x + scrollX) / child.getScaleX());
				int translatedY = (int) ((y + scrollY) / child.getScaleY());
				if (translatedX >= child.getLeft() && translatedX < child.getRight() &&
						translatedY >= child.getTop() && translatedY < child.getBottom() &&
						childCanScrollVertically(child, true, dy ,translatedX - child.getLeft(),translatedY - child.getTop())) {
					return true;
				}
			}
		}

		return checkV && ViewCompat.canScrollVertically(v, -dy);
	}

	protected boolean childCanScrollHorizontally(View v, boolean checkV, int dx ,int x , int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();
			// Count backwards - let topmost views consume scroll distance first.
			for (int i = count - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				// The same mapping as the vertical case, so the hit test also works on scaled
				// children.
				int translatedX = (int) ((x + scrollX) / child.getScaleX());
				int translatedY = (int) ((y + scrollY) / child.getScaleY());
				if (translatedX >= child.getLeft() && translatedX < child.getRight() &&
						translatedY >= child.getTop() && translatedY < child.getBottom() &&
						childCanScrollHorizontally(child, true, dx, translatedX - child.getLeft(),translatedY - child.getTop())) {
					return true;
				}
			}
		}
		return checkV && ViewCompat.canScrollHorizontally(v, -dx);
	}


}
