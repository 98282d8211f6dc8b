/*
 * Acts as the single entry point an app uses to log a user in or out, check and time article
 * views, and fetch packages and issues from the remote API. setContext must run first: it loads
 * the client id and secret from string resources, reads the device id, opens the two local view
 * tables, prunes stale records and uploads any pending analytics. Remote calls go through a lazily
 * created User or through a request object, and results come back to the caller's handler
 * interface. A shared change handler keeps the visit key current. Article timing stores encrypted
 * start times, and ending a view schedules a delayed analytics upload through a message handler.
 */
package eu.obrarix;

import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obrarix.data.ArticleView;
import eu.obrarix.data.ArticleViewTimesTable;
import eu.obrarix.data.ArticleViewsTable;
import eu.obrarix.data.Issue;
import eu.obrarix.data.Table;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.exceptions.PianoInvalidArgumentsException;
import eu.obrarix.exceptions.PianoTrackingException;
import eu.obrarix.lang.Localization;
import eu.obrarix.net.Request;
import eu.obrarix.net.User;
import eu.obrarix.net.user.IssueRequest;
import eu.obrarix.net.user.UserPackagesRequest;
import eu.obrarix.net.user.VerifyArticleViewRequest;
import eu.obrarix.net.content.AnalyticsRequest;
import eu.obrarix.net.packages.PackageRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.MissingResourceException;

import org.json.JSONArray;

/**
 *  Main Piano interface
 */

public class Piano
{
    public static final String VERSION = "1.3";

