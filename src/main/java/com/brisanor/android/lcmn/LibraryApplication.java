package com.brisanor.android.lcmn;

import android.app.Application;

/**
 * The library's Application: it starts the app-wide object before any activity, service or
 * receiver runs.
 */
public class LibraryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Hands on the Application itself, whose context outlives every activity.
        LibraryCpgManager.getInstance().onCreate(this);
    }
}
