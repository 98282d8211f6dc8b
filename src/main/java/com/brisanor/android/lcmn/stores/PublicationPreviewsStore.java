/*
 * Downloads a publication's preview ZIP, unarchives it, parses its info.xml into
 * PublicationPreview rows with framed PNG images, and stores them in the database. obtainPreviews
 * starts a FileDownloadNetworkRequest. Its success callback calls unarchivePreview, which starts
 * ParsePreviewTask. That task's background thread calls insertNewPreviews and then reports to the
 * caller's PreviewDownloaderListener. The singleton keeps the in-flight request, the parse task
 * and the context as shared fields. obtainPreviews must run first, because it sets the context the
 * parse task needs, and release cancels whatever is still pending.
 */
package com.brisanor.android.lcmn.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.models.database.PublicationPreviewDao;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.utils.Unarchiver;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton that holds at most one download request and one parse task reference at a time; a
 * second obtainPreviews call overwrites the stored references, so release cancels only the most
 * recent ones.
 */
public class PublicationPreviewsStore {

    // region fields
    private static final Logger logger = LoggerFactory.getLogger(PublicationPreviewsStore.class);

    private static PublicationPreviewsStore instance = null;
    private static final String TAG = "PublicationPreviewsStore";
    /**
     * Set when a download starts and cleared in both completion callbacks, so release only cancels
     * a download that has not finished yet.
     */
    private FileDownloadNetworkRequest mPreviewDownloadNetworkRequest;
    /**
     * Assigned once unarchiving succeeds, and cleared by either parse listener callback or by
     * release.
     */
    private ParsePreviewTask mParseTask;
    /**
     * Context from the latest obtainPreviews call; ParsePreviewTask uses it to load the shadow
     * drawables, dimensions and colour when framing images.
     */
    private Context mContext;
    // endregion

    // region #### Classes ######################################################################
    public interface ParsePreviewListener {
        /**
         * Receives the list that doInBackground returned; onError carries no detail and fires
         * whenever that result was null.
         */
        void onCompleted(List<PublicationPreview> previews);
        void onError();
    }

    /**
     * Final outcome of the whole download, unarchive and parse chain; onComplete receives the
     * parsed List of PublicationPreview, and onError receives the download or unarchive exception,
     * or null when parsing failed.
     */
    public interface PreviewDownloaderListener {
        void onComplete(Object o);
        void onError(Throwable error);
    }
    // endregion

    // region #### Instantiate ##################################################################
    public static PublicationPreviewsStore getInstance () {
        // Created on first request; later calls return the same object, so its fields are shared
        // by every caller.
        if (instance == null) instance = new PublicationPreviewsStore ();
        return instance;
    }
    // endregion

    // region #### Public Methods ###############################################################

    /**
     * To download preview information and upload to database
     *
     * @param publication The related publication of the previews
     * @param listener Delegation when process completed successfully or not
     */
    public void obtainPreviews(final Publication publication, final PreviewDownloaderListener listener, Context context) {
        // Kept on the singleton rather than passed along, because the parse task created later in
        // unarchivePreview reads it from here.
        mContext = context;
        // The ZIP is saved in the app cache directory under the record id, e.g. record 42 gives
        // "<cache dir>/42.download"; the same path is later given to the Unarchiver and then
        // deleted.
        final String downloadDestination = ApplicationManager.getInstance().getApplicationCacheDirPath() + "/" + Long.valueOf(publication.getRecordId()).toString() + ".download";
        mPreviewDownloadNetworkRequest = new FileDownloadNetworkRequest(publication.getLibraryZIPURL(), downloadDestination);
        mPreviewDownloadNetworkRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object object) {
                // A download that release() cancelled is not unarchived.
                if (((FileDownloadNetworkRequest) object).wasCanceled()) return;
                logger.debug("Download preview network request completed and start unarchive");
                // The listener is not told about the download itself; it hears only the final
                // parse result or an unarchive error.
                unarchivePreview(downloadDestination, publication, listener);
                // Dropping the reference means a later release no longer tries to cancel this
                // finished download.
                mPreviewDownloadNetworkRequest = null;
            }

