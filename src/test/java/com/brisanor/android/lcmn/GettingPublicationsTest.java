/*
 * Robolectric tests run the publication library against a local content server. Each test syncs
 * the catalogue, looks up a publication by record id and checks the action state the configurator
 * gives it. It then starts a download and runs the main looper until the download state reaches a
 * target. The test registers itself on the default EventBus to count sync and price events, and it
 * also acts as a download observer that collects progress texts. Tests check what the client sent
 * by reading the request parameters the server recorded, and useCatalogue can change one catalogue
 * value before a sync.
 */
package com.brisanor.android.lcmn;

import static com.brisanor.android.lcmn.TestLibraryApplication.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.managers.NewIssueAvailableForDownloadService;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator.PublicationActionState;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import servers.ContentServer;

/**
 * Implementing the download observer lets downloadedFreeIssue register the test object itself and
 * record the progress texts.
 */
@RunWith(RobolectricTestRunner.class)
public class GettingPublicationsTest implements PublicationDownloader.PublicationDownloadObserver {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards. newFile fails if the name
     * already exists, so useCatalogue can run at most once per test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Holds progress texts in the order they arrive; the free-issue test expects "Preparing…"
     * somewhere in the list and "Done" at the end.
     */
    private final List<String> mProgressTexts = new ArrayList<>();
    /**
     * Counts SyncEvents; sync() waits until this rises above the value it read before starting.
     */
    private int mSyncs;
    /**
     * Counts PricesUpdatedEvents; the price test expects exactly one more after each sync.
     */
    private int mPriceUpdates;
    /**
     * Stores the last value passed to setDownloadStateEnabled so isDownloadingStateEnabled can
     * return it.
     */
    private boolean mDownloadStateEnabled;
    private ContentServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContentServer.start();
        // Requests that read this static base URL go to the local server, whose recorded requests
        // the assertions inspect.
        BaseCoverpageNetworkRequest.BASE_URL = mServer.getUrl();
        // Runs tasks already queued on the main looper before the test subscribes, so events they
        // post are not counted.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * EventBus finds this subscriber method by its onEvent name and its event parameter type.
     */
    public void onEvent(SyncEvent event) {
        mSyncs++;
    }

    public void onEvent(PricesUpdatedEvent event) {
        mPriceUpdates++;
    }

