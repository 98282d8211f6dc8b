/*
 * Builds the tag list a caller can choose from and remembers which tag was last chosen. getAll
 * puts two or three synthetic tags with negative ids ahead of the non-deleted tags read from the
 * database. The sandbox tag is added only when a device record exists and is flagged as sandbox.
 * The last selected tag id is kept in shared preferences, and the stored default matches the id of
 * the synthetic "all" tag.
 */
package com.brisanor.android.lcmn.stores;

import android.content.SharedPreferences;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.TagDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class TagsStore extends AbstractEntity {

    public TagsStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    private List<Tag> makeTagsList() {
        List<Tag> tags = new ArrayList<Tag>();
        // anyDevice() is called twice, and the first call guards the second against null. Without
        // a device record the sandbox tag is left out.
        if (getProvider().getEntity(DeviceStore.class).anyDevice() != null && getProvider().getEntity(DeviceStore.class).anyDevice().getIsSandbox()) {
            // The synthetic ids are -102 (sandbox), -101 (downloaded) and -100 (all). The order
            // values match, so the sandbox tag comes first, then downloaded, then all.
            Tag localRecord = new Tag(-100l - 2);
            localRecord.setRecordId(-100l - 2);
            localRecord.setLocalizationKey("ProjectTag_Sandbox");
            localRecord.setName("sandbox");
            localRecord.setOrder(-100 - 2);
            tags.add(localRecord);
        }
        Tag downloadedTag = new Tag(-100l - 1);
        downloadedTag.setRecordId(-100l - 1);
        downloadedTag.setLocalizationKey("ProjectTag_Downloaded");
        downloadedTag.setName("downloaded");
        downloadedTag.setOrder(-100 - 1);
        tags.add(downloadedTag);
        Tag allTag = new Tag(-100l);
        allTag.setRecordId(-100l);
        allTag.setLocalizationKey("ProjectTag_All");
        allTag.setName("all");
        allTag.setOrder(-100);
        tags.add(allTag);
        return tags;
    }

    /**
     * Does nothing when the manager has no preferences. apply() writes asynchronously and reports
     * no failure.
     */
    public static void saveLastSelectedTagId(long lastSelectedTagId) {
        SharedPreferences sharedPreferences = LibraryCpgManager.getInstance().getSharedPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("last_selected_tag_id_key", lastSelectedTagId);
            editor.apply();
        }
    }

    public static Long readLastSelectedTagId() {
        SharedPreferences sharedPreferences = LibraryCpgManager.getInstance().getSharedPreferences();
        // Returns null when no preferences are available. When nothing was saved it returns -100,
        // the id of the synthetic "all" tag, so that tag is selected by default.
        return sharedPreferences != null ? sharedPreferences.getLong("last_selected_tag_id_key", -100L) : null;
    }

    /**
     * Database tags are sorted by Order, with RecordId breaking ties. They are appended after the
     * synthetic tags, so the synthetic tags always lead the list.
     */
    public List<Tag> getAll() {
        QueryBuilder<Tag> queryBuilder = Tag.getDao().queryBuilder();
        queryBuilder.where(TagDao.Properties.DeletedLogical.eq(false));
        queryBuilder.orderAsc(TagDao.Properties.Order);
        queryBuilder.orderAsc(TagDao.Properties.RecordId);
        List<Tag> tags = makeTagsList();
        tags.addAll(queryBuilder.build().list());
        return tags;
    }

    public Tag getRecordWithId(Long id) {
        // Only database rows are searched, so the synthetic negative ids return null here.
        // Logically deleted rows are not filtered out, unlike in getAll.
        List<Tag> tags = Tag.getDao().queryBuilder().where(TagDao.Properties.RecordId.eq(id)).limit(1).build().list();
        Tag tag = tags != null && tags.size() > 0 ? tags.get(0) : null;
        return tag;
    }

}