    /**
     *  Create Piano instance
     * @return Singleton Piano
     */
    static public Piano getInstance() {
        // Double-checked creation: the outer null test skips locking once the instance exists, and
        // the inner test under the lock stops two threads that both saw null from each building a
        // Piano.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Piano();
                }
            }
        }

        return instance;
    }
    
    /**
     *  Set different base path for API requests
     * @param path base path
     */
    static public void setBasePath(String path) {
        // Delegates to Request's static setter, and Piano keeps no copy of the path.
        Request.setBasePath(path);
    }

    /**
     *  User login result
     */
    public enum LoginResult
    {
        /**
         * ERROR is stored when a remote call fails. ANONYMOUS and LOGGED are set by
         * checkLoginState, while logIn and logOut results are cast straight from the User callback
         * object. The dialog cancel buttons report ERROR to the handler without storing it.
         */
        ERROR,
        UNKNOWN,
        ANONYMOUS,
        LOGGED
    }

    /**
     *  Article verify result
     */
    public enum VerifyArticleViewResult
    {
        /**
         * Only ERROR is produced in this class, on a failed verify. The other values arrive as the
         * result object of the verify request and are passed through unchanged.
         */
        ERROR,
        UNLOGGED,
        LOGGEDACCESS,
        LOGGEDNOACCESS,
        ANONYMOUSACCESS,
        ANONYMOUSNOACCESS
    }

    /**
     * The three read-only queries below report one of two states: OK carries the payload list, and
     * ERROR carries null and the exception.
     */
    public enum UserPackagesResult
    {
        ERROR,
        OK
    }

    public enum UserIssuesResult
    {
        ERROR,
        OK
    }

    public enum GetPackageResult
    {
        ERROR,
        OK
    }

    /**
     *  Get Log In user result
     */
    public LoginResult getLoginResult() {
        // Holds the outcome of the latest login, logout or state check. It is static, so it is
        // shared across instances, and it stays null until one of those calls completes.
        return loginResult;
    }

    /**
     * Get Piano visit key
     */
    public String getPianoVisitKey()
    {
        // Set by changeHandler whenever a request reports a new visit key, and cleared by
        // logUserOut.
        return visitKey;
    }

    /**
     * Get client from resources (for API requests)
     * @return client id (null, if not exist or not inited)
     */
    public String getClientId()
    {
        // Filled from the piano_clientId string resource during the first successful setContext.
        return clientId;
    }
    
    /**
     * Get secret from resources (for API requests)
     * @return secret (null, if not exist or not inited)
     */
    public String getSecret()
    {
        // Filled from the piano_clientSecret string resource during the first successful
        // setContext.
        return clientSecret;
    }

    /**
     * Get package name from current context (for API requests)
     * @return package name (null, if not inited)
     */
    public String getPackageName()
    {
        // Read live from the stored context, so it reflects whichever context was last passed to
        // setContext.
        if (context != null) {
            return context.getPackageName();
        }

        return null;
    }
    
    /**
     * Get device unique id
     * @return unique id
     */
    public String getUniqueId()
    {
        // Holds the Settings.Secure.ANDROID_ID value read during setup.
        return uniqueId;
    }

    /**
     * Check is Piano inited
     * @return true if Piano is inited
     */
    public Boolean isInited() {
        // Becomes true only after the setup steps in setContext finish. If a resource lookup
        // throws, it stays false and the next setContext runs the setup again.
        return inited;
    }

    /**
     * For setting context programmatically. Must be called before use any API operations
     *
     * @param context app context
     * @throws MissingResourceException if client id or secret does not exist in resources
     */
    public void setContext(Context context) throws MissingResourceException {
        // The context is replaced on every call, even after initialization, so dialogs and
        // resources use the most recent one. The setup below runs only once.
        this.context = context;

        // init
        if (inited) {
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so setContext needs a
        // thread with a Looper, usually the main thread.
        analyticsHandler = new PianoHandler(this);
        // The resource lookups come before inited is set, so a MissingResourceException leaves the
        // instance uninitialised and lets a later call retry.
        loadClientId();
        loadClientSecret();
        loadUniqueId();
        // The tables are static and created only when null, so they outlive this call and are
        // shared by the process.
        initTables();
        inited = true;
        // Clears the shared dialog flag so that showLoginDialog is not blocked once setup has run.
        dialogShowing = false;
        // Invalid time records are dropped before views are expired against the times table, so
        // expiry sees the cleaned times. Analytics are then sent from what remains.
        articleViewTimes.removeInvalidRecords();
        articleViews.removeExpiredRecords(articleViewTimes);
        sendAnalytics();
    }

    /**
     * Log in user
     *
     * @param allowDialog - allow show login dialog
     * @param loginHandler - main result listener
     */
    public void logUserIn(final boolean allowDialog, final LoginHandler loginHandler) {
        // The flag is an instance field read later inside checkLoginState's callback, so a newer
        // logUserIn call also changes how an earlier pending state check reacts.
        allowLoginUI = allowDialog;
        showLog(logTag, "Log user in allowLoginUI = " + allowDialog);
        checkLoginState(loginHandler);
    }

    /**
     * Log in user with username and password
     *
     * @param username - Piano user name
     * @param password - Piano password
     *
     * @param loginHandler - main result listener
     */
    public void logUserIn(final String username, final String password, final LoginHandler loginHandler) {
        // Skips the state check and the dialog. The credentials go straight to User.logIn, and the
        // cast result object becomes the stored loginResult.
        getUser().logIn(new User.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                loginResult = (LoginResult) object;
                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, null);
                }
            }

            @Override
            public void onError(Exception e, Request request) {
                loginResult = LoginResult.ERROR;
                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, e);
                }
            }
        }, username, password, changeHandler);
    }
    
    /**
     * Log out user
     *
     * @param loginHandler - main result listener
     */
    public void logUserOut(final LoginHandler loginHandler) {
        showLog(logTag, "Try user log out");

        // The logout outcome is cast from the callback object and stored, just like a login
        // result.
        getUser().logOut(new User.RequestHandler() {
            public void onResult(Object object, Request request) {
                loginResult = (LoginResult) object;

                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, null);
                }
            }

            public void onError(Exception e, Request request) {
                loginResult = LoginResult.ERROR;

                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, e);
                }
            }
        }, changeHandler);

        // The visit key is cleared right after the logout request is issued, without waiting for
        // its result.
        visitKey = null;
    }

    /**
     * Verify article view and async result listener
     *
     * @param articleId - Piano article id
     * @param serviceId - Piano service id
     * @param pageviewData - Piano pageviewData
     * @param verifyHandler - main result listener
     * @throws PianoInvalidArgumentsException if one of arguments is invalid
     */
    public void verifyArticleView(final String articleId,
                                  final String serviceId,
                                  final String pageviewData,
                                  final VerifyArticleViewHandler verifyHandler) throws PianoInvalidArgumentsException, SQLiteException {
        // The ids are checked before any request, so a null or empty id throws synchronously and
        // the handler is never called.
        validateArticleArgs(articleId, serviceId);


        getUser().verifyArticleView(articleId, serviceId, pageviewData, new User.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                // The ids are read back from the request object rather than from the captured
                // arguments, so the handler receives the values the request carried.
                VerifyArticleViewRequest verifyArticleViewRequest = (VerifyArticleViewRequest)request;

                // Each successful verify inserts a view record. beginArticleView later reads the
                // most recently created record for the same pair, so this insert is what a timed
                // view attaches to.
                ContentValues contentValues = new ContentValues();
                contentValues.put("article_id", verifyArticleViewRequest.getArticleId());
                contentValues.put("service_id", verifyArticleViewRequest.getServiceId());
                // The caller's pageview data is stored under the pageview_key column.
                contentValues.put("pageview_key", verifyArticleViewRequest.getPageviewData());
                articleViews.createRecord(contentValues);

                VerifyArticleViewResult result = (VerifyArticleViewResult) object;
                showLog(logTag, "Verify article view complete " + object);
                // verifyHandler is called without a null check, unlike the login handlers, so
                // callers must pass one.
                verifyHandler.onVerifyArticleViewResult(result, verifyArticleViewRequest.getArticleId(), verifyArticleViewRequest.getServiceId(), null);
            }

            @Override
            public void onError(Exception e, Request request) {
                // On failure no view record is written, and the handler gets ERROR with the ids
                // taken from the request.
                VerifyArticleViewRequest verifyArticleViewRequest = (VerifyArticleViewRequest)request;
                verifyHandler.onVerifyArticleViewResult(VerifyArticleViewResult.ERROR, verifyArticleViewRequest.getArticleId(), verifyArticleViewRequest.getServiceId(), e);
            }
        }, changeHandler);
    }

    /**
     * Notify about article view start. After this call library starts count view time.
     *
     * @param articleId - Piano article id
     * @param serviceId - Piano service id
     *
     * @throws PianoTrackingException if the article view can not be started
     * @throws PianoInvalidArgumentsException if one of arguments is invalid
     */
    public void beginArticleView(String articleId, String serviceId) throws PianoTrackingException, PianoInvalidArgumentsException, SQLiteException {
        validateArticleArgs(articleId, serviceId);

        // canStartView decides from the stored tables whether a new timing may start for this
        // pair. A refusal throws with code -1 and writes nothing.
        if (!articleViews.canStartView(articleId, serviceId)) {
            throw new PianoTrackingException("Can not start article view articleId = " + articleId + " ,serviceId = " + serviceId, -1);
        }

        showLog(logTag, "Start article view articleID = " + articleId + " serviceID = " + serviceId);
        
        // The time record is linked by id to the view created by the most recent successful verify
        // of this pair.
        final ArticleView articleView = articleViews.getLastCreatedRecord(articleId, serviceId);

        ContentValues contentValues = new ContentValues();
        contentValues.put("article_view_id", articleView.getId());
        // The start time in epoch milliseconds is turned into bytes and passed through
        // Table.encrypt before it is stored.
        contentValues.put("start", Table.encrypt(Table.convertLongToBytes(System.currentTimeMillis())));

        articleViewTimes.createRecord(contentValues);
    }

    /**
     * Notify about article view end.
     *
     * @param articleId - Piano article id
     * @param serviceId - Piano service id
     *
     * @throws PianoTrackingException if you try end article view without start view or already view ended
     * @throws PianoInvalidArgumentsException if one of arguments is invalid
     */
    public void endArticleView(String articleId, String serviceId) throws PianoTrackingException, PianoInvalidArgumentsException, SQLiteException {
        validateArticleArgs(articleId, serviceId);

        // A null result means there is no view for this pair that can be closed, so this throws
        // instead of writing an end time.
        if (articleViews.getValidEndRecord(articleId, serviceId) == null) {
            throw new PianoTrackingException("Can not end article view articleId = " + articleId + " ,serviceId = " + serviceId, -1);
        }

        showLog(logTag, "End article view articleID = " + articleId + " serviceID = " + serviceId);

        // One timestamp is taken and applied by endAllRecords to the pair's time records.
        long currentTime = System.currentTimeMillis();
        articleViewTimes.endAllRecords(articleId, serviceId, currentTime);
        // Ending a view does not upload at once. It re-arms a five-second timer, so several ends
        // in quick succession lead to one upload.
        scheduleAnalyticsSend();
    }


    /**
     * Get user packages with one available parameter
     * @param rid - resource id
     * @param handler - request result
     * @throws PianoInvalidArgumentsException for invalid arguments (currently rid)
     */
    public void userPackages(final String rid, final UserPackagesHandler handler) throws PianoInvalidArgumentsException {
        // Wrapping the single id in an array reuses the generic null-or-empty check.
        validateArgs(new String[]{rid});

        getUser().getUserPackages(rid, new User.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                UserPackagesRequest userPackagesRequest = (UserPackagesRequest)request;
                // The package list is read from the request object, and the object argument is
                // ignored.
                handler.onUserPackagesResult(UserPackagesResult.OK, userPackagesRequest.getUserPackages(), null);
            }

            @Override
            public void onError(Exception e, Request request) {
                handler.onUserPackagesResult(UserPackagesResult.ERROR, null, e);
            }
        }, changeHandler);
    }

    /**
     * Get user packages with two available parameter
     * @param rid - resource id
     * @param pid - package id
     * @param handler - request result
     * @throws PianoInvalidArgumentsException for invalid arguments (currently rid, pid)
     */
    public void userPackages(final String rid, final String pid, final UserPackagesHandler handler) throws PianoInvalidArgumentsException {
        // Both ids must be non-empty, and either failing throws before any request is made.
        validateArgs(new String[]{rid, pid});

        getUser().getUserPackages(rid, pid, new User.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                UserPackagesRequest userPackagesRequest = (UserPackagesRequest)request;
                handler.onUserPackagesResult(UserPackagesResult.OK, userPackagesRequest.getUserPackages(), null);
            }

            @Override
            public void onError(Exception e, Request request) {
                handler.onUserPackagesResult(UserPackagesResult.ERROR, null, e);
            }
        }, changeHandler);
    }

    /**
     * Return Issues connected with user.
     * @param handler - request result
     */
    public void getUserIssues(final UserIssuesHandler handler) {
        // Takes no arguments, so nothing is validated. On success the issue list is read from the
        // request object.
        getUser().getUserIssues(new User.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                IssueRequest issueRequest = (IssueRequest)request;
                handler.onUserIssuesResult(UserIssuesResult.OK, issueRequest.getIssues(), null);
            }

            @Override
            public void onError(Exception e, Request request) {
                handler.onUserIssuesResult(UserIssuesResult.ERROR, null, e);
            }
        }, changeHandler);
    }

    /**
     * Return packages, optionally filtered by package id.
     * @param rid - package id
     * @param handler - request result
     */
    public void getPackage(String rid, final GetPackageHandler handler) {
        // Unlike the other queries, this builds a PackageRequest directly instead of going through
        // getUser, so it never creates the User object.
        PackageRequest packageRequest = new PackageRequest(new Request.RequestHandler() {
            @Override
            public void onResult(Object object, Request request) {
                PackageRequest packageRequest = (PackageRequest)request;
                handler.onGetPackageResult(GetPackageResult.OK, packageRequest.getPackages(), null);
            }

            @Override
            public void onError(Exception e, Request request) {
                handler.onGetPackageResult(GetPackageResult.ERROR, null, e);
            }
        }, changeHandler);

        // A null or empty id adds no package_id parameter. For example, getPackage("", h) and
        // getPackage(null, h) send the same unfiltered request.
        if (rid != null && rid.length() > 0) {
            packageRequest.getParams().add("package_id", rid);
        }
        packageRequest.send();
    }

    /**
     * Handler which intercept all login/log out results
     */
    public interface LoginHandler
    {
        /**
         * Triggered when login/logout operation finished (error, anonymous etc)
         *
         * @param loginResult - login result
         * @param e - error if exists
         */
        void onLoginResult(LoginResult loginResult, Exception e);
    }

    /**
     * Handler which intercept all article verify results
     */
    public interface VerifyArticleViewHandler
    {
        /**
         * Triggered when verify of article finished
         *
         * @param result - verify result
         * @param articleId - Piano article id
         * @param serviceId - Piano service id
         * @param e - error if exists
         */
        void onVerifyArticleViewResult(VerifyArticleViewResult result, String articleId, String serviceId, Exception e);
    }

    /**
     * Handler which intercept all user package results
     */
    public interface UserPackagesHandler
    {
        /**
         * Triggered when user packages request finished
         *
         * @param result - request result
         * @param userPackages - userPackages
         * @param e - error if exists
         */
        void onUserPackagesResult(UserPackagesResult result, ArrayList<UserPackage> userPackages, Exception e);
    }

    /**
     * Receives OK with the issue list, or ERROR with null data and the exception, from
     * getUserIssues.
     */
    public interface UserIssuesHandler {
        void onUserIssuesResult(UserIssuesResult result, ArrayList<Issue> data, Exception e);
    }

    /**
     * Handler which intercept all package results
     */
    public interface GetPackageHandler
    {
        /**
         * Triggered when get packages is finished.
         *
         * @param result - request result
         * @param packages - packages
         * @param e - error if exists
         */
        void onGetPackageResult(GetPackageResult result, ArrayList<eu.obrarix.data.Package> packages, Exception e);
    }

    /**
     * Check user login state; shows login dialog for anonymous user when allowed
     *
     * @param loginHandler - main result listener
     */
    protected void checkLoginState(final LoginHandler loginHandler) {
        // The state arrives as a plain string. Only "anonymous" and "logged" are handled, so any
        // other value stores nothing and calls no handler.
        getUser().getLoginState(new User.RequestHandler() {

            @Override
            public void onResult(Object object, Request request) {
                if (object.equals("anonymous")) {
                    // When the UI is allowed, an anonymous user gets the login dialog. The handler
                    // is called later, from that dialog's login or cancel, not here.
                    if (allowLoginUI) {
                        showLoginDialog(loginHandler);
                    } else {
                        loginResult = LoginResult.ANONYMOUS;
                        if (loginHandler != null) {
                            loginHandler.onLoginResult(loginResult, null);
                        }
                    }
                } else if (object.equals("logged")) {
                    loginResult = LoginResult.LOGGED;
                    if (loginHandler != null) {
                        loginHandler.onLoginResult(loginResult, null);
                    }
                }
            }

            @Override
            public void onError(Exception e, Request request) {
                loginResult = LoginResult.ERROR;
                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, e);
                }
            }
        }, changeHandler);
    }

    /**
     * Show login dialog with username and password field
     *
     * @param loginHandler - main result listener
     */
    protected void showLoginDialog(final LoginHandler loginHandler) {
        // The shared flag stops a second login or invalid-login dialog from stacking on a visible
        // one. In that case this returns without calling the handler.
        if (dialogShowing) {
            return;
        }

        // Building an AlertDialog needs a context that can show windows, typically an Activity, so
        // the context passed to setContext must be one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        showLog(logTag, "Show user login alert");

        builder.setTitle(localize("piano_login_title"));
        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it; only
        // its two buttons close it.
        builder.setCancelable(false);
        final View loginView = createLoginView();
        builder.setView(loginView);
        builder.setPositiveButton(localize("piano_login_positive"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The fields are found by the ids 1 and 2 assigned in createLoginView, so changing
                // those ids there means changing every lookup here.
                TextView usernameField = (TextView) loginView.findViewById(1);
                TextView passwordField = (TextView) loginView.findViewById(2);
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                getUser().logIn(new User.RequestHandler() {
                    @Override
                    public void onResult(Object object, Request request) {
                        loginResult = (LoginResult) object;
                        if (loginHandler != null) {
                            loginHandler.onLoginResult(loginResult, null);
                        }
                    }

                    @Override
                    public void onError(Exception e, Request request) {
                        // The class is compared exactly, so only a PianoDataException itself (not
                        // a subclass) with code 100 leads to the retry dialog. Every other failure
                        // is stored and reported as ERROR.
                        if (e.getClass() == PianoDataException.class) {
                            if (((PianoDataException) e).getCode() == 100) {
                                // This path stores no loginResult and calls no handler yet. The
                                // handler hears from the invalid-login dialog's buttons instead.
                                showInvalidLoginDialog(loginHandler);
                            } else {
                                loginResult = LoginResult.ERROR;
                                if (loginHandler != null) {
                                    loginHandler.onLoginResult(loginResult, e);
                                }
                            }
                        } else {
                            loginResult = LoginResult.ERROR;
                            if (loginHandler != null) {
                                loginHandler.onLoginResult(loginResult, e);
                            }
                        }
                    }
                }, username, password, changeHandler);
            }
        });

        builder.setNegativeButton(localize("piano_login_negative"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling reports ERROR with an OperationCanceledException but leaves the
                // stored loginResult unchanged.
                Exception e = new OperationCanceledException("User canceled login");
                if (loginHandler != null) {
                    loginHandler.onLoginResult(LoginResult.ERROR, e);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // dialogShowing is set from the show listener and cleared from the dismiss listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing drops the saved field text and frees the flag, so a later dialog
                // starts with empty fields.
                loginCredentials = null;
                dialogShowing = false;
            }
        });

        // getButton returns the button only after the dialog has been created and shown, which is
        // why these lookups come after show.
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final TextView usernameField = (TextView) loginView.findViewById(1);
        final TextView passwordField = (TextView) loginView.findViewById(2);

        // If credentials are still saved from an earlier dialog, their text is restored into the
        // new fields.
        if (loginCredentials != null) {
            usernameField.setText(loginCredentials.getAsString("username"));
            passwordField.setText(loginCredentials.getAsString("password"));
        }

        // The login button starts enabled only when both fields have text. For example, a restored
        // user name with an empty password leaves it disabled.
        Boolean enabled = usernameField.getText().length() != 0
                && passwordField.getText().length() != 0;

        positiveButton.setEnabled(enabled);

        // A fresh ContentValues replaces any earlier one and starts with the current field text.
        loginCredentials = new ContentValues();
        loginCredentials.put("username", usernameField.getText().toString());
        loginCredentials.put("password", passwordField.getText().toString());

        // Both watchers apply the same rule on every change and mirror both fields into
        // loginCredentials, so the saved copy and the button state follow what is typed.
        usernameField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Boolean enabled = usernameField.getText().length() != 0
                        && passwordField.getText().length() != 0;

                loginCredentials.put("enabled", enabled);
                loginCredentials.put("username", usernameField.getText().toString());
                loginCredentials.put("password", passwordField.getText().toString());
                positiveButton.setEnabled(enabled);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Mirrors the username watcher, so editing either field updates the button and the saved
        // text.
        passwordField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Boolean enabled = usernameField.getText().length() != 0
                        && passwordField.getText().length() != 0;

                loginCredentials.put("enabled", enabled);
                loginCredentials.put("username", usernameField.getText().toString());
                loginCredentials.put("password", passwordField.getText().toString());
                positiveButton.setEnabled(enabled);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Show alert for second login attempt
     *
     * @param loginHandler - main result listener
     */
    protected void showInvalidLoginDialog(final LoginHandler loginHandler) {
        // Shares the dialogShowing guard with the login dialog. If a dialog is already visible,
        // this returns without notifying the handler.
        if (dialogShowing) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        showLog(logTag, "Show invalid alert");

        builder.setTitle(localize("piano_invalid_login_title"));
        builder.setMessage(localize("piano_invalid_login_message"));
        builder.setCancelable(false);
        builder.setPositiveButton(localize("piano_invalid_login_positive"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Retry reopens the login dialog with the same handler, so the handler given to
                // logUserIn is still the one that gets the eventual result.
                showLoginDialog(loginHandler);
            }
        });
        builder.setNegativeButton(localize("piano_invalid_login_negative"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Exception e = new OperationCanceledException("User canceled login");
                if (loginHandler != null) {
                    loginHandler.onLoginResult(LoginResult.ERROR, e);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                invalidLoginAlert = null;
                dialogShowing = false;
            }
        });

        // A record of the shown alert is kept in a static field until the dialog is dismissed.
        invalidLoginAlert = new ContentValues();
        invalidLoginAlert.put("alert", "invalid-login");
        invalidLoginAlert.put("message", localize("piano_invalid_login_message"));
    }

    /**
     * Get User object for API requests
     *
     * @return User instance
     */
    protected User getUser() {
        // Created lazily on first use and then reused for every call on this instance.
        if (user == null) {
            user = new User();
        }

        return user;
    }

    /**
     * Handler for messages (for sending analytics)
     */
    private static class PianoHandler extends Handler {
        /**
         * Piano is held weakly so a pending delayed message does not keep it reachable. If it has
         * been collected, the message is ignored.
         */
        private final WeakReference<Piano> pianoRef;

        PianoHandler(Piano piano) {
            pianoRef = new WeakReference<Piano>(piano);
        }

        @Override
        public void handleMessage(Message msg) {
            Piano piano = pianoRef.get();

            if (piano == null) {
                return;
            }

            // Message code 1 is the one posted by scheduleAnalyticsSend, and other codes do
            // nothing.
            if (msg.what == 1) {
                piano.sendAnalytics();
            }
        }
    }

    /**
     * Builds a vertical layout holding a name field with id 1 and a masked password field with id
     * 2. The dialog code looks the fields up by exactly these ids.
     */
    protected View createLoginView() {
        EditText username = new EditText(context);
        username.setId(1);
        LinearLayout.LayoutParams usernameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        usernameLayout.setMargins(4, 4, 4, 4);
        username.setLayoutParams(usernameLayout);
        username.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        username.setHint(localize("piano_login_user_name_hint"));

        EditText password = new EditText(context);
        password.setId(2);
        LinearLayout.LayoutParams passwordLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordLayout.setMargins(4, 4, 4, 4);
        password.setLayoutParams(passwordLayout);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(localize("piano_login_password_hint"));
        // The transformation method masks the typed characters on screen, on top of the password
        // input type.
        password.setTransformationMethod(new PasswordTransformationMethod());

        LinearLayout loginLayout = new LinearLayout(context);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams loginLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginLayout.setLayoutParams(loginLayoutParams);
        loginLayout.addView(username);
        loginLayout.addView(password);
        loginLayout.requestLayout();
        return loginLayout;
    }

    protected void scheduleAnalyticsSend() {
        // Does nothing until setContext has created the handler.
        if (analyticsHandler == null) {
            return;
        }

        // Removing the pending message first makes this a debounce. For example, ends at 0 s and 3
        // s cancel the first timer, and the single upload runs at 8 s.
        analyticsHandler.removeMessages(1);
        analyticsHandler.sendEmptyMessageDelayed(1, 5000);
    }

    protected void sendAnalytics() {
        // A null array means nothing is waiting, so no request is made.
        JSONArray analyticsJson = articleViews.getAnalytics();

        if (analyticsJson == null) {
            return;
        }

        // Results go to requestHandler, which marks records as sent only on success, so after a
        // failure the records are not marked.
        AnalyticsRequest analyticsRequest = new AnalyticsRequest(requestHandler, changeHandler);
        analyticsRequest.getParams().add("data", analyticsJson.toString());
        showSystemOut("Analytics send : " + analyticsJson.toString());
        analyticsRequest.send();
    }

    protected void validateArticleArgs(String articleId, String serviceId) throws PianoInvalidArgumentsException {
        // Both ids must be non-null and non-empty, and any failure throws with code -1.
        if (articleId == null || serviceId == null
                || articleId.length() == 0 || serviceId.length() == 0) {
            throw new PianoInvalidArgumentsException("Invalid arguments", -1);
        }
    }

    protected void validateArgs(String[] args) throws PianoInvalidArgumentsException {
        // Stops at the first null or empty element, and an empty array passes.
        for (String arg : args) {
            if (arg == null || arg.length() == 0) {
                throw new PianoInvalidArgumentsException("Invalid arguments", -1);
            }
        }
    }

    private void loadClientId() throws MissingResourceException {
        clientId = getStringResource("piano_clientId");
    }

    private void loadClientSecret() throws MissingResourceException {
        clientSecret = getStringResource("piano_clientSecret");
    }

    private void loadUniqueId() {
        uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void initTables() {
        // The tables are built only when missing, so later contexts reuse the ones opened with the
        // first.
        if (articleViews == null) {
            articleViews = new ArticleViewsTable(context);
        }

        if (articleViewTimes == null) {
            articleViewTimes = new ArticleViewTimesTable(context);
        }
    }

    private String getStringResource(String name) throws MissingResourceException {

        // Looks the name up as a string resource of the app's own package. getIdentifier returns 0
        // when no such resource exists, and that becomes a MissingResourceException.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());

        if (resId == 0) {
            throw new MissingResourceException("Resources is not found", String.class.toString(), name);
        }

        return context.getString(resId);
    }

    private String localize(String key) {
        // Keys are translated by the Localization instance that each Piano holds.
        return localizer.translate(key);
    }

    /**
     * Shared by every analytics upload: success marks the records as sent, and failure only logs.
     */
    private Request.RequestHandler requestHandler = new Request.RequestHandler() {
        @Override
        public void onResult(Object result, Request request) {
            showSystemOut("Send analytics: " + result);
            articleViews.markSentRecords();
            showLog(logTag, "Send analytics " + result);
        }

        @Override
        public void onError(Exception e, Request request) {
            showSystemOut("Send analytics error: " + e.getMessage());
            showLog(logTag, "Send analytics error: " + e.getMessage());
        }
    };

    /**
     * Passed to every request in this class. When a request reports a visit key, it becomes this
     * instance's current key.
     */
    private Request.ChangeHandler changeHandler = new Request.ChangeHandler() {
        public void onChange(String visitKey) {
            showSystemOut("Request change handler: change piano visit key");
            Piano.this.visitKey = visitKey;
        }
    };
    
    protected Context context;
    /**
     * Both tables are static, shared across instances and created once by initTables.
     */
    protected static ArticleViewTimesTable articleViewTimes;
    protected static ArticleViewsTable articleViews;
    protected User user;
    /**
     * Private so that instances come only from getInstance.
     */
    private Piano () {}
    protected Boolean allowLoginUI;
    protected Handler analyticsHandler;
    protected String visitKey;
    protected String clientId;
    protected String clientSecret;
    protected String uniqueId;
    protected Boolean inited = false;

    /**
     * Static state shared by the login, logout and dialog paths, so every instance sees the same
     * values.
     */
    protected static LoginResult loginResult;
    protected static ContentValues loginCredentials;
    protected static ContentValues invalidLoginAlert;


    //Global for all instances of this class
    private static Piano instance = null;
    private static String logTag = "Piano";
    /**
     * Public switch read by showLog: Log.d output appears only while it is true.
     */
    public static Boolean DEBUG = false;
    private static Object lock = new Object();
    /**
     * Static flag that is true while a login or invalid-login dialog is visible. Both dialog
     * methods return early while it is set.
     */
    protected static Boolean dialogShowing = false;
    protected Localization localizer = new Localization();

    /** The default expiration delay for articles*/
    public long getExpirationDelay() {
        return 14400l; // 4 hours * 3600 = 14 400 secs
    }

    public static void showLog(String tag, String msg) {
        if (Piano.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * A constant false, so showSystemOut prints nothing.
     */
    private static final Boolean systemOutEnabled = false;

    public static void showSystemOut(String msg) {
        if (systemOutEnabled) {
            System.out.println(msg);
        }
    }
}
