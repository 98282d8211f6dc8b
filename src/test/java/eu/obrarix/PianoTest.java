/*
 * Tests the Piano client against a local PaywallServer that answers from
 * stubs/servers/paywall.json, covering log-in and log-out, the log-in dialog, request signing,
 * package parsing and article-view timing. setUp points Piano at the server and clears the
 * singleton's instance and static state before handing it the application. Piano answers through
 * callbacks posted to the main looper, which Robolectric runs only when it is idled. Each test
 * therefore stores the callback's value in an AtomicReference and polls it, idling the looper
 * between sleeps.
 */
package eu.obrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import eu.obrarix.data.Package;
import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.exceptions.PianoTrackingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import servers.PaywallServer;

@RunWith(RobolectricTestRunner.class)
public class PianoTest {

    private PaywallServer mServer;
    private Piano mPiano;

    @Before
    public void setUp() throws Exception {
        mServer = new PaywallServer(new File("stubs/servers/paywall.json"), 0);
        // Set before any request, since every Piano call in the tests must reach this test's
        // server and not the one from an earlier test.
        Piano.setBasePath(mServer.getBaseUrl());
        // A fixed ANDROID_ID, so whatever reads it sees the same value in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // the singleton outlives a test; each one starts it afresh on its own application
        mPiano = Piano.getInstance();
        // These fields belong to the singleton and the class, so a log-in, an open dialog or
        // recorded views from an earlier test would carry over if they were not cleared here.
        mPiano.inited = false;
        mPiano.visitKey = null;
        Piano.dialogShowing = false;
        Piano.articleViews = null;
        Piano.articleViewTimes = null;
        // Given last, after the reset; a test may replace it, as the dialog test does with an
        // Activity.
        mPiano.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Each test builds its own server in setUp, so the previous one is stopped here.
        mServer.stop();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep each (about 10 s plus the idle time) and idles the
     * main looper every time so posted callbacks run. A callback that stores null cannot be told
     * from no answer and fails the same "no answer" assertion.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", result.get());
        return result.get();
    }

    /**
     * Wraps the result and the exception in an array, so the reference is non-null even when the
     * exception is null, and await can still return.
     */
    private Object[] logIn(String username, String password) throws InterruptedException {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        mPiano.logUserIn(username, password, (loginResult, e) -> result.set(new Object[]{loginResult, e}));
        return await(result);
    }

    /**
     * With false, logUserIn reports the current state without showing a dialog. Returning the
     * enum's name lets the tests compare it with plain strings.
     */
    private String loginState() throws InterruptedException {
        final AtomicReference<Piano.LoginResult> result = new AtomicReference<>();
        mPiano.logUserIn(false, (loginResult, e) -> result.set(loginResult));
        return await(result).name();
    }

    @Test
    public void logsInWithTheRightPasswordOnlyAndLogsOut() throws Exception {
        // A wrong password yields ERROR with data code 100, and the state stays ANONYMOUS.
        Object[] wrong = logIn("reader", "wrong");
        assertEquals(Piano.LoginResult.ERROR, wrong[0]);
        assertEquals(100, ((PianoDataException) wrong[1]).getCode());
        assertEquals("ANONYMOUS", loginState());

        Object[] right = logIn("reader", "reader-pass");
        assertEquals(Piano.LoginResult.LOGGED, right[0]);
        // A successful log-in leaves a visit key behind.
        assertNotNull(mPiano.getPianoVisitKey());
        assertEquals("LOGGED", loginState());

        final AtomicReference<Piano.LoginResult> out = new AtomicReference<>();
        mPiano.logUserOut((loginResult, e) -> out.set(loginResult));
        assertEquals(Piano.LoginResult.ANONYMOUS, await(out));
        assertEquals("ANONYMOUS", loginState());
    }

