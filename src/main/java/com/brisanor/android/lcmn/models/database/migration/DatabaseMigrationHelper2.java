/*
 * Adds two DATE columns to PUBLICATION and seven columns to APPLICATION_CONFIGURATION, then sets
 * an application-wide flag asking for the last-read state of downloaded publications to be reset.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;

/*
 * Database migration
 * Added couple of columns: 'LAST_READ_DATE', 'DOWNLOAD_DATE', 'GA_KEY' etc
 */
public class DatabaseMigrationHelper2 extends AbstractMigrationHelper {

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		// No default is given, so every existing publication row gets NULL in each added column.
		db.execSQL("ALTER TABLE 'PUBLICATION' ADD 'LAST_READ_DATE' DATE");
		db.execSQL("ALTER TABLE 'PUBLICATION' ADD 'DOWNLOAD_DATE' DATE");

		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GA_KEY' STRING");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GUEST_USERNAME' STRING");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'GUEST_PASSWORD' STRING");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_ACTION_BUTTON_TYPE' STRING");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_ACTION_BUTTON_URL' STRING");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'TOUR_AT_FIRST_LAUNCH' INTEGER");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'RESOURCES_ZIP_PATH' STRING");

		// Set only after every ALTER statement above returns; if one throws, the exception
		// propagates and the flag is left unchanged.
		ApplicationManager.getInstance().setForceResetLastReadForDownloadedPublications(true);
	}

}
