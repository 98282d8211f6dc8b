/*
 * Passes the response text through unchanged and holds it for getSerializedResponse, which returns
 * null before processResponse runs.
 */
package com.brisanor.android.cmn.network.serializer;

public class StringResponseSerializer implements NetworkRequestResponseSerializer {
	
	String responseString;
	@Override
	public void processResponse(String response) throws Exception {
		responseString = response;
	}

	@Override
	public Object getSerializedResponse() {
		return responseString;
	}

}
