/*
 * Maps BasicSyncEntity objects to a one-column SQLite table through greenDAO's AbstractDao, with
 * Void as the key type because the table has no primary key column. The only stored field is the
 * nullable Boolean FAKE_PROPERTY, written as 1, 0 or NULL by bindValues and read back by the
 * readEntity methods at offset+0. The key methods all return null, so nothing links an inserted
 * row back to its entity.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "BASIC_SYNC_ENTITY".
*/
public class BasicSyncEntityDao extends AbstractDao<BasicSyncEntity, Void> {

    public static final String TABLENAME = "BASIC_SYNC_ENTITY";

    /**
     * Properties of entity BasicSyncEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and not a primary key (false flag); it is the table's only column, so it is
         * bound at index 1 and read at offset+0.
         */
        public final static Property FakeProperty = new Property(0, Boolean.class, "fakeProperty", false, "FAKE_PROPERTY");
    };


    public BasicSyncEntityDao(DaoConfig config) {
        super(config);
    }
    
    public BasicSyncEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No key column is declared, so rows carry only SQLite's implicit rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"BASIC_SYNC_ENTITY\" (" + //
                "\"FAKE_PROPERTY\" INTEGER);"); // 0: fakeProperty
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BASIC_SYNC_ENTITY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BasicSyncEntity entity) {
        stmt.clearBindings();
 
        Boolean fakeProperty = entity.getFakeProperty();
        if (fakeProperty != null) {
            // true is bound as 1, false as 0; a null value stays NULL after clearBindings.
            stmt.bindLong(1, fakeProperty ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public BasicSyncEntity readEntity(Cursor cursor, int offset) {
        BasicSyncEntity entity = new BasicSyncEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getShort(offset + 0) != 0 // fakeProperty
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BasicSyncEntity entity, int offset) {
        entity.setFakeProperty(cursor.isNull(offset + 0) ? null : cursor.getShort(offset + 0) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(BasicSyncEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(BasicSyncEntity entity) {
        // No key column exists, so every entity reports a null key.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    
}
