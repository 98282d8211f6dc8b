package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brisanor.android.cmn.ReaderActivityTest;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PublicationReaderActivityTest {

    @Test
    public void readOpensTheDownloadedPublicationOnItsFirstPage() throws Exception {
        LibraryCpgManager manager = LibraryCpgManager.getInstance();
        Publication publication = new Publication();
        publication.setRecordId(101);
        publication.setProductIdentifier("issue.101");
        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        manager.getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationDao().insert(publication);
        ReaderActivityTest.copySamplePublication(new File(publication.getStorageRootPath()));
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        configuration.setShareEmailBody("Read the harbour issue");
        manager.getEntity(ConfigurationStore.class).insertOrReplace(configuration);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationReaderActivity.class)
                .putExtra("extra_publication_identifier", "issue.101");
        ActivityController<PublicationReaderActivity> controller = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup();
        PublicationReaderActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        PageView firstPage = (PageView) activity.getViewPager().getChildAt(0);
        assertEquals(0, ((PageVO) firstPage.getInteractiveContent().getData()).id);
        assertTrue(((ImageView) firstPage.getInteractiveContent().getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertSame(manager.getEntity(LibraryAnalyticsManager.class), activity.instantiateAnalyticsManager());
        View share = activity.findViewById(R.id.shareAppImageButton);
        share.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read the harbour issue https://play.google.com/store/apps/details?id=com.brisanor.android.lcmn",
                send.getStringExtra(Intent.EXTRA_TEXT));
        controller.pause().stop().destroy();
    }
}
