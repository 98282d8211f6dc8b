/*
 * Empty marker class whose type alone stands for updated prices, with no data.
 */
package com.brisanor.android.lcmn.events;

public class PricesUpdatedEvent {
}
