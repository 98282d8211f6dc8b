/*
 * Turns a search-result cursor into a MatrixCursor of _id, page, text and a highlighted snippet,
 * working off the main thread. doInBackground reads the cursor passed as the first execute
 * argument and, for each row, calls makeSnippet, which finds the last search string from
 * TextSearchManager in the accent-free text and colours it in the original text. onPostExecute
 * hands the result, or null for missing or empty input, to the listener on the main thread.
 */
package com.brisanor.android.cmn.fulltextsearch;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.brisanor.android.cmn.managers.TextSearchManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearchSnippetAsyncTask extends AsyncTask<Object, Void, Cursor> {

    private TextSearchSnippetAsyncTaskListener listener;

    public TextSearchSnippetAsyncTask(TextSearchSnippetAsyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Cursor doInBackground(Object... params) {
        // Null results from no argument, a non-Cursor first argument or an empty cursor; rows must
        // carry _id, page, text and text_no_accent columns.
        if (params == null) {
            return null;
        }
        if (params.length <= 0) {
            return null;
        }

        Cursor cursor = null;
        if (params[0] instanceof Cursor) {
            cursor = (Cursor) params[0];
        }
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            return null;
        }

        String[] columns = {
                TextSearchContract.BlockEntry.COL_ID,
                TextSearchContract.BlockEntry.COL_PAGE,
                TextSearchContract.BlockEntry.COL_TEXT,
                TextSearchContract.BlockEntry.COL_SNIPPET,
        };
        MatrixCursor mCursor = new MatrixCursor(columns);

        do {
            int id = cursor.getInt(cursor.getColumnIndex(TextSearchContract.BlockEntry.COL_ID));
            int page = cursor.getInt(cursor.getColumnIndexOrThrow(TextSearchContract.BlockEntry.COL_PAGE));
            String text = cursor.getString(cursor.getColumnIndexOrThrow(TextSearchContract.BlockEntry.COL_TEXT));

            CharSequence snippet = makeSnippet(cursor, text);

            mCursor.addRow(new Object[]{
                    id,
                    page,
                    text,
                    snippet,
            });
        } while (cursor.moveToNext());

        return mCursor;
    }

    @Override
    protected void onPostExecute(Cursor mCursor) {
        listener.onResult(mCursor);
    }

    private CharSequence makeSnippet(Cursor cursor, String text) {
        // The match must start at a word boundary, and its offset in text_no_accent is reused in
        // text, so both must line up character for character. Example: offset 50, a four-letter
        // search string and 60-character text give range 30 to 60, with the colour span on 50 to
        // 54 kept by subSequence. No match returns null as the row's snippet.
        int size = 20;
        String textNoAccent = cursor.getString(cursor.getColumnIndex(TextSearchContract.BlockEntry.COL_TEXT_NO_ACCENT));
        String searchString = TextSearchManager.getInstance().getLastSearchString();
        Pattern pattern = Pattern.compile("(\\b)" + Pattern.quote(String.valueOf(searchString)));
        Matcher matcher = pattern.matcher(textNoAccent);
        if (!matcher.find()) {
            return null;
        }
        int offset = matcher.start();

        // default common prefix and postfix
        int snippetStartOffset = Math.max(offset - size, 0);
        int snippetEndOffset = Math.min(offset + size + searchString.length(), text.length());

        Spannable spannable =  new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(0xffa50107), offset, offset + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable.subSequence(snippetStartOffset, snippetEndOffset);
    }

    public interface TextSearchSnippetAsyncTaskListener {
        public void onResult(Cursor cursor);
    }

}
