/*
 * Declares a content provider whose operations do nothing: onCreate reports success, query, insert
 * and getType return null, and delete and update report zero affected rows, so no search data is
 * served through it.
 */
package com.brisanor.android.cmn.fulltextsearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TextSearchContentProvider extends ContentProvider {
    public static String PACKAGE_NAME = "com.brisanor.android.cmn";

    public TextSearchContentProvider() {
    }

    public static Uri getUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.authority(PACKAGE_NAME + ".textsearchprovider");
        builder.scheme("content");
        builder.path("text_search");
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
