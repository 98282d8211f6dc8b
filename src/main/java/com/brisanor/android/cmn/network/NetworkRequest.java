package com.brisanor.android.cmn.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisanor.android.cmn.network.serializer.JSONResponseSerializer;
import com.brisanor.android.cmn.network.serializer.NetworkRequestResponseSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A network request that can run synchronously or spawn a thread to perform
 * the request so that it does not tie up our UI thread.
 * 
 */
public class NetworkRequest implements INetworkRequest {
	
	/**
	 * The duration of time that connections will wait before timing out when
	 * retrieving our data
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	
	/**
	 * The interval of time we want to dispatch progress updates from
	 */
	private static final int PROGRESS_DISPATCH_INTERVAL = 500;
	
	/**
	 * Has this request been canceled
	 */
	protected boolean isCanceled;
	
	/**
	 * Any length of time the client will wait for a response before timing out
	 */
	protected int connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
	
	/**
	 * The determined content type for this post
	 */
	protected String contentType = "application/json";
	
	/**
	 * Any ssl socket factory we want to use in our network requests
	 */
	protected SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * The method used when making this call
	 */
	public static enum NetworkRequestMethod {
		GET,
		POST,
		PUT,
		DELETE,
	}
	
	/**
	 * A message constant for notifying our handler we just received a complete request. 
	 */
	private static final int REQUEST_COMPLETE_WHAT = 101;
	
	/**
	 * A message constant for notifying our handler of any progress update
	 */
	private static final int REQUEST_PROGRESS_WHAT = 102;
	
	/**
	 * The base url of the request
	 */
	protected String baseURL;
	
	/**
	 * The composed string response we've generated from our call
	 */
	protected String responseString;
	
	/**
	 * The error string that was returned in the response (if any)
	 */
	protected String errorString;
	
	/**
	 * The response code that was returned in the response
	 */
	protected int responseStatusCode;
	
	/**
	 * The response message that was returned in the response
	 */
	protected String responseMessage;
	
	/**
	 * The method used to perform the call
	 */
	protected NetworkRequestMethod method;
	
	/**
	 * Any error we may have reported in our call
	 */
	protected Exception error;
	
	/**
	 * A serializer used to wrap our returned data
	 */
	protected NetworkRequestResponseSerializer responseSerializer;
	
	/**
	 * A local file to store this file after it's downloaded
	 */
	protected String downloadDestination;
	
	/**
	 * Any params for this request
	 */
	protected HashMap<String, String> params;
	
	/**
	 * Any headers for this request
	 */
	protected HashMap<String, String> headers;
	
	/**
	 * Completion handler
	 */
	protected CompletionHandler completionHandler;
	
	/**
	 * A thread used for loading this request
	 */
	private Thread thread;
	
	/**
	 * A handler on the main looper that receives completion and progress
	 * messages from the request thread.
	 */
	private Handler mainThreadHandler;
	
	/**
	 * A progress handler.
	 */
	private INetworkRequest.ProgressHandler progressHandler;
	
	/**
	 * The current amount of bytes we've read
	 */
	protected int bytesRead;
	
	/**
	 * The total amount of bytes we want to read
	 */
	protected int bytesTotal;
	
	/**
	 * True if a file parameter was set, so the request body is written manually
	 */
	protected boolean customOutputStream;
	
	/**
	 * Static variables used for multipart form variables
	 */
	private static String HYPHENS = "--";
	/**
	 * Fixed boundary for multipart bodies; a part whose content contains this text would break the
	 * body apart.
	 */
	private static String BOUNDARY = "Boundary_4_1912464105_1432329372359";
	/**
	 * Written with writeShort, this value becomes the two bytes carriage return and line feed.
	 */
	private static short CRLF = 3338;
	
	/**
	 * Has this request been canceled?
	 * 
	 * @return a boolean determining whether or not this request was canceled
	 */
	public boolean
	wasCanceled() {
		return this.isCanceled;
	}
	
