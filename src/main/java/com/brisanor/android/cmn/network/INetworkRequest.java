package com.brisanor.android.cmn.network;

import java.io.File;

/**
 * This interface should be implemented by all network requests.
 * 
 */
public interface INetworkRequest {
	
	public interface ProgressHandler {
		/**
		 * Totals are ints, so files past the int range cannot be reported correctly; totalBytes
		 * may be -1 when the length is unknown.
		 */
		public void onProgress(int bytesReceived, int totalBytes);
	}
	
	/**
	 * This interface should be implemented by any object which wishes to be
	 * notified on completion.
	 * 
	 */
	public interface CompletionHandler {
		public void onError(Exception e);
		/**
		 * The argument is the serialized response, null, or the request itself, depending on the
		 * request type.
		 */
		public void onSuccess(Object o);
	}
	
	/**
	 * Sets a parameter for this request. This adds it to a query string or
	 * a POST body.
	 * 
	 * @param key The key for the parameter
	 * @param value The value for the parameter
	 */
	public void setRequestParameter(String key, String value);
	
	/**
	 * Sets a parameter for this request. This adds it to a query string or
	 * a POST body.
	 * 
	 * @param key The key for the parameter
	 * @param value The value for the parameter
	 */
	public void setRequestParameter(String key, int value);
	
	/**
	 * Sets a parameter for this request to be interpreted as a file path. This 
	 * is for use in file uploads. For a PUT, this can be used to set the only 
	 * parameter for the request, and it will upload this file instead of 
	 * multipart.
	 * 
	 * @param key The key for the file upload parameter
	 * @param file The file
	 */
	public void setRequestParameter(String key, File file);
	
	/**
	 * Sets a request header for the given key and value.
	 * 
	 * @param key The key for the header
	 * @param value The value for the header
	 */
	public void setRequestHeader(String key, String value);
	
	/**
	 * Runs the network request.
	 * 
	 * @return the serialized response, if available
	 * 
	 * @throws Exception Thrown if there was an exception along the way. 
	 */
	public Object run() throws Exception;
	
	/**
	 * Runs the network request in a separate thread and calls the method
	 * passed in as a parameter when it is complete.
	 * 
	 * @param completionHandler The completion handler that will be used to
	 * 			return our response to.
	 */
	public void runWithCompletionHandler(CompletionHandler completionHandler);
	
	/**
	 * Cancels our network request currently running in the background if
	 * it was loaded using the runWithCompletionHandler method.
	 */
	public void cancel();
	
}
