/*
 * Handles two kinds of push messages passed up from the base messaging service, posting each one
 * to a Handler on the main looper so the work runs on the UI thread, not on the thread that
 * delivered the message. A content-available message starts a sync through the shared SyncManager.
 * A text message goes to the ApplicationManager, with LibraryActivity as the activity class it
 * receives.
 */
package com.brisanor.android.lcmn.messaging;

import android.os.Handler;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.messaging.CpgMessagingService;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.managers.SyncManager;

public class LibraryCpgMessagingService extends CpgMessagingService {

    @Override
    protected void handleContentAvailableMessage() {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The manager lookup and getBaseContext() both run when the posted runnable
                // executes on the main thread, not when the message arrives.
                SyncManager syncManager = LibraryCpgManager.getInstance().getEntity(SyncManager.class);
                syncManager.performSync(getBaseContext());
            }
        });
    }

    @Override
    protected void handleReceivedTextMessage(final String message, final String title) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationManager applicationManager = ApplicationManager.getInstance();
                // Title and message are final so the anonymous runnable can capture them for this
                // later call.
                applicationManager.handleReceivedTextMessage(message, title, getBaseContext(), LibraryActivity.class);
            }
        });
    }

}
