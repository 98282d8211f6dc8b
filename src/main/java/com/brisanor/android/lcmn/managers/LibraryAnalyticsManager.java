/*
 * Connects the inherited analytics hooks to Flurry and Google Analytics and adds one logging
 * method per library action. Tracking keys come first from the stored ApplicationConfiguration and
 * otherwise from string resources. The hooks receive trackers as Object and act only after an
 * instanceof check, so a null or foreign object is silently skipped. Each public log method
 * reports the action twice: once as a Flurry event with a key-value map, and once as a Google
 * Analytics event hit. The hit is built through makeBuilder and makeParams, using the names in
 * GoogleAnalyticsContract.
 */
package com.brisanor.android.lcmn.managers;

import android.content.Context;

import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class LibraryAnalyticsManager extends AnalyticsManager {

    public LibraryAnalyticsManager(IAbstractEntityProvider entityProvider) {
        super(entityProvider);
    }

    @Override
    protected String provideFlurryKey() {
        // The stored configuration wins when it has a non-empty Flurry key; a missing
        // configuration or an empty key falls through to the flurryKey string resource.
        ApplicationConfiguration config = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (config != null) {
            if (config != null && config.getFlurryKey() != null && config.getFlurryKey().length() > 0) {
                return config.getFlurryKey();
            }
        }

        if (getContext() != null) {
            // The resource is used only when it resolves to a non-empty String; otherwise, or when
            // there is no context, null is returned.
            Object flurryKeyObject = ResourcesUtil.getResource(getContext(), "flurryKey", ResourcesUtil.Type.STRING);
            if (flurryKeyObject != null && flurryKeyObject instanceof String) {
                String flurryKeyString = String.valueOf(flurryKeyObject);
                if (flurryKeyString != null && flurryKeyString.length() > 0) {
                    return flurryKeyString;
                }
            }
        }
        return null;
    }

    @Override
    protected String provideGAKey() {
        // Uses the same order as the Flurry lookup: a non-empty configured GA key first, then the
        // ga_trackingId resource.
        ApplicationConfiguration config = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        if (config != null) {
            if (config != null && config.getGaKey() != null && config.getGaKey().length() > 0) {
                return config.getGaKey();
            }
        }

        if (getContext() != null) {
            Object gaKeyObject = ResourcesUtil.getResource(getContext(), "ga_trackingId", ResourcesUtil.Type.STRING);
            // Unlike the Flurry lookup, this accepts an empty resource string;
            // provideNewGoogleAnalyticsTracker then creates no tracker for it.
            if (gaKeyObject != null && gaKeyObject instanceof String) {
                return String.valueOf(gaKeyObject);
            }
        }

        return null;
    }

    @Override
    protected void flurryAgentInit(Context context, String flurryKey) {
        FlurryAgent.init(context, flurryKey);
    }

    @Override
    protected Object provideGoogleAnalytics(Context context) {
        // Passing the application context keeps the shared GoogleAnalytics instance from holding a
        // reference to an Activity.
        return GoogleAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    protected Object provideNewGoogleAnalyticsTracker(Object googleAnalyticsObject, String googleAnalyticsKey) {
        // A tracker is created only for a non-empty key and a real GoogleAnalytics object; any
        // other input returns null, which the send and setter hooks here then ignore.
        if (googleAnalyticsKey != null && googleAnalyticsKey.length() > 0) {
            if (googleAnalyticsObject != null) {
                if (googleAnalyticsObject instanceof GoogleAnalytics) {
                    GoogleAnalytics ga = (GoogleAnalytics) googleAnalyticsObject;
                    if (ga != null) {
                        return ga.newTracker(googleAnalyticsKey);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void setGoogleAnalyticsTrackerTimeout(Object googleAnalyticsTrackerObject, int timeout) {
        // Like the other setters, this does nothing unless it is given a Tracker.
        if (googleAnalyticsTrackerObject != null) {
            if (googleAnalyticsTrackerObject instanceof Tracker) {
                ((Tracker) googleAnalyticsTrackerObject).setSessionTimeout(timeout);
            }
        }
    }

    @Override
    protected void setGoogleAnalyticsExceptionReporting(Object googleAnalyticsObject, boolean reporting) {
        if (googleAnalyticsObject != null) {
            // The object must be a Tracker, not the GoogleAnalytics instance, for the setting to
            // take effect.
            if (googleAnalyticsObject instanceof Tracker) {
                ((Tracker) googleAnalyticsObject).enableExceptionReporting(reporting);
            }
        }
    }

    @Override
    protected void setGoogleAnalyticsScreenName(Object googleAnalyticsObject, String screenName) {
        if (googleAnalyticsObject != null) {
            // The screen name is stored on the tracker and applies to hits sent afterwards, such
            // as the one in sendGoogleAnalyticsScreenView.
            if (googleAnalyticsObject instanceof Tracker) {
                ((Tracker) googleAnalyticsObject).setScreenName(screenName);
            }
        }
    }

    @Override
    protected void flurryAgentStartSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    @Override
    protected void flurryAgentEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    protected boolean isFlurryAgentSessionActive() {
        return FlurryAgent.isSessionActive();
    }

    @Override
    protected void flurryAgentLogEvent(String eventName, Map<String, String> eventValues) {
        // Events are dropped while getFlurryKey() returns null, so logging before a key is
        // available sends nothing to Flurry.
        if (getFlurryKey() != null) {
            FlurryAgent.logEvent(eventName, eventValues);
        }
    }

    @Override
    protected void googleAnalyticsTrackerSend(final Object googleAnalyticsTrackerObject, Map<String, String> params) {
        // Sending needs a Tracker; null or any other object makes this a no-op.
        if (googleAnalyticsTrackerObject == null) {
            return;
        }
        if (googleAnalyticsTrackerObject instanceof Tracker) {
            ((Tracker) googleAnalyticsTrackerObject).send(params);
        }
    }

    @Override
    protected Map<String, String> makeParams(String category, String action, String label) {
        // The cast relies on makeBuilder returning a HitBuilders.EventBuilder; an override
        // returning another type would throw ClassCastException here.
        Object builder = makeBuilder(category, action, label);
        return ((HitBuilders.EventBuilder) builder).build();
    }

    @Override
    protected Map<String, String> makeParams(String category, String action, String label, long value) {
        // Works like the three-argument form but also sets the numeric event value before
        // building.
        Object builder = makeBuilder(category, action, label);
        ((HitBuilders.EventBuilder) builder).setValue(value);
        return ((HitBuilders.EventBuilder) builder).build();
    }

    @Override
    protected Object makeBuilder(String category, String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        return builder;
    }

    @Override
    public void sendGoogleAnalyticsScreenView(Context context) {
        // The hit is an empty screen view, so it is reported under whatever screen name was last
        // set on the tracker; without a Tracker nothing is sent.
        Object googleAnalyticsTracker = getGoogleAnalyticsTracker(context);
        if (googleAnalyticsTracker == null || !(googleAnalyticsTracker instanceof Tracker)) {
            return;
        }
        ((Tracker) googleAnalyticsTracker).send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Event category and action strings, sent verbatim to Google Analytics; Category.PURCHASES is
     * private but reachable from the enclosing class.
     */
    private static class GoogleAnalyticsContract {
        public static class Category {
            private static String PURCHASES = "purchases";
        }

        public static class Action {
            public static String ISSUE_PURCHASE = "issue_purchase";
            public static String SUBSCRIPTIONS = "subsriptions";
            public static String DOWNLOAD = "download";
            public static String PREVIEW = "preview";
            public static String READ = "read";
        }
    }

    /**
     * Flurry gets the product id and the issue title; in Google Analytics, the product identifier
     * is the category, preview is the action and the issue title is the label.
     */
    public void logPreviewPageViewStart(String productIdentifier, String issueTitle) {
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(KEY_ID, productIdentifier);
        eventValues.put(KEY_ISSUE_TITLE, issueTitle);
        flurryAgentLogEvent(EVENT_NAME_PREVIEW_PAGES_VIEW, eventValues);
        googleAnalyticsTrackerSend(
                getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, GoogleAnalyticsContract.Action.PREVIEW, issueTitle));
    }

    public void logIssuePurchases(String productIdentifier, String issueTitle, Price price) {
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(KEY_ID, productIdentifier);
        eventValues.put(KEY_ISSUE_TITLE, issueTitle);
        flurryAgentLogEvent(EVENT_NAME_ISSUE_PURCHASE, eventValues);
        String label = null;
        // The label is set only when the price has a non-empty value; for example, title May and
        // value 4.99 give May|4.99. Otherwise the hit has a null label.
        if (price != null && price.getValue() != null && price.getValue().length() > 0) {
            label = issueTitle + "|" + price.getValue();
        }
        googleAnalyticsTrackerSend(
                getGoogleAnalyticsTracker(getContext()),
                makeParams(GoogleAnalyticsContract.Category.PURCHASES, GoogleAnalyticsContract.Action.ISSUE_PURCHASE, label));
    }

    public void logSubscriptionPurchase(String marketProductIdentifier, String issueTitle, Price price) {
        Map<String, String> eventValues = new HashMap<>();
        // Only the subscription product identifier goes to Flurry; the title and price are used
        // only for the Google Analytics label.
        eventValues.put("subscription-type", marketProductIdentifier);
        flurryAgentLogEvent(EVENT_NAME_SUBSCRIPTION_PURCHASE, eventValues);
        String label = null;
        // The label combines whatever is present: title Weekly and price 9.99 give Weekly 9.99, a
        // price alone gives 9.99, a title alone gives the title, and neither gives null.
        if (issueTitle != null && issueTitle.length() > 0) {
            label = issueTitle;
        }
        if (price != null && price.getValue() != null && price.getValue().length() > 0) {
            if (label != null) {
                label = label + " " + price.getValue();
            } else {
                label = price.getValue();
            }
        }
        googleAnalyticsTrackerSend(
                getGoogleAnalyticsTracker(getContext()),
                makeParams(GoogleAnalyticsContract.Category.PURCHASES, GoogleAnalyticsContract.Action.SUBSCRIPTIONS, label));
    }

    public void logPublicationDownload(String productIdentifier, String issueTitle, PublicationDownloadState state, String purchaseModel) {
        String stateString;
        // FINISHED, CANCELED and ERROR map to fixed words; any other state, including null, is
        // reported as Unknown.
        if (state == PublicationDownloadState.FINISHED) {
            stateString = "Successfull";
        } else if (state == PublicationDownloadState.CANCELED) {
            stateString = "Canceled";
        } else if (state == PublicationDownloadState.ERROR) {
            stateString = "Failed";
        } else {
            stateString = "Unknown";
        }
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(KEY_ID, productIdentifier);
        eventValues.put(KEY_ISSUE_TITLE, issueTitle);
        eventValues.put("state", stateString);
        // A null purchase model is sent as -, so the purchase-model key is always present in the
        // Flurry map.
        if (purchaseModel != null) {
            eventValues.put("purchase-model", purchaseModel);
        } else {
            eventValues.put("purchase-model", "-");
        }
        flurryAgentLogEvent(EVENT_NAME_ISSUE_DOWNLOAD, eventValues);
        // Google Analytics receives the product identifier as the category, download as the action
        // and the state word as the label.
        googleAnalyticsTrackerSend(
                getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, GoogleAnalyticsContract.Action.DOWNLOAD, stateString));
    }

    public void logIssueView(String productIdentifier, String issueTitle) {
        Map<String, String> eventValues = new HashMap<>();
        eventValues.put(KEY_ID, productIdentifier);
        eventValues.put(KEY_ISSUE_TITLE, issueTitle);
        flurryAgentLogEvent(EVENT_NAME_ISSUE_VIEW, eventValues);
        // As with previews, the product identifier is the category; read is the action and the
        // issue title is the label.
        googleAnalyticsTrackerSend(
                getGoogleAnalyticsTracker(getContext()),
                makeParams(productIdentifier, GoogleAnalyticsContract.Action.READ, issueTitle));
    }
}
