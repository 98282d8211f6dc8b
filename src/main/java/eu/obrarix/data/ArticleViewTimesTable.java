/*
 * Stores timed intervals for article views in the article_view_times table. Each row points to an
 * article_views id through article_view_id, holds start and end times as blobs made by
 * encrypt(convertLongToBytes(...)), and has a sent flag that createRecord sets to 0. An interval
 * counts as open while start is set and end is null: endAllRecords closes open ones for an article
 * and service by joining to article_views, and removeInvalidRecords drops open ones whose start
 * passed the expiration cutoff. Most public methods open a database with getDatabase and close it
 * before returning, while deleteRecord works on a database the caller already holds.
 */
package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import eu.obrarix.Piano;

import java.util.concurrent.TimeUnit;

public class ArticleViewTimesTable extends Table {

    public static final String TABLE_ARTICLE_VIEW_TIMES = "article_view_times";

    public static final String COLUMN_ID = "id";
    public static final String ARTICLE_VIEW_ID = "article_view_id";
    /**
     * START_DATE and END_DATE are declared BLOB because they hold encrypted bytes, so SQL can only
     * test them for NULL and any time comparison is done in Java after decrypt.
     */
    public static final String START_DATE = "start";
    public static final String END_DATE = "end";
    /**
     * SENT stays 0 until ArticleViewsTable.markSent sets it to 1 once the interval's duration has
     * been counted for analytics.
     */
    public static final String SENT = "sent";


    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_ARTICLE_VIEW_TIMES +
            "(" + COLUMN_ID + " INTEGER primary key autoincrement, " +
            ARTICLE_VIEW_ID + " INTEGER, " +
            START_DATE + " BLOB, " +
            END_DATE + " BLOB, " +
            SENT + " INTEGER);";


    public ArticleViewTimesTable(Context context) {
        super(context);
    }


