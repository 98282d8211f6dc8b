/*
 * Shows a video asset inside a zone, plays or pauses it on tap, and switches between an inline
 * view and a full-screen zoomed-in view when the user pinches. configure sets up a scale detector
 * for on-stage assets and, on API 14 or later, adds a VideoPlayer under the other children and
 * autoplays it if asked; clear tears all of this down again. Player callbacks refresh the centred
 * icon and notify an exclusive-playback monitor so that other zones pause. onZoomStart and
 * onZoomEnd bracket an animation through isAnimation, which blocks taps and icon updates while it
 * runs. On zoom-in the action bar is replaced and a media controller is attached that drives the
 * player through this view's MediaPlayerControl methods; zoom-out restores the saved action bar
 * state.
 */
package com.brisanor.android.cmn.ui.zones;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.VideoFrameMediaController;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;
import com.brisanor.android.cmn.video.VideoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the zoomable target passed to ZoomManager and as the MediaPlayerControl the media
 * controller calls back into; the control methods that touch the player return 0 or false, or do
 * nothing, while mVideoPlayer is null.
 */
public class VideoZoneView extends ZoneView implements ZoomManager.IZoom,  
													   MediaController.MediaPlayerControl {
	private static final String TAG = "VideoZoneView";
	private static final Logger logger = LoggerFactory.getLogger(VideoZoneView.class);
	
	/**
	 * Created by addVideoView and nulled in clear; while it is null the asset is off stage or the
	 * view is cleared, and a tap reports selection instead of playing.
	 */
	protected VideoPlayer mVideoPlayer;
	
    protected ZoomManager.Zoomer mZoomer;
    /**
     * Set to this in the constructor so the inner scale listener can pass the enclosing view to
     * onZoom.
     */
    protected ZoomManager.IZoom mInstance;
    protected ScaleGestureDetector mScaleGestureDetector;
	protected VideoFrameMediaController mMediaController;
	//hints for any exclusive video playback.
	protected boolean mDispatchEnabled = true;
	
	/**
	 * onZoom asks the host to zoom this view in or out; onSelected reports a tap on an asset that
	 * has no player.
	 */
	public interface OnVideoZoneViewListener extends OnInteractiveViewListener { 
		public void onZoom(VideoVO asset, ZoomManager.IZoom instance);
		public void onSelected(VideoVO asset);
	}
	
	// pinch to zoom variables; zoom type 1 = zoomed in (full screen), 2 = zoomed out
    private int mZoomType = ZoomManager.ZOOM_OUT;
	/**
	 * Saved by initControls before the action bar is replaced and written back by restoreControls;
	 * actionBarTitle is kept only when the bar had a title.
	 */
	private int actionBarDisplayOptions;
	private String actionBarTitle;
	private ActionBar mActionBar;
	/**
	 * True from onZoomStart until onZoomEnd; while it is set, taps, controller toggles, icon
	 * updates and pinch-triggered zooms are ignored.
	 */
	private boolean isAnimation = false;
	/**
	 * Set when a second finger lands inside the view and cleared on up or cancel; only while it is
	 * set does every touch event go to the scale detector.
	 */
	private boolean mAllowScaleFlag = false;
	
	public VideoZoneView(Context context) {
		super(context);
		mInstance = this;
	}

	@Override
	public boolean isPlaying() {
		if (mVideoPlayer == null)
			return false;
		return mVideoPlayer.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		if (mVideoPlayer == null)
			return 0;
		return mVideoPlayer.getCurrentPosition();
	}
	
	/**
	 * A video that both autoplays and loops counts as background, and only such videos are
	 * restarted by resumePlayback; returns false when no data is bound.
	 */
	public boolean isBackground () {
		if (getData() == null)
			return false;
		VideoVO asset = (VideoVO) getData();
		return asset.autoplay && asset.loop;
	}
	
	@Override
	public void clear() {
		super.clear();
		// The player is released, unhooked from the listener, removed from the hierarchy and
		// nulled, so a later configure can build a fresh one through addVideoView.
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer.setOnVideoPlayerListener(null);
			removeView(mVideoPlayer);
			mVideoPlayer = null;
		}
		// Drops the custom full-screen title view if initControls installed one.
		if (mActionBar != null) {
			mActionBar.setCustomView(null);
			mActionBar = null;
		}
		if (mScaleGestureDetector != null) {
			mScaleGestureDetector = null;
		}
		if (mZoomer != null) {
			mZoomer.clear();	
			mZoomer = null;
		}
		removeMediaController();
		// Reset so that a pinch in progress does not carry over to the next configuration.
		mAllowScaleFlag = false;
	}
	
	@Override
	public void configure(IEntry asset, FrameVO template) {
		super.configure(asset, template);
		VideoVO videoAsset = (VideoVO) asset;
		// Pinch detection is set up only for on-stage assets; off-stage zones keep
		// mScaleGestureDetector null, so onTouchEvent never feeds a scale detector for them.
		if (videoAsset.onStage){
			mScaleGestureDetector = instantiateScaleGestureDetector();
		}
		
		// Only on-stage assets on API 14 or later get a player; otherwise mVideoPlayer stays null
		// and a tap calls onSelected.
		if (videoAsset.onStage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			configureOnStageVideo(videoAsset);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dispatch is disabled before pausing, so a stop notification raised by this pause is not
		// sent to the exclusive-playback monitor.
		mDispatchEnabled = false;
		pausePlayback();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enabled before resuming, so the restart of a background video is dispatched again.
		mDispatchEnabled = true;
		resumePlayback();
	}
	
	public void resumePlayback() {
		if (mVideoPlayer == null)
			return;
		// Only background videos resume on their own; a video that is not background stays as it
		// was, whether the user paused it or it never started.
		if (mVideoPlayer.getState() == VideoPlayer.State.PAUSED && isBackground()) {
			mVideoPlayer.startPlayback();
		}
	}
	
	public void pausePlayback() {
		if (mVideoPlayer == null) return;
		mVideoPlayer.pausePlayback();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		VideoVO asset = (VideoVO) getData();
		// Returning false leaves the touch unconsumed by this view.
		if (!asset.interactive) {
			return false;
		}
		
		// The tap detector sees every event first, whatever the scaling branch below decides.
		if(mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}

		// if scale can be allowed
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action & MotionEvent.ACTION_MASK) {
            
            // Lifting the last finger or a cancel ends any pinch, so the next pinch must begin
            // with a new second finger inside the view.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	mAllowScaleFlag = false;
            	break;
            	
            // The second-finger down and all other actions share this branch: once scaling is
            // allowed every event goes to the scale detector; otherwise only the second-finger
            // down is checked and other actions are consumed.
            case MotionEvent.ACTION_POINTER_1_DOWN:
            default:
            	if (mAllowScaleFlag && mScaleGestureDetector != null) {
            		return mScaleGestureDetector.onTouchEvent(event);
            	}
            	if (action != MotionEvent.ACTION_POINTER_1_DOWN) {
            		return true;
            	}
            	
            	int index = event.getActionIndex();
            	int x = (int)event.getX(index);
            	int y = (int)event.getY(index);
     
            	final int width = getMeasuredWidth();
            	final int height = getMeasuredHeight();
            	
            	// The second finger must land strictly inside the view; on a 400x300 view, a point
            	// at x 120, y 0 is rejected. When the point is accepted,
            	// requestParentDisallowInterceptTouchEvent is called and scaling stays on for the
            	// rest of the gesture.
            	if( x > 0 && x < width && y > 0 && y< height ){
            		requestParentDisallowInterceptTouchEvent(true);
            		mAllowScaleFlag = true;
            		return mScaleGestureDetector != null && mScaleGestureDetector.onTouchEvent(event);
            	}
            	
        }
		return false;
	}

	@Override
	public void onExclusivePlaybackStart(ZoneView sender) {
		// Notices this view sent itself are ignored; when any other exclusive video starts, this
		// one pauses if it is playing and the icon shows again.
		if (equals(sender)) return;
		if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
			mVideoPlayer.pausePlayback();
			updateIconVisibility();
		}
	}
	
	@Override
	public void onExclusivePlaybackStop(ZoneView sender) {
		// This view does not restart when another view stops.
		if (equals(sender)) return;
	}
	
	protected ScaleGestureDetector instantiateScaleGestureDetector(){
		return new ScaleGestureDetector(getContext(), new ScaleGestureListener());
	}
	
	/**
	 * The icon hides while the video plays or the view is zoomed in and shows otherwise; updates
	 * are skipped during zoom animations and done in onZoomEnd. mVideoPlayer is read directly, so
	 * a player must exist whenever mIconView is set and no animation is running.
	 */
	protected void updateIconVisibility() {
		if (mIconView == null) return;
		if (isAnimation) return;
		if (mVideoPlayer.isPlaying() || mZoomType == ZoomManager.ZOOM_IN)
			mIconView.setVisibility(View.GONE);
		else
			mIconView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Start, stop, pause and completion each refresh the icon and tell the exclusive-playback
	 * monitor about it: start claims exclusivity and the other three release it. Errors,
	 * orientation requests and full-screen requests are ignored.
	 */
	private VideoPlayer.OnVideoPlayerListener mOnVideoPlayerListener = new VideoPlayer.OnVideoPlayerListener() {
		@Override
		public void onStopPlayback() {
			updateIconVisibility();
			dispatchExclusivePlaybackStop();
		}
		
		@Override
		public void onStartPlayback() {
			updateIconVisibility();
			dispatchExclusivePlaybackStart();
		}
		
		@Override
		public void onPausePlayback() {
			updateIconVisibility();
			dispatchExclusivePlaybackStop();
		}
		
		@Override
		public void onError(int code, String message) {
		}
		
		@Override
		public void onCompletion() {
			updateIconVisibility();
			dispatchExclusivePlaybackStop();
		}
		
		@Override
		public void onRequestedOrientation(int orientation) {
		}
		
		@Override
		public void onFullScreen(boolean toFullScreen) {
		}
	};
	
	@Override
	protected InteractiveViewGestureListener instantiateGestureListener() {
		return new VideoZoneViewListener();
	}
	
	/**
	 * Looping is set before any play call, so an autoplaying video loops from its first run;
	 * without autoplay the player waits for a tap in togglePlayback.
	 */
	protected void configureOnStageVideo(VideoVO asset) {
		addVideoView();
		mVideoPlayer.setLooping(asset.loop);
		if (asset.autoplay) {
			mVideoPlayer.play(asset.src);
		}
	}
	
	protected void addVideoView() {
		if (mVideoPlayer == null) {
			mVideoPlayer = new VideoPlayer(getContext());
			// Inserted at index 0 so the player sits beneath the children already present, which
			// then draw over the video.
			addView(mVideoPlayer, 0, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			mVideoPlayer.setOnVideoPlayerListener(mOnVideoPlayerListener);
		}
	}
	
	@Override
	protected int getDoubleIconResources() {
		return ResourcesUtil.getResId(getContext(), "video_icon_double",
				ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected int getNormalIconResources() {
		return ResourcesUtil.getResId(getContext(), "video_icon",
				ResourcesUtil.Type.DRAWABLE);
	}

	@Override
	protected void layoutIcon(int width, int height) {
		super.layoutIcon(width, height);
		if (mIconView != null) {
			// Centres the icon; a 400x300 zone with a 64x64 icon places it at (168, 118).
			mIconView.setX((width - mIconSize.x) / 2);
			mIconView.setY((height - mIconSize.y) / 2);
		}
	}
	
	/**
	 * Announces only when dispatch is enabled, data is bound, the asset asks for exclusive
	 * playback and a monitor is set.
	 */
	protected void dispatchExclusivePlaybackStart() {
		if (!mDispatchEnabled) return;
		if (getData() == null) return;
		VideoVO asset = (VideoVO) getData();
		if (asset.exclusivePlayback && mExclusivePlaybackMonitor != null) {
			mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(this);
			logger.debug("OnStartPlayback " + asset.uid);
		}
	}

	/**
	 * Uses the same four conditions as the start dispatch.
	 */
	protected void dispatchExclusivePlaybackStop() {
		if (!mDispatchEnabled) return;
		if (getData() == null) return;
		VideoVO asset = (VideoVO) getData();
		if (asset.exclusivePlayback && mExclusivePlaybackMonitor != null) {
			mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(this);
			logger.debug("OnStopPlayback " + asset.uid);
		}
	}
	
	/**
	 * In any state other than STARTED or PAUSED, the asset's src is loaded and played; in those
	 * two states a tap only pauses or resumes.
	 */
	protected void togglePlayback() {
		if (mVideoPlayer == null) return;
		if (isAnimation) return;
		if (mVideoPlayer.getState() != VideoPlayer.State.STARTED && mVideoPlayer.getState() != VideoPlayer.State.PAUSED) {
			String videoUrl = ((VideoVO) getData()).src;
			mVideoPlayer.play(videoUrl);
		} else {
			if (mVideoPlayer.isPlaying()){
				mVideoPlayer.pausePlayback();
			}
			else {
				mVideoPlayer.startPlayback();
			}
		}
	}
	
	/**
	 * A zone without a player reports selection; an inline zone toggles playback; a zoomed-in zone
	 * toggles the media controller instead.
	 */
	class VideoZoneViewListener extends InteractiveViewGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			VideoVO asset = (VideoVO) getData();
			if (!asset.interactive) return false;
			if (mVideoPlayer == null) {
				if (onInteractiveViewtListener != null) {
					((OnVideoZoneViewListener) onInteractiveViewtListener).onSelected(asset);
				}
			} else {
				if (mZoomType == ZoomManager.ZOOM_OUT) {
					togglePlayback();
				}
				else {
					toggleControls();
				}
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return ((VideoVO) getData()).interactive;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}
	
	public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The thresholds leave a 5% dead band on each step's factor, so a factor of 1.03 is
			// ignored. Inline, a factor above 1.05 asks the host to zoom in. Full screen, a factor
			// below 0.95 asks it to zoom out, but only while the controller exists and is hidden.
			// The listener must also implement the gallery listener interface, and no animation
			// may be running.
			if (mZoomType == ZoomManager.ZOOM_OUT &&  detector.getScaleFactor() > 1.05f) { 
				if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof GalleryZoneView.OnInteractiveGalleryViewListener && !isAnimation) {
					((OnVideoZoneViewListener) onInteractiveViewtListener).onZoom((VideoVO) getData(), mInstance);
					return true;
				}
			} else if (mZoomType == ZoomManager.ZOOM_IN && detector.getScaleFactor() < 0.95f && mMediaController != null && !mMediaController.isShowing()) {
				if (onInteractiveViewtListener != null && onInteractiveViewtListener instanceof GalleryZoneView.OnInteractiveGalleryViewListener && !isAnimation) {
					((OnVideoZoneViewListener) onInteractiveViewtListener).onZoom((VideoVO) getData(), mInstance);
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector keep delivering onScale for this gesture.
            return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}
	
	// ================ related functions to fullscreen video ================
	public void initControls() {
		// Called when zoom-in ends: saves the action bar's options and title, installs a custom
		// layout that shows the asset title, then attaches the media controller in a hidden state
		// so that a tap shows it.
		AppCompatActivity context = (AppCompatActivity) getContext();
		if (context == null) return;
		mActionBar = context.getSupportActionBar();
		if (mActionBar == null) return;
		actionBarDisplayOptions = mActionBar.getDisplayOptions();
		if(mActionBar.getTitle() != null){
			actionBarTitle = mActionBar.getTitle().toString();
		}
		
		// Setting only DISPLAY_SHOW_CUSTOM clears the other display flags; the setters that follow
		// switch home-as-up, home, logo and title back on.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(ResourcesUtil.getResId(getContext(),
				"full_screen_video_custom_action_bar",
				ResourcesUtil.Type.LAYOUT));

		TextView actionBarTextView = (TextView) mActionBar
				.getCustomView().findViewById(
						ResourcesUtil.getResId(getContext(),
								"fullScreenVideoActionBarTitle",
								ResourcesUtil.Type.ID));
		VideoVO asset = (VideoVO) getData();
		if(asset != null && asset.title != null){
			actionBarTextView.setText(asset.title);
		}
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
	
		addMediaController();
		hideControls();
	}

	/**
	 * Reverses initControls on zoom-out by removing the custom view and writing back the saved
	 * options; the title is reapplied only when one was captured, and the controller stays
	 * attached but hidden.
	 */
	public void restoreControls() {
		AppCompatActivity context = (AppCompatActivity) getContext();
		if (context == null) return;
		ActionBar toolbar = context.getSupportActionBar();
		if (toolbar != null) {
			toolbar.setCustomView(null);
			toolbar.setDisplayOptions(actionBarDisplayOptions);
			toolbar.setDisplayUseLogoEnabled(true);
			toolbar.setDisplayShowTitleEnabled(true);
			if (actionBarTitle != null) {
				toolbar.setTitle(actionBarTitle);
			}
		}
		hideControls();// to hide the seek bar.
	}

	protected void hideControls() {
		if (mMediaController != null && mMediaController.isShowing()) {
			mMediaController.hide();
		}
	}

	protected void showControls() {
		if (mMediaController != null && !mMediaController.isShowing()) {
			mMediaController.show();
		}
	}
	
	protected void toggleControls() {
		if (isAnimation) return;
		if (mMediaController != null && mMediaController.isShowing()) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * An existing controller is reused and rewired each time; anchoring it to this view and
	 * passing this as its player makes its buttons call start, pause and seekTo below.
	 */
	protected void addMediaController() {
		if (mMediaController == null) {
			mMediaController = instantiateMediaController();
		}
		mMediaController.setOnvideoFrameMediaControllerListener(onVideoFrameMediaControllerListener);
		mMediaController.setFullScreen(true);
		mMediaController.setAnchorView(this);
		mMediaController.setMediaPlayer(this);
		mMediaController.setEnabled(true);
	}
	
	protected VideoFrameMediaController instantiateMediaController() {
		return new VideoFrameMediaController(getContext());
	}

	/**
	 * Disables and detaches the controller before dropping the reference; called from clear.
	 */
	protected void removeMediaController() {
		if (mMediaController != null) {
			mMediaController.setEnabled(false);
			mMediaController.setAnchorView(null);
			mMediaController.setOnvideoFrameMediaControllerListener(null);
			mMediaController = null;
		}
	}
		
	// =========
	// Zoomable
	// =========
	
	@Override
	public View getToucDelegate() {
		return null;
	}
	
	@Override
	public void setZoomer(ZoomManager.Zoomer zoomer) {
		mZoomer = zoomer;
	}
	
	@Override
	public ZoomManager.Zoomer getZoomer() {
		return mZoomer;
	}

	/**
	 * Records the zoom type before the animation: zooming in refreshes the icon so it hides, and
	 * zooming out hides the controller. isAnimation is set last so that the icon update here still
	 * runs.
	 */
	@Override
	public void onZoomStart(int zoomType) {
		mZoomType = zoomType;
		if (mZoomType == ZoomManager.ZOOM_IN) {
			updateIconVisibility(); // show icon if current not playing
		} else {
			hideControls();
		}
		isAnimation = true;
	}

	@Override
	public void onZoomProgress(int zoomType, float percentage) {
	}

	/**
	 * isAnimation is cleared before updateIconVisibility, which would otherwise return early; the
	 * action bar is switched to the new zoom state first.
	 */
	@Override
	public void onZoomEnd(int zoomType) {
		mZoomType = zoomType;
		isAnimation = false;
		if (mZoomType == ZoomManager.ZOOM_OUT) {
			restoreControls();
		} else {
			initControls();
		}
		updateIconVisibility();// hide icon if current playing
	}
	
	@Override
	public void start() {
		if (mVideoPlayer != null) {
			mVideoPlayer.startPlayback();
		}
	}

	@Override
	public void pause() {
		if (mVideoPlayer != null) {
			mVideoPlayer.pausePlayback();
		}
	}

	@Override
	public int getDuration() {
		if (mVideoPlayer != null) {
			return mVideoPlayer.getDuration();
		} else
			return 0;
	}

	@Override
	public void seekTo(int progress) {
		if (mVideoPlayer != null) {
			mVideoPlayer.seekTo(progress);
		}
	}

	/**
	 * The controller is told that pausing and seeking in both directions are always available.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * No audio session or buffer progress is reported; the controller sees 0 for both.
	 */
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * Keeps the status bar in step with the controller: hidden while the controls are hidden and
	 * shown while they are visible.
	 */
	private VideoFrameMediaController.OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {
		@Override
		public void onHide() {
			WindowAppearanceUtil.hideStatusBar(getContext());
		}
		
		@Override
		public void onShow() {
			WindowAppearanceUtil.showStatusBar(getContext());
		}
	};
}
