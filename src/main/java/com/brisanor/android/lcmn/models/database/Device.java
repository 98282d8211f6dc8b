/*
 * Holds one synced device row: a local id, a server record id, a modification date, a
 * logical-deletion flag and a sandbox flag. Static helpers give the platform's secure device ID,
 * the DeviceDao from the library's persistent store, and the sync identifiers. A server JSON
 * payload changes only the sandbox flag, through updateWithJSONObject.
 */
package com.brisanor.android.lcmn.models.database;

import android.provider.Settings;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table DEVICE.
      */
public class Device extends BasicSyncEntity  {

    /**
     * Boxed, so it can be null, unlike recordId.
     */
    private Long id;
    private long recordId;
    private Date modificationDate;
    private Boolean deletedLogical;
    private Boolean isSandbox;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, long recordId, Date modificationDate, Boolean deletedLogical, Boolean isSandbox) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.isSandbox = isSandbox;
    }
    
    // KEEP METHODS - put your custom methods here
    public static String getDeviceIdentifier() {
    	// Needs ApplicationManager to already hold an application context, since the lookup goes
    	// through its content resolver.
    	return Settings.Secure.getString(ApplicationManager.getInstance().getApplicationContext().getContentResolver(),      
    		    Settings.Secure.ANDROID_ID);
    }
    
    
    /**
     * Updates the sandbox flag of this device from the appropriate JSONObject
     * @param jsonObject
     * @param daoSession
     * @return Boolean
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject, DaoSession daoSession) throws JSONException {
    		// getBoolean throws JSONException if "sandbox" is missing or not a boolean, and the
    		// flag then stays as it was. No other field is read or changed, and daoSession is
    		// unused. The method returns true whenever no exception is thrown.
    		this.isSandbox = jsonObject.getBoolean("sandbox");
    		return true;
    }
    
    public static DeviceDao getDao() {
    	// Looks the DAO up again on every call through the readable session of
    	// LibraryPersistentStore; nothing is cached here.
    	return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getDeviceDao();
    }
    
 // KEEP METHODS END

	public static String getSyncElementIdentifier() {
		return "device";
	}
	
	public static String getSyncCollectionIdentifier() {
		// Device has no collection identifier, so callers get null here, while the element
		// identifier is "device".
		return null;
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

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

}
