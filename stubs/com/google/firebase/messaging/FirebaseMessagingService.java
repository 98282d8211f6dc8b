// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService: the push
// service needs Google's servers. It is a plain Service; whoever delivers a message calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
