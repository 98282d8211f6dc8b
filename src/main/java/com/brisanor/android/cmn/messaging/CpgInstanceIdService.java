/*
 * Reacts to a refresh of the Firebase instance ID token by fetching the current token and handing
 * it to a registration request for the app server.
 */
package com.brisanor.android.cmn.messaging;

import com.brisanor.android.cmn.network.RegisterForGCMNotificationsNetworkRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CpgInstanceIdService extends FirebaseInstanceIdService
{

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        final String msgToken = FirebaseInstanceId.getInstance().getToken();

        // Send the token to the App Server for registration with GCM.
        sendRegistrationTokenToBackend(msgToken);
    }

    private void sendRegistrationTokenToBackend(final String msgToken)
    {
        // The request is built around the token, and run() is called directly on the callback's
        // thread.
        final RegisterForGCMNotificationsNetworkRequest networkRequest = new RegisterForGCMNotificationsNetworkRequest(msgToken);
        try
        {
            networkRequest.run();
        }
        catch (final Exception e)
        {
            // A failed registration is only printed; nothing here stores the token or retries.
            System.out.println("Failed to register device for GCM. " + e.toString());
        }
    }

}
