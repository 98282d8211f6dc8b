/*
 * Hosts a VideoPlayer child that fills the frame, can pair it with a VideoFrameMediaController,
 * and implements MediaPlayerControl so that controller drives playback through this view. Each
 * constructor runs init, which creates the handler, the gesture detectors and the player;
 * configure then stores the loop, autoplay and interactivity flags, attaches the controller when
 * interactive, hands the source to the player and may start playback. Touches, player events and
 * controller events are forwarded to an optional OnVideoFrameListener, and start, stop and pause
 * notifications are posted on the handler after HANDLER_DELAY. clear drops the handler, stops and
 * removes the player and detaches the controller, so configure and the playback methods need the
 * player and must not be called after it.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.view.GestureDetectorCompat;

import com.brisanor.android.cmn.video.VideoPlayer;

/**
 * Video Frame View. Simple frame video view. <br>
 * It uses video player component and provide base / standard functional
 * interface.
 */
public class VideoFrameView extends FrameLayout implements MediaController.MediaPlayerControl {

    /**
     * Milliseconds before the listener notifications posted by startPlayback, stopPlayback,
     * pausePlayback and the player completion callback run.
     */
    protected static final int HANDLER_DELAY = 500;

    /**
     * Control show and hide come from the controller listener, onError from the player listener
     * with extra always 0, onDoubleTap from the gesture listener, and the playback callbacks
     * arrive delayed through the handler.
     */
    public interface OnVideoFrameListener {

        public void onHideControls();
        public void onShowControls();

        public void onError(int errorCode, int extra);

        public void onPausePlayback();
        public void onStartPlayback();
        public void onStopPlayback();
        public void onDoubleTap();

    }

    /**
     * Created in init, and every touch reaching onTouchEvent is fed to both.
     */
    protected GestureDetectorCompat mGestureDetector;
    protected ScaleGestureDetector mScaleGestureDetector;

    /**
     * Inserted at child index 0 by addVideoPlayer and set back to null by removeVideoPlayer.
     */
    protected VideoPlayer mVideoPlayer;

    /**
     * Created only by addMediaController, which runs only when interactivity is enabled, so every
     * control method checks it for null.
     */
    protected VideoFrameMediaController mMediaController;
    /**
     * Used only to post delayed listener notifications; clear sets it to null, which stops later
     * notifications from being posted.
     */
    protected Handler mHandler;
    /**
     * These three flags hold the values from the last configure call; isUserInteractivityEnabled
     * is also what onDown returns.
     */
    protected boolean isLoop = false;
    protected boolean autoplay = false;
    protected boolean isUserInteractivityEnabled = false;

    private OnVideoFrameListener onVideoFrameListener;

    /**
     * When true, a single tap toggles the controls instead of toggling playback.
     */
    private boolean mFullScreeen = false;

    public VideoFrameView(Context context) {
        super(context);
        init(null, 0);
    }

    public VideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VideoFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public boolean isFullScreen() {
        return mFullScreeen;
    }

    /**
     * The flag is also passed on to the controller if one exists, and it affects only later taps.
     */
    public void setFullScreen(boolean isFullScreen) {
        mFullScreeen = isFullScreen;

        if (mMediaController != null) {
            mMediaController.setFullScreen(isFullScreen);
        }
    }

