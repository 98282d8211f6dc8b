/*
 * Drives one publication through download and unpacking, and reports state and progress to
 * registered observers. initiateDownload asks for a download URL, then the file is fetched into
 * the cache directory and unarchived into the publication's storage root. Size and dates are then
 * recorded and the publication is marked FINISHED. The publication's download-state enum is the
 * shared state that every callback checks; each change is persisted with update and pushed to
 * observers. CANCELED and ERROR are reset to NONE after 500 ms so the user can retry. CPU and
 * Wi-Fi locks taken at the start are released, along with the request and progress calculator, in
 * cleanupDownloadOperation.
 */
package com.brisanor.android.lcmn.models;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.PublicationReaderActivity;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.network.PublicationDownloadPathNetworkRequest;
import com.brisanor.android.lcmn.utils.Unarchiver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing the calculator's delegate lets DownloadProgressCalculator trigger
 * downloadStateSignificantlyChanged, which refreshes observers.
 */
public class PublicationDownloader implements DownloadProgressCalculator.DownloadProgressCalculatorDelegate {

    private static final Logger logger = LoggerFactory.getLogger(PublicationDownloader.class);

    /**
     * Implemented by UI elements that show this publication's download. notifyObservers calls
     * setDownloadStateEnabled only when the observer's current value differs, then always sends
     * progress.
     */
    public static interface PublicationDownloadObserver {
        void setDownloadStateEnabled(boolean enabled, boolean animated);

        boolean isDownloadingStateEnabled();

        void setDownloadProgress(float progress, String downloadText);

        void updateActionButton();
    }

    /**
     * Share of the combined progress bar given to byte download; unpacking fills the remaining
     * 0.3. For example, half the bytes shows 0.5 × 0.7 = 0.35, and an unarchive progress of 0.5
     * shows 0.5 × 0.3 + 0.7 = 0.85.
     */
    private static final float DOWNLOAD_PROGRESS_PORTION = 0.7f;

    protected Publication getPublication() {
        return publication;
    }

    private Publication publication;
    /**
     * When false, a finish while in the background posts no notification. Control then falls to
     * the toast branch, which still shows a toast if the current activity is not an
     * AbstractLibraryActivity.
     */
    private boolean mAttemptToTriggerDownloadFinishNotification = true;

    /**
     * Created lazily by the first addDownloadObserver, so null means no observer was ever added.
     */
    private ArrayList<PublicationDownloadObserver> observers;
    private FileDownloadNetworkRequest fileDownloadRequest;
    private PowerManager.WakeLock mDownloadCpuWakeLock;
    private WifiManager.WifiLock mDownloadWifiLock;
    /**
     * Last value reported by the Unarchiver, used only in the UNPACKING progress formula. It is
     * reset to 0 when unpacking ends.
     */
    private float mUnarchiveProgress;
    /**
     * Created in initiateDownload and nulled by cleanupDownloadOperation. During DOWNLOADING, a
     * null value tells notifyObservers the download was torn down.
     */
    private DownloadProgressCalculator downloadProgressCalculator;

    public PublicationDownloader(final Publication publication) {
        this.publication = publication;
    }

    public void setAttemptToTriggerDownloadFinishNotification(boolean attemptToTrigger) {
        mAttemptToTriggerDownloadFinishNotification = attemptToTrigger;
    }

    // / Download actions

    public void addDownloadObserver(final PublicationDownloadObserver observer) {
        // Duplicates are ignored. The new observer immediately receives the current state through
        // notifyObservers.
        if (observers == null) observers = new ArrayList<PublicationDownloadObserver>();
        if (observers.contains(observer) == false) observers.add(observer);
        notifyObservers();
    }

    public void removeDownloadObserver(final PublicationDownloadObserver observer) {
        if (observers == null) return;
        if (observers.contains(observer)) {
            // Resets the observer's downloading display, without animation, before it stops
            // receiving updates.
            observer.setDownloadStateEnabled(false, false);
            observers.remove(observer);
        }
    }

    /**
     * Must run on a thread with a Looper, because the error path creates a Handler. State goes to
     * WAITING before the URL request, so the onSuccess guard can detect a cancel that happened
     * while the request was in flight.
     */
    public void initiateDownload() {
        final Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
        // Without a connection, the method returns before any state change or lock acquisition.
        if (NetworkUtil.checkInternetConnection(currentActivity, true) == false) return;
        // An existing calculator is reused, and this downloader becomes its delegate only when it
        // is first created.
        if (downloadProgressCalculator == null) {
            downloadProgressCalculator = new DownloadProgressCalculator();
            downloadProgressCalculator.delegate = this;
        }

        publication.setDownloadStateEnum(PublicationDownloadState.WAITING);
        // Persists WAITING and shows the "preparing" text on observers.
        publicationDownloadStateChanged();

        final PublicationDownloadPathNetworkRequest getDownloadPathRequest =
            new PublicationDownloadPathNetworkRequest(publication);
        getDownloadPathRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // A cancel in the meantime moves the state away from WAITING, so nothing is started.
                if (publication.getDownloadStateEnum() != PublicationDownloadState.WAITING) return;
                // The URL is read from the request object itself once it has succeeded.
                final URL downloadURL = getDownloadPathRequest.getDownloadURL();
                startDownloadingPublicationFromURL(publication, downloadURL);
            }

