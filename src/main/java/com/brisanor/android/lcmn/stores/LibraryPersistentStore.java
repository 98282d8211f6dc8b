/*
 * Opens the library SQLite database, hands out one cached greenDAO session, and keeps product
 * prices up to date. After a successful sync or once billing has finished initialising, it asks
 * BillingStore for prices of publications that need them, batch after batch, then does the same
 * for subscriptions, posting PricesUpdatedEvent as results arrive. The field
 * fetchingMissingProducPricesRunning records which phase is active and is null when idle, so
 * events that arrive during a run do not start a second one. Schema upgrades run one migration
 * class per version step.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.events.BillingStoreFinishedInitialisatoinEvent;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.database.DaoMaster;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.migration.AbstractMigrationHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryPersistentStore extends AbstractEntity {
	
	private static final Logger logger = LoggerFactory.getLogger(LibraryPersistentStore.class);
	
	private DaoMaster.OpenHelper openHelper;
	private DaoSession writableSPrivate;
	/**
	 * Null means no price run is active; PUBS or SUBS names the phase in progress.
	 */
	private BillingStore.ProductPricesType fetchingMissingProducPricesRunning = null;
	
	public LibraryPersistentStore(IAbstractEntityProvider entityProvider) {
		super(entityProvider);
		// Registration lets EventBus deliver the onEventMainThread handlers below on the main
		// thread.
		EventBus.getDefault().register(this);
	}
	
	public DaoSession getReadableSession() {
        // Both getters return the same cached session, so there is a single database connection.
        return getWritableSession();
    }

    public DaoSession getWritableSession() {
        
        if (writableSPrivate == null) {
            
            // Opening the database creates it, or runs LibraryOpenHelper.onUpgrade first if its
            // stored version is older than the schema version.
            SQLiteDatabase db = getOpenHelper().getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            writableSPrivate = daoMaster.newSession();
        }
        
        return writableSPrivate;
    }

    private DaoMaster.OpenHelper getOpenHelper() {

        if (openHelper == null) {
            
            Context appContext = ApplicationManager.getInstance().getApplicationContext();
            // The full path, for example the internal files dir plus "/library/library.sqlite", is
            // passed as the database name.
            String databasePath = ApplicationManager.getInstance().getInternalFilesDirPath() + "/library/" + "library.sqlite";
            openHelper = new LibraryPersistentStore.LibraryOpenHelper(appContext, databasePath, null);
        }

        return openHelper;
    }
   
    
    /**
     * Product prices
     */

    public void onEventMainThread(SyncEvent event) {
        
        if (!event.success)
            return;
        
        if (fetchingMissingProducPricesRunning == null)
            fetchMissingPublicationPrices();
    }

    public void onEventMainThread(BillingStoreFinishedInitialisatoinEvent event) {

        if (fetchingMissingProducPricesRunning == null)
            fetchMissingPublicationPrices();
    }
    
    private void fetchMissingPublicationPrices() {
        
        // The phase is set first so that sync or billing events during this run are ignored.
        fetchingMissingProducPricesRunning = BillingStore.ProductPricesType.PUBS;
        
        List<Publication> publications = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationsForPriceUpdate();
        List<String> productIds = new ArrayList<String>();
        for (Publication publication : publications) {
            productIds.add(publication.getProductIdentifier());
        }
        
        // With no publications to price, the run goes straight to the subscription phase.
        if (productIds.isEmpty()) {

            fetchMissingSubscriptionPrices();
            return;
        }
        
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).updateProductPrices(productIds, BillingStore.ProductPricesType.PUBS, new BillingStore.CompletionHandler() {
            
            @Override
            public void onSuccess(int numberOfUnfetchedProductIds) {
                
                // Zero unfetched ids means every publication price arrived and the run moves on;
                // otherwise listeners are told about the partial update and, 150 ms later, the
                // publication list is read again and the next batch is requested.
                if (numberOfUnfetchedProductIds == 0) {
                    
                    fetchMissingSubscriptionPrices();
                }
                else {

                    if (EventBus.getDefault().isRegistered(LibraryPersistentStore.this))
                        EventBus.getDefault().post(new PricesUpdatedEvent());
                    
                    // The Handler is bound to the looper of the thread that calls onSuccess.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            fetchMissingPublicationPrices();
                            
                        }
                    }, 150);
                }
                
                
            }
            
            @Override
            public void onFailure() {
                
                // A failed publication batch does not end the run; subscription prices are still
                // requested.
                fetchMissingSubscriptionPrices();
            }
        });
    }
    
    private void fetchMissingSubscriptionPrices() {
        
        fetchingMissingProducPricesRunning = BillingStore.ProductPricesType.SUBS;
        
        List<Subscription> subscriptions = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getSubscriptionsForPriceUpdate();
        List<String> productIds = new ArrayList<String>();
        for (Subscription subscription : subscriptions) {
            productIds.add(subscription.getProductIdentifier());
        }
        
        if (productIds.isEmpty()) {

            // An empty list ends the whole run: the flag is cleared and an event is still posted
            // so listeners see the publication prices fetched earlier.
            fetchingMissingProducPricesRunning = null;
            if (EventBus.getDefault().isRegistered(LibraryPersistentStore.this))
                EventBus.getDefault().post(new PricesUpdatedEvent());
            return;
        }
        
        LibraryCpgManager.getInstance().getEntity(BillingStore.class).updateProductPrices(productIds, BillingStore.ProductPricesType.SUBS, new BillingStore.CompletionHandler() {
            
            @Override
            public void onSuccess(int numberOfUnfetchedProductIds) {
                
                // Every successful subscription batch is announced before deciding whether to
                // continue.
                if (EventBus.getDefault().isRegistered(LibraryPersistentStore.this))
                    EventBus.getDefault().post(new PricesUpdatedEvent());
                
                if (numberOfUnfetchedProductIds == 0) {
                    
                    fetchingMissingProducPricesRunning = null;
                }
                else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            fetchMissingSubscriptionPrices();
                            
                        }
                    }, 150);
                }
            }
            
            @Override
            public void onFailure() {
                
                // Failure ends the run without an event; a later sync or billing event can start a
                // new one.
                fetchingMissingProducPricesRunning = null;
            }
        });
    }

    /**
     * Only onUpgrade is overridden, so table creation on a fresh database is left to
     * DaoMaster.OpenHelper.
     */
    public static class LibraryOpenHelper extends DaoMaster.OpenHelper {

        public LibraryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {

            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The version is kept outside the loop so the log message names the step that failed.
            int version = oldVersion;
            try {

                // migration helpers are looked up by name, one per schema step
                for (; version < newVersion; version++) {

                    // Each step loads a class by appending the version, so going from 3 to 5 runs
                    // DatabaseMigrationHelper3 then DatabaseMigrationHelper4; a missing class
                    // throws ClassNotFoundException and lands in the catch.
                    AbstractMigrationHelper migrationHelper = (AbstractMigrationHelper) Class.forName("com.brisanor.android.lcmn.models.database.migration.DatabaseMigrationHelper" + version).newInstance();
                    if (migrationHelper != null) {

                        migrationHelper.onUpgrade(db);
                    }
                }
            }
            catch (Exception e) {

                // Errors are logged and rethrown, so the upgrade is rolled back and the new version
                // number is not recorded over a partly migrated schema.
                logger.error("Could not migrate from schema to schema: " + version + " to " + (version + 1), e);
                throw new RuntimeException(e);
            }
            
        }
    }

   

}
