/*
 * Builds SQL text and bind arguments for searching the blocks and words tables, packaged as Query
 * objects. Callers pass a QueryType plus positional parameters to makeQuery, which casts them and
 * hands them to a private builder in BlockEntry or WordEntry. The helpers makeParams,
 * putNearBetweenPhrases and makeIn produce the column lists, the full-text MATCH argument and the
 * inline IN list those builders concatenate. No database is touched here; running the Query is up
 * to the caller.
 */
package com.brisanor.android.cmn.fulltextsearch;

import java.util.ArrayList;

public class TextSearchContract {

    public enum QueryType {
        BLOCKS_LIKE_SEARCH,
        BLOCKS_MATCH_SEARCH,
        BLOCKS_MATCH_SEARCH_WITH_SNIPPET,
        WORDS_BY_BLOCK_IDS,
    }

    /**
     * Joins the strings with bare commas, e.g. _id, page and count(_id) as count become
     * _id,page,count(_id) as count; a null array gives null, and params[0] is always read.
     */
    public static String makeParams(String... params) {
        if (params == null) {
            return null;
        }
        String res = params[0];
        for (int i = 1; i < params.length; i++) {
            res = res + "," + params[i];
        }
        return res;
    }

    /**
     * Pairs an SQL string with the values for its ? placeholders, in placeholder order, and the
     * QueryType that built it.
     */
    public static class Query {
        public QueryType type;
        public String query;
        public String[] selectArgs;

        public Query(QueryType type, String query, String[] selectArgs){
            this.type = type;
            this.query = query;
            this.selectArgs = selectArgs;
        }
    }

    public static String[] makeMatchSelectArguments(String query) {
        return new String[]{ putNearBetweenPhrases(query, 0) };
    }

    /**
     * Wraps the query in double quotes with an asterisk after it, so SQLite full-text MATCH treats
     * it as one phrase whose final token is a prefix: big ca matches big cat or big cart.
     */
    public static String putNearBetweenPhrases(String query, int approx) {
        return " \" " + query + "* \" ";
    }

    /**
     * Writes the ids inline rather than as bind arguments: [4, 9] gives IN (4,9). The list needs
     * at least one element, because the first is read unconditionally.
     */
    public static String makeIn(ArrayList<Integer> list) {
        String queryIn = " IN (";
        queryIn += String.valueOf(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            queryIn += "," + String.valueOf(list.get(i));
        }
        queryIn += ")";
        return queryIn;
    }

    /**
     * Parameters are cast by position: the block searches take the search String at params[0],
     * WORDS_BY_BLOCK_IDS an ArrayList<Integer> of block ids at params[0] and the text at
     * params[1]; another type throws ClassCastException.
     */
    public static Query makeQuery(QueryType type, Object... params) {
        switch (type) {
            case BLOCKS_LIKE_SEARCH:{
                String searchString = (String)params[0];
                return BlockEntry.makeLikeSearchQuery(searchString);
            }
            case BLOCKS_MATCH_SEARCH:{
                String searchString = (String)params[0];
                return BlockEntry.makeMatchSearchQuery(searchString);
            }
            case BLOCKS_MATCH_SEARCH_WITH_SNIPPET:{
                String searchString = (String)params[0];
                return BlockEntry.makeMatchSearchWithSnippetQuery(searchString);
            }
            case WORDS_BY_BLOCK_IDS:{
                ArrayList<Integer> blockIds = (ArrayList<Integer>)params[0];
                String text = (String)params[1];
                return WordEntry.makeWordByBlockIdsQuery(blockIds, text);
            }
            default:{
                return null;
            }
        }
    }

    //==========================================================================
    // BLOCKS
    //==========================================================================

    public static abstract class BlockEntry {
        public static final String TABLE_NAME = "blocks";
        public static final String COL_ID = "_id";

        /** значение сохраненное в базе данных */
        public static final String COL_TEXT = "text";
        /** снэппет со стилевым оформлением найденного текста */
        public static final String COL_SNIPPET = "snippet";
        /** номер страницы */
        public static final String COL_PAGE = "page";
        /** количество повторений */
        public static final String COL_COUNT = "count";
        /** без ударений */
        public static final String COL_TEXT_NO_ACCENT = "text_no_accent";

        public static final String COL_LEFT = "left";
        public static final String COL_TOP = "top";
        public static final String COL_RIGHT = "right";
        public static final String COL_BOTTOM = "bottom";

        public static final String COL_SNIPPET_TEXT = "snippet_text";
        public static final String COL_SNIPPET_FIND_OFFSET = "snippet_find_offset";
        public static final String COL_SNIPPET_FIND_LENGTH = "snippet_find_length";


        /**
         * proceed search through the table Blocks
         * @param searchString search string
         * @return SQL query string with select arguments
         */
        private static Query makeLikeSearchQuery(String searchString) {
            // Surrounding % makes LIKE a substring test, so cat becomes %cat%. Grouping by page
            // yields one row per page with count holding its number of matching blocks, while _id
            // comes from one of the grouped rows.
            String[] selectArguments = new String[1];
            selectArguments[0] = "%" + searchString + "%";
            String query = " SELECT ";
            query += makeParams(COL_ID, COL_PAGE, "count(" + COL_ID + ") as " + COL_COUNT);
            query += " FROM " + TABLE_NAME;
            query += " WHERE " + COL_TEXT + " LIKE ?";
            query += " GROUP BY " + COL_PAGE;
            return new Query(QueryType.BLOCKS_LIKE_SEARCH, query, selectArguments);
        }

