/*
 * Calls "verifylogin" in the user module and reports the raw user status string as the result.
 */
package eu.obrarix.net.user;

public class VerifyLoginRequest extends UserRequest {
	private static String methodName = "verifylogin";

	public VerifyLoginRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}
}
