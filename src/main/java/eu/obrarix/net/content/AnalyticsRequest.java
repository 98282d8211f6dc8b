/*
 * Sends the "sendanalytics" method of the content module and turns the reply's status string into
 * a callback. "OK" gives a result, and "FAIL" gives an error built from the reply's error and code
 * fields. An unreadable status, or an error already stored in the inherited error field, gives an
 * error callback.
 */
package eu.obrarix.net.content;

import eu.obrarix.exceptions.PianoDataException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model class for request sent to "sendanalytics" method.
 */
public class AnalyticsRequest extends ContentRequest {

	private static String methodName = "sendanalytics";

	public AnalyticsRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

	@Override
	protected void handleResponse(JSONObject json) {
		// Holds the failure to read the status field, so it can be reported when neither the OK
		// branch nor the FAIL branch applies.
		JSONException brokenSettings = null;
		// the inherited status field keeps its previous value when there is no response
		if (json != null) {
			try {
				status = json.getString("status");
			} catch (JSONException e) {
				status = null;
				brokenSettings = e;
			}
		}
		if (status != null && status.equals("OK")) {
			requestHandler.onResult(status, this);
		} else if (status != null && status.equals("FAIL")) {
			try {
				requestHandler.onError(new PianoDataException(json.getString("error"),
						json.getInt("code")), this);
			} catch (JSONException e) {
				requestHandler.onError(e, this);
			}
			catch (NullPointerException e) {
				requestHandler.onError(e, this);
			}
		} else if (brokenSettings != null) {
			requestHandler.onError(brokenSettings, this);
		} else if (error != null) {
			requestHandler.onError(error, this);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
			handleResponse((JSONObject) result);
	}

}
