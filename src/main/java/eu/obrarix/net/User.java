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


    public void sendArticle(String id, String serviceId, String html, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        VerifyArticleViewRequest request = new VerifyArticleViewRequest(requestHandler, changeHandler);

        request.getParams().addParam("article_id", id);
        request.getParams().addParam("service_id", serviceId);
        request.getParams().addParam("article_string", html);

        request.send();
    }

    public void verifyLogin(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        VerifyLoginRequest request = new VerifyLoginRequest(requestHandler, changeHandler);
        request.send();
        Piano.showLog(TAG,"Verify login");
    }

    public void login(RequestHandler requestHandler, String username, String password, Request.ChangeHandler changeHandler) {
        LoginRequest request = new LoginRequest(requestHandler, changeHandler);
        request.getParams().addParam("username", username);
        request.getParams().addParam("password", password);
        request.send();
        Piano.showLog(TAG, "Try Login with username = " + username);
    }

    public void logout(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        LogoutRequest request = new LogoutRequest(requestHandler, changeHandler);
        request.send();
    }

    public void checkAccess(String serviceId, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        UserPackagesRequest request = new UserPackagesRequest(requestHandler, changeHandler);
        request.getParams().addParam("service_id", serviceId);
        request.send();
    }

    public void checkPackageAccess(String packageId, String serviceId, RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        UserPackagesRequest request = new UserPackagesRequest(requestHandler, changeHandler);
        request.getParams().addParam("package_id", packageId);
        request.getParams().addParam("service_id", serviceId);
        request.send();
    }

    public void getUserInfo(RequestHandler requestHandler, Request.ChangeHandler changeHandler) {
        IssueRequest request = new IssueRequest(requestHandler, changeHandler);
        request.send();
    }


    public interface RequestHandler extends Request.RequestHandler {
    }

}
