/*
 * Entry point for account and content-access calls. Each method builds a fresh request object,
 * adds its parameters and sends it, and results arrive asynchronously at the given handlers. A new
 * request is needed per call because each one can execute only once. Parameters are added before
 * send so that the signature covers them, and both handlers must be non-null because Request
 * rejects null handlers.
 */
package eu.obrarix.net;

import eu.obrarix.Piano;
import eu.obrarix.net.user.IssueRequest;
import eu.obrarix.net.user.LoginRequest;
import eu.obrarix.net.user.LogoutRequest;
import eu.obrarix.net.user.UserPackagesRequest;
import eu.obrarix.net.user.VerifyLoginRequest;
import eu.obrarix.net.user.VerifyArticleViewRequest;

public class User {
    private static String TAG = "User";


    /**
     * Sends the article id, service id and article markup as article_id, service_id and
     * article_string.
     */
    public void verifyArticleView(String id, String serviceId, String html, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        VerifyArticleViewRequest request = new VerifyArticleViewRequest(requestHandler, changeHandler);

        request.getParams().add("article_id", id);
        request.getParams().add("service_id", serviceId);
        request.getParams().add("article_string", html);

        request.send();
    }

    public void getLoginState(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        VerifyLoginRequest request = new VerifyLoginRequest(requestHandler, changeHandler);
        request.send();
        // Logged after send returns, while the request is still running in the background.
        Piano.showLog(TAG,"Verify login");
    }

    /**
     * The username is written to the log, and the password is sent only as a request parameter.
     */
    public void logIn(RequestHandler requestHandler, String username, String password, Request.ChangeHandler changeHandler) {
        LoginRequest request = new LoginRequest(requestHandler, changeHandler);
        request.getParams().add("username", username);
        request.getParams().add("password", password);
        request.send();
        Piano.showLog(TAG, "Try Login with username = " + username);
    }

    public void logOut(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        LogoutRequest request = new LogoutRequest(requestHandler, changeHandler);
        request.send();
    }

    public void getUserPackages(String serviceId, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        UserPackagesRequest request = new UserPackagesRequest(requestHandler, changeHandler);
        request.getParams().add("service_id", serviceId);
        request.send();
    }

    /**
     * Same as the shorter overload, but also sends package_id to narrow the result.
     */
    public void getUserPackages(String serviceId, String packageId, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        UserPackagesRequest request = new UserPackagesRequest(requestHandler, changeHandler);
        request.getParams().add("package_id", packageId);
        request.getParams().add("service_id", serviceId);
        request.send();
    }

    public void getUserIssues(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        IssueRequest request = new IssueRequest(requestHandler, changeHandler);
        request.send();
    }


    /**
     * Adds nothing to Request.RequestHandler, so any implementation is accepted wherever the base
     * handler type is expected.
     */
    public interface RequestHandler extends Request.RequestHandler {
    }

}
