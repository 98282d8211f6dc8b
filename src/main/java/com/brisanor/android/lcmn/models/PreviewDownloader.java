/*
 * Downloads a publication's preview archive, unpacks it and parses its info.xml into
 * PublicationPreview objects. startDownload fetches the archive into the app cache directory. On
 * success, unarchivePreview extracts it to the publication's preview root and then deletes the
 * archive. parsePreview then feeds info.xml to the inner PreviewParser. The listener gets onError
 * if the download or unpacking fails, and onComplete(null) after parsing. The inner parser walks
 * the XML with one pull parser, which its element-level readers share as a single cursor.
 */
package com.brisanor.android.lcmn.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.utils.Unarchiver;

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

public class PreviewDownloader {

    //region Fields
    private static final Logger logger = LoggerFactory.getLogger(PreviewDownloader.class);
    private Publication mPublication;
    private PreviewDownloaderListener mListener;
    //endregion

    public interface PreviewDownloaderListener {
        void onComplete(Object object);
        void onError(Throwable throwable);
    }

    public PreviewDownloader(Publication publication) {
        mPublication = publication;
    }

    public void startDownload(PreviewDownloaderListener listener) {
        // Only the first listener given is kept, so a later call to startDownload reports to the
        // original listener and ignores the new one.
        if(mListener == null) {
            mListener = listener;
        }
        String previewRootPath = ApplicationManager.getInstance().getApplicationCacheDirPath();
        // The archive's name comes from the record id; record 42 becomes "<cache
        // dir>/42.download".
        final String downloadDestination = previewRootPath + "/" + Long.valueOf(mPublication.getRecordId()).toString() + ".download";

        FileDownloadNetworkRequest request = new FileDownloadNetworkRequest(mPublication.getLibraryZIPURL(), downloadDestination);
        request.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                // The completion chain runs download, then unarchive, then parse, each stage
                // starting the next from its success callback.
                unarchivePreview(downloadDestination);
            }

