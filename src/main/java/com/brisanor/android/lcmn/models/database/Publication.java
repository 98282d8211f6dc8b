/*
 * Publication is a database entity for one publication, with lazily loaded links to its price,
 * title, tags, keywords and previews. It must be attached to a DAO session through __setDaoSession
 * before relations are read or update, delete or refresh is called, otherwise those throw
 * DaoException. updateWithJSONObject applies a server record: it rewrites the tag links, copies
 * scalar fields, adjusts purchase and price state, and drops cached previews and keywords. Files
 * live in a folder named after recordId. deleteStorredFiles marks the row DELETING, removes that
 * folder on a worker thread, then resets the row through a Handler.
 */
package com.brisanor.android.lcmn.models.database;

import android.os.Handler;
import android.os.Message;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.PublicationTagsStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publication extends BasicSyncEntity {

	public interface DeleteStoredFilesListener{
		public void onStart();
		public void onEnd();
	}
	private PublicationDownloader downloader;
	
	/**
	 * Built once per instance by PublicationStore and cached, so later calls return the same
	 * downloader.
	 */
	public PublicationDownloader getDownloader(){
		if(downloader == null){
			downloader = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).instantiatePublicationDownloader(this);
		}
		return downloader;
	}
	
	@Override
	public boolean equals(Object o){
		// Two publications are equal when recordId and modificationDate match to the millisecond.
		// Both dates must be non-null, or getTime throws NullPointerException. Any other kind of
		// object falls back to BasicSyncEntity's equals.
		if(o != null && o instanceof Publication){
			Publication p = (Publication) o;
			return (p.getRecordId() == getRecordId() && p.getModificationDate().getTime()== getModificationDate().getTime());
		}
		return super.equals(o);
	}
	
	/**
	 * Set by deleteStorredFiles and read by the handler once the worker thread finishes, so it
	 * must not change mid-deletion.
	 */
	private DeleteStoredFilesListener mDeleteStorredFilesListener;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this entity, so
	 * handleMessage runs there and not on the deletion thread.
	 */
	protected Handler deleteStoredFilesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Resets the row once the files are gone: state NONE and downloadedVersion 0 are
			// persisted. update throws DaoException if the entity is detached. The listener hears
			// onEnd only after the write.
			setDownloadStateEnum(PublicationDownloadState.NONE);
		    	setDownloadedVersion(0f);
		    	update();
		    	if(mDeleteStorredFilesListener != null){
		    		mDeleteStorredFilesListener.onEnd();
			    	}
		}
	};
	
	protected final Runnable deleteStoredFilesRunnable = new Runnable() {

	    @Override
	    public void run() {
	    	// getStorageRootPath creates the folder if it is missing, so this call always has a
	    	// directory to delete, even an empty one.
	    	DeleteRecursive(new File(getStorageRootPath()));
	    	// Hands control back to the handler's thread, so the database update and onEnd run
	    	// there.
	    	deleteStoredFilesHandler.sendEmptyMessage(0);
		  
	    }
	};

    public Publication() {
    }

    public Publication(Long id) {
        this.id = id;
    }

    /**
     * Sets every column. The relation caches and their resolved keys stay null, so price, title
     * and the lists are loaded on first access.
     */
    public Publication(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String coverImageURL, Integer currentReadingPage, Integer downloadState, Float downloadedVersion, Float fileFormatVersion, Float version, Boolean isFree, Boolean isSandbox, String libraryZIPURL, String name, Integer origin, Integer previewsAvailability, String productIdentifier, Integer purchaseType, java.util.Date releaseDate, String sampleURL, Long sizeInBytes, Double coverAspectRatio, Boolean clearedForSale, java.util.Date lastReadDate, java.util.Date downloadDate, long fk_price_id, long fk_title_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.coverImageURL = coverImageURL;
        this.currentReadingPage = currentReadingPage;
        this.downloadState = downloadState;
        this.downloadedVersion = downloadedVersion;
        this.fileFormatVersion = fileFormatVersion;
        this.version = version;
        this.isFree = isFree;
        this.isSandbox = isSandbox;
        this.libraryZIPURL = libraryZIPURL;
        this.name = name;
        this.origin = origin;
        this.previewsAvailability = previewsAvailability;
        this.productIdentifier = productIdentifier;
        this.purchaseType = purchaseType;
        this.releaseDate = releaseDate;
        this.sampleURL = sampleURL;
        this.sizeInBytes = sizeInBytes;
        this.coverAspectRatio = coverAspectRatio;
        this.clearedForSale = clearedForSale;
        this.lastReadDate = lastReadDate;
        this.downloadDate = downloadDate;
        this.fk_price_id = fk_price_id;
        this.fk_title_id = fk_title_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null also clears myDao, which makes update, delete and refresh throw until a
        // session is set again.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPublicationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    public Integer getCurrentReadingPage() {
        return currentReadingPage;
    }

    public void setCurrentReadingPage(Integer currentReadingPage) {
        this.currentReadingPage = currentReadingPage;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    public Float getDownloadedVersion() {
        return downloadedVersion;
    }

    public void setDownloadedVersion(Float downloadedVersion) {
        this.downloadedVersion = downloadedVersion;
    }

    public Float getFileFormatVersion() {
        return fileFormatVersion;
    }

    public void setFileFormatVersion(Float fileFormatVersion) {
        this.fileFormatVersion = fileFormatVersion;
    }

    public Float getVersion() {
        return version;
    }

    public void setVersion(Float version) {
        this.version = version;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public String getLibraryZIPURL() {
        return libraryZIPURL;
    }

    public void setLibraryZIPURL(String libraryZIPURL) {
        this.libraryZIPURL = libraryZIPURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrigin() {
        return origin;
    }

    public void setOrigin(Integer origin) {
        this.origin = origin;
    }

    public Integer getPreviewsAvailability() {
        return previewsAvailability;
    }

    public void setPreviewsAvailability(Integer previewsAvailability) {
        this.previewsAvailability = previewsAvailability;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public Integer getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(Integer purchaseType) {
        this.purchaseType = purchaseType;
    }

    public java.util.Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(java.util.Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getSampleURL() {
        return sampleURL;
    }

    public void setSampleURL(String sampleURL) {
        this.sampleURL = sampleURL;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public Double getCoverAspectRatio() {
        return coverAspectRatio;
    }

    public void setCoverAspectRatio(Double coverAspectRatio) {
        this.coverAspectRatio = coverAspectRatio;
    }

    public Boolean getClearedForSale() {
        return clearedForSale;
    }

    public void setClearedForSale(Boolean clearedForSale) {
        this.clearedForSale = clearedForSale;
    }

    public java.util.Date getLastReadDate() {
        return lastReadDate;
    }

    public void setLastReadDate(java.util.Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public long getFk_price_id() {
        return fk_price_id;
    }

    public void setFk_price_id(long fk_price_id) {
        // Changing the key does not clear the cached price, but getPrice compares it with
        // price__resolvedKey and reloads. For example, a resolved key of 5 with fk_price_id set to
        // 7 makes the next getPrice load id 7.
        this.fk_price_id = fk_price_id;
    }

    public long getFk_title_id() {
        return fk_title_id;
    }

    public void setFk_title_id(long fk_title_id) {
        this.fk_title_id = fk_title_id;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        long __key = this.fk_price_id;
        // Reloads when nothing is resolved yet or the foreign key changed since the last load. The
        // load runs outside the lock, and only the two cached fields are assigned together under
        // it.
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Price priceNew = daoSession.getPriceDao().load(__key);
            synchronized (this) {
                price = priceNew;
            	price__resolvedKey = __key;
            }
        }
        return price;
    }

    public void setPrice(Price price) {
        if (price == null) {
            throw new DaoException("To-one property 'fk_price_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.price = price;
            // Key, cached object and resolved key are updated together, so the next getPrice
            // returns this object without a database load.
            fk_price_id = price.getId();
            price__resolvedKey = fk_price_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Title getTitle() {
        long __key = this.fk_title_id;
        // Same scheme as getPrice: the title is loaded by fk_title_id only when the key differs
        // from title__resolvedKey.
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Title titleNew = daoSession.getTitleDao().load(__key);
            synchronized (this) {
                title = titleNew;
            	title__resolvedKey = __key;
            }
        }
        return title;
    }

    public void setTitle(Title title) {
        if (title == null) {
            throw new DaoException("To-one property 'fk_title_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.title = title;
            // Keeps fk_title_id and title__resolvedKey equal, so getTitle will not query again.
            fk_title_id = title.getId();
            title__resolvedKey = fk_title_id;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PublicationTag> getPublicationTags() {
        if (publicationTags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Queried by the local row id, not by recordId. The query runs outside the lock.
            List<PublicationTag> publicationTagsNew = daoSession.getPublicationTagDao()._queryPublication_PublicationTags(id);
            synchronized (this) {
                // Checked again under the lock, so when two threads race the first stored list
                // wins and both callers get the same list.
                if(publicationTags == null) {
                    publicationTags = publicationTagsNew;
                }
            }
        }
        return publicationTags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPublicationTags() {
        publicationTags = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Keyword> getKeywords() {
        if (keywords == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loaded by local id and cached in the same way as the tags.
            List<Keyword> keywordsNew = daoSession.getKeywordDao()._queryPublication_Keywords(id);
            synchronized (this) {
                if(keywords == null) {
                    keywords = keywordsNew;
                }
            }
        }
        return keywords;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetKeywords() {
        keywords = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PublicationPreview> getPreviews() {
        if (previews == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Loaded by local id and cached in the same way as the tags.
            List<PublicationPreview> previewsNew = daoSession.getPublicationPreviewDao()._queryPublication_Previews(id);
            synchronized (this) {
                if(previews == null) {
                    previews = previewsNew;
                }
            }
        }
        return previews;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPreviews() {
        previews = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
      * Entity must attached to an entity context.
      */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
      * Entity must attached to an entity context.
      */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
      * Entity must attached to an entity context.
      */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Used for active entity operations. */
    private transient PublicationDao myDao;

    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String coverImageURL;
    private Integer currentReadingPage;
    private Integer downloadState;
    private Float downloadedVersion;
    private Float fileFormatVersion;
    private Float version;
    private Boolean isFree;
    private Boolean isSandbox;
    private String libraryZIPURL;
    private String name;
    private Integer origin;
    private Integer previewsAvailability;
    private String productIdentifier;
    private Integer purchaseType;
    private java.util.Date releaseDate;
    private String sampleURL;
    private Long sizeInBytes;
    private Double coverAspectRatio;
    private Boolean clearedForSale;
    private java.util.Date lastReadDate;
    private java.util.Date downloadDate;
    private long fk_price_id;
    private long fk_title_id;
    private Price price;
    /**
     * Null means the price has not been loaded yet. Otherwise it holds the key that price was
     * loaded with.
     */
    private Long price__resolvedKey;

    private Title title;
    private Long title__resolvedKey;

    /**
     * A null list means "not loaded". The get methods query on null, and the reset methods set it
     * back to null.
     */
    private List<PublicationTag> publicationTags;
    private List<Keyword> keywords;
    private List<PublicationPreview> previews;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

	/**
	 * A null purchaseType reads as NONE, so an unset value counts as not purchased.
	 */
	public boolean isPurchased() {
		return getPurchaseTypeEnum() != PurchaseType.NONE;
	}
	
	public PublicationPreviewsAvailability getPreviewsAvailabilityEnum(){
		return PublicationPreviewsAvailability.fromInt(getPreviewsAvailability());
	}
	public void setPreviewsAvailabilityEnum(PublicationPreviewsAvailability value){
		setPreviewsAvailability(value.toInt());
	}
	
	public PublicationOrigin getOriginEnum(){
		return PublicationOrigin.fromInt(getOrigin());
	}
	public void setOriginEnum(PublicationOrigin value){
		// Writes the field directly, which has the same effect as setOrigin.
		origin = value.toInt();
	}
	
	
	public PublicationDownloadState getDownloadStateEnum(){
		// A null stored state reads as NONE instead of being passed to fromInt.
		if(getDownloadState() == null){
			return PublicationDownloadState.NONE;
		}else
			return PublicationDownloadState.fromInt(getDownloadState());
	}
	public void setDownloadStateEnum(PublicationDownloadState value){
		downloadState = value.toInt();
	}
	
	public PurchaseType getPurchaseTypeEnum(){
		if(getPurchaseType() == null){
			return PurchaseType.NONE;
		}else
			return PurchaseType.fromInt(getPurchaseType());
	}
	public void setPurchaseTypeEnum(PurchaseType value){
		purchaseType = value.toInt();
	}

	@Override
	public Boolean updateWithJSONObject(JSONObject json, DaoSession daoSession)
			throws JSONException {
		// When the base class declines the record, nothing here is applied and false is returned.
		if(!super.updateWithJSONObject(json, daoSession))
			return false;
		
    	// Looks up the title by the server's titleId. If the store returns null, setTitle throws
    	// DaoException and the rest of the update is skipped.
    	setTitle(LibraryCpgManager.getInstance().getEntity(TitleStore.class).getRecordWithId(json.getLong("titleId")));
    	
    	// Tags change only when the key is present. All existing links for this recordId are
    	// removed first, so the array replaces the old set instead of being added to it.
    	if(json.has("tags")){
    		
    		PublicationTagsStore pubTagStore = LibraryCpgManager.getInstance().getEntity(PublicationTagsStore.class);
    		pubTagStore.removeAllForPubRecordId(getRecordId());
    		
    		JSONArray tags = json.getJSONArray("tags");
    		if(tags.length() > 0){
    			List<PublicationTag> entities = new ArrayList<PublicationTag>();
    			for(int i = 0; i <tags.length(); i++){
    				Long tagId = tags.getLong(i);
    				// A link that the store still reports is not inserted again. Each new link
    				// stores recordId as its publication key.
    				PublicationTag pubTag = pubTagStore.getRecordWithTagIdAndPubRecordId(tagId, getRecordId());
    				if(pubTag == null){
    					pubTag = new PublicationTag();
    					pubTag.setFk_tag_id(tagId);
    					pubTag.setFk_publication_id(getRecordId());
    					entities.add(pubTag);
    				}
    			}
    			// All new links go into a single transaction. An empty array leaves the
    			// publication with no tags, because removal already ran.
    			PublicationTag.getDao().insertOrReplaceInTx(entities);
    		}
    	}

    	setName(json.getString("name"));
    	setProductIdentifier(json.getString("appStoreProductIdentifier"));
    	// The server sends seconds and Date expects milliseconds. For example, 1500000000 becomes
    	// 1500000000000 ms.
    	setReleaseDate(new Date(json.getLong("releaseDate")*1000));
    	setIsSandbox(json.getBoolean("sandbox"));
    	// The JSON double is narrowed to float, so extra precision is lost.
    	setFileFormatVersion(Float.valueOf((float)json.getDouble("formatVersion")));
    	setVersion(Float.valueOf((float)json.getDouble("version")));
    	setCoverAspectRatio(json.getDouble("coverAspectRatio"));
    	setClearedForSale(json.getBoolean("clearedForSale"));
    	Boolean isFreeLocal = json.getBoolean("isFree");
    	// When a publication stops being free, a purchase recorded as FREE is cleared. For
    	// example, stored isFree true, JSON isFree false and purchase FREE give NONE, and
    	// isPurchased then returns false.
    	if(getIsFree() != null && getIsFree() && !isFreeLocal && getPurchaseTypeEnum() == PurchaseType.FREE){
    		setPurchaseTypeEnum(PurchaseType.NONE);
    	}
    	setIsFree(isFreeLocal);
    	if(getIsFree() == null){
    		setIsFree(false);
    	}

    	// Uses the cached price field, so a price that was never loaded is left alone. Uses the
    	// daoSession passed in, not the entity's own session.
    	if(isFree && price != null){        		 
    		daoSession.getPriceDao().delete(getPrice());
    	}
    	// Any cached price object is flagged dirty and written back through the same session.
    	if(price != null){
    		price.setIsDirty(true);
    		daoSession.getPriceDao().update(price);        		
    	}
    	
    	// Every record applied here is marked as coming from the content server. Previews
    	// availability becomes UNKNOWN until it is checked again.
    	setOriginEnum(PublicationOrigin.CONTENT_SERVER);
    	setCoverImageURL(json.getString("coverURL"));
    	setLibraryZIPURL(json.getString("libraryZIPURL"));
    	setSampleURL(json.getString("sampleURL"));
    	setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.UNKNOWN);
    	
    	// Deletes only previews that were loaded already. A list that was never loaded is left in
    	// the database. The reset makes the next getPreviews query again.
    	if(previews != null){ 
    		daoSession.getPublicationPreviewDao().deleteInTx(getPreviews());
    		resetPreviews();
    	}
    	// Keywords are handled like previews: the cached rows are deleted, then the cache is
    	// cleared.
    	if(keywords != null){
    		daoSession.getKeywordDao().deleteInTx(getKeywords());
    		resetKeywords();
    	}
    	
    	
    	return true; // we updated
	}
	
	/**
	 * With a listener, the row is first saved as DELETING with dates cleared and version 0, and
	 * only then is onStart called. Without a listener, none of that is written, but the worker
	 * thread still runs and the handler later saves state NONE.
	 */
	public void deleteStorredFiles(DeleteStoredFilesListener listener) {
		mDeleteStorredFilesListener = listener;
		if(mDeleteStorredFilesListener != null){
			setDownloadStateEnum(PublicationDownloadState.DELETING);
	    	setLastReadDate(null);
	    	setDownloadDate(null);
	    	setDownloadedVersion(0f);
	    	update();
			mDeleteStorredFilesListener.onStart();
		}
		new Thread(deleteStoredFilesRunnable).start();
	};
	
	/**
	 * Depth-first: children are deleted before their directory, because a directory must be empty
	 * before File.delete can remove it. The results of delete are not checked.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	public File getStorageRootFolder(){
		// The folder is named after recordId. For example, recordId 42 gives
		// "<publicationsDir>/42/". The folder is created if missing, so every call can create
		// directories on disk.
		String rootPath = ApplicationManager.getInstance().getPublicationsDirPath()  + "/" + Long.valueOf(getRecordId()).toString()+"/";
		File root = new File(rootPath);
		if(!root.exists()){
			root.mkdirs();
		}

		return root;
		
	}
	
	public String getStorageRootPath(){
		// The absolute path with a trailing "/", so callers can append file names directly.
		return getStorageRootFolder().getAbsolutePath()+"/";
	}
	
	public String getPreviewRootPath(){
		// A "preview" subfolder under the same recordId folder, created if missing. The path is
		// returned as built, not made absolute.
		String previewPath = ApplicationManager.getInstance().getPublicationsDirPath()  + "/" + Long.valueOf(getRecordId()).toString()+"/preview/";
		File previewRoot = new File(previewPath);
		if(!previewRoot.exists()){
			previewRoot.mkdirs();
		}
		
		return previewPath;
		
	}
	
	public static PublicationDao getDao(){
		// A static accessor that works without an instance. It takes the DAO from the store's
		// readable session, not from an entity's own session.
		return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getPublicationDao();
	}
	
	/**
	 * A fixed identifier for this entity type, returned without touching any instance state.
	 */
	public static String getSyncCollectionIdentifier() {
		return "publications";
	}

}
