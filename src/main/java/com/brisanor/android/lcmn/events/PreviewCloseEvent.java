/*
 * Empty marker class whose type alone stands for closing the preview.
 */
package com.brisanor.android.lcmn.events;

public class PreviewCloseEvent {
}
