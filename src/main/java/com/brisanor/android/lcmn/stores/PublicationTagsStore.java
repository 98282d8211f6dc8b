/*
 * Looks up and removes PublicationTag link rows, which tie a publication record id to a tag id. It
 * reaches the DAO through PublicationTag.getDao() rather than through a session passed in. Each
 * lookup returns the first matching row, or null, with no ordering applied.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.PublicationTag;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

@SuppressWarnings("unused")
public class PublicationTagsStore extends AbstractEntity {

    public PublicationTagsStore(IAbstractEntityProvider managerProvider) {
        super(managerProvider);
    }

    /**
     * Returns the row with the given record id, or null when there is no such row.
     */
    public PublicationTag getRecordWithId(Long id) {
        QueryBuilder<PublicationTag> qb = PublicationTag.getDao().queryBuilder();
        qb.where(PublicationTagDao.Properties.RecordId.eq(id));
        Query<PublicationTag> q = qb.limit(1).build();
        List<PublicationTag> items = q.list();
        return  (items != null && items.size() > 0) ? items.get(0) : null;
    }

    public PublicationTag getRecordWithTagId(Long tagId) {
        // When several publications share the tag, which link comes back is not defined, since no
        // order is set.
        QueryBuilder<PublicationTag> qb = PublicationTag.getDao().queryBuilder();
        qb.where(PublicationTagDao.Properties.Fk_tag_id.eq(tagId));
        Query<PublicationTag> q = qb.limit(1).build();
        List<PublicationTag> items = q.list();
        return  (items != null && items.size() > 0) ? items.get(0) : null;
    }

    public PublicationTag getRecordWithTagIdAndPubRecordId(Long tagId, Long recordId) {
        // Matches a single publication-tag pair; returns null when that publication is not linked
        // to the tag.
        QueryBuilder<PublicationTag> qb = PublicationTag.getDao().queryBuilder();
        qb.where(PublicationTagDao.Properties.Fk_tag_id.eq(tagId), PublicationTagDao.Properties.Fk_publication_id.eq(recordId));
        Query<PublicationTag> q = qb.limit(1).build();
        List<PublicationTag> items = q.list();
        return  (items != null && items.size() > 0) ? items.get(0) : null;
    }

    public void removeAllForPubRecordId(Long pubRecordId) {
        QueryBuilder<PublicationTag> qb = PublicationTag.getDao().queryBuilder();
        qb.where(PublicationTagDao.Properties.Fk_publication_id.eq(pubRecordId));

        List<PublicationTag> tags = qb.list();
        // Each link is deleted through the entity itself, one at a time and outside any
        // transaction. A publication with no links does nothing.
        for (PublicationTag t : tags) {
            t.delete();
        }
    }
}
