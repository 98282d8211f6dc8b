package com.brisanor.android.lcmn;

import android.os.Bundle;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;

import java.util.Date;
import java.util.List;

/**
 * Opens the publication named by the extra "extra_publication_identifier" (its product
 * identifier) in the reader, from the publication's storage folder, at its stored reading page.
 * Opening it sets its last read date and logs the issue view; the page it is left on is stored.
 */
public class PublicationReaderActivity extends ReaderActivity {

    private static final String EXTRA_PUBLICATION_IDENTIFIER = "extra_publication_identifier";

    private Publication mPublication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPublication is set only in obtainPublicationPath. While it is still null here, nothing
        // is recorded and the reader keeps its own start page.
        if (mPublication == null || !isPublication()) {
            return;
        }
        mPublication.setLastReadDate(new Date());
        // Stored at once, so the date is kept even if the activity is killed before onPause.
        mPublication.update();
        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).logIssueView(getProductIdentifier(), getProductName());
        List<PageVO> pages = getPublicationStore().getPages();
        Integer page = mPublication.getCurrentReadingPage();
        // A missing page, or one past the end, opens the first page. For example, a stored page 12
        // of a 10-page issue opens page 0.
        int position = page != null && page < pages.size() ? page : 0;
        setCurrentPage(pages.get(position), position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPublication != null && isPublication()) {
            // onPause is the last callback sure to run before the process may be killed, so the
            // page is stored here.
            mPublication.setCurrentReadingPage(getCurrentReadingPage());
            mPublication.update();
        }
    }

    @Override
    protected String getProductIdentifier() {
        // Falls back to the reader's own values when opened without this activity's extra.
        return mPublication != null ? mPublication.getProductIdentifier() : super.getProductIdentifier();
    }

    @Override
    protected String getProductName() {
        return mPublication != null ? mPublication.getName() : super.getProductName();
    }

    /**
     * Without the identifier the reader's own extra is read; an unknown identifier gives null.
     */
    @Override
    protected String obtainPublicationPath() {
        String productIdentifier = getIntent().getStringExtra(EXTRA_PUBLICATION_IDENTIFIER);
        if (productIdentifier == null) {
            return super.obtainPublicationPath();
        }
        mPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getPublicationWithProductIdentifier(productIdentifier);
        // A null path is handed to the reader when the identifier matches no stored publication.
        return mPublication != null ? mPublication.getStorageRootPath() : null;
    }

    /**
     * The synced configuration's text; null, before the first sync, turns sharing off.
     */
    @Override
    protected String getShareEmailBody() {
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class)
                .anyApplicationConfiguration();
        return configuration != null ? configuration.getShareEmailBody() : null;
    }

    @Override
    protected AnalyticsManager instantiateAnalyticsManager() {
        // Taken from the app-wide object, the same source logIssueView uses above, rather than
        // built for each activity.
        return LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
    }
}
