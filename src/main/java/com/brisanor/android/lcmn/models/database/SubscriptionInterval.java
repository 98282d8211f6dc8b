/*
 * Stores one validity interval of a subscription: its not-before and not-after dates, the billing
 * transaction that paid for it, a purchase state and the owning subscription's key. Once
 * __setDaoSession attaches it, getSubscription loads the owner lazily by key and update writes
 * changes back. isEqualToSubscriptionInterval compares both bounds by their millisecond values.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table SUBSCRIPTION_INTERVAL.
 */
public class SubscriptionInterval extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    /**
     * Either bound may be null; the comparison below treats two nulls as equal and null against a
     * date as different.
     */
    private Date notValidBefore;
    private Date notValidAfter;
    private String billingTransactionIdentifier;
    private long fk_subscription_id;
    private Integer purchaseState;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionIntervalDao myDao;

    private Subscription subscription;
    /**
     * Key the cached subscription was loaded or set for; getSubscription reloads whenever it
     * differs from fk_subscription_id, so changing the key alone invalidates the cache.
     */
    private Long subscription__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public SubscriptionInterval() {
    }

    public SubscriptionInterval(Long id, long recordId, Date modificationDate, Boolean deletedLogical, Date notValidBefore, Date notValidAfter, String billingTransactionIdentifier, long fk_subscription_id, Integer purchaseState) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.billingTransactionIdentifier = billingTransactionIdentifier;
        this.fk_subscription_id = fk_subscription_id;
        this.purchaseState = purchaseState;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session myDao is null too, so update throws, and getSubscription throws on a
        // cache miss.
        myDao = daoSession != null ? daoSession.getSubscriptionIntervalDao() : null;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * True when both bounds are equal to the given ones, two missing bounds counting as equal.
     */
    public boolean isEqualToSubscriptionInterval(Date notValidBefore, Date notValidAfter) {
        // Both bounds must match: a stored interval with before 1000 ms and after null equals
        // (1000, null) but not (1000, 2000).
        return isSameTime(this.notValidBefore, notValidBefore) && isSameTime(this.notValidAfter, notValidAfter);
    }

    private static boolean isSameTime(Date a, Date b) {
        // Compares the getTime() millisecond values; null matches only null, so a missing bound
        // never equals a set one.
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }
    // KEEP METHODS END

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
    public Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(Date modificationDate) {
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

    public Date getNotValidBefore() {
        return notValidBefore;
    }

    public void setNotValidBefore(Date notValidBefore) {
        this.notValidBefore = notValidBefore;
    }

    public Date getNotValidAfter() {
        return notValidAfter;
    }

    public void setNotValidAfter(Date notValidAfter) {
        this.notValidAfter = notValidAfter;
    }

    public String getBillingTransactionIdentifier() {
        return billingTransactionIdentifier;
    }

    public void setBillingTransactionIdentifier(String billingTransactionIdentifier) {
        this.billingTransactionIdentifier = billingTransactionIdentifier;
    }

    public long getFk_subscription_id() {
        return fk_subscription_id;
    }

    public void setFk_subscription_id(long fk_subscription_id) {
        this.fk_subscription_id = fk_subscription_id;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(Integer purchaseState) {
        this.purchaseState = purchaseState;
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        long __key = this.fk_subscription_id;
        // Reloads when nothing was resolved yet or the foreign key changed since: after
        // setFk_subscription_id(7), the owner cached for key 5 is discarded and key 7 is loaded. A
        // cache hit needs no session.
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            // load returns null when no row has this key; that null is cached with the key, so
            // later calls return null without querying again.
            Subscription subscriptionNew = targetDao.load(__key);
            // The load runs outside the lock; only the object and its key are written together
            // under it.
            synchronized (this) {
                subscription = subscriptionNew;
            	subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        if (subscription == null) {
            throw new DaoException("To-one property 'fk_subscription_id' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.subscription = subscription;
            // Setting an owner copies its id into the foreign key and marks it resolved, so
            // getSubscription returns this object without a load.
            fk_subscription_id = subscription.getId();
            subscription__resolvedKey = fk_subscription_id;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Throws for an entity never attached to a session; update writes the row by its primary
        // key.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

}
