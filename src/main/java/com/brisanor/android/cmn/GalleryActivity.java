/*
 * Shows a gallery full screen, built from the GalleryVO carried in the intent extra
 * "GalleryParcelable". onCreate unpacks it and creates a FullScreenGalleryInteractiveView. It
 * configures the view with the gallery and its frame, registers the anonymous listener, sets the
 * view as content and only then calls initControls. The nested adapter and page classes make each
 * page size itself from its own measured bounds. The lifecycle methods report the current activity
 * and its resume and pause to ApplicationManager. onDestroy takes the view apart, and a zoom
 * reported by the view finishes the activity.
 */
package com.brisanor.android.cmn;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.adapters.GalleryAdapter;
import com.brisanor.android.cmn.events.GallerySingleTapEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.GalleryPage;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity implements GalleryZoneView.OnInteractiveGalleryViewListener {

	// ---------------------------------------------
	// PRIVATE FIELDS
	// ---------------------------------------------

	private GalleryVO 							mGalleryVO;
	/**
	 * Exists only when onCreate found a valid parcelable; otherwise it stays null and every later
	 * use is guarded.
	 */
	private FullScreenGalleryInteractiveView 	mInteractiveGalleryView;

    // ---------------------------------------------
    // ACTIVITY LIFECYCLE
    // ---------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled by getDisplayHomeAsUpEnabled closes the gallery; super's result is
		// still returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {

		if(mGalleryVO != null) {
			mGalleryVO = null;
		}

		// Detaches the listener before restoreControls and clear so no callback reaches this
		// finishing activity, then drops the reference.
		if(mInteractiveGalleryView != null) {
			mInteractiveGalleryView.addOnInteractiveViewListener(null);
			mInteractiveGalleryView.restoreControls();
			mInteractiveGalleryView.clear();
			mInteractiveGalleryView = null;
		}

		super.onDestroy();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set current activity
		ApplicationManager.getInstance().setCurrentActivity(this);
		 
		// get Gallery data to display it
		Parcelable p = getIntent().getParcelableExtra("GalleryParcelable");

		// When the extra is missing or of another type, no view is built and no content view is
		// set.
		if(p != null && p instanceof GalleryVO.GalleryParcelable) {
			// cast to object
			mGalleryVO = ((GalleryVO.GalleryParcelable) p).getData();
			
			// initialize layout container
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// create, setup and configure zone view for gallery type
			mInteractiveGalleryView = new FullScreenGalleryInteractiveView(this);

			// set the layout to the container
			mInteractiveGalleryView.setLayoutParams(lp);

			// configure with data vo
			mInteractiveGalleryView.configure(mGalleryVO, mGalleryVO.frameVO);

			// set listener
			mInteractiveGalleryView.addOnInteractiveViewListener(interactiveViewListener);

			// add to view
			setContentView(mInteractiveGalleryView);

			// initialize view controls
			mInteractiveGalleryView.initControls();
		}
	}

    @Override
	protected void onStart() {
    	// Registers again on every return to the foreground, not only at creation.
    	super.onStart();
		// set current activity
		ApplicationManager.getInstance().setCurrentActivity(this);
	}                             

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationManager.getInstance().activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with activityResumed so ApplicationManager sees each resume matched by a pause.
		ApplicationManager.getInstance().activityPaused();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(mInteractiveGalleryView != null) {
			// Re-lays out the pages, since FullScreenGalleryPage reports its measured size as the
			// display size.
			mInteractiveGalleryView.requestLayout();
		}
	}

    /**
     * This is the listener registered in onCreate: a zoom ends the activity and a selection is
     * ignored.
     */
    private GalleryZoneView.OnInteractiveGalleryViewListener interactiveViewListener = new GalleryZoneView.OnInteractiveGalleryViewListener() {

		@Override
		public void onZoom(GalleryVO galleryVO, ZoomManager.IZoom zoom) {
			// finish activity
			GalleryActivity.this.finish();
		}

        @Override
        public void onSelected(GalleryVO galleryVO) {

        }
    };


	// --------------------------------------
	// EMBEDDED CLASSES
	// --------------------------------------

	private class FullScreenGalleryAdapter extends GalleryAdapter {
		public FullScreenGalleryAdapter(Context mContext, FrameVO frameVO, ArrayList<ImageVO> images) {
			super(mContext, frameVO, images);
		}

		@Override
		protected GalleryPage instantiatePage() {
			// Every page this adapter creates is full-screen, sized by its own measurements.
			return new FullScreenGalleryPage(mContext);
		}
	}

	private class FullScreenGalleryPage extends GalleryPage {
		public FullScreenGalleryPage(Context context) {
			super(context);
		}

		@Override
		protected Point getDisplaySize() {
			// For example, a page measured at 1080 by 1920 reports Point(1080, 1920); before
			// measuring, both values are 0.
			return new Point(this.getMeasuredWidth(), this.getMeasuredHeight());
		}
	}

	public class FullScreenGalleryInteractiveView extends GalleryZoneView {
		public FullScreenGalleryInteractiveView(Context context) {
			super(context);
		}

		@Override
		protected void addIcon() {

		}

		@Override
		public void configure(IEntry ientry, FrameVO frameVO) {
			// create, setup and configure zone view for gallery type
			super.configure(ientry, frameVO);

			// Set after super.configure, together with the detector and pager, so these values are
			// in place when the pager is added.
			mZoomType = 1;

			// The override below returns null, so this view gets no pinch detector.
			mScaleGestureDetector = instantiateScaleGestureDetector();
			// create page viewer
			addViewPager();
		}

		@Override
		protected boolean getDisplayHomeAsUpEnabled() {
			return true;
		}

		@Override
		protected GalleryAdapter instantiateGalleryAdapter(GalleryVO vo) {
			// create adapter
			GalleryAdapter galleryAdapter = new FullScreenGalleryAdapter(getContext(), vo.frameVO, vo.images);
			// Pages come from the gallery's own frame and image list.
			return galleryAdapter;
		}

		@Override
		protected ScaleGestureDetector instantiateScaleGestureDetector() {
			return null;
		}

		@Override
		public void onEventMainThread(GallerySingleTapEvent event) {
			// A single tap shows or hides the controls.
			toggleControls();
		}
	}

    // ---------------------------------------------
    // IMPLEMENTS: OnInteractiveGalleryViewListener
    // ---------------------------------------------


	@Override
	public void onSelected(GalleryVO galleryVO) {

	}

	/**
	 * The activity's own callbacks do nothing; the anonymous listener handles the events instead.
	 */
	@Override
	public void onZoom(GalleryVO galleryVO, ZoomManager.IZoom zoom) {

	}
}
