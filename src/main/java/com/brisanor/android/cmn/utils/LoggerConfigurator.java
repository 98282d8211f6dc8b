package com.brisanor.android.cmn.utils;

import com.brisanor.android.cmn.managers.ApplicationManager;

import java.io.File;

/**
 * Where the application keeps its log files, which the feedback form can attach.
 */
public class LoggerConfigurator {

    public static String getLogPath() {
        File logFolder = new File(ApplicationManager.getInstance().getInternalFilesDirPath(), "logs");
        // The mkdirs result is ignored: the path is returned whether or not the folder was made.
        logFolder.mkdirs();
        return logFolder.getAbsolutePath();
    }
}
