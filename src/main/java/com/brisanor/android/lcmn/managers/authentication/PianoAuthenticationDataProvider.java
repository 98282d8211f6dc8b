/*
 * Passes the stored credentials to the Piano singleton's logUserIn and forwards either the
 * exception or the LoginResult to the completion handler. PianoAuthenticationStrategy casts the
 * non-error result back to Piano.LoginResult.
 */
package com.brisanor.android.lcmn.managers.authentication;

import eu.obrarix.Piano;

public class PianoAuthenticationDataProvider 
	implements AuthenticationDataProvider {

	// ------------------------------------------------------------
	// Private Instance Variables
	// ------------------------------------------------------------
	private String username;
	private String password;

	// ------------------------------------------------------------
	// Initializers
	// ------------------------------------------------------------
	public PianoAuthenticationDataProvider(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	// ------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------
	@Override
	public void runWithCompletionHandler(final CompletionHandler completion) {
		Piano.getInstance().logUserIn(username, password, new Piano.LoginHandler() {
			@Override
			public void onLoginResult(Piano.LoginResult result, Exception throwable) {
				// Only one of the two arguments is ever non-null, so a non-null error marks
				// failure.
				if (throwable != null) {
					completion.onComplete(throwable, null);
				} else {
					completion.onComplete(null, result);
				}
			}
		});
	}
	
}
