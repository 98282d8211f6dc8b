package com.brisanor.android.cmn.stores;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.parsers.PageDataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reader's in-memory store of the open publication: its pages in reading order and the
 * current page.
 */
public class PublicationStore {

    private static final Logger logger = LoggerFactory.getLogger(PublicationStore.class);

    public interface OnPublicationListener {
        void onChangeCurrentPage(PageVO page, int position);
    }

    private PublicationVO mPublicationVO;
    /**
     * Always the same list instance, so whoever holds it (the pages adapter) sees the same pages.
     */
    private ArrayList<PageVO> mPages = new ArrayList<PageVO>();
    private PageVO mCurrentPage;
    private int mCurrentPagePosition;
    private OnPublicationListener mOnPublicationListener;
    /**
     * Whether the listener has been told a current page since the publication was set.
     */
    private boolean mCurrentPageTold;

    public PublicationStore() {
    }

    public void setOnPublicationListener(OnPublicationListener listener) {
        mOnPublicationListener = listener;
    }

    /**
     * Collects the pages of all categories in document order and loads each page's data file
     * (its vertical one) into PageVO.dataVO. The first page becomes the current page, without
     * telling the listener.
     */
    public void setPublicationVO(PublicationVO publicationVO) {
        mPublicationVO = publicationVO;
        // Cleared in place rather than replaced, so holders of the list see the new pages.
        mPages.clear();
        mCurrentPage = null;
        mCurrentPagePosition = 0;
        // Reset so the next setCurrentPage tells the listener, even for the first page at position
        // 0.
        mCurrentPageTold = false;
        if (publicationVO == null || publicationVO.categories == null) {
            return;
        }
        for (IEntry entry : publicationVO.categories) {
            // Entries other than CategoryVO, and categories without pages, add nothing.
            if (!(entry instanceof CategoryVO) || ((CategoryVO) entry).pages == null) {
                continue;
            }
            for (PageVO pageVO : ((CategoryVO) entry).pages) {
                // Each page's data file is parsed here, one after another, before this method
                // returns.
                pageVO.dataVO = loadPageData(publicationVO.basePath, pageVO);
                mPages.add(pageVO);
            }
        }
        if (!mPages.isEmpty()) {
            mCurrentPage = mPages.get(0);
        }
    }

    public PublicationVO getPublicationVO() {
        return mPublicationVO;
    }

    public boolean isPublication() {
        return mPublicationVO != null;
    }

    public ArrayList<PageVO> getPages() {
        return mPages;
    }

    /**
     * Tells the listener the first time (the opening positioning, the first page too), then only
     * when the page or its position changes.
     */
    public void setCurrentPage(PageVO page, int position) {
        // A repeat of the same page and position is dropped only after the first telling. A null
        // page is always told.
        if (mCurrentPageTold && page != null && page.equals(mCurrentPage) && position == mCurrentPagePosition) {
            return;
        }
        mCurrentPageTold = true;
        mCurrentPage = page;
        mCurrentPagePosition = position;
        if (mOnPublicationListener != null) {
            mOnPublicationListener.onChangeCurrentPage(page, position);
        }
    }

    public PageVO getCurrentPage() {
        return mCurrentPage;
    }

    public int getCurrentPagePosition() {
        return mCurrentPagePosition;
    }

    public void clear() {
        // Unlike setPublicationVO, this also drops the listener.
        mOnPublicationListener = null;
        mPublicationVO = null;
        mPages.clear();
        mCurrentPage = null;
        mCurrentPagePosition = 0;
    }

    /**
     * Returns null when the page names no data file or the file cannot be read.
     */
    private PageDataVO loadPageData(String basePath, PageVO pageVO) {
        if (pageVO.dataPathVO == null || pageVO.dataPathVO.vertical == null) {
            return null;
        }
        // The vertical path is used as it stands. basePath is joined only to the paths inside the
        // file, by the parser.
        File file = new File(pageVO.dataPathVO.vertical);
        try {
            // A missing file throws FileNotFoundException, an IOException, and is caught below.
            // parse closes the stream and returns null on a malformed file.
            return (PageDataVO) new PageDataParser(basePath).parse(new FileInputStream(file));
        } catch (IOException e) {
            logger.info("Page data not read: " + file + " " + e);
            return null;
        }
    }
}