    public void setOnVideoFrameListener(final OnVideoFrameListener listener) {
        onVideoFrameListener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        // Reports false when no player exists, as after clear.
        return mVideoPlayer == null ? false : mVideoPlayer.isPlaying();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector's result is ignored, so the return value comes from the gesture
        // detector; with interactivity off onDown returns false, and the framework then stops
        // sending the rest of that gesture to this view.
        mScaleGestureDetector.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * The handler is dropped first, so the stop notification requested by removeVideoPlayer is
     * never posted; then the player is removed and the controller detached.
     */
    public void clear(){

        if(mHandler != null){
            mHandler = null;
        }

        removeVideoPlayer();
        removeMediaController();
    }

    /**
     * Both configure overloads call initialize with the other source argument null.
     */
    public void configure(final Uri data, final boolean autoplay, final boolean isLoop, final boolean isUserInteractivityEnabled){
        initialize(null, data, autoplay, isLoop, isUserInteractivityEnabled);
    }

    public void configure(final String uri, final boolean autoplay, final boolean isLoop, final boolean isUserInteractivityEnabled){
        initialize(uri, null, autoplay, isLoop, isUserInteractivityEnabled);
    }


    protected void initialize(final String uri, final Uri data, final boolean autoplay, final boolean isLoop, final boolean isUserInteractivityEnabled){

        this.isLoop = isLoop;
        this.autoplay = autoplay;
        this.isUserInteractivityEnabled = isUserInteractivityEnabled;
        // Looping is set before the source reaches the player.
        mVideoPlayer.setLooping(isLoop);

        // Turning interactivity off in a later configure call does not remove a controller that
        // already exists.
        if(isUserInteractivityEnabled == true){
            // Add controls...
            addMediaController();
        }

        // Video...
        if(uri != null && uri.length() > 0){
            mVideoPlayer.play(uri);
        }

        if(data != null){
            mVideoPlayer.play(data.getScheme() == null || "file".equals(data.getScheme()) ? data.getPath() : data.toString());
        }


        // Autoplay starts with listener notification, which is posted only if a handler and
        // listener exist.
        if(this.autoplay){
            startPlayback(true);
        }

    }


    /**
     * Returns at once when already playing; otherwise starts the player and, when notifyListener
     * is true and both handler and listener exist, posts onStartPlayback after HANDLER_DELAY.
     */
    public void startPlayback(final boolean notifyListener){

        if(mVideoPlayer.isPlaying()){
            return;
        }


        mVideoPlayer.startPlayback();


        if(mHandler != null && onVideoFrameListener != null && notifyListener){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onVideoFrameListener.onStartPlayback();
                }
            }, HANDLER_DELAY);
        }
    }

    /**
     * Returns at once when the player is not playing, so a paused player is not stopped through
     * this method.
     */
    public void stopPlayback(final boolean notifyListener){
        if(!mVideoPlayer.isPlaying()){
            return;
        }

        mVideoPlayer.stopPlayback();


        if(mHandler != null && onVideoFrameListener != null && notifyListener){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onVideoFrameListener.onStopPlayback();
                }
            }, HANDLER_DELAY);
        }
    }

    /**
     * Pauses only while playing; the onPausePlayback notification follows the same handler,
     * listener and flag check as startPlayback.
     */
    public void pausePlayback(final boolean notifyListener){

        if(!mVideoPlayer.isPlaying()){
            return;
        }


        mVideoPlayer.pausePlayback();

        if(mHandler != null && onVideoFrameListener != null && notifyListener){

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onVideoFrameListener.onPausePlayback();
                }
            }, HANDLER_DELAY);
        }
    }

    /**
     * Called by every constructor; attrs and defStyle are not read. The Handler is bound to the
     * looper of the thread that constructs the view, and the black background shows around the
     * video.
     */
    protected void init(final AttributeSet attrs, final int defStyle) {

        mHandler = new Handler();
        mGestureDetector = new GestureDetectorCompat(getContext(), instantiateGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), instantiateScaleGestureListener());

        setBackgroundColor(Color.BLACK);

        initializeLayoutParams();

        addVideoPlayer();

    }

    /**
     * Factory hooks, called once each from init, that subclasses can override to supply their own
     * gesture listeners.
     */
    protected VideoFrameViewGestureListener instantiateGestureListener(){
        return new VideoFrameViewGestureListener();
    }

    protected VideoFrameViewScaleGestureListener instantiateScaleGestureListener(){
        return new VideoFrameViewScaleGestureListener();
    }

    /**
     * Sets match-parent in both directions on this view; a parent that adds it may apply its own
     * params.
     */
    protected void initializeLayoutParams(){
        final LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
    }

    /**
     * Returns without change if a player already exists. Index 0 keeps the player below any child
     * added later, and the listener is registered so errors and completion reach this view.
     */
    protected void addVideoPlayer() {
        if(mVideoPlayer != null){
            return;
        }

        mVideoPlayer = new VideoPlayer(getContext());


        final LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mVideoPlayer, 0, lp);
        mVideoPlayer.setOnVideoPlayerListener(mOnVideoPlayerListener);

    }


    /**
     * Reuses an existing controller but registers the listener, anchor and media player again on
     * each call; because this view is the media player, controller actions call start, pause,
     * seekTo and the other MediaPlayerControl methods below. It passes true to setFullScreen
     * whatever mFullScreeen holds.
     */
    protected void addMediaController(){
        if(mMediaController == null){
            mMediaController = instantiateMediaController();
        }
        mMediaController.setOnvideoFrameMediaControllerListener(onVideoFrameMediaControllerListener);
        mMediaController.setAnchorView(this);
        mMediaController.setMediaPlayer(this);
        mMediaController.setFullScreen(true);
        mMediaController.setEnabled(true);
    }


    protected VideoFrameMediaController instantiateMediaController(){
        return new VideoFrameMediaController(getContext());
    }

    protected VideoView instantiateVideoView(){
        return new VideoView(getContext());
    }


    /**
     * Stops with notification before removing the view; when reached through clear the handler is
     * already null, so nothing is posted.
     */
    protected void removeVideoPlayer(){

        if(mVideoPlayer == null){
            return;
        }
        stopPlayback(true);
        removeView(mVideoPlayer);
        mVideoPlayer = null;

    }


    /**
     * Unregisters the listener and drops the reference without hiding the controller.
     */
    protected void removeMediaController(){
        if(mMediaController != null){
            mMediaController.setOnvideoFrameMediaControllerListener(null);
            mMediaController = null;
        }
    }


    protected void hideControls(){
        if(mMediaController == null || !mMediaController.isShowing()){
            return;
        }
        mMediaController.hide();
    }

    protected void showControls(){
        if(mMediaController == null || mMediaController.isShowing()){
            return;
        }
        mMediaController.show();
    }

    /**
     * Chooses hide or show from the controller's current showing state; does nothing with no
     * controller.
     */
    protected void toggleControls(){

        if(mMediaController == null){
            return;
        }

        if(mMediaController.isShowing()) {
            hideControls();
        }else {
            showControls();
        }
    }


    protected LayoutParams getVideoLayoutParams(){
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }


    /**
     * Scale factors outside 0.95 to 1.05, such as 1.10 or 0.90, return true, which makes the
     * detector reset its baseline; a small change such as 1.02 returns false, so the factor keeps
     * accumulating until it passes the band.
     */
    class VideoFrameViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            final float scale = detector.getScaleFactor();

            if(scale > 1.05F || scale < 0.95F){
                // TODO Rescale

                return true;
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        /**
         * Returning true lets the detector go on to report scale steps.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    class VideoFrameViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if(onVideoFrameListener != null){
                onVideoFrameListener.onDoubleTap();
            }

            return true;
        }

        /**
         * Runs only for a tap that did not become a double tap; in full screen it toggles the
         * controls, otherwise it toggles between pause and start, both with listener notification.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if(isFullScreen()){
                toggleControls();
                return true;
            }

            if(mVideoPlayer.isPlaying()){
                pausePlayback(true);
            }else{
                startPlayback(true);
            }

            return true;
        }

        /**
         * Returning false here keeps the detector from reporting the taps of this touch sequence
         * when interactivity is off.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return isUserInteractivityEnabled;
        }
    }



    /**
     * Only the error and completion callbacks act; the other player events are ignored.
     */
    private VideoPlayer.OnVideoPlayerListener mOnVideoPlayerListener = new VideoPlayer.OnVideoPlayerListener() {
        @Override
        public void onError(int i, String s) {

            if(onVideoFrameListener != null){
                // The player's message string is dropped and extra is always 0.
                onVideoFrameListener.onError(i, 0);
            }
        }

        @Override
        public void onCompletion() {
            // pausePlayback posts onPausePlayback only if the player still reports playing, and
            // this block then posts a second onPausePlayback regardless, so completion reaches the
            // host as a pause.
            pausePlayback(true);

            if(mHandler != null && onVideoFrameListener != null) {

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onVideoFrameListener.onPausePlayback();
                    }
                }, HANDLER_DELAY);
            }

        }

        @Override
        public void onStartPlayback() {

        }

        @Override
        public void onPausePlayback() {

        }

        @Override
        public void onStopPlayback() {

        }

        @Override
        public void onFullScreen(boolean b) {

        }

        @Override
        public void onRequestedOrientation(int i) {

        }
    };

    /**
     * Forwards controller visibility changes to the host listener when one is set.
     */
    private VideoFrameMediaController.OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {
        @Override
        public void onShow() {
            if(onVideoFrameListener != null){
                onVideoFrameListener.onShowControls();
            }
        }

        @Override
        public void onHide() {
            if(onVideoFrameListener != null){
                onVideoFrameListener.onHideControls();
            }
        }
    };


    /* MediaPlayerControl */

    @Override
    public void start() {
        // These MediaPlayerControl methods go straight to the player, skipping the isPlaying
        // guards and listener notifications of startPlayback and pausePlayback, and report 0 when
        // no player exists.
        if(mVideoPlayer != null){
            mVideoPlayer.startPlayback();
        }
    }

    @Override
    public void pause() {
        if(mVideoPlayer != null){
            mVideoPlayer.pausePlayback();
        }
    }

    @Override
    public int getDuration() {
        return mVideoPlayer != null? mVideoPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mVideoPlayer == null? 0 : mVideoPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        if(mVideoPlayer != null){
            mVideoPlayer.seekTo(i);
        }
    }

    /**
     * Audio session and buffer percentage always report 0, and pause and seeking in either
     * direction are always allowed.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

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

}
