/*
 * Robolectric tests of the library's data layer: the schema a fresh install creates, the entities
 * the manager serves, the upgrade of a version-1 database, the lookup of a subscription interval
 * by date, and the filters on the content-server listing. Every test writes its fixtures through
 * the shared writable session and reads them back through the stores. schemaSql and schema both
 * read sqlite_master. The first replays today's CREATE statements to build an old database, and
 * the second reduces any database to sorted table and column names, so a migrated file can be
 * compared with a fresh one.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PublicationOrigin;
import com.brisanor.android.lcmn.models.database.PublicationTag;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.PublicationTagsStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.stores.TagsStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

    /**
     * One day in milliseconds (86,400,000), used to place dates at whole-day offsets from the
     * epoch or from now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final LibraryCpgManager mManager = LibraryCpgManager.getInstance();
    /**
     * The stores under test read the same database that this session writes, so rows inserted here
     * are what they query.
     */
    private final DaoSession mSession = mManager.getEntity(LibraryPersistentStore.class).getWritableSession();

    @Test
    public void freshInstallCreatesTheSchemaAndTheAppObjectServesItsEntities() {
        // The current schema version; the upgrade test expects a migrated database to reach the
        // same number.
        assertEquals(5, mSession.getDatabase().getVersion());
        // Both sides are sorted sets, so the order of rows in sqlite_master doesn't matter, but
        // adding or removing any table without updating this list fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("APPLICATION_CONFIGURATION", "BASIC_SYNC_ENTITY", "DEVICE", "KEYWORD", "PRICE",
                "PUBLICATION", "PUBLICATION_PREVIEW", "PUBLICATION_TAG", "SUBSCRIPTION", "SUBSCRIPTION_INTERVAL", "TAG", "TITLE")),
                schema(mSession.getDatabase()).keySet());

        // For each class, the manager must return an instance of exactly that class, the same
        // instance on a second call, and one that reports the manager as its provider.
        for (Class<? extends AbstractEntity> entity : Arrays.asList(LibraryPersistentStore.class, ConfigurationStore.class,
                DeviceStore.class, PublicationStore.class, PublicationTagsStore.class, SubscriptionStore.class, TagsStore.class,
                TitleStore.class, SyncManager.class, BillingStore.class)) {
            AbstractEntity served = mManager.getEntity(entity);
            assertEquals(entity, served.getClass());
            assertSame(served, mManager.getEntity(entity));
            assertSame(mManager, served.getProvider());
        }
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.content_server_base_url), BaseCoverpageNetworkRequest.BASE_URL);
        assertSame(context, ApplicationManager.getInstance().getApplicationContext());
    }

    @Test
    public void upgradeFromSchemaOneRunsTheMigrationsInOrderAndEndsOnTheCurrentSchema() {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getFilesDir(), "old.sqlite").getAbsolutePath();
        // The old database is built in its own file, so the app's database that mSession uses
        // stays untouched.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Schema 1: today's tables less the tag tables and the columns that helpers 1, 2 and 4 add.
        for (String sql : schemaSql(mSession.getDatabase())) {
            old.execSQL(sql);
        }
        old.execSQL("DROP TABLE TAG");
        old.execSQL("DROP TABLE PUBLICATION_TAG");
        for (String column : Arrays.asList("PIANO_SERVICE_ID", "LOGIN_TITLE", "GA_KEY", "GUEST_USERNAME", "GUEST_PASSWORD",
                "LOGIN_ACTION_BUTTON_TYPE", "LOGIN_ACTION_BUTTON_URL", "TOUR_AT_FIRST_LAUNCH", "RESOURCES_ZIP_PATH")) {
            old.execSQL("ALTER TABLE APPLICATION_CONFIGURATION DROP COLUMN " + column);
        }
        old.execSQL("ALTER TABLE PUBLICATION DROP COLUMN LAST_READ_DATE");
        old.execSQL("ALTER TABLE PUBLICATION DROP COLUMN DOWNLOAD_DATE");
        old.execSQL("ALTER TABLE SUBSCRIPTION_INTERVAL DROP COLUMN PURCHASE_STATE");
        // Marking the file as version 1 makes the helper below run every upgrade step up to
        // version 5 when it opens the file.
        old.setVersion(1);
        old.close();

        SQLiteDatabase upgraded = new LibraryPersistentStore.LibraryOpenHelper(context, path, null).getWritableDatabase();

        assertEquals(5, upgraded.getVersion());
        // Only the column names of each table are compared, not their types or defaults.
        assertEquals(schema(mSession.getDatabase()), schema(upgraded));
        // The migrations must also leave these two flags set on the ApplicationManager singleton.
        assertTrue(ApplicationManager.getInstance().getForceFullResync());
        assertTrue(ApplicationManager.getInstance().getForceResetLatReadForDownloadedPublications());
        upgraded.close();
    }

    @Test
    public void activeSubscriptionIntervalIsTheOneCoveringTheDateBoundsIncluded() {
        Subscription subscription = new Subscription();
        subscription.setTypeEnum(SubscriptionType.ONE_MONTH);
        mSession.getSubscriptionDao().insert(subscription);
        // The interval runs from day 100 to day 130 after the epoch.
        Date from = new Date(100 * DAY);
        Date to = new Date(130 * DAY);
        SubscriptionInterval interval = subscription.addSubscriptionInterval(from, to);
        SubscriptionStore store = mManager.getEntity(SubscriptionStore.class);

        // Both bounds count: from and to both match, while one millisecond past to or before from
        // gives null.
        assertSame(interval, store.getActiveSubscriptionIntervalForDate(from));
        assertSame(interval, store.getActiveSubscriptionIntervalForDate(new Date(115 * DAY)));
        assertSame(subscription, store.getActiveSubscriptionIntervalForDate(to).getSubscription());
        assertNull(store.getActiveSubscriptionIntervalForDate(new Date(to.getTime() + 1)));
        assertNull(store.getActiveSubscriptionIntervalForDate(new Date(from.getTime() - 1)));
        // Adding the same range again returns the existing interval object, not a second one.
        assertSame(interval, subscription.addSubscriptionInterval(from, to));
    }

    @Test
    public void contentServerListingByTagHidesSandboxAndFutureIssuesFromOrdinaryDevices() {
        Title title = new Title();
        mSession.getTitleDao().insert(title);
        // Publications 1 to 5 come from the content server: 1 released three days ago, 2 two days
        // ago and downloaded, 3 a sandbox issue, 4 due tomorrow, and 5 logically deleted. Only 1
        // is linked to tag 10.
        long now = System.currentTimeMillis();
        insertPublication(title, 1, now - 3 * DAY, false, null, false);
        insertPublication(title, 2, now - 2 * DAY, false, PublicationDownloadState.FINISHED, false);
        insertPublication(title, 3, now - DAY, true, null, false);
        insertPublication(title, 4, now + DAY, false, null, false);
        insertPublication(title, 5, now - DAY, false, null, true);
        PublicationTag link = new PublicationTag();
        link.setFk_publication_id(1);
        link.setFk_tag_id(10);
        mSession.getPublicationTagDao().insert(link);
        Device device = new Device();
        device.setIsSandbox(false);
        // The single Device row decides which publications are visible; it starts as an ordinary
        // device.
        mSession.getDeviceDao().insert(device);
        PublicationStore store = mManager.getEntity(PublicationStore.class);

        // Results are ordered newest release first. With -100, an ordinary device sees 2 and 1,
        // but not sandbox 3, future 4 or deleted 5. With -101 only the downloaded 2 is listed,
        // with -102 nothing is, and tag 10 gives the linked 1.
        assertEquals(Arrays.asList(2L, 1L), recordIds(store.getAllPublicationsFromContentServer(-100L)));
        assertEquals(Arrays.asList(2L), recordIds(store.getAllPublicationsFromContentServer(-101L)));
        assertEquals(Arrays.asList(), recordIds(store.getAllPublicationsFromContentServer(-102L)));
        assertEquals(Arrays.asList(1L), recordIds(store.getAllPublicationsFromContentServer(10L)));

        device.setIsSandbox(true);
        // The change is written to the database so the store reads the new flag. Sandbox issue 3
        // and future issue 4 then appear, deleted 5 is still left out, and -102 lists only 3.
        mSession.getDeviceDao().update(device);
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), recordIds(store.getAllPublicationsFromContentServer(-100L)));
        assertEquals(Arrays.asList(3L), recordIds(store.getAllPublicationsFromContentServer(-102L)));
    }

    private void insertPublication(Title title, long recordId, long releaseDate, boolean sandbox, PublicationDownloadState state, boolean deleted) {
        Publication publication = new Publication();
        publication.setRecordId(recordId);
        publication.setTitle(title);
        publication.setOriginEnum(PublicationOrigin.CONTENT_SERVER);
        publication.setReleaseDate(new Date(releaseDate));
        publication.setIsSandbox(sandbox);
        publication.setDeletedLogical(deleted);
        // A null state leaves the entity's default download state, so only publication 2 counts as
        // downloaded.
        if (state != null) {
            publication.setDownloadStateEnum(state);
        }
        mSession.getPublicationDao().insert(publication);
    }

    private static List<Long> recordIds(List<Publication> publications) {
        // Keeps the order of the query, which the asserts compare as lists.
        List<Long> ids = new ArrayList<>();
        for (Publication publication : publications) {
            ids.add(publication.getRecordId());
        }
        return ids;
    }

    private static List<String> schemaSql(SQLiteDatabase db) {
        List<String> sql = new ArrayList<>();
        // Leaves out SQLite's own objects and the android_metadata table that Android creates
        // itself, and skips rows without SQL, which can't be replayed.
        try (Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE name NOT LIKE 'sqlite%' AND name != 'android_metadata' AND sql IS NOT NULL", null)) {
            while (cursor.moveToNext()) {
                sql.add(cursor.getString(0));
            }
        }
        return sql;
    }

    /** Each table's column names. */
    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        // TreeMap and TreeSet sort names, so two schemas compare equal whatever the order the
        // tables and columns were created in.
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + cursor.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(1));
                    }
                }
                tables.put(cursor.getString(0), columns);
            }
        }
        return tables;
    }
}
