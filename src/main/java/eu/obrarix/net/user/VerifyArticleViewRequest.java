/*
 * Calls "verify" in the user module for one article view. readParams copies article_id, service_id
 * and article_string back out of the request parameters, and parseResponse keeps
 * data.pageview_data. handleData then maps the user's status to a VerifyArticleViewResult.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyArticleViewRequest extends UserRequest {

	protected String pageviewData;
	protected String articleId;
	protected String serviceId;
	protected String articleString;

	private static String methodName = "verify";
	private static String pageviewDataKey = "pageview_data";

	public VerifyArticleViewRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	public String getPageviewData() {
		return pageviewData;
	}
	
	public String getArticleId() {
		return articleId;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	

	@Override
	protected void readParams() {
		super.readParams();
		articleId = params.get((Object) "article_id");
		serviceId = params.get((Object) "service_id");
		articleString = params.get((Object) "article_string");
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

	@Override
	protected JSONObject parseResponse(JSONObject json) {
		// A missing pageview_data sets error, but parsing still continues in UserRequest; if that
		// also fails, its exception replaces this one in error.
		try {
			JSONObject jsonData = json.getJSONObject("data");
			this.pageviewData = jsonData.getString(pageviewDataKey);

		} catch (JSONException e) {
			error = e;
		}

		return super.parseResponse(json);
	}

	/**
	 * Reads the status again from user rather than from userStatus, which skips UserRequest's
	 * empty-status check. A missing status field is reported as an error, and a status matching
	 * none of the five strings produces no callback.
	 */
	@Override
	protected void handleData(JSONObject json) {
		String status;
		try {
			status = this.user.getString("status");
		} catch (JSONException e) {
			requestHandler.onError(e, this);
			return;
		}

		if (status.equals("unlogged")) {
			requestHandler.onResult(Piano.VerifyArticleViewResult.UNLOGGED, this);
		} else if (status.equals("logged-access")) {
			requestHandler.onResult(Piano.VerifyArticleViewResult.LOGGEDACCESS, this);
		} else if (status.equals("logged-no-access")) {
			requestHandler.onResult(Piano.VerifyArticleViewResult.LOGGEDNOACCESS, this);
		} else if (status.equals("anonymous-access")) {
			requestHandler.onResult(Piano.VerifyArticleViewResult.ANONYMOUSACCESS, this);
		} else if (status.equals("anonymous-no-access")) {
			requestHandler.onResult(Piano.VerifyArticleViewResult.ANONYMOUSNOACCESS, this);
		}
	}
}
