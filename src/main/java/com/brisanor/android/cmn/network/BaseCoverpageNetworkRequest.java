package com.brisanor.android.cmn.network;

import com.brisanor.android.cmn.network.serializer.BaseCoverpageXMLResponseSerializer;

/**
 * Base request for the Coverpage API. Adds the action, the app name and any
 * configured application and device information as request parameters, and
 * parses the response with the XML response serializer.
 * <p>
 * The application and device values are static, so they are set once in the
 * app and shared by all requests.
 * 
 */
public class BaseCoverpageNetworkRequest extends NetworkRequest {
	
	/**
	 * Static variables used for all requests
	 */
	public static String APPLICATION_KEY = null;
	public static String PLATFORM = null;
	public static String PACKAGE_NAME = null;
	public static String SYSTEM_NAME = null;
	public static String SYSTEM_VERSION = null;
	public static String DEVICE_MODEL = null;
	public static String DEVICE_IDENTIFIER = null;
	public static String BASE_URL = null;

	/**
	 * Constructor.
	 * 
	 * @param method defines the http method used for this request
	 * @param action the action that is defined for this request
	 */
	public BaseCoverpageNetworkRequest(NetworkRequestMethod method, String action) {
		// BASE_URL is read at construction time, so it must be set before any request is built;
		// later changes do not reach existing requests.
		super(BASE_URL, method);
		
		// Parameters live in a map, so a later call with the same key replaces an earlier value.
		setRequestParameter("app", "Reader");
		
		// Each value is sent only when set; a null static simply leaves that parameter out of the
		// request.
		if (APPLICATION_KEY != null) {
			setRequestParameter("application_key", APPLICATION_KEY);
		}
		if (PLATFORM != null) {
			setRequestParameter("platform", PLATFORM);
		}
		if (PACKAGE_NAME != null) {
			setRequestParameter("bundle_identifier", PACKAGE_NAME);
		}
		if (SYSTEM_NAME != null) {
			setRequestParameter("system_name", SYSTEM_NAME);
		}
		if (SYSTEM_VERSION != null) {
			setRequestParameter("system_version", SYSTEM_VERSION);
		}
		if (DEVICE_MODEL != null) {
			setRequestParameter("device_model", DEVICE_MODEL);
		}
		if (DEVICE_IDENTIFIER != null) {
			setRequestParameter("device_identifier", DEVICE_IDENTIFIER);
		}
		
		// The action is set last, so it wins over any earlier parameter that happened to use the
		// same key.
		setRequestParameter("action", action);
		// This serializer is always set here, so the JSON default in run is never used for these
		// requests unless a subclass replaces it.
		this.setResponseSerializer(new BaseCoverpageXMLResponseSerializer());
	}

}
