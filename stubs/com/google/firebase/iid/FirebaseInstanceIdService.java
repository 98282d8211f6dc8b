// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (no served version holds it):
// a plain Service whose onTokenRefresh is called when the instance token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
