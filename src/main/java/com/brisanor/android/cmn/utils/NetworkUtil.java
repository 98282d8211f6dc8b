package com.brisanor.android.cmn.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.managers.ApplicationManager;

/**
 * Helpers for network checks and the alert shown when there is no connection.
 */
public class NetworkUtil {

    /**
     * True when a network is connected. Without one, an alert is shown when asked for and the
     * context is an activity; a null context (e.g. from a service) uses the application's.
     */
    public static boolean checkInternetConnection(Context context, boolean showAlert) {
        // The application context serves only for the check. An alert still needs an activity.
        Context checkContext = context != null ? context : ApplicationManager.getInstance().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) checkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        boolean connected = networkInfo != null && networkInfo.isConnected();

        // Only an Activity can host the dialog, so other contexts get no alert.
        if (!connected && showAlert && context instanceof Activity) {
            showUnknownConnectionAlert((Activity) context);
        }
        return connected;
    }

    /**
     * Tells the user that the server could not be reached; without an activity there is no one to
     * tell.
     */
    public static void showUnknownConnectionAlert(Activity activity) {
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Global_Alert_Error_Title)
                .setMessage(R.string.NetworkManager_HostUnreachableAlert_Body)
                .setNeutralButton(R.string.Global_Alert_OKButton_Title, null)
                .show();
    }
}