	/**
	 * Gets the response string for this request
	 * 
	 * @return A string holding the response for this request
	 */
	public String 
	getResponseString() {
		return this.responseString;
	}
	
	/**
	 * Returns any error that was thrown from this request.
	 * 
	 * @return An exception (if one occurred)
	 */
	public Exception
	getError() {
		return this.error;
	}
	
	/**
	 * Gets the response serializer associated with this request.
	 * 
	 * @return A response serializer
	 */
	public NetworkRequestResponseSerializer
	getResponseSerializer() {
		return this.responseSerializer;
	}
	
	/**
	 * Sets the response serializer for this request.
	 * 
	 * @param responseSerializer A response serializer to be associated with this
	 * 							 request.
	 */
	public void 
	setResponseSerializer(NetworkRequestResponseSerializer responseSerializer) {
		this.responseSerializer = responseSerializer;
	}
	
	/**
	 * Sets a progress handler for this file request.
	 * 
	 * @param progressHandler A progress handler
	 */
	public void
	setProgressHandler(INetworkRequest.ProgressHandler progressHandler) {
		this.progressHandler = progressHandler;
	}
	
	/**
	 * Sets the download destination for this request.
	 * @param downloadDestination The local path where this file should be downloaded to
	 */
	public void
	setDownloadDestination(String downloadDestination) {
		this.downloadDestination = downloadDestination;
	}
	
	/**
	 * Gets any connect timeout set for this request
	 * 
	 * @return The connection timeout value set for this request
	 */
	public int
	getConnectTimeout() {
		return this.connectTimeout;
	}
	
	/**
	 * Sets an optional connection timeout value for us to make the original
	 * connection to our server.
	 * 
	 * @param connectTimeout The amount of time for our connection to take
	 */
	public void
	setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Gets any set ssl socket factory for this request
	 * 
	 * @return The socket factory set for this request (if any)
	 */
	public SSLSocketFactory
	getSSLSocketFactory() {
		return this.sslSocketFactory;
	}
	
	/**
	 * Sets an optional ssl socket factory value for us to use in our request
	 * 
	 * @param sslSocketFactory An SSLSocketFactory used for our request
	 */
	public void
	setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * Constructor.
	 * 
	 * @param baseURL The base url used in sending the request
	 * @param method The method used when sending our request
	 */
	public NetworkRequest(String baseURL, NetworkRequestMethod method){
		super();
		
		this.baseURL = baseURL;
		this.method = method;
	}
	
	/**
	 * Sets a parameter for this request. This adds it to a query string or
	 * a POST body.
	 * 
	 * @param key The key for the parameter
	 * @param value The value for the parameter
	 */
	public void
	setRequestParameter(String key, String value) {
		this.createParamsIfNeeded();
		this.params.put(key, value);
	}
	
	/**
	 * Sets a parameter for this request. This adds it to a query string or
	 * a POST body.
	 * 
	 * @param key The key for the parameter
	 * @param value The value for the parameter
	 */
	public void
	setRequestParameter(String key, int value) {
		this.setRequestParameter(key, Integer.toString(value));
	}
	
	/**
	 * Sets a parameter for this request to be interpreted as a file path. This 
	 * is for use in file uploads. For a PUT, this can be used to set the only 
	 * parameter for the request, and it will upload this file instead of 
	 * multipart.
	 * 
	 * @param key The key for the file upload parameter
	 * @param file The file
	 */
	public void
	setRequestParameter(String key, File file) {
		// Only the path is stored; once this flag is set, the whole POST or PUT body is written by
		// writeOutputStream.
		this.setRequestParameter(key, file.getAbsolutePath());
		customOutputStream = true;
	}
	
	/**
	 * Sets a request header for the given key and value.
	 * 
	 * @param key The key for the header
	 * @param value The value for the header
	 */
	public void 
	setRequestHeader(String key, String value) {
		this.createHeadersIfNeeded();
		this.headers.put(key, value);
	}
	
