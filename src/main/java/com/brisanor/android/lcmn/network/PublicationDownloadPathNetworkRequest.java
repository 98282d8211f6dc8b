package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.network.serializer.BaseCoverpageXMLResponseSerializer;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.BillingStore;
import com.brisanor.android.lcmn.billing.models.BillingTransaction;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.SubscriptionInterval;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import java.net.URL;

/**
 * This NetworkRequest provides information about the download URL for
 * the given publication.
 * 
 * You can get this URL calling the method "getDownloadURL" of this class
 * once the response has been processed by its serializer (DownloadPathXMLParser)
 */
public class PublicationDownloadPathNetworkRequest extends CoverpageNetworkRequest{
		
	/**
	 * Asks "Get_Purchased_Publication" for the download URL; the parameters depend on how the
	 * publication was bought.
	 */
	public PublicationDownloadPathNetworkRequest(Publication publication){
		super(NetworkRequest.NetworkRequestMethod.POST, "Get_Purchased_Publication");

		// Parameters
		PurchaseType purchaseType = publication.getPurchaseTypeEnum();
		
		// The publication's record id is sent as project_id.
		setRequestParameter("project_id", Long.valueOf(publication.getRecordId()).toString());
		
		// Free and sandbox items need only the purchase type.
		if (purchaseType == PurchaseType.FREE) {
			setRequestParameter("purchase_type", purchaseType.toString());
		} else if (purchaseType == PurchaseType.SANDBOX) {
			setRequestParameter("purchase_type", purchaseType.toString());
		} else if (purchaseType == PurchaseType.MARKET_NON_CONSUMABLE) {
			setRequestParameter("purchase_type", purchaseType.toString());
			// We need the receipt for any market purchase
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			setRequestParameter("purchase_signature", billingTransaction.getTransactionSignature());
		} else if (purchaseType == PurchaseType.SAMSUNG_NON_CONSUMABLE){
			setRequestParameter("purchase_type", purchaseType.toString());
			// We need the receipt for any market purchase
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getLatestTransactionForProductIdentifier(publication.getProductIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			// The transaction identifier is only sent when it is present
			if(billingTransaction.getTransactionIdentifier() != null) {
				setRequestParameter("transaction_identifier", billingTransaction.getTransactionIdentifier());
			}
		} else if (purchaseType == PurchaseType.EXTERNAL_NON_CONSUMABLE){
			setRequestParameter("purchase_type", purchaseType.toString());
			// External purchases send the stored login instead of a receipt.
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		} else if (purchaseType == PurchaseType.EXTERNAL_WEB) {
			setRequestParameter("purchase_type", purchaseType.toString());
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		} else if (purchaseType == PurchaseType.EXTERNAL_SUBSCRIPTION) {
			setRequestParameter("purchase_type", PurchaseType.EXTERNAL_SUBSCRIPTION.toString());
			setRequestParameter("username", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getUsername());
			setRequestParameter("password", LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).getPassword());
		} else if(purchaseType == PurchaseType.MARKET_SUBSCRIPTION){
			// We need the subscription to get the billing transaction identifier
			SubscriptionInterval subscriptionInterval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

			setRequestParameter("purchase_type", PurchaseType.MARKET_SUBSCRIPTION.toString());

			// We need the receipt for any market purchase
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getTransactionWithIdentifier(subscriptionInterval.getBillingTransactionIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			setRequestParameter("purchase_signature", billingTransaction.getTransactionSignature());
		} else if (purchaseType == PurchaseType.SAMSUNG_SUBSCRIPTION) {
			// We need the subscription to get the billing transaction identifier
			SubscriptionInterval subscriptionInterval = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getActiveSubscriptionIntervalForDate(publication.getReleaseDate());

			setRequestParameter("purchase_type", PurchaseType.SAMSUNG_SUBSCRIPTION.toString());

			// We need the receipt for any market purchase
			BillingTransaction billingTransaction = LibraryCpgManager.getInstance().getEntity(BillingStore.class).getPersistenceProvider().getTransactionWithIdentifier(subscriptionInterval.getBillingTransactionIdentifier());
			setRequestParameter("purchase_json", billingTransaction.getTransactionReceipt());
			// The transaction identifier is only sent when it is present
			if(billingTransaction.getTransactionIdentifier() != null) {
				setRequestParameter("transaction_identifier", billingTransaction.getTransactionIdentifier());
			}
		}
		
		// Serialize the info we get from the server
		DownloadPathXMLParser parser = new DownloadPathXMLParser();
		// Once processed, the parser holds the URL that getDownloadURL returns.
		setResponseSerializer(parser);
	}
	
	/**
	 * Get the download path URL for the given publication
	 * 
	 * @return The download path if it has been processed properly by the serializer
	 */
	public URL getDownloadURL(){
		// The serializer returns a URL, so this cast holds; it is null until a response has been
		// processed.
		return (URL) getResponseSerializer().getSerializedResponse();
	}
	
	/**
	 * Reads the "url" attribute of the response's root element.
	 */
	class DownloadPathXMLParser extends BaseCoverpageXMLResponseSerializer{
		private URL downloadURL;
		
		public URL get_downloadURL() {
			return downloadURL;
		}

		@Override
		public void processResponse(String response) throws Exception {
			// Runs the base parse first so that xmlDocument is set before it is read.
			super.processResponse(response);
			String pathURLString = xmlDocument.getDocumentElement().getAttribute("url");
			// Throws MalformedURLException if the attribute is missing (empty) or malformed, so
			// downloadURL stays unset.
			this.downloadURL = new URL(pathURLString);
		}

		@Override
		public Object getSerializedResponse() {
			return downloadURL;
		}
		
	}
}
