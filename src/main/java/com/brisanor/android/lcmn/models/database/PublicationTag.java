/*
 * Links one publication to one tag as a join row holding both foreign keys. __setDaoSession
 * attaches the DAO session, after which delete works; setPublication and setTag each keep a cached
 * object and its key in step. The static getDao reaches the link DAO through the persistent
 * store's readable session, so it needs no attached entity.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table PUBLICATION_TAG.
 */
public class PublicationTag extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private long fk_publication_id;
    private long fk_tag_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationTagDao myDao;

    /**
     * Cached related objects and the keys they were set for; the setters below write each pair and
     * hold the key equal to the matching foreign key field.
     */
    private Publication publication;
    private Long publication__resolvedKey;

    private Tag tag;
    private Long tag__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public PublicationTag() {
    }

    public PublicationTag(Long id, long recordId, Date modificationDate, Boolean deletedLogical, long fk_publication_id, long fk_tag_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.fk_publication_id = fk_publication_id;
        this.fk_tag_id = fk_tag_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null and delete then throws instead of
        // reaching a DAO.
        myDao = daoSession != null ? daoSession.getPublicationTagDao() : null;
    }

    // KEEP METHODS - put your custom methods here
    public static PublicationTagDao getDao() {
        // Looks up the store's readable session on every call rather than this entity's own
        // session, so it works on a detached entity.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getPublicationTagDao();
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

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    public long getFk_tag_id() {
        return fk_tag_id;
    }

    public void setFk_tag_id(long fk_tag_id) {
        this.fk_tag_id = fk_tag_id;
    }

    public void setPublication(Publication publication) {
        if (publication == null) {
            // Both foreign keys are non-null columns, so each setter rejects null with
            // DaoException before touching any field.
            throw new DaoException("To-one property 'fk_publication_id' has not-null constraint; cannot set to-one to null");
        }    
        // Writes object, key and resolved key under one lock on this entity so the three never
        // appear out of step to another thread locking it.
        synchronized (this) {
            this.publication = publication;
            fk_publication_id = publication.getId();
            publication__resolvedKey = fk_publication_id;
        }
    }

    public void setTag(Tag tag) {
        if (tag == null) {
            throw new DaoException("To-one property 'fk_tag_id' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.tag = tag;
            fk_tag_id = tag.getId();
            tag__resolvedKey = fk_tag_id;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Only an entity whose session was attached via __setDaoSession has myDao set; a newly
        // constructed one throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

}
