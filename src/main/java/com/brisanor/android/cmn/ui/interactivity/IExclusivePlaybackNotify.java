/*
 * Callback a listener implements to hear when a zone starts or stops exclusive playback.
 */
package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

public interface IExclusivePlaybackNotify {
  public void onExclusivePlaybackStart(ZoneView source);
  public void onExclusivePlaybackStop(ZoneView source);
}
