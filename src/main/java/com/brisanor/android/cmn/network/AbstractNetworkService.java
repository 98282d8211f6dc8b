package com.brisanor.android.cmn.network;

/**
 * Base class for network services.
 * 
 */
public abstract class AbstractNetworkService {
	
	/**
	 * Subclasses return the endpoint this service talks to; nothing here reads it.
	 */
	protected abstract String getEndpoint();
	
}
