/*
 * Adds the PIANO_SERVICE_ID and LOGIN_TITLE columns to APPLICATION_CONFIGURATION, then asks the
 * application manager to force a full resync.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;

/*
 * Database migration
 * Added 2 columns 'LOGIN_TITLE', 'PIANO_SERVICE_ID'
 */
public class DatabaseMigrationHelper1 extends AbstractMigrationHelper {

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'PIANO_SERVICE_ID' INTEGER");
		db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_TITLE' STRING");
		// Reached only after both ALTER statements return; rows that already exist hold NULL in
		// the new columns.
		ApplicationManager.getInstance().setForceFullResync(true);
	}

}
