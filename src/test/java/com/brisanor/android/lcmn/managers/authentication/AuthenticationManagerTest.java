/*
 * Tests sign-in through AuthenticationManager with two strategies: the default one, used with the
 * PaywallServer, and "external", used with the ExternalLoginServer. Before each test, startServers
 * starts both servers and a ContentServer, and registers this instance on EventBus. startLibrary
 * writes a sign-in server URL into the synced configuration, runs a sync, and opens the library
 * screen as the current activity. logIn, logOut and restore then drive the dialogs and the
 * manager, and each waits for a status event, a new dialog or a change in login state. Results are
 * read back from the database as stored subscription intervals, purchase types, and the action
 * state that PublicationActionConfigurator derives for an issue.
 */
package com.brisanor.android.lcmn.managers.authentication;

import static com.brisanor.android.lcmn.TestLibraryApplication.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator.PublicationActionState;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import servers.ContentServer;
import servers.ExternalLoginServer;
import servers.PaywallServer;

/**
 * Sign-in as the library's menu runs it (startUserLoginFlow to log in or out, restoreUserPurchases) on the
 * library screen, against the paywall and external login stand-ins that the synced configuration names.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    /**
     * The authentication manager under test and the writable DAO session, which the helpers use to
     * read stored results.
     */
    private final AuthenticationManager mAuthentication = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class);
    private final DaoSession mSession = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession();
    /**
     * One entry per AuthenticationStatusChangedEvent, holding its logged-in flag in posting order;
     * logIn and restore wait for this list to grow.
     */
    private final List<Boolean> mStatusChanges = new ArrayList<>();
    private final List<SyncEvent> mSyncEvents = new ArrayList<>();
    private ContentServer mContentServer;
    private PaywallServer mPaywallServer;
    private ExternalLoginServer mExternalLoginServer;

    /** The library screen of an app built with authentication_strategy "external"; nothing else differs. */
    public static class ExternalStrategyLibraryActivity extends LibraryActivity {
        /**
         * Built once on first use and then cached, so every caller gets the same wrapped context.
         */
        private Context mApplicationContext;

        @Override
        public Context getApplicationContext() {
            if (mApplicationContext == null) {
                Resources resources = super.getApplicationContext().getResources();
                // A Resources object that shares the real assets, metrics and configuration; only
                // getString(int) is overridden, answering "external" for authentication_strategy
                // and delegating every other id.
                final Resources external = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.authentication_strategy ? "external" : super.getString(id);
                    }
                };
                // The wrapper overrides only getResources; every other call goes to the real
                // application context.
                mApplicationContext = new ContextWrapper(super.getApplicationContext()) {
                    @Override
                    public Resources getResources() {
                        return external;
                    }
                };
            }
            return mApplicationContext;
        }
    }

    @Before
    public void startServers() throws Exception {
        // The device gets a fixed ANDROID_ID before any request reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        mContentServer = ContentServer.start();
        BaseCoverpageNetworkRequest.BASE_URL = mContentServer.getUrl();
        mPaywallServer = new PaywallServer(new File("stubs/servers/paywall.json"), 0);
        mExternalLoginServer = new ExternalLoginServer(new File("stubs/servers/external-login.xml"), 0);
        // Registering here, before startLibrary runs its sync, makes sure the first SyncEvent is
        // caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServers() {
        mContentServer.stop();
        mPaywallServer.stop();
        mExternalLoginServer.stop();
    }

    public void onEvent(AuthenticationStatusChangedEvent event) {
        mStatusChanges.add(event.isUserLoggedIn);
    }

    public void onEvent(SyncEvent event) {
        mSyncEvents.add(event);
    }

    /** Syncs the catalogue with its sign-in server and opens the library screen, as the app does on start. */
    private void startLibrary(String loginServiceUrl, Class<? extends LibraryActivity> screen) throws Exception {
        // The content server puts this URL into the synced configuration as the login setting,
        // which chooses the server that sign-in talks to.
        mContentServer.setVariable("login", loginServiceUrl);
        LibraryCpgManager.getInstance().performSync();
        // The library opens only after the first sync has reported and that sync has succeeded.
        runMainLooperUntil(() -> !mSyncEvents.isEmpty());
        assertTrue(mSyncEvents.get(0).success);
        ActivityController<? extends LibraryActivity> library = Robolectric.buildActivity(screen);
        // The theme is set before setup(), so the activity's onCreate already runs with an
        // AppCompat theme.
        library.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // setup() runs the activity from create through resume, and the resulting activity is
        // registered with ApplicationManager as the current one.
        ApplicationManager.getInstance().setCurrentActivity(library.setup().get());
    }

    /** The menu's log in: the credentials prompt, filled and confirmed. */
    private void logIn(String username, String password) throws Exception {
        // The count is taken before the flow starts, so the wait ends on a new status event or on
        // any newer dialog replacing the prompt; a failed login that posts no status event still
        // ends the wait.
        int changes = mStatusChanges.size();
        mAuthentication.startUserLoginFlow();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm button stays disabled while the username and password fields are empty.
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_username)).setText(username);
        ((EditText) prompt.findViewById(R.id.login_credential_promt_alert_password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runMainLooperUntil(() -> mStatusChanges.size() > changes || ShadowAlertDialog.getLatestAlertDialog() != prompt);
    }

    /** The menu's log out: the confirmation, answered with its logout button. */
    private void logOut() throws Exception {
        // While logged in, the same flow shows a confirmation titled with the username instead of
        // the credentials prompt.
        mAuthentication.startUserLoginFlow();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mAuthentication.getUsername(), shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is on the login state rather than on an event count.
        runMainLooperUntil(() -> !mAuthentication.isUserLoggedIn());
    }

    private void restore() throws Exception {
        // restore is awaited through a new status event, which it posts even when the user is
        // already logged in.
        int changes = mStatusChanges.size();
        mAuthentication.restoreUserPurchases();
        runMainLooperUntil(() -> mStatusChanges.size() > changes);
    }

    /** Every stored subscription interval as its two bounds. */
    private List<List<Date>> intervals() {
        List<List<Date>> intervals = new ArrayList<>();
        for (SubscriptionInterval interval : mSession.getSubscriptionIntervalDao().loadAll()) {
            intervals.add(Arrays.asList(interval.getNotValidBefore(), interval.getNotValidAfter()));
        }
        return intervals;
    }

    /**
     * Both bounds are parsed as midnight in the given zone, and the end moves one day later; for
     * example ("2020-01-01", "2020-12-31", UTC) gives 2020-01-01 00:00 UTC and 2021-01-01 00:00
     * UTC.
     */
    private static List<Date> interval(String from, String until, TimeZone zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(zone);
        Calendar end = Calendar.getInstance();
        end.setTime(format.parse(until));
        end.add(Calendar.DATE, 1);
        return Arrays.asList(format.parse(from), end.getTime());
    }

    private static Publication publication(String productIdentifier) {
        return LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);
    }

    /**
     * The button state is computed from the stored publication, not read from any view.
     */
    private static PublicationActionState button(String productIdentifier) {
        return PublicationActionConfigurator.configure(publication(productIdentifier));
    }

    @Test
    public void pianoLogInGrantsTheAnsweredSubscriptionRestoreRenewsItAndLogOutRevokesIt() throws Exception {
        startLibrary(mPaywallServer.getBaseUrl(), LibraryActivity.class);
        // Before sign-in, issue.101 is offered only at a price.
        assertEquals(PublicationActionState.UNAVAILABLE_PRICE, button("issue.101"));

        logIn("reader", "reader-pass");

        assertTrue(mAuthentication.isUserLoggedIn());
        // The paywall's answer is stored as one interval, in the default zone, that covers the
        // synced issue.
        assertEquals(Arrays.asList(interval("2023-01-01", "2099-12-31", TimeZone.getDefault())), intervals());
        assertEquals(PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS, button("issue.101"));
        // Access comes from the subscription, so the issue's own purchase type stays NONE.
        assertEquals(PurchaseType.NONE, publication("issue.101").getPurchaseTypeEnum());

        // The intervals are deleted first, so restore has to rebuild them from the server.
        LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).deleteAllPrintSubscriptionIntervals();
        restore();
        assertEquals(Arrays.asList(interval("2023-01-01", "2099-12-31", TimeZone.getDefault())), intervals());

        logOut();

        // The three events are the login, the restore, and the logout.
        assertEquals(Arrays.asList(true, true, false), mStatusChanges);
        assertNull(mAuthentication.getUsername());
        assertNull(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getPrintSubscription());
        assertTrue(intervals().isEmpty());
        assertEquals(PublicationActionState.UNAVAILABLE_PRICE, button("issue.101"));
    }

    @Test
    public void pianoRefusesAWrongPasswordAndAnExpiredSubscriptionGrantsNothing() throws Exception {
        startLibrary(mPaywallServer.getBaseUrl(), LibraryActivity.class);

        // A wrong password for a known user must leave no login and no intervals.
        logIn("reader", "wrong");

        // the Piano strategy reports refused credentials as any other failure: the connection alert
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Global_Alert_Error_Title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(mAuthentication.isUserLoggedIn());
        assertTrue(intervals().isEmpty());

        // with subscription intervals the expired one covers its own year only, no synced issue
        logIn("lapsed", "lapsed-pass");
        // The lapsed account's interval is stored, but it does not cover issue.101.
        assertEquals(Arrays.asList(interval("2020-01-01", "2020-12-31", TimeZone.getDefault())), intervals());
        assertEquals(PublicationActionState.UNAVAILABLE_PRICE, button("issue.101"));

        // without them only a subscription active today counts
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        // With intervals turned off in the stored configuration, restore keeps only a subscription
        // active today, and the lapsed one is not.
        configuration.setSubscriptionIntervalsEnabled(false);
        mSession.getApplicationConfigurationDao().update(configuration);
        restore();
        assertTrue(intervals().isEmpty());
    }

    @Test
    public void externalLogInGrantsTheAnsweredPurchasesAndIntervalsAndLogOutRevokesThem() throws Exception {
        // The external strategy is chosen by the overridden resource string, not by any other
        // setting.
        startLibrary(mExternalLoginServer.getUrl(), ExternalStrategyLibraryActivity.class);

        logIn("reader", "reader-pass");

        assertTrue(mAuthentication.isUserLoggedIn());
        // The external answer marks issue.101 as bought and leaves issue.102 unbought, though
        // still covered by the UTC interval.
        assertEquals(PurchaseType.EXTERNAL_NON_CONSUMABLE, publication("issue.101").getPurchaseTypeEnum());
        assertEquals(PurchaseType.NONE, publication("issue.102").getPurchaseTypeEnum());
        assertEquals(Arrays.asList(interval("2023-01-01", "2099-12-31", TimeZone.getTimeZone("UTC"))), intervals());
        assertEquals(PublicationActionState.IS_PURCHASED, button("issue.101"));
        assertEquals(PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS, button("issue.102"));

        logOut();

        // Logging out clears the external purchase as well as the intervals.
        assertEquals(PurchaseType.NONE, publication("issue.101").getPurchaseTypeEnum());
        assertTrue(intervals().isEmpty());
        assertEquals(PublicationActionState.UNAVAILABLE_PRICE, button("issue.101"));
    }

    @Test
    public void externalWrongPasswordOffersRetryAndAnExpiredSubscriptionGrantsNothing() throws Exception {
        startLibrary(mExternalLoginServer.getUrl(), ExternalStrategyLibraryActivity.class);

        logIn("reader", "wrong");

        // The invalid-login alert carries its message as the dialog title.
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.UserLoginView_InvalidLoginAlert_Body),
                shadowOf(invalid).getTitle().toString());
        assertFalse(mAuthentication.isUserLoggedIn());
        // Its positive button reopens the credentials prompt, recognised by its username field.
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_credential_promt_alert_username) != null);
        // The reopened prompt is dismissed, so the next logIn starts from a fresh prompt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        logIn("lapsed", "lapsed-pass");
        assertEquals(Arrays.asList(interval("2020-01-01", "2020-12-31", TimeZone.getTimeZone("UTC"))), intervals());
        // The expired interval is stored, but it does not count as an active subscription.
        assertFalse(LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).hasActiveSubscription());
        assertEquals(PublicationActionState.UNAVAILABLE_PRICE, button("issue.101"));
    }
}