            @Override
            public void onError(Exception exception) {
                logger.error("Download preview network request error", exception);
                // A download failure goes straight to the listener, and no unarchive or parse step
                // runs.
                if (listener != null) listener.onError(exception);
                mPreviewDownloadNetworkRequest = null;
            }
        });
    }

    /**
     * Get PublicationPreviews that related to passed Publication
     *
     * @param publication The publication that related previews search
     * @return PublicationPreview list that related
     */
    public List <PublicationPreview> getPreviewsViaPublication (Publication publication) {
        // Reads through the readable session, filters on the publication's database id and sorts
        // by Order, which readPreviews assigns as 0, 1, 2 in document order.
        QueryBuilder <PublicationPreview> qb = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getPublicationPreviewDao().queryBuilder();
        qb.where(PublicationPreviewDao.Properties.Fk_publication_id.eq(publication.getId()));
        qb.orderAsc(PublicationPreviewDao.Properties.Order);

        List <PublicationPreview> previews = qb.list();
        // No matching rows gives null instead of an empty list, so callers test for null.
        if ((previews != null) & (previews.size() > 0)) {
            return previews;
        }

        return null;
    }

    /**
     * Returns true only when existing rows were found and deleted in one transaction, after which
     * publication.resetPreviews() is called; returns false when there was nothing to delete.
     */
    public boolean deletePreviewsByPublication(Publication publication) {
        List <PublicationPreview> previews = getPreviewsViaPublication(publication);
        if (previews != null && !previews.isEmpty()) {
            LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationPreviewDao() .deleteInTx(previews);
            publication.resetPreviews();
            return true;
        }
        return false;
    }

    /**
     * A parse task cancelled here stops at its next isCancelled check and returns null; AsyncTask
     * then calls onCancelled instead of onPostExecute, so neither parse listener callback fires.
     */
    public void release () {
        if (mParseTask != null) {
            mParseTask.cancel(false);
            mParseTask = null;
        }
        if (mPreviewDownloadNetworkRequest != null) {
            mPreviewDownloadNetworkRequest.cancel();
            mPreviewDownloadNetworkRequest = null;
        }
    }

    // endregion

    // region #### Protected Methods ############################################################

    /**
     * Unarchive ZIP downloaded file and remove ZIP
     *
     * @param zipPath the path of the downloaded ZIP
     * @param publication related publication to generate unzip path
     * @param listener Delegation when process unarchive succeeded or not
     */
    protected void unarchivePreview(final String zipPath, final Publication publication, final PreviewDownloaderListener listener) {
        // The preview root becomes the unarchive target and also the base path the parse task uses
        // for info.xml and each image src.
        final String unarchiveDestination = publication.getPreviewRootPath();

        Unarchiver unarchiver = new Unarchiver(zipPath, unarchiveDestination);
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {

            @Override
            public void onSuccess(Object unarchive) {
                // The downloaded ZIP is removed after unarchiving, whether it succeeded or failed.
                File downloadedFile = new File(zipPath);
                downloadedFile.delete();
                logger.debug("Unarchive preview completed and start parse");

                // The task captures mContext as it is now; its listener runs from onPostExecute,
                // on the main thread.
                mParseTask = new ParsePreviewTask(publication, mContext, new ParsePreviewListener() {
                    @Override
                    public void onCompleted(List<PublicationPreview> previews) {
                        logger.debug("Parse preview completed");
                        if (listener != null) listener.onComplete(previews);
                        mParseTask = null;
                    }

                    @Override
                    public void onError() {
                        logger.debug("Parse preview error");
                        if (listener != null) listener.onError(null);
                        mParseTask = null;
                    }
                });
                // The unarchive root is the only task parameter and is read back as arr[0] in
                // doInBackground.
                mParseTask.execute(unarchiveDestination);
            }

            @Override
            public void onError(Throwable error) {
                File downloadedFile = new File(zipPath);
                downloadedFile.delete();

                // The unarchive error is passed through as is, and no parse task is created.
                if (listener != null) listener.onError(error);
                logger.error("Unarchive preview error" , error);
            }
        });
    }

    /**
     * Runs on the parse task's background thread. A non-empty list replaces the stored rows
     * (delete, then insert, in separate transactions) and marks the publication AVAILABLE. A null
     * or empty list marks it NOT_AVAILABLE and leaves the old rows alone, e.g. when preview tags
     * existed but every image failed to decode.
     */
    protected void insertNewPreviews(List<PublicationPreview> previews, Publication publication){
        if (previews != null && !previews.isEmpty()) {
            deletePreviewsByPublication(publication);
            LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationPreviewDao().insertInTx(previews);
            publication.setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.AVAILABLE);
            publication.update();
        }else{
            publication.setPreviewsAvailabilityEnum(PublicationPreviewsAvailability.NOT_AVAILABLE);
            publication.update();
        }
    }
    // endregion

    // region #### ParsePreviewTask #############################################################

    /**
     * An async task that parses the unarchived previews info file and stores the previews
     */
    public class ParsePreviewTask extends AsyncTask<String, Void, List<PublicationPreview>> {
        // region fields
        private static final String PUBLICATION = "publication";
        /**
         * Element names the reader looks for; all comparisons after require use equalsIgnoreCase.
         */
        private static final String PREVIEWS = "previews";
        private static final String PREVIEW = "preview";
        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        /**
         * Created in doInBackground for each run; read, readPreviews and readPreview all advance
         * this one parser, so each must return with the parser at its own element's end.
         */
        private XmlPullParser mParser;
        private Context mContext;
        private Publication mPublication;
        private ParsePreviewListener mListener;
        /**
         * Unarchive root from doInBackground; each image src is appended to it directly.
         */
        private String mBasePath;
        // endregion

        public ParsePreviewTask (Publication publication, Context context, ParsePreviewListener listener) {
            mPublication = publication;
            mContext = context;
            mListener = listener;
        }

        /**
         * Nothing extra is done here; because the task was cancelled, onPostExecute does not run
         * and no listener callback fires.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected List <PublicationPreview> doInBackground(String... arr) {
            if (isCancelled()) return null;

            mBasePath = arr[0];


            // info.xml must sit at the root of the unarchived ZIP; if it is missing the task
            // returns null, which onPostExecute reports as onError.
            File infoFile = new File(mBasePath + "/info.xml");

            FileInputStream fis;
            try {
                fis = new FileInputStream(infoFile);
            } catch (FileNotFoundException e) {
                closeInputStream(null);
                return null;
            }

            mParser = instantiateParser();
            // parse closes fis itself in its finally block, whatever the outcome.
            List<PublicationPreview> previews = parse(fis);

            // Cancellation after parsing discards the results before anything is written: nothing
            // is inserted, and each preview is cleared and removed from the list.
            if (isCancelled()) {
                closeInputStream(fis);
                releasePreviews(previews);
                return null;
            }

            if (previews != null){
                // The database write happens on the background thread, before the listener ever
                // sees the list.
                insertNewPreviews(previews, mPublication);
            }

            return previews;
        }

        @Override
        protected void onPostExecute(List<PublicationPreview> result) {
            // A null result covers a missing info.xml, a parse that produced nothing, and a
            // document with no preview elements at all.
            if (result != null) {
                if (mListener != null) mListener.onCompleted(result);
            }else{
                if (mListener != null) mListener.onError();
            }
        }

        /**
         * nextTag skips the prolog and whitespace to reach the root start tag before read runs.
         * Parse exceptions are only logged, so the result is whatever read produced, and the
         * stream is closed on every path.
         */
        protected List <PublicationPreview> parse (InputStream in) {
            if (in == null) return null;
            if (isCancelled()) return null;

            List <PublicationPreview> root = null;
            try {
                mParser.setInput(in, null);
                mParser.nextTag();
                root = read();
            } catch (XmlPullParserException e) {
                logger.error("Parse error", e);
            } catch (IOException e) {
                logger.error("Parse error", e);
            } finally {
                closeInputStream(in);
            }
            return root;
        }

        /**
         * The root must be a publication element, or require throws and null is returned. The scan
         * runs to the end of the document, and each previews element replaces the result, so the
         * last one found wins.
         */
        private List <PublicationPreview> read () {
            if (isCancelled()) return null;
            List <PublicationPreview> previews = null;

            try {
                // A null namespace in require matches an element in any namespace.
                mParser.require(XmlPullParser.START_TAG, null, PUBLICATION);

                while (mParser.next() != XmlPullParser.END_DOCUMENT) {
                    String tagName = mParser.getName();
                    if (isCancelled()) return null;

                    if (mParser.getEventType() == XmlPullParser.START_TAG) {
                        if (tagName.equalsIgnoreCase(PREVIEWS)) {
                            previews = readPreviews();
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }


            return previews;
        }

        /**
         * Returns null when no preview child was seen, but an empty list when preview tags existed
         * and all were dropped. Order counts only kept previews, e.g. three tags whose second
         * image fails get orders 0 and 1.
         */
        private List <PublicationPreview> readPreviews () {
            if (isCancelled()) return null;
            ArrayList <PublicationPreview> previews = null;
            int order = 0;

            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEWS);

                // The loop stops at the first END_TAG, so each child of previews must be fully
                // consumed by readPreview.
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (isCancelled()) return null;

                    if (mParser.getEventType() == XmlPullParser.START_TAG) {
                        String name = mParser.getName();
                        if (name.equalsIgnoreCase(PREVIEW)) {
                            if (previews == null) {
                                previews = new ArrayList <PublicationPreview>();
                            }
                            PublicationPreview preview = readPreview();
                            if (preview != null) {
                                preview.setOrder(order);
                                previews.add(preview);
                                order++;
                            }
                        }
                    }
                }
                // Confirms the loop ended on the previews end tag; if not, the exception is logged
                // but the list built so far is still returned.
                mParser.require(XmlPullParser.END_TAG, null, PREVIEWS);
            } catch (XmlPullParserException e) {
                logger.error("Read Previews error", e);
            } catch (IOException e) {
                logger.error("Read Previews error", e);
            }

            return previews;
        }

        /**
         * Builds one row from a preview element: it decodes the image named by src, frames it,
         * stores it as PNG bytes, then reads the title and description children.
         */
        private PublicationPreview readPreview () {
            if (isCancelled()) return null;
            PublicationPreview preview = null;

            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEW);

                String src = mParser.getAttributeValue(null, "src");

                // The src attribute is appended to the unarchive root with no separator, so it is
                // expected to begin with a slash. A missing or unreadable image drops the whole
                // preview, and the parser is left past its end tag for the next one.
                Bitmap bitmap = BitmapFactory.decodeFile(mBasePath + src);
                if (bitmap == null) {
                    // Skips the rest of the element by counting depth: it starts at 1 for the
                    // preview start tag, adds 1 per start tag and subtracts 1 per end tag. For
                    // example, title start gives 2, title end 1, description start 2, description
                    // end 1, and preview end 0, where the loop stops.
                    for (int depth = 1; depth != 0; ) {
                        int event = mParser.next();
                        depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
                    }
                    return null;
                }
                // Callers check isCancelled after this returns and stop, so the parser's position
                // no longer matters.
                if (isCancelled()) return null;

                bitmap = createCombineBitmap(bitmap);
                if (bitmap == null) return null;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Bitmap.compress ignores the quality value for PNG, which is lossless.
                if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100 , stream);

                preview = new PublicationPreview();
                preview.setPublication(mPublication);
                preview.setImage(stream.toByteArray());

                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (isCancelled()) {
                        preview.clear();
                        return null;
                    }

                    if (mParser.getEventType() == XmlPullParser.START_TAG) {
                        if (mParser.getName().equalsIgnoreCase(TITLE)) {
                            // nextText consumes the child's end tag, so the loop's next END_TAG is
                            // the preview end tag checked below.
                            preview.setTitle(mParser.nextText());
                        }else if (mParser.getName().equalsIgnoreCase(DESCRIPTION)) {
                            preview.setDescription(mParser.nextText());
                        }
                    }
                }
                // A mismatch throws and is logged, but the preview already built is still
                // returned.
                mParser.require(XmlPullParser.END_TAG, null, PREVIEW);
            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }

            return preview;
        }

        /**
         * The canvas is the image width plus the right shadow's width, and the image height plus
         * the scaled bottom shadow's height. It is filled white; the image is drawn at the top,
         * the right shadow on the right edge lowered by the padding, the bottom shadow along the
         * bottom, and a stroke frame around the image.
         */
        protected Bitmap createCombineBitmap(Bitmap image) {
            if (isCancelled()) return null;
            Bitmap shadowBottom =  BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_dialog_image_bottom_shadow);
            if (isCancelled()) return null;
            Bitmap shadowRight =  BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_dialog_image_right_shadow);
            if (isCancelled()) return null;

            int shadowPadding = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_shadow_padding_size);

            // The bottom shadow is scaled so its width matches the image, e.g. a 600px image with
            // a 300x20 shadow gives scale 2.0, a 600x40 shadow and a final height of the image
            // plus 40.
            float scale =  (float) image.getWidth() / shadowBottom.getWidth();
            int bottomShadowWidth = (int) (shadowBottom.getWidth() * scale);
            int bottomShadowHeight = (int) (shadowBottom.getHeight() * scale);
            Bitmap bottomShadow = Bitmap.createScaledBitmap(shadowBottom, bottomShadowWidth, bottomShadowHeight, true);

            int rightShadowWidth = shadowRight.getWidth();
            // The right shadow keeps its drawable size.
            Bitmap rightShadow = Bitmap.createScaledBitmap(shadowRight, rightShadowWidth, shadowRight.getHeight(), true);

            int finalWidth = image.getWidth() + rightShadowWidth;
            int finalHeight = image.getHeight() + bottomShadowHeight;

            Bitmap resultBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            int strokeSize = mContext.getResources().getDimensionPixelSize(R.dimen.button_stroke_size);
            int strokeColor = mContext.getResources().getColor(R.color.image_frame_stroke_color);
            Paint strokePaint = new Paint();
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeSize);
            strokePaint.setColor(strokeColor);


            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawRect(0,0,finalWidth,finalHeight,background);
            canvas.drawBitmap(rightShadow, finalWidth - rightShadowWidth, shadowPadding, null);
            // With the bottom shadow about as wide as the image, x works out to (right shadow
            // width minus padding) / 2 after integer truncation.
            canvas.drawBitmap(bottomShadow, (finalWidth - bottomShadowWidth - shadowPadding) / 2, finalHeight - bottomShadowHeight, null);
            // The x offset equals half the right shadow width, e.g. a 600px image with a 20px
            // shadow gives a 620px canvas with the image at x=10.
            canvas.drawBitmap(image, (finalWidth - image.getWidth()) / 2, 0, null);
            // The right edge, finalWidth minus half the shadow width, equals the image's right
            // edge for an even shadow width, so the stroke outlines exactly the image.
            canvas.drawRect((finalWidth - image.getWidth()) / 2, 0, finalWidth- rightShadowWidth/2, image.getHeight(),strokePaint);

            return resultBitmap;
        }

        // region #### Parser Methods ###########################################################
        protected XmlPullParser instantiateParser () {
            XmlPullParser parser = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
            }

            return parser;
        }

        /**
         * Accepts null; a failure on close is printed, not rethrown.
         */
        protected void closeInputStream (InputStream stream) {
            if (stream == null) return;
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Empties the list from the end, calling clear on each removed preview, so the caller's
         * list is left empty.
         */
        protected void releasePreviews (List <PublicationPreview> previews) {
            if (previews == null) return;
            if (previews.isEmpty()) return;

            while(!previews.isEmpty()) {
                PublicationPreview preview = previews.remove(previews.size() - 1);
                preview.clear();
            }
        }
        // endregion
    }
    // endregion

}
