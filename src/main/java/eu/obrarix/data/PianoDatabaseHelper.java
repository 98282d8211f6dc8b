/*
 * Opens the SQLite file that holds the article view tables, at schema version 1.
 */
package eu.obrarix.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PianoDatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "pianoarticlesviews.sqlite";
    private static final int DATABASE_VERSION = 1;


    public PianoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is first created, building both
     * tables together.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ArticleViewsTable.TABLE_CREATE);
        sqLiteDatabase.execSQL(ArticleViewTimesTable.TABLE_CREATE);
    }

    /**
     * Raising DATABASE_VERSION sends existing files here, and this body leaves the schema as it
     * is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
