/*
 * Calls "packages" in the user module and turns data.user.packages from the reply into UserPackage
 * objects, each with its Subscription list. parseResponse only captures the user object.
 * handleData then parses the nested arrays through parseUserPackages, parseUserPackage,
 * parseSubscriptions and parseSubscription. The result is kept for getUserPackages, and the raw
 * reply goes to the result callback.
 */
package eu.obrarix.net.user;

import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPackagesRequest extends UserRequest {
	private ArrayList<UserPackage> userPackages;

	private static String methodName = "packages";

	public ArrayList<UserPackage> getUserPackages() {
		return this.userPackages;
	}

	public UserPackagesRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	/**
	 * Replaces UserRequest's parsing without calling it, so userStatus is never read here. A
	 * missing data or user object is only printed, not stored in error, and user then keeps its
	 * earlier value.
	 */
	@Override
	protected JSONObject parseResponse(JSONObject json) {

		try {
			JSONObject jsonData = json.getJSONObject("data");
			this.user = jsonData.getJSONObject("user");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;

	}

	/**
	 * Skips UserRequest's status check: a null user gives error 5001, and any missing key in the
	 * package tree gives 5002 and leaves userPackages unchanged.
	 */
	@Override
	protected void handleData(JSONObject json) {
		if (this.user != null) {
			try {
				JSONArray jsonPackages = this.user.getJSONArray("packages");
				
				this.userPackages = parseUserPackages(jsonPackages);
				requestHandler.onResult(json, this);
			} catch (JSONException e) {
				requestHandler.onError(new PianoDataException(
						"User packages parsing failed", 5002), this);
			}
		} else {
			requestHandler.onError(
					new PianoDataException("User does not exist", 5001),
					this);
		}
	}

	protected ArrayList<UserPackage> parseUserPackages(
			JSONArray jsonPackages) throws JSONException {
		ArrayList<UserPackage> packages = new ArrayList<UserPackage>();
		for (int i = 0; i < jsonPackages.length(); i++) {
			packages.add(parseUserPackage(jsonPackages.getJSONObject(i)));
		}
		return packages;
	}

	protected UserPackage parseUserPackage(JSONObject json) throws JSONException {
		UserPackage p = new UserPackage();
		p.setId(json.getLong("id"));
		p.setName(json.getString("name"));
		JSONArray jsonSubs = json.getJSONArray("subscriptions");
		p.setSubscriptions(parseSubscriptions(jsonSubs));
		return p;
	}

	protected ArrayList<Subscription> parseSubscriptions(
			JSONArray jsonSubscriptions) throws JSONException {
		
		ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
		int len = jsonSubscriptions.length();
		for(int i = 0; i<len; i++) {
			subscriptions.add(parseSubscription(jsonSubscriptions.getJSONObject(i)));
		}
		return subscriptions;
		
	}

	/**
	 * Start date, end date and subscription type are kept as the raw strings from the reply.
	 */
	protected Subscription parseSubscription(JSONObject json) throws JSONException {
		Subscription sub = new Subscription();
		sub.setId(json.getLong("id"));
		sub.setStartDate(json.getString("start_date"));
		sub.setEndDate(json.getString("end_date"));
		sub.setSubscriptionType(json.getString("subscription_type"));		
		return sub;
		
	}

	@Override
	protected String getMethodName() throws UnsupportedOperationException {
		return methodName;
	}

}
