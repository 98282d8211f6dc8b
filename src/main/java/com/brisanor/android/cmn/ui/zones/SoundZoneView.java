/*
 * A zone that plays the sound described by its SoundVO data through an AudioPlayer, tracks
 * playback in SoundZoneState and swaps play and pause icons to match. configure either takes over
 * a player and state kept by SoundScopeManager or creates a player for the data's source, then
 * autoplays when the data asks. Taps toggle between pause and start. startPlayback, pausePlayback
 * and stopPlayback make requested changes, while the prepared, completion and error callbacks
 * finish asynchronous steps. Exclusive playback is announced to a monitor and to
 * SoundScopeManager, and announcements from other zones pause or resume this one. clear either
 * releases the player or hands it to SoundScopeManager, depending on the scope type.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundZoneView extends ZoneView {
    private static final Logger logger = LoggerFactory.getLogger(SoundZoneView.class);

    public enum SoundZoneState {
        IDLE, PLAYING, PAUSED, STOPPED, PREPARING;

        /**
         * Maps an ordinal back to its constant. Any value out of range, such as -1 or 9, yields
         * IDLE.
         */
        public static SoundZoneState fromInt(int v) {
            for (SoundZoneState state : SoundZoneState.values()) {
                if (state.ordinal() == v) {
                    return state;
                }
            }
            return IDLE;
        }
    }

    protected AudioPlayer mAudioPlayer;

    /**
     * PREPARING covers both a pending prepareAsync and a play request made while one is pending.
     * PLAYING and PREPARING both show the pause icon.
     */
    protected SoundZoneState mCurrentState = SoundZoneState.IDLE;

    /**
     * True from a prepareAsync call until onPrepared runs. This lets startPlayback tell a pause
     * made during preparation apart from a pause of a player that has already started.
     */
    private boolean mPreparing;

    public SoundZoneView(Context context) {
        super(context);
    }

    public boolean isPlaying() {
        return mAudioPlayer == null ? false : mAudioPlayer.isPlaying();
    }

    public SoundVO getSoundData() {
        if (mData != null && mData instanceof SoundVO) {
            return (SoundVO) mData;
        }
        return null;
    }

    public boolean isBackgroud() {
        if (getData() == null) {
            return false;
        }
        SoundVO soundVO = (SoundVO) getData();
        // A sound counts as background only when it both autoplays and loops. Such sounds are
        // resumed by onResume and when another zone's exclusive playback stops.
        return soundVO.autoplay && soundVO.loop;
    }

    @Override
    public void clear() {
        if (mAudioPlayer != null) {
            // The listeners are detached first, so a player that is released or handed over no
            // longer calls back into this view.
            mAudioPlayer.setOnCompletionListener(null);
            mAudioPlayer.setOnErrorListener(null);
            mAudioPlayer.setOnPreparedListener(null);
            // Missing data or scope, or a PAGE or NONE scope, releases the player. Any other scope
            // type hands the live player and its state to SoundScopeManager, where a later
            // configure for the same sound can pick them up.
            if (getSoundData() == null || getSoundData().scopeVO == null || getSoundData().scopeVO.type == ScopeVO.Type.PAGE
                    || getSoundData().scopeVO.type == ScopeVO.Type.NONE) {
                mAudioPlayer.release();
            } else {
                SoundScopeManager.getInstance().registerSoundScope(mAudioPlayer, getSoundData(), mCurrentState);
            }
            mAudioPlayer = null;
        }

        super.clear();
        mCurrentState = SoundZoneState.IDLE;
        mPreparing = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor monitor) {
        super.setExclusivePlaybackMonitor(monitor);
    }

    @Override
    public void configure(IEntry data, FrameVO frameVO) {
        super.configure(data, frameVO);

        SoundVO soundVO = (SoundVO) data;
        // A kept scope supplies both the player and its state. The data source is then not set
        // again, because that player already has one.
        SoundScopeManager.SoundScope soundScope = SoundScopeManager.getInstance().getSoundScope(soundVO);
        if (soundScope != null) {
            mAudioPlayer = soundScope.player;
            mCurrentState = soundScope.state;
            toggleIconResource();
        }

        if(mAudioPlayer==null){
            mAudioPlayer = new AudioPlayer();
        }
        try {
            mAudioPlayer.setOnCompletionListener(audioPlayer_onCompletionListener);
            mAudioPlayer.setOnErrorListener(audioPlayer_onErrorListener);
            mAudioPlayer.setOnPreparedListener(audioPlayer_onPreparedListener);

            if (soundScope == null) {
                mAudioPlayer.setDataSource(soundVO.src);
            }
            // Looping is applied in both cases, so a taken-over player follows the current data.
            mAudioPlayer.setLooping(soundVO.loop);

            if (soundVO.autoplay) {
                // This also announces exclusive playback. On a taken-over player that is already
                // PLAYING or PREPARING, startPlayback does nothing.
                startPlayback(true);
            }
        } catch (Exception e) {
            // A failure here is logged and the player is released, so the zone stays on screen
            // without a player and ignores taps.
            logger.error("Prepare error", e);
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAudioPlayer != null) {
            // The pause is not dispatched, so leaving the screen does not tell other zones that
            // exclusive playback stopped.
            pausePlayback(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAudioPlayer != null && getData() != null) {
            // Only a paused sound that is both autoplay and loop resumes. Passing false keeps the
            // resume from announcing exclusive playback again.
            if (mCurrentState == SoundZoneState.PAUSED && isBackgroud()) {
                startPlayback(false);
            }
        }
    }

    @Override
    public void onExclusivePlaybackStart(ZoneView 	sender) {
        // The zone's own announcement is ignored; otherwise its exclusive start would pause
        // itself.
        if (equals(sender)) {
            return;
        }
        SoundVO soundVO = (SoundVO) getData();
        logger.debug("onExclusivePlaybackStart " + ((SoundVO) getData()).uid);
        if (mAudioPlayer != null) {
            if (soundVO != null) {
                if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING) {
                    // The pause is not dispatched, which avoids announcing back to the monitor
                    // from inside its own notification.
                    pausePlayback(false);
                }
            }
        }
        // SoundScopeManager is told even when this zone has no player.
        SoundScopeManager.getInstance().onExclusivePlaybackStart(soundVO);
    }

    @Override
    public void onExclusivePlaybackStop(ZoneView 	sender) {
        if (equals(sender)) {
            return;
        }
        SoundVO soundVO = (SoundVO) getData();
        logger.debug("onExclusivePlaybackStop " + ((SoundVO) getData()).uid);
        if (mAudioPlayer != null) {
            if (soundVO != null) {
                if (mCurrentState == SoundZoneState.PAUSED && isBackgroud()) {
                    startPlayback(false);
                }
            }
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStop(soundVO);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    protected void dispatchOnExclusivePlaybackStart() {
        // The monitor is notified only when the data asks for exclusive playback and a monitor is
        // set, while SoundScopeManager is told in every case.
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback start " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStart((SoundVO) getData());
    }

    protected void dispatchOnExclusivePlaybackStop() {
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback stop " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStop((SoundVO) getData());
    }

    public void startPlayback(boolean dispatchOnExclusivePlaybackStart) {
        if (mAudioPlayer == null) {
            return;
        }

        // A zone that is already PLAYING or PREPARING does nothing here, so repeated taps or
        // autoplay neither restart the sound nor post duplicate events.
        if (mCurrentState != SoundZoneState.PLAYING && mCurrentState != SoundZoneState.PREPARING) {
            logger.debug("startPlayback " + ((SoundVO) getData()).uid);

            // IDLE and STOPPED need a prepare before start. After stopPlayback has called stop,
            // the player must be prepared again; the state becomes PREPARING and onPrepared starts
            // the sound.
            if (mCurrentState == SoundZoneState.IDLE || mCurrentState == SoundZoneState.STOPPED) {
                mAudioPlayer.prepareAsync();
                mPreparing = true;
                mCurrentState = SoundZoneState.PREPARING;
            } else if (mPreparing) {
                // Still preparing after a pause; playback then begins in onPrepared.
                mCurrentState = SoundZoneState.PREPARING;
            } else {
                // This remaining case is PAUSED with a player that has finished preparing, so
                // start resumes it from where it paused.
                mAudioPlayer.start();
                mCurrentState = SoundZoneState.PLAYING;
            }
            toggleIconResource();
            if (getSoundData() != null) {
                // The event carries the new state. For example, starting from IDLE posts
                // PREPARING, and onPrepared later posts PLAYING.
                EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
            }
            if (dispatchOnExclusivePlaybackStart) {
                dispatchOnExclusivePlaybackStart();
            }
        }
    }

    protected void stopPlayback(boolean dispatchExclusive) {
        if (mAudioPlayer == null) {
            return;
        }
        if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PAUSED
                || mCurrentState == SoundZoneState.PREPARING) {
            // A PREPARING player has not finished preparing, so seek and stop are skipped. Marking
            // it STOPPED makes onPrepared call stop instead of start.
            if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PAUSED) {
                mAudioPlayer.seekTo(0);
                mAudioPlayer.stop();
            }
            mCurrentState = SoundZoneState.STOPPED;
            toggleIconResource();
            if (dispatchExclusive) {
                dispatchOnExclusivePlaybackStop();
            }
        }
    }

    protected void pausePlayback(boolean dispatchOnExclusivePlaybackStop) {
        if (mAudioPlayer == null) {
            return;
        }

        if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING) {
            // In PREPARING the player is not yet playing, so pause is skipped. The PAUSED state
            // keeps onPrepared from starting it, and since mPreparing stays true, a later
            // startPlayback leaves the start to onPrepared.
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
            mCurrentState = SoundZoneState.PAUSED;
            toggleIconResource();
            logger.debug("pausePlayback " + ((SoundVO) getData()).uid);

            if (dispatchOnExclusivePlaybackStop) {
                dispatchOnExclusivePlaybackStop();
            }
        }

    }

    protected void toggleIconResource() {
        if (mIconView != null) {
            // Called after each state change. The getters below pick the pause icon for PLAYING
            // and PREPARING and the play icon for every other state.
            mIconView.setImageResource(getIconResource());
        }
    }

    @Override
    protected int getDoubleIconResources() {
        switch (mCurrentState) {
        case PLAYING:
        case PREPARING:
            return ResourcesUtil.getResId(getContext(), "audio_pause_icon_double", ResourcesUtil.Type.DRAWABLE);
        default:
            return ResourcesUtil.getResId(getContext(), "audio_play_icon_double", ResourcesUtil.Type.DRAWABLE);
        }
    }

    @Override
    protected int getNormalIconResources() {
        switch (mCurrentState) {
        case PLAYING:
        case PREPARING:
            return ResourcesUtil.getResId(getContext(), "audio_pause_icon", ResourcesUtil.Type.DRAWABLE);
        default:
            return ResourcesUtil.getResId(getContext(), "audio_play_icon", ResourcesUtil.Type.DRAWABLE);
        }
    }

    @Override
    protected void layoutIcon(int width, int height) {
        super.layoutIcon(width, height);
        if (mIconView != null) {
            // The icon is centred. For example, a 200×100 zone with a 40×40 icon places it at
            // (80,30).
            mIconView.setX((width - mIconSize.x) / 2);
            mIconView.setY((height - mIconSize.y) / 2);
        }
    }

    private MediaPlayer.OnCompletionListener audioPlayer_onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer player) {
            // A non-looping completion moves to STOPPED and announces an exclusive stop so other
            // zones may resume. The next start then prepares the player again.
            if (!player.isLooping()) {
                stopPlayback(true);
            }
        }
    };

    private MediaPlayer.OnErrorListener audioPlayer_onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            if (getData() != null) {
                logger.error("onError " + ((SoundVO) getData()).uid);
            }
            if (mAudioPlayer != null) {
                // Reset and prepare again; a playing sound is set back to PREPARING so that
                // onPrepared starts it again.
                boolean looping = mAudioPlayer.isLooping();
                // reset clears the source and the looping flag, which is why looping is read first
                // and both are set again.
                mAudioPlayer.reset();
                // A PAUSED or STOPPED sound keeps its state, so onPrepared leaves a paused sound
                // idle and stops a stopped one.
                if (mCurrentState == SoundZoneState.PLAYING) {
                    mCurrentState = SoundZoneState.PREPARING;
                }
                try {
                    mAudioPlayer.setDataSource(((SoundVO) getData()).src);
                    mAudioPlayer.setLooping(looping);
                    mAudioPlayer.prepareAsync();
                    mPreparing = true;
                } catch (Exception e) {
                    logger.error("Prepare error", e);
                }
            }
            // true marks the error handled, so the completion listener is not called.
            return true;
        }
    };

    private MediaPlayer.OnPreparedListener audioPlayer_onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer player) {
            mPreparing = false;
            // The player starts only if a start is still wanted. A PAUSED state leaves the
            // prepared player untouched, so a later startPlayback calls start directly. A STOPPED
            // state calls stop, so the next start prepares again.
            if (mCurrentState == SoundZoneState.PREPARING) {
                mAudioPlayer.start();
                mCurrentState = SoundZoneState.PLAYING;
                if (getSoundData() != null) {
                    EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
                }
            } else if (mCurrentState == SoundZoneState.STOPPED) {
                mAudioPlayer.stop();
            }
        }
    };

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new SoundZoneViewGestureListener();
    }

    class SoundZoneViewGestureListener extends InteractiveViewGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // With no player, for example after a failed configure, the tap is not consumed.
            if (mAudioPlayer == null) {
                return false;
            }

            // A tap during preparation counts as a pause, which cancels the pending start.
            if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING) {
                pausePlayback(true);
            } else {
                startPlayback(true);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // The detector returns this value for the down event, and onTouchEvent passes it on.
            // For a non-interactive sound it returns false, so the view receives no more events of
            // that gesture and no tap is recognised.
            return ((SoundVO) getData()).interactive;
        }

    }
}