        /**
         * Full-text search through the table Blocks with a highlighted snippet.
         * @param searchString search string
         * @return SQL query string with select arguments
         */
        private static Query makeMatchSearchWithSnippetQuery(String searchString) {
            String[] selectArguments = new String[1];
            // MATCH on text needs blocks to be a full-text (FTS) table; the argument is the quoted
            // prefix phrase.
            selectArguments[0] = putNearBetweenPhrases(searchString, 0);

            String T = TABLE_NAME;
            String COL_ID = BlockEntry.COL_ID;
            String COL_PAGE = BlockEntry.COL_PAGE;

            String snippetWithFontColor = "<font color=#a50107>";
            String snippetWithFontColorClose = "</font>";
            String snippetBreak = "<b>...</b>";
            int maxNumberOfToken = -1;
            int numberOfLegsNeighborTokenToShow = 10;

            // Assembles snippet(blocks, '<font color=#a50107>', '</font>', '<b>...</b>', -1, 10):
            // matched terms get a red font tag, gaps a bold ellipsis, -1 lets any column supply
            // the excerpt and 10 is the token count; the tags sit inside single quotes, so they
            // must not contain one.
            String snippetResult = "snippet(";
            snippetResult += T;
            snippetResult += ", ";
            snippetResult += "'" + snippetWithFontColor + "'";
            snippetResult += ", ";
            snippetResult += "'" + snippetWithFontColorClose + "'";
            snippetResult += ", ";
            snippetResult += "'" + snippetBreak + "'";
            snippetResult += ", ";
            snippetResult += maxNumberOfToken;
            snippetResult += ", ";
            snippetResult += numberOfLegsNeighborTokenToShow;
            snippetResult += ") as " + COL_SNIPPET;

            String query = " SELECT ";
            query += makeParams(COL_ID, COL_TEXT, COL_PAGE, snippetResult);
            query += " FROM " + TABLE_NAME;
            query += " WHERE " + COL_TEXT + " MATCH ?";
            return new Query(QueryType.BLOCKS_MATCH_SEARCH_WITH_SNIPPET, query, selectArguments);
        }

        /**
         * Full-text search through the accent-free text of the table Blocks.
         * @param searchString search string
         * @return SQL query string with select arguments
         */
        private static Query makeMatchSearchQuery(String searchString) {
            // Matching runs on text_no_accent and all columns are returned, which includes the
            // text_no_accent that TextSearchSnippetAsyncTask reads.
            String[] selectArguments = makeMatchSelectArguments(searchString);
            String query = " SELECT *";
            query += " FROM " + TABLE_NAME;
            query += " WHERE " + COL_TEXT_NO_ACCENT + " MATCH ?";
            return new Query(QueryType.BLOCKS_MATCH_SEARCH, query, selectArguments);
        }
    }

    //==========================================================================
    // WORDS
    //==========================================================================

    public static abstract class WordEntry {

        public static final String TABLE_NAME = "words";
        public static final String COL_ID = "_id";
        public static final String COL_TEXT = "text";
        public static final String COL_BOTTOM = "bottom";
        public static final String COL_TOP = "top";
        public static final String COL_LEFT = "left";
        public static final String COL_RIGHT = "right";
        public static final String COL_OFFSET = "offset";
        public static final String COL_BLOCK_ID = "block_id";

        /**
         * Every word but the last must equal a row's text; the last is a prefix. For blockIds [4,
         * 9] and text red big ca, the SQL is SELECT * FROM words WHERE block_id IN (4,9) AND
         * (text== ? OR text== ? OR text LIKE ?) ORDER BY _id, bound to red, big, ca%.
         */
        private static Query makeWordByBlockIdsQuery(ArrayList<Integer> blockIds, String text) {
            String[] words = text.split(" ");
            String[] selectArguments = new String[words.length];
            String selection = "";

            // Repeated or leading spaces give empty words bound as empty strings; an empty text
            // gives one word and the argument %, matching every word of the listed blocks.
            if (words.length > 1) {
                // first word
                selectArguments[0] = words[0];
                selection += " AND (" + COL_TEXT + "== ?" ;

                // middle words
                for (int i = 1; i < words.length - 1; i++) {
                    selection += " " + "OR " + COL_TEXT + "== ?";
                    selectArguments[i] = words[i];
                }

                // last word, matched as a prefix
                selection += " " + "OR " + COL_TEXT + " LIKE ?)";
                selectArguments[words.length - 1] = words[words.length - 1] + "%";

            } else {
                selectArguments[0] = words[0] + "%";
                selection += " AND (" + COL_TEXT + " LIKE ?)";
            }
            // Block ids are inlined by makeIn before the word clauses, so selectArguments holds
            // only the words, in placeholder order.
            String search = WordEntry.COL_BLOCK_ID;
            search += TextSearchContract.makeIn(blockIds);
            search += selection;

            String query = "SELECT *";
            query += " FROM " + WordEntry.TABLE_NAME;
            query += " WHERE " + search;
            query += " ORDER BY " + WordEntry.COL_ID;
            return new Query(QueryType.WORDS_BY_BLOCK_IDS, query, selectArguments);
        }

    }

}
