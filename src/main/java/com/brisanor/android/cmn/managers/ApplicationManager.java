/*
 * Keeps process-wide application state in one lazily created singleton. It holds the current
 * activity, a fallback application context, a foreground flag set by activityResumed and
 * activityPaused, and two force flags for other code to read. Directory getters work out storage
 * paths once, preferring external storage when it is mounted, create the directories, and cache
 * the result. handleReceivedTextMessage uses the foreground flag to pick between an in-app dialog
 * and a system notification.
 */
package com.brisanor.android.cmn.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.brisanor.android.cmn.utils.NotificationIconSupport;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationManager  {

    /**
     * Flags that this class only stores; other code sets them and acts on them.
     */
    private boolean mForceResetLastReadForDownloadedPublications;
    private String tempDirPath = null;
    private String filesDirPath = null;
    private String publicationsDirPath = null;
    private String previewsDirPath = null;
    private boolean mForceFullResync = false;

    protected ApplicationManager() {}
    
    public boolean getForceResetLatReadForDownloadedPublications() {
        return mForceResetLastReadForDownloadedPublications;
    }
    
    public void setForceResetLastReadForDownloadedPublications(boolean forceResetLastRead) {
        mForceResetLastReadForDownloadedPublications = forceResetLastRead;
    }
    
    public boolean getForceFullResync() {
        return mForceFullResync;
    }
    
    public void setForceFullResync(boolean forceFullResync) {
        mForceFullResync = forceFullResync;
    }

    /**
     * Must be set by the activity lifecycle for dialogs, keepScreenOn and the preferred context to
     * work.
     */
    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    private Context mApplicationContext;

    public void setApplicationContext (Context context) {
        mApplicationContext = context;
    }

    public Context getApplicationContext() {
        // The current activity's application context wins over the one set by
        // setApplicationContext; both can be null before setup, and callers such as isPhone then
        // throw.
        if (currentActivity != null) {
            return currentActivity.getApplicationContext();
        }

        return mApplicationContext;
    }

    /**
     * Reflects only resume and pause calls; it is independent of currentActivity, which is set
     * separately.
     */
    private boolean activityVisible = false;

    public void activityResumed() {
        activityVisible = true;
    }
    public void activityPaused() {
        activityVisible = false;
    }
    public boolean isApplicationInForeground() {
        return activityVisible;
    }

    private static ApplicationManager instance = null;

    private static final Logger logger = LoggerFactory.getLogger(ApplicationManager.class);


    /**
     * Created on first use with no locking.
     */
    public static ApplicationManager getInstance() {
        if (instance == null) {
            instance = new ApplicationManager();
        }

        return instance;
    }

    public boolean isPhone() {
        // Sizes below large count as phones: small (1) and normal (2) are below
        // SCREENLAYOUT_SIZE_LARGE (3), so they return true, while large and xlarge tablets return
        // false.
        return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void keepScreenOn(boolean keepScreenOn) {

        // With no current activity there is no window, so the request is dropped.
        if(getCurrentActivity() == null) return;

        if (keepScreenOn) {
            getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public void handleReceivedTextMessage(final String text, final String title, Context context, final Class<?> clazz) {

        // The dialog branch needs a non-null current activity; the visibility flag alone does not
        // guarantee one.
        if (isApplicationInForeground()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

            builder.setMessage(text);
            builder.setTitle(title);

            // A resource name, not display text; ResourcesUtil turns it into a string resource id
            // for the button label.
            String okBtnText = "Global_Alert_OKButton_Title";
            int okBtnId = ResourcesUtil.getResId(getCurrentActivity().getApplicationContext(), okBtnText, ResourcesUtil.Type.STRING);
            builder.setNeutralButton(okBtnId, null);

            builder.setCancelable(true);

            // The dialog must be created and shown on the UI thread, and this method may be called
            // from a background thread.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        else {
            Intent intent = new Intent(context, clazz);
            // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the target
            // activity forward and clears activities above it, instead of stacking a new copy.
            int intentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.setFlags(intentFlags);
            intent.putExtra("message", text);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // "message" extra with the newest text.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AbstractCpgManager.DEFAULT_NOTIFICATION_CHANNEL_ID);
            builder.setTicker(text);
            builder.setContentTitle(context.getResources().getString(ResourcesUtil.getResId(context, "app_name", ResourcesUtil.Type.STRING)));
            builder.setContentText(text);
            builder.setSmallIcon(NotificationIconSupport.getNotificationIcon(context));
            builder.setColor(NotificationIconSupport.getHighlightColor(context));
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(true);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new message replace the previous notification rather than
            // add another.
            notificationManager.notify(0, notification);
        }
    }

    public int getApplicationVersion() {

        Context context = getApplicationContext();

        try {
            return context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package is turned into an unchecked
            // exception, so callers need no catch.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void deleteUnnecessaryData() {

        // Resolving the path calls getFilesDirPath, which may create the files directory on this
        // calling thread.
        String libFileToDeletePath = getFilesDirPath() + "/" + ".library";
        final File libToDelete = new File(libFileToDeletePath);

        // The delete runs off the calling thread; File.delete returns false for a missing path or
        // a non-empty directory, in which case nothing is logged.
        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleted = libToDelete.delete();
                if (deleted) {
                    logger.debug("Delete unnecessary data finished.");
                }
            }
        });

        deleteThread.start();
    }

    public String getApplicationCacheDirPath() {

        if(tempDirPath == null) {

            File externalCacheDir = getApplicationContext().getExternalCacheDir();

            // External cache is used only if it exists and storage is mounted read-write;
            // otherwise the internal cache directory is used.
            if (externalCacheDir != null && isExternalStorageWritable()) {
                tempDirPath = externalCacheDir.getAbsolutePath();
            }

            else {
                tempDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
            }

            File cacheDir = new File(tempDirPath);
            // mkdirs returns false when the directory already exists, so its result is not needed
            // here.
            cacheDir.mkdirs();

        }

        return tempDirPath;
    }

    /**
     * Not cached, unlike the other getters, and returns null instead of throwing when no context
     * is set.
     */
    public String getInternalFilesDirPath() {

        if(getApplicationContext() == null) return null;

        getApplicationContext().getFilesDir().mkdirs();
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public String getFilesDirPath() {

        // Once cached, the path stays the same even if external storage is unmounted later.
        if(filesDirPath == null) {

            File externalFilesDir = getApplicationContext().getExternalFilesDir(null);

            if (externalFilesDir != null && isExternalStorageWritable()) {
                filesDirPath = externalFilesDir.getAbsolutePath();
            }

            else {
                filesDirPath = getApplicationContext().getFilesDir().getAbsolutePath();
            }


            File filesDir = new File(filesDirPath);
            filesDir.mkdirs();

        }

        return filesDirPath;
    }

    public String getPublicationsDirPath() {

        if(publicationsDirPath == null) {

            // Publications and previews live in dot-prefixed folders under the chosen files
            // directory, such as files/.publications.
            publicationsDirPath = getFilesDirPath() + "/" + ".publications";
            File saveDir = new File(publicationsDirPath);
            saveDir.mkdirs();
        }

        return publicationsDirPath;
    }

    public String getPreviewsDirPath() {

        if(previewsDirPath == null) {
            previewsDirPath = getFilesDirPath() + "/" + ".previews";
            File saveDir = new File(previewsDirPath);
            saveDir.mkdirs();
        }

        return previewsDirPath;
    }

    /**
     * Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

}
