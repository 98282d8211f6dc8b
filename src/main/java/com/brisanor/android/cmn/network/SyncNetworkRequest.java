package com.brisanor.android.cmn.network;

import com.brisanor.android.cmn.interfaces.IJSONNetworkRequest;
import com.brisanor.android.cmn.network.serializer.JSONResponseSerializer;

import java.util.Date;

import org.json.JSONObject;

public class SyncNetworkRequest extends BaseCoverpageNetworkRequest implements IJSONNetworkRequest{
	
	/**
	 * Constructor.
	 * 
	 * @param currentDate the date sent to the server, in seconds since the epoch
	 */
	public SyncNetworkRequest(Date currentDate) {
		super(NetworkRequestMethod.GET, "Sync");
		this.setResponseSerializer(new JSONResponseSerializer());
		// Whole seconds since the epoch; any fraction of a second is dropped, so 1500 ms becomes
		// 1.
		this.setRequestParameter("date", Long.valueOf(currentDate.getTime() / 1000).toString());
		this.setRequestHeader("accept", "application/json");
	}
	
	/**
	 * Gets our JSON response back for this request.
	 * 
	 * @return A JSONObject or null if it failed
	 */
	public JSONObject
	getJSONResponse() {
		// This is null before a response arrives, and the cast fails if the body was not a JSON
		// object.
		return (JSONObject) this.getResponseSerializer().getSerializedResponse();
	}
	
}
