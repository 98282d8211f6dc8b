/*
 * Sends the stored login and password, together with the device's OS release, identifier, language
 * and model, as a POST request to the stored URL. The XML reply is passed to the caller's
 * completion handler, or the network error is passed instead. runWithCompletionHandler builds the
 * request, sets a TLS socket factory, adds the form parameters and attaches an XML response
 * serializer before it starts the request. On success the handler receives the serializer's output
 * rather than the raw response object, so the consumer gets the parsed XML.
 */
package com.brisanor.android.lcmn.managers.authentication;

import android.content.Context;
import android.os.Build;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.TLSSocketFactory;
import com.brisanor.android.cmn.network.serializer.XMLResponseSerializer;
import com.brisanor.android.lcmn.models.database.Device;

public class ExternalAuthenticationDataProvider
	implements AuthenticationDataProvider {

	// ------------------------------------------------------------
	// Private Instance Variables
	// ------------------------------------------------------------
	private String url;
	private String username;
	private String password;
	
	// ------------------------------------------------------------
	// Initializers
	// ------------------------------------------------------------
	public ExternalAuthenticationDataProvider(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	// ------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------
	@Override
	public void runWithCompletionHandler(final CompletionHandler completion) {
		// The application context is needed only to read the current locale for the
		// device_language parameter.
		Context context = ApplicationManager.getInstance().getApplicationContext();
		
		// execute external authentication network request
		final NetworkRequest finalRequest = new NetworkRequest(url, NetworkRequest.NetworkRequestMethod.POST);
		
		// If building the TLS socket factory throws, the exception is dropped and the request
		// still runs with whatever socket factory NetworkRequest has by default.
		try {
			finalRequest.setSSLSocketFactory(new TLSSocketFactory());
		} catch (Exception ex) { }
		
		finalRequest.setRequestParameter("login", username);
		finalRequest.setRequestParameter("password", password);
		// Sends "Android " followed by the platform release string.
		finalRequest.setRequestParameter("device_os", "Android " + Build.VERSION.RELEASE);
		finalRequest.setRequestParameter("device_identifier", Device.getDeviceIdentifier());
		// Sends the language code of the configuration's primary locale, such as "en".
		finalRequest.setRequestParameter("device_language", context.getResources().getConfiguration().locale.getLanguage());
		finalRequest.setRequestParameter("device_model", Build.MODEL);
		
		// The serializer has to be set before the request runs, because onSuccess reads its
		// serialized output.
		finalRequest.setResponseSerializer(new XMLResponseSerializer());
		finalRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
			@Override
			public void onSuccess(Object response) {
				// A null error together with the serialized response marks success for the
				// strategy that consumes this provider.
				completion.onComplete(null, finalRequest.getResponseSerializer().getSerializedResponse());				
			}
			
			@Override
			public void onError(Exception error) {
				// On failure the result is null, so exactly one of the two arguments is non-null.
				completion.onComplete(error, null);
			}
		});
	}
	
}
