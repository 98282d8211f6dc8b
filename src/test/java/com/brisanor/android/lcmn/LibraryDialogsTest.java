/*
 * Each test starts a local content server and points BASE_URL at it. It then sets an ANDROID_ID, a
 * Wi-Fi network and a store price, launches the library screen and waits until two item views are
 * shown. The tests open a dialog with a cover tap or with choose, drive its widgets, and check its
 * texts, the stored preferences, the intents it starts or the requests the server recorded. Then
 * closeDialog checks that the action bar is back. The text, rowTitled and publication helpers read
 * views and the database, and stopServer shuts the server after every test.
 */
package com.brisanor.android.lcmn;

import static com.brisanor.android.lcmn.LibraryScreenTest.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.AppStore;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.cmn.ui.InfoScreenActionButton;
import com.brisanor.android.cmn.utils.LoggerConfigurator;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDao;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.LibraryItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import servers.ContentServer;

/**
 * Each dialog opened as a user opens it on the library screen, once its sync with the content
 * server stand-in has filled it: the preview by a tap on a cover, the others through the options menu.
 * When a dialog closes, the action bar that it hid comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest {

    private ContentServer mServer;
    private AppCompatActivity mActivity;
    /**
     * The library view holds two item views. Child 1 is Issue 1, record 100, whose preview zip the
     * server has. Child 0 is Issue 2, whose previews are looked up at the path for record 101.
     */
    private ViewGroup mLibrary;

    /** What the feedback request needs and Robolectric's device lacks: an ANDROID_ID and a network type name (Wi-Fi). */
    static void setDeviceFacts() {
        Context context = RuntimeEnvironment.getApplication();
        // Any fixed non-empty value will do; the tests compare the identifier only with what
        // Device.getDeviceIdentifier returns.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The network type name isn't among the arguments that newInstance takes, so it is written
        // into the field by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Makes this Wi-Fi network the one that the connectivity service reports as active.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @Before
    public void startLibrary() throws Exception {
        setDeviceFacts();
        mServer = ContentServer.start();
        // BASE_URL is a static field, so every request the app builds from now on goes to this
        // server's URL.
        BaseCoverpageNetworkRequest.BASE_URL = mServer.getUrl();
        // The price is set before launch so the subscribe dialog can show it. Only the one-month
        // product gets one, which is why the one-year row reads Unavailable.
        AppStore.getInstance().setPrice("subscription.1month", "4,99 €");
        mActivity = LibraryScreenTest.launch().get();
        mLibrary = mActivity.findViewById(R.id.library_view);
        // Two children means the sync with the server has filled the library; the tests below
        // depend on that state.
        runMainLooperUntil(() -> mLibrary.getChildCount() == 2);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The item of the library's options menu, as the action bar holds it, chosen. */
    private void choose(int menuItemId) {
        // The item is looked up in the toolbar's menu and must be visible there. It is passed
        // straight to onOptionsItemSelected, and the looper is idled so the dialog is shown before
        // the caller reads its views.
        MenuItem item = ((Toolbar) mActivity.findViewById(R.id.action_bar)).getMenu().findItem(menuItemId);
        assertTrue(item.isVisible());
        mActivity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open dialog, which hides the action bar, closed by its close button: the action bar is back. */
    private void closeDialog() {
        // The caller must have a dialog open: the action bar must be hidden first, and only then
        // is the close button looked up.
        assertFalse(mActivity.getSupportActionBar().isShowing());
        mActivity.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.getSupportActionBar().isShowing());
    }

    /** Under native graphics, as the start class runs, the preview's pictures are decoded for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShowsThePagesOfTheZipOnTheContentServerOrSaysThereAreNone() throws Exception {
        ((LibraryItemView) mLibrary.getChildAt(1)).getCoverImageView().performClick();
        // The pager can exist before its adapter is set once the zip is read, so the wait checks
        // both.
        runMainLooperUntil(() -> mActivity.findViewById(R.id.previews_pager) != null
                && ((ViewPager) mActivity.findViewById(R.id.previews_pager)).getAdapter() != null);

        ViewPager pager = mActivity.findViewById(R.id.previews_pager);
        // The zip for record 100 holds two previews, and each page's title and description follow
        // the pager's current item.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Issue 1", text(R.id.preview_title_text));
        assertEquals("Free", text(mActivity.findViewById(R.id.preview_item_button), R.id.action_button_text));
        assertEquals("Cover story", text(R.id.preview_description_title_text));
        pager.setCurrentItem(1);
        assertEquals("Inside", text(R.id.preview_description_title_text));
        assertEquals("Ten walks along the quays.", text(R.id.preview_description_text));
        // A successful fetch is also recorded on the publication, as AVAILABLE previews
        // availability.
        assertEquals(PublicationPreviewsAvailability.AVAILABLE, publication(100).getPreviewsAvailabilityEnum());
        closeDialog();

        ((LibraryItemView) mLibrary.getChildAt(0)).getCoverImageView().performClick();
        // Nothing is served for the second item's previews, so the wait is for the error text to
        // become visible.
        runMainLooperUntil(() -> mActivity.findViewById(R.id.preview_error_text) != null
                && mActivity.findViewById(R.id.preview_error_text).getVisibility() == View.VISIBLE);
        assertEquals("Issue 2", text(R.id.preview_title_text));
        assertEquals("There are no previews of this issue.", text(R.id.preview_error_text));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPreviewWhosePictureIsMissingIsLeftOutAndThoseAfterItAreShown() throws Exception {
        // info.xml lists four previews, but the third names a picture that the zip doesn't
        // contain. The pictures are copied from the stub files for record 100.
        File zip = File.createTempFile("previews", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write(("<publication><previews>"
                    + "<preview src=\"/p1.png\"><title>One</title></preview><preview src=\"/p2.png\"><title>Two</title></preview>"
                    + "<preview src=\"/gone.png\"><title>Three</title></preview><preview src=\"/p1.png\"><title>Four</title></preview>"
                    + "</previews></publication>").getBytes(StandardCharsets.UTF_8));
            for (String picture : new String[] {"p1.png", "p2.png"}) {
                out.putNextEntry(new ZipEntry(picture));
                out.write(Files.readAllBytes(new File("stubs/content/files/previews/100/" + picture).toPath()));
            }
        }
        // Served at the path for record 101, so a tap on child 0 now finds previews.
        mServer.addFile("/files/previews/101.zip", zip);

        ((LibraryItemView) mLibrary.getChildAt(0)).getCoverImageView().performClick();
        runMainLooperUntil(() -> mActivity.findViewById(R.id.previews_pager) != null
                && ((ViewPager) mActivity.findViewById(R.id.previews_pager)).getAdapter() != null);

        ViewPager pager = mActivity.findViewById(R.id.previews_pager);
        // One, Two and Four remain. Three, whose picture is missing, is dropped, and Four shows
        // that two previews can share p1.png.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals("Four", text(R.id.preview_description_title_text));
        zip.delete();
    }

    @Test
    public void subscriptionsOnSaleAreListedWithTheirPricesAndTheUnpaidStoreRefusesTheirPurchase() throws Exception {
        SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
        // The banner and the price of the first subscription on sale both arrive asynchronously.
        // Opening the dialog earlier could show rows without a price.
        runMainLooperUntil(() -> subscriptionStore.readSubscriptionBannerImage() != null
                && subscriptionStore.getMarketSubscriptionsClearedForSale().get(0).getPrice() != null);

        choose(R.id.library_menu_subscribe);

        ViewGroup rows = mActivity.findViewById(R.id.content_group);
        assertEquals(2, rows.getChildCount());
        assertEquals("1 month", text(rows.getChildAt(0), R.id.subscriptionDateText));
        assertEquals("Buy 4,99 €", text(rows.getChildAt(0), R.id.action_button_text));
        assertEquals("1 year", text(rows.getChildAt(1), R.id.subscriptionDateText));
        assertEquals("Unavailable", text(rows.getChildAt(1), R.id.action_button_text));
        assertEquals("You have no active subscription.", text(R.id.subscription_info_text_view));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.banner_image).getVisibility());

        // The purchase isn't completed, so no subscription becomes active and the dialog stays
        // open with both rows.
        rows.getChildAt(0).findViewById(R.id.subscriptionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(subscriptionStore.hasActiveSubscription());
        assertEquals(2, ((ViewGroup) mActivity.findViewById(R.id.content_group)).getChildCount());

        mActivity.findViewById(R.id.manage_subs_button).performClick();
        // Manage subscriptions opens the store's subscriptions page as an activity started by URL.
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        closeDialog();
    }

    @Test
    public void settingsStoreTheAutomaticDownloadWhereTheSyncReadsItAndTheChosenAutomaticDelete() {
        // Stored before the dialog opens; the row titled After 1 month shows that value "2" is
        // read and shown.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("automatic_delete_key", "2").commit();

        choose(R.id.library_menu_settings);
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.frameLayout)).getChildAt(0)).findViewById(R.id.recycler_view);
        // Measured and laid out by hand so the list's rows exist as children that rowTitled can
        // find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        rowTitled(list, "Download new issues automatically").performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // One click turns automatic download on, while the download over cellular data stays off.
        assertTrue(preferences.getBoolean("automatic_download_key", false));
        assertFalse(preferences.getBoolean("automatic_download_via_cellular_data_key", false));
        assertEquals("2", preferences.getString("automatic_delete_key", null));
        rowTitled(list, "Delete read issues (After 1 month)").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 4, the fifth choice, stores "4", which the row then shows as After 3 months.
        choices.performItemClick(choices.getChildAt(4), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", preferences.getString("automatic_delete_key", null));
        // Laid out again so the row is bound with its new title before it is searched.
        list.layout(0, 0, 480, 800);
        assertNotNull(rowTitled(list, "Delete read issues (After 3 months)"));
        closeDialog();
    }

    @Test
    public void infoScreenShowsTheDeviceIdAndTheButtonsOfTheInfoXml() {
        choose(R.id.library_menu_info);

        ViewGroup content = mActivity.findViewById(R.id.info_screen_content_layout);
        List<View> buttons = new ArrayList<>();
        // Only InfoScreenActionButton children are kept, in layout order, and that order must
        // match the three labels.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InfoScreenActionButton) {
                buttons.add(content.getChildAt(i));
            }
        }
        assertEquals(Arrays.asList("Our website", "Write to the desk", "Call the desk"),
                Arrays.asList(text(buttons.get(0), R.id.action_button_text), text(buttons.get(1), R.id.action_button_text), text(buttons.get(2), R.id.action_button_text)));
        String[] opened = new String[3];
        for (int i = 0; i < 3; i++) {
            buttons.get(i).performClick();
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            // Each started intent is reduced to its action, its scheme and its scheme-specific
            // part.
            opened[i] = intent.getAction() + " " + intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
        }
        assertEquals(Arrays.asList(Intent.ACTION_VIEW + " https://harbour.example/", Intent.ACTION_SENDTO + " mailto:desk@harbour.example",
                Intent.ACTION_VIEW + " tel:+15550100"), Arrays.asList(opened));

        View deviceId = mActivity.findViewById(R.id.info_screen_device_id);
        assertEquals("Device ID: " + Device.getDeviceIdentifier(), ((TextView) deviceId).getText().toString());
        // A long click copies the bare identifier to the clipboard, without the "Device ID: "
        // prefix that the label shows.
        deviceId.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Device.getDeviceIdentifier(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        closeDialog();
    }

    @Test
    public void feedbackIsRefusedForABadEmailAndSentWithTheDiagnosticsForAGoodOne() throws Exception {
        // A log file is written where the logger keeps its logs, so the feedback has one to
        // attach.
        Files.write(new File(LoggerConfigurator.getLogPath(), "library.log").toPath(), "sync done".getBytes(StandardCharsets.UTF_8));
        choose(R.id.library_menu_feedback);
        ((EditText) mActivity.findViewById(R.id.title_edit_text)).setText("Pages");
        ((EditText) mActivity.findViewById(R.id.email_edit_text)).setText("reader.example.com");
        ((EditText) mActivity.findViewById(R.id.description_edit_text)).setText("Page 3 is blank.");

        // An address without @ is refused: a toast appears, no Feedback request reaches the
        // server, and the dialog stays open.
        mActivity.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.getRequests("Feedback").isEmpty());
        assertFalse(mActivity.getSupportActionBar().isShowing());

        ((EditText) mActivity.findViewById(R.id.email_edit_text)).setText("reader@example.com");
        // The checkbox is ticked before the second submit, and the request that follows carries a
        // log_file field.
        mActivity.findViewById(R.id.checkbox).performClick();
        mActivity.findViewById(R.id.submit_button).performClick();
        // The action bar comes back when the dialog closes after sending, so it marks that the
        // send is done.
        runMainLooperUntil(() -> mActivity.getSupportActionBar().isShowing());

        Map<String, String> sent = mServer.getRequests("Feedback").get(0);
        assertEquals(Arrays.asList("Pages", "reader@example.com", "Page 3 is blank."),
                Arrays.asList(sent.get("title"), sent.get("sender"), sent.get("message")));
        // The attachment starts with PK, the ZIP signature, and contains the name library.log, so
        // the log is sent inside a zip.
        assertTrue(sent.get("log_file").startsWith("PK") && sent.get("log_file").contains("library.log"));
        assertNull(mActivity.findViewById(R.id.email_edit_text));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares the CharSequence that the title view returns with the wanted
            // text. No match among the laid-out rows returns null.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Publication publication(long recordId) {
        // Finds the publication by its record id through a readable session of the same store.
        return LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getReadableSession().getPublicationDao()
                .queryBuilder().where(PublicationDao.Properties.RecordId.eq(recordId)).unique();
    }
}
