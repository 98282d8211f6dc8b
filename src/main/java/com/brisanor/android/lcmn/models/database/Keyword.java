/*
 * Holds one keyword row of a publication as a greenDAO entity: the four sync fields overridden
 * from BasicSyncEntity plus the numeric key of the owning publication, filled through the full
 * constructor or the setters.
 */
package com.brisanor.android.lcmn.models.database;

import java.util.Date;

/**
 * Entity mapped to table KEYWORD.
 */
public class Keyword extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    /**
     * Plain key of the owning publication; no resolved Publication object is kept beside it, so
     * only the number is stored and read.
     */
    private long fk_publication_id;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Keyword() {
    }

    /**
     * Sets every column at once in declaration order; recordId and fk_publication_id are both
     * long, so swapped arguments still compile and must be avoided by callers.
     */
    public Keyword(Long id, long recordId, Date modificationDate, Boolean deletedLogical, long fk_publication_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.fk_publication_id = fk_publication_id;
    }

    // KEEP METHODS - put your custom methods here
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

}
