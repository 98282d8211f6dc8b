/*
 * Builds a POST request to the Feedback controller that carries the user's title, sender and
 * message, plus an optional log file and a snapshot of diagnostics. The diagnostics cover login
 * and subscription state, app configuration, app version and build, screen, locale, device and OS,
 * the latest library modification date and the network status. Every parameter is read once, in
 * the constructor, from the application context and from entities held by the library manager
 * singleton. The reply is handled by a string serializer.
 */
package com.brisanor.android.lcmn.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.serializer.BaseCoverpageStringResponseSerializer;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackNetworkRequest extends CoverpageNetworkRequest {

    public FeedbackNetworkRequest(String title, String sender, String message, File logFile){
        super(NetworkRequest.NetworkRequestMethod.POST, "Feedback");
        this.setResponseSerializer(new BaseCoverpageStringResponseSerializer());
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // The log is attached only when a file is passed and exists on disk; otherwise the request
        // is sent without a log_file parameter.
        if(logFile!=null && logFile.exists()){
        	setRequestParameter("log_file", logFile);
        }
        setRequestParameter("title", title);
        setRequestParameter("sender", sender);
        setRequestParameter("message", message);
        // Login state is sent as YES or NO, while the subscription flag on the next line is sent
        // as true or false through Boolean.toString.
        setRequestParameter("is_logged_in", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).isUserLoggedIn()?"YES":"NO");
        setRequestParameter("print_subscription", Boolean.toString(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).hasActiveSubscription()));

        ApplicationConfiguration applicationConfiguration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        // custom-email is sent only when the configuration's feedback email is non-null; otherwise
        // the parameter is left out.
        if(applicationConfiguration.getFeedbackCustomEmail() != null) {
            setRequestParameter("custom-email", applicationConfiguration.getFeedbackCustomEmail());
        }

        // Stays "unknown" if the package lookup throws, because the empty catch below discards the
        // exception.
        String appVersionName = "unknown";
        try {
            appVersionName = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionName;
        } catch (Exception e) {
        }

        // Width and height in pixels of the current display metrics, joined by an x; for example,
        // 1080 and 1920 give 1080x1920.
        String resolution = context.getResources().getDisplayMetrics().widthPixels + "x" +
                context.getResources().getDisplayMetrics().heightPixels;

        setRequestParameter("screen_resolution", resolution);
        // Sent as the int densityDpi value, for example 480, not as a formatted string.
        setRequestParameter("screen_dpi", context.getResources().getDisplayMetrics().densityDpi);

        setRequestParameter("bundle_identifier", context.getPackageName());

        setRequestParameter("application_version", appVersionName);
        setRequestParameter("build", context.getResources().getString(R.string.application_build_number));

        // Language and country joined by an underscore; for example, en and US give en_US, while
        // an empty country leaves en_.
        setRequestParameter("current_locale", context.getResources().getConfiguration().locale.getLanguage() + "_" +
                context.getResources().getConfiguration().locale.getCountry());
        setRequestParameter("current_language", context.getResources().getConfiguration().locale.getLanguage());

        // Device Info

        setRequestParameter("device_model", Build.MODEL);
        setRequestParameter("device_identifier", Device.getDeviceIdentifier());

        setRequestParameter("system_name", "Android");
        setRequestParameter("system_version", Build.VERSION.RELEASE);

        // Library info
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        // The pattern includes milliseconds and a numeric zone offset, so with UTC the formatted
        // date ends in +0000.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setRequestParameter("library_update_date", dateFormat.format(LibraryCpgManager.getInstance().getEntity(SyncManager.class).getLatestModificationDateForSyncingEntities()));

        // Network status
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sends the network type name, such as WIFI, when a network is connected or connecting; a
        // null active network or one that is down gives Not connected.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        setRequestParameter("network_status", (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) ? activeNetInfo.getTypeName() : "Not connected");
    }
}
