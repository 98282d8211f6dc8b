/*
 * Runs as an IntentService that takes an intent carrying a "product-identifier" extra, starts
 * downloading that publication and shows its progress in a notification. onHandleIntent posts
 * handleNewIssueAvailable to the main-thread handler and blocks on mDownloadDone until the
 * download fails, is cancelled, finishes or never starts. The service registers itself as a
 * PublicationDownloadObserver. setDownloadProgress updates the notification bar, and
 * updateActionButton sends end states to handleDownloadFailed or handleDownloadFinished, each of
 * which unregisters the service and releases the latch. ButtonReceiver handles the notification's
 * cancel button.
 */
package com.brisanor.android.lcmn.managers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.lcmn.LibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.PublicationActionConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;

public class NewIssueAvailableForDownloadService extends IntentService implements PublicationDownloader.PublicationDownloadObserver {
    private final static Logger logger = LoggerFactory.getLogger(NewIssueAvailableForDownloadService.class);
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private PublicationDownloader mPublicationDownloader;
    private Handler mMainThreadHandler;
    private Publication mPublication;
    /**
     * Gates setDownloadProgress. It starts false and only setDownloadStateEnabled changes it, so
     * progress stays hidden until that method is called.
     */
    private boolean mDownloadStateEnabled = false;
    private Context mContext;
    /**
     * Created for each intent and released by handleDownloadFailed, handleDownloadFinished or the
     * no-wait check after starting. Extra countDown calls on a released latch have no effect.
     */
    private CountDownLatch mDownloadDone;

    public NewIssueAvailableForDownloadService() {
        super("publication-download-service");
    }

    /**
     * The animated flag is not used.
     */
    public void setDownloadStateEnabled(boolean enabled, boolean animated) {
        mDownloadStateEnabled = enabled;
    }

    public boolean isDownloadingStateEnabled() {
        return mDownloadStateEnabled;
    }

    public void setDownloadProgress(float value, String status) {
        if (mNotificationBuilder == null) return;

        if (!mDownloadStateEnabled) return;

        // value is scaled to a percent of a 100 maximum; for example, 0.437 becomes 44. After a
        // failure the builder is null, so late updates are ignored.
        updateNotification(100, Math.round(value * 100), status);
    }

