/*
 * Adds an INTEGER PURCHASE_STATE column to SUBSCRIPTION_INTERVAL; existing rows get NULL, and no
 * resync flag is set.
 */
package com.brisanor.android.lcmn.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

/*
 * Database migration
 * Added 'PURCHASE_STATE' to SUBSCRIPTION_INTERVAL
 */
public class DatabaseMigrationHelper4 extends AbstractMigrationHelper {

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE 'SUBSCRIPTION_INTERVAL' ADD 'PURCHASE_STATE' INTEGER");
	}

}
