/*
 * Manages login, logout and purchase restore against one of two backends chosen by a string
 * resource, keeping the username, password and a logged-in flag in a private SharedPreferences
 * file. Login starts from a credentials dialog whose login button calls runAuthenticationStrategy,
 * which builds a Piano or external strategy and handles its asynchronous completion. On success
 * the handler marks returned publications as external non-consumable purchases, rebuilds the print
 * subscription intervals, stores the credentials and sets the logged-in flag; on an invalid login
 * it runs logoutUser. Every change of the flag goes through setUserLoggedInStatus, which commits
 * and then posts AuthenticationStatusChangedEvent on the default EventBus. Dialogs are built on
 * whichever activity ApplicationManager reports as current when they are created.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import eu.obrarix.Piano;

import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles user login and logout.
 */
public class AuthenticationManager extends AbstractEntity {
    // General
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationManager.class);
    private static final String LOG_TAG = "Authentication";
    /**
     * Name of the private SharedPreferences file that holds the username, password and logged-in
     * flag; getPreferences opens it on every access, so all getters and setters share the same
     * stored values.
     */
    private static final String PREFERENCES_NAME = "AuthenticationPreferences";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    /**
     * Key of the boolean flag read by isUserLoggedIn; it defaults to false when absent, so a fresh
     * install counts as logged out.
     */
    private static final String IS_USER_LOGED_IN_KEY = "isUserLoggedIn";
    /**
     * True after restoreUserPurchases and false after initiateLoginFlow, the only places here that
     * set it; the external strategy reads it to skip the server's message or page after a
     * successful login during a restore.
     */
    protected boolean mRestoring = false;

    /**
     * The entity provider goes straight to AbstractEntity; no other state is set up, because all
     * persisted values are read from preferences on demand.
     */
    public AuthenticationManager(IAbstractEntityProvider entityProvider) {
        super(entityProvider);
    }

    // region Getters/setters
    public String getUsername() {
        // Returns null when no username is stored, for example after logoutUser has cleared the
        // credentials.
        return getPreferences().getString(USERNAME_KEY, null);
    }

    /**
     * Writes the username alone, unlike storeUserCredentials, and leaves the password and the
     * logged-in flag untouched; commit writes synchronously before returning.
     */
    public void setUsername(String username) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(USERNAME_KEY, username);
        editor.commit();
    }

    public String getPassword() {
        return getPreferences().getString(PASSWORD_KEY, null);
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    public boolean isUserLoggedIn() {
        return getPreferences().getBoolean(IS_USER_LOGED_IN_KEY, false);
    }
    // endregion

    // region Private helpers
    protected void setUserLoggedInStatus(boolean isLoggedIn) {
        // Commits the flag synchronously before posting AuthenticationStatusChangedEvent, so a
        // subscriber that calls isUserLoggedIn sees the new value. The event is posted even when
        // the value does not change, for example when a restore succeeds while the user is already
        // logged in.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(IS_USER_LOGED_IN_KEY, isLoggedIn);
        editor.commit();

        // post change event
        EventBus.getDefault().post(new AuthenticationStatusChangedEvent(isLoggedIn));
    }

    /**
     * Stores the pair only when both are non-empty; if either is null or empty, both keys are
     * removed, so a username is never kept without a password. Example: ("anna", "") removes both
     * entries rather than saving "anna". The logged-in flag is not touched here.
     */
    protected void storeUserCredentials(String username, String password) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if ((username == null) || username.length() <= 0 || (password == null) || password.length() <= 0)
        {
            editor.remove(USERNAME_KEY);
            editor.remove(PASSWORD_KEY);
        } else {
            editor.putString(USERNAME_KEY, username);
            editor.putString(PASSWORD_KEY, password);
        }
        editor.commit();
    }
    // endregion

    // region Aplication Login/Logut flow
    public void startUserLoginFlow() {
        // Works as a toggle: a logged-out user gets the credentials prompt, and a logged-in user
        // gets the logout confirmation showing the stored username.
        if (!isUserLoggedIn()) {
            initiateLoginFlow();
        } else {
            initiateLogoutFlow();
        }
    }


    /**
     * Clears local account state in a fixed order: credentials first, then the print
     * subscription's intervals and the subscription itself, then publications no longer owned, and
     * only at the end the flag and event, so subscribers already see cleaned data. It returns at
     * once when logged out, so a redundant call changes nothing and posts no event.
     */
    @SuppressWarnings("unchecked")
    protected void logoutUser() {
        if (!isUserLoggedIn()) {
            return;
        }

        // clear
        storeUserCredentials(null, null);

        // clear print subscription
        Subscription printSubscription = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getPrintSubscription();
        if (printSubscription != null) {
            // The intervals are deleted in one transaction through their DAO before the
            // subscription row itself is deleted.
            LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class).getWritableSession().getSubscriptionIntervalDao().deleteInTx(printSubscription.getIntervals());
            printSubscription.delete();
        }

        // clear external non consumable publications that we don't has' anymore
        LibraryCpgManager.getInstance().getEntity(PublicationStore.class).cleanupPubsWhoWereNotLongerDownloaded();

        setUserLoggedInStatus(false);
    }

    public void initiateLoginFlow() {
        if (isUserLoggedIn()) {
            return;
        }
        // A new interactive login is not a restore, so the external strategy's success path may
        // show the server's message or page.
        mRestoring = false;
        showLoginCredentialsPrompt();
    }

    public void initiateLogoutFlow() {
        if (!isUserLoggedIn()) {
            return;
        }
        // The dialog title is the stored username; what its logout button does depends on the
        // authentication strategy resource.
        AlertDialog dialog = getConfirmLogoutAlertDialog(getUsername());
        dialog.show();
    }

    /**
     * Re-authenticates with the stored credentials to refresh purchases and print subscription
     * intervals, and does nothing when logged out. Setting mRestoring first keeps the external
     * strategy from showing its success message or page.
     */
    public void restoreUserPurchases() {
        if (!isUserLoggedIn()) {
            return;
        }
        mRestoring = true;
        runAuthenticationStrategy(getUsername(), getPassword());
    }
    // endregion

    // region Login/Register/Logout

    @SuppressWarnings("unchecked")
    private void showLoginCredentialsPrompt() {
        // show() comes before getButton and findViewById because the dialog's buttons and content
        // views exist only once the dialog has been created; getButton returns null before that.
        final AlertDialog loginPrompt = getLoginCredentialsPromptAlertDialog();
        loginPrompt.show();
        final EditText username = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_password);

        final Button positiveButton = loginPrompt.getButton(DialogInterface.BUTTON_POSITIVE);

        // tint the dialog title divider with the accent color
        Context context = ApplicationManager.getInstance().getCurrentActivity();
        // The divider id is looked up by name in the framework package; when a theme has no such
        // view, the lookup finds nothing and the tint is skipped.
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = loginPrompt.findViewById(dividerId);
        if (divider != null) {
            int accentColorId = context.getResources().getIdentifier("cpg_accent_color", "color", context.getPackageName());
            divider.setBackgroundColor(context.getResources().getColor(accentColorId));
        }

        // Sets the initial state before any typing, so the login button starts disabled while
        // either field is empty; both watchers below re-run the same check on each edit.
        updatePositiveButtonEnable(positiveButton, username, password);

        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Requests the keyboard 100 ms after showing the dialog, so the dialog window is up first;
        // the flag value 1 is InputMethodManager.SHOW_IMPLICIT.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                EditText usernameTextView = (EditText)loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
                InputMethodManager keyboard = (InputMethodManager) ApplicationManager.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(usernameTextView, 1); //level=1 keyboard on top
            }

        },100);
    }

    /**
     * Dispatches on the authentication_strategy string resource, compared ignoring case: "piano"
     * or "PIANO" runs the Piano flow, "external" runs the external flow, and any other value
     * returns with no feedback to the user. Both flows are asynchronous, and their results arrive
     * in their completion handlers.
     */
    @SuppressWarnings("unchecked")
    protected void runAuthenticationStrategy(String username, String password) {
        // based on strategy name start corestpoind strategy
        String authenticationStrategy = ApplicationManager.getInstance().getApplicationContext().getResources().getString(R.string.authentication_strategy);
        if (authenticationStrategy.equalsIgnoreCase("piano")) {
            runPianoAuthenticationStrategy(username, password);
        } else if (authenticationStrategy.equalsIgnoreCase("external")) {
            runExternalAuthenticationStrategy(username, password);
        }
    }


    /**
     * Piano login: points the Piano client at the configured login URL, runs the Piano strategy
     * and applies its result to local purchases, the print subscription and the login state.
     */
    private void runPianoAuthenticationStrategy(final String username, final String password) {
        // init piano login service url
        ConfigurationStore configurationStore = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class);
        final ApplicationConfiguration applicationConfiguration = configurationStore.anyApplicationConfiguration();
        if (applicationConfiguration != null) {
            // A null or empty login URL leaves Piano's base path as it was, so the client keeps
            // its previous endpoint.
            if ((applicationConfiguration.getLoginServiceURL() != null) &&
                    !applicationConfiguration.getLoginServiceURL().isEmpty()) {
                Piano.setBasePath(applicationConfiguration.getLoginServiceURL());
            }
        }

        // none internet
        if (applicationConfiguration == null) {
            // A missing application configuration is treated like having no connection: the user
            // gets the connection alert and no strategy runs.
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");
            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
            return;
        }

        PianoAuthenticationDataProvider pianoAuthenticationDataProvider = new PianoAuthenticationDataProvider(username, password);
        final PianoAuthenticationStrategy authStrategy = new PianoAuthenticationStrategy(pianoAuthenticationDataProvider);
        // Everything in this handler runs after the strategy finishes; stored credentials and the
        // logged-in flag change only in the INVALID_LOGIN and LOGIN_SUCCEDED branches, and
        // UNDEFINED_CUSTOM_ACTION changes nothing.
        authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
            @Override
            public void onComplete(Throwable error) {
                if (error != null) {
                    // any error, whether from the connection or from the credentials,
                    // is reported with the connection alert
                    logger.error("Piano auth strategy result with error: ", error);

                    // show User error on connect
                    NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());

                    return;
                }

                // On INVALID_LOGIN the code signs out of Piano first, and only in that callback
                // clears local state and shows the invalid-login alert, whose Retry reopens the
                // prompt; the callback ignores the logout result and the exception.
                PianoAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();
                if (result == PianoAuthenticationStrategy.Result.INVALID_LOGIN) {
                    // run piano logout
                    Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                        @Override
                        public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                            // on logout join
                            logoutUser();

                            // show User invalid login alert
                            AlertDialog dialog = getDefaultInvalidLoginAlertDialog();
                            dialog.show();
                        }
                    });

                } else if (result == PianoAuthenticationStrategy.Result.LOGIN_SUCCEDED) {

                    // Each returned identifier whose publication exists locally is marked
                    // EXTERNAL_NON_CONSUMABLE, and update() runs only when the type actually
                    // changes; unknown identifiers are skipped. Example: for ["a", "b"] where only
                    // "a" exists locally with another type, just "a" is updated.
                    if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                        for (String publicationExternalIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                            // get pub
                            Publication pub =  LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(publicationExternalIdentifier);
                            if (pub != null) {
                                if ((pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE)) {
                                    // set purchased external non consumable for this pub
                                    pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                    pub.update();
                                }
                            }
                        }
                    }

                    // get store
                    SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);

                    // first delete previously stored print intervals
                    subscriptionStore.deleteAllPrintSubscriptionIntervals();

                    // save print subscription intervals
                    if ((authStrategy.getPurchasedPrintSubscriptionIntervals() != null) &&
                            (authStrategy.getPurchasedPrintSubscriptionIntervals().size() > 0)) {
                        // The intervals are rebuilt from scratch: each map supplies its start
                        // under notValidBefore and its end under notValidAfter, and the
                        // subscription is created only when at least one interval came back.
                        // Example: two maps give a subscription with two intervals, replacing all
                        // earlier ones.
                        Subscription printSubscription = subscriptionStore.createPrintSubscriptionIfDoesNotExists();
                        for (HashMap<String, Date> map : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                            printSubscription.addSubscriptionInterval(map.get("notValidBefore"), map.get("notValidAfter"));
                        }
                    }
                    // HACK  HACK  HACK  HACK  HACK !!!!
                    else {
                        // no purchased subscription was found, so remove all subscription intervals
                        subscriptionStore.deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK();
                    }

                    // store current user credentials
                    storeUserCredentials(username, password);
                    // Credentials are saved before the flag is set, so subscribers to the event
                    // already find them; on a restore these are the stored values written back
                    // unchanged.
                    setUserLoggedInStatus(true);

                } else if (result == PianoAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION)
                {
                }

            }
        });
    }

    /**
     * External login: builds the data provider from the configured login service URL and the
     * credentials, runs the external strategy and applies the result. Unlike the Piano flow, it
     * can show a server-supplied message or page, and on UNDEFINED_CUSTOM_ACTION it only displays
     * that feedback, leaving credentials and login state untouched.
     */
    private void runExternalAuthenticationStrategy(final String username, final String password) {
        // init cpg login service url
        ConfigurationStore configurationStore = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class);
        final ApplicationConfiguration applicationConfiguration = configurationStore.anyApplicationConfiguration();

        // none internet
        if (applicationConfiguration == null) {
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");
            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
            return;
        }

        // cpg login service url
        String loginServiceUrl = applicationConfiguration.getLoginServiceURL();

        // The login URL is passed as stored, without the non-empty check that the Piano flow
        // applies.
        ExternalAuthenticationDataProvider externalAuthenticationDataProvider =
                new ExternalAuthenticationDataProvider(loginServiceUrl, username, password);
        final ExternalAuthenticationStrategy authStrategy = new ExternalAuthenticationStrategy(externalAuthenticationDataProvider);
        authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
            @Override
            public void onComplete(Throwable error) {
                if (error != null) {
                    // any error, whether from the connection or from the credentials,
                    // is reported with the connection alert
                    logger.warn("External auth strategy result with error: ", error);

                    // show User error on connect
                    NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());

                    return;
                }

                ExternalAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();
                // On INVALID_LOGIN the code clears local state first, which does nothing when
                // nobody was logged in, and then shows the server's message or page; the generic
                // invalid-login alert appears only when the server sent neither. Example: a null
                // message with a redirect URL opens the browser and shows no alert.
                if (result == ExternalAuthenticationStrategy.Result.INVALID_LOGIN) {
                    // on logout join
                    logoutUser();

                    // handle message or url
                    boolean messageOrUrl = handleResponseMessageOrWebUrl(authStrategy);

                    // show User invalid login alert if web page was or message was not shown
                    if (!messageOrUrl) {
                        AlertDialog dialog = getDefaultInvalidLoginAlertDialog();
                        dialog.show();
                    }
                } else if (result == ExternalAuthenticationStrategy.Result.LOGIN_SUCCEDED) {

                    // Same marking rule as in the Piano flow: existing publications not yet
                    // EXTERNAL_NON_CONSUMABLE are switched and updated, and unknown identifiers
                    // are ignored.
                    if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                        for (String publicationExternalIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                            // get pub
                            Publication pub =  LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(publicationExternalIdentifier);
                            if (pub != null) {
                                if ((pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE)) {
                                    // set purchased external non consumable for this pub
                                    pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                    pub.update();
                                }
                            }
                        }
                    }

                    // get store
                    SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);

                    // first delete previously stored print intervals
                    subscriptionStore.deleteAllPrintSubscriptionIntervals();

                    // save print subscription intervals
                    if ((authStrategy.getPurchasedPrintSubscriptionIntervals() != null) &&
                            (authStrategy.getPurchasedPrintSubscriptionIntervals().size() > 0)) {
                        // Intervals are added only when the list is non-empty; the earlier
                        // deleteAllPrintSubscriptionIntervals call has already removed old ones,
                        // and an empty list triggers no further deletion here.
                        Subscription printSubscription = subscriptionStore.createPrintSubscriptionIfDoesNotExists();
                        for (HashMap<String, Date> map : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                            printSubscription.addSubscriptionInterval(map.get("notValidBefore"), map.get("notValidAfter"));
                        }
                    }

                    // handle message or url
                    if (!mRestoring) {
                        // During a restore the server's message or page is skipped, so a
                        // background refresh opens no dialog or browser; on a fresh login it is
                        // handled before the credentials are stored.
                        handleResponseMessageOrWebUrl(authStrategy);
                    }

                    // store current user credentials
                    storeUserCredentials(username, password);
                    // Set after purchases are applied, so the status event fires only once local
                    // purchase data reflects the server's answer.
                    setUserLoggedInStatus(true);

                } else if (result == ExternalAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION)
                {
                    // handle message or url
                    handleResponseMessageOrWebUrl(authStrategy);
                }
            }
        });
    }
    // endregion

    // region Alert Dialogs

    private AlertDialog getLoginRegisterAlertDialog() {
        Activity curentActivity = ApplicationManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(curentActivity);
        dialogBuilder.setTitle(R.string.UserLoginView_Title);

        // first alert response split dialog to to alert for login and for register user
        dialogBuilder.setPositiveButton(R.string.UserLoginRegisterAlert_ExcistingAccountButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginCredentialsPrompt();
            }
        });
        dialogBuilder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Run create account url
                ConfigurationStore configurationStore = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class);
                String loginServiceURL = configurationStore.anyApplicationConfiguration().getCreateAccountURL();

                showWebPage(loginServiceURL);
            }
        });
        dialogBuilder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }


    /**
     * Builds the login prompt without showing it: a title, username and password fields from a
     * custom layout, Login and Cancel buttons and, when configured, a create-account button. It is
     * not cancelable, so only its buttons close it.
     */
    private AlertDialog getLoginCredentialsPromptAlertDialog()
    {
        Activity curentActivity = ApplicationManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(curentActivity);

        // set title
        // region Title
        ConfigurationStore configurationStore = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class);
        ApplicationConfiguration applicationConfiguration = configurationStore.anyApplicationConfiguration();
        // Uses the configured login title when it is non-empty, otherwise the application name.
        // Example: a login title of "" falls back to the application name, and if that is also
        // empty no title is set.
        String title = (applicationConfiguration != null) &&
                (applicationConfiguration.getLoginTitle() != null) &&
                (applicationConfiguration.getLoginTitle().length() > 0) ?
                applicationConfiguration.getLoginTitle() : ConfigurationStore.getApplicationName(curentActivity);
        if ((title != null) && (title.length() > 0)) {
            // before API 21 the title is colored with the accent color
            if (android.os.Build.VERSION.SDK_INT < 21)
            {
                Context context = ApplicationManager.getInstance().getCurrentActivity();
                // The accent color is resolved by name in the app package at run time; if no color
                // resource named cpg_accent_color exists, the identifier is 0 and getColor throws
                // Resources.NotFoundException.
                int accentColorId = context.getResources().getIdentifier("cpg_accent_color", "color", context.getPackageName());
                int cpg_accent_color = context.getResources().getColor(accentColorId);

                Spannable spannable = new SpannableString(title);
                spannable.setSpan(
                        new ForegroundColorSpan(cpg_accent_color),
                        0,
                        title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialogBuilder.setTitle(spannable);
            } else {
                dialogBuilder.setTitle(title);
            }
        }
        // endregion

        // prepare custom view with username and password fields
        LayoutInflater inflater = curentActivity.getLayoutInflater();
        // Inflated without a parent; setView makes it the dialog content, and
        // showLoginCredentialsPrompt later finds the same fields by id on the shown dialog.
        View layout = inflater.inflate(R.layout.login_credential_promt_alert_layout, null);
        dialogBuilder.setView(layout);
        final EditText username = (EditText) layout.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText) layout.findViewById(R.id.login_credential_promt_alert_password);

        // region On Login button pressed
        dialogBuilder.setPositiveButton(R.string.UserLoginView_LoginButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // region login button pressed
                String enteredUsername = username.getText().toString();
                String enteredPassword = password.getText().toString();

                // based on strategy name start corestpoind strategy
                runAuthenticationStrategy(enteredUsername, enteredPassword);
                // endregion
            }
        });
        // endregion

        dialogBuilder.setNegativeButton(R.string.Global_Alert_CancelButton_Title,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss keyboard
                if (username != null) {
                    InputMethodManager imm = (InputMethodManager)username.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                } else if (password != null) {
                    InputMethodManager imm = (InputMethodManager)password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                }

                dialog.dismiss();
            }
        });

        // region On createAccount url pressed
        if (LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration() != null) {
            final String createAccountURL = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration().getCreateAccountURL();
            if ((createAccountURL != null) && (createAccountURL.length() > 0)) {
                dialogBuilder.setNeutralButton(R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Run create account url
                        showWebPage(createAccountURL);
                    }
                });
            }
        }
        // endregion

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Enables the button only when both fields hold text. Example: username "a" with an empty
     * password disables it, and typing one password character enables it.
     */
    private void updatePositiveButtonEnable(Button button, EditText username, EditText password){
        button.setEnabled((username.getText().length()>0) && (password.getText().length()>0));
    }

    /**
     * Alert shown after a rejected login: the message is set as the title, Retry reopens the
     * credentials prompt, and Cancel just closes the alert.
     */
    private AlertDialog getDefaultInvalidLoginAlertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        dialogBuilder.setTitle(R.string.UserLoginView_InvalidLoginAlert_Body);

        // retry
        dialogBuilder.setPositiveButton(R.string.Global_Alert_RetryButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginCredentialsPrompt();
            }
        });
        dialogBuilder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Logout confirmation titled with the username. The strategy string is read once here, so the
     * behaviour is fixed when the dialog is built. For "piano" the button logs out of Piano and
     * then clears local state in the callback whatever the result; for "external" it logs out
     * locally; for other values it does nothing.
     */
    private AlertDialog getConfirmLogoutAlertDialog(String username) {
        // get strategy name before building the dialog
        final String authenticationStrategy = ApplicationManager.getInstance().getApplicationContext().getResources().getString(R.string.authentication_strategy);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        dialogBuilder.setTitle(username);

        // logout
        dialogBuilder.setPositiveButton(R.string.UserLoginView_LogoutButton_Title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // based on strategy name start corestpoind strategy
                if (authenticationStrategy.equalsIgnoreCase("piano")) {
                    Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                        @Override
                        public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                            // on logout join
                            logoutUser();
                        }
                    });
                } else if (authenticationStrategy.equalsIgnoreCase("external")) {
                    logoutUser();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.Global_Alert_CancelButton_Title, null);
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it; a null or empty URL, or no
     * current activity, does nothing. If no app can handle the URI, startActivity throws
     * ActivityNotFoundException.
     */
    private void showWebPage(String url) {
        if ((url != null) && (url.length() > 0)) {
            Activity curentActivity = ApplicationManager.getInstance().getCurrentActivity();
            if (curentActivity == null) {
                return;
            }

            // open web page
            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            curentActivity.startActivity(browserIntent);

        }
    }

    /**
     * Shows server feedback and reports whether any was shown. With neither a message nor a URL it
     * returns false. With only a URL it opens the browser directly and returns true, even if
     * showWebPage then opens nothing. With a message it shows a dialog with OK plus, when a URL
     * exists, a button labelled with redirectURLAction or the default View title that opens the
     * URL. Only null counts as absent, so an empty message still gets a dialog.
     */
    private boolean handleResponseMessageOrWebUrl(ExternalAuthenticationStrategy authenticationStrategy) {
        boolean messageOrUrl = true;

        // get alertDialogInformation bfr login to show aletr
        final String customMessage = authenticationStrategy.getCustomMessage();
        final String redirectURL = authenticationStrategy.getRedirectURL();
        final String redirectURLAction = authenticationStrategy.getRedirectURLAction();

        if ((customMessage == null) && (redirectURL == null)) {
            messageOrUrl = false;
        } else {
            // we got message with web url
            if (customMessage == null) {
                showWebPage(redirectURL);
            } else {
                // get current activity
                Activity curentActivity = ApplicationManager.getInstance().getCurrentActivity();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(curentActivity);
                dialogBuilder.setTitle(ConfigurationStore.getApplicationName(curentActivity));
                dialogBuilder.setMessage(customMessage);
                dialogBuilder.setPositiveButton(R.string.Global_Alert_OKButton_Title, null);
                if (redirectURL != null) {
                    dialogBuilder.setNeutralButton(
                            (redirectURLAction == null) ? curentActivity.getString(R.string.Global_ViewButton_Title) : redirectURLAction,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showWebPage(redirectURL);
                                }
                            });
                }
                dialogBuilder.setCancelable(false);
                dialogBuilder.create().show();
            }
        }

        return messageOrUrl;
    }

    /**
     * Opened from the application context rather than an activity, so the same private file is
     * used whichever screen is current.
     */
    protected SharedPreferences getPreferences() {
        return ApplicationManager.getInstance().getApplicationContext().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    // endregion
}
