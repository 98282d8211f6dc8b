/*
 * Reads and maintains subscription and subscription-interval rows, and saves or loads a
 * subscription banner image in internal storage. Most queries fetch the DAO from
 * LibraryPersistentStore's readable session on each call, while the session-taking overloads let
 * callers pass their own session. The print subscription is a single row of type PRINT, created on
 * demand; market subscriptions are the rows of other types. A subscription counts as active when
 * some interval covers a given moment. The banner is decoded and written on a background
 * AsyncTask, and read back synchronously under the same file name.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AbstractCpgManager;
import com.brisanor.android.cmn.utils.ImageSaver;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionDao;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.models.database.SubscriptionIntervalDao;
import com.brisanor.android.lcmn.models.database.SubscriptionType;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class SubscriptionStore extends AbstractEntity {

    public SubscriptionStore(IAbstractEntityProvider managerProvider) {
        super(managerProvider);
    }

    public Subscription getSubscriptionWithProductIdentifier(String pIdentifier) {
        return getSubscriptionWithProductIdentifier(pIdentifier, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession());
    }

    public Subscription getSubscriptionWithProductIdentifier(String pIdentifier, DaoSession session) {
        // Returns the first match from the given session, or null; no order is applied.
        QueryBuilder<Subscription> qb = session.getSubscriptionDao().queryBuilder();
        qb.where(SubscriptionDao.Properties.ProductIdentifier.eq(pIdentifier)).limit(1);
        List<Subscription> result = qb.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public void storeSubscriptionBannerImage(String base64Data) {
        // Runs only when the provider is an AbstractCpgManager; otherwise the data is dropped
        // without notice. The write happens off the calling thread, and its result is not reported
        // back.
        if (getProvider() instanceof AbstractCpgManager) {
            Context context = LibraryCpgManager.getInstance().getApplicationContext();
            new StoreSubscriptionBannerImageTask(context).execute(base64Data);
        }
    }

    public Bitmap readSubscriptionBannerImage() {
        // Loads the file that StoreSubscriptionBannerImageTask writes, on the calling thread.
        // Returns null when the provider is not an AbstractCpgManager.
        if (getProvider() instanceof AbstractCpgManager) {
            Context context = LibraryCpgManager.getInstance().getApplicationContext();
            ImageSaver imageSaver = new ImageSaver(context);

            Bitmap bmp = imageSaver.setExternal(false)
                    .setFileName("subscription_banner.png")
                    .load();
            return bmp;
        }
        return null;
    }

    public List<Subscription> getAllSubscriptionsWithProductIdentifier(String productIdentifier, DaoSession session) {
        QueryBuilder<Subscription> qb = session.getSubscriptionDao().queryBuilder();
        qb.where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier));
        return qb.list();
    }

    public void updateSubscriptionsInTransaction(List<Subscription> subscriptions, DaoSession session) {
        session.getSubscriptionDao().updateInTx(subscriptions);
    }

    public Subscription getPrintSubscription() {
        // Returns the first row of type PRINT from the readable session, or null when none exists.
        QueryBuilder<Subscription> qb = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao().queryBuilder();
        qb.where(SubscriptionDao.Properties.Type.eq(SubscriptionType.PRINT.toInt())).limit(1);
        List<Subscription> result = qb.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public Subscription createPrintSubscriptionIfDoesNotExists() {
        Subscription printSubscription = getPrintSubscription();

        // A row is inserted through the writable session only when no print row is found; later
        // calls return the stored row.
        if (printSubscription == null) {
            printSubscription = new Subscription();
            printSubscription.setTypeEnum(SubscriptionType.PRINT);

            SubscriptionDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionDao();
            dao.insert(printSubscription);
            dao.update(printSubscription);

        }
        return printSubscription;
    }

    public long getCountOfMarketSubscriptionsClearedForSale() {
        QueryBuilder<Subscription> qb = getQueryBuilderForMarketsubscriptionsClearedForSale();
        return qb.count();
    }

    public List<Subscription> getMarketSubscriptionsClearedForSale() {
        QueryBuilder<Subscription> qb = getQueryBuilderForMarketsubscriptionsClearedForSale();
        return qb.list();
    }

    private QueryBuilder<Subscription> getQueryBuilderForMarketsubscriptionsClearedForSale() {
        // Shared by the count and list methods so both apply the same filter: any type other than
        // print, cleared for sale, and not logically deleted.
        QueryBuilder<Subscription> qb = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao().queryBuilder();
        qb.where(
                SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()),
                SubscriptionDao.Properties.ClearedForSale.eq(Boolean.TRUE),
                SubscriptionDao.Properties.DeletedLogical.eq(Boolean.FALSE));
        return qb;
    }

    public SubscriptionInterval getActiveSubscriptionIntervalForDate(Date now) {
        QueryBuilder<SubscriptionInterval> qb = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao().queryBuilder();
        // Both bounds are inclusive, so an interval whose NotValidAfter equals the given moment
        // still counts. When intervals overlap, which one is returned is not defined.
        qb.where(
                SubscriptionIntervalDao.Properties.NotValidBefore.le(now),
                SubscriptionIntervalDao.Properties.NotValidAfter.ge(now)
        );
        qb.limit(1);
        List<SubscriptionInterval> result = qb.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public boolean hasActiveSubscription() {
        // True when any interval covers the current moment.
        return (getActiveSubscriptionIntervalForDate(new Date()) != null);
    }

    public List<Subscription> getSubscriptionsForPriceUpdate() {
        // Raw SQL that follows the generated SELECT, where T is the subscription table. It selects
        // types between ONE_WEEK and ONE_YEAR inclusive, by their int values, whose FK_PRICE_ID is
        // 0 or whose joined PRICE row is dirty, at most 100 and unordered.
        return LibraryCpgManager.getInstance()
                .getEntity(LibraryPersistentStore.class)
                .getReadableSession()
                .getSubscriptionDao()
                .queryRawCreate("LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID WHERE (T.TYPE >= " + SubscriptionType.ONE_WEEK.toInt() +
                                ") AND (T.TYPE <= " + SubscriptionType.ONE_YEAR.toInt() + ") AND ((T.FK_PRICE_ID = 0) OR " +
                                "(P.IS_DIRTY = 1)) LIMIT 100"
                ).list();
    }

    public boolean deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() {
        // Collects every subscription of a type other than print and deletes their intervals.
        // Returns false when there are none.
        List<Subscription> subs = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao()
                .queryBuilder()
                .where(SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()))
                .list();
        return deleteSubscriptions(subs, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao());
    }

    public boolean deleteAllPrintSubscriptionIntervals() {
        // Deletes the intervals of PRINT subscriptions only. Returns false when no print
        // subscription exists.
        List<Subscription> subs = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao()
                .queryBuilder()
                .where(SubscriptionDao.Properties.Type.eq(SubscriptionType.PRINT.toInt()))
                .list();
        return deleteSubscriptions(subs, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionIntervalDao());
    }

    public boolean deleteAllMarketSubscriptions() {
        // Deletes every row of the subscription table with one DAO call and always returns true.
        // Interval rows are not touched here.
        SubscriptionDao dao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();
        dao.deleteAll();
        return true;
    }

    private boolean deleteSubscriptions(List<Subscription> subs, SubscriptionIntervalDao intervalDao) {
        // Null or empty input returns false without touching the database.
        if (subs == null || subs.size() <= 0) {
            return false;
        }

        for (Subscription s : subs) {
            // Each subscription's intervals are removed in a separate transaction; the
            // subscription row itself is kept.
            intervalDao.deleteInTx(s.getIntervals());
            s.resetIntervals();
        }
        return true;
    }

    /**
     * Decodes a Base64 string into a bitmap and saves it as the banner in internal storage,
     * returning whether the save succeeded.
     */
    private class StoreSubscriptionBannerImageTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        public StoreSubscriptionBannerImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success = false;

            if (params == null || params.length <= 0) {
                return success;
            }

            String base64Data = params[0];
            // Missing input, an empty string or the literal text "null" returns false without
            // writing a file.
            if (base64Data == null || base64Data.equals("null") || base64Data.isEmpty()) {
                return success;
            }

            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

            ImageSaver imageSaver = new ImageSaver(context);
            success = imageSaver.setExternal(false)
                    .setFileName("subscription_banner.png")
                    .save(bmp);

            return success;
        }
    }

}
