package com.brisanor.android.cmn.events;

/**
 * Event fired when info screen is closed
 */
public class InfoScreenCloseEvent {
}
