/*
 * Holds one tag: name, optional localization key and display order, with the sync fields from
 * BasicSyncEntity. updateWithJSONObject fills it from a server record once the base class has
 * accepted that record, getDao reaches the tag DAO through the persistent store, and
 * getSyncCollectionIdentifier names the collection the sync looks it up under.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table TAG.
 */
public class Tag extends BasicSyncEntity {

    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private String name;
    private String localizationKey;
    private Integer order;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Tag() {
    }

    /**
     * Key-only constructor: every other field stays at its default, null for the objects and 0 for
     * recordId.
     */
    public Tag(Long id) {
        this.id = id;
    }

    public Tag(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String name, String localizationKey, Integer order) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.localizationKey = localizationKey;
        this.order = order;
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession daoSession) throws JSONException {
        // When the base class rejects the record, no tag field is touched and false is passed up.
        if (!super.updateWithJSONObject(jsonObject, daoSession))
            return false;
        // The name is required: getString throws JSONException when it is missing, leaving any
        // fields the base class already set in place.
        setName(jsonObject.getString("name"));
        // With a null fallback, an absent key stores null.
        setLocalizationKey(jsonObject.optString("localizationKey", null));
        // optInt falls back to 0, so a record without an order gets order 0 rather than null.
        setOrder(jsonObject.optInt("order"));
        return true;
    }

    public static TagDao getDao() {
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getTagDao();
    }

    // Declared here, as SyncManager looks it up with getDeclaredMethod.
    public static String getSyncCollectionIdentifier() {
        return "tags";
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public void setLocalizationKey(String localizationKey) {
        this.localizationKey = localizationKey;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

}
