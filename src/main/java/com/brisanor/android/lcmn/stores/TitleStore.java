/*
 * Looks up stored titles by record id and clears the whole title table.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.models.database.TitleDao;

import java.util.List;

public class TitleStore extends AbstractEntity {

    public TitleStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * Takes at most one row. Returns null when no row has that record id.
     */
    public Title getRecordWithId(Long id) {
        List<Title> titles = Title.getDao().queryBuilder().where(TitleDao.Properties.RecordId.eq(id)).limit(1).build().list();
        Title title = titles != null && titles.size() > 0 ? titles.get(0) : null;
        return title;
    }

    /**
     * Deletes every stored title row unconditionally.
     */
    public void clean() {
        Title.getDao().deleteAll();
    }

}
