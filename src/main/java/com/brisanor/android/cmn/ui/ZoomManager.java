/*
 * Lifts a view out of its parent into this overlay layout at the same place on screen, then
 * animates its left, top, width and height until it fills the layout; zoom-out animates back and
 * puts the view into its old parent. A Zoomer records what is needed to undo the move. The manager
 * holds it in mCurrentZoomer and the view holds it through setZoomer. Screen orientation is locked
 * while an animation runs. After a configuration change, onGlobalLayout briefly puts the view back
 * to recompute where zoom-out should land. The context must be an Activity, because it is cast to
 * one for orientation requests.
 */
package com.brisanor.android.cmn.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * 扩展的 {@link FrameLayout} 支持对某个视图的放大/缩小效果
 *
 */
public class ZoomManager extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 实现此接口来实现上述效果
     *
     */
    public interface IZoom {
        /**
         * Receives the Zoomer when a zoom-in animation starts and null once putOriginal restores
         * the view; zoomOut does nothing if getZoomer returns null.
         */
        void setZoomer(Zoomer zoomer);

        Zoomer getZoomer();

        /**
         * 某种放大效果被初始化
         *
         * @param type 类型为 {@link ZoomManager#ZOOM_IN} 或
         * {@link ZoomManager#ZOOM_OUT}
         */
        void onZoomStart(int type);

        /**
         * 动画执行时调用
         *
         * @param type
         * @param fraction 0.0~1.0
         */
        void onZoomProgress(int type, float fraction);

        /**
         * 某种放大动画已经结束
         *
         * @param type
         */
        void onZoomEnd(int type);

        /**
         * If this returns a view, putOriginal clears that view's touch listener when the zoom-out
         * completes.
         */
        View getToucDelegate();

        /**
         * 暂停某种操作
         */
        void onPause();

        /**
         * 恢复某种操作
         */
        void onResume();

    }

    /**
     * 保存原始视图的信息用于恢复
     *
     */
    public static class Zoomer {
        /**
         * A copy of the view's params taken before it is moved, so the animated width and height
         * changes never reach it; putOriginal reapplies it.
         */
        public ViewGroup.LayoutParams originalLayoutParams;
        /**
         * Position inside the original parent; onGlobalLayout lays the view out here again before
         * measuring its new on-screen rectangle.
         */
        public Rect originalBounds;
        public View view;
        public ViewGroup parent;
        /**
         * Child index in the original parent, so the view returns to the same drawing order.
         */
        public int originalLayoutIndex;
        /**
         * The view's rectangle mapped up through all its View ancestors; the zoom-in starting
         * frame and the zoom-out target, refreshed after an orientation change.
         */
        public Rect startBounds;

        /**
         * originalLayoutParams and originalLayoutIndex are left as they are.
         */
        public void clear() {
            originalBounds = null;
            startBounds = null;
            parent = null;
            view = null;
        }
    }

    public static final int ZOOM_IN = 1;
    public static final int ZOOM_OUT = 2;

    /**
     * Set in an animation's start callback and cleared when it ends; while it is non-null,
     * onGlobalLayout does nothing and a new zoom cancels it first.
     */
    private Animator mAnimatorSet;
    /**
     * Non-null from zoom-in start until putOriginal; isZoomed depends only on this.
     */
    private Zoomer mCurrentZoomer;
    /**
     * True from the start of either animation until its end handler runs.
     */
    private boolean mZoomInProgress;

    // Orientation correction
    protected boolean mChangeOrientation = false;

    public boolean isZoomInProgress() {
        return mZoomInProgress;
    }

    /**
     * Reading the view of a null zoomer throws NullPointerException, so callers check isZoomed
     * first.
     */
    public IZoom getZoomView() {
        return (IZoom) mCurrentZoomer.view;
    }

    public boolean isZoomed() {
        return !(mCurrentZoomer == null);
    }

    public ZoomManager(final Context context) {
        super(context);
        init(null, 0);
    }

    public ZoomManager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ZoomManager(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    /**
     * Restores the view at once without animating, running the same end handling as a finished
     * zoom-out.
     */
    public void clear() {
        if (isZoomed()) {
            zoomOutAnimationEnd(getZoomView());
        }
    }

    /**
     * Refresh zoomed view after orientation change.
     */
    @Override
    public void onGlobalLayout() {
        // The guards skip the work when nothing is zoomed, when an animation is running, or when
        // no configuration change is pending.
        if (mCurrentZoomer == null)
            return;

        if (mAnimatorSet != null)
            return;

        if (!mChangeOrientation)
            return;

        mChangeOrientation = false;

        // Re-inject the original view in the parent view
        View zoomView = mCurrentZoomer.view;
        ViewGroup parent = mCurrentZoomer.parent;
        ViewGroup.LayoutParams lp = zoomView.getLayoutParams();

        // Save current size & position
        Rect oldRect = new Rect(zoomView.getLeft(), zoomView.getTop(), zoomView.getRight(), zoomView.getBottom());

        // The view goes back into its old parent with its saved index and params, and is laid out
        // at its old bounds. This lets the recomputed start rectangle reflect the parent's layout
        // in the new orientation.
        removeView(zoomView);
        parent.addView(zoomView, mCurrentZoomer.originalLayoutIndex, mCurrentZoomer.originalLayoutParams);
        zoomView.layout(mCurrentZoomer.originalBounds.left, mCurrentZoomer.originalBounds.top,
                mCurrentZoomer.originalBounds.right, mCurrentZoomer.originalBounds.bottom);

        // Resize zoom to match the new orientation
        getViewGlobalRect(zoomView, mCurrentZoomer.startBounds);
        // At this point startBounds holds the new rectangle, so a later zoom-out lands where the
        // thumbnail now sits.
        parent.removeView(zoomView);

        // lp is the overlay-time FrameLayout params; it is resized to this layout's current
        // measured size so the view fills the rotated screen.
        lp.width = getMeasuredWidth();
        lp.height = getMeasuredHeight();

        // Restore last position
        zoomView.setLeft(oldRect.left);
        zoomView.setTop(oldRect.top);

        // The left and top saved before the move are set before re-adding, and onLayout keeps
        // them.
        addView(zoomView, lp);
    }

    /**
     * Cancelling a running animation still delivers onAnimationEnd to its listener, so the
     * previous zoom's end handler runs before this one starts.
     */
    public void zoomIn(final IZoom zoomView) {
        if (mAnimatorSet != null)
            mAnimatorSet.cancel();

        final View view = (View) zoomView;
        // The Zoomer must be built before removeView, because it reads the parent, the child index
        // and the current bounds.
        final Zoomer zoomer = createZoomer(view);

        // Move the view from its parent into this layout
        zoomer.parent.removeView(view);
        // FrameLayout gives the view default params here; initialViewProperties replaces them with
        // the starting size.
        addView(view);

        initialViewProperties(view, zoomer);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // Zoom state and visibility are applied in the start callback, not when zoomIn is
                // called.
                zoomInAnimationStart(set, zoomView, zoomer);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                zoomInAnimationEnd(zoomView);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        // The four animators share the set's interpolator and one duration, so they stay in step.
        set.playTogether(initialZoomInAnimators(view, zoomer));
        set.start();
    }

    protected Zoomer createZoomer(final View view) {
        Rect startBounds = new Rect();
        Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the view
        getViewGlobalRect(view, startBounds);

        Zoomer zoomer = new Zoomer();
        // Copied because the view's params are replaced and then mutated during the animation.
        zoomer.originalLayoutParams = copyLayoutParams(view.getLayoutParams());
        zoomer.originalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        zoomer.view = view;
        zoomer.parent = (ViewGroup) view.getParent();
        zoomer.originalLayoutIndex = zoomer.parent.indexOfChild(view);
        zoomer.startBounds = startBounds;
        return zoomer;
    }

    protected ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams lp) {
        // FrameLayout.LayoutParams extends MarginLayoutParams, so it must be tested first or its
        // gravity would be lost.
        if (lp instanceof FrameLayout.LayoutParams)
            return copyLayoutParams((FrameLayout.LayoutParams) lp);
        if (lp instanceof ViewGroup.MarginLayoutParams)
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) lp);
        return new ViewGroup.LayoutParams(lp);
    }

    protected FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams lp) {
        // The margin copy constructor carries size and margins; gravity has to be copied
        // separately.
        FrameLayout.LayoutParams result = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        result.gravity = lp.gravity;
        return result;
    }

    protected void initialViewProperties(final View view, final Zoomer zoomer) {
        // LayoutParams here is FrameLayout.LayoutParams with gravity 0, sized to the start
        // rectangle. For example, bounds (40,300,240,450) give 200 by 150.
        LayoutParams lp = new LayoutParams(zoomer.startBounds.width(), zoomer.startBounds.height(), 0);
        view.setLayoutParams(lp);

        // onLayout keeps each child's left and top, so these place the view exactly over its old
        // on-screen spot.
        view.setLeft(zoomer.startBounds.left);
        view.setTop(zoomer.startBounds.top);

        // We listen for orientation changes to correct the zoom view size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * The targets are origin (0,0) and this layout's measured size when the animators are built;
     * the sources are startBounds.
     */
    protected Animator[] initialZoomInAnimators(final View view, final Zoomer zoomer) {
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // Animate position and size to go from thumbnail to full size
        ValueAnimator leftAnimation = ValueAnimator.ofInt(zoomer.startBounds.left, 0);
        leftAnimation.setDuration(ANIMATION_DURATION);
        leftAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // Only the left animator reports progress; with a shared duration and
                // interpolator, its fraction stands for all four.
                view.setLeft(value);
                if (view instanceof IZoom) {
                    IZoom zview = (IZoom) view;
                    zview.onZoomProgress(ZOOM_IN, valueAnimator.getAnimatedFraction());
                }
                // Each update requests layout so the new left, top and measured size are applied
                // in onLayout.
                requestLayout();
            }
        });

        ValueAnimator topAnimation = ValueAnimator.ofInt(zoomer.startBounds.top, 0);
        topAnimation.setDuration(ANIMATION_DURATION);
        topAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.setTop(value);
                requestLayout();
            }
        });

        ValueAnimator widthAnimation = ValueAnimator.ofInt(zoomer.startBounds.width(), measuredWidth);
        widthAnimation.setDuration(ANIMATION_DURATION);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // The params are changed in place. For example, a width going from 200 to 1080
                // passes roughly 640 midway before the interpolator is applied.
                view.getLayoutParams().width = value;
                requestLayout();
            }
        });

        ValueAnimator heightAnimation = ValueAnimator.ofInt(zoomer.startBounds.height(), measuredHeight);
        heightAnimation.setDuration(ANIMATION_DURATION);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.getLayoutParams().height = value;
                requestLayout();
            }
        });

        return new Animator[]{leftAnimation, topAnimation, widthAnimation, heightAnimation};
    }

    /**
     * The running animation is cancelled before the null check, so calling this on a view that is
     * not zoomed still stops any current animation.
     */
    public void zoomOut(final IZoom zoomView) {
        if (mAnimatorSet != null)
            mAnimatorSet.cancel();

        final View view = (View) zoomView;
        final Zoomer zoomer = zoomView.getZoomer();
        if (zoomer == null)
            return;

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(final Animator animation) {
                zoomOutAnimationStart(set, zoomView);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                zoomOutAnimationEnd(zoomView);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        set.playTogether(initialZoomOutAnimators(view, zoomer));
        set.start();

    }

    protected Animator[] initialZoomOutAnimators(final View view, final Zoomer zoomer) {

        // Starting from the view's current frame lets zoom-out begin from any state, including
        // partway through a cancelled zoom-in.
        final int startLeft = view.getLeft();
        final int startTop = view.getTop();
        final int startWidth = view.getRight() - startLeft;
        final int startHeight = view.getBottom() - startTop;

        // Every animator heads back to startBounds, the rectangle where the view will be
        // reinserted.
        ValueAnimator leftAnimation = ValueAnimator.ofInt(startLeft, zoomer.startBounds.left);
        leftAnimation.setDuration(ANIMATION_DURATION);
        leftAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.setLeft(value);
                requestLayout();
                if (view instanceof IZoom) {
                    IZoom zview = (IZoom) view;
                    zview.onZoomProgress(ZOOM_OUT, valueAnimator.getAnimatedFraction());
                }
            }
        });

        ValueAnimator topAnimation = ValueAnimator.ofInt(startTop, zoomer.startBounds.top);
        topAnimation.setDuration(ANIMATION_DURATION);
        topAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.setTop(value);
                requestLayout();
            }
        });

        ValueAnimator widthAnimation = ValueAnimator.ofInt(startWidth, zoomer.startBounds.width());
        widthAnimation.setDuration(ANIMATION_DURATION);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.getLayoutParams().width = value;
                requestLayout();
            }
        });

        ValueAnimator heightAnimation = ValueAnimator.ofInt(startHeight, zoomer.startBounds.height());
        heightAnimation.setDuration(ANIMATION_DURATION);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                view.getLayoutParams().height = value;
                requestLayout();
            }
        });
        return new Animator[]{leftAnimation, topAnimation, widthAnimation, heightAnimation};
    }

    /**
     * Pause and resume are forwarded only while a view is zoomed.
     */
    public void onPause() {
        if (isZoomed()) {
            getZoomView().onPause();
        }
    }

    public void onResume() {
        if (isZoomed()) {
            getZoomView().onResume();
        }

    }

    /**
     * Filled in init from the platform's long animation time and used by all eight animators.
     */
    private int ANIMATION_DURATION;

    protected void init(final AttributeSet attrs, final int defStyle) {
        ANIMATION_DURATION = getResources().getInteger(android.R.integer.config_longAnimTime);
        // The overlay stays invisible until a zoom-in starts.
        setVisibility(View.INVISIBLE);
    }

    protected void zoomInAnimationStart(final AnimatorSet set, final IZoom zoomView, final Zoomer zoomer) {
        mZoomInProgress = true;
        zoomView.onZoomStart(ZOOM_IN);

        zoomView.setZoomer(zoomer);
        mCurrentZoomer = zoomer;

        mAnimatorSet = set;

        // Orientation is locked so a rotation cannot change this layout's size mid-animation.
        disallowScreenOrientation();

        setVisibility(View.VISIBLE);
    }

    /**
     * The view stays in this layout and mCurrentZoomer stays set; only the animation state is
     * cleared.
     */
    protected void zoomInAnimationEnd(final IZoom zoomView) {
        mZoomInProgress = false;
        mAnimatorSet = null;

        zoomView.onZoomEnd(ZOOM_IN);

        allowScreenOrientation();
    }

    protected void zoomOutAnimationStart(final AnimatorSet set, final IZoom zoomView) {
        mZoomInProgress = true;

        disallowScreenOrientation();
        zoomView.onZoomStart(ZOOM_OUT);

        mAnimatorSet = set;
    }

    /**
     * Also reached directly from clear. Listeners are removed before cancel so the cancel's end
     * callback cannot re-enter this method.
     */
    protected void zoomOutAnimationEnd(final IZoom zoomView) {
        mZoomInProgress = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        putOriginal(zoomView);

        setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the global layout listener added in initialViewProperties, using the call that
     * matches the platform level, before returning the view to its parent.
     */
    protected void putOriginal(final IZoom zoomView) {
        final Zoomer zoomer = zoomView.getZoomer();
        final View view = (View) zoomView;

        ViewTreeObserver alive = view.getViewTreeObserver();
        if (alive.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                alive.removeOnGlobalLayoutListener(this);
            } else {
                //noinspection deprecation
                alive.removeGlobalOnLayoutListener(this);
            }
        }
        removeView(view);

        // Restore old layout parameters
        view.setLayoutParams(zoomer.originalLayoutParams);
        // This addView overload uses the params set just above, which are the copied originals.
        zoomer.parent.addView(view, zoomer.originalLayoutIndex);
        zoomView.setZoomer(null);
        mCurrentZoomer = null;

        if (zoomView.getToucDelegate() != null) {
            zoomView.getToucDelegate().setOnTouchListener(null);
        }

        // Called here rather than in the animator listener, so clear also reports the end of the
        // zoom-out.
        zoomView.onZoomEnd(ZOOM_OUT);

        allowScreenOrientation();
    }

    /**
     * Ignores gravity and padding: each visible child keeps its current left and top and takes its
     * measured size. For example, left 120 and width 600 give right 720.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();
                final int childLeft = child.getLeft();
                final int childTop = child.getTop();
                child.layout(childLeft, childTop, width + childLeft, height + childTop);
            }
        }
    }

    /**
     * Only flags the change; the repositioning waits until the next global layout, when this
     * layout has its new size.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCurrentZoomer != null) {
            mChangeOrientation = true;
        }
    }

    /**
     * A view with zero width or height leaves globalRect unchanged. Otherwise the local (0,0,w,h)
     * is mapped upward and rounded to whole pixels.
     */
    protected void getViewGlobalRect(final View view, final Rect globalRect) {
        final int width = view.getRight() - view.getLeft();
        final int height = view.getBottom() - view.getTop();

        if (width > 0 && height > 0) {
            globalRect.set(0, 0, width, height);
            ViewParent parent = view.getParent();
            if (parent != null && (parent instanceof View)) {
                RectF rect = new RectF();
                rect.set(globalRect);
                getChildRect(view, (View) parent, rect);
                // Adding 0.5 before truncating rounds positive coordinates to the nearest pixel.
                globalRect.set((int) (rect.left + 0.5F), (int) (rect.top + 0.5F), (int) (rect.right + 0.5F),
                        (int) (rect.bottom + 0.5F));
            }
        }
    }

    /**
     * Applies the child's transform matrix, shifts by its position less the parent's scroll, and
     * recurses until the parent has no View parent.
     */
    protected void getChildRect(final View child, final View parent, final RectF rect) {
        final Matrix matrix = child.getMatrix();
        matrix.mapRect(rect);

        rect.offset(child.getLeft() - parent.getScrollX(), child.getTop() - parent.getScrollY());

        if (parent.getParent() != null && (parent.getParent() instanceof View)) {
            getChildRect(parent, (View) parent.getParent(), rect);
        }
    }

    /**
     * Returns control of orientation to the sensor.
     */
    private void allowScreenOrientation() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Locks to the current orientation family while still letting the sensor pick the normal or
     * reversed side.
     */
    private void disallowScreenOrientation() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
