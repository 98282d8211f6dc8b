/*
 * Base push-message receiver that sorts each incoming message into one of two abstract hooks for
 * subclasses. The checks run in a fixed order: a "content-available" collapse key first, then a
 * data payload with a "message" entry, then a notification payload. Anything else is only logged.
 */
package com.brisanor.android.cmn.messaging;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class CpgMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);

        if (message.getCollapseKey() != null && message.getCollapseKey().equals("content-available"))
        {
            handleContentAvailableMessage();
        }
        else if (message.getData().containsKey("message"))
        {
            handleReceivedTextMessage(
                    message.getData().get("message"),
                    getApplicationName(this.getBaseContext()));
        }
        else if (message.getNotification() != null)
        {
            final RemoteMessage.Notification notification = message.getNotification();
            handleReceivedTextMessage(
                    notification.getBody(),
                    notification.getTitle());
        }
        else
        {
            System.out.println("Unknown message type: " + message.getMessageType());
        }
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    protected String getApplicationName(final Context context)
    {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the raw nonLocalizedLabel
        // is used; otherwise the resource is resolved in the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    protected abstract void handleReceivedTextMessage(final String message, final String title);

    protected abstract void handleContentAvailableMessage();

}
