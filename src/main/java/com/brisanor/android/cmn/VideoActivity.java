package com.brisanor.android.cmn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.ui.VideoFrameView;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

public class VideoActivity extends AppCompatActivity {

	// ---------------------------------------------
	// PROTECTED FIELDS
	// ---------------------------------------------

	protected AppCompatActivity     mActivity;
	protected ScaleGestureDetector  mScaleGestureDetector;
	protected VideoFrameView 		mVideoFrameView;
	protected VideoVO 				mVideoVO;

	public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector sgd) {
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector sgd) {
			// Only a pinch-in that shrinks below 95 percent in one step closes the player.
			// Returning false for other steps lets the scale factor keep building from the gesture
			// start.
			if(sgd.getScaleFactor() < 0.95f) {
				VideoActivity.this.finish();
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector sgd) {
			super.onScaleEnd(sgd);
		}
	}

	// ---------------------------------------------
	// ACTIVITY LIFECYCLE
	// ---------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {

		if(mVideoFrameView != null) {
			mVideoFrameView.clear();
			mVideoFrameView = null;
		}

		if(mScaleGestureDetector != null) {
			mScaleGestureDetector = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// set current activity in app manager
		ApplicationManager.getInstance().setCurrentActivity(this);
		// hide status bar
		WindowAppearanceUtil.hideStatusBar(this);

		// get VideoVO data to display it
		Parcelable p = getIntent().getParcelableExtra("VideoParcelable");

		boolean autoPlay = false;

		// Without a VideoVOParcelable, mVideoVO stays null and reading autoplay below throws.
		if(p != null && p instanceof VideoVO.VideoVOParcelable) {
			// get VideoVO object from parcelable
			// clone it so the original is not modified
			mVideoVO = ((VideoVO.VideoVOParcelable) p).getData().clone();

			// adjust dimensions to full screen
			FrameVO frameVO = mVideoVO.getFrameVO();
			// The cloned frame is set to the full display size in pixels, so the caller's VideoVO
			// keeps its frame.
			frameVO.width = getResources().getDisplayMetrics().widthPixels;
			frameVO.height = getResources().getDisplayMetrics().heightPixels;

			// turn off icon configuration
			mVideoVO.icon = false;
			// set new default config
			mVideoVO.onStage = true;
		}

		// get current possition if any
		int currentPossition = getIntent().getIntExtra("CurrentPossition", 0);
		// get autoplay configuration
		autoPlay = getIntent().getBooleanExtra("Autoplay", mVideoVO.autoplay);

		// autoplay if either the video or the intent asks for it
		autoPlay = mVideoVO.autoplay || autoPlay ? true : false;

		// create player
		mVideoFrameView = new VideoFrameView(this);
		// set player listener
		mVideoFrameView.setOnVideoFrameListener(onVideoFrameListener);
		// configure with data vo
		mVideoFrameView.configure(mVideoVO.src , autoPlay, mVideoVO.loop, mVideoVO.interactive);
		// initialize start from current possition
		mVideoFrameView.seekTo(currentPossition);
		// play in full screen
		mVideoFrameView.setFullScreen(true);
        // start playback
        mVideoFrameView.startPlayback(true);

		// A support action bar from the theme is required here; if getSupportActionBar returns
		// null, this code throws.
		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(mVideoVO.title);
		actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);

		// add to view
		setContentView(mVideoFrameView);
		// initialize scale gesture detector so a pinch closes the player
		mScaleGestureDetector = instantiateScaleGestureDetector();
	}

 	protected ScaleGestureDetector instantiateScaleGestureDetector() {
		return new ScaleGestureDetector(this, new ScaleGestureListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// set current activity in app manager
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
		ApplicationManager.getInstance().activityPaused();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// feed touch events to the pinch detector
		if (mScaleGestureDetector != null) {
			mScaleGestureDetector.onTouchEvent(event);
		}

		// The detector's result is ignored, so the default touch handling still runs for every
		// event.
		return super.onTouchEvent(event);
	}

	private VideoFrameView.OnVideoFrameListener onVideoFrameListener = new VideoFrameView.OnVideoFrameListener() {

		@Override
		public void onPausePlayback() {

		}

		@Override
		public void onStartPlayback() {

		}

		@Override
		public void onStopPlayback() {

		}

		@Override
		public void onDoubleTap() {
		}

		// The status bar follows the player controls, shown with them and hidden with them, so it
		// is visible only while controls are on screen.
		@Override
		public void onShowControls() {
			// show status bar
			WindowAppearanceUtil.showStatusBar(mActivity);
		}

		@Override
		public void onHideControls() {
			// hide status bar
			WindowAppearanceUtil.hideStatusBar(mActivity);
		}

		@Override
		public void onError(int what, int extra) {
			// get alert message
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.Global_Alert_Error_Title));
			alertDialogBuilder.setMessage(getString(R.string.Global_Alert_Error_VideoError_Body));
			alertDialogBuilder.setPositiveButton(R.string.Global_Alert_OKButton_Title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the error closes the player, since playback cannot continue.
					VideoActivity.this.finish();
				}
			});
			// Create and show
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	};
}
