/*
 * Reports whether billing store initialisation succeeded, through its public success flag.
 */
package com.brisanor.android.lcmn.events;

public class BillingStoreFinishedInitialisatoinEvent {

    public boolean success;

    public BillingStoreFinishedInitialisatoinEvent(boolean success) {
        this.success = success;
    }

}
