/*
 * Moves publication data from a "Local Store" folder beside the app's files directory into the
 * storage folders of matching publication records, and deletes everything else there.
 * startMigrationAsync runs internalMigrate on a new worker thread. That method walks each
 * top-level folder, hands each "publication" subfolder to movePublication (a rename, or copyAssets
 * file by file if the rename fails), and deletes the rest. The byte counters these methods share
 * feed dispatchProgressUpdate, and results reach the MigrationListener through mMainThreadHandler.
 */
package com.brisanor.android.lcmn.managers;

import android.content.Context;
import android.os.Handler;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationManager {
    private final static Logger logger = LoggerFactory.getLogger(MigrationManager.class);
    /**
     * Smallest rise, in whole percent, that triggers an onProgress post; smaller rises are held
     * back until they add up to this.
     */
    private static int MIN_PROGRESS_CHANGE = 2;
    private static String LOG_TAG = "MigrateManager";
    private Context mContext;
    /**
     * Built with the no-argument constructor, so posted callbacks run on the looper of the thread
     * that constructs this manager.
     */
    private Handler mMainThreadHandler = new Handler();
    private Thread mWorkerThread;
    private MigrationListener mListener;
    /**
     * Set only when copyAssets catches an IOException, then handed to onError; no run clears it.
     */
    private Throwable mThrowable;

    /**
     * mTotalBytes is the size of the whole storage folder, measured once per run. mBytesMigrated
     * grows as files are deleted or copied, and the ratio of the two drives progress.
     */
    private long mTotalBytes = 0;
    private long mBytesMigrated = 0;
    private int mActualProgress = 0;

    public interface MigrationListener {
        void onProgress(int progress);
        void onComlete();
        void onError(Throwable e);
    }

    public int getActualProgress() {
        return mActualProgress;
    }

    /**
     * Returns true only when the storage folder exists and lists at least one entry. When the
     * folder is missing, the entries beside the files directory are logged to help locate it.
     */
    public boolean hasOldData() {
        if (mContext == null) return false;

        File original = getAIRStorageDirectory();
        if (!original.exists()) {
            logger.debug("AIR storage directory does not exist.");
            // log the files in root dir
            File[] rootFiles = mContext.getFilesDir().getParentFile().listFiles();
            logger.debug("Root dir structure: ");
            for(File f : rootFiles) { logger.debug(f.getName()); }
            return false;
        }
        if (original.listFiles().length == 0) {
            logger.debug("AIR storage directory is empty.");
            return false;
        }
        return true;
    }

    public MigrationManager(Context context) {
        mContext = context;
    }

    public void startMigrationAsync(MigrationListener listener) {
        // A call while a run is still alive is ignored, so the running migration keeps its
        // listener. The counters are reset before the new thread starts; internalMigrate sets
        // mTotalBytes itself.
        if (mWorkerThread != null && mWorkerThread.isAlive()) return;
        mListener = listener;
        mBytesMigrated = 0;
        mActualProgress = 0;
        mWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = internalMigrate();
                notifyComplete(success);
            }
        });
        mWorkerThread.start();
    }

    /**
     * Both outcomes are posted to mMainThreadHandler, so listener calls happen on its thread
     * rather than on the worker. The listener is read when the post runs.
     */
    protected void notifyComplete(boolean success) {
        if (success) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onComlete();
                    }
                }
            });
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onError(mThrowable);
                    }
                }
            });
        }
    }

    /**
     * Returns false only when the storage folder is missing. A failed publication move is logged,
     * but the run still ends with true.
     */
    protected boolean internalMigrate() {
        logger.debug("Starting internal migrate");

        // check the folder
        File original = getAIRStorageDirectory();

        if (!original.exists()) {
            logger.debug("AIR storage directory does not exist, returning");
            return false;
        }

        // Measured before anything is deleted, so later deletes and copies can be expressed as a
        // share of this total.
        mTotalBytes = countSize(original);
        logger.debug("Size of storage folder before migration: {}", mTotalBytes);

        // get all the children
        File [] children = original.listFiles();

        for (File child : children) {
            // loose files at the top level are simply counted and deleted
            if (!child.isDirectory()) {
                // Loose files are counted toward progress, but no update is dispatched for them;
                // their bytes appear in the next dispatch.
                mBytesMigrated += child.length(); // take it into account
                child.delete();
                continue;
            }

            logger.debug("Going to check in: " + child.getName());

            File[] files = child.listFiles();

            if (files.length == 0) {
                // empty folder
                logger.debug("It is empty, continue to next one");
                child.delete();
                continue;
            }

            for (File file : files) {
                if (file.getName().equals("publication")) {
                    logger.debug("Found publication folder, we will migrate.");
                    // A failed move leaves the publication folder in place. The child.delete()
                    // below then fails too, since File.delete does not remove a non-empty
                    // directory.
                    if (!movePublication(file)) {
                        logger.debug("Migration of publication has failed for: " + child.getAbsolutePath());
                    }
                } else {
                    // just delete it
                    logger.debug("Found " + file.getName() + " folder, deleting it.");
                    mBytesMigrated += countSize(file);
                    recursiveDelete(file);
                    dispatchProgressUpdate();
                }
            }

            // Succeeds only if every entry was moved or deleted; otherwise the folder stays.
            child.delete();
        }

        logger.debug("Size of storage folder after migration: {}", countSize(original));

        // Like child.delete(), this removes the storage folder only when it is already empty.
        original.delete();

        return true;
    }

    /**
     * The parent folder name is taken as the product identifier. Bytes moved by a successful
     * rename are not added to progress. The source is deleted afterwards, even without a record,
     * but it is kept and false is returned when copying fails.
     */
    protected boolean movePublication(File publication) {

        // Example: for .../Local Store/abc/publication the identifier looked up is "abc", then
        // "com.brisanor.abc".
        String folderName = publication.getParentFile().getName();

        Publication pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier(folderName);
        // try com.brisanor
        if (pub == null) {
            // Fallback lookup with the "com.brisanor." prefix, for folders named by the short
            // identifier.
            pub = LibraryCpgManager.getInstance().getEntity(PublicationStore.class).getPublicationWithProductIdentifier("com.brisanor."+ folderName);
        }

        if (pub != null) {
            logger.debug("Found also a record for the folder, update it.");
            File newFolder = pub.getStorageRootFolder();

            // renameTo moves the whole folder in one step when it can. When it returns false, the
            // files are copied one by one instead.
            boolean success = publication.renameTo(newFolder);
            if (!success) {
                logger.debug("Simple folder rename failed, let's copy file by file");
                success = copyAssets(publication, newFolder);
            }
            if (success) {
                // The record is marked fully downloaded at its current version only after all
                // files are in the new folder.
                pub.setDownloadStateEnum(PublicationDownloadState.FINISHED);
                pub.setDownloadedVersion(pub.getVersion());
                pub.update();
            } else {
                return false;
            }
        } else {
            // weird we do not have any record of this
            logger.debug("Unable to find record for ID: " + folderName);
        }

        recursiveDelete(publication);

        return true;
    }

    /**
     * Copies oldFolder into newFolder recursively, creating target directories only when a file
     * has to go there. A failure at any level, including nested subfolders, returns false.
     */
    protected boolean copyAssets(File oldFolder, File newFolder) {

        File[] files = oldFolder.listFiles();
        if (files == null || files.length == 0)
            return true;

        for (File file : files) {
            if (file.isDirectory()) {
                File subFolder = new File(newFolder, file.getName());
                if (!copyAssets(file, subFolder)) return false;
            } else {
                try {
                    // The source is opened before the target folder is created, so an unreadable
                    // file fails without leaving an empty directory behind.
                    InputStream in = new FileInputStream(file);

                    if (!newFolder.exists()) newFolder.mkdirs();

                    File target = new File(newFolder, file.getName());
                    OutputStream out = new FileOutputStream(target);

                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();

                    // Counted only after the copy completes, so a failed file adds nothing to
                    // progress.
                    mBytesMigrated += file.length();

                } catch(IOException e) {
                    logger.error("Failed to copy asset file: " + file.getAbsolutePath(), e);
                    mThrowable = e;
                    return false;
                }
                dispatchProgressUpdate();
            }
        }
        return true;
    }

    protected void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1. write uses the count actually read, so a
        // short final chunk is not padded. Neither stream is closed here.
        byte[] buffer = new byte[16*1024];

        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Depth first: children are deleted before their folder, because File.delete fails on a
     * non-empty directory. Delete results are not checked.
     */
    protected void recursiveDelete(File target) {

        if (target.isDirectory()) {
            File[] children = target.listFiles();

            for (File child : children) {
                recursiveDelete(child);
            }
        }

        target.delete();
    }

    /**
     * Example: the package name "air.com.example.app" loses its first four characters, "air.". The
     * path becomes the parent of the files directory plus "/com.example.app/Local Store/".
     */
    protected File getAIRStorageDirectory() {
        String package_name = mContext.getPackageName();
        if (package_name.indexOf("air.") == 0) {
            // cut off the air prefix
            package_name = package_name.substring(4);
        }
        String path = mContext.getFilesDir().getParentFile().getAbsolutePath() + "/" + package_name + "/Local Store/";

        logger.debug("path is : " + path);
        return new File(path);
    }

    protected void dispatchProgressUpdate() {

        // Example: 250 of 1000 bytes gives 25. With mActualProgress at 24, the rise of 1 is below
        // MIN_PROGRESS_CHANGE and nothing is posted; 26 would be posted. A zero total gives
        // 0.0/0.0, which is NaN and casts to 0.
        int newProgress = (int)(((double)mBytesMigrated / (double)mTotalBytes) * 100);
        if (newProgress - mActualProgress >= MIN_PROGRESS_CHANGE) {
            logger.debug("Dispatching progress, old progress: " + mActualProgress
                    + ", new progress: " + newProgress + "bytes migrated: " + mBytesMigrated + " / " + mTotalBytes);
            mActualProgress = newProgress;

            // The runnable reads mActualProgress when it runs, so it may report a later value than
            // the one that triggered it.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onProgress(mActualProgress);
                    }
                }
            });
        }
    }

    /**
     * Sums file lengths recursively: a plain file returns its own length, and an empty directory
     * counts as 0.
     */
    protected long countSize(File target) {
        long size = 0;

        if (target.isDirectory()) {
            File[] files = target.listFiles();
            for(File file : files) {
                size += countSize(file);
            }
        } else {
            return target.length();
        }

        return size;
    }
}
