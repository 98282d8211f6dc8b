/*
 * Maps Publication entities to rows of the PUBLICATION table through greenDAO's AbstractDao, which
 * calls bindValues when writing and readKey or readEntity when reading. Each property's ordinal in
 * Properties is both its column position in createTable and its cursor offset, while statement
 * parameters are that ordinal plus one. A lazily built join query also loads each publication
 * together with its Price and Title rows, and a cached per-title query serves Title's to-many
 * relation. The deep-load paths and attachEntity use the DaoSession passed to the two-argument
 * constructor.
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
import java.util.List;

/** DAO for table PUBLICATION. */
public class PublicationDao extends AbstractDao<Publication, Long> {
	/**
	 * Used in the DDL and DROP statements; getSelectDeep spells PUBLICATION literally in its FROM
	 * clause, so a rename has to change both places.
	 */
	public static final String TABLENAME = "PUBLICATION";

	/**
	 * Properties of entity Publication.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Only this property is flagged as primary key; it maps to the "_id" column that
		 * createTable declares INTEGER PRIMARY KEY AUTOINCREMENT.
		 */
		public final static Property Id = new Property(0, Long.class, "id",
				true, "_id");
		public final static Property RecordId = new Property(1, long.class,
				"recordId", false, "RECORD_ID");
		/**
		 * Dates are kept as epoch milliseconds in an INTEGER column, written with Date.getTime()
		 * and read back through new Date(long).
		 */
		public final static Property ModificationDate = new Property(2,
				java.util.Date.class, "modificationDate", false,
				"MODIFICATION_DATE");
		/**
		 * Boolean properties live in INTEGER columns as 1 or 0; reading treats any non-zero value
		 * as true.
		 */
		public final static Property DeletedLogical = new Property(3,
				Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
		public final static Property CoverImageURL = new Property(4,
				String.class, "coverImageURL", false, "COVER_IMAGE_URL");
		public final static Property CurrentReadingPage = new Property(5,
				Integer.class, "currentReadingPage", false,
				"CURRENT_READING_PAGE");
		public final static Property DownloadState = new Property(6,
				Integer.class, "downloadState", false, "DOWNLOAD_STATE");
		public final static Property DownloadedVersion = new Property(7,
				Float.class, "downloadedVersion", false, "DOWNLOADED_VERSION");
		public final static Property FileFormatVersion = new Property(8,
				Float.class, "fileFormatVersion", false, "FILE_FORMAT_VERSION");
		public final static Property Version = new Property(9, Float.class,
				"version", false, "VERSION");
		public final static Property IsFree = new Property(10, Boolean.class,
				"isFree", false, "IS_FREE");
		public final static Property IsSandbox = new Property(11, Boolean.class,
				"isSandbox", false, "IS_SANDBOX");
		public final static Property LibraryZIPURL = new Property(12,
				String.class, "libraryZIPURL", false, "LIBRARY_ZIPURL");
		public final static Property Name = new Property(13, String.class,
				"name", false, "NAME");
		public final static Property Origin = new Property(14, Integer.class,
				"origin", false, "ORIGIN");
		public final static Property PreviewsAvailability = new Property(15,
				Integer.class, "previewsAvailability", false,
				"PREVIEWS_AVAILABILITY");
		public final static Property ProductIdentifier = new Property(16,
				String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
		public final static Property PurchaseType = new Property(17,
				Integer.class, "purchaseType", false, "PURCHASE_TYPE");
		public final static Property ReleaseDate = new Property(18,
				java.util.Date.class, "releaseDate", false, "RELEASE_DATE");
		public final static Property SampleURL = new Property(19,
				String.class, "sampleURL", false, "SAMPLE_URL");
		public final static Property SizeInBytes = new Property(20,
				Long.class, "sizeInBytes", false, "SIZE_IN_BYTES");
		public final static Property CoverAspectRatio = new Property(21,
				Double.class, "coverAspectRatio", false, "COVER_ASPECT_RATIO");
		public final static Property ClearedForSale = new Property(22,
				Boolean.class, "clearedForSale", false, "CLEARED_FOR_SALE");
		public final static Property LastReadDate = new Property(23,
				java.util.Date.class, "lastReadDate", false, "LAST_READ_DATE");
		public final static Property DownloadDate = new Property(24,
				java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
		/**
		 * Both foreign keys use primitive long to match their NOT NULL columns, so bindValues
		 * binds them without a check and readEntity reads them without a null test.
		 */
		public final static Property Fk_price_id = new Property(25,
				long.class, "fk_price_id", false, "FK_PRICE_ID");
		public final static Property Fk_title_id = new Property(26,
				long.class, "fk_title_id", false, "FK_TITLE_ID");
	};

	/**
	 * Built once on first use in _queryTitle_Publications, then reused with a new parameter on
	 * each call.
	 */
	private Query<Publication> title_PublicationsQuery;

	/**
	 * Stays null when the one-argument constructor is used; attachEntity, getSelectDeep and
	 * loadCurrentDeep all read it.
	 */
	private DaoSession daoSession;

	public PublicationDao(DaoConfig config) {
		super(config);
	}

	public PublicationDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// The same prefix goes into both CREATE INDEX statements below, so ifNotExists governs all
		// three statements.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\""
				+ TABLENAME
				+ "\" (" + // 
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ // 0: id
				"\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
				"\"MODIFICATION_DATE\" INTEGER," + // 2: modificationDate
				"\"DELETED_LOGICAL\" INTEGER," + // 3: deletedLogical
				"\"COVER_IMAGE_URL\" TEXT," + // 4: coverImageURL
				"\"CURRENT_READING_PAGE\" INTEGER," + // 5: currentReadingPage
				"\"DOWNLOAD_STATE\" INTEGER," + // 6: downloadState
				"\"DOWNLOADED_VERSION\" REAL," + // 7: downloadedVersion
				"\"FILE_FORMAT_VERSION\" REAL," + // 8: fileFormatVersion
				"\"VERSION\" REAL," + // 9: version
				"\"IS_FREE\" INTEGER," + // 10: isFree
				"\"IS_SANDBOX\" INTEGER," + // 11: isSandbox
				"\"LIBRARY_ZIPURL\" TEXT," + // 12: libraryZIPURL
				"\"NAME\" TEXT," + // 13: name
				"\"ORIGIN\" INTEGER," + // 14: origin
				"\"PREVIEWS_AVAILABILITY\" INTEGER," + // 15:
														// previewsAvailability
				"\"PRODUCT_IDENTIFIER\" TEXT," + // 16: productIdentifier
				"\"PURCHASE_TYPE\" INTEGER," + // 17: purchaseType
				"\"RELEASE_DATE\" INTEGER," + // 18: releaseDate
				"\"SAMPLE_URL\" TEXT," + // 19: sampleURL
				"\"SIZE_IN_BYTES\" INTEGER," + // 20: sizeInBytes
				"\"COVER_ASPECT_RATIO\" REAL," + // 21: coverAspectRatio
				"\"CLEARED_FOR_SALE\" INTEGER," + // 22: clearedForSale
				"\"LAST_READ_DATE\" INTEGER," + // 23: lastReadDate
				"\"DOWNLOAD_DATE\" INTEGER," + // 24: downloadDate
				"\"FK_PRICE_ID\" INTEGER NOT NULL ," + // 25: fk_price_id
				"\"FK_TITLE_ID\" INTEGER NOT NULL );"); // 26: fk_title_id
		// Add Indexes
		db.execSQL("CREATE INDEX " + constraint
				+ "IDX_PUBLICATION__id ON " + TABLENAME + " (\"_id\");");
		// RECORD_ID gets its own index, created under the same IF NOT EXISTS choice as the table.
		db.execSQL("CREATE INDEX " + constraint
				+ "IDX_PUBLICATION_RECORD_ID ON " + TABLENAME
				+ " (\"RECORD_ID\");");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// Without ifExists, dropping a table that does not exist makes execSQL throw an
		// SQLException.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "\"" + TABLENAME + "\"";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Publication entity) {
		// Clearing first means every parameter skipped below for a null value is bound as SQL NULL
		// rather than keeping a value from the previous entity bound to this statement.
		stmt.clearBindings();

		// A null id stays unbound, so on insert SQLite assigns the next AUTOINCREMENT key; a set
		// id is written as given, for example id 7 binds 7 to parameter 1.
		Long idCreate_index_2 = entity.getId();
		if (idCreate_index_2 != null) {
			stmt.bindLong(1, idCreate_index_2);
		}
		// recordId is a primitive long for the NOT NULL RECORD_ID column, so it is bound
		// unconditionally.
		stmt.bindLong(2, entity.getRecordId());

		java.util.Date modificationDateCreate_index_2 = entity
				.getModificationDate();
		if (modificationDateCreate_index_2 != null) {
			// Stored as milliseconds since the epoch.
			stmt.bindLong(3, modificationDateCreate_index_2.getTime());
		}

		Boolean deletedLogicalCreate_index_2 = entity.getDeletedLogical();
		if (deletedLogicalCreate_index_2 != null) {
			// true becomes 1 and false 0.
			stmt.bindLong(4,
					deletedLogicalCreate_index_2 ? 1l: 0l);
		}

		String coverImageURLCreate_index_2 = entity.getCoverImageURL();
		if (coverImageURLCreate_index_2 != null) {
			stmt.bindString(5, coverImageURLCreate_index_2);
		}

		Integer currentReadingPageCreate_index_2 = entity
				.getCurrentReadingPage();
		if (currentReadingPageCreate_index_2 != null) {
			stmt.bindLong(6, currentReadingPageCreate_index_2);
		}

		Integer downloadStateCreate_index_2 = entity.getDownloadState();
		if (downloadStateCreate_index_2 != null) {
			stmt.bindLong(7, downloadStateCreate_index_2);
		}

		Float downloadedVersionCreate_index_2 = entity.getDownloadedVersion();
		if (downloadedVersionCreate_index_2 != null) {
			// The Float widens to double for bindDouble; readEntity narrows it back with getFloat.
			stmt.bindDouble(8, downloadedVersionCreate_index_2);
		}

		Float fileFormatVersionCreate_index_2 = entity.getFileFormatVersion();
		if (fileFormatVersionCreate_index_2 != null) {
			stmt.bindDouble(9, fileFormatVersionCreate_index_2);
		}

		Float versionCreate_index_2 = entity.getVersion();
		if (versionCreate_index_2 != null) {
			stmt.bindDouble(10, versionCreate_index_2);
		}

		Boolean isFreeCreate_index_2 = entity.getIsFree();
		if (isFreeCreate_index_2 != null) {
			stmt.bindLong(11, isFreeCreate_index_2 ? 1l : 0l);
		}

		Boolean isSandboxCreate_index_2 = entity.getIsSandbox();
		if (isSandboxCreate_index_2 != null) {
			stmt.bindLong(12, isSandboxCreate_index_2 ? 1l
					: 0l);
		}

		String libraryZIPURLCreate_index_2 = entity.getLibraryZIPURL();
		if (libraryZIPURLCreate_index_2 != null) {
			stmt.bindString(13, libraryZIPURLCreate_index_2);
		}

		String nameCreate_index_2 = entity.getName();
		if (nameCreate_index_2 != null) {
			stmt.bindString(14, nameCreate_index_2);
		}

		Integer originCreate_index_2 = entity.getOrigin();
		if (originCreate_index_2 != null) {
			stmt.bindLong(15, originCreate_index_2);
		}

		Integer previewsAvailabilityCreate_index_2 = entity
				.getPreviewsAvailability();
		if (previewsAvailabilityCreate_index_2 != null) {
			stmt.bindLong(16, previewsAvailabilityCreate_index_2);
		}

		String productIdentifierCreate_index_2 = entity
				.getProductIdentifier();
		if (productIdentifierCreate_index_2 != null) {
			stmt.bindString(17, productIdentifierCreate_index_2);
		}

		Integer purchaseTypeCreate_index_2 = entity.getPurchaseType();
		if (purchaseTypeCreate_index_2 != null) {
			stmt.bindLong(18, purchaseTypeCreate_index_2);
		}

		java.util.Date releaseDateCreate_index_2 = entity.getReleaseDate();
		if (releaseDateCreate_index_2 != null) {
			stmt.bindLong(19, releaseDateCreate_index_2.getTime());
		}

		String sampleURLCreate_index_2 = entity.getSampleURL();
		if (sampleURLCreate_index_2 != null) {
			stmt.bindString(20, sampleURLCreate_index_2);
		}

		Long sizeInBytesCreate_index_2 = entity.getSizeInBytes();
		if (sizeInBytesCreate_index_2 != null) {
			stmt.bindLong(21, sizeInBytesCreate_index_2);
		}

		Double coverAspectRatioCreate_index_2 = entity.getCoverAspectRatio();
		if (coverAspectRatioCreate_index_2 != null) {
			stmt.bindDouble(22, coverAspectRatioCreate_index_2);
		}

		Boolean clearedForSaleCreate_index_2 = entity.getClearedForSale();
		if (clearedForSaleCreate_index_2 != null) {
			stmt.bindLong(23, clearedForSaleCreate_index_2 ? 1l
					: 0l);
		}

		java.util.Date lastReadDateCreate_index_2 = entity.getLastReadDate();
		if (lastReadDateCreate_index_2 != null) {
			stmt.bindLong(24, lastReadDateCreate_index_2.getTime());
		}

		java.util.Date downloadDateCreate_index_2 = entity.getDownloadDate();
		if (downloadDateCreate_index_2 != null) {
			stmt.bindLong(25, downloadDateCreate_index_2.getTime());
		}
		// Parameters 26 and 27 carry ordinals 25 and 26; both foreign keys are written for every
		// row.
		stmt.bindLong(26, entity.getFk_price_id());
		stmt.bindLong(27, entity.getFk_title_id());
	}

