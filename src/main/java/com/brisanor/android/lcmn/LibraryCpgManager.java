package com.brisanor.android.lcmn;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brisanor.android.cmn.interfaces.ICpgManager;
import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.managers.ApplicationTypeMigrationManager;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import eu.obrarix.Piano;

import java.util.List;

/**
 * The library application's app-wide object: it serves the library's entities and starts them up
 * when the application is created.
 */
public class LibraryCpgManager extends AbstractCpgManager implements ICpgManager {

    private static LibraryCpgManager instance = null;

    /**
     * Not synchronized; intended for use from the main thread.
     */
    public static LibraryCpgManager getInstance() {
        if (instance == null) {
            instance = new LibraryCpgManager();
        }
        return instance;
    }

    /**
     * Called from the Application, so services, receivers and push messages find everything set up
     * even when no activity runs.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        ApplicationManager.getInstance().setApplicationContext(context);

        // The content server is a setting of each application build.
        BaseCoverpageNetworkRequest.BASE_URL = context.getString(R.string.content_server_base_url);
        BaseCoverpageNetworkRequest.APPLICATION_KEY = context.getString(R.string.content_server_application_key);
        BaseCoverpageNetworkRequest.PLATFORM = "android";
        BaseCoverpageNetworkRequest.PACKAGE_NAME = context.getPackageName();
        BaseCoverpageNetworkRequest.SYSTEM_NAME = "Android";
        BaseCoverpageNetworkRequest.SYSTEM_VERSION = Build.VERSION.RELEASE;
        BaseCoverpageNetworkRequest.DEVICE_MODEL = Build.MODEL;
        // These static fields are read by every content request, so they are set before any entity
        // below that could send one is created.
        BaseCoverpageNetworkRequest.DEVICE_IDENTIFIER = Device.getDeviceIdentifier();

        // Registered at startup, before any push message can post a notification.
        registerDefaultNotificationChannel();
        // Runs before the sync manager is created below, so a full resync flag set by the
        // migration is already in place.
        runApplicationTypeMigration();

        // Opening the database runs the schema migrations; their flags are only kept in memory, so
        // they are consumed here.
        getEntity(LibraryPersistentStore.class).getWritableSession();
        if (ApplicationManager.getInstance().getForceResetLatReadForDownloadedPublications()) {
            getEntity(PublicationStore.class).resetLastReadDateForDownloadedPublications();
            ApplicationManager.getInstance().setForceResetLastReadForDownloadedPublications(false);
        }

        // Entities are built lazily, but these listen on the event bus and must exist before a
        // sync or the billing store posts.
        getEntity(PublicationStore.class);
        getEntity(SyncManager.class);
        getEntity(BillingStore.class);

        // Issues left unread for longer than the automatic delete setting are removed.
        String automaticDelete = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.automatic_delete_key), "0");
        // The setting is kept as a string and "0" is used when it is unset. A stored value that is
        // not an integer throws NumberFormatException here, during application start.
        List<Publication> expired = getEntity(PublicationStore.class).getAllPublicationsToAutomaticDelete(AutomaticDeleteValue.fromInt(Integer.parseInt(automaticDelete)));
        // The store may return null instead of an empty list.
        if (expired != null) {
            for (Publication publication : expired) {
                getEntity(PublicationStore.class).deleteStoredFilesOfPublication(publication, null);
            }
        }

        // The paywall SDK of the "piano" sign-in needs the app context on the main thread before its
        // first call. Its server is the synced configuration's, so that a logout or the reading
        // times still to send after a restart reach it before a sign-in sets it again.
        ApplicationConfiguration configuration = getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        // Only a non-empty URL is applied; otherwise the SDK keeps whatever base path it already
        // has.
        if (configuration != null && configuration.getLoginServiceURL() != null && !configuration.getLoginServiceURL().isEmpty()) {
            Piano.setBasePath(configuration.getLoginServiceURL());
        }
        // Set on every start, even without a synced configuration.
        Piano.getInstance().setContext(context);
    }

    @Override
    public void performSync() {
        getEntity(SyncManager.class).performSync();
    }

    /**
     * Data left by another type of application is dropped and synced again in full.
     */
    @Override
    protected ApplicationTypeMigrationManager instantiateApplicationTypeManager(SharedPreferences prefs) {
        return new ApplicationTypeMigrationManager(prefs) {
            @Override
            protected void performMigration(ApplicationType previousAppType) {
                // NONE means nothing was stored before and LIBRARY means the same type, so only
                // data from another type of application is dropped.
                if (previousAppType != ApplicationType.LIBRARY && previousAppType != ApplicationType.NONE) {
                    getEntity(ConfigurationStore.class).clean();
                    getEntity(DeviceStore.class).clean();
                    getEntity(TitleStore.class).clean();
                    getEntity(PublicationStore.class).clean();
                    // The stores are empty now, so the next sync has to fetch everything rather
                    // than changes only.
                    ApplicationManager.getInstance().setForceFullResync(true);
                }
                // Saved in every case, including a first start, so the next start finds LIBRARY
                // and drops nothing.
                saveApplicationType(ApplicationType.LIBRARY);
            }
        };
    }

    /**
     * Publication notifications use the publication's row id as their id.
     */
    public void cancelNotificationRelevantToPublication(Publication publication) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The Long row id is cut to int and must match the id the notification was posted with. A
        // publication without an id throws here.
        notificationManager.cancel(publication.getId().intValue());
    }
}
