package com.brisanor.android.lcmn.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.interfaces.IJSONNetworkRequest;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.SyncNetworkRequest;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.events.ContentAvailableGCMEvent;
import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.BasicSyncEntity;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.models.database.SubscriptionType;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sync module re-syncs our data store with the platform API.
 * 
 * The entry point is the call to performSync. Invoking it initiates a network
 * request to the sync endpoint at platform API, passing the latest modification
 * date of the synced entities. The response is a JSON object whose "response"
 * field is "KO" in case of an error.
 * 
 * For each entity we sync, the response holds either a collection named by the
 * entity's getSyncCollectionIdentifier, or a single element named by its
 * getSyncElementIdentifier.
 * 
 * The way we sync entities is always the same:
 * 
 * (1) Grab the collection or the element under its name.
 * (2) Cycle through the array of entity JSON descriptions.
 * (3) For each object, 
 * 	   (a) Look up the record with the device-server common id (the "id" field).
 * 	   	   For a standalone element, we only need to grab *any* record of that kind.
 *     (b) If no such record exists, create it
 *     (c) Let the entity parse the JSON through updateWithJSONObject
 * (4) Insert / update the records in batch.
 */
public class SyncManager extends AbstractEntity {

	// Set while a sync is running, so that a second one is not started
	protected boolean isSyncInProgress;
	
	// Class names of the entities we want to sync from the server
	protected List<String> syncingEntityNames;

