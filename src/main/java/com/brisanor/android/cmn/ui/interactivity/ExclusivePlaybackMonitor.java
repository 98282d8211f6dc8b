/*
 * Keeps a list of playback listeners and passes each exclusive playback start or stop event from
 * one zone to every registered listener, in the order they registered. The notify methods loop
 * over the list on the calling thread.
 */
package com.brisanor.android.cmn.ui.interactivity;

import com.brisanor.android.cmn.ui.zones.ZoneView;

import java.util.ArrayList;

public class ExclusivePlaybackMonitor implements IExclusivePlaybackMonitor {

  private ArrayList<IExclusivePlaybackNotify> mNotifies = new ArrayList<IExclusivePlaybackNotify>();

  @Override
  public void registerNotify(IExclusivePlaybackNotify notify) {
    // The contains check keeps a listener from being added twice, so it hears each event only
    // once.
    if (!mNotifies.contains(notify)) {
      mNotifies.add(notify);
    }
  }

  @Override
  public void unregisterNotify(IExclusivePlaybackNotify notify) {
    mNotifies.remove(notify);
  }

  @Override
  public void notifyExclusivePlaybackStart(ZoneView source) {
    for (IExclusivePlaybackNotify notify : mNotifies) {
      notify.onExclusivePlaybackStart(source);
    }
  }

  @Override
  public void notifyExclusivePlaybackStop(ZoneView source) {
    for (IExclusivePlaybackNotify notify : mNotifies) {
      notify.onExclusivePlaybackStop(source);
    }
  }
}
