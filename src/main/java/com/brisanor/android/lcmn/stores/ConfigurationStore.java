/*
 * Manages the stored application configuration: it can clear it, read one entry or insert or
 * replace an entry, all through a DAO taken from the library's shared database session. A static
 * helper separately resolves the app's display name from its manifest label.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.ApplicationConfigurationDao;

import java.util.List;

public class ConfigurationStore extends AbstractEntity {
	
	private ApplicationConfigurationDao mApplicationConfigurationDao;

	public ConfigurationStore(IAbstractEntityProvider entityProvider) {
        super(entityProvider);
    }

    public void clean() {

        getApplicationConfigurationDao().deleteAll();
    }

    public ApplicationConfiguration anyApplicationConfiguration() {

        // limit(1) reads at most one row, and with no ordering any stored row may come back, so
        // this only suits a table that holds a single configuration; an empty table gives null.
        List<ApplicationConfiguration> applicationConfiguration = getApplicationConfigurationDao().queryBuilder().limit(1).build().list();
        if (applicationConfiguration != null && applicationConfiguration.size() > 0) {
            return applicationConfiguration.get(0);
        }

        return null;
    }

    public void insertOrReplace(ApplicationConfiguration applicationConfiguration) {

        getApplicationConfigurationDao().insertOrReplace(applicationConfiguration);
    }

    public static String getApplicationName(Context context) {
        // labelRes is the string resource id of the manifest label and getString resolves it in
        // the current locale; if the label is not a resource, labelRes is 0 and the lookup throws.
        return context.getString(context.getApplicationInfo().labelRes);
    }


    private ApplicationConfigurationDao getApplicationConfigurationDao() {

        if (mApplicationConfigurationDao == null) {

            // The DAO is cached after the first call and comes from the session that
            // LibraryPersistentStore caches, so every store works on one shared session.
            mApplicationConfigurationDao = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getApplicationConfigurationDao();
        }

        return mApplicationConfigurationDao;
    }

}
