/*
 * Maps ApplicationConfiguration objects to and from a 27-column SQLite table through greenDAO's
 * AbstractDao, keyed by a nullable Long row id. createTable and dropTable manage the schema,
 * bindValues writes an entity's fields into a prepared insert or update statement, and the two
 * readEntity methods rebuild or refill an entity from a cursor row. The Properties ordinals, the
 * CREATE TABLE column order, the bind indexes and the cursor offsets must all stay aligned: a
 * field at ordinal n is bound at index n+1 and read at offset+n. Absent wrapper fields become SQL
 * NULL; Booleans are stored as 1 or 0 and Dates as epoch milliseconds.
 */
package com.brisanor.android.lcmn.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "APPLICATION_CONFIGURATION".
*/
public class ApplicationConfigurationDao extends AbstractDao<ApplicationConfiguration, Long> {

    /**
     * Table name for callers; the CREATE, INDEX and DROP statements below repeat it as a literal,
     * so a rename must change all of them.
     */
    public static final String TABLENAME = "APPLICATION_CONFIGURATION";

    /**
     * Properties of entity ApplicationConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag) and maps to the "_id" column; readKey and
         * both readEntity methods read it at offset+0 and bindValues binds it at index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Declared with primitive long.class, unlike the wrapper-typed properties: the column is
         * NOT NULL, bindValues binds it with no null check and the readers skip the isNull test
         * for it.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        /**
         * A Date property is held in an INTEGER column as milliseconds since the epoch, written
         * with getTime() and rebuilt with new Date(long).
         */
        public final static Property ModificationDate = new Property(2, Date.class, "modificationDate", false, "MODIFICATION_DATE");
        /**
         * Boolean properties use INTEGER columns holding 1 for true and 0 for false; a null
         * Boolean is stored as SQL NULL and read back as null.
         */
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property FlurryKey = new Property(4, String.class, "flurryKey", false, "FLURRY_KEY");
        public final static Property GaKey = new Property(5, String.class, "gaKey", false, "GA_KEY");
        public final static Property GuestUsername = new Property(6, String.class, "guestUsername", false, "GUEST_USERNAME");
        public final static Property GuestPassword = new Property(7, String.class, "guestPassword", false, "GUEST_PASSWORD");
        public final static Property LoginActionButtonType = new Property(8, String.class, "loginActionButtonType", false, "LOGIN_ACTION_BUTTON_TYPE");
        public final static Property LoginActionButtonURL = new Property(9, String.class, "loginActionButtonURL", false, "LOGIN_ACTION_BUTTON_URL");
        public final static Property TourAtFirstLaunch = new Property(10, Boolean.class, "tourAtFirstLaunch", false, "TOUR_AT_FIRST_LAUNCH");
        public final static Property ResourcesZipPath = new Property(11, String.class, "resourcesZipPath", false, "RESOURCES_ZIP_PATH");
        public final static Property HttpReferer = new Property(12, String.class, "httpReferer", false, "HTTP_REFERER");
        public final static Property ShareEmailBody = new Property(13, String.class, "shareEmailBody", false, "SHARE_EMAIL_BODY");
        public final static Property AppStoreApplicationURL = new Property(14, String.class, "appStoreApplicationURL", false, "APP_STORE_APPLICATION_URL");
        public final static Property IsWhitelabeled = new Property(15, Boolean.class, "isWhitelabeled", false, "IS_WHITELABELED");
        public final static Property FeedbackCustomEmail = new Property(16, String.class, "feedbackCustomEmail", false, "FEEDBACK_CUSTOM_EMAIL");
        public final static Property FeedbackEnabled = new Property(17, Boolean.class, "feedbackEnabled", false, "FEEDBACK_ENABLED");
        public final static Property CoverflowEnabled = new Property(18, Boolean.class, "coverflowEnabled", false, "COVERFLOW_ENABLED");
        public final static Property CreateAccountURL = new Property(19, String.class, "createAccountURL", false, "CREATE_ACCOUNT_URL");
        public final static Property InfoXML = new Property(20, String.class, "infoXML", false, "INFO_XML");
        public final static Property LibraryBannerScript = new Property(21, String.class, "libraryBannerScript", false, "LIBRARY_BANNER_SCRIPT");
        public final static Property LoginServiceURL = new Property(22, String.class, "loginServiceURL", false, "LOGIN_SERVICE_URL");
        public final static Property MagazinePopoutBannerScript = new Property(23, String.class, "magazinePopoutBannerScript", false, "MAGAZINE_POPOUT_BANNER_SCRIPT");
        public final static Property SubscriptionIntervalsEnabled = new Property(24, Boolean.class, "subscriptionIntervalsEnabled", false, "SUBSCRIPTION_INTERVALS_ENABLED");
        /**
         * Nullable Long, unlike RecordId: both a missing value in the entity and a NULL column map
         * to null. Its ordinal 25 means bind index 26 and cursor offset+25.
         */
        public final static Property PianoServiceId = new Property(25, Long.class, "pianoServiceId", false, "PIANO_SERVICE_ID");
        /**
         * Last ordinal, 26; the table therefore has 27 columns and the highest bind index used in
         * bindValues is 27.
         */
        public final static Property LoginTitle = new Property(26, String.class, "loginTitle", false, "LOGIN_TITLE");
    };


    /**
     * Builds the DAO from a DaoConfig alone, without a DaoSession.
     */
    public ApplicationConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session to AbstractDao along with the config.
     */
    public ApplicationConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Prefix reused for the table and both indexes, so calling with ifNotExists true on a
        // database that already has them does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, since bindValues and readEntity
        // address columns by position. AUTOINCREMENT on "_id" lets SQLite assign the key when
        // bindValues leaves index 1 unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION_CONFIGURATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
                "\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
                "\"FLURRY_KEY\" TEXT," + // 4: flurryKey
                "\"GA_KEY\" TEXT," + // 5: gaKey
                "\"GUEST_USERNAME\" TEXT," + // 6: guestUsername
                "\"GUEST_PASSWORD\" TEXT," + // 7: guestPassword
                "\"LOGIN_ACTION_BUTTON_TYPE\" TEXT," + // 8: loginActionButtonType
                "\"LOGIN_ACTION_BUTTON_URL\" TEXT," + // 9: loginActionButtonURL
                "\"TOUR_AT_FIRST_LAUNCH\" INTEGER," + // 10: tourAtFirstLaunch
                "\"RESOURCES_ZIP_PATH\" TEXT," + // 11: resourcesZipPath
                "\"HTTP_REFERER\" TEXT," + // 12: httpReferer
                "\"SHARE_EMAIL_BODY\" TEXT," + // 13: shareEmailBody
                "\"APP_STORE_APPLICATION_URL\" TEXT," + // 14: appStoreApplicationURL
                "\"IS_WHITELABELED\" INTEGER," + // 15: isWhitelabeled
                "\"FEEDBACK_CUSTOM_EMAIL\" TEXT," + // 16: feedbackCustomEmail
                "\"FEEDBACK_ENABLED\" INTEGER," + // 17: feedbackEnabled
                "\"COVERFLOW_ENABLED\" INTEGER," + // 18: coverflowEnabled
                "\"CREATE_ACCOUNT_URL\" TEXT," + // 19: createAccountURL
                "\"INFO_XML\" TEXT," + // 20: infoXML
                "\"LIBRARY_BANNER_SCRIPT\" TEXT," + // 21: libraryBannerScript
                "\"LOGIN_SERVICE_URL\" TEXT," + // 22: loginServiceURL
                "\"MAGAZINE_POPOUT_BANNER_SCRIPT\" TEXT," + // 23: magazinePopoutBannerScript
                "\"SUBSCRIPTION_INTERVALS_ENABLED\" INTEGER," + // 24: subscriptionIntervalsEnabled
                "\"PIANO_SERVICE_ID\" INTEGER," + // 25: pianoServiceId
                "\"LOGIN_TITLE\" TEXT);"); // 26: loginTitle
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION__id ON APPLICATION_CONFIGURATION" +
                " (\"_id\");");
        // Second index, on RECORD_ID, for queries that filter by that column; both indexes go when
        // dropTable runs, since SQLite drops a table's indexes with it.
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION_RECORD_ID ON APPLICATION_CONFIGURATION" +
                " (\"RECORD_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION_CONFIGURATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ApplicationConfiguration entity) {
        // Clears values left from the previous entity bound to this reused statement; every field
        // skipped below because it is null then goes in as SQL NULL rather than a stale value.
        stmt.clearBindings();
 
        // A null id leaves index 1 as NULL, so an insert lets SQLite pick the next AUTOINCREMENT
        // key, which updateKeyAfterInsert then writes back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check, matching the primitive long.class declared for RecordId and
        // the NOT NULL column.
        stmt.bindLong(2, entity.getRecordId());
 
        Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as epoch milliseconds; for example a Date 1.5 seconds after the epoch is
            // bound as 1500.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // true is bound as 1 and false as 0; the readers turn any nonzero value back into
            // true.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }
 
        String flurryKey = entity.getFlurryKey();
        if (flurryKey != null) {
            stmt.bindString(5, flurryKey);
        }
 
        String gaKey = entity.getGaKey();
        if (gaKey != null) {
            stmt.bindString(6, gaKey);
        }
 
        String guestUsername = entity.getGuestUsername();
        if (guestUsername != null) {
            stmt.bindString(7, guestUsername);
        }
 
        String guestPassword = entity.getGuestPassword();
        if (guestPassword != null) {
            stmt.bindString(8, guestPassword);
        }
 
        String loginActionButtonType = entity.getLoginActionButtonType();
        if (loginActionButtonType != null) {
            stmt.bindString(9, loginActionButtonType);
        }
 
        String loginActionButtonURL = entity.getLoginActionButtonURL();
        if (loginActionButtonURL != null) {
            stmt.bindString(10, loginActionButtonURL);
        }
 
        Boolean tourAtFirstLaunch = entity.getTourAtFirstLaunch();
        if (tourAtFirstLaunch != null) {
            stmt.bindLong(11, tourAtFirstLaunch ? 1l: 0l);
        }
 
        String resourcesZipPath = entity.getResourcesZipPath();
        if (resourcesZipPath != null) {
            stmt.bindString(12, resourcesZipPath);
        }
 
        String httpReferer = entity.getHttpReferer();
        if (httpReferer != null) {
            stmt.bindString(13, httpReferer);
        }
 
        String shareEmailBody = entity.getShareEmailBody();
        if (shareEmailBody != null) {
            stmt.bindString(14, shareEmailBody);
        }
 
        String appStoreApplicationURL = entity.getAppStoreApplicationURL();
        if (appStoreApplicationURL != null) {
            stmt.bindString(15, appStoreApplicationURL);
        }
 
        Boolean isWhitelabeled = entity.getIsWhitelabeled();
        if (isWhitelabeled != null) {
            stmt.bindLong(16, isWhitelabeled ? 1l: 0l);
        }
 
        String feedbackCustomEmail = entity.getFeedbackCustomEmail();
        if (feedbackCustomEmail != null) {
            stmt.bindString(17, feedbackCustomEmail);
        }
 
        Boolean feedbackEnabled = entity.getFeedbackEnabled();
        if (feedbackEnabled != null) {
            stmt.bindLong(18, feedbackEnabled ? 1l: 0l);
        }
 
        Boolean coverflowEnabled = entity.getCoverflowEnabled();
        if (coverflowEnabled != null) {
            stmt.bindLong(19, coverflowEnabled ? 1l: 0l);
        }
 
        String createAccountURL = entity.getCreateAccountURL();
        if (createAccountURL != null) {
            stmt.bindString(20, createAccountURL);
        }
 
        String infoXML = entity.getInfoXML();
        if (infoXML != null) {
            stmt.bindString(21, infoXML);
        }
 
        String libraryBannerScript = entity.getLibraryBannerScript();
        if (libraryBannerScript != null) {
            stmt.bindString(22, libraryBannerScript);
        }
 
        String loginServiceURL = entity.getLoginServiceURL();
        if (loginServiceURL != null) {
            stmt.bindString(23, loginServiceURL);
        }
 
        String magazinePopoutBannerScript = entity.getMagazinePopoutBannerScript();
        if (magazinePopoutBannerScript != null) {
            stmt.bindString(24, magazinePopoutBannerScript);
        }
 
        Boolean subscriptionIntervalsEnabled = entity.getSubscriptionIntervalsEnabled();
        if (subscriptionIntervalsEnabled != null) {
            stmt.bindLong(25, subscriptionIntervalsEnabled ? 1l: 0l);
        }
 
        Long pianoServiceId = entity.getPianoServiceId();
        if (pianoServiceId != null) {
            // Bound at 26, one more than the PianoServiceId ordinal of 25, as for every field
            // here; a null value stays NULL.
            stmt.bindLong(26, pianoServiceId);
        }
 
        String loginTitle = entity.getLoginTitle();
        if (loginTitle != null) {
            // Index 27 is the last placeholder, matching LOGIN_TITLE, the 27th column.
            stmt.bindString(27, loginTitle);
        }
    }

    /**
     * Reads only the key column at offset+0; offset is where this entity's columns begin in the
     * cursor row, which is 0 unless they follow other columns in the result. Returns null when the
     * column is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ApplicationConfiguration readEntity(Cursor cursor, int offset) {
        // Builds a new entity with every column passed to the constructor in ordinal order,
        // offset+0 through offset+26. Each nullable column is tested with isNull first so that
        // NULL becomes null rather than a value read by getShort, getLong or getString; for
        // Booleans any nonzero short, such as 2, also reads as true.
        ApplicationConfiguration entity = new ApplicationConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // flurryKey
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gaKey
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guestUsername
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guestPassword
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // loginActionButtonType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // loginActionButtonURL
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // tourAtFirstLaunch
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // resourcesZipPath
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // httpReferer
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // shareEmailBody
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // appStoreApplicationURL
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isWhitelabeled
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // feedbackCustomEmail
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // feedbackEnabled
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // coverflowEnabled
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // createAccountURL
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // infoXML
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // libraryBannerScript
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // loginServiceURL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // magazinePopoutBannerScript
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // subscriptionIntervalsEnabled
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // pianoServiceId
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26) // loginTitle
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ApplicationConfiguration entity, int offset) {
        // Refills an existing entity in place from the same column positions as the constructor
        // path, so the two readEntity methods must change together when a column is added or
        // moved.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // RecordId is read without an isNull check, relying on the NOT NULL column.
        entity.setRecordId(cursor.getLong(offset + 1));
        // A stored 1500 becomes a Date 1.5 seconds after the epoch, reversing what bindValues
        // wrote.
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        // getShort(...) != 0 maps 1 to true and 0 to false, while NULL maps to null, keeping the
        // three-state Boolean.
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setFlurryKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGaKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGuestUsername(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGuestPassword(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLoginActionButtonType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLoginActionButtonURL(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTourAtFirstLaunch(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setResourcesZipPath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setHttpReferer(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setShareEmailBody(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAppStoreApplicationURL(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsWhitelabeled(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setFeedbackCustomEmail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFeedbackEnabled(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setCoverflowEnabled(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setCreateAccountURL(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setInfoXML(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLibraryBannerScript(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLoginServiceURL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setMagazinePopoutBannerScript(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setSubscriptionIntervalsEnabled(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setPianoServiceId(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setLoginTitle(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ApplicationConfiguration entity, long rowId) {
        // Called after an insert with the row id SQLite assigned; copies it into the entity so
        // later getKey calls see the stored key, and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ApplicationConfiguration entity) {
        // A null entity yields a null key instead of throwing, and an entity not yet inserted also
        // yields null from getId.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that rows of this table may be updated and entities
        // refreshed in place through the readEntity overload that fills an existing object.
        return true;
    }
    
}