    @Test
    public void freeIssueDownloadsToFinishedWithItsFilesOnDisk() throws Exception {
        // The download is started with an activity marked resumed, and the test then expects a
        // "Download finished" toast.
        ApplicationManager.getInstance().activityResumed();
        Publication free = downloadedFreeIssue();

        // The first Get_Purchased_Publication request recorded by the server must carry the FREE
        // purchase type that downloadedFreeIssue set.
        assertEquals("free", mServer.getRequests("Get_Purchased_Publication").get(0).get("purchase_type"));
        assertTrue(new File(free.getStorageRootPath(), "publication.xml").isFile());
        assertEquals(PublicationActionState.FINISHED, PublicationActionConfigurator.configure(free));
        assertTrue(mProgressTexts.contains("Preparing…"));
        assertEquals("Done", mProgressTexts.get(mProgressTexts.size() - 1));
        assertEquals("Issue 1 - Download finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newIssueDownloadsInTheBackgroundAndItsNotificationCancelsItThenARetryCompletes() throws Exception {
        // Turns on automatic downloads, including over cellular data; the sync that follows starts
        // one NewIssueAvailableForDownloadService intent per issue.
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putBoolean("automatic_download_key", true)
                .putBoolean("automatic_download_via_cellular_data_key", true).commit();
        // Marks the catalogue's second publication free, so the sync queues exactly two services,
        // issue.100 and issue.101, and the third getNextStartedService returns null.
        useCatalogue("publications", 1, "isFree", true);
        sync(mApplication);
        Intent started = shadowOf(mApplication).getNextStartedService();
        assertEquals("issue.100", started.getStringExtra("product-identifier"));
        Intent other = shadowOf(mApplication).getNextStartedService();
        assertEquals("issue.101", other.getStringExtra("product-identifier"));
        assertNull(shadowOf(mApplication).getNextStartedService());

        // Runs issue.101's service to completion first, so its finished notification exists when
        // it is checked below.
        Robolectric.buildService(NewIssueAvailableForDownloadService.class, other).create().startCommand(0, 1);
        Publication otherIssue = publication(101);
        runMainLooperUntil(() -> otherIssue.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
        CountDownLatch release = new CountDownLatch(1);
        // The server holds back the next file until the latch is released, which keeps issue.100
        // in DOWNLOADING while its notification is used.
        mServer.holdNextFile(release);
        NewIssueAvailableForDownloadService service = Robolectric.buildService(NewIssueAvailableForDownloadService.class, started).create().startCommand(0, 1).get();
        Publication issue = publication(100);
        runMainLooperUntil(() -> issue.getDownloadStateEnum() == PublicationDownloadState.DOWNLOADING);
        // The service runs as long as the download, and each notification opens its own issue.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("issue.101", shadowOf(shadowOf(notificationManager()).getNotification(otherIssue.getId().intValue()).contentIntent)
                .getSavedIntent().getStringExtra("product-identifier"));
        int notificationId = issue.getId().intValue();
        // Sends the first action of issue.100's notification, the one the test expects to cancel
        // the download; one second of looper time lets it take effect.
        shadowOf(notificationManager()).getNotification(notificationId).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releasing the held file and sleeping lets the server thread finish its response, and the
        // idle then runs the callbacks it posted, so the cancel is checked after the late data
        // arrives.
        release.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PublicationDownloadState.NONE, issue.getDownloadStateEnum());
        assertNull(shadowOf(notificationManager()).getNotification(notificationId));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(new File(issue.getStorageRootPath(), "publication.xml").exists());

        // The retry goes through the same downloader, and the server no longer holds files, so it
        // reaches FINISHED with the file on disk.
        issue.getDownloader().initiateDownload();
        runMainLooperUntil(() -> issue.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
        assertTrue(new File(issue.getStorageRootPath(), "publication.xml").isFile());
    }

    @Test
    public void paidIssueWithTheStoreUnpaidIsNotDownloaded() throws Exception {
        // The store knows a price for issue.101 but no purchase of it is allowed, so the purchase
        // flow calls onFailure.
        AppStore.getInstance().setPrice("issue.101", "2,99 €");
        sync(null);
        Publication paid = publication(101);
        // The price reaches the publication asynchronously after the sync, so the test waits until
        // it is set.
        runMainLooperUntil(() -> paid.getPrice() != null);
        assertEquals(PublicationActionState.NO_SANDBOX_WITH_PRICE, PublicationActionConfigurator.configure(paid));

        Purchase purchase = new Purchase();
        billingStore().launchPurchaseFlowForPublication(paid, purchase);
        assertEquals("failed", purchase.mResult);
        assertFalse(paid.isPurchased());

        // Nor does the content server give it without a purchase.
        paid.getDownloader().initiateDownload();
        // The refused download first shows ERROR and returns to NONE after a second of looper
        // time, with no file written.
        runMainLooperUntil(() -> paid.getDownloadStateEnum() == PublicationDownloadState.ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PublicationDownloadState.NONE, paid.getDownloadStateEnum());
        assertFalse(new File(paid.getStorageRootPath(), "publication.xml").exists());
    }

    @Test
    public void subscriberDownloadsAPaidIssueReleasedWhileTheSubscriptionRuns() throws Exception {
        // Puts the second publication's release date one day (86400 seconds) after now, given in
        // epoch seconds.
        useCatalogue("publications", 1, "releaseDate", System.currentTimeMillis() / 1000 + 86400);
        sync(null);
        // Allowing this product lets the one-month subscription purchase succeed. The subscription
        // row is found by product identifier, and unique() expects at most one match.
        AppStore.getInstance().allowPurchase("subscription.1month");
        billingStore().launchPurchaseFlowForSubscription(LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class)
                .getWritableSession().getSubscriptionDao().queryBuilder()
                .where(SubscriptionDao.Properties.ProductIdentifier.eq("subscription.1month")).unique(), new Purchase());
        Publication paid = publication(101);
        assertEquals(PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS, PublicationActionConfigurator.configure(paid));

        // The purchase type chosen here is sent to the server, which records it as
        // "market_subscription".
        paid.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
        paid.getDownloader().initiateDownload();
        runMainLooperUntil(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);

        assertEquals("market_subscription", mServer.getRequests("Get_Purchased_Publication").get(0).get("purchase_type"));
        assertTrue(new File(paid.getStorageRootPath(), "publication.xml").isFile());
        // The notification id is the publication id. Its content intent opens
        // PublicationReaderActivity with the issue identifier as an extra.
        Notification finished = shadowOf(notificationManager()).getNotification(paid.getId().intValue());
        Intent opens = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(PublicationReaderActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("issue.101", opens.getStringExtra("extra_publication_identifier"));
    }

    @Test
    public void signedInReaderDownloadsAPaidIssueOfTheirPrintSubscription() throws Exception {
        sync(null);
        // What a sign-in of "reader" stores: the credentials and the print subscription's interval.
        AuthenticationManager authentication = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
        authentication.setUsername("reader");
        authentication.setPassword("reader-pass");
        // Adds an interval to the print subscription, creating it first if there is none. Together
        // with the stored credentials, this makes the paid issue DOWNLOAD_VIA_SUBSCRIPTIONS.
        LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).createPrintSubscriptionIfDoesNotExists()
                .addSubscriptionInterval(new Date(1672531200000L), new Date(4102444800000L));
        Publication paid = publication(101);
        assertEquals(PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS, PublicationActionConfigurator.configure(paid));

        paid.setPurchaseTypeEnum(PurchaseType.EXTERNAL_SUBSCRIPTION);
        paid.getDownloader().initiateDownload();
        runMainLooperUntil(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
        // The download request carries the stored username.
        assertEquals("reader", mServer.getRequests("Get_Purchased_Publication").get(0).get("username"));
    }

    @Test
    public void sandboxDeviceDownloadsAPaidIssueAsSandbox() throws Exception {
        // Index -1 puts sandbox=true into the catalogue's "device" object rather than into an
        // array element.
        useCatalogue("device", -1, "sandbox", true);
        sync(null);
        Publication paid = publication(101);
        assertEquals(PublicationActionState.IS_SANDBOX_UNAVAILABLE_PRICE, PublicationActionConfigurator.configure(paid));

        paid.setPurchaseTypeEnum(PurchaseType.SANDBOX);
        paid.getDownloader().initiateDownload();
        runMainLooperUntil(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
        assertEquals("sandbox", mServer.getRequests("Get_Purchased_Publication").get(0).get("purchase_type"));
    }

    @Test
    public void deleteRemovesTheFilesAndResetsTheState() throws Exception {
        Publication free = downloadedFreeIssue();
        File file = new File(free.getStorageRootPath(), "publication.xml");

        // The state changes to DELETING during the call, and later to NONE once the deletion
        // completes on the looper.
        LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteStoredFilesOfPublication(free, null);
        assertEquals(PublicationDownloadState.DELETING, free.getDownloadStateEnum());
        runMainLooperUntil(() -> free.getDownloadStateEnum() == PublicationDownloadState.NONE);

        assertFalse(file.exists());
        // Deletion also clears the download date, and the action state goes back to IS_FREE.
        assertNull(free.getDownloadDate());
        assertEquals(PublicationActionState.IS_FREE, PublicationActionConfigurator.configure(free));
    }

    @Test
    public void startUpDeletesIssuesUnreadForLongerThanTheSetting() throws Exception {
        Publication free = downloadedFreeIssue();
        // The setting is stored as a string. With a last read 21 days ago, start-up keeps the
        // issue; with 35 days, start-up deletes it.
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putString("automatic_delete_key", "2").commit();
        free.setLastReadDate(new Date(System.currentTimeMillis() - 21L * 86400000));
        free.update();

        // Calling onCreate again reruns the application's start-up checks against the updated row.
        mApplication.onCreate();
        assertEquals(PublicationDownloadState.FINISHED, publication(100).getDownloadStateEnum());

        // Each publication(100) call runs a fresh query, so the update and the later checks all
        // read the stored row.
        publication(100).setLastReadDate(new Date(System.currentTimeMillis() - 35L * 86400000));
        publication(100).update();
        mApplication.onCreate();
        runMainLooperUntil(() -> publication(100).getDownloadStateEnum() == PublicationDownloadState.NONE);
        assertFalse(new File(publication(100).getStorageRootPath(), "publication.xml").exists());
    }

    @Test
    public void priceChainEndsAfterOneRoundAndASyncStartsItAgain() throws Exception {
        AppStore.getInstance().setPrice("issue.101", "2,99 €");

        sync(null);
        // Two seconds of looper time give the price chain room to run. A count of exactly one
        // shows that it stops after one round, and the second sync shows that a sync starts it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, mPriceUpdates);
        assertEquals("2,99 €", publication(101).getPrice().getValue());

        sync(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, mPriceUpdates);
    }

    /**
     * Records which BillingStore callback was called; mResult stays null if neither runs.
     */
    private static class Purchase extends BillingStore.CompletionHandler {
        String mResult;

        @Override
        public void onSuccess() {
            mResult = "bought";
        }

        @Override
        public void onFailure() {
            mResult = "failed";
        }
    }

    /**
     * The test registers itself as observer before the download starts, so every progress text is
     * captured; the method returns only once the issue is FINISHED.
     */
    private Publication downloadedFreeIssue() throws Exception {
        sync(null);
        Publication free = publication(100);
        assertEquals(PublicationActionState.IS_FREE, PublicationActionConfigurator.configure(free));
        free.getDownloader().addDownloadObserver(this);
        free.setPurchaseTypeEnum(PurchaseType.FREE);
        free.getDownloader().initiateDownload();
        runMainLooperUntil(() -> free.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
        return free;
    }

    private void sync(Context context) throws Exception {
        // The count is read before performSync, so a SyncEvent posted during the call still ends
        // the wait.
        int count = mSyncs;
        LibraryCpgManager.getInstance().getEntity(SyncManager.class).performSync(context);
        runMainLooperUntil(() -> mSyncs > count);
    }

    /** Serves a copy of the catalogue with one value changed; index -1 names an object. */
    private void useCatalogue(String collection, int index, String key, Object value) throws Exception {
        // Reads the stub catalogue relative to the working directory, so every call starts from
        // the unchanged file.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File("stubs/content/catalogue.json").toPath()), StandardCharsets.UTF_8));
        (index < 0 ? catalogue.getJSONObject(collection) : catalogue.getJSONArray(collection).getJSONObject(index)).put(key, value);
        File changed = mFolder.newFile("catalogue.json");
        Files.write(changed.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        // Later syncs receive the changed copy from the server.
        mServer.setCatalogue(changed);
    }

    private static Publication publication(long recordId) {
        // Returns null if no row has this record id.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationDao()
                .queryBuilder().where(PublicationDao.Properties.RecordId.eq(recordId)).unique();
    }

    private static BillingStore billingStore() {
        return LibraryCpgManager.getInstance().getEntity(BillingStore.class);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Part of the observer contract; the animated flag is ignored.
     */
    @Override
    public void setDownloadStateEnabled(boolean enabled, boolean animated) {
        mDownloadStateEnabled = enabled;
    }

    @Override
    public boolean isDownloadingStateEnabled() {
        return mDownloadStateEnabled;
    }

    @Override
    public void setDownloadProgress(float progress, String downloadText) {
        mProgressTexts.add(downloadText);
    }

    /**
     * The test has no action button, so this callback does nothing.
     */
    @Override
    public void updateActionButton() {
    }
}
