/*
 * Binds search result rows from a Cursor into list items showing the page number, the page
 * thumbnail and a match summary. setPages supplies the PageVO list used to find thumbnails;
 * without it, rows show no thumbnail. bindView picks the summary from whichever column the query
 * returned: a match count, an HTML snippet, or plain snippet text with an offset and length to
 * highlight. Each bound view is tagged with a TextSearchResultVO so a selection handler can read
 * the text, page and row id back.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;
import com.brisanor.android.cmn.utils.ThemeUtil;

import java.io.File;
import java.util.List;

/**
 * Text search result adapter.
 */
public class TextSearchAdapter extends CursorAdapter {

    /**
     * Value attached as a view tag; result.block carries the row's _id, and position stays 0 until
     * setPosition is called.
     */
    public class TextSearchResultVO {

        public Result result;
        private int position;
        private Cursor cursor;
        private String query;

        public void setQuery(String query) {
            this.query = query;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getItemPosition() {
            return position;
        }

        /**
         * This is the adapter's own cursor rather than a copy, so it sits on whichever row was
         * bound last, not necessarily this item's row.
         */
        public Cursor getCursor() {
            return cursor;
        }

        public TextSearchResultVO(String text, int page, int block, Cursor cursor) {
            result = new Result(text, page, block);
            query = this.query;
            this.cursor = cursor;
        }

        public class Result {

            public String text;
            public int page;
            public int block;

            public Result(String text, int page, int block) {
                this.text = text;
                this.page = page;
                this.block = block;
            }
        }
    }

    private List<PageVO> pages;

    public void setPages(List<PageVO> pages) {
        this.pages = pages;
    }

    public TextSearchAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(ThemeUtil.getResourceId(ctx, "text_search_item_layout", "layout"), parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView pageTextView = (TextView) view.findViewById(context.getResources().getIdentifier("textSearchItemPageTextView", "id", context.getPackageName()));
        TextView subTextView = (TextView) view.findViewById(context.getResources().getIdentifier("textSearchItemSubTextTextView", "id", context.getPackageName()));
        ImageView thumbImageView = (ImageView) view.findViewById(context.getResources().getIdentifier("textSearchItemThumbImageView", "id", context.getPackageName()));
        String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        int pageId = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
        // display page number
        int stubId = context.getResources().getIdentifier("Reader_Search_ResultPage", "string", context.getPackageName());
        // The page column is zero based, so page 4 is shown as the resource string followed by 5.
        pageTextView.setText(context.getResources().getString(stubId) + " " + String.valueOf(pageId + 1));
        // display page thumb
        ThumbVO thumbVO = geThumbVO(pageId);
        if (thumbVO != null) {
            File thumbFile = thumbVO.getFile();
            if (thumbFile != null) {
                // Disk caching is turned off, so Glide keeps no cached copy of the thumbnail file
                // on disk.
                Glide.with(context)
                        .load(thumbFile.getAbsolutePath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(thumbImageView);
            }
        }
        // display matches text
        int index = cursor.getColumnIndex("count"); // get count
        // The count column wins when present, then the HTML snippet, then the plain snippet; if
        // none of them exist, the sub text is not set here.
        if (index > -1) {
            subTextView.setText(String.valueOf(cursor.getInt(index)) + " matches");
        } else {
            index = cursor.getColumnIndex("snippet"); // get snippet with HTML tags
            if (index > -1) {
                subTextView.setText(Html.fromHtml(cursor.getString(index)));
            } else {
                index = cursor.getColumnIndex("snippet_text"); // get snippet without tags and format it
                if (index > -1) {
                    String snippet = cursor.getString(index);
                    int start = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_offset"));
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("snippet_find_length"));
                    Spannable spannable = new SpannableString(snippet);
                    int color = ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "colorAccent", "attr")).data;
                    // Colors the found span from offset to offset plus length, e.g. offset 10 and
                    // length 4 color characters 10 to 13; the span end must not pass the snippet
                    // length or setSpan throws.
                    spannable.setSpan(new ForegroundColorSpan(color), start, start + count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subTextView.setText(spannable, TextView.BufferType.SPANNABLE);
                }
            }
        }
        // keep text item reference for scrolling on selection
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        TextSearchResultVO vo = new TextSearchResultVO(text, pageId, id, cursor);
        view.setTag(vo);
    }

    /**
     * Linear scan matching the page column against PageVO.id; returns null when pages is unset or
     * no id matches.
     */
    private ThumbVO geThumbVO(int id) {
        if (pages == null) {
            return null;
        }
        for (final PageVO page : pages) {
            if (page.id == id) {
                return page.thumbVO;
            }
        }
        return null;
    }
}
