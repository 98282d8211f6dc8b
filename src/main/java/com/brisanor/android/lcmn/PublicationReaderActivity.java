package com.brisanor.android.lcmn;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;

/**
 * Opens the publication named by the extra "extra_publication_identifier" (its product
 * identifier) in the reader, from the publication's storage folder.
 */
public class PublicationReaderActivity extends ReaderActivity {

    private static final String EXTRA_PUBLICATION_IDENTIFIER = "extra_publication_identifier";

    /**
     * Without the identifier the reader's own extra is read; an unknown identifier gives null.
     */
    @Override
    protected String obtainPublicationPath() {
        String productIdentifier = getIntent().getStringExtra(EXTRA_PUBLICATION_IDENTIFIER);
        if (productIdentifier == null) {
            return super.obtainPublicationPath();
        }
        Publication publication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getPublicationWithProductIdentifier(productIdentifier);
        return publication != null ? publication.getStorageRootPath() : null;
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
        return LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
    }
}
