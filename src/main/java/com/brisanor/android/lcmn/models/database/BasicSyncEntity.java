package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.AbstractDao;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for synced entities; the static members cannot be overridden, only hidden, so callers must
 * call them on the subclass itself.
 */
public class BasicSyncEntity {

    /**
     * The only field actually stored here; every sync field is delegated to subclass accessors.
     */
    private Boolean fakeProperty;

	public BasicSyncEntity() { }

    public BasicSyncEntity(Boolean fakeProperty) {
        this.fakeProperty = fakeProperty;
    }

    public Boolean getFakeProperty() {
    	return this.fakeProperty;
    }
    
    public void setFakeProperty(Boolean fakeProperty) {
    	this.fakeProperty = fakeProperty;
    }

    /**
     * Returns null here; any caller that goes through this base class gets null and must handle
     * it.
     */
    public static AbstractDao<?, Long> getDao() {
        // Base method, needs to be overriden
        return null;
    }

    public static String getSyncCollectionIdentifier() {
        // Base method, needs to be overriden
        return null;
    }

    public static String getSyncElementIdentifier() {
        // Base method, needs to be overriden
        return null;
    }

    public void setRecordId(long recordId) {
        // Base method, needs to be overriden
    }

    /**
     * Returns 0 when not overridden, so every record without an override looks like the same id.
     */
    public long getRecordId() {
        // Base method, needs to be overriden
        return 0;
    }

    public void setModificationDate(Date modificationDate) {
        // Base method, needs to be overriden
    }

    public Date getModificationDate() {
        // Base method, needs to be overriden
        return null;
    }

    public void setDeletedLogical(Boolean deletedLogical) {
        // Base method, needs to be overriden
    }

    /**
     * Returns false when not overridden, so updateWithJSONObject's unboxing does not hit null.
     */
    public Boolean getDeletedLogical() {
        // Base method, needs to be overriden
        return false;
    }

    /**
     * Returns true when the record is live and false when it is marked deleted; a missing "id"
     * throws JSONException.
     */
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession daoSession) throws JSONException
    {
        // Common modification
        this.setRecordId(jsonObject.getLong("id"));
        // Defaults to now, so a record without "modificationDate" still gets a timestamp.
        this.setModificationDate(new Date());
        if (jsonObject.has("modificationDate")) {
            // Server value is in seconds; example: 1000 becomes 1,000,000 ms, one thousand seconds
            // after the epoch.
            this.setModificationDate(new Date(jsonObject.getLong("modificationDate")*1000));
        }
        // Defaults to not deleted, so a stale deleted flag is reset when "isDeleted" is missing.
        this.setDeletedLogical(false);
        if (jsonObject.has("isDeleted")) {
            this.setDeletedLogical(jsonObject.getBoolean("isDeleted"));
        }
        // Unboxing throws NullPointerException if a subclass getter returns null.
        return !this.getDeletedLogical();
    }

}
