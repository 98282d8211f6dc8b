/*
 * Opens PublicationReaderActivity for a publication written straight into the database, marked
 * downloaded, with sample pages copied into place. It then checks the pager's pages, the share
 * text, the last-read date and the analytics events. Analytics are read from the static sEvents
 * list of FlurryAgent, which is cleared first. issueViews keeps only the IssueView events and
 * prints their parameters in key order through a TreeMap, so each event compares as one exact
 * string. Closing and reopening the activity checks that the page reached last time is restored
 * and logged again.
 */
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
import com.flurry.android.FlurryAgent;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PublicationReaderActivityTest {

    @Test
    public void readOpensTheDownloadedPublicationAtItsReadingPageAndLogsItUnderItsIdentifierAndName() throws Exception {
        LibraryCpgManager manager = LibraryCpgManager.getInstance();
        // The list is static, so events from earlier tests in the same JVM would otherwise count.
        ReflectionHelpers.<List<?>>getStaticField(FlurryAgent.class, "sEvents").clear();
        Publication publication = new Publication();
        publication.setRecordId(101);
        publication.setProductIdentifier("issue.101");
        publication.setName("Issue 2");
        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        // Inserting the publication with FINISHED state, and copying sample content into its
        // storage root, lets the reader open without any download.
        manager.getEntity(LibraryPersistentStore.class).getWritableSession().getPublicationDao().insert(publication);
        ReaderActivityTest.copySamplePublication(new File(publication.getStorageRootPath()));
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        // The share email body set here becomes the start of the share text checked below.
        configuration.setShareEmailBody("Read the harbour issue");
        configuration.setFlurryKey("flurry-key");
        manager.getEntity(ConfigurationStore.class).insertOrReplace(configuration);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationReaderActivity.class)
                .putExtra("extra_publication_identifier", "issue.101");
        ActivityController<PublicationReaderActivity> controller = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup();
        PublicationReaderActivity activity = controller.get();
        // Running the posted work lets the pager create and lay out its pages before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The sample publication has four pages; the first page shown is page id 0, and its image
        // is a loaded bitmap.
        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        PageView firstPage = (PageView) activity.getViewPager().getChildAt(0);
        assertEquals(0, ((PageVO) firstPage.getInteractiveContent().getData()).id);
        assertTrue(((ImageView) firstPage.getInteractiveContent().getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // The activity must reuse the manager's LibraryAnalyticsManager instance rather than
        // create its own.
        assertSame(manager.getEntity(LibraryAnalyticsManager.class), activity.instantiateAnalyticsManager());
        View share = activity.findViewById(R.id.shareAppImageButton);
        share.performClick();
        // The share button starts a chooser; the actual send intent is its EXTRA_INTENT, whose
        // text is the body, a space, and a store link built from the package name.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read the harbour issue https://play.google.com/store/apps/details?id=com.brisanor.android.lcmn",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Opening the reader stamps a last-read date on the inserted object itself, within a
        // minute of now.
        assertTrue(System.currentTimeMillis() - publication.getLastReadDate().getTime() < 60000);
        // Opening logs one IssueView with only the id and title; turning to page 1 adds a second
        // one with the orientation and page_index 1.
        assertEquals(Arrays.asList("IssueView {id=issue.101, issue-title=Issue 2}"), issueViews());

        activity.getViewPager().setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IssueView {device-orientation=portrait, id=issue.101, issue-title=Issue 2, page_index=1}", issueViews().get(1));
        controller.pause().stop().destroy();

        // The reopened reader must start on page 1, where the first one was left, and it logs one
        // more IssueView, for three in all.
        PublicationReaderActivity reopened = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reopened.getViewPager().getCurrentItem());
        assertEquals(3, issueViews().size());
    }

    /** The IssueView events the Flurry stand-in was given, each as its name and sorted parameters. */
    private static List<String> issueViews() {
        List<String> views = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> event : ReflectionHelpers.<List<Map.Entry<String, Map<String, String>>>>getStaticField(FlurryAgent.class, "sEvents")) {
            if (event.getKey().equals("IssueView")) {
                views.add(event.getKey() + " " + new TreeMap<>(event.getValue()));
            }
        }
        return views;
    }
}
