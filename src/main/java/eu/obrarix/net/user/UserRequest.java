/*
 * Base for "user" module requests: parseResponse pulls data.user and its status into shared
 * fields, and handleData reports an error when the status is absent or empty. Otherwise handleData
 * calls reportStatus, which subclasses override to map the status. prepareParams adds the device's
 * unique id and visit key to the request parameters when they are set.
 */
package eu.obrarix.net.user;

import eu.obrarix.Piano;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.net.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic models class for requests needed for user operations.
 */
public class UserRequest extends Request {
	protected JSONObject user;
	protected String userStatus;

	public UserRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getModule() throws UnsupportedOperationException {
		return "user";
	}

	@Override
	protected JSONObject parseResponse(JSONObject json) {

		// Each missing key stops the reads at that point: the exception goes to error, and fields
		// not yet reached keep their earlier values.
		try {
			JSONObject jsonData = json.getJSONObject("data");
			this.user = jsonData.getJSONObject("user");
			this.userStatus = this.user.getString("status");
		} catch (JSONException e) {
			this.error = e;
		}

		return super.parseResponse(json);
	}

	@Override
	protected void handleData(JSONObject json) {
		if (this.userStatus == null || this.userStatus.length() == 0) {
			requestHandler.onError(new PianoDataException("User status does not exist", 5000),
					this);
		} else {
			reportStatus();
		}
	}

	protected void reportStatus() {
		requestHandler.onResult(this.userStatus, this);
	}

	@Override
	protected void prepareParams() {
		super.prepareParams();
		// identify the device and visit when those values are known
		if (Piano.getInstance().getUniqueId() != null
				&& Piano.getInstance().getUniqueId().length() != 0) {
			params.add("unique_id", Piano.getInstance().getUniqueId());
		}
		if (Piano.getInstance().getPianoVisitKey() != null
				&& Piano.getInstance().getPianoVisitKey().length() != 0) {
			String deviceToken = new String(Piano.getInstance().getPianoVisitKey());

			params.add("piano_visit_key", deviceToken);
		}
		
	}

}