            @Override
            public void onError(Exception error) {
                // Sets ERROR, releases the locks acquired below through cleanup, and schedules the
                // reset to NONE.
                downloadFailedWithError(error);
                System.out.println("ERRrr..: " + error);
            }
        });

        // Let's acquire locks (CPU and Wifi) to handle publication download in case the device enters
        // sleep mode.
        final Context context = ApplicationManager.getInstance().getApplicationContext();
        // The null check stops a second call from taking a second wake lock while one is still
        // held. A null context skips both locks.
        if (context != null && this.mDownloadCpuWakeLock == null) {
            final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            this.mDownloadCpuWakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PublicationDownloadingLock");
            this.mDownloadCpuWakeLock.acquire();
        }

        if (context != null && this.mDownloadWifiLock == null) {
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the download runs with the screen
            // off.
            this.mDownloadWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PublicationDownloadingWifiLock");
            this.mDownloadWifiLock.acquire();
        }
    }

    /**
     * CANCELED is set first, so an error callback from the cancelled request skips the ERROR
     * handling in downloadFailedWithError. It also makes the URL-request onSuccess guard return
     * without starting a download.
     */
    public void cancelDownload(boolean logToAnalytics) {
        publication.setDownloadStateEnum(PublicationDownloadState.CANCELED);
        publicationDownloadStateChanged();
        // The analytics entry records CANCELED, because it is logged after the state change.
        if (logToAnalytics) LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
            .logPublicationDownload(publication.getProductIdentifier(), publication.getName(),
                publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());

        if (fileDownloadRequest != null) fileDownloadRequest.cancel();
        // Releases the locks and nulls the calculator and request. Calling it again later finds
        // everything null and does nothing.
        cleanupDownloadOperation();

        //clear status after a bit of delay, so the operation has completed before!
        final Handler handler = new Handler();
        // The Handler binds to the calling thread's Looper. After 500 ms the state returns to NONE
        // so the action button offers the download again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //set the state back to NONE, so the user can retry again...
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    public void cancelDownload() {
        cancelDownload(true);
    }

    /**
     * Shared failure path for the URL request, the file download and unarchiving.
     */
    private void downloadFailedWithError(Throwable error) {
        //if the download mode hasn't changed, then
        //we're still downloading, so it's an actual error
        if (publication.getDownloadStateEnum() != PublicationDownloadState.CANCELED) {
            publication.setDownloadStateEnum(PublicationDownloadState.ERROR);
            publicationDownloadStateChanged();
            cleanupDownloadOperation();

            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
                .logPublicationDownload(publication.getProductIdentifier(), publication.getName(),
                    publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
        }

        //clear status after a bit of delay, so the operation has completed before!
        final Handler handler = new Handler();
        // The reset to NONE is scheduled even when the state is CANCELED, so a cancel followed by
        // a late error resets twice, which has no further effect.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //set the state back to NONE, so the user can retry again...
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    /**
     * Notification or toast comes first, then FINISHED and the downloaded version are persisted.
     * Locks are released only after observers have seen FINISHED.
     */
    protected void downloadFinishedSuccessfully() {
        attemptToTriggerDownloadFinishNotifications();

        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        // Copying version into downloaded version records which revision is now on disk.
        publication.setDownloadedVersion(publication.getVersion());
        publicationDownloadStateChanged();
        cleanupDownloadOperation();

        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
            .logPublicationDownload(publication.getProductIdentifier(), publication.getName(),
                publication.getDownloadStateEnum(), publication.getPurchaseTypeEnum().toString());
    }

    protected void attemptToTriggerDownloadFinishNotifications() {
        // In the background, and with the flag set, a system notification is posted. Otherwise a
        // toast is shown only when the current activity is not an AbstractLibraryActivity.
        if (!ApplicationManager.getInstance().isApplicationInForeground() && mAttemptToTriggerDownloadFinishNotification) {
            triggerDownloadFinishNotification();
        } else {
            Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
            if (!(currentActivity instanceof AbstractLibraryActivity)) triggerDownloadFinishToast();
        }
    }

    protected void triggerDownloadFinishToast() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // Text is the publication name, " - ", and the downloaded message; for example "Issue 5 -
        // " followed by that string.
        String text = publication.getName() + " - " + context.getResources()
            .getString(R.string.PublicationDownloadedNotification_Text);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    protected void triggerDownloadFinishNotification() {
        Context context = ApplicationManager.getInstance().getApplicationContext();

        //launch the publication reader
        Intent notificationIntent = new Intent(context, PublicationReaderActivity.class);
        // SINGLE_TOP reuses a reader activity already at the top of the stack. The extra carries
        // the product identifier so the reader knows which publication to open.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent
            .putExtra("extra_publication_identifier", publication.getProductIdentifier());
        PendingIntent contentIntent = PendingIntent
            .getActivity(context, publication.getId().intValue(), notificationIntent, 0);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default_channel_id");
        notificationBuilder.setSmallIcon(NotificationIconSupport.getNotificationIcon(context));
        notificationBuilder.setColor(NotificationIconSupport.getHighlightColor(context));
        notificationBuilder.setContentTitle(publication.getName());
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(publication.getName() + " - "
                + context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        notificationBuilder.setContentText(context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        final Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the publication id means a later notification for the same publication
        // replaces the earlier one.
        notificationManager.notify(publication.getId().intValue(), notification);
    }

    /**
     * Cancelling the request here also covers paths that did not go through cancelDownload. Every
     * field is checked and then nulled, so repeated calls are harmless.
     */
    private void cleanupDownloadOperation() {
        downloadProgressCalculator = null;
        if (fileDownloadRequest != null) {
            fileDownloadRequest.cancel();
            fileDownloadRequest = null;
        }

        if (mDownloadCpuWakeLock != null) {
            mDownloadCpuWakeLock.release();
            mDownloadCpuWakeLock = null;
        }

        if (mDownloadWifiLock != null) {
            mDownloadWifiLock.release();
            mDownloadWifiLock = null;
        }
    }

    /**
     * update persists the state before observers read it. Each observer first rebuilds its action
     * button, then receives state and progress.
     */
    private void publicationDownloadStateChanged() {
        publication.update();
        if (observers == null) return;
        for (PublicationDownloadObserver delegate : observers) {
            delegate.updateActionButton();
        }
        notifyObservers();
    }

    // / Downloading and unarchiving

    private void startDownloadingPublicationFromURL(final Publication publication, URL URL) {
        // When called from initiateDownload, the parameter and the field are the same object.
        this.publication.setDownloadStateEnum(PublicationDownloadState.DOWNLOADING);
        publicationDownloadStateChanged();

        // The path is the cache dir, "/", the record id and ".download". For example, record 42
        // gives <cache>/42.download, one file per publication record.
        final String downloadPath =
            ApplicationManager.getInstance().getApplicationCacheDirPath() + "/"
                + Long.valueOf(publication.getRecordId()).toString() + ".download";

        fileDownloadRequest = new FileDownloadNetworkRequest(URL.toString(), downloadPath);
        fileDownloadRequest.setProgressHandler(new INetworkRequest.ProgressHandler() {
            @Override
            public void onProgress(int currentBytes, int totalBytes) {
                // Progress can still arrive after cleanup has nulled the calculator, so updates
                // are dropped then.
                if (downloadProgressCalculator != null) {
                    downloadProgressCalculator.handleProgressUpdate(currentBytes, totalBytes);
                }
            }
        });
        fileDownloadRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {

            @Override
            public void onSuccess(Object response) {
                System.out.println("File downloaded at path: " + downloadPath);
                // Continues only when the response is the request itself. A cancelled request's
                // partial file is deleted instead of being unpacked.
                if (response == null || !(response instanceof FileDownloadNetworkRequest)) return;
                FileDownloadNetworkRequest request = (FileDownloadNetworkRequest)response;
                if (!request.wasCanceled()) {
                    unarchivePublicationAtPath(publication, downloadPath);
                } else {
                    deleteFileAsync(new File(downloadPath));
                }
            }

            @Override
            public void onError(Exception error) {
                System.out.println("File download failed with error: " + error);
                downloadFailedWithError(error);
            }
        });
    }

    private void unarchivePublicationAtPath(final Publication publication, final String downloadPath) {
        // Switching to UNPACKING makes notifyObservers start at 0.7 and use mUnarchiveProgress for
        // the rest.
        this.publication.setDownloadStateEnum(PublicationDownloadState.UNPACKING);
        publicationDownloadStateChanged();

        // The archive expands directly into the publication's storage root.
        final String unarchivedDirectoryPath = publication.getStorageRootPath();
        final Unarchiver unarchiver = new Unarchiver(downloadPath, unarchivedDirectoryPath);
        unarchiver.setProgressHandler(new Unarchiver.ProgressHandler() {
            @Override
            public void onProgressUpdate(float percent) {
                mUnarchiveProgress = percent;
                notifyObservers();
            }
        });
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                // The archive is deleted in the background once unpacked, in both the success and
                // error callbacks.
                deleteFileAsync(new File(downloadPath));
                // Size is measured after unpacking by walking the whole storage tree. Last-read
                // and download dates get the same instant.
                long size = getDirSize(new File(publication.getStorageRootPath()));
                publication.setSizeInBytes(size);
                Date now = new Date(System.currentTimeMillis());
                publication.setLastReadDate(now);
                publication.setDownloadDate(now);
                // Persists size and dates before downloadFinishedSuccessfully, which calls update
                // again with FINISHED.
                publication.update();
                downloadFinishedSuccessfully();
                // Reset so that the next unpack starts the bar at exactly 0.7.
                mUnarchiveProgress = 0;
            }

            @Override
            public void onError(Throwable error) {
                deleteFileAsync(new File(downloadPath));
                downloadFailedWithError(error);
                mUnarchiveProgress = 0;
                System.out.println("ERRrr..: " + error);
            }
        });
    }

    /**
     * PENDING and DELETING are not counted here, even though notifyObservers shows them in
     * downloading mode.
     */
    public boolean isDownloadInProgress() {
        PublicationDownloadState state = publication.getDownloadStateEnum();
        return state == PublicationDownloadState.WAITING || state == PublicationDownloadState.DOWNLOADING
                || state == PublicationDownloadState.UNPACKING;
    }

    /**
     * Recursive sum of file lengths. A missing directory yields 0.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int a = 0; a < files.length; a++) {
                if (files[a].isDirectory()) size += getDirSize(files[a]);
                else size += files[a].length();
            }
        }
        return size;
    }

    // / Observers

    private void notifyObservers() {
        // With no observers, nothing is computed, so the DOWNLOADING reset below does not happen
        // either.
        if (observers == null || observers.size() == 0) return;

        PublicationDownloadState downloadState = publication.getDownloadStateEnum();
        // WAITING, PENDING and DELETING never assign progress, so they reach observers as -1 with
        // only a text.
        float progress = -1;
        String progressText = null;
        boolean isDownloading = false;

        Context applicationContext = ApplicationManager.getInstance().getApplicationContext();

        switch (downloadState) {
            case WAITING:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Library_PublicationPurchasingState_Preparing);
                break;
            case PENDING:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Purchases_TransactionDeferred_Title);
                break;
            case DELETING:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Global_Deleting_Title);
                break;
            case DOWNLOADING:
                // DOWNLOADING with no calculator means cleanup already ran. The state is set to
                // NONE in memory only, because update is not called here.
                if (this.downloadProgressCalculator == null) {
                    isDownloading = false;
                    progress = 0;
                    publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    break;
                }

                isDownloading = true;
                progressText = this.downloadProgressCalculator.calculateDownloadProgressString();
                progress = this.downloadProgressCalculator.calculateDownloadProgress() * DOWNLOAD_PROGRESS_PORTION;
                break;
            case UNPACKING:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Library_PublicationPurchasingState_Unpacking);
                // Maps unarchive progress into the 0.7–1.0 band. For example, 0.2 gives 0.2 × 0.3
                // + 0.7 = 0.76.
                progress = (mUnarchiveProgress * (1 - DOWNLOAD_PROGRESS_PORTION)) + DOWNLOAD_PROGRESS_PORTION;
                break;
            case FINISHED:
                progressText = applicationContext.getString(R.string.Library_PublicationPurchasingState_Done);
                progress = 1;
                break;
            case CANCELED:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Global_Canceled_Title);
                progress = 0;
                break;
            case ERROR:
                isDownloading = true;
                progressText = applicationContext.getString(R.string.Library_PublicationPurchasingState_Error);
                progress = 0;
                break;
            // NONE and any other state show progress 0 with downloading mode off.
            default:
                progress = 0;
                break;
        }

        // Caps values above 1 but leaves the -1 of text-only states untouched.
        progress = Math.min(1, progress);

        for (PublicationDownloadObserver delegate : observers) {
            // Toggles downloading mode, animated, only when it differs, so repeated progress
            // updates do not replay the animation.
            if (delegate.isDownloadingStateEnabled() != isDownloading) delegate.setDownloadStateEnabled(isDownloading, true);
            delegate.setDownloadProgress(progress, progressText);
        }
    }

    // / Download progress delegate

    @Override
    public void downloadStateSignificantlyChanged() {
        // Called by DownloadProgressCalculator when it decides an update is worth showing.
        notifyObservers();
    }

    /**
     * File deletion runs on a new thread so the callback's thread is not blocked. Only a
     * successful delete is logged.
     */
    private void deleteFileAsync(final File file) {
        if (file == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (file.delete()) {
                    logger.debug("Delete file finished. " + file.getAbsolutePath());
                }
            }

        }).start();
    }
}
