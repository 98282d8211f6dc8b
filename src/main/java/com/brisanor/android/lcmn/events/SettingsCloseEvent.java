/*
 * Empty marker class with an explicit no-argument constructor, standing for closing settings.
 */
package com.brisanor.android.lcmn.events;

public class SettingsCloseEvent {
	public SettingsCloseEvent() {
		
	}
}
