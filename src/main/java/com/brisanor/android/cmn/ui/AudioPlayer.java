package com.brisanor.android.cmn.ui;

import android.media.MediaPlayer;

/**
 * The player behind sound zones and page-spanning sounds.
 */
public class AudioPlayer extends MediaPlayer {
}
