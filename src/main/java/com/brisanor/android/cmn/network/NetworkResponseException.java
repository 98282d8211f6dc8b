package com.brisanor.android.cmn.network;

/**
 * Thrown for statuses outside 100 to 299, carrying the code and the parsed or raw error body.
 */
public class NetworkResponseException extends Exception {
	
	/**
	 * The status code returned in this exception
	 */
	private int statusCode;
	
	/**
	 * The response data returned in this exception
	 */
	private Object response = null;
	
	/**
	 * Returns any additional response data that was passed along with this
	 * exception.
	 * 
	 * @return A data object associated with this exceptions cause
	 */
	public Object
	getResponse() {
		return this.response;
	}
	
	/**
	 * Returns the status code of the response that caused this exception.
	 * 
	 * @return The response status code
	 */
	public int
	getStatusCode() {
		return this.statusCode;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param code The status code of this response.
	 * @param detailMessage The error message that caused this exception to be thrown.
	 * @param response The serialized response associated with this error
	 */
	public NetworkResponseException(int code, String detailMessage, Object response) {
		super(detailMessage);
		
		statusCode = code;
		this.response = response;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param code The status code of this response.
	 * @param detailMessage The error message that caused this exception to be thrown.
	 */
	public	NetworkResponseException(int code, String detailMessage){
		// Creates an exception with no response body attached.
		this(code, detailMessage, null);
	}
	
}