    /**
     * Forces SENT to 0 whatever the caller passed, which also changes the caller's ContentValues.
     * It inserts the row, then reads it back by insert id so the returned ArticleViewTime carries
     * the generated id and decrypted dates.
     */
    @Override
    public Object createRecord(ContentValues values) throws SQLiteException{
        SQLiteDatabase database = getDatabase();
        values.put(SENT, 0);
        long insertId = database.insert(TABLE_ARTICLE_VIEW_TIMES, null, values);
        String where = "id = " + insertId;
        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, where, null, null, null, null);
        cursor.moveToFirst();
        ArticleViewTime record = (ArticleViewTime)cursorToRecord(cursor);
        Piano.showSystemOut(" create record" + " ID = " + record.getId() + " ARTICLE VIEW ID = " + record.getArticleViewId() + " START DATE = " + record.getStartDate() + " END DATE = " + record.getEndDate());
        cursor.close();
        database.close();
        return record;
    }

    /**
     * values[0] is the interval id and values[1] its article view id, and both must match.
     */
    @Override
    public Object getRecord(String[] values) {
        SQLiteDatabase database = getDatabase();
        String[] where = {values[0], values[1]};
        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, COLUMN_ID + "=? AND " + ARTICLE_VIEW_ID + "=?", where, null, null, null);
        cursor.moveToFirst();
        ArticleViewTime record = (ArticleViewTime)cursorToRecord(cursor);
        cursor.close();
        database.close();
        return record;
    }

    public void removeInvalidRecords() {
        SQLiteDatabase database = getDatabase();
        // Cutoff in milliseconds. With an expiration delay of 3600 seconds, any open interval
        // whose start lies more than 3,600,000 ms before now is removed.
        long expirationDate = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(Piano.getInstance().getExpirationDelay());
        // START_DATE holds encrypted bytes, so each start is decrypted and compared with the cutoff
        // as numeric time below rather than in SQL.
        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, new String[]{COLUMN_ID, START_DATE}, END_DATE + " IS NULL AND " + START_DATE + " IS NOT NULL", null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only open intervals older than the cutoff go; closed intervals are left here
                // whatever their age.
                if (convertBytesToLong(decrypt(cursor.getBlob(1))) < expirationDate)
                    deleteRecord(cursor.getString(0), database);
                cursor.moveToNext();
            }
        }
        cursor.close();
        database.close();

    }

    /**
     * Deletes one interval by its own id on the database the caller opened, and the caller keeps
     * the job of closing it. Returns the number of rows removed, 0 or 1, because id is the primary
     * key.
     */
    @Override
    protected int deleteRecord(String id, SQLiteDatabase database) {
        String[] values = new String[1];
        values[0] = id;
        Piano.showSystemOut("Delete time record with id = " + id);
        return database.delete(TABLE_ARTICLE_VIEW_TIMES, COLUMN_ID + " =?", values);
    }

    /**
     * Removes every interval of one article view, opening and closing its own database.
     * ArticleViewsTable.removeExpiredRecords calls it before deleting the view row itself.
     */
    public int deleteAllRecords(String articleViewId) {
        SQLiteDatabase database = getDatabase();
        String[] values = new String[1];
        values[0] = articleViewId;
        Piano.showSystemOut("Delete all time record with article_view_id = " + articleViewId);
        int count = database.delete(TABLE_ARTICLE_VIEW_TIMES, ARTICLE_VIEW_ID + "=?", values);
        database.close();
        return count;
    }

    /**
     * where[0] is the interval id and where[1] its article view id. The row is queried again after
     * the update, so the returned record, with decrypted dates, shows what was stored.
     */
    @Override
    public Object updateRecord(String[] where, ContentValues values){
        SQLiteDatabase database = getDatabase();
        String[] whereArgs = {where[0], where[1]};
        database.update(TABLE_ARTICLE_VIEW_TIMES, values, COLUMN_ID + "=? AND " + ARTICLE_VIEW_ID + "=?", whereArgs);
        Cursor cursor = database.query(TABLE_ARTICLE_VIEW_TIMES, allColumns, COLUMN_ID + "=? AND " + ARTICLE_VIEW_ID + "=?", whereArgs, null, null, null);
        cursor.moveToFirst();
        ArticleViewTime record = (ArticleViewTime)cursorToRecord(cursor);
        Piano.showSystemOut(" update record:" + " ID = " + record.getId() + " ARTICLE VIEW ID = " + record.getArticleViewId() + " START DATE =  " + record.getStartDate() + " END DATE = " + record.getEndDate() + " SENT = " + record.getSent());
        cursor.close();
        database.close();
        return record;
    }

    /**
     * Closes every open interval that belongs to any article_views row with this article and
     * service id, writing value as the encrypted end time.
     */
    public void endAllRecords(String articleId, String serviceId, Long value) throws SQLiteException{
        SQLiteDatabase database = getDatabase();
        String[] params = new String[2];
        params[0] = articleId;
        params[1] = serviceId;
        // The filters on PT columns drop views of the pair that have no open interval. GROUP BY
        // PT.id lists each open interval once, so each is updated once.
        Cursor cursor = database.rawQuery("SELECT PT." + COLUMN_ID + " FROM " + ArticleViewsTable.TABLE_ARTICLE_VIEWS + " as P LEFT JOIN " + TABLE_ARTICLE_VIEW_TIMES + " as PT on " + "P." + ArticleViewsTable.COLUMN_ID + " = PT." + ARTICLE_VIEW_ID +
                " WHERE " + "P." + ArticleViewsTable.ARTICLE_ID + " =? AND " + "P." + ArticleViewsTable.SERVICE_ID + " =? AND " + "PT." + END_DATE + " IS NULL AND " + "PT." + START_DATE + " IS NOT NULL" + " GROUP BY PT." + COLUMN_ID, params);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and the logged count is 0.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String[] where = new String[1];
            where[0] = cursor.getString(0);
            ContentValues values = new ContentValues();
            // Encoded the way cursorToRecord decodes: long to bytes, then encrypt.
            values.put(END_DATE, encrypt(convertLongToBytes(value)));
            database.update(TABLE_ARTICLE_VIEW_TIMES, values, COLUMN_ID + "=?", where);
            cursor.moveToNext();
        }
        Piano.showLog("Article view times table","Ended articles count: " + cursor.getCount());
        cursor.close();
        database.close();
    }

    /**
     * Reads by position, so columns 0 to 4 must follow the allColumns order set in initColumns. A
     * NULL column leaves its field unset, so an open interval comes back without an end date.
     */
    @Override
    protected Object cursorToRecord(Cursor cursor) {
        ArticleViewTime record = new ArticleViewTime();
        if (!cursor.isNull(0))
            record.setId(cursor.getLong(0));
        if (!cursor.isNull(1))
            record.setArticleViewId(cursor.getLong(1));
        if (!cursor.isNull(2))
            record.setStartDate(convertBytesToLong(decrypt(cursor.getBlob(2))));
        if (!cursor.isNull(3))
            record.setEndDate(convertBytesToLong(decrypt(cursor.getBlob(3))));
        if (!cursor.isNull(4))
            record.setSend(cursor.getLong(4));
        return record;
    }

    /**
     * This order matches the CREATE statement and the positions that cursorToRecord reads.
     */
    @Override
    protected void initColumns() throws UnsupportedOperationException {
        allColumns = new String[]{COLUMN_ID, ARTICLE_VIEW_ID, START_DATE, END_DATE, SENT};
    }
}
