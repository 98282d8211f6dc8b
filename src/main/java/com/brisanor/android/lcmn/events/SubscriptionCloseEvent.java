/*
 * Empty marker class with an explicit no-argument constructor, standing for closing subscriptions.
 */
package com.brisanor.android.lcmn.events;

public class SubscriptionCloseEvent {
	public SubscriptionCloseEvent() {
	}
}