    @Test
    public void logsInThroughItsOwnDialogWhenAnonymous() throws Exception {
        // The dialog is shown on a set-up Activity, so the application context from setUp is
        // replaced.
        mPiano.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        final AtomicReference<Piano.LoginResult> result = new AtomicReference<>();
        mPiano.logUserIn(true, (loginResult, e) -> result.set(loginResult));
        AlertDialog dialog = null;
        // Polls for the dialog the same way await polls for a result, because it appears only
        // after the looper has run.
        for (int i = 0; i < 1000 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        // the texts come from /assets/piano-lang-en.txt on the class path
        assertEquals("Log in", shadowOf(dialog).getTitle().toString());
        // The log-in button starts disabled, before either field has text. The fields are found by
        // the view ids 1 and 2.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(1)).setText("reader");
        ((EditText) dialog.findViewById(2)).setText("reader-pass");
        // Clicking submits the typed credentials; the callback then reports LOGGED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Piano.LoginResult.LOGGED, await(result));
    }

    @Test
    public void requestsSignedWithAnotherSecretAreRefused() throws Exception {
        // a value that URL-encodes with "+", "*" and "~" exercises the encoding both sides sign
        Object[] accepted = logIn("reader", "reader pass*~");
        // Code 100 is the same wrong-password answer as in the first test, not the 401 below. So
        // the server accepted the request's signature over the encoded value and only rejected the
        // password.
        assertEquals(Piano.LoginResult.ERROR, accepted[0]);
        assertEquals(100, ((PianoDataException) accepted[1]).getCode());

        // Piano now signs with a secret the server does not share, so even the right password gets
        // a 401 rejection.
        mPiano.clientSecret = "another-secret";
        Object[] result = logIn("reader", "reader-pass");
        assertEquals(Piano.LoginResult.ERROR, result[0]);
        assertEquals(401, ((PianoDataException) result[1]).getCode());
    }

    @Test
    public void parsesUserPackagesAndThePackageList() throws Exception {
        // The result is not checked; the package calls below need a logged-in "lapsed" user.
        logIn("lapsed", "lapsed-pass");
        final AtomicReference<ArrayList<UserPackage>> owned = new AtomicReference<>();
        // Only the first package and its first subscription are checked, field by field; ids come
        // back as Long.
        mPiano.userPackages("818", (result, packages, e) -> owned.set(packages));
        UserPackage userPackage = await(owned).get(0);
        assertEquals(Long.valueOf(1), userPackage.getId());
        assertEquals("Digital edition", userPackage.getName());
        Subscription subscription = userPackage.getSubscriptions().get(0);
        assertEquals(Long.valueOf(8), subscription.getId());
        assertEquals("2020-01-01", subscription.getStartDate());
        assertEquals("2020-12-31", subscription.getEndDate());
        assertEquals("digital", subscription.getSubscriptionType());
        // rid is the service, pid the package
        final AtomicReference<ArrayList<UserPackage>> one = new AtomicReference<>();
        // Passing a package id as well narrows the list to that one package.
        mPiano.userPackages("818", "1", (result, packages, e) -> one.set(packages));
        assertEquals(1, await(one).size());

        final AtomicReference<ArrayList<Package>> listed = new AtomicReference<>();
        mPiano.getPackage("1", (result, packages, e) -> listed.set(packages));
        Package pkg = await(listed).get(0);
        assertEquals("2024-01-01", pkg.getApprovedDate());
        assertEquals("Issue 1", pkg.getItems().get(0).getName());
        assertEquals("issue", pkg.getItems().get(0).getType());
    }

    @Test
    public void timesAnArticleViewOnlyAfterItWasVerifiedAndSendsTheTime() throws Exception {
        try {
            // setUp cleared articleViews, so no article has been verified yet and beginning a view
            // throws.
            mPiano.beginArticleView("a1", "818");
            fail("began a view that was never verified");
        } catch (PianoTrackingException expected) {
        }
        logIn("reader", "reader-pass");
        final AtomicReference<Piano.VerifyArticleViewResult> verified = new AtomicReference<>();
        // The third argument is null. A logged-in reader gets LOGGEDACCESS.
        mPiano.verifyArticleView("a1", "818", null, (result, articleId, serviceId, e) -> verified.set(result));
        assertEquals(Piano.VerifyArticleViewResult.LOGGEDACCESS, await(verified));
        // The page-view key of this verification, which the server uses to total the seconds it
        // receives.
        String pageviewKey = Piano.articleViews.getLastCreatedRecord("a1", "818").getPageViewKey();

        mPiano.beginArticleView("a1", "818");
        try {
            mPiano.beginArticleView("a1", "818");
            fail("began a second view while one is open");
        } catch (PianoTrackingException expected) {
        }
        // Sleeps just over a second so the timed view lasts at least 1 s of wall-clock time.
        Thread.sleep(1100);
        mPiano.endArticleView("a1", "818");
        try {
            mPiano.endArticleView("a1", "818");
            fail("ended a view that is not open");
        } catch (PianoTrackingException expected) {
        }

        // the analytics go out 5 s after the last end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getAnalytics turns null once the times have been sent. The loop waits up to 500 × 10 ms
        // for that.
        for (int i = 0; i < 500 && Piano.articleViews.getAnalytics() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull("times left unsent", Piano.articleViews.getAnalytics());
        long seconds = mServer.getViewSeconds(pageviewKey);
        // The 1.1 s view must arrive as at least 1 s and well under 10.
        assertTrue("sent " + seconds + " s", seconds >= 1 && seconds < 10);

        // a second reading of the article sends only its own time
        mPiano.beginArticleView("a1", "818");
        Thread.sleep(1100);
        mPiano.endArticleView("a1", "818");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 500 && Piano.articleViews.getAnalytics() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The total grows by exactly one. For example, a first send of 1 s plus this 1.1 s view
        // gives 2, whereas resending the first view's time as well would give more.
        assertEquals(seconds + 1, (long) mServer.getViewSeconds(pageviewKey));

        // the times are stored encrypted; a view verified more than 4 hours ago starts no timing
        SQLiteDatabase database = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("pianoarticlesviews.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only the first row is read. Its start value is a 16-byte blob, not a plain number.
        Cursor start = database.rawQuery("SELECT start FROM article_view_times", null);
        start.moveToFirst();
        assertEquals(16, start.getBlob(0).length);
        start.close();
        // 14401000 ms is 4 h (14,400,000 ms) plus 1 s, so the verification now dates from just
        // past the 4-hour limit.
        database.execSQL("UPDATE article_views SET created = created - 14401000");
        database.close();
        try {
            // The view was verified too long ago, so beginning it throws again.
            mPiano.beginArticleView("a1", "818");
            fail("began a view verified more than 4 hours ago");
        } catch (PianoTrackingException expected) {
        }
    }
}
