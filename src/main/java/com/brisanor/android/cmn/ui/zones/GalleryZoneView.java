/*
 * Shows a gallery zone in one of two modes chosen by the data's onStage flag. Off stage it is an
 * icon, and a confirmed single tap asks the listener to select the gallery. On stage it hosts a
 * GalleryViewPager with a scale detector, and a pinch past a threshold asks the listener to zoom,
 * passing this view as the IZoom. A zoom manager then calls onZoomStart, onZoomProgress and
 * onZoomEnd. These update mZoomType, switch the image scale type, and on zoom-in replace the
 * action bar with a title and counter, which are restored on zoom-out. The view registers on
 * EventBus in configure and unregisters in clear, and gallery tap events either toggle those
 * controls or are reposted as page taps.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.events.PinchOutEvent;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.GalleryPage;
import com.brisanor.android.cmn.ui.GalleryViewPager;
import com.brisanor.android.cmn.ui.LibraryDescriptionView;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

public class GalleryZoneView extends ZoneView implements ZoomManager.IZoom {
    /**
     * Inner listener classes pass this reference to onZoom, because inside them "this" means the
     * listener, not the view.
     */
    protected final ZoomManager.IZoom mInstance = this;
    /**
     * Stays true from a zoom request or onZoomStart until onZoomEnd, so pinches and pinch-out
     * events during a running zoom make no second onZoom call.
     */
    private boolean isAnimation = false;

    protected ScaleGestureDetector mScaleGestureDetector;
    protected GalleryViewPager mViewPager;
    protected GalleryAdapter mAdapter;
    private LibraryDescriptionView mLibraryDescriptionView;
    /**
     * A copy of the last ACTION_DOWN, kept so the scale detector can be given the start of a
     * gesture once a second finger lands. It is recycled on up or cancel.
     */
    private MotionEvent mInitialDownEvent;

    // 1 = zoomed in, 2 = normal
    protected int mZoomType = ZoomManager.ZOOM_OUT;

    /**
     * FIT_CENTER by default, CENTER_CROP once the gallery is on stage; onZoomProgress flips
     * between the two and keeps the pager and adapter in step.
     */
    protected ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * The action bar's options and title, saved by initControls so restoreControls can put them
     * back after zoom-out.
     */
    private int actionBarDisplayOptions;
    private String actionBarTitle;
    private TextView mCountIndicator;
    private ActionBar mActionBar;
    /**
     * Tracks whether controls are shown, so toggleControls can choose between hide and show.
     */
    private boolean mActionBarVisibility = false;

    public GalleryViewPager getViewPager() {
        return mViewPager;
    }

    public GalleryZoneView(Context context) {
        super(context);
    }

    public GalleryVO getGalleryData()
    {
        if (mData == null) {
            return null;
        }

        return (GalleryVO) mData;
    }

    /**
     * For a non-gallery entry this returns after super without registering on EventBus. The
     * isRegistered check lets configure run again without a second registration.
     */
    @Override
    public void configure(IEntry entry, FrameVO layout) {
        super.configure(entry, layout);
        GalleryVO data = (entry instanceof GalleryVO)?(GalleryVO)entry:null;

        if(data == null) return;

        if (data.onStage)
        {
            mScaleType = ImageView.ScaleType.CENTER_CROP;
            mScaleGestureDetector = instantiateScaleGestureDetector();
            addViewPager();
        }

        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Detaches pager listeners before removing views and nulls every reference, so later touches
     * and events find no detector and no pager. The zoomer is cleared and the view leaves
     * EventBus.
     */
    @Override
    public void clear() {
        super.clear();

        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
            mViewPager.setOnTouchListener(null);
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter = null;
            }
            mViewPager.removeAllViews();
            removeView(mViewPager);
            mViewPager = null;
        }

        if (mLibraryDescriptionView != null) {
            mLibraryDescriptionView.clear();
            removeView(mLibraryDescriptionView);
            mLibraryDescriptionView = null;
        }

        if (mActionBar != null) {
            mActionBar = null;
        }

        if (mCountIndicator != null) {
            mCountIndicator = null;
        }

        if (mScaleGestureDetector != null) {
            mScaleGestureDetector = null;
        }

        if(mZoomer != null)
        {
            mZoomer.clear();
            mZoomer = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This first switch runs before any early return, so the saved down event is released at
        // the end of every gesture, even when the view is not intercepting.
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInitialDownEvent != null) {
                    mInitialDownEvent.recycle();
                    mInitialDownEvent = null;
                }
        }

        // Only an on-stage gallery that is not zoomed in intercepts; otherwise touches go to the
        // children unchanged.
        if (mScaleGestureDetector == null)
            return false;

        if(mZoomType == ZoomManager.ZOOM_IN)
            return false;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Record the initial down event for the scale detector.
                mInitialDownEvent = MotionEvent.obtain(ev);
                break;
            // A second finger inside the view's bounds takes over the gesture. The parent is
            // stopped from stealing it, and the scale detector is given the saved down event.
            // Returning true routes later events to onTouchEvent. The bounds check is strict, so
            // with width 400 a pointer at x=0 or x=400 is ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int pointerIndex = ev.getActionIndex();
                final int x = (int) ev.getX(pointerIndex);
                final int y = ((int) ev.getY(pointerIndex));

                if (x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
                    requestParentDisallowInterceptTouchEvent(true);
                    mScaleGestureDetector.onTouchEvent(mInitialDownEvent);
                    return true;
                }
        }

       return false;
    }

    /**
     * Both detectors get each event, and returning true keeps the rest of the gesture coming to
     * this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mScaleGestureDetector != null)
            mScaleGestureDetector.onTouchEvent(event);

        if(mGestureDetector != null)
            mGestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Every registered gallery view receives this event, so it is filtered to pages owned by this
     * view's pager. While zoomed in, a tap toggles the controls; otherwise it is reposted as a
     * page tap with this view as its source.
     */
    public void onEventMainThread(GallerySingleTapEvent event)
    {
        if(!(event.getTarget() instanceof GalleryPage)) return;
        if(((GalleryPage)event.getTarget()).getParent() != mViewPager) return;
        if(!getGalleryData().onStage) return;

        if(mZoomType == ZoomManager.ZOOM_IN)
        {
            toggleControls();
        }else {
            EventBus.getDefault().post(new PageSingleTapEvent(event.getMotionEvent(), this));
        }
    }

    /**
     * Handled only while zoomed in and not animating. isAnimation is set before onZoom so repeated
     * pinch-out events are ignored until onZoomEnd clears it.
     */
    public void onEventMainThread(PinchOutEvent event)
    {
        if (onInteractiveViewtListener == null || !(onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener)) {
            return;
        }

        if(mZoomType == ZoomManager.ZOOM_IN && !isAnimation) {
            isAnimation = true;
            OnInteractiveGalleryViewListener onInteractiveGalleryViewListener = (OnInteractiveGalleryViewListener) onInteractiveViewtListener;
            onInteractiveGalleryViewListener.onZoom((GalleryVO) getData(), mInstance);
        }
    }

    protected ScaleGestureDetector instantiateScaleGestureDetector()
    {
        return new ScaleGestureDetector(getContext(), new InteractiveGalleryViewScaleGestureListener());
    }

    /**
     * Reads the description for the pager's current item from its adapter, so it reflects
     * whichever page is showing.
     */
    protected void showLibraryDescription()
    {
        if (mLibraryDescriptionView == null)
            return;

        GalleryAdapter galleryAdapter = (GalleryAdapter)mViewPager.getAdapter();
        String description = galleryAdapter.getDescriptionFromPosition(mViewPager.getCurrentItem());

        mLibraryDescriptionView.setDescription(description);
        mLibraryDescriptionView.show();
    }

    protected void hideLibraryDescription()
    {
        if (mLibraryDescriptionView == null)
            return;

        mLibraryDescriptionView.setDescription(null);
        mLibraryDescriptionView.hide();
    }

    /**
     * The pager is created once and added at index 0, so it is drawn beneath the icon and
     * description views. A new adapter is built on every call, and its scale type is set before
     * setAdapter so new pages use it. The pager then returns to the first item.
     */
    protected void addViewPager() {
        GalleryVO data = (GalleryVO) getData();
        ViewGroup.LayoutParams layoutRules = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (mViewPager == null) {
            mViewPager = new GalleryViewPager(getContext());

            mViewPager.setOnPageChangeListener(viewPager_onPageChangeListener);
            mViewPager.setBackgroundColor(Color.BLACK);
            addView(mViewPager, 0, layoutRules);
        } else {
            mViewPager.setLayoutParams(layoutRules);
        }

        mAdapter = instantiateGalleryAdapter(data);
        mAdapter.setItemScaleType(mScaleType);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setSelected(true);
        mViewPager.setCurrentItem(0);
        requestLayout();
    }

    protected GalleryAdapter instantiateGalleryAdapter(GalleryVO data)
    {
        return new GalleryAdapter(getContext(), data.frameVO, data.images);
    }

    /**
     * Full width, pinned to the bottom centre, and INVISIBLE at first, so it appears only through
     * showLibraryDescription.
     */
    protected void addDescriptionView() {
        FrameLayout.LayoutParams layoutRules = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        mLibraryDescriptionView = new LibraryDescriptionView(getContext());
        addView(mLibraryDescriptionView, layoutRules);
        mLibraryDescriptionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getDoubleIconResources() {
        // Off stage the zone shows a touch icon; on stage it shows a horizontal-swipe icon.
        return (((GalleryVO)getData()).onStage)?
                ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon_double", ResourcesUtil.Type.DRAWABLE):
                ResourcesUtil.getResId(getContext(), "touch_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return (((GalleryVO)getData()).onStage)?
                ResourcesUtil.getResId(getContext(), "swipe_horizontal_icon", ResourcesUtil.Type.DRAWABLE):
                ResourcesUtil.getResId(getContext(), "touch_icon", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected void layoutIcon(int l, int t) {
        // As with other zone icons, this places the icon's bottom-right corner at (l, t) by
        // subtracting its size.
        super.layoutIcon(l, t);
        if (mIconView != null) {
            mIconView.setX(l - mIconSize.x);
            mIconView.setY(t - mIconSize.y);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new InteractiveGalleryViewGestureListener();
    }

    class InteractiveGalleryViewGestureListener extends InteractiveViewGestureListener
    {
        /**
         * Only an off-stage gallery is selected by a tap. On stage the tap returns false, so it is
         * left unconsumed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener) {
                GalleryVO data = (GalleryVO) getData();

                if(!data.onStage)
                {
                    OnInteractiveGalleryViewListener onInteractiveGalleryViewListener = (OnInteractiveGalleryViewListener)onInteractiveViewtListener;
                    onInteractiveGalleryViewListener.onSelected((GalleryVO) getData());
                    return true;
                }
            }

            return false;
        }
    }

    public class InteractiveGalleryViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if(mZoomType == ZoomManager.ZOOM_OUT && detector.getScaleFactor() > 1.05f)
            {
                if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener && !isAnimation) {
                    OnInteractiveGalleryViewListener onInteractiveGalleryViewListener = (OnInteractiveGalleryViewListener) onInteractiveViewtListener;
                    onInteractiveGalleryViewListener.onZoom((GalleryVO) getData(), mInstance);
                    return true;
                }
            }else if(mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f)
            {
                if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof OnInteractiveGalleryViewListener && !isAnimation) {
                    OnInteractiveGalleryViewListener onInteractiveGalleryViewListener = (OnInteractiveGalleryViewListener)onInteractiveViewtListener;
                    onInteractiveGalleryViewListener.onZoom((GalleryVO) getData(), mInstance);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    /**
     * Shows a 1-based position: with the current item at index 2 and five images, the text is
     * "3/5".
     */
    protected void updateDescriptionCount() {
        GalleryVO data = (GalleryVO) getData();
        if(mCountIndicator == null || data == null || mViewPager == null) return;

        int number = mViewPager.getCurrentItem() + 1;
        int totalNumber = data.images.size();

        mCountIndicator.setText(number + "/" + totalNumber);
    }

    /**
     * Hook for subclasses that need a different home-as-up setting on the zoomed action bar.
     */
    protected boolean getDisplayHomeAsUpEnabled()
    {
        return true;
    }

    /**
     * Runs when a zoom-in ends. It adds the description view, saves the action bar's options and
     * title, and swaps in a custom layout with a counter and title. It ends by hiding the
     * controls, so the status bar and description start hidden. It stops early if there is no
     * support action bar, leaving mActionBar null so the show and hide calls do nothing.
     */
    public void initControls()
    {
        addDescriptionView();

        AppCompatActivity activity = (AppCompatActivity)getContext();
        if(activity == null) return;
        mActionBar = activity.getSupportActionBar();
        if(mActionBar == null) return;
        actionBarDisplayOptions = mActionBar.getDisplayOptions();
        if(mActionBar.getTitle() != null)
            actionBarTitle = mActionBar.getTitle().toString();

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(ResourcesUtil.getResId(getContext(), "full_screen_gallery_custom_action_bar", ResourcesUtil.Type.LAYOUT));

        mCountIndicator = (TextView)mActionBar.getCustomView().findViewById(ResourcesUtil.getResId(getContext(), "fullScreenGalleryActionBarCounter", ResourcesUtil.Type.ID));
        TextView title = (TextView)mActionBar.getCustomView().findViewById(ResourcesUtil.getResId(getContext(), "fullScreenGalleryActionBarTitle", ResourcesUtil.Type.ID));

        // Title.
        GalleryVO galleryVO = (GalleryVO)getData();
        if (galleryVO != null && galleryVO.title != null)
            title.setText(galleryVO.title);

        mActionBar.setDisplayHomeAsUpEnabled(getDisplayHomeAsUpEnabled());
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        hideControls();
    }

    /**
     * Undoes initControls: it drops the custom view and restores the saved display options and, if
     * one was saved, the title.
     */
    public void restoreControls() {
        if(mActionBar == null) return;

        mActionBar.setCustomView(null);
        mActionBar.setDisplayOptions(actionBarDisplayOptions);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        if(actionBarTitle != null) mActionBar.setTitle(actionBarTitle);
    }

    protected void hideControls()
    {
        // Without an action bar from initControls, the zoomed-in controls were never installed, so
        // there is nothing to hide.
        if(mActionBar == null) return;

        WindowAppearanceUtil.hideStatusBar(getContext());
        hideLibraryDescription();
        mActionBarVisibility = false;
    }

    protected void showControls()
    {
        if(mActionBar == null) return;

        // Showing the controls brings back the status bar, the current page's description and a
        // fresh counter.
        WindowAppearanceUtil.showStatusBar(getContext());
        showLibraryDescription();
        updateDescriptionCount();
        mActionBarVisibility = true;
    }

    protected void toggleControls()
    {
        if (mActionBarVisibility) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Any page scroll hides the controls, and a newly selected page updates the counter.
     */
    private ViewPager.OnPageChangeListener viewPager_onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            hideControls();
        }

        @Override
        public void onPageSelected(int i) {
            updateDescriptionCount();
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private OnTouchListener viewPager_onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Supplied through setZoomer and cleared and dropped in clear.
     */
    private ZoomManager.Zoomer mZoomer;

    @Override
    public void setZoomer(ZoomManager.Zoomer zoomer) {
        this.mZoomer = zoomer;
    }

    @Override
    public ZoomManager.Zoomer getZoomer() {
        return mZoomer;
    }

    /**
     * The target zoom type is stored at the start, so touch interception and tap handling already
     * treat the view as zoomed in or out during the animation. The icon is hidden when zooming in.
     */
    @Override
    public void onZoomStart(int finalScale) {
        mZoomType = finalScale;
        isAnimation = true;

        if(mViewPager != null)
        {
            hideControls();
        }

        if(finalScale == ZoomManager.ZOOM_IN) {
            if(mIconView != null)
                mIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Zoom-out gives the action bar back and shows the icon again; zoom-in installs the gallery
     * controls.
     */
    @Override
    public void onZoomEnd(int finalScale) {
        mZoomType = finalScale;
        isAnimation = false;

        if(finalScale == ZoomManager.ZOOM_OUT)
        {
            restoreControls();
        }else
        {
            initControls();
        }

        if(finalScale == ZoomManager.ZOOM_OUT)
        {
            if(mIconView != null)
                mIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getToucDelegate() {
        // Null when the gallery is not on stage, since the pager is created only then.
        return mViewPager;
    }

    @Override
    public void onZoomProgress(int startScale, float progress) {
        // Both the pages already built and the adapter get the new scale type, so pages created
        // later match the ones on screen.
        if(startScale == ZoomManager.ZOOM_OUT){
            // Scale type switches near the end of a zoom-out (over 95%) but early in a zoom-in
            // (over 20%); the scale-type check makes each switch happen once per direction.
            if( progress > 0.95 && mViewPager != null && mScaleType.equals(ImageView.ScaleType.FIT_CENTER)) {
                mScaleType = ImageView.ScaleType.CENTER_CROP;
                mViewPager.updateAllPages(mScaleType);
                mAdapter.setItemScaleType(mScaleType);
            }
        }else if(startScale == ZoomManager.ZOOM_IN){
            if( progress > 0.2 && mViewPager != null && mScaleType.equals(ImageView.ScaleType.CENTER_CROP)) {
                mScaleType = ImageView.ScaleType.FIT_CENTER;
                mViewPager.updateAllPages(mScaleType);
                mAdapter.setItemScaleType(mScaleType);
            }
        }
    }

    /**
     * Implemented by the host to handle selection of an off-stage gallery and zoom requests, which
     * receive this view as the IZoom to animate.
     */
    public interface OnInteractiveGalleryViewListener extends OnInteractiveViewListener
    {
        void onSelected(GalleryVO vo);
        void onZoom(GalleryVO vo, ZoomManager.IZoom zoom);
    }
}
