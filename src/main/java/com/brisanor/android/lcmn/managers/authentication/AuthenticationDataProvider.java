/*
 * Callback contract through which an authentication data source delivers either an error or the
 * fetched data.
 */
package com.brisanor.android.lcmn.managers.authentication;

public interface AuthenticationDataProvider {
    public static interface CompletionHandler {
        public void onComplete(Throwable error, Object authenticationData);
    }

    public void runWithCompletionHandler(CompletionHandler completionHandler);
}
