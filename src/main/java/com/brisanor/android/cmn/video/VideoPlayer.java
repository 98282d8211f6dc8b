/*
 * A FrameLayout that hosts an ExoPlayer PlayerView with its built-in controller turned off, plays
 * one progressive media URL at a time, and mirrors player events into its own State value and an
 * optional listener. play() hands the URL to preparePlayback(), which builds the player on demand
 * through createMediaPlayer(), prepares a progressive source and marks the view INITIALIZED. The
 * player callbacks then move the state through BUFFERING, PREPARED, STARTED, PAUSED, STOPPED or
 * ERROR and show or hide a centered spinner. release() drops the player, and resume() rebuilds it
 * and replays the last URL.
 */
package com.brisanor.android.cmn.video;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WEAK_WARNING")
public class VideoPlayer extends FrameLayout implements Player.EventListener, PlaybackPreparer {
    private static final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);

    /**
     * Device classes returned by getTargetDevice(), which yields only DEVICE_PHONE or
     * DEVICE_TABLET.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final int DEVICE_UNKNOWN = -1;
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final int DEVICE_PHONE = 0;
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final int DEVICE_TABLET = 1;

    /**
     * Set by preparePlayback() and by the player callbacks; setState() only stores the value, so
     * changing it never notifies the listener.
     */
    public enum State {
        IDLE,               // object is created - play() will create a new media player
        INITIALIZED,        // play() is called
        BUFFERING,          // buffering media data
        PREPARED,           // after buffered
        STARTED,            // playing
        PAUSED,             // paused
        STOPPED,            // playback has ended
        ERROR,              // after a playback or preparation error
        UNKNOWN
    }

    /**
     * Keys of the Bundle built in onSaveInstanceState(): BUNDLE_STATE holds the State enum and
     * BUNDLE_SAVE_STATE holds the parent view's own saved state.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String BUNDLE_SAVE_STATE = "save_state";
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final String BUNDLE_STATE = "state";

    private State mState = State.IDLE;
    /**
     * Kept here so a player built later by createMediaPlayer() gets the same repeat mode that
     * setLooping() applied to the current one.
     */
    protected boolean mLooping = false;
    /**
     * Remembered by preparePlayback() so resume() can replay the same media after release().
     */
    private String mVideoUrl;
    protected boolean mFullScreen = false;

    /**
     * Taken from Resources.getSystem(), so it describes the whole display rather than this view's
     * own context.
     */
    protected DisplayMetrics mDisplayMetrics;

    public interface OnVideoPlayerListener {
        void onCompletion();

        void onStartPlayback();

        void onPausePlayback();

        void onStopPlayback();

        void onError(int what, String message);

        void onFullScreen(boolean isFullScreen);

        void onRequestedOrientation(int orientation);
    }

    /**
     * Optional; every call site checks it for null before use.
     */
    protected OnVideoPlayerListener onVideoPlayerListener;

    /**
     * Null until createMediaPlayer() runs and again after release(); the control and query methods
     * check it and do nothing, or return 0 or false, while it is null.
     */
    protected SimpleExoPlayer player;
    protected PlayerView playerView;

    protected boolean isSuspended = false;

    public void setOnVideoPlayerListener(OnVideoPlayerListener onVideoPlayerListener) {
        this.onVideoPlayerListener = onVideoPlayerListener;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public VideoPlayer(Context context) {
        super(context);
        init(context, null, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Runs from both constructors; the attributes and style are not read here.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {

        // This makes the black areas of the video invisible
        this.setBackgroundColor(Color.BLACK);

        // record the display metrics for the system - this is the physical screen width
        mDisplayMetrics = Resources.getSystem().getDisplayMetrics();

        // Added as the first child, so the busy indicator added later is drawn above the video.
        playerView = new PlayerView(getContext());
        this.addView(playerView);

        // in general, we'll be doing the hiding of anything related to playback
        playerView.setUseController(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the enum together with the parent's state so onRestoreInstanceState() can split
        // them apart again.
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_STATE, getState());
        bundle.putParcelable(BUNDLE_SAVE_STATE, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the Parcelable is the Bundle built by onSaveInstanceState(); a null
        // value goes straight to the parent.
        Bundle bundle = (Bundle) state;
        if (bundle == null) {
            super.onRestoreInstanceState(state);
        } else {
            // Only the State label comes back; no player is created and no playback is restarted
            // here.
            VideoPlayer.State localState = (VideoPlayer.State) bundle.getSerializable(BUNDLE_STATE);
            setState(localState);
            super.onRestoreInstanceState(bundle.getParcelable(BUNDLE_SAVE_STATE));
        }
    }


    public void play(String videoUrl) {
        // A null URL is ignored and leaves the remembered URL unchanged.
        if (videoUrl == null) {
            return;
        }
        preparePlayback(videoUrl);
    }

    public void pausePlayback() {
        if (player != null)
            player.pause();
    }

    public void stopPlayback() {
        // stop(true) also resets the player and clears its prepared media, so playing again needs
        // a new play() or prepare.
        if (player != null)
            player.stop(true);
    }

    public void seekTo(int timeInMs) {
        if (player != null) {
            // The int milliseconds are widened to the long that ExoPlayer expects.
            player.seekTo(timeInMs);
        }
    }

    public int getDuration() {
        // The player's long millisecond value is narrowed to int; 0 means no player exists.
        return (player != null ? (int) (player.getDuration()) : 0);
    }

    public int getCurrentPosition() {
        return (player != null ? (int) player.getCurrentPosition() : 0);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void startPlayback() {
        if (player != null) player.play();
    }

    /**
     * The reference is cleared after release, so resume() rebuilds the player.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Returns false when the player still exists; otherwise it rebuilds the player, replays the
     * last URL if there is one, and returns isSuspended.
     */
    public boolean resume() {
        if (player == null) {
            createMediaPlayer();
            if (mVideoUrl != null) {
                play(mVideoUrl);
            }

            return isSuspended;
        } else
            return false;
    }

    public void redraw() {
    }

    public void suspend() {
    }

    public int getTargetDevice() {
        // Masks out the size bits of screenLayout; LARGE and XLARGE count as a tablet, while
        // SMALL, NORMAL and UNDEFINED count as a phone.
        int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return DEVICE_TABLET;
        }
        return DEVICE_PHONE;
    }

    public boolean getLooping() {
        return mLooping;
    }

    public void setLooping(boolean looping) {
        // Applies the mode to a live player at once; the stored flag covers players created later.
        if (player != null) {
            player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
        mLooping = looping;
    }

    protected void logState() {
        logger.info("Change state to " + mState.name());
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public boolean getFullScreen() {
        return mFullScreen;
    }

    /**
     * Only stores the flag and tells the listener; the layout itself is not changed here.
     */
    public void setFullSreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        if (onVideoPlayerListener != null) {
            onVideoPlayerListener.onFullScreen(mFullScreen);
        }
    }

    // Creates the ExoPlayer instance and attaches it to the player view
    protected void createMediaPlayer() {
        // Guarded so repeated calls keep the existing player and listener registration.
        if (player == null) {
            // Create an instance of the ExoPlayer.
            player = new SimpleExoPlayer.Builder(getContext()).build();
            // Enable Event (we need the player state)
            player.addListener(this);

            // With handleAudioFocus true, the player requests and gives up audio focus by itself.
            player
                    .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
            // Playback starts as soon as a prepared source is ready, with no separate
            // startPlayback() call.
            player.setPlayWhenReady(true);

            // repeat the current item only when looping is enabled
            player.setRepeatMode(mLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

            // Registering this view as PlaybackPreparer lets the PlayerView call the no-argument
            // preparePlayback(), which retries.
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
        }
    }

    protected void preparePlayback(String videoUrl) {
        // Stored before anything can throw, so resume() can still retry the URL after a failed
        // prepare.
        mVideoUrl = videoUrl;
        try {
            if (player == null) {
                createMediaPlayer();
            }

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "CoverPage"));

            // This is the MediaSource representing the media to be played.
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(videoUrl));

            // Prepare the player with the source.
            player.prepare(videoSource);

            // Reached only after prepare() returned without throwing; loading failures reported
            // later arrive through onPlayerError().
            setState(State.INITIALIZED);
        } catch (IllegalArgumentException ignore) {
            // Each of these synchronous failures leaves the view in ERROR without calling the
            // listener.
            setState(VideoPlayer.State.ERROR);
        } catch (SecurityException ignore) {
            setState(VideoPlayer.State.ERROR);
        } catch (IllegalStateException ignore) {
            setState(VideoPlayer.State.ERROR);
        }
    }

    /**
     * Non-null only while the spinner is attached to this view.
     */
    protected ProgressBar mBusyIndicator;

    protected void showBusyIndicator() {
        // Created on the first buffering event; later events just raise the existing spinner above
        // the video.
        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(getContext());
            FrameLayout.LayoutParams layoutParams
                    = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.addView(mBusyIndicator, layoutParams);
        } else {
            mBusyIndicator.bringToFront();
        }
        requestLayout();
    }

    protected void hideBusyIndicator() {
        // Removing the view and nulling the field makes the next showBusyIndicator() create a
        // fresh spinner.
        if (mBusyIndicator == null) {
            return;
        }

        this.removeView(mBusyIndicator);
        mBusyIndicator = null;
    }

    protected View controlPanelView;

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Children are placed by the frame layout, so the busy indicator is centered; the
        // PlayerView is then made to fill the whole frame.
        super.onLayout(changed, left, top, right, bottom);
        // Child coordinates are relative to this view, so a frame from left 100 to right 740 gives
        // the PlayerView 0 to 640.
        playerView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * STATE_IDLE is not handled, so the State is left unchanged after a stop; with looping on,
     * REPEAT_MODE_ONE restarts the item and the ENDED branch is not reached.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) {
            setState(VideoPlayer.State.BUFFERING);
            showBusyIndicator();
        } else if (playbackState == Player.STATE_READY) {
            setState(VideoPlayer.State.PREPARED);
            hideBusyIndicator();
        } else if (playbackState == Player.STATE_ENDED) {
            setState(VideoPlayer.State.STOPPED);
            if (onVideoPlayerListener != null) onVideoPlayerListener.onCompletion();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The spinner is hidden because an error can interrupt buffering before STATE_READY ever
        // arrives; the error type is passed to the listener as its what argument.
        setState(VideoPlayer.State.ERROR);
        hideBusyIndicator();
        if (onVideoPlayerListener != null)
            onVideoPlayerListener.onError(error.type, error.getMessage());
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // isPlaying turns false on a pause and also when playback stalls, ends or fails, so PAUSED
        // and onPausePlayback are reported in those cases too.
        if (isPlaying) {
            setState(VideoPlayer.State.STARTED);
            if (onVideoPlayerListener != null)
                onVideoPlayerListener.onStartPlayback();
        } else {
            setState(VideoPlayer.State.PAUSED);
            if (onVideoPlayerListener != null)
                onVideoPlayerListener.onPausePlayback();
        }
    }

    @Override
    public void preparePlayback() {
        // Assumes the player exists; retry() prepares the current media again after an error.
        player.retry();
    }
}
