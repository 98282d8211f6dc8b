package com.brisanor.android.cmn.events;

/**
 * Event fired when feedback screen is closed
 */
public class FeedbackScreenCloseEvent {
}
