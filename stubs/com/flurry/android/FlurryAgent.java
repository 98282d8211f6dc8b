// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
// It keeps the calls the app makes: the key it was started with, the session state and the events logged.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static String sApiKey;
    private static boolean sSessionActive;
    private static final List<Map.Entry<String, Map<String, String>>> sEvents = new ArrayList<>();

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static void onStartSession(Context context) {
        sSessionActive = sApiKey != null;
    }

    public static void onEndSession(Context context) {
        sSessionActive = false;
    }

    public static boolean isSessionActive() {
        return sSessionActive;
    }

    /**
     * Flurry sends events to its servers; this stub only keeps them.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Map<String, String> copy = parameters == null ? new HashMap<String, String>() : new HashMap<>(parameters);
        sEvents.add(new java.util.AbstractMap.SimpleEntry<>(eventName, copy));
    }
}
