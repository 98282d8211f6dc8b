/*
 * Runs the library's content sync end to end against a local ContentServer stub. Before each test
 * the server is started, BaseCoverpageNetworkRequest.BASE_URL is pointed at it and the test is
 * registered on the default EventBus to collect SyncEvents. sync() starts
 * LibraryCpgManager.performSync and runs the main looper until one more event arrives, then
 * returns that event. Results are checked in the greenDAO tables, in the requests the server
 * logged and in posted notifications. The tests cover first and incremental syncs, failures, App
 * Store prices, push messages and push token registration.
 */
package com.brisanor.android.lcmn;

import static com.brisanor.android.lcmn.TestLibraryApplication.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.messaging.CpgInstanceIdService;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.messaging.LibraryCpgMessagingService;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.models.database.TagDao;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import servers.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Filled by onEvent in arrival order; sync() reads it by index to find the event its own call
     * produced.
     */
    private final List<SyncEvent> mSyncEvents = new ArrayList<>();
    /**
     * One writable session from the library's persistent store, used by every assertion and by the
     * publication and subscription lookups.
     */
    private final DaoSession mSession = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
    private ContentServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContentServer.start();
        // This static field is replaced so that every request goes to the stub; it must be set
        // before any sync or push runs.
        BaseCoverpageNetworkRequest.BASE_URL = mServer.getUrl();
        // Registration is what makes onEvent receive SyncEvents; greenrobot EventBus finds public
        // methods named onEvent by their parameter type.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    public void onEvent(SyncEvent event) {
        mSyncEvents.add(event);
    }

    /**
     * The size is recorded before the call so the returned event is the new one: on a second call
     * count is 1, the wait ends when a second event exists, and get(1) is returned.
     */
    private SyncEvent sync() throws Exception {
        int count = mSyncEvents.size();
        LibraryCpgManager.getInstance().performSync();
        runMainLooperUntil(() -> mSyncEvents.size() > count);
        return mSyncEvents.get(count);
    }

    @Test
    public void firstSyncFillsEveryTableFromTheContentServer() throws Exception {
        SyncEvent event = sync();

        assertTrue(event.success);
        assertEquals(10, event.changesCount);
        // With nothing synced yet, the first request sends date "0".
        assertEquals("0", mServer.getRequests("Sync").get(0).get("date"));
        assertEquals(1, mSession.getTitleDao().count());
        assertEquals(2, mSession.getTagDao().count());
        assertEquals(2, mSession.getSubscriptionDao().count());
        assertEquals(3, mSession.getPublicationDao().count());
        assertEquals(4, mSession.getPublicationTagDao().count());
        assertEquals(1, mSession.getApplicationConfigurationDao().count());
        assertEquals(1, mSession.getDeviceDao().count());
        Publication paid = publication(101);
        assertEquals("Harbour Weekly", paid.getTitle().getName());
        // Cover URLs are expected as the server URL plus the file path, so they change with the
        // stub's port.
        assertEquals(mServer.getUrl() + "files/covers/101.png", paid.getCoverImageURL());
        PublicationStore store = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);
        assertEquals(Arrays.asList(paid), store.getAllPublicationsFromContentServer(11L));
    }

    @Test
    public void laterSyncAsksForChangesSinceTheLatestAndUpdatesAndDeletesOnlyThose() throws Exception {
        sync();
        // Loads the stub catalogue from the working directory and edits three records. Each edit
        // gets a modificationDate later than the stored data, and the copy is served in place of
        // the original.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File("stubs/content/catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray publications = catalogue.getJSONArray("publications");
        publications.getJSONObject(0).put("isDeleted", true).put("modificationDate", 1700001000);
        publications.getJSONObject(1).put("name", "Issue 2, corrected").put("modificationDate", 1700001000);
        catalogue.getJSONArray("tags").getJSONObject(1).put("name", "Trips").put("modificationDate", 1700001000);
        File changed = mFolder.newFile("catalogue.json");
        Files.write(changed.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        mServer.setCatalogue(changed);

        SyncEvent event = sync();

        assertTrue(event.success);
        assertEquals(5, event.changesCount);
        // The second request must send "1700000300", taken from the data stored by the first sync,
        // not "0".
        assertEquals("1700000300", mServer.getRequests("Sync").get(1).get("date"));
        // Deletion is logical: the row count stays at 3 and publication 100 is only flagged.
        assertEquals(3, mSession.getPublicationDao().count());
        assertTrue(publication(100).getDeletedLogical());
        assertEquals("Issue 2, corrected", publication(101).getName());
        // Publication 102 was not edited and keeps its name from the first sync.
        assertEquals("Issue 3 (test)", publication(102).getName());
        assertEquals("Trips", mSession.getTagDao().queryBuilder().where(TagDao.Properties.RecordId.eq(11)).unique().getName());
        assertEquals(Arrays.asList(publication(101)),
                LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getAllPublicationsFromContentServer());
    }

    @Test
    public void failedSyncsEndWithAFailedEventAndALaterSyncRuns() throws Exception {
        // setAction returns the handler it replaces, and that handler is kept so the real
        // catalogue can be restored below. An HTTP 500 and a 200 whose body says "KO" must both
        // end in a failed event.
        ContentServer.Action catalogue = mServer.setAction("Sync", params -> new ContentServer.Response(500, "text/plain", "down"));
        assertFalse(sync().success);
        mServer.setAction("Sync", params -> new ContentServer.Response(200, "application/json", "{\"response\":\"KO\"}"));
        assertFalse(sync().success);
        // Neither failure may leave rows behind.
        assertEquals(0, mSession.getPublicationDao().count());

        // After two failures a sync with the real catalogue must still run and succeed.
        mServer.setAction("Sync", catalogue);
        assertTrue(sync().success);
        assertEquals(3, mSession.getPublicationDao().count());
    }

    @Test
    public void pricesOfSyncedProductsComeFromTheAppStore() throws Exception {
        // Prices are set on the App Store stub before the sync, and only for some of the products.
        AppStore.getInstance().setPrice("issue.101", "2,99 €");
        AppStore.getInstance().setPrice("subscription.1month", "4,99 €");

        sync();
        // Prices can arrive after the SyncEvent, so the test waits again until the price is
        // stored.
        runMainLooperUntil(() -> publication(101).getPrice() != null);

        assertEquals("2,99 €", publication(101).getPrice().getValue());
        // Products with no App Store price keep a null price.
        assertNull(publication(102).getPrice());
        assertEquals("4,99 €", subscription("subscription.1month").getPrice().getValue());
        assertNull(subscription("subscription.1year").getPrice());
    }

    @Test
    public void contentAvailablePushSyncsAndAnnouncesTheNewIssues() throws Exception {
        LibraryCpgMessagingService service = Robolectric.setupService(LibraryCpgMessagingService.class);

        // No performSync call here: the push alone must start the sync. The list is empty at this
        // point, so any event ends the wait.
        service.onMessageReceived(new RemoteMessage("content-available", null, null, null));
        runMainLooperUntil(() -> !mSyncEvents.isEmpty());

        assertTrue(mSyncEvents.get(0).success);
        assertEquals(3, mSession.getPublicationDao().count());
        List<String> announced = new ArrayList<>();
        // Each notification's content intent carries the product identifier of one new issue;
        // sorting makes the check independent of posting order.
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            announced.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("product-identifier"));
        }
        Collections.sort(announced);
        assertEquals(Arrays.asList("issue.100", "issue.101", "issue.102"), announced);
    }

    @Test
    public void textPushInTheBackgroundIsANotificationOpeningTheLibrary() throws Exception {
        LibraryCpgMessagingService service = Robolectric.setupService(LibraryCpgMessagingService.class);

        // A data message with a "message" key and no content-available value must become one
        // notification.
        service.onMessageReceived(new RemoteMessage(null, Collections.singletonMap("message", "Issue 4 is out"), null, null));
        runMainLooperUntil(() -> shadowOf(notificationManager()).size() == 1);

        Notification notification = shadowOf(notificationManager()).getNotification(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping that notification must open LibraryActivity with the message text as an extra.
        assertEquals(LibraryActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Issue 4 is out", opens.getStringExtra("message"));
    }

    @Test
    public void refreshedPushTokenIsRegisteredWithTheContentServer() {
        FirebaseInstanceId.getInstance().setToken("token-1");

        // There is no looper wait, so the registration request must already be logged by the
        // server when onTokenRefresh returns.
        Robolectric.setupService(CpgInstanceIdService.class).onTokenRefresh();

        assertEquals("token-1", mServer.getRequests("Register_For_Gcm_Notifications").get(0).get("registration_id"));
    }

    /**
     * Looks up one row by server record id; greenDAO's unique() gives null when no row matches.
     */
    private Publication publication(long recordId) {
        return mSession.getPublicationDao().queryBuilder().where(PublicationDao.Properties.RecordId.eq(recordId)).unique();
    }

    private Subscription subscription(String productIdentifier) {
        return mSession.getSubscriptionDao().queryBuilder().where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).unique();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
