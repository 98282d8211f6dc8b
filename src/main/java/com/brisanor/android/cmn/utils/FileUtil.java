/*
 * Copies one file to another on a new background thread and reports success or an IOException to a
 * listener through a Handler on the main looper, so the listener can touch views. copyFile creates
 * the destination's folder, then streams the bytes and closes both files even when a read or write
 * fails.
 */
package com.brisanor.android.cmn.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public interface OnFileCopyListener {
        void onCopyFileComplete();

        void onCopyFileError(Exception e);
    }

    /**
     * Copies src over dst on a background thread, creating dst's folder, and reports on the main
     * thread.
     */
    public static void copyFileAsync(final File src, final File dst, final OnFileCopyListener listener) {
        // Built on the calling thread around the main looper, so the callbacks land on the main
        // thread whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyFile(src, dst);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCopyFileComplete();
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCopyFileError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static void copyFile(File src, File dst) throws IOException {
        File folder = dst.getParentFile();
        // A folder that already exists is fine; if mkdirs fails on a missing one, the copy stops
        // before any file is opened.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        InputStream in = new FileInputStream(src);
        try {
            // FileOutputStream truncates an existing dst, so the copy replaces its content.
            OutputStream out = new FileOutputStream(dst);
            try {
                // Copies in 8 KB chunks and writes only the count read, so a short last chunk adds
                // no stray bytes.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
