/*
 * Maps a publication to one action state and builds the alert dialogs that go with some of those
 * states. The state comes from a fixed-order check of the download state, the free and purchased
 * flags, subscription coverage of the release date, the device's sandbox flag and whether a price
 * is present. Each dialog is built on the activity that ApplicationManager reports as current, so
 * one must exist when a factory method is called. In both sandbox dialogs, the continue button
 * marks the publication as a sandbox purchase and then starts its download through the
 * publication's downloader.
 */
package com.brisanor.android.lcmn.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.stores.DeviceStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

public class PublicationActionConfigurator {

	/**
	 * Each value is one possible result of configure. The first five mirror download states, and
	 * the rest describe how an idle publication could be obtained.
	 */
	public static enum PublicationActionState {
		DELETING,
		FINISHED,
		WAITING,
		PENDING,
		DOWNLOADING_OR_UNPACKING,
		IS_FREE,
		IS_PURCHASED,
		DOWNLOAD_VIA_SUBSCRIPTIONS,
		IS_SANDBOX_WITH_PRICE,
		IS_SANDBOX_UNAVAILABLE_PRICE,
		NO_SANDBOX_WITH_PRICE,
		MARKET_SUBSCRIPTIONS_CLEAR_FOR_SALE,
		UNAVAILABLE_PRICE
	}

	/**
	 * Checks run in order and the first match wins, so an active download state always outranks
	 * free, purchased or subscription status. For example, a free publication whose state is
	 * FINISHED yields FINISHED, not IS_FREE. DOWNLOADING and UNPACKING both collapse into
	 * DOWNLOADING_OR_UNPACKING.
	 */
	public static PublicationActionState configure(final Publication publication) {

		if (publication.getDownloadStateEnum() == PublicationDownloadState.DELETING) return PublicationActionState.DELETING;
		else if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) return PublicationActionState.FINISHED;
		else if (publication.getDownloadStateEnum() == PublicationDownloadState.WAITING) return PublicationActionState.WAITING;
		else if (publication.getDownloadStateEnum() == PublicationDownloadState.PENDING) return PublicationActionState.PENDING;
		else if (publication.getDownloadStateEnum() == PublicationDownloadState.DOWNLOADING ||
				publication.getDownloadStateEnum() == PublicationDownloadState.UNPACKING)
			return PublicationActionState.DOWNLOADING_OR_UNPACKING;
		else if (publication.getIsFree()) return PublicationActionState.IS_FREE;
		else if (publication.isPurchased()) return PublicationActionState.IS_PURCHASED;

		// This is reached only when none of the five download states matched and the publication
		// is neither free nor purchased. A non-null interval for the release date means an active
		// subscription covers it.
		final SubscriptionStore subscriptionsStore = LibraryCpgManager.getInstance().getEntity(
				SubscriptionStore.class);
		if (subscriptionsStore.getActiveSubscriptionIntervalForDate(publication.getReleaseDate()) != null)
			return PublicationActionState.DOWNLOAD_VIA_SUBSCRIPTIONS;

		// The sandbox flag is read from the device returned by anyDevice. In both branches a null
		// price picks the "unavailable price" variant, and a non-null price picks the "with price"
		// variant.
		if (LibraryCpgManager.getInstance().getEntity(DeviceStore.class).anyDevice().getIsSandbox()) {
			if (publication.getPrice() != null) return PublicationActionState.IS_SANDBOX_WITH_PRICE;
			else return PublicationActionState.IS_SANDBOX_UNAVAILABLE_PRICE;
		}
		else {
			if (publication.getPrice() != null) return PublicationActionState.NO_SANDBOX_WITH_PRICE;
			else return PublicationActionState.UNAVAILABLE_PRICE;
		}
	}

	/**
	 * Dialog for a sandbox device with no price. It cannot be dismissed by back or outside taps,
	 * so the user must pick continue or cancel.
	 */
	public static AlertDialog priceUnavailableAlertSandboxForPublication(final Publication publication) {
		final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder
		.setTitle(R.string.Library_SandboxConfirmationAlert_Title)
		.setMessage(R.string.Library_AndroidSandboxIssueUnavailableConfirmationAlert_Body)
		.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Continue with the download.
				publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
				// The purchase type is set before the download starts, so the downloader's
				// analytics logging, which reads getPurchaseTypeEnum, reports SANDBOX.
				publication.getDownloader().initiateDownload();
			}
		})
		.setNegativeButton(R.string.Global_Alert_CancelButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog and leaves the publication's state untouched.
				dialog.dismiss();
			}
		})
		.setCancelable(false);
		return builder.create();
	}

	/**
	 * Titled with the caller's string rather than a resource. Because it is non-cancelable, only
	 * its two buttons close it.
	 */
	public static AlertDialog priceUnavailableSubscribeAlertNonSandboxWithPublicationTitle(final String publicationTitle) {
		final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder
		.setTitle(publicationTitle)
		.setMessage(R.string.Library_PublicationUnavailableSubscribeAlert_Body)
		.setPositiveButton(R.string.Library_NavigationBar_SubscribeButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton(R.string.Global_Alert_CancelButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel just closes the dialog.
				dialog.dismiss();
			}
		})
		.setCancelable(false);
		return builder.create();
	}

	/**
	 * A single OK button with a null listener, which AlertDialog still closes on tap. Unlike the
	 * other dialogs, this one keeps the default cancelable behaviour.
	 */
	public static AlertDialog priceUnavailableAlertNonSandboxWithPublicationTitle(final String publicationTitle) {
		final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder
		.setTitle(publicationTitle)
		.setMessage(R.string.Library_PublicationUnavailableAlert_Body)
		.setNegativeButton(R.string.Global_Alert_OKButton_Title, null);
		return builder.create();
	}

	/**
	 * Same continue and cancel flow as priceUnavailableAlertSandboxForPublication, differing only
	 * in its message text.
	 */
	public static AlertDialog sandboxPurchaseConfirmationAlertForPublication(final Publication publication) {
		final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder
		.setTitle(R.string.Library_SandboxConfirmationAlert_Title)
		.setMessage(R.string.Library_SandboxConfirmationAlert_Body)
		.setPositiveButton(R.string.Library_SandboxConfirmationAlert_ContinueButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Continue with the download.
				publication.setPurchaseTypeEnum(PurchaseType.SANDBOX);
				// As in the other sandbox dialog, SANDBOX is recorded before initiateDownload so
				// that later logging sees it.
				publication.getDownloader().initiateDownload();
			}
		})
		.setNegativeButton(R.string.Global_Alert_CancelButton_Title,
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setCancelable(false);
		return builder.create();
	}
}
