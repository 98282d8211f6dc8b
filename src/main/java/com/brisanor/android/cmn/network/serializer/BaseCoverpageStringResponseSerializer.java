/*
 * Keeps the raw response text and rejects a body equal to "KO", in any letter case, by throwing.
 */
package com.brisanor.android.cmn.network.serializer;

public class BaseCoverpageStringResponseSerializer implements
		NetworkRequestResponseSerializer {
	
	protected String responseString;

	@Override
	public void processResponse(String response) throws Exception {
		// Stored before the check, so getSerializedResponse still returns "KO" after a rejected
		// response.
		this.responseString = response;
		if (response.equalsIgnoreCase("KO")) {
			throw new Exception("Server failed response.");
		}
	}

	@Override
	public Object getSerializedResponse() {
		return responseString;
	}
	
}
