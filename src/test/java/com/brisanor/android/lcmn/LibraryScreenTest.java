/*
 * Drives the library screen end to end under Robolectric against a local ContentServer. Before
 * each test, startServer starts a new server and writes its URL into the static
 * BaseCoverpageNetworkRequest.BASE_URL. Each test then launches the package's launcher activity
 * and pumps the main looper with runMainLooperUntil until the synced catalogue reaches the views.
 * The helpers read the screen back as plain strings: shown gives one "title: button" entry per row
 * and selectedTag gives the highlighted tag, so assertions compare short lists. The tests cover
 * the move from splash to library, tag filtering and its survival across a restart, a late sync
 * answer, a renamed tag, cover taps posting EventBus events, a free download, and the import of an
 * old on-disk store.
 */
package com.brisanor.android.lcmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;
import com.brisanor.android.lcmn.ui.SplashScreenFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import servers.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    /**
     * A new server is started for each test and stopped after it; tests swap its actions or
     * catalogue and read back the requests it received, keyed by action name.
     */
    private ContentServer mServer;
    /**
     * Filled only by the onEvent methods, once a test registers this instance on the default
     * EventBus; entries read "preview <name>" or "read <name>" in posting order.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        mServer = ContentServer.start();
        // Set before any activity launches, so the sync that the launch starts goes to this test's
        // server.
        BaseCoverpageNetworkRequest.BASE_URL = mServer.getUrl();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * The greenrobot EventBus finds these handlers by the method name onEvent and the parameter
     * type; only the cover-tap test registers this instance, so other tests never call them.
     */
    public void onEvent(PublicationPreviewEvent event) {
        mEvents.add("preview " + event.publication.getName());
    }

    public void onEvent(PublicationReadEvent event) {
        mEvents.add("read " + event.publication.getName());
    }

    /**
     * Runs the main looper, its clock with it, until the condition holds, as network answers and
     * covers arrive from other threads.
     */
    static void runMainLooperUntil(Callable<Boolean> condition) throws Exception {
        // The 30 second limit is wall-clock time, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advancing the paused looper's clock by 20 ms also runs posted delayed work, such as
            // scrolling or image fades; the real sleep that follows gives server and download
            // threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * True only when there is at least one row and every row's cover has a drawable; an empty list
     * returns false, so a wait on this cannot pass before the library fills.
     */
    static boolean coversShown(ViewGroup library) {
        for (int i = 0; i < library.getChildCount(); i++) {
            if (((LibraryItemView) library.getChildAt(i)).getCoverImageView().getDrawable() == null) {
                return false;
            }
        }
        return library.getChildCount() > 0;
    }

    /**
     * Reads the label inside the row's action button, for example "Free" or "Buy 2,99 €".
     */
    static String buttonText(LibraryItemView item) {
        return ((TextView) item.getActionButton().findViewById(R.id.action_button_text)).getText().toString();
    }

    /**
     * One entry per row currently laid out in library_view, in screen order, such as "Issue 1:
     * Free"; rows not yet created by the list are absent.
     */
    private static List<String> shown(AppCompatActivity activity) {
        ViewGroup library = activity.findViewById(R.id.library_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < library.getChildCount(); i++) {
            LibraryItemView item = (LibraryItemView) library.getChildAt(i);
            shown.add(item.getActionTitleText().getText() + ": " + buttonText(item));
        }
        return shown;
    }

    /**
     * Checks that the manifest's launcher really is LibraryActivity, then runs create through
     * resume with setup(); the controller is returned so a test can tear the activity down and
     * relaunch it.
     */
    static ActivityController<LibraryActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LibraryActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LibraryActivity.class, launch).setup();
    }

    @Test
    public void launcherGoesFromSplashToTheLibraryOfTheContentServer() throws Exception {
        // The price is registered with AppStore before launch, so it appears on the buy button
        // checked below.
        AppStore.getInstance().setPrice("issue.101", "2,99 €");

        AppCompatActivity activity = launch().get();
        // Right after launch the splash fragment fills the content area and the action bar is
        // hidden; both are reversed once the library is shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SplashScreenFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        // The wait covers both the covers and the priced button, so the exact list assertion below
        // does not race with loading.
        runMainLooperUntil(() -> coversShown(activity.findViewById(R.id.library_view)) && shown(activity).contains("Issue 2: Buy 2,99 €"));

        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(Arrays.asList("Issue 2: Buy 2,99 €", "Issue 1: Free"), shown(activity));
    }

    /**
     * Returns the text of the first selected chip, or null when the strip is empty or nothing is
     * selected; the restart wait depends on that null.
     */
    static String selectedTag(Activity activity) {
        ViewGroup tags = activity.findViewById(R.id.tags_recycler_view);
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (tags.getChildAt(i).isSelected()) {
                return ((TextView) tags.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void choosingATagFiltersTheLibraryAndTheChoiceSurvivesARestart() throws Exception {
        ActivityController<LibraryActivity> controller = launch();
        AppCompatActivity activity = controller.get();
        // After the first sync, both issues are listed and "#All" is selected by default.
        runMainLooperUntil(() -> shown(activity).size() == 2 && "#All".equals(selectedTag(activity)));

        // Index 3 must read "#Travel"; filtering by it leaves only Issue 2, whose button then
        // reads Unavailable.
        tapTag(activity, 3, "#Travel");
        assertEquals("#Travel", selectedTag(activity));
        assertEquals(Arrays.asList("Issue 2: Unavailable"), shown(activity));

        // The first activity is fully destroyed before the relaunch, so a restored "#Travel" must
        // come from stored state rather than the old instance.
        controller.pause().stop().destroy();
        AppCompatActivity restarted = launch().get();
        // The wait accepts any selected tag, so a wrongly restored tag fails the assertion below
        // instead of timing out.
        runMainLooperUntil(() -> !shown(restarted).isEmpty() && selectedTag(restarted) != null);
        assertEquals("#Travel", selectedTag(restarted));
        assertEquals(Arrays.asList("Issue 2: Unavailable"), shown(restarted));
    }

    /** A tap on the strip's tag at the index, which must read the text, and a second for the scroll to settle. */
    private static void tapTag(Activity activity, int index, String text) {
        ViewGroup tags = activity.findViewById(R.id.tags_recycler_view);
        TextView tag = (TextView) tags.getChildAt(index);
        assertEquals(text, tag.getText().toString());
        // x is the chip's centre in the strip's coordinates, because getX is relative to the
        // parent; y is the chip's vertical centre.
        float x = tag.getX() + tag.getWidth() / 2f;
        // A single ACTION_UP is sent to the strip, not to the chip, so the strip's own touch
        // handling has to find the child under that point.
        tags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, tag.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theChosenTagIsHighlightedWhenTheSyncAnswersAfterTheStripHasSettledAndAfterATapOnAll() throws Exception {
        // The latch holds back the Sync answer until the strip has shown its default tags and
        // settled.
        CountDownLatch answer = new CountDownLatch(1);
        // This first setAction is kept only for the Action it returns; the wrapper installed next
        // uses that Action to answer once the latch opens.
        ContentServer.Action sync = mServer.setAction("Sync", params -> null);
        mServer.setAction("Sync", params -> {
            // This blocks the server thread that handles Sync, while the test thread keeps running
            // the looper.
            answer.await();
            return sync.answer(params);
        });
        AppCompatActivity activity = launch().get();
        // "#All" is already highlighted before any catalogue arrives; the extra second lets the
        // strip finish settling before the answer is released.
        runMainLooperUntil(() -> "#All".equals(selectedTag(activity)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        answer.countDown();
        runMainLooperUntil(() -> shown(activity).size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The late answer must not move the highlight away from "#All".
        assertEquals("#All", selectedTag(activity));
        ViewGroup tags = activity.findViewById(R.id.tags_recycler_view);
        // After the sync the strip reads #Downloaded, #All, #News, #Travel, and tapTag checks each
        // index it uses.
        assertEquals("#News", ((TextView) tags.getChildAt(2)).getText().toString());

        tapTag(activity, 0, "#Downloaded");
        assertEquals("#Downloaded", selectedTag(activity));
        // Going from "#Downloaded" back to "#All" must bring both rows back.
        tapTag(activity, 1, "#All");
        assertEquals("#All", selectedTag(activity));
        assertEquals(2, shown(activity).size());
        tapTag(activity, 3, "#Travel");
        assertEquals(Arrays.asList("Issue 2: Unavailable"), shown(activity));
    }

    @Test
    public void aTagRenamedOnTheServerShowsItsNewNameAfterTheNextSync() throws Exception {
        AppCompatActivity activity = launch().get();
        runMainLooperUntil(() -> shown(activity).size() == 2);
        // The stub catalogue is read relative to the working directory; the second entry of "tags"
        // gets a new name and a new modificationDate.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File("stubs/content/catalogue.json").toPath()), StandardCharsets.UTF_8));
        catalogue.getJSONArray("tags").getJSONObject(1).put("name", "Trips").put("modificationDate", 1700001000);
        File changed = File.createTempFile("catalogue", ".json");
        Files.write(changed.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        // From now on the server answers Sync with the changed temporary copy.
        mServer.setCatalogue(changed);

        // This second sync is started directly; the wait expects exactly two Sync requests, the
        // one from launch and this one.
        LibraryCpgManager.getInstance().performSync();
        ViewGroup tags = activity.findViewById(R.id.tags_recycler_view);
        // The app shows the server name "Trips" with a leading "#", and the strip still has four
        // chips.
        runMainLooperUntil(() -> mServer.getRequests("Sync").size() == 2 && tags.getChildCount() == 4
                && "#Trips".contentEquals(((TextView) tags.getChildAt(3)).getText()));
        changed.delete();
    }

    @Test
    public void aTapOnACoverPostsTheEventOfItsDownloadState() throws Exception {
        AppCompatActivity activity = launch().get();
        AbsListView library = activity.findViewById(R.id.library_view);
        // The listener is registered only after the rows appear, so mEvents holds nothing but the
        // taps below.
        runMainLooperUntil(() -> library.getChildCount() == 2);
        EventBus.getDefault().register(this);
        // Adapter item 1 is Issue 1, whose identifier is checked below as issue.100.
        Publication issue1 = (Publication) library.getAdapter().getItem(1);
        View cover = ((LibraryItemView) library.getChildAt(1)).getCoverImageView();

        // The state is changed on the same Publication object the adapter holds, so each click
        // acts on the state at that moment: NONE posts a preview, DOWNLOADING posts nothing, and
        // FINISHED posts read.
        issue1.setDownloadStateEnum(PublicationDownloadState.NONE);
        cover.performClick();
        issue1.setDownloadStateEnum(PublicationDownloadState.DOWNLOADING);
        cover.performClick();
        issue1.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        cover.performClick();

        assertEquals(Arrays.asList("preview Issue 1", "read Issue 1"), mEvents);
        // The FINISHED tap also starts PublicationReaderActivity, carrying the issue's identifier
        // as an extra.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("issue.100", reader.getStringExtra("extra_publication_identifier"));
    }

    @Test
    public void aTapOnAFreeIssuesButtonDownloadsItAndTheButtonTurnsToRead() throws Exception {
        AppCompatActivity activity = launch().get();
        runMainLooperUntil(() -> shown(activity).contains("Issue 1: Free"));

        ((LibraryItemView) ((ViewGroup) activity.findViewById(R.id.library_view)).getChildAt(1)).getActionButton().performClick();
        runMainLooperUntil(() -> shown(activity).contains("Issue 1: Read"));
        // The first Get_Purchased_Publication request the server received must carry purchase_type
        // "free".
        assertEquals("free", mServer.getRequests("Get_Purchased_Publication").get(0).get("purchase_type"));
    }

    @Test
    public void oldDataFoundAtStartIsImportedAfterTheSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The old store lives under the app's data directory, in a folder named after the package,
        // followed by "Local Store"; the issue file is written there before launch.
        File oldStore = new File(context.getFilesDir().getParentFile(), context.getPackageName() + "/Local Store");
        File oldIssue = new File(oldStore, "issue.100/publication/publication.xml");
        oldIssue.getParentFile().mkdirs();
        Files.write(oldIssue.toPath(), "<publication/>".getBytes(StandardCharsets.UTF_8));

        AppCompatActivity activity = launch().get();
        runMainLooperUntil(() -> shown(activity).contains("Issue 1: Read"));

        // After the sync, the old folder is gone, the issue is FINISHED, and its publication.xml
        // sits under the publication's storage root.
        assertFalse(oldStore.exists());
        Publication issue1 = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("issue.100");
        assertEquals(PublicationDownloadState.FINISHED, issue1.getDownloadStateEnum());
        assertTrue(new File(issue1.getStorageRootPath(), "publication.xml").isFile());
    }
}
