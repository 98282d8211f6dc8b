/*
 * Adds access to a network request's response parsed as a JSON object.
 */
package com.brisanor.android.cmn.interfaces;

import com.brisanor.android.cmn.network.INetworkRequest;

import org.json.JSONObject;

public interface IJSONNetworkRequest extends INetworkRequest {

    JSONObject getJSONResponse();
}
