/*
 * Holds one SUBSCRIPTION row and resolves its Price and Title lazily by foreign key, and its
 * intervals through the session. It offers delete, update and refresh through SubscriptionDao and
 * updates itself from a JSON sync record. The session arrives through __setDaoSession; relation
 * getters and active methods throw DaoException while it is absent. addSubscriptionInterval relies
 * on getExistingInterval loading the intervals list before it adds to it.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table SUBSCRIPTION.
 */
public class Subscription extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String productIdentifier;
    /**
     * Holds a SubscriptionType integer code; getTypeEnum and setTypeEnum convert it.
     */
    private Integer type;
    private Boolean clearedForSale;
    private long fk_price_id;
    private long fk_title_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionDao myDao;

    private Price price;
    /**
     * Records which fk_price_id the cached price was loaded for; a mismatch triggers a reload.
     */
    private Long price__resolvedKey;

    private Title title;
    private Long title__resolvedKey;

    /**
     * Null until first loaded; resetIntervals sets it back to null.
     */
    private List<SubscriptionInterval> intervals;

    public Subscription() {
    }

    public Subscription(Long id) {
        this.id = id;
    }

    public Subscription(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String productIdentifier, Integer type, Boolean clearedForSale, long fk_price_id, long fk_title_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.productIdentifier = productIdentifier;
        this.type = type;
        this.clearedForSale = clearedForSale;
        this.fk_price_id = fk_price_id;
        this.fk_title_id = fk_title_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also nulls myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getClearedForSale() {
        return clearedForSale;
    }

    public void setClearedForSale(Boolean clearedForSale) {
        this.clearedForSale = clearedForSale;
    }

    public long getFk_price_id() {
        return fk_price_id;
    }

    public void setFk_price_id(long fk_price_id) {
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
        // If fk_price_id goes from 5 to 7 through setFk_price_id, the resolved key 5 no longer
        // matches, so the price is reloaded. A null load result is cached with its key and does
        // not trigger another query.
        long __key = this.fk_price_id;
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            // Only the assignment is locked; two threads may both load, and the later write wins.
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
            fk_price_id = price.getId();
            price__resolvedKey = fk_price_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Title getTitle() {
        long __key = this.fk_title_id;
        // Same caching rule as getPrice, keyed by fk_title_id.
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TitleDao targetDao = daoSession.getTitleDao();
            Title titleNew = targetDao.load(__key);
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
            fk_title_id = title.getId();
            title__resolvedKey = fk_title_id;
        }
    }

	public List<SubscriptionInterval> getIntervals() {
		if (intervals == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			// Copied, as greenDAO hands out an immutable list when there are no intervals yet, and
			// addSubscriptionInterval adds to it.
			List<SubscriptionInterval> intervalsNew = new ArrayList<SubscriptionInterval>(daoSession.getSubscriptionIntervalDao()._querySubscription_Intervals(getId()));
			synchronized (this) {
				// The second check keeps a list another thread assigned in the meantime, so
				// additions made to it are not lost.
				if (intervals == null) {
					intervals = intervalsNew;
				}
			}
		}
		return intervals;
	}
	
	/**
	 * The next getIntervals call queries the database again.
	 */
	public synchronized void resetIntervals() {
		intervals = null;
	}

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }
    
	public SubscriptionInterval addSubscriptionInterval(Date notValidBefore, Date notValidAfter) {
		// getExistingInterval calls getIntervals, which loads the list, so intervals is non-null
		// when the add below runs.
		SubscriptionInterval i = getExistingInterval(notValidBefore, notValidAfter);
		
		if(i == null) {
			i = new SubscriptionInterval();
			// The new interval is inserted first so it has an id and a session before its fields
			// are set; the dates are written afterwards by i.update().
			LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao().insert(i);
	
			i.setNotValidBefore(notValidBefore);
			i.setNotValidAfter(notValidAfter);
			intervals.add(i);
			i.setSubscription(this);
			
			// Both entities are written after linking, so the new dates and link are persisted.
			this.update();
			i.update();
		}
		
		return i;
	}
	
	public SubscriptionInterval getExistingInterval(Date notValidBefore, Date notValidAfter) {
		if (getIntervals() != null && getIntervals().size() > 0) {
			for (SubscriptionInterval i : getIntervals()) {
				if(i.isEqualToSubscriptionInterval(notValidBefore, notValidAfter)) return i;
			}
		}
		
		return null;
	}
	
	public SubscriptionType getTypeEnum()
	{
		return SubscriptionType.fromInt(this.type);
	}
	
	public void setTypeEnum(SubscriptionType s)
	{
		this.setType(s.toInt());
	}
    
	@Override
	public Boolean updateWithJSONObject(JSONObject json, DaoSession session) throws JSONException {
		// A false result from the base update stops processing before any field here changes.
		if (super.updateWithJSONObject(json, session) == false) {
			return false;
		}
		
		// If the lookup yields null, setTitle throws DaoException; a missing titleId key throws
		// JSONException.
		this.setTitle(LibraryCpgManager.getInstance().getEntity(TitleStore.class).getRecordWithId(json.getLong("titleId")));
		
		this.setTypeEnum(SubscriptionType.fromString(json.getString("type")));
		
		this.productIdentifier = json.getString("appStoreProductIdentifier");
		
		// getBoolean throws JSONException when the key is absent.
		this.clearedForSale = json.getBoolean("clearedForSale");
		
		// Only a price already cached by getPrice is marked dirty; an unresolved price is left
		// untouched.
		if(price !=null) {
			price.setIsDirty(true);
	    	session.getPriceDao().update(price);
		}
		
		return true;
	}
	
    public static SubscriptionDao getDao() {
    	// Static access to the DAO through the read session, with no attached entity needed.
    	return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getSubscriptionDao();
    }
    
	public static String getSyncCollectionIdentifier()
	{
		return "subscriptions";
	}
}
