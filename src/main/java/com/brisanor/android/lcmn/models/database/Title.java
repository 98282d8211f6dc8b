package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table TITLE.
 */
public class Title extends BasicSyncEntity {

    private Long id;
    /**
     * recordId, not the local id, is what publications and subscriptions find this title by.
     */
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private String name;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Title() {
    }

    public Title(Long id, long recordId, Date modificationDate, Boolean deletedLogical, String name) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession daoSession) throws JSONException {
        // The base class sets the record id that publications and subscriptions look their title
        // up by.
        if (!super.updateWithJSONObject(jsonObject, daoSession))
            return false;
        // The name is required. A record without it throws JSONException here, after the base
        // class has already applied its fields.
        setName(jsonObject.getString("name"));
        return true;
    }

    public static TitleDao getDao() {
        // This is static, like Tag.getDao, and reads through the shared manager's readable session
        // on each call.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getTitleDao();
    }

    // Declared here, as SyncManager looks it up with getDeclaredMethod.
    public static String getSyncCollectionIdentifier() {
        return "titles";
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

}
