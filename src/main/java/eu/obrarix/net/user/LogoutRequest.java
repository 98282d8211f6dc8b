/*
 * Calls "logout" in the user module and reports ANONYMOUS when the reply's user status is
 * "anonymous", otherwise UNKNOWN.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano;

import org.json.JSONObject;

public class LogoutRequest extends UserRequest {
	private static String methodName = "logout";

	public LogoutRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

	/**
	 * Adds nothing to UserRequest's parsing, which fills user and userStatus.
	 */
	@Override
	protected JSONObject parseResponse(JSONObject json) {

		return super.parseResponse(json);
	}

	@Override
	protected void reportStatus() {
		if (this.userStatus.equals("anonymous")) {
			requestHandler.onResult(Piano.LoginResult.ANONYMOUS, this);
		} else {
			requestHandler.onResult(Piano.LoginResult.UNKNOWN, this);
		}
	}
}