	private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);
	
	public SyncManager(IAbstractEntityProvider entityProvider) {
		super(entityProvider);
		
		// Initialize the set of entities we're going to sync
		initializeSyncingEntittyNames();
		
		// Register on the event bus to receive the GCM content-available events
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Sets up all the entities we want to sync from remote
	 */
	protected void initializeSyncingEntittyNames()
	{
		// The order of this list is the order of processing. Title comes before Publication, so
		// the purge in handleTitleChange runs before the publications from the same response are
		// collected. Those publications are inserted afterwards, in the Publication pass, and
		// survive the purge.
		syncingEntityNames = new ArrayList<String>(5);
	
		// Initialize the entity names to sync
		syncingEntityNames.add(Title.class.getName());
		syncingEntityNames.add(Subscription.class.getName());
		syncingEntityNames.add(Tag.class.getName());
		syncingEntityNames.add(Publication.class.getName());
		syncingEntityNames.add(ApplicationConfiguration.class.getName());
		syncingEntityNames.add(Device.class.getName());
	}
	
	/**
	 * Triggered upon the reception of the GCM notification,
	 * relays to a call to performSync
	 */
	public void onEventMainThread(ContentAvailableGCMEvent event)
	{
		// By the EventBus naming convention this handler runs on the main thread. It passes on the
		// event's context so inserted publications can notify or download.
		performSync(event.context);
	}
	
	/**
	 * Syncs remote changes and other related tasks
	 */
	public void performSync()
	{
		performSync(null);
	}
	
	/**
	 * Syncs remote changes.
	 * 
	 * @param context An optional context. Used to start the service that will handle environment-related changes
	 * 			      like notifications.
	 */
	public void performSync (Context context)
	{
		// Simple in progress check
		if (isSyncInProgress)
			return;

		// The flag is cleared only in syncFinished. Every path after this point must reach it,
		// otherwise later calls to performSync return immediately.
		isSyncInProgress = true;
		
		// First, get the latest modification date of all the syncing entities
		final Date latestModificationDate = getLatestModificationDateForSyncingEntities();
		
		// Now, instantiate a network request towards the syncing URL
		final IJSONNetworkRequest syncRequest = instantiateSyncNetworkRequest(latestModificationDate);
		
		// If the request is null, we could not initialize the sync request
		if (syncRequest == null)
			return;
		
		syncRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
			
			@Override
			public void onSuccess(Object response) {
				// Obtain the result
				JSONObject result = syncRequest.getJSONResponse();
				
				// Proceed to handle the sync response
				handleSyncResponse(result, context, latestModificationDate);
			}
			
			@Override
			public void onError(Exception error) {
				logger.error("Sync network request failed with error.", error);
				// Perform any required bookkeeping when the sync finishes
				syncFinished(context, false, 0, null, null);
			}
		});
		
	}
	
	/**
	 * Provides support for sending the actual sync request towards the platform API.
	 * 
	 * Right now, this simply goes ahead and instantiates the corresponding Sync request.
	 * 
	 * @param latestModificationDate The latest modification date of any entity we sync
	 * @return A SyncNetworkRequest object pre-configured to be ran with a request handler
	 */
	protected IJSONNetworkRequest instantiateSyncNetworkRequest(Date latestModificationDate)
	{	
		return new SyncNetworkRequest(latestModificationDate);
	}
	
	/**
	 * Translates the incoming JSON result to the equivalent business logic operations
	 * 
	 * @param responseJSON The JSONObject received from the sync network request
	 * @param context An optional context
	 * @param requestSyncDate The latest modification date of any entity we sync
	 */
	protected void handleSyncResponse(JSONObject responseJSON, final Context context, Date requestSyncDate)
	{
		logger.info("Sync request finished successfully.");

		// This is the first sync
		Boolean isFirstSync = false;

		// Is this the first sync ever?
		isFirstSync = (requestSyncDate.compareTo(new Date(0))) == 0;

		if (isFirstSync)
			logger.info("This is the first, initial sync.");
		else
			logger.info("Syncing data since " + requestSyncDate.toGMTString());

		
		// By default, assume everything was ok
		String status = "OK";
		
		// A missing status field keeps the default
		try {
			status = responseJSON.getString("response");
		} catch (JSONException e) {}
		
		// A response without a "response" field keeps "OK" and is processed as changes. Only an
		// explicit "KO" goes to error handling.
		if (status.equals("KO"))
		{
			// Handle the sync error response
			if(!handleSyncErrorResponse(responseJSON, context))
				syncFinished(context, false, 0, null, null);
		}
		else
		{
			processRemoteChanges(responseJSON, isFirstSync, new SyncProcessCompletionHandler() {
				
				@Override
				public void onComplete(int totalChanges, List<Publication> updatedPublications, List<Publication> insertedPublications) {
					logger.info("Remote changes completed succesfully, {} changes found, {} updated publications.",
							totalChanges, updatedPublications.size());
					syncFinished(context, true, totalChanges, updatedPublications, insertedPublications);
				}
			});
		}
	}
	
	/**
	 * Called when sync completes, this will handle the clean-up + any user interaction
	 * 
	 * @param context An optional context
	 * @param success Flag showing if sync succeeded
	 * @param totalChanges The total number of changes we've processed
	 * @param updatedPublications List of newly fetched document objects that have been updated remotely and need to be re-downloaded
	 * @param insertedPublications List of document objects that have been inserted and need to immediately download it or let the user know / prompt him
	 */
	protected void syncFinished(Context context, boolean success, int totalChanges, List<Publication> updatedPublications,
			List<Publication> insertedPublications) {
		// Stop advertising that we are still syncing
		isSyncInProgress = false;
		
		// Handle updated publications
		if (updatedPublications != null && updatedPublications.size() > 0)
		{
			// Updated publications are checked for re-download before inserted ones are handled.
			// Both lists are empty or null after a failed sync.
			for (Publication pub : updatedPublications)
				processUpdatedPublication(pub);
		}
		
		// Handle inserted publications
		if (insertedPublications != null && insertedPublications.size() > 0) {
			for (Publication pub : insertedPublications)
				processInsertedPublication(context, pub);
		}
		
		// Broadcast an event about it
		dispatchSyncEvent(success, totalChanges);
	}
	
	/**
	 * Tells all the observers that sync is done
	 * 
	 * @param success Flag showing if sync succeeded
	 * @param totalChanges Total number of changes received during the sync process
	 */
	protected void dispatchSyncEvent(boolean success, int totalChanges)
	{
		// The event is posted only while this manager is registered. The constructor registers it.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().post(new SyncEvent(success, totalChanges));
	}
	
	/**
	 * Checks if an updated publication needs to be re-downloaded and notifies the observers if so
	 * 
	 * @param updatedPublication The updated Publication object
	 */
	protected void processUpdatedPublication(final Publication updatedPublication)
	{
		// We need to redownload the document in case it is already downloaded and
		// its downloaded version is lesser than the new document version
		PublicationDownloadState downloadState = updatedPublication.getDownloadStateEnum();
		// A re-download is announced only for completed downloads whose stored version is older.
		// For example, downloaded version 3 against version 4 posts the event, while 4 against 4
		// does nothing.
		if (downloadState == PublicationDownloadState.FINISHED &&
			updatedPublication.getDownloadedVersion() < updatedPublication.getVersion())
		{
			// Post an event to notify observers of the downloaded document update
			EventBus.getDefault().post(new DownloadedPublicationUpdatedEvent(updatedPublication));
		}
	}
	
	/**
	 * Checks if an inserted publication needs to be automatically downloaded or send a
	 * push-notification if it needs to be downloaded manually.
	 * 
	 * @param context An optional context
	 * @param insertedPublication The inserted Publication object
	 */
	@SuppressWarnings("incomplete-switch")
	protected void processInsertedPublication(Context context, final Publication insertedPublication)
	{
		// Without a context there is nothing we can do
		if (context == null)
		{
			return;
		}
		
		// Figure out if the application is running or not
		boolean applicationInForeground = ApplicationManager.getInstance().isApplicationInForeground();
		
		// Get the publication downloader
		PublicationDownloader downloader = insertedPublication.getDownloader();
		
		// The general procedure here is to eliminate the in-process or finished download
		// cases, check if the user wants to automatically download the issues and depending
		// on the application's state, trigger the download or start the service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean automaticallyDownload = prefs.getBoolean("automatic_download_key", false);
		boolean cellularAllowed = prefs.getBoolean("automatic_download_via_cellular_data_key", false);
		boolean isOnWiFi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).isConnected();

		// If the user does not want to auto-download the doc, or cannot over this connection, notify instead
		if (!automaticallyDownload || (!cellularAllowed && !isOnWiFi))
		{
			// Put up a notification
			// Create the intent we need to use
			Intent intent = new Intent(context, LibraryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Mark it as coming from remote notification & add the pub id
			intent.putExtra("new_publication_available", true);
			intent.putExtra("product-identifier", insertedPublication.getProductIdentifier());

			// Create the pending intent to launch the activity, one per publication (its local record id)
			PendingIntent contentIntent = PendingIntent.getActivity(context, insertedPublication.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Build the notification
			NotificationCompat.Builder builder;
			
			builder = new NotificationCompat.Builder(context, "default_channel_id");

			builder.setContentTitle(insertedPublication.getName());
			builder.setContentText(context.getResources().getString(R.string.Application_NewIssueAvailableToDownloadNotification_Body));
			builder.setSubText(context.getResources().getString(R.string.Library_ReadButton_Title));
			builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(context));
			builder.setColor(NotificationIconSupport.getHighlightColor(context));
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			builder.setContentIntent(contentIntent);
			builder.setAutoCancel(true);
			
			// Post the notification
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the local record id, so a second notification for the same
			// publication replaces the first. Ids above Integer.MAX_VALUE are truncated by
			// intValue().
			notificationManager.notify(insertedPublication.getId().intValue(), builder.build());
			
			// No automatic download, nothing to do
			return;
		}
		
		
		// Now, depending on the application's state, either trigger this from here or
		// start the service
		boolean startedDownload = false;
		
		// Intent for the service that handles the publication in the background
		Intent i = null;
		
		// States that are already being handled, finished or waiting end here without a
		// notification or a download.
		switch (PublicationActionConfigurator.configure(insertedPublication))
		{
			case DELETING:
			case DOWNLOADING_OR_UNPACKING:
			case FINISHED:
			case WAITING:
				return;
				
			case IS_PURCHASED:
			{
				if (!applicationInForeground)
				{
					i = new Intent(context, NewIssueAvailableForDownloadService.class);
					i.putExtra("product-identifier", insertedPublication.getProductIdentifier());
				}
				else if (downloader != null)
				{
					startedDownload = true;
					insertedPublication.getDownloader().initiateDownload();
				}
				
				break;
			}
			
			case IS_FREE:
			{
				if (!applicationInForeground)
				{
					i = new Intent(context, NewIssueAvailableForDownloadService.class);
					i.putExtra("product-identifier", insertedPublication.getProductIdentifier());
				}
				else if (downloader != null)
				{
					startedDownload = true;
					insertedPublication.setPurchaseTypeEnum(PurchaseType.FREE);
					insertedPublication.getDownloader().initiateDownload();
				}
				
				break;
			}
			
			case IS_SANDBOX_UNAVAILABLE_PRICE:
			{
				if (!applicationInForeground)
				{
					i = new Intent(context, NewIssueAvailableForDownloadService.class);
					i.putExtra("product-identifier", insertedPublication.getProductIdentifier());
				}
				else
				{
					PublicationActionConfigurator.priceUnavailableAlertSandboxForPublication(insertedPublication).show();
				}
				
				break;
			}
			
			case IS_SANDBOX_WITH_PRICE:
			{
				if (!applicationInForeground)
				{
					i = new Intent(context, NewIssueAvailableForDownloadService.class);
					i.putExtra("product-identifier", insertedPublication.getProductIdentifier());
				}
				else
				{
					PublicationActionConfigurator.sandboxPurchaseConfirmationAlertForPublication(insertedPublication).show();
				}
				
				break;
			}
			
			case DOWNLOAD_VIA_SUBSCRIPTIONS:
			{
				//Get the active subscription's type and set it for the publication
				boolean printSubscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).
					getActiveSubscriptionIntervalForDate(insertedPublication.getReleaseDate()).getSubscription().
					getTypeEnum() == SubscriptionType.PRINT;
				insertedPublication.setPurchaseTypeEnum(printSubscription ? PurchaseType.EXTERNAL_SUBSCRIPTION
						: PurchaseType.MARKET_SUBSCRIPTION);
					
				if (!applicationInForeground)
				{
					i = new Intent(context, NewIssueAvailableForDownloadService.class);
					i.putExtra("product-identifier", insertedPublication.getProductIdentifier());
				}
				else if (downloader != null)
				{
					startedDownload = true;
					downloader.initiateDownload();
				}
				
				break;
			}
		}
		
		// The service starts only on the background paths. Foreground paths either started the
		// download directly or showed an alert, and in both cases i stays null.
		if (!startedDownload && i != null)
		{
			// Fully trigger it
			context.startService(i);
		}
	}
	
	/**
	 * Processes the JSON response received from the server and updates all the local entities
	 * with the newly-changed values.
	 * 
	 * @param json JSON Result received from the API
	 * @param isFirstSync If this is the first time running sync
	 * @param completionHandler Completion handler for when the sync operation finishes
	 */
	protected void processRemoteChanges (JSONObject json, Boolean isFirstSync, SyncProcessCompletionHandler completionHandler)
	{
		// Changes we've obtained / processed
		int totalChanges = 0;
		
		// Updated & inserted PUBLICATION objects - we will retrieve these objects if they need
		// to be re-downloaded or automatically downloaded
		List<Publication> updatedPublications = new ArrayList<Publication>();
		List<Publication> insertedPublications = new ArrayList<Publication>();
		
		// Iterate over all the entity names here
		logger.info("Going to process remote changes with JSON response:");
		logger.info(json.toString());
		
		for (String entityName: syncingEntityNames)
		{
			logger.info("Syncing entity: " + entityName);
			
			// Get the class object corresponding to the entity name and grab its DAO
			Class<BasicSyncEntity> entityClass = getClassForEntityName(entityName);
			AbstractDao<BasicSyncEntity, Long> dao = getDaoForEntityClass(entityClass);
			
			// Get the collection identifier for the class we are dealing with
			String syncCollectionIdentifier = getSyncCollectionIdentifierForEntityClass(entityClass);
			
			// Maintain a list of all the new & updated objects so we only run the DAO once per batch
			ArrayList<BasicSyncEntity> newObjects = new ArrayList<BasicSyncEntity>();
			ArrayList<BasicSyncEntity> updatedObjects = new ArrayList<BasicSyncEntity>();
			
			// Maintain an internal variable that checks whether this entity
			// is a Publication: this is used to check if a Publication needs re-downloading
			// or automatic-downloading
			Boolean entityIsPublication = entityClass.equals(Publication.class);
			
			try {
				// Get the collection array for that entity
				if (syncCollectionIdentifier != null) {
					JSONArray elementArray = json.getJSONArray(syncCollectionIdentifier);
					if (elementArray != null) {
						for (int i = 0; i < elementArray.length(); i++) {
							JSONObject elementJSON = null;
							BasicSyncEntity entityObject = null;
							
							elementJSON = elementArray.getJSONObject(i);
							
							Boolean previouslyHadTitles = false;
							
							// Grab an existing object using the server's ID
							if (!isFirstSync) {
								// On a first sync the lookup is skipped, so every element is
								// created and inserted. A repeated id within one response would
								// then produce two records.
								entityObject = recordWithIdForEntity(elementJSON.getLong("id"), dao);
							} else {
								// If this is the first sync, skip the getting part
								entityObject = null;
							}
							
							// No such object exists, create it
							if (entityObject == null) {
								// A new title outside the first sync means the title changed
								if (entityClass.equals(Title.class) && !isFirstSync)
									previouslyHadTitles = true;
								
								// Instantiate the new object and do the necessary marks for this run
								entityObject = newInstanceForEntity(entityClass);
								
								// A new object is placed in both newObjects and updatedObjects. It
								// is inserted first and then updated in the same pass, so both
								// batches run against the same instances.
								newObjects.add(entityObject);		
								
								// If this is the publication entity, mark it - inserted publications
								// need to be automatically downloaded or added to the downloads queue,
								// depending on the user's preferences
								if (entityIsPublication)
									insertedPublications.add((Publication) entityObject);
							}
							else
							{
								// If this is the publication entity, mark it - updated publications
								// need to be re-downloaded if they were already downloaded
								if (entityIsPublication)
									updatedPublications.add((Publication) entityObject);
							}
							
							// Now, parse JSON and update the instance
							if (!entityObject.updateWithJSONObject(elementJSON, LibraryCpgManager.getInstance().
									getEntity(LibraryPersistentStore.class).getWritableSession()))
								logger.warn("Failed to update {} with change {}", entityClass, elementJSON);
						
							updatedObjects.add(entityObject);
							
							// Register that we've gotten a change
							totalChanges++;
							
							// Handle title changes
							if (previouslyHadTitles) {
								// dao.deleteAll() here removes the Title rows already stored. The
								// new title is only in newObjects and is inserted at the end of
								// this entity's loop, after the purge. Any title in the same
								// response that was updated rather than created is also in
								// updatedObjects, but its row is already gone.
								handleTitleChange((Title) entityObject, dao);
								previouslyHadTitles = false;
							}
						}
						
						// We've processed all objects for this entity
						if (elementArray.length () > 0)
							logger.info("Sync processed {} instances of {}", elementArray.length(), entityName);
					}
				}
				else
				{
					// We're dealing with a standalone object
					JSONObject elementJSON = null;
					// A missing or non-object element leaves elementJSON null, so this entity is
					// skipped without counting a change.
					try {
						elementJSON = json.getJSONObject(getSyncElementIdentifierForEntityClass(entityClass));
					}
					catch (Exception e)
					{
						elementJSON = null;
					}
					
					// We do a similar thing: do we have ANY object
					// available?
					if (elementJSON != null) {
						BasicSyncEntity entityObject = anyRecordForEntity(dao);
						
						// No such object exists, create it
						if (entityObject == null) {
							// No stale objects, create it
							entityObject = newInstanceForEntity(entityClass);
							newObjects.add(entityObject);
						}
						
						// Now, parse JSON and update the instance
						if (!entityObject.updateWithJSONObject(elementJSON, LibraryCpgManager.getInstance().
									getEntity(LibraryPersistentStore.class).getWritableSession()))
							logger.warn("Failed to update {} with change {}", entityClass, elementJSON);
						
						updatedObjects.add(entityObject);
						
						// Register that we've gotten a change
						totalChanges++;
						
						logger.info("Sync processed single instance of {}", entityClass);
					}
				}
				
			} catch (JSONException e)
			{
				logger.error("Error parsing JSON object: ", e);
			}
			
			// Now, batch-update the objects processed so far
			if (newObjects.size() > 0)
				dao.insertInTx(newObjects);
			if (updatedObjects.size() > 0)
				dao.updateInTx(updatedObjects);
		}
		
		// Call the completion handler (and finish all the remote processing)
		completionHandler.onComplete(totalChanges, updatedPublications, insertedPublications);
	}
	
	/**
	 * Does any required handling when a title change is registered
	 * 
	 * Since the title changed, this entity's records, the market subscriptions
	 * and all the publications are purged.
	 */
	protected void handleTitleChange(Title newTitle, AbstractDao<BasicSyncEntity, Long> dao)
	{
		dao.deleteAll();
		
		// Only market subscriptions are removed on a title change. Other subscription kinds are
		// kept.
		LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).deleteAllMarketSubscriptions();
		LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteAllPublications();
	}

	/**
	 * Factory method for obtaining the class objects of all run-time instantiations
	 */
	private Class<BasicSyncEntity> getClassForEntityName (String entityName)
	{
		Class<BasicSyncEntity> entityClass = null;
		
		try {
			// An unknown name yields null. Callers pass the result on without checking it.
			entityClass = (Class<BasicSyncEntity>) Class.forName(entityName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return entityClass;
	}
	
	/**
	 * Factory method for obtaining the DAOs of all the entities we want to sync
	 */
	protected AbstractDao<BasicSyncEntity, Long> getDaoForEntityClass (Class<BasicSyncEntity> entityClass)
	{
		return (AbstractDao<BasicSyncEntity, Long>) LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).
				getWritableSession().getDao(entityClass);
	}
	
	/**
	 * Returns a record having the given record ID
	 * 
	 * @param recordId The server ID of that object 
	 * @param dao The DAO of the entity you're looking for
	 * 
	 * @return An object of the entity given by dao if one exists, null otherwise
	 */
	private BasicSyncEntity recordWithIdForEntity(Long recordId, AbstractDao<BasicSyncEntity, Long> dao)
	{
		// Simple where condition that gets an object with the given ID
		WhereCondition whereCondition = new WhereCondition.StringCondition("RECORD_ID = " +
				recordId.toString());
		
		// The server id is matched against RECORD_ID, not the local primary key. Only the first
		// match is used.
		List<BasicSyncEntity> result = dao.queryBuilder().where(whereCondition).limit(1).build().list();
		if (result != null && result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns any object for the class specified
	 */
	private BasicSyncEntity anyRecordForEntity(AbstractDao<BasicSyncEntity, Long>dao)
	{
		// Standalone entities keep a single record, so any existing row is the one to overwrite.
		List<BasicSyncEntity> result = dao.queryBuilder().limit(1).build().list();
		if (result != null && result.size() > 0)
		{
			return result.get(0);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Get the identifier we'll have in the incoming JSON for the collection
	 * where we expect to have all the objects we're looking for
	 */
	private String getSyncCollectionIdentifierForEntityClass (Class<BasicSyncEntity> entityClass)
	{
		// Use reflection to invoke the function
		try {
			Method method = entityClass.getDeclaredMethod("getSyncCollectionIdentifier");
			
			// The method is invoked reflectively with the Class object as receiver. This only
			// works because the invoked method is static, so the receiver is ignored. Any failure
			// logs the error and returns null, and processRemoteChanges then takes the
			// standalone-element branch.
			return (String)method.invoke(entityClass);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Get the identifier we'll have in the incoming JSON for the element
	 * where we expect to have the object we're looking for
	 */
	private String getSyncElementIdentifierForEntityClass (Class<BasicSyncEntity> entityClass)
	{
		// Use reflection to invoke the function
		try {
			Method method = entityClass.getDeclaredMethod("getSyncElementIdentifier");
			
			// This is the same reflective static call as for the collection identifier. A null
			// return makes getJSONObject throw, and that is caught as a missing element.
			return (String)method.invoke(entityClass);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns an empty instance of the class specified by the parameter entityClass
	 */
	private BasicSyncEntity newInstanceForEntity(Class<BasicSyncEntity> entityClass)
	{
		// Instantiate & return a new object of the class specified
		try {
			// This requires a public no-argument constructor. On failure it returns null.
			return entityClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the date in UTC format of the latest modification date among
	 * all the syncing entities
	 */
	public Date getLatestModificationDateForSyncingEntities() {
		// Start off with the beginning of this date & time
		Date latestModificationDate = new Date(0);
		
		// Iterate over all the entities we're syncing
		for (String entityName: syncingEntityNames)
		{		
			// Get the latest modification date for this entity and compare it to the latest
			// modification date
			Date modificationDate = getLatestModificationDateForEntity(getClassForEntityName(entityName));
			// An entity with no rows returns null and does not move the date. If all entities are
			// empty, the result stays at epoch 0.
			if (modificationDate != null && modificationDate.after(latestModificationDate))
			{
				latestModificationDate = modificationDate;
			}
		}
		
		// Check if we need to reset the sync in case something occurred
		if (ApplicationManager.getInstance().getForceFullResync())
		{
			ApplicationManager.getInstance().setForceFullResync(false);
			// Epoch plus one millisecond asks the server for everything, like a first sync. It
			// stays unequal to new Date(0), though, so handleSyncResponse does not treat it as a
			// first sync. Existing records are looked up and updated instead of inserted again.
			// The flag is cleared before returning, so only the next sync is a full one.
			latestModificationDate = new Date(1);
		}
		
		return latestModificationDate;
	}
	
	/**
	 * Returns the date in UTC format of the latest modification date for the given entity
	 */
	private Date getLatestModificationDateForEntity(Class<BasicSyncEntity> entityClass)
	{
		// Build the query and execute it with a raw ordering clause
		AbstractDao<BasicSyncEntity, Long> dao = getDaoForEntityClass(entityClass);
		// This raw clause is appended to the DAO's select, which aliases the table as T. Only the
		// newest row is fetched.
		String orderCondition = " ORDER BY T.'MODIFICATION_DATE' DESC LIMIT 1";
		
		// Run the query to get the latest modified object
		List<BasicSyncEntity> latestModifiedObjects = dao.queryRawCreate(orderCondition).list();
		if (latestModifiedObjects != null && latestModifiedObjects.size() > 0)
		{
			return latestModifiedObjects.get(0).getModificationDate();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Handles any errors raised by the incoming sync response. This method allows handling and / or subclassing
	 * to provide specific processing work.
	 */
	protected boolean handleSyncErrorResponse(JSONObject syncResponse, Context context)
	{
		// By default, this doesn't do anything.
		return false;
	}

	/**
	 * Callback used to handle (and break-out) all the changes handled remotely
	 */
	public interface SyncProcessCompletionHandler {
		
		/**
		 * Called when the sync processing finishes
		 * 
		 * @param totalChanges The total number of changes we've got
		 * @param updatedPublications List of Publication objects that were remotely updated
		 * @param insertedPublications List of Publication objects that were newly inserted
		 */
		public void onComplete(int totalChanges, 
				List<Publication> updatedPublications,
				List<Publication> insertedPublications);
	}
}
