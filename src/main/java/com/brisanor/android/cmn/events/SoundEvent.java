/*
 * Carries a sound's data object and a sound zone state in public fields, set once by the
 * constructor.
 */
package com.brisanor.android.cmn.events;

import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;

public class SoundEvent {
    public SoundVO data;
    public SoundZoneView.SoundZoneState state;

    public SoundEvent(SoundVO data, SoundZoneView.SoundZoneState state) {
        this.data = data;
        this.state = state;
    }
}
