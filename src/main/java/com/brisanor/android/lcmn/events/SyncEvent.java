/*
 * Reports a sync outcome: whether it succeeded and how many changes it counted.
 */
package com.brisanor.android.lcmn.events;

public class SyncEvent {

    public boolean success;
    public int changesCount;

    public SyncEvent(boolean success, int changesCount) {
        this.success = success;
        this.changesCount = changesCount;
    }

}
