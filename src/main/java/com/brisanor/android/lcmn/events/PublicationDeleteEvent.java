/*
 * Carries the Publication to be deleted, as a public field set at construction.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationDeleteEvent {

    public Publication publication;

    public PublicationDeleteEvent(Publication publication) {
        this.publication = publication;
    }
}
