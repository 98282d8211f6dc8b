/*
 * Thin subclass of the base coverpage request that passes the HTTP method and controller name
 * unchanged to its parent.
 */
package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;

public class CoverpageNetworkRequest extends BaseCoverpageNetworkRequest {

	public CoverpageNetworkRequest(NetworkRequest.NetworkRequestMethod method,
			String controller) {
		super(method, controller);
	}

}
