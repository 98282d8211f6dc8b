/*
 * Reads and clears the stored device record through a DAO that is fetched lazily and cached.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.DeviceDao;

import java.util.List;

public class DeviceStore extends AbstractEntity {
	
	private DeviceDao mDeviceDao;

	public DeviceStore(IAbstractEntityProvider entityProvider) {
		super(entityProvider);
	}

	public Device anyDevice() {
	    
        // Returns any single stored row, or null if the table is empty, so the table is expected
        // to hold one device.
        List<Device> devices = getDeviceDao().queryBuilder().limit(1).build().list();
        if (devices != null && devices.size() > 0) {
            return devices.get(0);
        }
        
        return null;
	}

	public void clean() {

        getDeviceDao().deleteAll();
	}

	private DeviceDao getDeviceDao() {

        if (mDeviceDao == null) {
            
            // The readable session is the same object as the writable one, so deleteAll in clean
            // works through this DAO as well.
            mDeviceDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getDeviceDao();
        }
        
        return mDeviceDao;
    }

}
