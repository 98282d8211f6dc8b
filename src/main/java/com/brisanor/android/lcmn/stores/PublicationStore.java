/*
 * Queries and maintains publication rows in the library database through a writable PublicationDao
 * that is looked up once and then reused. One cached field holds the newest content-server
 * publication that is neither sandbox nor logically deleted. The constructor fills it, and it is
 * refreshed whenever a successful sync reports changes over the EventBus;
 * isPublicationActualRelease compares against it. The other methods build greenDAO queries on
 * download state, purchase type, tags, release dates and prices, and write changes back in
 * transactions. File deletion goes through the Publication itself, and the finishing step cancels
 * related notifications when the provider is the LibraryCpgManager.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.enums.AutomaticDeleteValue;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PublicationOrigin;
import com.brisanor.android.lcmn.models.database.PublicationTag;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;
import com.brisanor.android.lcmn.models.database.PurchaseType;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class PublicationStore extends AbstractEntity {

    /**
     * Returns a new downloader bound to the given publication on every call; nothing is cached
     * here.
     */
    public PublicationDownloader instantiatePublicationDownloader(Publication publication) {
        return new PublicationDownloader(publication);
    }

    private PublicationDao mPublicationDao;

    /**
     * Cached result of recalculateActualReleasePublication, or null when no row qualifies. It is
     * set only in the constructor and after a successful sync that had changes.
     */
    private Publication actualReleasePublication;

    public PublicationStore(IAbstractEntityProvider managerProvider) {
        super(managerProvider);
        // The cache is filled before registering on the EventBus, so it is already set when the
        // first sync event arrives. This first query also triggers the DAO lookup.
        recalculateActualReleasePublication();

        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SyncEvent event) {
        if (event.success && event.changesCount > 0) {
            recalculateActualReleasePublication();
        }
    }

    private void recalculateActualReleasePublication() {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        qb.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(Boolean.FALSE),
                PublicationDao.Properties.IsSandbox.eq(Boolean.FALSE)
        );
        // Descending release date with a limit of 1 picks the newest qualifying row. Rows with
        // equal release dates are not ordered any further.
        qb.orderDesc(PublicationDao.Properties.ReleaseDate);
        qb.limit(1);

        List<Publication> pubs = qb.list();
        if (pubs != null & pubs.size() > 0) {
            actualReleasePublication = pubs.get(0);
        } else {
            actualReleasePublication = null;
        }
    }

    /**
     * On first use, fetches the DAO from the LibraryPersistentStore's writable session and keeps
     * it in mMPublicationDao's field for later calls.
     */
    protected PublicationDao getPublicationDao() {
        if (mPublicationDao == null) {
            mPublicationDao = LibraryCpgManager.getInstance().getEntity(
                    com.brisanor.android.lcmn.stores.LibraryPersistentStore.class)
                    .getWritableSession()
                    .getPublicationDao();
        }

        return mPublicationDao;
    }

    /**
     * Removes every publication row in one DAO call. Stored files are left in place, unlike in
     * deleteAllPublications.
     */
    public void clean() {
        getPublicationDao().deleteAll();
    }

    public boolean isPublicationActualRelease(Publication publication) {
        // False when either side is null, so an empty cache never matches; otherwise the record
        // ids are compared.
        return publication != null &&
                actualReleasePublication != null &&
                publication.getRecordId() == actualReleasePublication.getRecordId();
    }

    public int getCurrentDownloadingCount(){
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        // Counts rows whose download state is set and is none of NONE, CANCELED, ERROR, DELETING
        // or FINISHED. The full list is loaded and its size is returned.
        qb.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.NONE.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.CANCELED.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.ERROR.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.DELETING.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.FINISHED.toInt())
        );
        List<Publication> pubs = qb.list();
        return pubs != null ? pubs.size() : 0;
    }

    public void cleanupPubsWhoWereNotLongerDownloaded() {
        // Externally purchased publications with no download get their purchase type reset to NONE
        // and are saved in one transaction. An empty result writes nothing.
        List<Publication> notDownloadedPubs = getExternallyPurchasedNotDownloadedPublications();
        if (notDownloadedPubs != null && notDownloadedPubs.size() > 0) {
            for (Publication p : notDownloadedPubs) {
                p.setPurchaseTypeEnum(PurchaseType.NONE);
            }
            getPublicationDao().updateInTx(notDownloadedPubs);
        }
    }

    public List<Publication> getAllPublicationsFromContentServer() {
        // The overload below treats -100 as no tag filter, so this lists every content-server
        // publication that the device filter lets through.
        return getAllPublicationsFromContentServer(Long.valueOf(-100L));
    }

    public List<Publication> getAllPublicationsFromContentServer(Long tagId) {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        qb.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(Boolean.FALSE)
        );
        // tagId picks one extra filter. -101 keeps finished downloads, -102 keeps sandbox rows,
        // and -100 or null adds nothing. Any other value joins PublicationTag so only publications
        // linked to that tag remain. Example: tagId 7 keeps rows whose record id appears in a link
        // with Fk_tag_id 7.
        if (tagId != null) {
            if (tagId == -101) {
                qb.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()));
            } else if (tagId == -102) {
                qb.where(PublicationDao.Properties.IsSandbox.eq(true));
            } else if (tagId != -100) {
                qb.join(PublicationDao.Properties.RecordId, PublicationTag.class, PublicationTagDao.Properties.Fk_publication_id)
                        .where(PublicationTagDao.Properties.Fk_tag_id.eq(tagId));
            }
        }
        // On a non-sandbox device, sandbox rows and rows released after now are hidden. With no
        // device, or a sandbox device, both stay visible. With -102 on a non-sandbox device the
        // two IsSandbox conditions contradict each other, so the list comes back empty.
        Device device = LibraryCpgManager.getInstance().getEntity(DeviceStore.class).anyDevice();
        if (device != null && !device.getIsSandbox()) {
            qb.where(PublicationDao.Properties.IsSandbox.eq(Boolean.FALSE));
            qb.where(PublicationDao.Properties.ReleaseDate.le(new Date()));
        }
        // Record id breaks ties between equal release dates, which keeps the order stable.
        qb.orderDesc(PublicationDao.Properties.ReleaseDate, PublicationDao.Properties.RecordId);

        return qb.list();
    }

    public List<Publication> getExternallyPurchasedNotDownloadedPublications() {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        // A row must carry one of the two external purchase types and have no download, meaning
        // its download state is null or NONE.
        WhereCondition externalPurchasesCondition = qb.or(
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_NON_CONSUMABLE.toInt()),
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_SUBSCRIPTION.toInt())
        );
        qb.where(qb.or(
                        PublicationDao.Properties.DownloadState.isNull(),
                        PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.NONE.toInt())
                ),
                externalPurchasesCondition);
        return qb.list();
    }

    public List<Publication> getDownloadedPublications() {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        // Returns only finished downloads, newest release first. Unlike the content-server
        // queries, origin and logical deletion are not filtered here.
        qb.where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()));
        qb.orderDesc(PublicationDao.Properties.ReleaseDate);

        return qb.list();
    }

    public Publication getPublicationWithProductIdentifier(String pIdentifier, DaoSession session) {
        // Returns the first row with that product identifier from the given session, or null when
        // none matches; no order is applied.
        QueryBuilder<Publication> qb = session.getPublicationDao().queryBuilder();
        qb.where(PublicationDao.Properties.ProductIdentifier.eq(pIdentifier)).limit(1);
        List<Publication> result = qb.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public Publication getPublicationWithProductIdentifier(String pIdentifier) {
        // Uses the readable session of LibraryPersistentStore, whereas most other methods here use
        // the cached writable-session DAO.
        return getPublicationWithProductIdentifier(pIdentifier, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession());
    }

    public void resetLastReadDateForDownloadedPublications() {
        // Sets every finished publication's last read date to now and saves them in one
        // transaction. getAllPublicationsToAutomaticDelete compares LastReadDate with a cutoff, so
        // none of them qualify for automatic deletion until the chosen period passes again.
        List<Publication> pubs = getPublicationDao().queryBuilder()
                .where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()))
                .list();
        for (Publication pub : pubs) {
            pub.setLastReadDate(new Date(System.currentTimeMillis()));
        }
        getPublicationDao().updateInTx(pubs);
    }

    public List<Publication> getAllPublicationsToAutomaticDelete(AutomaticDeleteValue autoDeleteValue) {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();

        // The cutoff is now minus the chosen period in calendar units. Example: with ONE_MONTH, a
        // finished publication last read two months ago is returned, while one read yesterday is
        // not.
        Calendar now = Calendar.getInstance();
        Date lastDateToKeep = null;
        switch (autoDeleteValue) {
            case ONE_WEEK:
                now.add(Calendar.WEEK_OF_YEAR, -1);
                lastDateToKeep = now.getTime();
                break;
            case ONE_MONTH:
                now.add(Calendar.MONTH, -1);
                lastDateToKeep = now.getTime();
                break;
            case TWO_MONTH:
                now.add(Calendar.MONTH, -2);
                lastDateToKeep = now.getTime();
                break;
            case THREE_MONTHS:
                now.add(Calendar.MONTH, -3);
                lastDateToKeep = now.getTime();
                break;
            case SIX_MONTHS:
                now.add(Calendar.MONTH, -6);
                lastDateToKeep = now.getTime();
                break;
            case ONE_YEAR:
                now.add(Calendar.YEAR, -1);
                lastDateToKeep = now.getTime();
                break;
            // Any other value leaves the cutoff null, and the method then returns null rather than
            // an empty list.
            default:
                break;
        }
        if (lastDateToKeep != null) {
            // Rows that were never read (null LastReadDate) are never returned. The comparison is
            // strict, so a row read exactly at the cutoff is kept.
            qb.where(
                    PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()),
                    PublicationDao.Properties.LastReadDate.isNotNull(),
                    PublicationDao.Properties.LastReadDate.lt(lastDateToKeep));
            return qb.list();
        }
        return null;
    }

    public void deleteStoredFilesOfPublication(final Publication publication, final Publication.DeleteStoredFilesListener listener) {
        // A null publication returns at once, and the listener gets no callbacks.
        if (publication == null) {
            return;
        }
        publication.deleteStorredFiles(new Publication.DeleteStoredFilesListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onEnd() {
                if (listener != null) {
                    listener.onEnd();
                }
                // Runs after the caller's onEnd, so notification cleanup follows the listener.
                // With a null listener the cleanup still happens.
                deleteStoredFilesOfPublicatinFinished(publication);
            }
        });
    }

    protected void deleteStoredFilesOfPublicatinFinished(Publication publication) {

        // Notifications are cancelled only when the provider is the LibraryCpgManager; with any
        // other provider this does nothing.
        if (getProvider() != null && getProvider() instanceof LibraryCpgManager) {
            ((LibraryCpgManager) getProvider()).cancelNotificationRelevantToPublication(publication);
        }
    }

    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier) {
        return getAllPublicationsWithProductIdentifier(productIdentifier, LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession());
    }

    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier, DaoSession session) {
        // Returns all rows with that product identifier from the given session, unordered. The
        // one-argument overload uses the readable session.
        QueryBuilder<Publication> qb = session.getPublicationDao().queryBuilder();
        qb.where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier));
        return qb.list();
    }

    public void updatePublicationsInTransaction(List<Publication> publications, DaoSession session) {
        // Writes the given rows in one transaction through the caller's session, not through the
        // cached DAO.
        session.getPublicationDao().updateInTx(publications);
    }

    public List<Publication> getPublicationsForPriceUpdate() {
        // Raw SQL that follows the generated SELECT, where T is the publication table. It selects
        // non-free publications whose FK_PRICE_ID is 0 or whose joined PRICE row is dirty, newest
        // release first, at most 100 per call.
        return getPublicationDao()
                .queryRawCreate("LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID WHERE (T.IS_FREE = 0) AND ((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1)) ORDER BY T.RELEASE_DATE DESC LIMIT 100")
                .list();
    }

    public void deleteRemovedOrHiddenPublications() {
        // Removes the stored files of finished downloads that are logically deleted. The rows stay
        // in the database, and no listener is notified.
        List<Publication> publications = getRemovedOrHiddenPublications();
        for (Publication p : publications) {
            p.deleteStorredFiles(null);
        }
    }

    private List<Publication> getRemovedOrHiddenPublications() {
        QueryBuilder<Publication> qb = getPublicationDao().queryBuilder();
        qb.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(Boolean.TRUE)
        );
        return qb.list();
    }

    /*
    Deletes the content server publications together with their stored files
     */

    public void deleteAllPublications() {
        // Goes through the default content-server query, so on a non-sandbox device the sandbox
        // and future-release rows are neither cleaned of files nor deleted. Files are removed
        // before the rows.
        List<Publication> publications = getAllPublicationsFromContentServer();
        for (Publication p : publications) {
            p.deleteStorredFiles(null);
        }
        getPublicationDao().deleteInTx(publications);
    }
}
