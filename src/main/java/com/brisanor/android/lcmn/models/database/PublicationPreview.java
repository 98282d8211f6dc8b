/*
 * Holds one preview of a publication: title, description, image bytes and display order, plus the
 * owning publication's key. setPublication keeps that key and the cached Publication in step, and
 * clear drops the image while keeping the row's other fields.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table PUBLICATION_PREVIEW.
 */
public class PublicationPreview extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private String title;
    private String description;
    /**
     * Held by reference: getImage and setImage hand over the same array, so a caller changing it
     * changes this preview too.
     */
    private byte[] image;
    /**
     * Boxed, so a row without an order reads as null rather than 0.
     */
    private Integer order;
    private long fk_publication_id;

    private Publication publication;
    /**
     * The key the cached publication was set for; setPublication makes it equal to
     * fk_publication_id so object and key agree.
     */
    private Long publication__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public PublicationPreview() {
    }

    public PublicationPreview(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String title, String description, byte[] image, Integer order, long fk_publication_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.title = title;
        this.description = description;
        this.image = image;
        this.order = order;
        this.fk_publication_id = fk_publication_id;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * Releases the image bytes, the bulk of a preview, once it is no longer shown.
     */
    public void clear() {
        // Only the image goes; getImage then returns null until setImage is called again.
        image = null;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    public void setPublication(Publication publication) {
        // The foreign key is a primitive long on a not-null column, so a null publication is
        // refused with DaoException before any field changes.
        if (publication == null) {
            throw new DaoException("To-one property 'fk_publication_id' has not-null constraint; cannot set to-one to null");
        }    
        // Object, key and resolved key are written under one lock on this entity, so another
        // thread locking it never sees them out of step.
        synchronized (this) {
            this.publication = publication;
            fk_publication_id = publication.getId();
            publication__resolvedKey = fk_publication_id;
        }
    }

}
