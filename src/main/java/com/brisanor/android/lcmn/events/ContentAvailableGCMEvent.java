/*
 * Carries an Android Context along with the notice that new content is available.
 */
package com.brisanor.android.lcmn.events;

import android.content.Context;

public class ContentAvailableGCMEvent {

    public Context context;

    public ContentAvailableGCMEvent(Context context) {
        this.context = context;
    }

}
