/*
 * Empty marker class for restored purchases; the type itself is the whole message.
 */
package com.brisanor.android.lcmn.events;

public class BillingPurchasesRestoredEvent {
}