	@Override
	protected void attachEntity(Publication entity) {
		// The base class registers the entity first, then the entity receives this DAO's session.
		super.attachEntity(entity);
		entity.__setDaoSession(daoSession);
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is the first column of the slice starting at offset; a NULL there gives a null
		// key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public Publication readEntity(Cursor cursor, int offset) {
		// Builds a new entity from the 27 columns starting at offset, in ordinal order; the offset
		// lets the same method read the publication part of a joined row. Example: with offset 0,
		// column 13 supplies name, and a NULL in any nullable column yields null.
		Publication entity = new Publication(// 
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getLong(offset + 1), // recordId
				cursor.isNull(offset + 2) ? null
						: new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
				cursor.isNull(offset + 3) ? null
						: cursor.getShort(offset + 3) != 0, // deletedLogical
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverImageURL
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // currentReadingPage
				cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // downloadState
				cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // downloadedVersion
				cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // fileFormatVersion
				cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // version
				cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isFree
				cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isSandbox
				cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // libraryZIPURL
				cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // name
				cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // origin
				cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // previewsAvailability
				cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // productIdentifier
				cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // purchaseType
				cursor.isNull(offset + 18) ? null
						: new java.util.Date(cursor.getLong(offset + 18)), // releaseDate
				cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // sampleURL
				cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // sizeInBytes
				cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21), // coverAspectRatio
				cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // clearedForSale
				cursor.isNull(offset + 23) ? null
						: new java.util.Date(cursor.getLong(offset + 23)), // lastReadDate
				cursor.isNull(offset + 24) ? null
						: new java.util.Date(cursor.getLong(offset + 24)), // downloadDate
				cursor.getLong(offset + 25), // fk_price_id
				cursor.getLong(offset + 26) // fk_title_id
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Publication entity, int offset) {
		// Overwrites every field of an existing entity in place, with the same column layout and
		// null rules as the constructing readEntity, so a NULL column sets its field to null.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor
				.getLong(offset + 0));
		entity.setRecordId(cursor.getLong(offset + 1));
		entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(
				cursor.getLong(offset + 2)));
		entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor
				.getShort(offset + 3) != 0);
		entity.setCoverImageURL(cursor.isNull(offset + 4) ? null : cursor
				.getString(offset + 4));
		entity.setCurrentReadingPage(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
		entity.setDownloadState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
		entity.setDownloadedVersion(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
		entity.setFileFormatVersion(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
		entity.setVersion(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
		entity.setIsFree(cursor.isNull(offset + 10) ? null : cursor
				.getShort(offset + 10) != 0);
		entity.setIsSandbox(cursor.isNull(offset + 11) ? null : cursor
				.getShort(offset + 11) != 0);
		entity.setLibraryZIPURL(cursor.isNull(offset + 12) ? null : cursor
				.getString(offset + 12));
		entity.setName(cursor.isNull(offset + 13) ? null : cursor
				.getString(offset + 13));
		entity.setOrigin(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
		entity.setPreviewsAvailability(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
		entity.setProductIdentifier(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setPurchaseType(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
		entity.setReleaseDate(cursor.isNull(offset + 18) ? null : new java.util.Date(
				cursor.getLong(offset + 18)));
		entity.setSampleURL(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
		entity.setSizeInBytes(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
		entity.setCoverAspectRatio(cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21));
		entity.setClearedForSale(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
		entity.setLastReadDate(cursor.isNull(offset + 23) ? null : new java.util.Date(
				cursor.getLong(offset + 23)));
		entity.setDownloadDate(cursor.isNull(offset + 24) ? null : new java.util.Date(
				cursor.getLong(offset + 24)));
		entity.setFk_price_id(cursor.getLong(offset + 25));
		entity.setFk_title_id(cursor.getLong(offset + 26));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(Publication entity, long rowId) {
		// After an insert the SQLite row id becomes the entity's id, so the same object can later
		// be updated or deleted by key.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(Publication entity) {
		// A null entity yields a null key instead of an exception; an entity never inserted also
		// yields null through its unset id.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets readEntity(cursor, entity, offset) refresh instances that already
		// exist.
		return true;
	}

	/** Internal query to resolve the "title_Publications" to-many relationship of Title. */
	public List<Publication> _queryTitle_Publications(long fk_title_id) {
		// The lock covers only the one-time build, so two threads cannot both create the cached
		// query.
		synchronized (this) {
			if (title_PublicationsQuery == null) {
				QueryBuilder<Publication> queryBuilder = queryBuilder();
				// eq(null) reserves parameter slot 0; the real title id is filled in on each call
				// below.
				queryBuilder.where(Properties.Fk_title_id.eq(null));
				title_PublicationsQuery = queryBuilder.build();
			}
		}
		// forCurrentThread gives the calling thread its own query instance, so setting its
		// parameter does not disturb callers on other threads.
		Query<Publication> query = title_PublicationsQuery.forCurrentThread();
		// Example: fk_title_id 42 lists every publication whose FK_TITLE_ID is 42; no match gives
		// an empty list.
		query.setParameter(0, fk_title_id);
		return query.list();
	}

	/**
	 * Cached SELECT prefix with both joins, built on the first call to getSelectDeep.
	 */
	private String selectDeep;

	protected String getSelectDeep() {
		if (selectDeep == null) {
			// Columns come in three groups, aliased T for this table, T0 for PRICE and T1 for
			// TITLE; loadCurrentDeep relies on this order as it advances its offset.
			StringBuilder builder = new StringBuilder("SELECT ");
			SqlUtils
					.appendColumns(builder, "T", getAllColumns());
			builder.append(',');
			SqlUtils.appendColumns(builder, "T0",
					daoSession.getPriceDao().getAllColumns());
			builder.append(',');
			SqlUtils.appendColumns(builder, "T1",
					daoSession.getTitleDao().getAllColumns());
			builder.append(" FROM PUBLICATION T");
			// LEFT JOIN keeps publications whose foreign key matches no price or title row; the
			// joined columns then read as NULL.
			builder.append(" LEFT JOIN PRICE T0 ON T.\"FK_PRICE_ID\"=T0.\"_id\"");
			builder.append(" LEFT JOIN TITLE T1 ON T.\"FK_TITLE_ID\"=T1.\"_id\"");
			// The trailing space lets callers append a WHERE or other clause directly.
			builder.append(' ');
			selectDeep = builder.toString();
		}
		return selectDeep;
	}

	protected Publication loadCurrentDeep(Cursor cursor, boolean lock) {
		// Reads the publication from the columns starting at 0; lock says whether this call takes
		// the identity scope lock itself.
		Publication entity = loadCurrent(cursor, 0, lock);
		// Price columns follow the publication's own; with 27 properties they begin at offset 27.
		int offset = getAllColumns().length;

		Price price = loadCurrentOther(daoSession.getPriceDao(), cursor,
				offset);
		// A null price leaves the entity's current price as it is instead of clearing it.
		if (price != null) {
			entity.setPrice(price);
		}
		// Skips past the price columns so the title read starts at the T1 group.
		offset += daoSession.getPriceDao().getAllColumns().length;

		Title title = loadCurrentOther(daoSession.getTitleDao(), cursor,
				offset);
		if (title != null) {
			entity.setTitle(title);
		}

		return entity;
	}

	public Publication loadDeep(Long key) {
		// Requires a primary key of exactly one column, as greenDAO checks here.
		assertSinglePk();
		// A null key returns null without running a query.
		if (key == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder(getSelectDeep());
		builder.append("WHERE ");
		// Appends the key column test with a ? placeholder, filled from keyArray below.
		SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
		String sql = builder.toString();

		// The key is passed as a string bind argument; key 5 becomes "5".
		String[] keyArray = new String[] { key.toString() };
		Cursor cursor = db.rawQuery(sql, keyArray);

		try {
			// No row means no publication has that key, so null is returned.
			boolean available = cursor.moveToFirst();
			if (!available) {
				return null;
			} else if (!cursor.isLast()) {
				throw new IllegalStateException("Expected unique result, but count was "
								+ cursor.getCount());
			}
			// Passes lock true because no outer lock is held on this path.
			return loadCurrentDeep(cursor, true);
		} finally {
			cursor.close();
		}
	}

	/** Reads all available rows from the given cursor and returns a list of new Publication objects. */
	public List<Publication> loadAllDeepFromCursor(Cursor cursor) {
		// Pre-sizes the list to the row count; an empty cursor skips both the lock and the loop
		// and returns an empty list.
		int count = cursor.getCount();
		List<Publication> list = new ArrayList<Publication>(count);

		if (cursor.moveToFirst()) {
			if (identityScope != null) {
				// Locks the identity scope once for the whole loop and reserves room for count
				// entries, which is why each row is loaded with lock false.
				identityScope.lock();
				identityScope.reserveRoom(count);
			}
			try {
				do {
					list.add(loadCurrentDeep(cursor, false));
				} while (cursor.moveToNext());
			} finally {
				// Unlocks even when a row fails to load, so the scope is not left held.
				if (identityScope != null) {
					identityScope.unlock();
				}
			}
		}
		return list;
	}

	/**
	 * Takes over the cursor and closes it after reading, even when reading throws.
	 */
	protected List<Publication> loadDeepAllAndCloseCursor(
			Cursor cursor) {
		try {
			return loadAllDeepFromCursor(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * A raw-style query where you can pass any WHERE clause and arguments.
	 */
	public List<Publication> queryDeep(String where, String... selectionArg) {
		// where is appended right after the select prefix, so it must carry its own keyword and
		// use the T, T0 and T1 aliases, e.g. "WHERE T.NAME=?" with the name in selectionArg.
		Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
		return loadDeepAllAndCloseCursor(cursor);
	}
}
