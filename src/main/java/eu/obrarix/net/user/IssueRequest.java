/*
 * Request for method "issue.get" of the "user" module; it inherits UserRequest's parsing and
 * status handling and exposes its issue list through getIssues.
 */
package eu.obrarix.net.user;

import eu.obrarix.data.Issue;

import java.util.ArrayList;

/**
 * Data model class for request sent to "issue.get" method.
 */
public class IssueRequest extends UserRequest {
	private ArrayList<Issue> issues;
	private static String methodName = "issue.get";

	public IssueRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}
	
	public ArrayList<Issue> getIssues() {
		return issues;
	}

	

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

}
