/*
 * Creates the tag table and the publication-tag link table through their DAO classes, then asks
 * the application manager to force a full resync.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;
import com.brisanor.android.lcmn.models.database.TagDao;

/*
 * Database migration
 * Added support for Tag functionality
 */
public class DatabaseMigrationHelper3 extends AbstractMigrationHelper {

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		TagDao.createTable(db, false);
		PublicationTagDao.createTable(db, false);
		// The tag table is created before the link table, and the resync flag is set only when
		// both creations return.
		ApplicationManager.getInstance().setForceFullResync(true);
	}

}
