/*
 * Carries the Publication to preview, as a public field set at construction.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationPreviewEvent {

    public Publication publication;

    public PublicationPreviewEvent(Publication publication) {
        this.publication = publication;
    }
}
