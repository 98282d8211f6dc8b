/*
 * Drives the reader activity under Robolectric on a copy of a sample publication, checking paging,
 * zoom, the bars, navigation strips, topics, full-text search, sharing, the back key and each kind
 * of on-page zone. Before each test, openSamplePublication copies the sample files into a
 * temporary folder and builds the activity on it, and close ends it afterwards. Touches are built
 * as MotionEvents and followed by main-looper idling, and idle also draws the window every frame
 * so views that work while drawing make progress. Work on other threads is awaited with real
 * sleeps before idling.
 */
package com.brisanor.android.cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.cmn.ui.interactivity.InteractiveContainerView;
import com.brisanor.android.cmn.ui.VideoFrameView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.video.VideoPlayer;
import com.brisanor.android.cmn.ui.zones.ZoneView;
import com.brisanor.android.cmn.ui.ZoomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs the activity and its views on the JVM; the tests advance the main looper themselves with
 * idleFor.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /** The reader as an app would subclass it. */
    public static class SampleReaderActivity extends ReaderActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the reader's views inflate with
            // ReaderTheme's attributes.
            setTheme(com.brisanor.android.lcmn.R.style.ReaderTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected String getShareEmailBody() {
            // This text opens the share text checked in shareSendsTheShareTextWithTheStoreLink.
            return "Read the harbour issue";
        }
    }

    /**
     * A fresh folder per test, removed afterwards, so files written by one test do not reach the
     * next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<SampleReaderActivity> controller;
    private SampleReaderActivity activity;

    /** Copies the sample publication's files into the folder, as a finished download leaves them. */
    public static void copySamplePublication(File folder) throws IOException {
        // Relative to the working directory, so tests must run from the directory that holds
        // stubs.
        Path source = new File("stubs/content/publication").toPath();
        Path target = folder.toPath();
        // Files.walk lists each directory before its contents, so parent directories exist before
        // their files are copied; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Joins the relative part as a string so the source path can be resolved against
                // the target folder.
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Before
    public void openSamplePublication() throws IOException {
        Path target = folder.getRoot().toPath();
        copySamplePublication(target.toFile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleReaderActivity.class)
                .putExtra("extra_publication_path", target + "/");
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen before the first test step.
        controller = Robolectric.buildActivity(SampleReaderActivity.class, intent).setup();
        activity = controller.get();
        // A second of frames lets the first page's image and layout settle before any test looks
        // at them.
        idle();
    }

    @After
    public void close() {
        // Ends the activity's lifecycle after each test.
        controller.pause().stop().destroy();
    }

    /** Runs a second of frames: the looper, then a draw of the window as the display would. */
    private void idle() {
        // A 320 by 470 bitmap canvas stands in for the screen; the window is drawn onto it each
        // frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the looper clock by 960 ms, about one second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Lets the reader's delayed page switch (a 500 ms background wait) land. */
    private void waitForPageSwitch() throws InterruptedException {
        // 700 ms of real time covers the 500 ms background wait with margin; the frames then let
        // the posted switch run on the main thread.
        Thread.sleep(700);
        idle();
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer: four floats make a two-finger
        // event with pointer ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the remaining arguments are metaState 0,
        // buttonState 0, precision 1 by 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so views must not keep it; 20 ms of looper time
        // then lets handlers posted by the touch run.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private void doubleTap(View view) {
        // The 80 ms gap, plus 20 ms after each touch, keeps the second tap inside the double-tap
        // window.
        tap(view, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        tap(view, 100, 100);
        idle();
    }

    private PageView currentPage() {
        ViewGroup pager = activity.getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen;
            // while a scroll is under way none may match and null is returned.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    private int currentPageId() {
        // The store's current page, checked alongside the pager's item so the two must agree.
        return activity.getPublicationStore().getCurrentPage().id;
    }

    private void showBars() {
        // A single tap in the pager's middle toggles the bars; they start hidden, so this shows
        // them.
        tap(activity.getViewPager(), 160, 200);
        idle();
    }

    private View byId(String name) {
        // getIdentifier returns 0 for an unknown name, and findViewById then returns null.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void showsTheFirstPageAndSwipesToTheNext() {
        // The first child of the page content is its image, drawn from a bitmap once loaded.
        ImageView image = (ImageView) currentPage().getInteractiveContent().getChildAt(0);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(currentPage().getInteractiveContent().isSettled());

        View pager = activity.getViewPager();
        // A drag from x 280 to 40 in 40-pixel steps crosses most of the 320-pixel width leftwards,
        // which the pager takes as a swipe to the next item.
        touch(pager, MotionEvent.ACTION_DOWN, 280, 200);
        for (int x = 240; x >= 40; x -= 40) {
            touch(pager, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(pager, MotionEvent.ACTION_UP, 40, 200);
        idle();

        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(1, currentPageId());
        assertTrue(currentPage().getInteractiveContent().isSettled());
    }

    @Test
    public void pinchAndDoubleTapZoomThePage() {
        PageView page = currentPage();
        // The fit scale is taken before zooming so both double-tap directions can be checked
        // against it.
        float fit = page.getFitScale();

        doubleTap(page);
        // A first double tap zooms to the maximum scale and a second returns to the fit scale;
        // 0.01 allows for float rounding.
        assertEquals(page.getMaxScale(), page.getActualScale(), 0.01f);
        doubleTap(page);
        assertEquals(fit, page.getActualScale(), 0.01f);

        View pager = activity.getViewPager();
        touch(pager, MotionEvent.ACTION_DOWN, 160, 200);
        // The second finger joins at (160, 260) as pointer index 1, encoded in the action's
        // pointer-index bits.
        touch(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 200, 160, 260);
        // Each step moves the fingers 20 px further apart on each side: from 60 px apart to 300 px
        // at d = 120, a fivefold spread.
        for (int d = 20; d <= 120; d += 20) {
            touch(pager, MotionEvent.ACTION_MOVE, 160, 200 - d, 160, 260 + d);
        }
        touch(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 80, 160, 380);
        touch(pager, MotionEvent.ACTION_UP, 160, 80);
        // The scale must exceed 1.5 times the fit scale while the pager stays on item 0, so the
        // pinch counted as a zoom and not a swipe.
        assertTrue(page.getActualScale() > fit * 1.5f);
        assertEquals(0, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void aTapTogglesTheBars() {
        showBars();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, byId("bottomBarFromHorizontalNavigationGroup").getVisibility());
        assertEquals(View.VISIBLE, byId("horizontalNavigationGroup").getVisibility());

        // The second tap lands on the overlay shown with the bars, which hides them again.
        tap(byId("overlay"), 160, 100);
        idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, byId("bottomBarFromHorizontalNavigationGroup").getVisibility());
    }

    /** Taps the strip's child that shows the given adapter position. */
    private void tapStripItem(ViewGroup navigation, int strip, int position) {
        // The group's child at index strip is a RecyclerView; the tests use index 0 as the
        // category strip and 1 as the thumbnail strip.
        RecyclerView list = (RecyclerView) navigation.getChildAt(strip);
        View item = list.getLayoutManager().findViewByPosition(position);
        // Taps the item's middle in the list's own coordinates; findViewByPosition returns null
        // for an item not laid out, which fails the test here.
        tap(list, item.getX() + item.getWidth() / 2f, item.getHeight() / 2f);
    }

    @Test
    public void theThumbnailStripJumpsToItsPage() throws InterruptedException {
        showBars();
        ViewGroup navigation = (ViewGroup) byId("horizontalNavigationGroup");
        // Thumbnail position 2 maps to pager item 2 and page id 2 in the sample.
        tapStripItem(navigation, 1, 2);
        waitForPageSwitch();
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertEquals(2, currentPageId());
    }

    @Test
    public void theCategoryStripJumpsToTheCategorysFirstPage() throws InterruptedException {
        showBars();
        ViewGroup navigation = (ViewGroup) byId("horizontalNavigationGroup");
        // Category position 1 is Extras in the sample, and its first page is pager item 2.
        assertEquals("Extras", ((TextView) ((RecyclerView) navigation.getChildAt(0)).getLayoutManager().findViewByPosition(1)).getText());
        tapStripItem(navigation, 0, 1);
        waitForPageSwitch();
        assertEquals(2, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void theCoverButtonGoesBackToTheFirstPage() throws InterruptedException {
        // Jumps to item 3 without animation, so the cover button has a page to go back from.
        activity.getViewPager().setCurrentItem(3, false);
        idle();
        showBars();
        byId("coverImageButton").performClick();
        waitForPageSwitch();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertEquals(0, currentPageId());
    }

    @Test
    public void aTopicOpensItsPage() throws InterruptedException {
        showBars();
        // Runs the topics menu action as a menu press would; true means an action handled it.
        assertTrue(activity.getMenu().performIdentifierAction(R.id.action_topics, 0));
        idle();
        ListView topics = (ListView) byId("topicsListView");
        assertEquals(View.VISIBLE, topics.getVisibility());
        assertEquals("Market day", ((TextView) topics.getChildAt(1).findViewById(
                activity.getResources().getIdentifier("topicTitleTextView", "id", activity.getPackageName()))).getText());
        // Its thumbnail is a .jpeg, which is shown as it is.
        assertNotNull(((ImageView) topics.getChildAt(1).findViewById(
                activity.getResources().getIdentifier("topicImageView", "id", activity.getPackageName()))).getDrawable());
        // Topic row 1, Market day, is on pager item 2.
        topics.performItemClick(topics.getChildAt(1), 1, 0);
        waitForPageSwitch();
        assertEquals(2, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void fullTextSearchTellsNothingFoundAndTooShortAndOpensAHit() throws InterruptedException {
        showBars();
        SearchView searchView = (SearchView) activity.getMenu().findItem(R.id.action_search).getActionView();
        // Clicking the search button expands the field so queries can be typed.
        searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        idle();
        TextView info = (TextView) byId("textSearchInfoTextView");
        ListView results = (ListView) byId("textSearchListView");

        // Checks in turn a word with no hit, a query under three characters, an accented query, a
        // query with a trailing backslash reported as no hit, and a word with two hits, where the
        // info text is hidden.
        search(searchView, "lobster");
        assertEquals("No results", info.getText().toString());
        search(searchView, "ma");
        assertEquals("Type at least 3 characters", info.getText().toString());
        search(searchView, "Crêpes");
        assertEquals(1, results.getCount());
        search(searchView, "market\\");
        assertEquals("No results", info.getText().toString());
        search(searchView, "market");
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertEquals(2, results.getCount());

        // The second hit is labelled Page 3 and opens pager item 2: labels count from 1, pager
        // items from 0.
        View hit = results.getChildAt(1);
        assertEquals("Page 3", ((TextView) hit.findViewById(
                activity.getResources().getIdentifier("textSearchItemPageTextView", "id", activity.getPackageName()))).getText());
        results.performItemClick(hit, 1, 0);
        waitForPageSwitch();
        assertEquals(2, activity.getViewPager().getCurrentItem());
    }

    /** Types the query and lets the search loader, which reads text.db off the main thread, deliver. */
    private void search(SearchView searchView, String text) throws InterruptedException {
        searchView.setQuery(text, false);
        // 300 ms of real time lets the background load finish before the frames deliver its result
        // on the main thread.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void shareSendsTheShareTextWithTheStoreLink() {
        showBars();
        byId("shareAppImageButton").performClick();
        // The share button starts a chooser; the send intent itself sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the body from getShareEmailBody, a space and the app's store link.
        assertEquals("Read the harbour issue https://play.google.com/store/apps/details?id=com.brisanor.android.lcmn",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Library", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A view that the zoom manager can take full screen, as on-page galleries and videos are. */
    static class ZoomableView extends FrameLayout implements ZoomManager.IZoom {
        /**
         * Keeps the zoomer the manager hands over; the other IZoom callbacks do nothing, as only
         * the zoom state is checked.
         */
        private ZoomManager.Zoomer mZoomer;

        ZoomableView(android.content.Context context) {
            super(context);
        }

        public void setZoomer(ZoomManager.Zoomer zoomer) { mZoomer = zoomer; }
        public ZoomManager.Zoomer getZoomer() { return mZoomer; }
        public void onZoomStart(int type) { }
        public void onZoomProgress(int type, float fraction) { }
        public void onZoomEnd(int type) { }
        public View getToucDelegate() { return null; }
        public void onPause() { }
        public void onResume() { }
    }

    @Test
    public void backZoomsOutFirstThenLeaves() {
        // A bare zoomable view added to the current page tests the back key without any zone.
        ZoomableView zoomable = new ZoomableView(activity);
        currentPage().getInteractiveContent().addView(zoomable, new FrameLayout.LayoutParams(200, 200));
        idle();
        activity.getZoomManager().zoomIn(zoomable);
        idle();
        assertTrue(activity.getZoomManager().isZoomed());

        // The first back press only leaves zoom; the second finishes the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.getZoomManager().isZoomed());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- Zones: the sample's page 4 (index 3) holds one zone of each kind ----

    private InteractiveContainerView zonesPage() {
        // Zones are looked up on item 3; content without an InteractiveContainerView fails the
        // test with an AssertionError.
        activity.getViewPager().setCurrentItem(3, false);
        idle();
        ViewGroup content = currentPage().getInteractiveContent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InteractiveContainerView) {
                return (InteractiveContainerView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no zones");
    }

    private ZoneView zone(int uid) {
        InteractiveContainerView zones = zonesPage();
        for (int i = 0; i < zones.getChildCount(); i++) {
            ZoneView zone = (ZoneView) zones.getChildAt(i);
            // Each zone's data is a PageElementVO, and zones are matched by its uid.
            if (((PageElementVO) zone.getData()).uid == uid) {
                return zone;
            }
        }
        throw new AssertionError("no zone " + uid);
    }

    /** Taps the middle of the zone through the window, as a finger would, and lets the tap be confirmed. */
    private void tapZone(View zone) {
        float[] middle = middle(zone);
        tap(activity.getWindow().getDecorView(), middle[0], middle[1]);
        // 400 ms more lets the tap outlast the double-tap window so it is acted on as a single
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A finger pressed at (x, y) in the window and dragged to (toX, toY) in steps of 4 pixels, as a finger moves. */
    private void drag(float x, float y, float toX, float toY) {
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // The step count is the longer axis distance over 4 in integer division: a 120 px
        // horizontal drag gives 30 moves of 4 px, and a drag under 4 px gives none.
        int steps = (int) Math.max(Math.abs(toX - x), Math.abs(toY - y)) / 4;
        for (int i = 1; i <= steps; i++) {
            // The last step lands exactly on (toX, toY).
            touch(window, MotionEvent.ACTION_MOVE, x + (toX - x) * i / steps, y + (toY - y) * i / steps);
        }
        touch(window, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /** The window position of the zone's middle: the page scales its zones with it. */
    private float[] middle(View zone) {
        int[] at = new int[2];
        zone.getLocationInWindow(at);
        // getLocationInWindow gives the zone's corner after the page's scaling, but width and
        // height are unscaled, so they are multiplied by the scale: a 100 px zone at scale 2 has
        // its middle 100 px from its corner.
        float scale = currentPage().getActualScale();
        return new float[] {at[0] + zone.getWidth() * scale / 2, at[1] + zone.getHeight() * scale / 2};
    }

    /**
     * Runs frames until the condition holds: players and copies work on their own threads (the
     * players' queues follow the looper clock).
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 16 ms looper time and 10 ms real sleep, about 5 s of real time,
        // before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent started() {
        // Takes and removes the next started intent, so each call returns a later one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkZonesOpenTheirAddressOrPage() throws InterruptedException {
        tapZone(zone(1));
        Intent external = started();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/harbour", external.getDataString());

        // An internal link starts the in-app web activity; building it shows which address it
        // loads.
        tapZone(zone(2));
        Intent internal = started();
        assertEquals(WebViewActivity.class.getName(), internal.getComponent().getClassName());
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, internal).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/pier", shadowOf(page).getLastLoadedUrl());

        // Zone 3 links to a page of the publication, pager item 0.
        tapZone(zone(3));
        waitForPageSwitch();
        assertEquals(0, activity.getViewPager().getCurrentItem());
    }

    /** Two fingers set down around (x, y) in the window and spread apart. */
    private void pinchOpen(float x, float y) {
        View window = activity.getWindow().getDecorView();
        // The fingers start 20 px apart around (x, y) and spread by 10 px on each side per step,
        // ending 140 px apart.
        touch(window, MotionEvent.ACTION_DOWN, x, y - 10);
        touch(window, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 10, x, y + 10);
        for (int d = 10; d <= 60; d += 10) {
            touch(window, MotionEvent.ACTION_MOVE, x, y - 10 - d, x, y + 10 + d);
        }
        touch(window, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 70, x, y + 70);
        touch(window, MotionEvent.ACTION_UP, x, y - 70);
        idle();
    }

    private TextView actionBarText(String id) {
        return (TextView) activity.getSupportActionBar().getCustomView().findViewById(
                activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    @Test
    public void galleryZonesSwipeOnThePageZoomToFullScreenAndOpenTheGalleryScreen() {
        GalleryZoneView gallery = (GalleryZoneView) zone(6);
        float[] middle = middle(gallery);
        // A 120 px right-to-left drag over the gallery pages its own pager to item 1 instead of
        // the reader's.
        drag(middle[0] + 60, middle[1], middle[0] - 60, middle[1]);
        assertEquals(1, gallery.getViewPager().getCurrentItem());

        // Pinching open over the gallery takes it full screen through the zoom manager.
        pinchOpen(middle[0], middle[1]);
        assertTrue(activity.getZoomManager().isZoomed());
        // In full screen a tap shows the title and description; the counter reads 2/2 since the
        // second image is showing.
        tap(gallery, 100, 100);
        idle();
        assertEquals("Boats", actionBarText("fullScreenGalleryActionBarTitle").getText());
        assertEquals("2/2", actionBarText("fullScreenGalleryActionBarCounter").getText());
        TextView description = (TextView) gallery.getChildAt(gallery.getChildCount() - 1);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("The tug", description.getText());

        activity.onBackPressed();
        idle();
        tapZone(zone(7));
        Intent screen = started();
        assertEquals(GalleryActivity.class.getName(), screen.getComponent().getClassName());
        GalleryActivity galleryScreen = Robolectric.buildActivity(GalleryActivity.class, screen).setup().get();
        View bar = galleryScreen.getSupportActionBar().getCustomView();
        assertEquals("Market stalls", ((TextView) bar.findViewById(
                activity.getResources().getIdentifier("fullScreenGalleryActionBarTitle", "id", activity.getPackageName()))).getText());
        GalleryZoneView screenGallery = (GalleryZoneView) ((ViewGroup) galleryScreen.findViewById(android.R.id.content)).getChildAt(0);
        TextView screenDescription = (TextView) screenGallery.getChildAt(screenGallery.getChildCount() - 1);
        // The starting visibility is not fixed here; the check is only that a tap flips it.
        boolean shown = screenDescription.getVisibility() == View.VISIBLE;
        tap(screenGallery, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(!shown, screenDescription.getVisibility() == View.VISIBLE);
        assertEquals("Fish", screenDescription.getText());
    }

    @Test
    public void videoZonesPlayOnThePageOpenTheVideoScreenOrHandOnAnExternalFilm() throws InterruptedException {
        VideoZoneView video = (VideoZoneView) zone(4);
        tapZone(video);
        // Tapping an inline video zone puts a VideoPlayer in it as its first child; playback
        // starts on the player's own thread, so runUntil waits for it.
        assertTrue(video.getChildAt(0) instanceof VideoPlayer);
        runUntil(video::isPlaying);
        tapZone(video);
        assertFalse(video.isPlaying());

        // Zone 5 hands its film to another app as a view intent.
        tapZone(zone(5));
        Intent film = started();
        assertEquals(Intent.ACTION_VIEW, film.getAction());
        assertEquals("https://www.youtube.com/watch?v=harbour", film.getDataString());

        // Zone 13 opens the video screen, whose player must also reach playing.
        tapZone(zone(13));
        Intent screen = started();
        assertEquals(VideoActivity.class.getName(), screen.getComponent().getClassName());
        VideoActivity videoScreen = Robolectric.buildActivity(VideoActivity.class, screen).setup().get();
        assertEquals("Pier opening, full screen", videoScreen.getSupportActionBar().getTitle());
        runUntil(
                ((VideoFrameView) ((ViewGroup) videoScreen.findViewById(android.R.id.content)).getChildAt(0))::isPlaying);
    }

    private SoundZoneView soundZone() {
        // Registers the tone file with a 60 s duration and no preparation delay, since the shadow
        // player needs media info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder.getRoot() + "/media/tone.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return (SoundZoneView) zone(10);
    }

    @Test
    public void aSoundZonePlaysAndPausesAndExclusivePlaybackPausesTheOthers() throws InterruptedException {
        SoundZoneView sound = soundZone();
        ImageView icon = (ImageView) sound.getChildAt(0);
        tapZone(sound);
        assertTrue(sound.isPlaying());
        // The icon shows the pause drawable while playing and the play drawable once paused.
        assertEquals(R.drawable.audio_pause_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tapZone(sound);
        assertFalse(sound.isPlaying());
        assertEquals(R.drawable.audio_play_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Restarting the sound and then starting the video pauses the sound; tapping the sound
        // again pauses the video, so only one plays at a time.
        tapZone(sound);
        VideoZoneView video = (VideoZoneView) zone(4);
        tapZone(video);
        runUntil(video::isPlaying);
        assertFalse(sound.isPlaying());
        tapZone(sound);
        assertTrue(sound.isPlaying());
        assertFalse(video.isPlaying());
    }

    @Test
    public void aSoundPausedAndPlayedAgainWhileItPreparesStartsOnceReady() {
        // Here preparation takes 2000 ms, so the three taps (play, pause, play) all land while the
        // sound is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder.getRoot() + "/media/tone.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 2000));
        SoundZoneView sound = (SoundZoneView) zone(10);
        tapZone(sound);
        tapZone(sound);
        tapZone(sound);
        // Once the 2 s preparation is over, the last request wins and the sound plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sound.isPlaying());
        // Paused again, so that no sound kept by the scope manager plays into the next test.
        tapZone(sound);
    }

    @Test
    public void aPageRangeSoundKeepsPlayingInsideItsRangeAndStopsOutside() {
        SoundZoneView sound = soundZone();
        tapZone(sound);
        assertTrue(sound.isPlaying());
        // Going to item 2 and back keeps the sound playing, while a visit to item 1 stops it.
        activity.getViewPager().setCurrentItem(2, false);
        idle();
        activity.getViewPager().setCurrentItem(3, false);
        idle();
        // The zone is looked up again after each switch rather than reusing the earlier view.
        assertTrue(((SoundZoneView) zone(10)).isPlaying());
        activity.getViewPager().setCurrentItem(1, false);
        idle();
        activity.getViewPager().setCurrentItem(3, false);
        idle();
        assertFalse(((SoundZoneView) zone(10)).isPlaying());
    }

    private static String shownFile(ImageView image) {
        // The shadow bitmap records the file it was decoded from, which tells which frame is
        // shown.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    @Test
    public void imageSequenceZonesScrubByDragAndOpenTheSequenceScreen() {
        ViewGroup sequence = (ViewGroup) zone(8);
        ImageView frame = (ImageView) sequence.getChildAt(0);
        assertTrue(shownFile(frame).endsWith("seq/s0.jpg"));
        float[] middle = middle(sequence);
        // Dragging 80 px left to right over the sequence advances it from frame s0 to s1, while
        // the pager stays on item 3.
        drag(middle[0] - 40, middle[1], middle[0] + 40, middle[1]);
        assertTrue(shownFile(frame).endsWith("seq/s1.jpg"));
        assertEquals(3, activity.getViewPager().getCurrentItem());

        tapZone(zone(14));
        Intent screen = started();
        assertEquals(ImageSequenceActivity.class.getName(), screen.getComponent().getClassName());
        ImageSequenceActivity sequenceScreen = Robolectric.buildActivity(ImageSequenceActivity.class, screen).setup().get();
        assertEquals("Lighthouse, full screen", sequenceScreen.getSupportActionBar().getTitle());
    }

    @Test
    public void theWebZoneShowsItsFolderPageAndTheScrollZonePansItsImage() {
        WebView web = (WebView) ((ViewGroup) zone(9)).getChildAt(0);
        // The web zone loads index.html from its folder inside the copied publication.
        assertEquals("file://" + folder.getRoot() + "/web/w1/index.html", shadowOf(web).getLastLoadedUrl());

        View scroll = ((ViewGroup) zone(12)).getChildAt(0);
        float[] middle = middle(scroll);
        drag(middle[0] + 60, middle[1], middle[0] - 60, middle[1]);
        // The drag scrolls the image inside the zone rather than paging the reader.
        assertTrue(scroll.getScrollX() > 0);
        assertEquals(3, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void anAttachedDocumentOpensThroughTheFileProviderOrTellsNoAppCanOpenIt() throws InterruptedException {
        tapZone(zone(11));
        // The copy runs on another thread before the view intent is sent, so the test waits for
        // the intent.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The content URI comes from the file provider and names the copy in the external cache's
        // attachments folder.
        assertEquals("content://com.brisanor.android.lcmn.fileprovider/attachments/info.pdf", open.getDataString());
        assertTrue(new File(activity.getExternalCacheDir(), "attachments/info.pdf").isFile());

        // With activity checking on, no activity resolves the view intent, and the reader shows
        // its no-app dialog instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        tapZone(zone(11));
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No application can open 'info.pdf'",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
