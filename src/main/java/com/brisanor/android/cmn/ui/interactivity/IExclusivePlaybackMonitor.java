/*
 * Contract for registering playback listeners and broadcasting exclusive playback start and stop
 * events raised by a zone.
 */
package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

public interface IExclusivePlaybackMonitor {
  public void registerNotify(IExclusivePlaybackNotify notify);
  public void unregisterNotify(IExclusivePlaybackNotify notify);
  public void notifyExclusivePlaybackStart(ZoneView source);
  public void notifyExclusivePlaybackStop(ZoneView source);
}
