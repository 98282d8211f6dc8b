/*
 * Keeps one article_views row per started view of an article within a service, with its creation
 * time in milliseconds and a pageview key, and answers queries that join it to article_view_times.
 * canStartView decides whether a new interval may be opened, and getValidEndRecord finds the open
 * interval to close. removeExpiredRecords drops old views whose intervals have all been sent.
 * Reporting takes two calls: getAnalytics builds the JSON payload and, through sumDurations, fills
 * sentRecordIds with the interval ids it counted; markSentRecords then flags those intervals and
 * drops the list. Each public method opens its own database and closes it before returning.
 */
package eu.obrarix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import eu.obrarix.Piano;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleViewsTable extends Table {

    /**
     * Interval ids counted by the latest getAnalytics call and not yet marked. getAnalytics
     * replaces this with a new list when it finds rows, and markSentRecords sets it back to null.
     */
    protected ArrayList<String> sentRecordIds;

    public static final String TABLE_ARTICLE_VIEWS = "article_views";

    public static final String COLUMN_ID = "id";
    public static final String ARTICLE_ID = "article_id";
    public static final String SERVICE_ID = "service_id";
    /**
     * CREATED holds System.currentTimeMillis from insert time, and the expiry queries compare it
     * against a cutoff in milliseconds.
     */
    public static final String CREATED = "created";
    /**
     * PAGEVIEW_KEY is the value getAnalytics reports under "p".
     */
    public static final String PAGEVIEW_KEY = "pageview_key";

    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_ARTICLE_VIEWS + "(" + COLUMN_ID + " INTEGER primary key autoincrement, " +
            ARTICLE_ID + " VARCHAR, " +
            SERVICE_ID + " VARCHAR, " +
            CREATED + " INTEGER, " +
            PAGEVIEW_KEY + " VARCHAR);";

    public ArticleViewsTable(Context context) {
        super(context);
    }

    /**
     * Deletes one view row by id on the caller's open database and leaves its intervals alone, so
     * removeExpiredRecords clears them first with ArticleViewTimesTable.deleteAllRecords.
     */
    @Override
    protected int deleteRecord(String id, SQLiteDatabase database) {
        String[] values = new String[1];
        values[0] = id;
        Piano.showSystemOut("Delete view record with id = " + id);
        return database.delete(TABLE_ARTICLE_VIEWS, COLUMN_ID  + " =?", values);
    }

    /**
     * Any CREATED value passed in is overwritten. The row is read back by insert id so the
     * returned ArticleView carries its generated id.
     */
    @Override
    public Object createRecord(ContentValues values) throws SQLiteException{
        SQLiteDatabase database = getDatabase();
        // stamp the creation time
        values.put(CREATED, System.currentTimeMillis());
        long insertId = database.insert(TABLE_ARTICLE_VIEWS, null, values);
        String where = COLUMN_ID + " = " + insertId;
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, where, null, null, null, null);
        cursor.moveToFirst();
        ArticleView record = (ArticleView)cursorToRecord(cursor);
        Piano.showSystemOut("TABLE " + TABLE_ARTICLE_VIEWS + " create record:" + " ID = " + record.getId() + " ARTICLE ID = " + record.getArticleId() + " SERVICE ID = " + record.getServiceId() + " CREATED = " + record.getCreated());
        cursor.close();
        database.close();
        return record;
    }

    /**
     * values[0] is the article id and values[1] the service id. The query has no ORDER BY, so when
     * the pair has several views the first row SQLite returns is used. Returns null when the pair
     * has none.
     */
    @Override
    public Object getRecord(String[] values) {
        SQLiteDatabase database = getDatabase();
        String[] where = {values[0], values[1]};
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + "=? AND " + SERVICE_ID + "=?", where, null, null, null);
        cursor.moveToFirst();
        ArticleView record = null;
        if (cursor.getCount() > 0)
            record = (ArticleView)cursorToRecord(cursor);
        cursor.close();
        database.close();
        return record;
    }

    /**
     * Returns false when the pair has no view created inside the expiration window. Otherwise it
     * returns true only if no interval of any view of the pair is still open. Example: a recent
     * view with one interval started and not ended gives a count of 1, so canStart becomes true
     * and the method returns false.
     */
    public Boolean canStartView(String articleId, String serviceId) {
        ArticleView view = getLastValidRecord(articleId, serviceId);
        if (view == null) {
            Piano.showLog("Article views table", "Can not start article view articleId = " + articleId + " ,serviceId = " + serviceId);
            return false;
        }
        String[] values = new String[2];
        // These ids come from the view just found, so they equal the arguments, and the query
        // checks every view of the pair, not only the latest one.
        values[0] = view.getArticleId();
        values[1] = view.getServiceId();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery("SELECT P." + COLUMN_ID + " FROM " + TABLE_ARTICLE_VIEWS + " as P LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT ON " +
                "P." + COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " WHERE PT." + ArticleViewTimesTable.START_DATE + " IS NOT NULL AND PT." + ArticleViewTimesTable.END_DATE + " IS NULL AND " +
                "P." + ARTICLE_ID + " =? AND " + "P." + SERVICE_ID + " =?", values);
        cursor.moveToFirst();
        // This flag is true when an open interval exists, and the return negates it.
        Boolean canStart = false;
        if (cursor.getCount() > 0)
            canStart = true;
        cursor.close();
        database.close();
        return !canStart;
    }

    /**
     * Finds an open interval for the pair using the newest view of any age, which differs from the
     * age limit canStartView applies. Only the two ids are set on the returned ArticleViewTime,
     * and only the first joined row is used when several intervals are open. Returns null when the
     * pair has no view or no open interval.
     */
    public ArticleViewTime getValidEndRecord(String articleId, String serviceId) {
        ArticleView view = getLastCreatedRecord(articleId, serviceId);
        if (view == null) {
            Piano.showSystemOut("Last record no exist!");
            return null;
        }
        String[] values = new String[2];
        values[0] = view.getArticleId();
        values[1] = view.getServiceId();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery("SELECT P." + ArticleViewsTable.COLUMN_ID + ", PT." + ArticleViewTimesTable.COLUMN_ID + " FROM " + ArticleViewsTable.TABLE_ARTICLE_VIEWS + " as P LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT on " + "P." + ArticleViewsTable.COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID +
                " WHERE " + "PT." + ArticleViewTimesTable.START_DATE + " IS NOT NULL AND " + "PT." + ArticleViewTimesTable.END_DATE + " IS NULL AND " + "P." + ArticleViewsTable.ARTICLE_ID + " =? AND " + "P." + ArticleViewsTable.SERVICE_ID + " =?", values);
        cursor.moveToFirst();
        ArticleViewTime record = null;
        if (cursor.getCount() != 0) {
            record = new ArticleViewTime();
            // Column 0 is the view id and column 1 the interval id.
            record.setArticleViewId(cursor.getLong(0));
            record.setId(cursor.getLong(1));
        }
        cursor.close();
        database.close();
        return record;
    }

    /**
     * Deletes each view created before the expiration cutoff once all of its intervals have SENT =
     * 1, removing those intervals first through articleViewTimesTable.
     */
    public void removeExpiredRecords(ArticleViewTimesTable articleViewTimesTable) {
        long currentDate = System.currentTimeMillis();
        // The current time is truncated to whole seconds before the delay is subtracted. Example:
        // now = 5,000,750 ms with a delay of 600 s gives 5000 - 600 = 4400 s, so the cutoff is
        // 4,400,000 ms.
        long validDate = TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(currentDate) - Piano.getInstance().getExpirationDelay());
        String[] values = new String[1];
        values[0] = String.valueOf(validDate);

        // Per view, SUM adds up the sent flags and COUNT counts the non-null flags. The LEFT JOIN
        // keeps views that have no intervals at all.
        String query = "SELECT P." + ArticleViewsTable.COLUMN_ID + ", SUM (PT." + ArticleViewTimesTable.SENT + ") AS sent, " + "COUNT (PT." + ArticleViewTimesTable.SENT + ") AS count FROM " + ArticleViewsTable.TABLE_ARTICLE_VIEWS +
                " as P LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT on " + "P." + ArticleViewsTable.COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " WHERE "
                + "P." + ArticleViewsTable.CREATED + " <?" + " GROUP BY P." + ArticleViewsTable.COLUMN_ID;

        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(query, values);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ArrayList<String> invalidIds = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                // A view with no intervals has a SUM of NULL, which getLong reads as 0, and a
                // COUNT of 0, so it matches and is removed too. A view with 3 intervals of which 2
                // are sent gives 2 != 3 and is kept.
                long sent = cursor.getLong(1);
                long count = cursor.getLong(2);
                String columnId = cursor.getString(0);
                if (sent == count) {
                    invalidIds.add(columnId);
                    articleViewTimesTable.deleteAllRecords(columnId);
                }
                cursor.moveToNext();
            }
            // View rows are deleted after the loop, from the ids collected while walking the
            // cursor.
            for (String id : invalidIds)
                deleteRecord(id, database);
            invalidIds.clear();
        }
        cursor.close();
        database.close();
    }

    /**
     * Builds one JSON object per view that has unsent intervals passing the WHERE, with "t"
     * holding the summed duration in whole seconds and "p" the pageview key. Returns null when
     * nothing matches, and in that case sentRecordIds is left as it was. Until markSentRecords
     * runs, a second call counts the same intervals again, because sumDurations selects only SENT
     * = 0.
     */
    public JSONArray getAnalytics() {
        // The three placeholders are bound in order to the strings in values below, and GROUP BY
        // P.id yields one row per view.
        String query = "SELECT P." + ArticleViewsTable.COLUMN_ID + ", P." + ArticleViewsTable.PAGEVIEW_KEY + " FROM " + ArticleViewsTable.TABLE_ARTICLE_VIEWS +
                " as P LEFT JOIN " + ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES + " as PT on " + "P." + ArticleViewsTable.COLUMN_ID + " = PT." + ArticleViewTimesTable.ARTICLE_VIEW_ID + " WHERE "
                + "PT." + ArticleViewTimesTable.END_DATE + " !=? AND " + "PT." + ArticleViewTimesTable.START_DATE + " !=? AND " + ArticleViewTimesTable.SENT + " =?"
                + " GROUP BY P." + ArticleViewsTable.COLUMN_ID;
        String[] values = new String[3];
        values[0] = "NULL";
        values[1] = "NULL";
        values[2] = "0";
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.rawQuery(query, values);
        cursor.moveToFirst();
        JSONArray array = null;
        if (cursor.getCount() != 0) {
            // sumDurations appends to sentRecordIds, so the list must exist before the loop.
            sentRecordIds = new ArrayList<>();
            array = new JSONArray();
            while (!cursor.isAfterLast()) {
                String key = cursor.getString(0);
                int duration = sumDurations(key);
                JSONObject object = new JSONObject();
                try {
                    // Truncating conversion: 2500 ms becomes 2.
                    object.put("t", TimeUnit.MILLISECONDS.toSeconds(duration));
                    object.put("p", cursor.getString(1));
                } catch (JSONException e) {

                }
                array.put(object);
                cursor.moveToNext();
            }
        }
        cursor.close();
        database.close();
        return array;
    }

    /**
     * Sets SENT = 1 on every interval id gathered by the last getAnalytics call, sharing one
     * database across the updates. It then drops the list, so a repeated call does nothing.
     */
    public void markSentRecords() {
        if (sentRecordIds != null && !sentRecordIds.isEmpty()) {
            Piano.showLog("Article views table", "Sent analytics count " + sentRecordIds.size());
            SQLiteDatabase database = getDatabase();
            for (String id : sentRecordIds)
                markSent(id, database);
            database.close();
            sentRecordIds.clear();
            sentRecordIds = null;
        }
    }

    /**
     * Returns the newest view of the pair created after the same second-truncated cutoff that
     * removeExpiredRecords uses, or null. CREATED DESC with LIMIT 1 picks the latest, and a view
     * created exactly at the cutoff is excluded by the strict comparison.
     */
    public ArticleView getLastValidRecord(String articleId, String serviceId){
        String[] values = new String[3];
        SQLiteDatabase database = getDatabase();
        values[0] = articleId;
        values[1] = serviceId;
        long currentDate = System.currentTimeMillis();
        long validDate = TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(currentDate) - Piano.getInstance().getExpirationDelay());
        values[2] = String.valueOf(validDate);
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + " =? AND " + SERVICE_ID + " =? AND " + CREATED + " >?", values, null, null, CREATED + " DESC", "1");
        cursor.moveToFirst();
        ArticleView record = null;
        if (cursor.getCount() > 0)
            record = (ArticleView)cursorToRecord(cursor);
        cursor.close();
        database.close();
        return record;
    }

    /**
     * Same lookup as getLastValidRecord but without the age limit.
     */
    public ArticleView getLastCreatedRecord(String articleId, String serviceId) {
        SQLiteDatabase database = getDatabase();
        String[] values = new String[2];
        values[0] = articleId;
        values[1] = serviceId;
        Cursor cursor = database.query(TABLE_ARTICLE_VIEWS, allColumns, ARTICLE_ID + " =? AND " + SERVICE_ID + " =?", values, null, null, CREATED + " DESC", "1");
        cursor.moveToFirst();
        ArticleView record = null;
        if (cursor.getCount() > 0)
            record = (ArticleView)cursorToRecord(cursor);
        cursor.close();
        database.close();
        return record;
    }

    /**
     * Adds end minus start for every unsent interval of a view and records each counted interval id in
     * sentRecordIds. The sum is an int, so totals past about 24.8 days of milliseconds overflow.
     */
    protected int sumDurations(String viewId) {
        String[] values = new String[2];
        int durationSum = 0;
        values[0] = viewId;
        values[1] = "0";
        // This single string holds three comma-separated names, so the SELECT returns start, end
        // and id at positions 0, 1 and 2.
        String[] columns = new String[]{ArticleViewTimesTable.START_DATE + ", " + ArticleViewTimesTable.END_DATE + ", " + ArticleViewTimesTable.COLUMN_ID};
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query(ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES, columns, ArticleViewTimesTable.ARTICLE_VIEW_ID  + " =? AND " + ArticleViewTimesTable.SENT + " =?", values, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() !=0) {
            while (!cursor.isAfterLast()) {
                byte[] startDate = decrypt(cursor.getBlob(0));
                byte[] endDate = decrypt(cursor.getBlob(1));
                // When decrypt gives null for either date, the row is skipped without being added
                // to sentRecordIds, so it keeps SENT = 0.
                if (startDate == null || endDate == null) {
                    cursor.moveToNext();
                    continue;
                }
                long start = convertBytesToLong(startDate);
                long end = convertBytesToLong(endDate);
                // Example: a start of 10,000 ms and an end of 12,500 ms give roz = 2500, which
                // getAnalytics reports as 2 seconds.
                long roz = end - start;
                Piano.showSystemOut("Calculate duration for id = " + cursor.getString(2) + " start = " + TimeUnit.MILLISECONDS.toSeconds(start) + " end = "
                        + TimeUnit.MILLISECONDS.toSeconds(end) + " roz = " + TimeUnit.MILLISECONDS.toSeconds(roz));
                durationSum += roz;
                sentRecordIds.add(cursor.getString(2));
                cursor.moveToNext();
            }
        }
        cursor.close();
        database.close();
        return durationSum;
    }

    /**
     * Writes the text "1", which the INTEGER affinity of SENT stores as the integer 1, and so the
     * SENT = 0 filter in sumDurations excludes the row afterwards. Closing the database is left to
     * the caller.
     */
    protected void markSent(String id, SQLiteDatabase database){
        ContentValues values = new ContentValues();
        values.put(ArticleViewTimesTable.SENT, "1");
        database.update(ArticleViewTimesTable.TABLE_ARTICLE_VIEW_TIMES, values, ArticleViewTimesTable.COLUMN_ID +"=?", new String[] {id});
    }

    /**
     * pageview_key comes before created here, unlike the CREATE statement, and cursorToRecord
     * reads positions 3 and 4 in this order.
     */
    @Override
    protected void initColumns() throws UnsupportedOperationException {
        allColumns = new String[]{COLUMN_ID, ARTICLE_ID, SERVICE_ID, PAGEVIEW_KEY, CREATED};
    }

    /**
     * A NULL column leaves its field null; a row inserted without pageview_key, for example,
     * yields a null page view key.
     */
    @Override
    protected Object cursorToRecord(Cursor cursor) {
        ArticleView record = new ArticleView();
        if (!cursor.isNull(0))
            record.setId(cursor.getLong(0));
        if (!cursor.isNull(1))
            record.setArticleId(cursor.getString(1));
        if (!cursor.isNull(2))
            record.setServiceId(cursor.getString(2));
        if (!cursor.isNull(3))
            record.setPageViewKey(cursor.getString(3));
        if (!cursor.isNull(4))
            record.setCreated(cursor.getLong(4));
        return record;
    }
}