    public void updateActionButton() {

        // when downloading fails, lets cancel the notification
        if (mPublication.getDownloadStateEnum() == PublicationDownloadState.ERROR) {
            handleDownloadFailed();
        } else if (mPublication.getDownloadStateEnum() == PublicationDownloadState.CANCELED) {
            handleDownloadFailed();
        }

        // Only the FINISHED outcome of PublicationActionConfigurator is acted on; any other
        // outcome leaves the notification unchanged.
        switch (PublicationActionConfigurator.configure(mPublication)) {
            case FINISHED: {
                logger.info("New issue downloaded successfully");
                handleDownloadFinished();
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // onCreate runs on the main thread, so this handler posts there.
        mMainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;

        if (intent.hasExtra("product-identifier")) {
            // The work is posted to the main handler so it does not run on the IntentService
            // worker. onHandleIntent waits until the download ends, so the service does not stop
            // while it runs.
            mDownloadDone = new CountDownLatch(1);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleNewIssueAvailable(intent.getStringExtra("product-identifier"));
                    // A download that did not start has nothing to wait for.
                    if (mPublication == null || mPublication.getDownloadStateEnum() != PublicationDownloadState.WAITING) mDownloadDone.countDown();
                }

            });
            try {
                // Blocks the worker thread, which keeps this intent in progress. An interrupt ends
                // the wait and restores the thread's interrupt flag.
                mDownloadDone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void handleDownloadFailed() {
        // The notification id is the publication id, the same one used when posting and in
        // ButtonReceiver, so this removes that notification.
        if (mNotificationManager!= null)
            mNotificationManager.cancel(mPublication.getId().intValue());
        // Clearing the builder stops later setDownloadProgress and updateNotification calls from
        // reposting the cancelled notification.
        mNotificationBuilder = null;

        // Unregistering, and turning the downloader's own finish notification back on, run as a
        // separate message on the main thread rather than inside the current call.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPublicationDownloader != null) {
                    mPublicationDownloader.removeDownloadObserver(NewIssueAvailableForDownloadService.this);
                    mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(true);
                }
            }
        });
        mDownloadDone.countDown();
    }

    private void handleDownloadFinished() {
        if (mNotificationBuilder != null) {

            // Dropping the actions removes the cancel button. A progress maximum of 0 hides the
            // bar, and the subtext shows the read-button title.
            mNotificationBuilder.mActions.clear();
            updateNotification(0, 0, mContext.getResources().getString(R.string.Application_NewIssueAvailableToDownloadNotification_Body), mContext.getResources().getString(R.string.Library_ReadButton_Title));
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPublicationDownloader != null) {
                    mPublicationDownloader.removeDownloadObserver(NewIssueAvailableForDownloadService.this);
                    mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(true);
                }
            }
        });
        mDownloadDone.countDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleNewIssueAvailable(String productIdentifier) {
        // Returns without starting anything when no record matches; the caller then releases the
        // latch because mPublication is null.
        mPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);

        if (mPublication == null) return;

        mNotificationBuilder = makeNotificationBuilder();

        // Posted with sound this once; later updates clear the sound so progress refreshes stay
        // silent.
        mNotificationManager.notify(mPublication.getId().intValue(), mNotificationBuilder.build());

        mPublicationDownloader = mPublication.getDownloader();

        // Reuses the publication's downloader when it has one, and otherwise creates one for it.
        if (mPublicationDownloader == null) {
            mPublicationDownloader = new PublicationDownloader(mPublication);
        }

        mPublicationDownloader.addDownloadObserver(this);
        // Turns off the downloader's own finish notification while this service shows its own;
        // both end-state handlers turn it back on.
        mPublicationDownloader.setAttemptToTriggerDownloadFinishNotification(false);
        mPublicationDownloader.initiateDownload();
    }

    private void updateNotification(int maxProgress, int progress, String text, String subText) {
        if (mNotificationBuilder == null) return;
        if (mNotificationManager == null) return;

        mNotificationBuilder.setProgress(maxProgress, progress, false);
        mNotificationBuilder.setContentText(text);
        mNotificationBuilder.setSubText(subText);
        mNotificationBuilder.setSound(null);
        mNotificationManager.notify(mPublication.getId().intValue(), mNotificationBuilder.build());
    }

    private void updateNotification(int maxProgress, int progress, String text) {
        updateNotification(maxProgress, progress, text, null);
    }

    private NotificationCompat.Builder makeNotificationBuilder() {
        Intent openApplicationIntent = new Intent(mContext, LibraryActivity.class);

        // CLEAR_TOP with SINGLE_TOP brings an existing LibraryActivity forward instead of stacking
        // a new one, and the extras tell it which publication is new.
        openApplicationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openApplicationIntent.putExtra("new_publication_available", true);
        openApplicationIntent.putExtra("product-identifier", mPublication.getProductIdentifier());

        // The publication id as request code gives each publication its own PendingIntent. On
        // newer Android versions PendingIntent also needs an explicit mutability flag.
        PendingIntent openAppIntent = PendingIntent.getActivity(mContext, mPublication.getId().intValue(), openApplicationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelId = "default_channel_id";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId);
        builder.setContentTitle(mPublication.getName());
        builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(mContext));
        builder.setColor(NotificationIconSupport.getHighlightColor(mContext));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(openAppIntent);
        builder.setAutoCancel(true);
        builder.setProgress(100, 0, false);

        Intent cancelIntent = new Intent(mContext, ButtonReceiver.class);
        cancelIntent.setAction(ButtonReceiver.ACTION_CANCEL);
        cancelIntent.putExtra("product-identifier", mPublication.getProductIdentifier());

        // Uses the publication id as request code, like the content intent, so each publication's
        // cancel button carries its own identifier extra.
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(mContext, mPublication.getId().intValue(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_close, mContext.getResources().getString(com.brisanor.android.lcmn.R.string.Library_CancelDownloadButton_Title), cancelPendingIntent).build();

        builder.addAction(action);

        return builder;
    }

    public static class ButtonReceiver extends BroadcastReceiver
    {
        public static final String ACTION_CANCEL = "action_cancel";

        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver works only from the product-identifier extra, and does nothing when no
            // record or no downloader is found.
            String productIdentifier = intent.getExtras().getString("product-identifier");
            Publication p = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(productIdentifier);

            if (p == null || p.getDownloader() == null) return;

            p.getDownloader().cancelDownload();

            NotificationManager m = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Removes the notification directly, using the same id the service uses.
            m.cancel(p.getId().intValue());
        }
    }
}
