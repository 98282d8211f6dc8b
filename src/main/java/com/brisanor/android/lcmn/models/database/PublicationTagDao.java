/*
 * Maps PublicationTag entities to rows of the PUBLICATION_TAG table through greenDAO. createTable
 * and dropTable manage the schema, bindValues writes entity fields into a reused insert or update
 * statement in column order, and readKey and readEntity read them back from a cursor starting at a
 * given column offset. Two cached queries return the link rows for one publication or one tag.
 * Deep loading joins PUBLICATION and TAG, so one cursor row fills the entity together with its
 * linked Publication and Tag. The daoSession field is shared by attachEntity and deep loading and
 * is only set by the two-argument constructor.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * DAO for table PUBLICATION_TAG.
 */
public class PublicationTagDao extends AbstractDao<PublicationTag, Long> {

    public static final String TABLENAME = "PUBLICATION_TAG";

    /**
     * Properties of entity PublicationTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property ordinals 0 to 5 are the cursor offsets used by readEntity and are one less than
         * the bind positions in bindValues, so reordering columns must change all three together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Fk_publication_id = new Property(4, long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
        public final static Property Fk_tag_id = new Property(5, long.class, "fk_tag_id", false, "FK_TAG_ID");
    }

    /**
     * Stays null with the one-argument constructor; deep loading needs the two-argument
     * constructor because it gets the Publication and Tag DAOs from this session.
     */
    private DaoSession daoSession;

    /**
     * Each query is built once under the DAO's monitor and then reused through forCurrentThread.
     */
    private Query<PublicationTag> publication_PublicationTagsQuery;
    private Query<PublicationTag> tag_PublicationTagsQuery;

    public PublicationTagDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same IF NOT EXISTS prefix guards the table and both indexes, so the whole call can
        // run again on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MODIFICATION_DATE and DELETED_LOGICAL are nullable to match the nullable Date and
        // Boolean fields; the NOT NULL columns match primitive long fields.
        db.execSQL("CREATE TABLE " + constraint + "\"PUBLICATION_TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"FK_PUBLICATION_ID\" INTEGER NOT NULL ," + // 4: fk_publication_id
                "\"FK_TAG_ID\" INTEGER NOT NULL );"); // 5: fk_tag_id
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_TAG__id ON PUBLICATION_TAG" +
                " (\"_id\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_TAG_RECORD_ID ON PUBLICATION_TAG" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite raises an error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUBLICATION_TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationTag entity) {
        // The statement is reused across entities, and a null field skips its bind; without
        // clearing, that parameter would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound (NULL), so SQLite assigns the next rowid on insert.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as epoch milliseconds; readEntity turns the long back into a Date.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Stored as 1 or 0; readEntity maps any nonzero value back to true.
            stmt.bindLong(4, deletedLogical ? 1L: 0L);
        }
        stmt.bindLong(5, entity.getFk_publication_id());
        stmt.bindLong(6, entity.getFk_tag_id());
    }

    @Override
    protected void attachEntity(PublicationTag entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to resolve its relations lazily.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a joined cursor where this table's columns do not
        // begin at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationTag readEntity(Cursor cursor, int offset) {
        // Column N of this table is read at offset + N; nullable columns become null, and
        // DELETED_LOGICAL is true for any nonzero value.
        PublicationTag entity = new PublicationTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.getLong(offset + 4), // fk_publication_id
            cursor.getLong(offset + 5) // fk_tag_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationTag entity, int offset) {
        // Refills an existing instance in place with the same null rules as the constructing
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFk_publication_id(cursor.getLong(offset + 4));
        entity.setFk_tag_id(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationTag entity, long rowId) {
        // Copies the SQLite rowid into the entity so later updates and deletes address the
        // inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationTag entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "publication_PublicationTags" to-many relationship of Publication. */
    public List<PublicationTag> _queryPublication_PublicationTags(long fk_publication_id) {
        // Only the lazy build is synchronized; the parameter is then set on a per-thread copy, so
        // concurrent callers cannot overwrite each other's value.
        synchronized (this) {
            if (publication_PublicationTagsQuery == null) {
                QueryBuilder<PublicationTag> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder that setParameter(0, ...) fills on every call.
                queryBuilder.where(Properties.Fk_publication_id.eq(null));
                publication_PublicationTagsQuery = queryBuilder.build();
            }
        }
        Query<PublicationTag> query = publication_PublicationTagsQuery.forCurrentThread();
        query.setParameter(0, fk_publication_id);
        // Returns every row whose FK_PUBLICATION_ID equals the argument; the list is empty when
        // none match.
        return query.list();
    }

    /** Internal query to resolve the "tag_PublicationTags" to-many relationship of Tag. */
    public List<PublicationTag> _queryTag_PublicationTags(long fk_tag_id) {
        synchronized (this) {
            if (tag_PublicationTagsQuery == null) {
                QueryBuilder<PublicationTag> queryBuilder = queryBuilder();
                // Same pattern as the publication query, with the placeholder filled by fk_tag_id.
                queryBuilder.where(Properties.Fk_tag_id.eq(null));
                tag_PublicationTagsQuery = queryBuilder.build();
            }
        }
        Query<PublicationTag> query = tag_PublicationTagsQuery.forCurrentThread();
        query.setParameter(0, fk_tag_id);
        return query.list();
    }

    /**
     * A cached SELECT prefix, built on first use and then reused.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // The column order T, then T0, then T1 must match the offset arithmetic in
            // loadCurrentDeep.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPublicationDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getTagDao().getAllColumns());
            builder.append(" FROM PUBLICATION_TAG T");
            // A LEFT JOIN keeps the link row even when the publication or tag row is missing; its
            // columns then come back NULL.
            builder.append(" LEFT JOIN PUBLICATION T0 ON T.\"FK_PUBLICATION_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN TAG T1 ON T.\"FK_TAG_ID\"=T1.\"_id\"");
            // The trailing space lets callers append WHERE or another clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PublicationTag loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock is true for a single row from loadDeep; the loop in loadAllDeepFromCursor passes
        // false because it already holds the identity-scope lock.
        PublicationTag entity = loadCurrent(cursor, 0, lock);
        // This table has 6 columns, so Publication columns start at offset 6 and Tag columns at 6
        // plus the Publication column count.
        int offset = getAllColumns().length;

        Publication publication = loadCurrentOther(daoSession.getPublicationDao(), cursor, offset);
         // A null result leaves the relation unset rather than clearing it.
         if(publication != null) {
            entity.setPublication(publication);
        }
        offset += daoSession.getPublicationDao().getAllColumns().length;

        Tag tag = loadCurrentOther(daoSession.getTagDao(), cursor, offset);
         if(tag != null) {
            entity.setTag(tag);
        }

        return entity;    
    }

    public PublicationTag loadDeep(Long key) {
        // Exactly one key column is required, because a single key string is bound below.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the _id equality with a ? placeholder, filled from keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the throw.
            cursor.close();
        }
    }
    
    public List<PublicationTag> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PublicationTag> list = new ArrayList<PublicationTag>(count);
        
        if (cursor.moveToFirst()) {
            // One lock covers the whole loop, and room is reserved for count entries, instead of
            // locking per row.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor even when loading throws.
     */
    protected List<PublicationTag> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PublicationTag> queryDeep(String where, String... selectionArg) {
        // The where text is appended raw after the prefix, so it must start with its own clause
        // keyword and use the T, T0 and T1 aliases; selectionArg fills its ? placeholders in
        // order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
