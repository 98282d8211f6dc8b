/*
 * Carries whether the user is logged in after an authentication status change.
 */
package com.brisanor.android.lcmn.events;

public class AuthenticationStatusChangedEvent {
	public boolean isUserLoggedIn = false;
	public AuthenticationStatusChangedEvent(boolean isUserLoggedInLocal){
		isUserLoggedIn=isUserLoggedInLocal;
	}
}
