/*
 * Carries the Publication to open for reading, as a public field set at construction.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationReadEvent {

    public Publication publication;

    public PublicationReadEvent(Publication publication) {
        this.publication = publication;
    }
}
