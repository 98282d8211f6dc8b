package com.brisanor.android.cmn.network;

import java.io.File;

/**
 * A network request that downloads a file to a local path, resuming from any
 * partially downloaded file already at that path.
 * 
 */
public class FileDownloadNetworkRequest extends NetworkRequest {

	/**
	 * Constructor.
	 * 
	 * @param baseURL The base url used in sending the request
	 * @param destinationPath The local path where this file should be saved to
	 */
	public FileDownloadNetworkRequest(String baseURL, String destinationPath) {
		super(baseURL, NetworkRequestMethod.GET);
		
		this.setDownloadDestination(destinationPath);
		// The destination is set just above, so this file is never null here.
		File destinationFile = this.getDownloadDestinationFile();
		if (destinationFile.exists()) {
			// Asks the server only for bytes past what is already on disk; a 1200 byte partial
			// file sends "bytes=1200-".
			this.setRequestHeader("Range", "bytes=" + destinationFile.length() + "-");
		}
	}
	
	@Override
	public void 
	runWithCompletionHandler(CompletionHandler completionHandler) {
		super.runWithCompletionHandler(completionHandler);	
	}

	@Override
	protected void 
	dispatchSuccessWithoutResponseSerializer() {
		// Downloads have no serializer, so the request itself is handed back to the caller.
		completionHandler.onSuccess(this);
	}
	
	@Override
	protected void
	deleteDestinationFileWithInterruptedDownload() {
		//-- do nothing (we want to use the previous file and continue filling it in, instead of deleting it
		//-- and starting over).
	}
	
}
