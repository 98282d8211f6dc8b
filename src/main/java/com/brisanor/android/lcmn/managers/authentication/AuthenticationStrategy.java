/*
 * Base for authentication strategies: it keeps the data provider given to its constructor and
 * defines the one-argument completion callback, while its own run method does nothing, so
 * subclasses supply the work.
 */
package com.brisanor.android.lcmn.managers.authentication;

public class AuthenticationStrategy {
    public interface CompletionHandler {
        public void onComplete(Throwable error);
    }

    protected AuthenticationDataProvider dataProvider;
    public AuthenticationDataProvider getDataProvider() {
        return dataProvider;
    }

    public AuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void runWithCompletionHandler(CompletionHandler completionHandler) {

    }
}
