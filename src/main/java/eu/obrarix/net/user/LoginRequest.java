/*
 * Calls "login" in the user module and maps the user status to a LoginResult.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano;

/**
 * Data model class for request sent to "login" method.
 */
public class LoginRequest extends UserRequest {
	private static String methodName = "login";

	public LoginRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

	/**
	 * Runs only after UserRequest.handleData has checked that userStatus is non-empty; "logged"
	 * and "anonymous" map directly, and any other value gives UNKNOWN.
	 */
	@Override
	protected void reportStatus() {
		if (this.userStatus.equals("logged")) {
			requestHandler.onResult(Piano.LoginResult.LOGGED, this);
		} else if (this.userStatus.equals("anonymous"))	{
			requestHandler.onResult(Piano.LoginResult.ANONYMOUS, this);
		} else {
			requestHandler.onResult(Piano.LoginResult.UNKNOWN, this);
		}
	}

}
