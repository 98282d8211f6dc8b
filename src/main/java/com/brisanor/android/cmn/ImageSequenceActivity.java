/*
 * Plays an image sequence full screen from the ImageSequenceVO in the intent extra
 * "imageSequenceParcelable". onCreate clones that data and stretches its frame to the display's
 * pixel size. It switches the icon off and sets onStage, then builds an ImageSequenceZoneView with
 * a black background and the ZOOM_IN type. After configure and initControls, it sets the action
 * bar title and up arrow and installs the view as content. A zoom callback finishes the activity,
 * and the lifecycle methods report to ApplicationManager.
 */
package com.brisanor.android.cmn;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;

public class ImageSequenceActivity extends AppCompatActivity implements ImageSequenceZoneView.OnImageSequenceListener {
	
    // ---------------------------------------------
    // PRIVATE FIELDS
    // ---------------------------------------------
	 
	private ImageSequenceZoneView 	mImageSequenceZoneView;
	
    // ---------------------------------------------
    // ACTIVITY LIFECYCLE
    // ---------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate closes the player.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {

		if(mImageSequenceZoneView != null) {
			// Clears the view before dropping the reference; guarded in case onDestroy runs
			// without the view.
			mImageSequenceZoneView.clear();
			mImageSequenceZoneView = null;
		}

		super.onDestroy();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set current activity
		ApplicationManager.getInstance().setCurrentActivity(this);
		 
		ImageSequenceVO imageSequenceVO = null;
		FrameVO frameVO = null;
		
		// get imageSequenceParcelable data to display it
		Parcelable p = getIntent().getParcelableExtra("imageSequenceParcelable");
		
		if(p != null && p instanceof ImageSequenceVO.ImageSequenceVOParcelable) {
			// get ImageSequence object from parcelable
			// clone it so the original is not modified
			imageSequenceVO = ((ImageSequenceVO.ImageSequenceVOParcelable) p).getData().clone();
			
			// adjust dimensions to full screen
			frameVO = imageSequenceVO.getFrameVO();
			// The frame takes the screen's pixel size; for example, a 1080 by 1920 display gives
			// width 1080 and height 1920.
			frameVO.width = getResources().getDisplayMetrics().widthPixels;
			frameVO.height = getResources().getDisplayMetrics().heightPixels;
			
			// turn off icon configuration
			imageSequenceVO.icon = false;
			// set new default config
			imageSequenceVO.onStage = true;
		}
		
		// create player
		mImageSequenceZoneView = new ImageSequenceZoneView(this);
		// Black fills the player area behind the sequence.
		mImageSequenceZoneView.setBackgroundColor(Color.BLACK);

		// change zoom type to avoid animation
		mImageSequenceZoneView.setZoomType(ZoomManager.ZOOM_IN);
		
		// initialize layout for full screen
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Fills the whole window so the view matches the frame sized above.
		mImageSequenceZoneView.setLayoutParams(lp);
		
		// configure with ImageSequence object
		mImageSequenceZoneView.configure(imageSequenceVO, frameVO);
		
		// initialize view controls
		mImageSequenceZoneView.initControls();
		
		ActionBar actionBar = getSupportActionBar();
		// The title comes from the sequence, with home and up display turned on.
		actionBar.setTitle(imageSequenceVO.title);
		actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
	    
	    // add to view
	 	this.setContentView(mImageSequenceZoneView);
	}

    @Override
	protected void onStart() {
    	super.onStart();
		// set current activity
		ApplicationManager.getInstance().setCurrentActivity(this);
	}                             
	
    @Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause.
		ApplicationManager.getInstance().activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ApplicationManager.getInstance().activityPaused();
	}
	
	/**
	 * Any zoom reported ends the full-screen player.
	 */
	@Override
	public void onZoom(ImageSequenceVO imageSequenceVO, ZoomManager.IZoom iZoom) {
		// finish activity
		this.finish();
	}

	/**
	 * Selection has no effect here.
	 */
	@Override
	public void onSelected(ImageSequenceVO imageSequenceVO) {

	}
}
