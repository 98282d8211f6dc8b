// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push message with
// its collapse key, data fields and optional notification, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mCollapseKey;
    private final Map<String, String> mData;
    private final Notification mNotification;
    private final String mMessageType;

    public RemoteMessage(String collapseKey, Map<String, String> data, Notification notification, String messageType) {
        mCollapseKey = collapseKey;
        mData = data == null ? new HashMap<String, String>() : data;
        mNotification = notification;
        mMessageType = messageType;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
