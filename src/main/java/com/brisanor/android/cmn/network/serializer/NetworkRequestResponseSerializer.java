package com.brisanor.android.cmn.network.serializer;

/**
 * Implementations keep the result of the last processResponse call; getSerializedResponse returns
 * it until the next call replaces it.
 */
public interface NetworkRequestResponseSerializer {

	/**
	 * This function receives the string response, and needs to 
	 * parse or transform the string into his type of wrapper object
	 * @param response
	 * @throws Exception generally related with the parsing procedure
	 */
	public void processResponse(String response) throws Exception;

	
	/**
	 * Return the serialized response to the processResponse function
	 * This object needs to be hold to return on demand.
	 * @return an object that is the serialized version of the response
	 */
	public Object getSerializedResponse();

}
