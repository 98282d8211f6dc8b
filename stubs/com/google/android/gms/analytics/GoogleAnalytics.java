// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics, which no registry serves.
// It hands out trackers by id; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;
    private final Map<String, Tracker> mTrackers = new HashMap<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Same tracker per id; Google Analytics returns a new one each call.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
