/*
 * Empty marker class whose type alone signals that subscriptions were updated.
 */
package com.brisanor.android.lcmn.events;

public class BillingSubscriptionsUpdatedEvent {
}
