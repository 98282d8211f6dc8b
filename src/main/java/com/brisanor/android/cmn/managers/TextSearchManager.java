/*
 * Runs full-text search over a per-publication SQLite file, text.db, through LoaderManager. init
 * opens the database and adapter only when that file exists, then starts the search loader. search
 * and executeQueryAsync store the query and listener on the singleton and restart a loader, which
 * captures the stored query when it is created. The search loader normalises the stored string
 * with an accent map loaded from accent-map.json, runs the match query, and for plain match
 * searches expands each block into one row per hit with a snippet. onLoadFinished sends search
 * results to both the adapter and the listener, but sends one-shot query results only to the
 * listener.
 */
package com.brisanor.android.cmn.managers;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CursorAdapter;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.fulltextsearch.AccentMapParser;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContentProvider;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSearchManager
    implements LoaderManager.LoaderCallbacks {

  // -----------------------------------
  // Constants
  // -----------------------------------
  public static final int MIN_SEARCH_CHARACTER_COUNT = 3;
  private static final String TAG = TextSearchManager.class.getSimpleName();
  /**
   * The loader id decides how onLoadFinished routes results: to the adapter and listener, or to
   * the listener once.
   */
  private static final int SEARCH_LOADER_ID = 1;
  private static final int QUERY_LOADER_ID = 2;
  private static final String DB_NAME = "text.db";

  public interface OnQueryListener {

    void onLoadFinished(Cursor cursor);
  }

  // -----------------------------------
  // Singleton
  // -----------------------------------
  private static TextSearchManager instance;
  /**
   * Guards the null check in getInstance so only one instance is built.
   */
  private static Object lock = new Object();

  // -----------------------------------
  // Members
  // -----------------------------------
  private Context context;
  private String publicationPath;
  private LoaderManager loaderManager;
  private CursorAdapter adapter;
  private SQLiteDatabase database;
  private OnQueryListener queryListener;
  /**
   * Each loader copies this when it is created, so it must be set before the loader is restarted.
   */
  private TextSearchContract.Query lastQuery;
  private String lastSearchString;
  /**
   * Only stored, returned and reset by onDestroy.
   */
  private int lastSearchItemPosition;
  private JSONObject accentMap;

  // -----------------------------------
  // Accessors
  // -----------------------------------
  public CursorAdapter getAdapter() {
    return adapter;
  }

  public void setPublicationPath(String publicationPath) {
    this.publicationPath = publicationPath;
  }

  private String getPublicationPath() {
    return publicationPath;
  }

  /**
   * publicationPath is joined to DB_NAME with no separator, so it must end with one. When no path
   * is set, an empty string is returned.
   */
  private String getDatabasePath() {
    if (getPublicationPath() != null && getPublicationPath().length() > 0) {
      return getPublicationPath() + DB_NAME;
    }

    return "";
  }

  public synchronized String getLastSearchString() {
    return lastSearchString;
  }

  private synchronized void setSearchString(String searchString) {
    this.lastSearchString = searchString;
  }

  public void setLastSearchItemPosition(int lastSearchItemPosition) {
    this.lastSearchItemPosition = lastSearchItemPosition;
  }

  public int getLastSearchItemPosition() {
    return lastSearchItemPosition;
  }

  public synchronized JSONObject getAccentMap() {
    return accentMap;
  }

  private synchronized void setAccentMap(JSONObject accentMap) {
    this.accentMap = accentMap;
  }

  // -----------------------------------
  // Constructor/Instance
  // -----------------------------------

  public static TextSearchManager getInstance() {
    // The lock is taken only while no instance exists, and the second check stops a thread that
    // waited from building another.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new TextSearchManager();
        }
      }
    }

    return instance;
  }

  // -----------------------------------
  // Public
  // -----------------------------------
  public boolean isTextSearchSupported() {
    return new File(getDatabasePath()).exists();
  }

  /**
   * setPublicationPath must come first. Without text.db only the context and loader manager are
   * stored, so executeQuery returns null and getAdapter returns null.
   */
  public void init(Context context, LoaderManager loaderManager) {
    this.context = context;
    this.loaderManager = loaderManager;

    if (!isTextSearchSupported()) {
      return;
    }

    this.database = initializeDatabase(getDatabasePath());

    this.adapter = initializeAdapter(this.context);
    // Started with whatever lastQuery holds, so before any search the loader's result is null.
    this.loaderManager.initLoader(SEARCH_LOADER_ID, null, this);
  }

  /**
   * Closes the database and clears all per-publication state, so init can run again for another
   * path.
   */
  public void onDestroy() {
    if (loaderManager != null) {
      loaderManager.destroyLoader(SEARCH_LOADER_ID);
      loaderManager.destroyLoader(QUERY_LOADER_ID);
      loaderManager = null;
    }

    if (database != null) {
      database.close();
      database = null;
    }

    lastQuery = null;
    lastSearchItemPosition = 0;
    lastSearchString = null;
    queryListener = null;
    adapter = null;
  }

  /**
   * Both lifecycle hooks rebuild the search loader from lastQuery, giving the adapter a fresh
   * cursor.
   */
  public void onPause() {
    restartLoader(SEARCH_LOADER_ID);
  }

  public void onResume() {
    restartLoader(SEARCH_LOADER_ID);
  }

  /**
   * Runs on the calling thread, but still records the query as lastQuery for later loaders.
   */
  public Cursor executeQuery(TextSearchContract.Query query) {
    lastQuery = query;

    if (database != null) {
      return database.rawQuery(query.query, query.selectArgs);
    }

    return null;
  }

  /**
   * The listener replaces any earlier one. Match and like searches go to the adapter-backed search
   * loader, and every other type goes to the one-shot query loader.
   */
  public void executeQueryAsync(TextSearchContract.Query query, OnQueryListener listener) {
    lastQuery = query;
    queryListener = listener;

    switch (query.type) {
      case BLOCKS_MATCH_SEARCH:
      case BLOCKS_MATCH_SEARCH_WITH_SNIPPET:
      case BLOCKS_LIKE_SEARCH:
        restartLoader(SEARCH_LOADER_ID);
        break;
      default:
        // restartLoader follows initLoader so a new loader is built from the current lastQuery
        // even if one already existed.
        loaderManager.initLoader(QUERY_LOADER_ID, null, this);
        restartLoader(QUERY_LOADER_ID);
        break;
    }
  }

  /**
   * The raw string is stored here. The search loader later replaces it with the normalised form.
   */
  public void search(String searchString, OnQueryListener listener) {
    setSearchString(searchString);
    executeQueryAsync(TextSearchContract.makeQuery(
        TextSearchContract.QueryType.BLOCKS_MATCH_SEARCH,
        getLastSearchString()), listener);
  }

  // -----------------------------------
  // LoaderManager Interface
  // -----------------------------------
  @Override
  public Loader onCreateLoader(int loaderId, Bundle args) {
    switch (loaderId) {
      case SEARCH_LOADER_ID:
        return createSearchLoader();
      case QUERY_LOADER_ID:
        return createQueryLoader();
    }

    return null;
  }

  /**
   * A null result, such as a search shorter than the minimum or with no hits, still reaches the
   * listener as null.
   */
  @Override
  public void onLoadFinished(Loader loader, Object data) {
    Cursor cursor = null;
    if (data != null && data instanceof Cursor) {
      cursor = (Cursor) data;
    }

    if (cursor == null) {
      if (queryListener != null) {
        queryListener.onLoadFinished(null);
      }
      return;
    }

    switch (loader.getId()) {
      case SEARCH_LOADER_ID:
        if (adapter != null) {
          adapter.swapCursor(cursor);
        }
        if (queryListener != null) {
          queryListener.onLoadFinished(cursor);
        }
        break;
      case QUERY_LOADER_ID:
        if (queryListener != null) {
          queryListener.onLoadFinished(cursor);
          // The query loader is destroyed once its result is delivered, but only when a listener
          // exists.
          destroyLoader(QUERY_LOADER_ID);
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Only the search loader's cursor lives in the adapter, so only it is detached on reset.
    switch (loader.getId()) {
      case SEARCH_LOADER_ID:
        if (adapter != null) {
          adapter.swapCursor(null);
        }
        break;
      default:
        break;
    }
  }

  // -----------------------------------
  // Protected
  // -----------------------------------
  protected SQLiteDatabase initializeDatabase(String databasePath) {
    // Opens the file, or creates it if absent. Corruption is only logged.
    return SQLiteDatabase.openOrCreateDatabase(databasePath, null, new DatabaseErrorHandler() {
      @Override
      public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Search database corruption.");
      }
    });
  }

  protected CursorAdapter initializeAdapter(Context context) {
    return new TextSearchAdapter(context, null);
  }

  // -----------------------------------
  // Private
  // -----------------------------------

  private synchronized String validateSearchString(String searchString) {
    // Lowercases the string, then replaces each character that has a non-empty accent-map entry
    // with the first character of the mapped value, everywhere in the string. For example, if the
    // map held "é" to "e", "Café" would become "cafe".
    searchString = searchString.toLowerCase();
    if (getAccentMap() != null) {
      String newString = searchString;
      for (int i = 0; i < newString.length(); i++) {
        char ch = newString.charAt(i);
        String key = String.valueOf(ch);
        String value = null;

        int accentMapLength = getAccentMap().length();
        if (accentMapLength > 0) {
          if (getAccentMap().has(key)) {
            try {
              value = getAccentMap().getString(key);
            } catch (JSONException e) {
              //do nothing
            }

            if (value != null && value.length() > 0) {
              char[] replacement = value.toCharArray();
              newString = newString.replace(ch, replacement[0]);
            }
          }
        }
      }

      searchString = newString;
    }

    return searchString;
  }

  private CursorLoader createQueryLoader() {
    // Copied at creation, so later changes to lastQuery do not affect this loader.
    final TextSearchContract.Query query = lastQuery;

    return new CursorLoader(context) {
      @Override
      public Cursor loadInBackground() {
        if (query == null) {
          return null;
        }

        return database.rawQuery(query.query, query.selectArgs);
      }
    };
  }

  private CursorLoader createSearchLoader() {
    final TextSearchContract.Query query = lastQuery;
    // Also used in loadInBackground as the notification URI through getUri.
    Uri withAppendedId = TextSearchContentProvider.getUri();

    return new CursorLoader(context, withAppendedId, null, null, null, null) {

      private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

      @Override
      public Cursor loadInBackground() {
        if (query == null) {
          return null;
        }

        // The accent map is parsed once, on the loader thread, the first time a search runs.
        if (getAccentMap() == null) {
          setAccentMap(AccentMapParser.parseToJsonObject(getContext(), "accent-map.json"));
        }

        setSearchString(validateSearchString(getLastSearchString()));
        // Applied after normalisation. For example, "ab" has 2 characters, fewer than 3, so the
        // result is null.
        if (getLastSearchString().length() < MIN_SEARCH_CHARACTER_COUNT) {
          return null;
        }

        // Escape regex metacharacters for the snippet pattern
        String[] searchedStrings =
            {"\\", ".", "^", "$", "*", "+", "?", "(", ")", "[", "{", "|", "^", "]", ";"};
        String pattern = getLastSearchString();
        // The backslash is handled first so the backslashes added for later characters are not
        // escaped again. For example, "a.b" becomes "a\.b".
        for (String searchedString : searchedStrings) {
          String replacement = "\\" + searchedString;
          pattern = pattern.replace(searchedString, replacement);
        }

        // Overwrites the arguments on the shared Query object with ones built from the normalised
        // string.
        query.selectArgs = TextSearchContract.makeMatchSelectArguments(getLastSearchString());
        Cursor cursor = database.rawQuery(query.query, query.selectArgs);
        if (cursor != null) {
          // Each block row becomes one row per regex hit, carrying the snippet columns. A block
          // with no hit adds nothing, and an empty query result gives null.
          if (query.type == TextSearchContract.QueryType.BLOCKS_MATCH_SEARCH) {
            // processed temporary cursor
            MatrixCursor tmpCursor;

            if (!cursor.moveToFirst()) {
              return null;
            }

            String[] COLUMNS = new String[]{
                "_id", "page", "text", "snippet_text", "snippet_find_offset", "snippet_find_length"
            };
            tmpCursor = new MatrixCursor(COLUMNS);

            do {
              int _id = cursor.getInt(cursor.getColumnIndex("_id"));
              int page = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
              String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));

              List<Bundle> snippets = makeSnippets(cursor, text, pattern);
              for (Bundle bundle : snippets) {
                String snippet_text = bundle.getString("snippet_text");
                int snippet_find_offset = bundle.getInt("snippet_find_offset");
                int snippet_find_length = bundle.getInt("snippet_find_length");

                tmpCursor.addRow(
                    new Object[]{_id, page, text, snippet_text, snippet_find_offset, snippet_find_length});
              }

            } while (cursor.moveToNext());

            cursor.close();
            // The database cursor is closed and the in-memory copy is returned in its place.
            cursor = tmpCursor;
          } else {
            // Ensure the cursor window is filled
            cursor.getCount();

            // Lets content changes force a reload for queries that were not rebuilt into a
            // MatrixCursor.
            cursor.registerContentObserver(observer);
          }
        }

        cursor.setNotificationUri(context.getContentResolver(), getUri());
        return cursor;
      }
    };
  }

  private List<Bundle> makeSnippets(Cursor cursor, String text, String pattern) {
    // Matches are found in text_no_accent, but snippets are cut from text, so the two columns must
    // line up character by character.
    String noAccentText = cursor.getString(cursor.getColumnIndex("text_no_accent"));
    String match = getLastSearchString();

    // The lookbehind and \b make a hit start at the beginning of the text or after whitespace, on
    // a word character.
    Pattern rxp =
        Pattern.compile("(?<![^\\s])\\b(?=\\w)" + pattern, Pattern.CASE_INSENSITIVE);
    Matcher matcher = rxp.matcher(noAccentText);

    List<Bundle> arrayBundles = new ArrayList<>(matcher.groupCount());

    while (matcher.find()) {
      int index = matcher.start();
      // Example: a hit at index 50 with a 4-character match in 200 characters of text takes 30 to
      // 74. The offset is 50 - 30 + 3 = 23, where 3 counts the leading dots. A hit at index 5
      // starts at 0, giving offset 8.
      int startPosition = Math.max(index - 20, 0);
      int endPosition = Math.min(index + match.length() + 20, text.length());
      String snippet = "..." + text.substring(startPosition, endPosition) + "...";

      Bundle bundle = new Bundle();
      bundle.putString("snippet_text", snippet);
      bundle.putInt("snippet_find_offset", (index - startPosition + 3));
      bundle.putInt("snippet_find_length", match.length());
      arrayBundles.add(bundle);
    }

    return arrayBundles;
  }

  /**
   * Does nothing after onDestroy, since the loader manager is null then.
   */
  private void restartLoader(int loaderId) {
    if (loaderManager != null) {
      loaderManager.restartLoader(loaderId, null, this);
    }
  }

  /**
   * Like restartLoader, this is a no-op once the loader manager is null.
   */
  private void destroyLoader(int loaderId) {
    if (loaderManager != null) {
      loaderManager.destroyLoader(loaderId);
    }
  }
}
