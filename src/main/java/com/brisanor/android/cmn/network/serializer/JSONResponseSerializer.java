package com.brisanor.android.cmn.network.serializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will take the response and make it a json response
 */
public class JSONResponseSerializer implements NetworkRequestResponseSerializer{
	
	protected JSONObject responseJSON;
	
	@Override
	public void processResponse(String response) throws Exception {
		///if the response is not a valid json object (array for example) wrap it on a json object with a Results key. 
		try{
			// A top-level JSON array fails here and falls through to the wrapper below. Input that
			// is neither an object nor an array throws JSONException from the catch block.
			responseJSON = new JSONObject(response);
		}
		catch(JSONException e){
			responseJSON = new JSONObject();
			// For example, "[1,2]" becomes {"Results":[1,2]}.
			responseJSON.put("Results", new JSONArray(response));
		}
	}

	@Override
	public Object getSerializedResponse() {
		return responseJSON;
	}

}
