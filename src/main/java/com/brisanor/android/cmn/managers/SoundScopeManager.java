/*
 * Keeps sound zones alive across page changes while their scope rules still match the current
 * page. A singleton manager holds a list of SoundScope entries, each pairing a SoundVO with its
 * AudioPlayer and a SoundZoneState. registerSoundScope adds at most one entry per sound uid, and
 * getSoundScope hands an entry back by taking it out of the list. updatePageData releases entries
 * whose page range or category no longer fits. Lifecycle and exclusive-playback calls fan out to
 * every entry, which pauses background sounds and stops the rest, while the player listeners move
 * PREPARING to PLAYING once preparation ends.
 */
package com.brisanor.android.cmn.managers;

import android.media.MediaPlayer;

import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.zones.SoundZoneView.SoundZoneState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundScopeManager {

  // -----------------------------------
  // Class: SoundScope
  // -----------------------------------
  public static class SoundScope {

    private static final Logger logger = LoggerFactory.getLogger(SoundScope.class);

    public SoundVO soundVO;
    public AudioPlayer player;
    public SoundZoneState state;
    /**
     * Set when a pause interrupts a pending prepareAsync and cleared in onPrepared, so
     * startPlayback knows not to call start on a player that isn't prepared yet.
     */
    private boolean pausedWhilePreparing;

    // -----------------------------------
    // Public
    // -----------------------------------

    public SoundScope(SoundVO soundVO, AudioPlayer player, SoundZoneState state) {
      // The scope's own listeners go on the player so its callbacks update this scope's state.
      // clear removes them again before the player is released.
      this.soundVO = soundVO;
      this.player = player;
      this.player.setOnCompletionListener(audioPlayer_onCompletionListener);
      this.player.setOnErrorListener(audioPlayer_onErrorListener);
      this.player.setOnPreparedListener(audioPlayer_onPreparedListener);
      this.state = state;
    }

    /**
     * Background sounds are paused so onResume can restart them. Any other sound is stopped and
     * stays silent until something calls startPlayback.
     */
    public void onPause() {
      if (this.player != null) {
        if (this.isBackgroud()) {
          pausePlayback();
        } else {
          stopPlayback();
        }
      }
    }

    /**
     * Only a background sound left PAUSED is restarted, so a stopped foreground sound stays
     * stopped after resume.
     */
    public void onResume() {
      if (this.player != null && this.soundVO != null) {
        if (this.state == SoundZoneState.PAUSED) {
          if (this.isBackgroud()) {
            startPlayback();
          }
        }
      }
    }

    /**
     * The sound that began exclusive playback is recognised by uid and left alone. Other sounds
     * that are playing or preparing are paused if they are background sounds and stopped
     * otherwise.
     */
    public void onExclusivePlaybackStart(SoundVO exclusiveSoundVO) {

      if (exclusiveSoundVO.uid != this.soundVO.uid) {
        logger.debug("onExclusivePlaybackStart " + this.soundVO.uid);

        if (this.player != null && this.soundVO != null) {
          if (this.state == SoundZoneState.PLAYING || this.state == SoundZoneState.PREPARING) {

            if (this.isBackgroud()) {
              pausePlayback();
            } else {
              stopPlayback();
            }
          }
        }
      }
    }

    /**
     * Mirrors onExclusivePlaybackStart: once the exclusive sound ends, only paused background
     * sounds start again.
     */
    public void onExclusivePlaybackStop(SoundVO exclusiveSoundVO) {

      if (exclusiveSoundVO.uid != this.soundVO.uid) {
        logger.debug("onExclusivePlaybackStop " + this.soundVO.uid);

        if (this.player != null && this.soundVO != null) {
          if (this.state == SoundZoneState.PAUSED) {
            if (this.isBackgroud()) {
              startPlayback();
            }
          }
        }
      }
    }

    /**
     * Listeners are detached before release so no callback reaches this scope after the player is
     * gone. With soundVO nulled, isBackgroud returns false from then on.
     */
    public void clear() {
      this.soundVO = null;

      if (this.player != null) {
        this.player.setOnCompletionListener(null);
        this.player.setOnErrorListener(null);
        this.player.setOnPreparedListener(null);
        this.player.release();
        this.player = null;
      }
    }

    /**
     * Bounds are inclusive. With from 3 and to 5, page 5 is in range and page 6 is out.
     */
    public boolean isOutOfRange(PageVO pageVO) {

      return pageVO.id < this.soundVO.scopeVO.from || pageVO.id > this.soundVO.scopeVO.to;
    }

    /**
     * Titles are compared ignoring case, so "Intro" matches "intro".
     */
    public boolean isOutOfCategory(PageVO pageVO) {

      return !pageVO.categoryVO.title.equalsIgnoreCase(this.soundVO.scopeVO.categoryTitle);
    }

    /**
     * Lets indexOf find a scope either by a SoundVO with the same uid or by the identical
     * AudioPlayer instance. Any other object falls back to reference equality.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      }

      if (o instanceof SoundVO) {
        return ((SoundVO) o).uid == this.soundVO.uid;
      }

      if (o instanceof AudioPlayer) {
        return (AudioPlayer) o == this.player;
      }

      return super.equals(o);
    }

    /**
     * Does nothing while already PLAYING or PREPARING. From IDLE or STOPPED the player must be
     * prepared again, and onPrepared starts it; only a PAUSED player that finished preparing can
     * start directly, otherwise onPrepared starts it.
     */
    public void startPlayback() {
      if (this.player != null) {
        if (this.state != SoundZoneState.PLAYING && this.state != SoundZoneState.PREPARING) {
          logger.debug("startPlayback " + this.soundVO.uid);

          // start
          if (this.state == SoundZoneState.IDLE || this.state == SoundZoneState.STOPPED) {
            this.player.prepareAsync();
            this.state = SoundZoneState.PREPARING;
          } else if (this.pausedWhilePreparing) {
            this.state = SoundZoneState.PREPARING;
          } else {
            this.player.start();
            this.state = SoundZoneState.PLAYING;
          }

          // The event carries the new state, which is PREPARING or PLAYING depending on the branch
          // taken.
          if (this.soundVO != null) {
            EventBus.getDefault().post(new SoundEvent(this.soundVO, this.state));
          }
        }
      }
    }

    // -----------------------------------
    // Protected
    // -----------------------------------

    protected void stopPlayback() {
      if (this.player == null) {
        return;
      }
      // A PREPARING player is not touched here. Marking it STOPPED makes onPrepared call stop
      // instead of start. The seekTo(0) rewinds before stop, and a stopped player is prepared
      // again by startPlayback. IDLE and STOPPED scopes are left unchanged.
      if (this.state == SoundZoneState.PLAYING || this.state == SoundZoneState.PAUSED
              || this.state == SoundZoneState.PREPARING) {
        // stop playback
        if (this.state == SoundZoneState.PLAYING || this.state == SoundZoneState.PAUSED) {
          this.player.seekTo(0);
          this.player.stop();
        }
        this.state = SoundZoneState.STOPPED;
      }
    }

    protected void pausePlayback() {
      if (this.player == null) {
        return;
      }

      if (this.state == SoundZoneState.PLAYING || this.state == SoundZoneState.PREPARING) {
        if (this.state == SoundZoneState.PREPARING) {
          this.pausedWhilePreparing = true;
        }
        // A player that is still preparing isn't playing, so it only gets the PAUSED state and the
        // pending flag, not a pause call.
        if (this.player.isPlaying()) {
          this.player.pause();
        }
        this.state = SoundZoneState.PAUSED;
        logger.debug("pausePlayback " + this.soundVO.uid);
      }
    }

    // -----------------------------------
    // Private
    // -----------------------------------

    private MediaPlayer.OnCompletionListener audioPlayer_onCompletionListener = new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // A finished non-looping sound becomes STOPPED, so the next startPlayback prepares it
        // again.
        if (!mp.isLooping()) {
          stopPlayback();
        }
      }
    };

    private MediaPlayer.OnErrorListener audioPlayer_onErrorListener = new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Recovers by resetting the player and preparing the same source again. Returning true
        // marks the error handled, so the completion listener is not called; a playing sound is
        // set back to PREPARING so that onPrepared starts it again.
        if(soundVO != null) logger.error("onError " + soundVO.uid);

        if (player != null) {
          // The looping flag is read before reset, because reset clears the player's settings.
          boolean looping = player.isLooping();
          // Reset player before continuing
          player.reset();
          // PAUSED or STOPPED states are kept, so onPrepared will not start those sounds after
          // recovery.
          if (state == SoundZoneState.PLAYING) {
            state = SoundZoneState.PREPARING;
          }

          try {
            // Continue with preparing media player
            player.setDataSource(soundVO.src);
            player.setLooping(looping);
            player.prepareAsync();
          } catch (Exception e) {
            logger.error("Prepare error", e);
          }
        }
        return true;
      }

    };

    /**
     * PREPARING means a start was requested and is honoured now. STOPPED means a stop arrived
     * during preparation. PAUSED leaves the prepared player idle, and since the flag is cleared, a
     * later startPlayback calls start directly.
     */
    private MediaPlayer.OnPreparedListener audioPlayer_onPreparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        pausedWhilePreparing = false;
        if (state == SoundZoneState.PREPARING) {
          player.start();
          state = SoundZoneState.PLAYING;
        } else if (state == SoundZoneState.STOPPED) {
          player.stop();
        }
      }
    };

    /**
     * A sound counts as background only when both autoplay and loop are set.
     */
    private boolean isBackgroud() {
      if (this.soundVO == null) {
        return false;
      }

      return this.soundVO.autoplay && this.soundVO.loop;
    }
  }

  // -----------------------------------
  // Singleton
  // -----------------------------------
  private static SoundScopeManager instance;

  /**
   * Created lazily on the first call.
   */
  public static SoundScopeManager getInstance() {

    if (SoundScopeManager.instance == null) {
      SoundScopeManager.instance = new SoundScopeManager();
    }

    return SoundScopeManager.instance;
  }

  // -----------------------------------
  // Members
  // -----------------------------------
  private List<SoundScope> mScopes;
  /**
   * Compared by reference in updatePageData, so passing the same PageVO again does nothing.
   */
  private PageVO mCurrentPageData;

  public void onPause() {
    for (SoundScope scope : mScopes) {
      scope.onPause();
    }
  }

  public void onResume() {
    for (SoundScope scope : mScopes) {
      scope.onResume();
    }
  }

  /**
   * Forwarded to every scope, and each scope skips the sound whose uid matches.
   */
  public void onExclusivePlaybackStart(SoundVO soundVO) {
    for (SoundScope scope : mScopes) {
      scope.onExclusivePlaybackStart(soundVO);
    }
  }

  public void onExclusivePlaybackStop(SoundVO soundVO) {
    for (SoundScope scope : mScopes) {
      scope.onExclusivePlaybackStop(soundVO);
    }
  }

  // -----------------------------------
  // Public
  // -----------------------------------

  public SoundScopeManager() {
    mScopes = new ArrayList<>();
  }

  /**
   * The object may be a SoundVO or an AudioPlayer, per SoundScope.equals. A match is removed from
   * the list without releasing its player, so the caller now holds it. Returns null when nothing
   * matches.
   */
  public SoundScope getSoundScope(Object object) {
    int index = indexOf(object);
    if (index != -1) {
      return mScopes.remove(index);
    }

    return null;
  }

  public void updatePageData(PageVO pageData) {
    if (mCurrentPageData == pageData) {
      return;
    }

    mCurrentPageData = pageData;

    // Matches are collected first and removed afterwards, so the list isn't changed while it is
    // being scanned. Removal also releases the player.
    ArrayList<SoundScope> scopesToRemove = new ArrayList<>();
    for (int i = 0; i < mScopes.size(); i++) {
      if (isNecessaryToRemove(mScopes.get(i))) {
        scopesToRemove.add(mScopes.get(i));
      }
    }

    for (SoundScope scope : scopesToRemove) {
      int index = mScopes.indexOf(scope);
      if (index != -1) {
        removeSoundScope(index);
      }
    }
  }

  /**
   * Sounds without scope information are ignored, as is a second sound with a uid already listed.
   * In those cases the given player is not kept by the manager.
   */
  public void registerSoundScope(AudioPlayer player, SoundVO exclusiveSound, SoundZoneState state) {

    if (exclusiveSound != null && exclusiveSound.scopeVO != null && indexOf(exclusiveSound) == -1) {

      SoundScopeManager.SoundScope scope = new SoundScope(exclusiveSound, player, state);
      mScopes.add(scope);
    }
  }

  /**
   * Each scope is removed from the head and released.
   */
  public void clear() {
    while (mScopes.size() > 0) {
      removeSoundScope(0);
    }
  }

  // -----------------------------------
  // Private
  // -----------------------------------
  private boolean isNecessaryToRemove(SoundScope scope) {
    // PAGE_RANGE and CATEGORY scopes are dropped when the current page leaves them, and other
    // types stay. mCurrentPageData must already be set.
    ScopeVO.Type type = scope.soundVO.scopeVO.type;
    switch (type) {
      case PAGE_RANGE:
        return scope.isOutOfRange(mCurrentPageData);

      case CATEGORY:
        return scope.isOutOfCategory(mCurrentPageData);

      default:
        return false;
    }
  }

  /**
   * Returns the position of the first scope whose equals accepts the object, or -1.
   */
  private int indexOf(Object object) {
    for (int i = 0; i < mScopes.size(); i++) {
      SoundScope scope = mScopes.get(i);

      if (scope.equals(object)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removing a scope also releases its player through SoundScope.clear.
   */
  private void removeSoundScope(int index) {
    SoundScope scope = mScopes.remove(index);

    if (scope != null) {
      scope.clear();
    }
  }
}