            @Override
            public void onError(Exception e) {
                mListener.onError(e);
            }
        });
    }

    protected void unarchivePreview(final String downloadPath) {
        final String unarchiveDestination = mPublication.getPreviewRootPath();
        Unarchiver unarchiver = new Unarchiver(downloadPath, unarchiveDestination);
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                // Remove "downloadPath"
                new File(downloadPath).delete();
                // The archive is deleted before parsing because only the extracted files are read
                // from here on.
                parsePreview(unarchiveDestination);
            }

            @Override
            public void onError(Throwable throwable) {
                // Remove "downloadPath"
                new File(downloadPath).delete();
                mListener.onError(throwable);
            }
        });
    }

    protected void parsePreview(String previewRootPath) {
        try {
            File previewInfoFile = new File(previewRootPath + "/info.xml");
            FileInputStream inputStream = new FileInputStream(previewInfoFile);
            PreviewParser parser = new PreviewParser(previewRootPath, mPublication);
            parser.parse(inputStream);
        } catch(FileNotFoundException e) {
            logger.error("Previews info.xml not found");
        }
        // This runs both after parsing and after a missing info.xml is logged. The list the parser
        // returns is not passed on, so the listener always receives null here.
        mListener.onComplete(null);
    }

    /**
     * Reads info.xml, which has a publication root element containing a previews element with
     * preview children. Each reader method expects the cursor on its element's START_TAG and
     * leaves it on the matching END_TAG, which lets the caller's loop continue from there.
     */
    public class PreviewParser {

        //region Fields
        private static final String PUBLICATION = "publication";
        private static final String PREVIEWS = "previews";
        private static final String PREVIEW = "preview";
        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";

        private XmlPullParser mParser;
        private Publication mPublication;
        private String mBasePath;
        //endregion

        //region Constructor
        public PreviewParser(String basePath, Publication publication) {
            // The parser is built before the fields are assigned; a factory failure is only
            // logged.
            instantiateParser();
            mBasePath = basePath;
            mPublication = publication;
        }

        public List<PublicationPreview> parse(InputStream inputStream) {
            try {
                // A null encoding lets the pull parser detect the encoding from the stream.
                // nextTag then skips the prolog and whitespace to reach the root START_TAG that
                // read() requires.
                mParser.setInput(inputStream, null);
                mParser.nextTag();
                return read();
            } catch (XmlPullParserException e) {
                logger.error("Parse error", e);
            } catch (IOException e) {
                logger.error("Parse error", e);
            } finally {
                // The finally block closes the stream on every path, including after read()
                // returns normally.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Parse error", e);
                }
            }
            // Null is returned only when parsing or I/O throws; any partial result is lost.
            return null;
        }

        private void instantiateParser() {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                mParser = parserFactory.newPullParser();
            } catch (XmlPullParserException e) {
                logger.error("Instantiate Parser error", e);
            }
        }
        //endregion

        //region Helpers
        private List<PublicationPreview> read() {
            List<PublicationPreview> previews = null;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PUBLICATION);
                // The loop ends at the first END_TAG seen at this level. This is the publication
                // end tag, because every child is consumed up to its own end tag.
                while (mParser.next() != XmlPullParser.END_TAG) {

                    String name = mParser.getName();
                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    if (name.equalsIgnoreCase(PREVIEWS)) {
                        // If several previews elements appear, the last one read replaces the
                        // earlier ones.
                        previews = readPreviews();
                    } else {
                        // Children other than previews are taken to be plain text elements: one
                        // event for the content, then one for the end tag.
                        mParser.next(); // content
                        mParser.next(); // END_TAG
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PUBLICATION);

            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }
            // Null when the document has no previews element or reading failed.
            return previews;
        }

        private List<PublicationPreview> readPreviews() {
            List<PublicationPreview> previews = null;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEWS);
                // The order follows document order from 0, so the third preview gets order 2.
                int index = 0;
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (mParser.getName().equalsIgnoreCase(PREVIEW)) {
                        // The list is created lazily, so a previews element with no preview
                        // children yields null, not an empty list.
                        if (previews == null) {
                            previews = new ArrayList<PublicationPreview>();
                        }
                        PublicationPreview preview = readPreview();
                        preview.setOrder(index);
                        previews.add(preview);
                        index++;
                    }
                }
                mParser.require(XmlPullParser.END_TAG, null, PREVIEWS);

            } catch (XmlPullParserException e) {
                logger.error("Read Previews error", e);
            } catch (IOException e) {
                logger.error("Read Previews error", e);
            }
            return previews;
        }

        private PublicationPreview readPreview() {
            PublicationPreview preview = null;
            try {
                mParser.require(XmlPullParser.START_TAG, null, PREVIEW);

                // Read image based on src attribute
                String imagePath = mBasePath + mParser.getAttributeValue(null, "src");
                // The src value is appended with no separator added, so base "/a/b" and src
                // "/img.png" give "/a/b/img.png".
                Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);

                // Compress bitmap
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // If the file is missing or cannot be decoded, the preview still gets an image,
                // but as an empty byte array.
                if(imageBitmap != null) {
                    // The image is re-encoded as JPEG at quality 100 whatever its source format.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }

                preview = new PublicationPreview();
                preview.setPublication(mPublication);
                preview.setImage(outputStream.toByteArray());

                // nextText leaves the cursor on the title or description END_TAG, so the loop
                // continues with the next sibling.
                while (mParser.next() != XmlPullParser.END_TAG) {
                    if (mParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (mParser.getName().equalsIgnoreCase(TITLE)) {
                        preview.setTitle(mParser.nextText());
                    } else if (mParser.getName().equalsIgnoreCase(DESCRIPTION)) {
                        preview.setDescription(mParser.nextText());
                    }
                }
                // If the element is not properly closed, this throws and is logged. Once the
                // preview object has been created, it is still returned with whatever fields were
                // set.
                mParser.require(XmlPullParser.END_TAG, null, PREVIEW);

            } catch (XmlPullParserException e) {
                logger.error("Read Preview error", e);
            } catch (IOException e) {
                logger.error("Read Preview error", e);
            }
            return preview;
        }
        //endregion
    }
}
