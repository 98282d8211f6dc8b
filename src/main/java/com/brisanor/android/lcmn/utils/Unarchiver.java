/*
 * Extracts every entry of a zip file into a destination directory on a worker thread. Progress and
 * the outcome are reported on the thread that created the object. unarchive records the first
 * failure in error and the progress in progress. It then posts runnables to mainThreadHandler, and
 * these call onProgressUpdate and onRequestCompleted, which forward to the caller's handlers. The
 * Handlers bind to the constructing thread's Looper, so the object must be built on a thread that
 * has one.
 */
package com.brisanor.android.lcmn.utils;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unarchiver {
    private final static Logger logger = LoggerFactory.getLogger(Unarchiver.class);
    private String zipFilePath;
    private String outputDestinationPath;
    private float progress;
    private Throwable error;
    private CompletionHandler completionHandler;
    private ProgressHandler progressHandler;
    private Thread thread;

    synchronized protected float getProgress() {
        return progress;
    }

    synchronized protected void setProgress(float newProgress) {
        this.progress = newProgress;
    }

    public Unarchiver(String zipFilePath, String outputDestinationPath) {
        super();
        this.zipFilePath = zipFilePath;
        this.outputDestinationPath = outputDestinationPath;
        if (new File(this.outputDestinationPath).isDirectory() == true) {
            createSubdirectoryIfNotExist("");
        }
    }

    public interface ProgressHandler {
        void onProgressUpdate(float progress);
    }

    public interface CompletionHandler {
        void onSuccess(Object data);

        void onError(Throwable error);
    }

    /**
     * Progress and completion both go through this one Handler, which runs posts in order, so the
     * last progress update arrives before completion.
     */
    final Handler mainThreadHandler = new Handler();
    final Runnable mainThreadCompletionHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            onRequestCompleted();
        }
    };

    final Handler mainThreadProgressHandler = new Handler();
    final Runnable mainThreadProgressHandlerRunable = new Runnable() {
        @Override
        public void run() {
            onProgressUpdate();
        }
    };

    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void unarchiveWithCompletionHandler(final CompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
        this.progress = 0;
        thread = new Thread() {
            @Override
            public void run() {
                unarchive();
                mainThreadHandler.post(mainThreadCompletionHandlerRunnable);
            }
        };
        thread.start();
    }

    private void unarchive() {
        File target = new File(outputDestinationPath);
        if (!target.exists()) {
            target.mkdirs();
        }
        try {
            ZipFile zip = new ZipFile(zipFilePath);
            byte[] buffer = new byte[1024];
            int entryNumber = 0;

            logger.debug("Number of elements in zip: " + zip.size());

            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                try {
                    // Extract the entry
                    ZipEntry entry = e.nextElement();
                    // The entry name is appended directly, so the destination path must end with a
                    // separator: "/data/out/" plus "a/b.txt" gives "/data/out/a/b.txt".
                    String filename = outputDestinationPath + entry.getName();
                    logger.debug("extract " + filename);
                    // An entry such as "../x" resolves outside the destination and raises an
                    // IOException, which the catch below records as the error.
                    if (!isInsideDestination(new File(filename))) {
                        throw new IOException("Entry is outside the target directory: " + entry.getName());
                    }
                    if (!entry.isDirectory()) {
                        File fileOutput = new File(filename);
                        File parentDir = fileOutput.getParentFile();
                        // Parent folders are created here, so a file entry is written even when
                        // the archive lists no directory entry for it.
                        if (parentDir != null && !parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        FileOutputStream output = new FileOutputStream(filename);

                        InputStream inputStream = zip.getInputStream(entry);
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }

                        // Close the streams
                        output.close();
                        inputStream.close();
                    } else {
                        File dir = new File(filename);
                        dir.mkdirs();
                    }
                } catch (Exception e1) {
                    // The first failing entry stops the extraction, and files already written stay
                    // on disk.
                    logger.error(e1.getMessage());
                    this.error = e1;
                    break;
                }

                ++entryNumber;
                float currentProgress = (float) entryNumber / zip.size();

                // Updates are posted only once progress moves more than 0.02 from the last posted
                // value. With 200 entries, each adds 0.005, and the first update follows the fifth
                // entry.
                if (Math.abs(currentProgress - progress) > 0.02) {
                    this.progress = currentProgress;
                    mainThreadHandler.post(mainThreadProgressHandlerRunable);
                }
            }

            // Fewer handled entries than the archive holds counts as a failure, even with no
            // recorded error.
            if (zip.size() != entryNumber && error == null) {
                this.error = new Exception("Files were not properly unpacked");
            }

            zip.close();
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Failures opening, counting or closing the archive are reported the same way.
            this.error = e;
        }
    }

    protected void onRequestCompleted() {
        if (this.completionHandler != null) {
            if (this.error != null) {
                this.completionHandler.onError(this.error);
            } else {
                this.completionHandler.onSuccess(null);
            }
        }
    }

    protected void onProgressUpdate() {
        if (this.progressHandler != null) {
            this.progressHandler.onProgressUpdate(getProgress());
        }
    }

    private boolean isInsideDestination(File file) throws IOException {
        // An empty destination means the current directory; canonical paths resolve ".." before
        // the comparison.
        String base = new File(outputDestinationPath.isEmpty() ? "." : outputDestinationPath).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The separator suffix stops a sibling such as "/data/outer" from passing as inside
        // "/data/out"; the destination itself also counts as inside.
        return path.equals(base) || path.startsWith(prefix);
    }

    private void createSubdirectoryIfNotExist(String path) {
        File dir = new File(outputDestinationPath + path);
        if (dir.isDirectory() == false) {
            dir.mkdirs();
        }
    }
}
