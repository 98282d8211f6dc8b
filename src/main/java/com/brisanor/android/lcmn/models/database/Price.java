/*
 * Holds one price row as a greenDAO entity: the sync fields overridden from BasicSyncEntity, the
 * price as text and a dirty flag, all plain get and set state with no relations or DAO session.
 */
package com.brisanor.android.lcmn.models.database;

import java.util.Date;

/**
 * Entity mapped to table PRICE.
 */
public class Price extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    /**
     * Kept as a String, so the price is stored exactly as given and no arithmetic or parsing
     * happens in this class.
     */
    private String value;
    /**
     * Boxed flag, so it may be null as well as true or false; getIsDirty returns it unchanged, and
     * a caller unboxing it must handle null.
     */
    private Boolean isDirty;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Price() {
    }

    public Price(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String value, Boolean isDirty) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.value = value;
        this.isDirty = isDirty;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

}