	/**
	 * Runs the network request.
	 * 
	 * @return the serialized response, if available
	 * 
	 * @throws Exception Thrown if there was an exception along the way. 
	 * 				i.e. a NetworkResponseException
	 */
	public Object
	run() throws Exception {
		//-- if there wasn't a response serializer set for this request,
		//-- use the json one as the default
		//--
		if (this.responseSerializer == null && this.downloadDestination == null) {
			// A download with no serializer gets none, and a response string is never set for a
			// successful download, so the null serializer is never used.
			this.setResponseSerializer(new JSONResponseSerializer());
		}
		
		this.executeRequest();
		
		//-- server errors are thrown as network exceptions
		//--
		if(this.responseString != null && this.responseString.length() > 0) {
			// Empty or missing bodies skip parsing and return null rather than calling the
			// serializer.
			this.responseSerializer.processResponse(responseString);
			return responseSerializer.getSerializedResponse();
		}

		return null;
	}
	
	/**
	 * Runs the network request in a separate thread and calls the method
	 * passed in as a parameter when it is complete.
	 * 
	 * @param completionHandler The completion handler that will be used to
	 * 			return our response to.
	 */
	public void
	runWithCompletionHandler(final CompletionHandler completionHandler) {
		//-- set our completion handler
		//--
		this.completionHandler = completionHandler;
		if (this.mainThreadHandler == null) {
			// The handler posts to the main looper, so completion and progress callbacks always
			// run on the UI thread, whatever thread called this.
			this.mainThreadHandler = new Handler(Looper.getMainLooper(), this.mainThreadCallback);
		}
		
		//-- if there wasn't a response serializer set for this request,
		//-- use the json one as the default
		//--
		if (this.responseSerializer == null && this.downloadDestination == null) {
			this.setResponseSerializer(new JSONResponseSerializer());
		}
		
		//-- create a thread
		//--
		this.thread = new Thread(){
			@Override
			public void run() {
				try {
					//-- execute this request to retrieve our response
					executeRequest();
					// Parsing happens on the worker thread, so the main thread only reads the
					// finished result.
					if(responseString != null && responseString.length() > 0) {
						getResponseSerializer().processResponse(responseString);
					} 
					
					//-- in the case of a custom thread killing it here so that we
					//-- can almost assure that we've called cancel on our thread
					//-- and don't return an incomplete response for any reason.
					//--
					if (this.isInterrupted()) {
						throw new InterruptedException();
					}
				} catch (InterruptedException e) {
					//-- do nothing on an interrupted error as this is handled by
					//-- the thread as canceled below.
					//--
				} catch(Exception e) {
					// The error is kept for onRequestCompleted; network errors become onError
					// there.
					error = e;
				}
				
				//-- clear all progress messages before we dispatch a complete
				//-- message as we don't want to double dispatch.
				//--
				mainThreadHandler.removeMessages(REQUEST_PROGRESS_WHAT);
				
				//-- dispatch a completed message back to the main thread
				//--
				if (!this.isInterrupted()){
					mainThreadHandler.sendEmptyMessage(REQUEST_COMPLETE_WHAT);
				} else {
					//-- in the case we have a killed thread, we don't want to hold our current
					//-- completion handler that's specific to our client which killed us because
					//-- our main thread will ultimately stop listening while this thread hangs
					//-- around until data is returned as this class maintains a reference to that client
					//-- and can hold it hostage for a long time.
					//--
					NetworkRequest.this.completionHandler = null;
				}
			}
		};
		
		//-- start our thread
		//--
		this.thread.start();
	}
	
