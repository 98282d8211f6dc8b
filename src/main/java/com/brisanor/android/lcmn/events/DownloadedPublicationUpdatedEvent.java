/*
 * Carries the downloaded Publication whose state changed, exposed as a public field set at
 * construction.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class DownloadedPublicationUpdatedEvent {
    public Publication publication;

    public DownloadedPublicationUpdatedEvent(Publication publication) {
        this.publication = publication;
    }
}
