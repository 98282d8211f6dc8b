package com.brisanor.android.cmn.network;

public class RegisterForGCMNotificationsNetworkRequest extends BaseCoverpageNetworkRequest {
	
	/**
	 * Constructor.
	 * 
	 * @param registrationId the GCM registration id to register
	 */
	public RegisterForGCMNotificationsNetworkRequest(String registrationId) {
		super(NetworkRequestMethod.POST, "Register_For_Gcm_Notifications");
		// The registration id is sent in the POST body with the shared device parameters.
		this.setRequestParameter("registration_id", registrationId);
	}
	
}