	/**
	 * Cancels our network request currently running in the background if
	 * it was loaded using the runWithCompletionHandler method.
	 */
	public void
	cancel() {
		//-- if our thread is running, stop it.
		//--
		if (this.thread != null){
			// The flag is set before the interrupt, so wasCanceled is true before the worker sees
			// the interrupt.
			this.isCanceled = true;
			this.thread.interrupt();
			// Clearing the field makes a second cancel a no-op; a request run only with run() has
			// no thread and cannot be canceled.
			this.thread = null;
		}
	}
	
	/**
	 * Creates a dictionary to use for our parameters if one hasn't already been created.
	 */
	protected void 
	createParamsIfNeeded() {
		//-- if our params hash map hasn't been created, allocate its memory space
		//--
		if(this.params == null) {
			this.params = new HashMap<String, String>();
		}
	}
	
	/**
	 * Creates a dictionary to use for our headers if one hasn't already been created
	 */
	protected void
	createHeadersIfNeeded() {
		//-- if our headers dictionary hasn't been created, allocate the memory for it
		//--
		if (this.headers == null) {
			this.headers = new HashMap<String, String>();
		}
	}
	
	/**
	 * Performs the request on the current thread, storing the response string
	 * or writing the response to the download destination.
	 * 
	 * @throws Exception a NetworkResponseException for error status codes, or
	 * 				any exception raised while connecting or reading
	 */
	private void
	executeRequest() throws Exception {
		String urlPath = baseURL;
		// Uses "&" when the base url already has a query string, so parameters are appended rather
		// than starting a second "?".
		String queryPrefix = (baseURL.indexOf("?") == -1) ? "?" : "&";
		StringBuilder builder = null;
		HttpURLConnection connection = null;
		
		try {
			//-- if this request is a get or delete, set all parameters on our url
			//--
			if (method == NetworkRequestMethod.GET ||
				method == NetworkRequestMethod.DELETE) {
				String query = getQuery(params);
				
				if (query != null && query.length() > 0) {
					urlPath += queryPrefix + query;
				}
			}
			
			//-- check for interruptions
			//--
			if (Thread.interrupted()) {
				// An interrupt before connecting returns quietly instead of throwing, so the
				// caller sees no result and no error.
				return;
			}
			
			//-- add them to our connection and return the entity returned from the server
			URL url = new URL(urlPath);
			// No read timeout is set, so only the connect step is bounded by connectTimeout.
			connection = (HttpURLConnection) url.openConnection();
			
			//-- setup our connection parameters (and headers where appropriate)
			connection.setConnectTimeout(connectTimeout);
			
			//-- persist any ssl socket settings
			//--
			if (this.sslSocketFactory != null 
			&& connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
				httpsConnection.setSSLSocketFactory(this.sslSocketFactory);
			}
			
			//-- check for interruptions
			//--
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			//-- add any headers to our request
			//--
			if (headers != null && headers.size() > 0) {
				Iterator<String> it = headers.keySet().iterator();
				
				while(it.hasNext()) {
					String key = it.next();
					connection.setRequestProperty(key, headers.get(key));
				}
			}
			
			//-- set our method type
			//--
			switch(method) {
				case POST:
					connection.setRequestMethod("POST");
					break;
				case PUT:
					connection.setRequestMethod("PUT");
					break;
				case DELETE:
					connection.setRequestMethod("DELETE");
					break;
				default:
					connection.setRequestMethod("GET");
			}
			
			//-- if we're doing a post or a put, set our raw post data on
			//-- our output stream
			//--
			if ((method == NetworkRequestMethod.POST ||
				 method == NetworkRequestMethod.PUT) &&
				params != null && params.size() > 0) {
				
				//-- mark our connection as having output
				//--
				connection.setDoOutput(true);
				
				//-- check for interruptions
				//--
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				
				//-- see if we have a custom post stream that we want to perform manual
				//-- input writing on
				//--
				if (customOutputStream) { 
					//-- in the case where we're handling streams ourselves, pass on the 
					//-- httpsURLConnection that allows us to handle output streams ourselves.
					//-- note: this disables all caching and buffering as the file could potentially
					//-- be huge.
					//--
					connection.setChunkedStreamingMode(0);
					writeOutputStream(connection);
					
				} else if (this.params.size() == 1) {
					//-- if there's only 1 parameter passed in, just write the value of this
					//-- parameters as the raw post body.
					//--
					
					//-- update our content header for this feed to reflect our content type
					//--
					connection.setRequestProperty("Content-Type", this.contentType);
					
					//-- get our output stream and write the byte array of our parameter as the entire body
					//--
					OutputStream out = connection.getOutputStream();
					Iterator<String> it = params.keySet().iterator();
					// With a single parameter its value alone is the body, and its key is never
					// sent.
					out.write(params.get(it.next()).getBytes("UTF-8"));
					out.close();
					
				} else {
					//-- if no specific post stream has been set, just write the parameters as normal
					//-- input string data.
					//--
					
					//-- create all of our key=value strings for this get request
					//--
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					String query = getQuery(params);
					
					//-- get our output stream to begin writing
					//--
					OutputStream out = connection.getOutputStream();
					BufferedOutputStream bufout = new BufferedOutputStream(out);
					
					//-- write our data to our buffered output stream and close
					//--
					bufout.write(query.getBytes("UTF-8"));
					bufout.close();
				}
			}
			
			//-- check for interruptions
			//--
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			//-- perform the request
			//--
			responseStatusCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			// This is -1 when the server sends no length, and for a resumed download it counts
			// only the remaining bytes.
			bytesTotal = connection.getContentLength();
			
			//-- get the input stream (if no error stream is available)
			//-- there should be one if responseCode > 300
			//--
			InputStream inputStream = null;
			// Codes 100 to 299 read the normal stream; everything else reads the error stream,
			// which may be null for an empty error body.
			if (responseStatusCode < 300 && responseStatusCode >= 100) {
				inputStream = connection.getInputStream();
			} else {
				inputStream = connection.getErrorStream();
			}
			
			//-- check for interruptions
			//--
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			//-- if we have a download destination, write to that, otherwise
			//-- return our stream as our string response.
			//--
			if (this.downloadDestination != null && responseStatusCode < 300 && responseStatusCode > 100) {
				
				//-- in the case we have a partially downloaded file in our destination
				//-- that we're writing to, we want to include that total size and bytes
				//-- read up front.
				//--
				File downloadDestinationFile = this.getDownloadDestinationFile();
				if (downloadDestinationFile != null && downloadDestinationFile.exists()) {
					// Progress for a resumed download counts the bytes already on disk, so 1200 on
					// disk plus 800 sent gives a total of 2000.
					this.bytesRead = (int)this.getDownloadDestinationFile().length();
					this.bytesTotal += this.bytesRead;
				}
				
				//-- create a file from the response and perform our stream write
				//-- to that file's location. in the case we already have a file saved
				//-- download destination, append the data onto the end as we've already
				//-- added that data to our response (see "Range" header addition above).
				//--
				BufferedOutputStream bufout = new BufferedOutputStream(
					new FileOutputStream(this.downloadDestination, true)
				);
				
				//-- read through the returned data 
				//--
				int bytesCopied = 0;
				// One megabyte per read keeps the number of writes and interrupt checks low for
				// large files.
				byte[] buffer = new byte[1024 * 1024];
				while ((bytesCopied = inputStream.read(buffer)) > -1) {
					//-- update our number of bytes read and write this data to our
					//-- output stream.
					//--
					bufout.write(buffer, 0, bytesCopied);
					bytesRead += bytesCopied;
					
					//-- if our thread was interrupted, just close the buffers
					//-- and delete the file we were creating
					//--
					if (Thread.interrupted()) {
						bufout.flush();
						bufout.close();
						// Subclasses may keep the partial file so a later request can resume it.
						this.deleteDestinationFileWithInterruptedDownload();
						throw new InterruptedException();
					}
					
					//-- check to see if we need progress updates
					//--
					if (this.progressHandler != null 
					&& this.mainThreadHandler != null
					&& !this.mainThreadHandler.hasMessages(REQUEST_PROGRESS_WHAT)) {
						// Only one progress message waits at a time, so updates reach the UI at
						// most about every 500 ms.
						this.mainThreadHandler.sendEmptyMessageDelayed(REQUEST_PROGRESS_WHAT, PROGRESS_DISPATCH_INTERVAL);
					}
				}
				
				//-- close our buffer
				//--
				bufout.flush();
				bufout.close();
				
			} else if (inputStream != null) {
				//-- decode the data returned by the server so we know what
				//-- our connection was responding with
				//--
				InputStreamReader inputReader = new InputStreamReader(inputStream);
				builder = new StringBuilder();
				char[] buffer = new char[1024];
				
				int charsRead = 0;
				while((charsRead = inputReader.read(buffer)) > -1) {
					//-- append parts of our url buffer
					//--
					builder.append(buffer, 0, charsRead);
					// This counts characters, not bytes, so progress is only approximate for text
					// bodies.
					bytesRead += charsRead;
					
					//-- check for interruptions
					//--
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}
					
					//-- check to see if we need progress updates
					//--
					if (this.progressHandler != null 
					&& this.mainThreadHandler != null
					&& !this.mainThreadHandler.hasMessages(REQUEST_PROGRESS_WHAT)) {
						this.mainThreadHandler.sendEmptyMessageDelayed(REQUEST_PROGRESS_WHAT, PROGRESS_DISPATCH_INTERVAL);
					}
				}
			}
			
			//-- check to be sure we weren't sent back an error if we expected
			//-- the response to be something else.
			//--
			if(responseStatusCode >= 300 || responseStatusCode < 100) {
				//-- by default the error string is our raw response
				//--
				Object response = errorString = (builder != null) ? builder.toString() : "";
				
				//-- attempt to serialize this response
				//--
				if (response != null && ((String)response).length() > 0) {
					try {
						//-- process our error string with the current response serializer
						//--
						this.getResponseSerializer().processResponse(errorString);
						
						//-- grab the serialized error response
						//--
						response = this.getResponseSerializer().getSerializedResponse();
					} catch (Exception e){
						//-- fall back to the raw error string as the response
						//--
						response = errorString;
					}
				}
				
				//-- throw this with our response code and status message as the
				//-- response message.
				//--
				throw new NetworkResponseException(responseStatusCode, responseMessage, response);
			} else if(builder != null) {
				//-- apply the final build string to our response string
				//--
				responseString = builder.toString();
			}
		} finally {
			//-- be sure to close our connection even in the case of
			//-- an exception.
			//--
			if(connection != null) {
				// Disconnect in all paths, including interrupts and error statuses.
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Gets the file representative of this requests destination path.
	 * 
	 * @return A file
	 */
	protected File
	getDownloadDestinationFile() {
		if (this.downloadDestination == null) {
			return null;
		}
		
		return new File(this.downloadDestination);
	}
	
	/**
	 * Deletes the download destination file, if it exists, when an interrupted
	 * download kills our thread.
	 */
	protected void
	deleteDestinationFileWithInterruptedDownload() {
		File destFile = this.getDownloadDestinationFile();
		// Only a download request calls this, so the destination is set.
		if (destFile.exists()){
			destFile.delete();
		}
	}
	
	/**
	 * Builds a url-encoded query string from the given parameters.
	 * 
	 * @return The query string that will dictate our parameters for a get request
	 * @throws UnsupportedEncodingException thrown in the event that URLEncoding is
	 * 				not supported on this device.
	 */
	protected String
	getQuery(HashMap<String, String> params) throws UnsupportedEncodingException{
		//-- if there are no params, we don't need to do anything
		//--
		if (params == null) {
			return null;
		}
		
		//-- create all of our key=value strings for this query
		//--
		StringBuilder result = new StringBuilder();
		boolean isFirst = true;
		
		Iterator<String> it = params.keySet().iterator();
		
		//-- create a key value pair for every get parameter,
		//-- putting an ampersand between everything.
		//--
		while(it.hasNext()) {
			String key = null;
			String value = null;
			
			if (isFirst) {
				isFirst = false;
			} else {
				result.append("&");
			}
			
			//-- get string values for our key and value
			//--
			key = it.next();
			value = params.get(key);
			
			//-- append this key value to our string buffer
			//--
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			// A null value makes encode throw, so every parameter needs a value.
			result.append(URLEncoder.encode(value, "UTF-8"));
		}
		
		return result.toString();
	}
	
	/**
	 * Writes all parameters passed into this class as the request body, as file
	 * attachments for parameters that are paths to existing files, or as regular
	 * multipart fields otherwise.
	 * 
	 * @param urlConnection The url connection we're writing to. 
	 * 			Note: this is passed in because we already potentially
	 * 			wrote a header to this connection.
	 * @throws IOException thrown in the case this stream has an error being written. 
	 */
	protected void
	writeOutputStream(HttpURLConnection urlConnection) throws IOException, InterruptedException {
		//-- in the case where the method is PUT and there's only 'one' value being handled
		//-- we want to handle this as a direct 'write' to that path and not as multipart data.
		//--
		if (this.method == NetworkRequestMethod.PUT && this.params.size() == 1){
			// A PUT with one file sends only the raw file bytes, with no multipart framing and no
			// Content-Type set.
			String key = this.params.keySet().iterator().next();
			String value = this.params.get(key);
			File f = new File(value);
			this.writeFileContent(f, urlConnection.getOutputStream());
			return;
		}
		
		//-- set our content specification on our connection
		//--
		urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		//-- get a writable output stream
		//--
		OutputStream oStream = urlConnection.getOutputStream();
		DataOutputStream outputStream = new DataOutputStream(oStream);
		String separator = HYPHENS + BOUNDARY;
		
		//-- write all parameters as file attachments where they are files
		//-- or plain text 
		//--
		for(String key : this.params.keySet()) {
			String value = this.params.get(key);
			File f = null;
			
			//-- write our separator between files
			//--
			outputStream.writeBytes(separator);
			outputStream.writeShort(CRLF);
			
			//-- in the case where we are given a file where we should upload this parameter as
			//-- a file attachment.
			//--
			f = new File(value);
			// Any text value that happens to match an existing path is sent as a file upload, not
			// as text.
			if (f.exists()) {
				//-- write a key name for this parameter
				//--
				String fileKey = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + f.getName() + "\"";
				outputStream.writeBytes(fileKey);
				outputStream.writeShort(CRLF);
				outputStream.writeShort(CRLF);
				
				//-- write the contents of our file
				//--
				this.writeFileContent(f, outputStream);
				outputStream.writeShort(CRLF);
				
			} else {
				if (key != null) {
					//-- in the case we're handled a key value pair of text values, take the key and the value
					//-- and write them as text.
					//--
					String textKey = "Content-Disposition: form-data; name=\"" + key + "\"";
					outputStream.writeBytes(textKey);
					outputStream.writeShort(CRLF);
					outputStream.writeShort(CRLF);
					outputStream.write(value.getBytes("UTF-8"));
					outputStream.writeShort(CRLF);
				} else {
					//-- in the case no key was passed in, just write the value as
					//-- raw data.
					//--
					outputStream.writeShort(CRLF);
					outputStream.writeShort(CRLF);
					outputStream.writeBytes(value);
					outputStream.writeShort(CRLF);
				}
				
			}
			
			//-- check for interruptions
			//--
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
		
		//-- write our last separator before the carraige return
		//--
		outputStream.writeBytes(separator + HYPHENS);
	}
	
	/**
	 * Grabs the contents of a file and writes each byte recorded in that file as a byte
	 * value in the given output stream.
	 * 
	 * @param f the file to be read and written to the output stream
	 * @param outputStream the output stream that we'll be writing the file contents to
	 */
	protected void
	writeFileContent(File f, OutputStream outputStream) throws IOException, InterruptedException {
		//-- create a buffered stream for our file
		//--
		FileInputStream fStream = new FileInputStream(f);
		BufferedInputStream bStream = new BufferedInputStream(fStream);
		
		//-- read through all available bytes in our buffered stream
		//-- and write them to our output stream
		//--
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		// Stops when available() reports zero, so the copy relies on available() being accurate
		// for local files.
		while ((bStream.available()) > 0) {
			bytesRead = bStream.read(buffer);
			outputStream.write(buffer, 0, bytesRead);
			
			//-- check to see if we were interrupted
			//--
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
		
		//-- close our streams as we're done
		//--
		fStream.close();
		bStream.close();
	}
	
	/**
	 * Grabs the content type string based on the extension passed into
	 * the path.
	 * 
	 * @param f the file we're posting as an upload
	 * @return a content type for this file
	 */
	protected String
	getContentType(File f) {
		// Throws for a directory; any other name falls back on its extension.
		if (f.isDirectory()) {
			throw new InvalidParameterException("File reference for network request can not be a directory.");
		}
		
		//-- parse our extension from our path
		//--
		String ext = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
		
		//-- grab a content type based on this extension
		//--
		if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			return "image/jpeg";
		} else if ("png".equals(ext)) {
			return "image/png";
		} else if ("mp4".equals(ext)) {
			return "video/mp4";
		} else if ("m4a".equals(ext)) {
			return "audio/mp4";
		} else if ("txt".equals(ext)) {
			return "text/plain";
		}
		
		return "application/*";
	}
	
	/**
	 * This method is called once the network request is completed. It calls our completion handler.
	 */
	protected void
	onRequestCompleted() {
		if (error != null) {
			// The handler is cleared after one completion, so a second completion message would
			// hit a null handler.
			this.completionHandler.onError(error);
		} else if (responseSerializer != null) {
			this.completionHandler.onSuccess(responseSerializer.getSerializedResponse());
		} else {
			// Downloads reach this path because they have no serializer.
			this.dispatchSuccessWithoutResponseSerializer();
		}
		
		//-- clear our reference to the completion handler so we don't hold any
		//-- references to any client that might perform a call like this and then
		//-- kill their thread.
		//--
		completionHandler = null;
	}
	
	/**
	 * In the case there is no response serializer set for this request, reports
	 * success to our client without a response.
	 */
	protected void
	dispatchSuccessWithoutResponseSerializer() {
		this.completionHandler.onSuccess(null);
	}
	
	/**
	 * This method commits a progress update to our progress handler.
	 */
	protected void
	onProgressUpdate() {
		// Runs on the main thread while the worker keeps changing these counts, so the two values
		// may be from slightly different moments.
		this.progressHandler.onProgress(this.bytesRead, this.bytesTotal);
	}
	
	/**
	 * A callback that handles messages posted to the main thread by the request
	 * thread, dispatching progress updates and the completion of the request.
	 */
	private Handler.Callback mainThreadCallback = new Handler.Callback(){
		@Override
		public boolean 
		handleMessage(Message message) {
			switch(message.what){
				case REQUEST_PROGRESS_WHAT:
					//-- dispatch a progress update
					//--
					onProgressUpdate();
					return true;
				case REQUEST_COMPLETE_WHAT:
					//-- dispatch a request complete message
					//--
					onRequestCompleted();
					return true;
			}
			
			// Unknown message types are not handled here.
			return false;
		}
	};
	
}
