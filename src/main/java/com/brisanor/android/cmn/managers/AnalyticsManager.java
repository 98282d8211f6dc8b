/*
 * Logs reader events to two analytics back ends, Flurry and Google Analytics, while concrete
 * subclasses wrap the actual SDK calls behind abstract hooks. The activity lifecycle drives it:
 * onStartActivity stores the context, initializes Flurry once, starts a session and sends a screen
 * view, and onStopActivity ends an active session. Each log method puts the issue id, title and
 * page into a Flurry parameter map, then builds a Google Analytics event. That event uses the
 * issue id as category, a fixed action, and a label such as "title | page N". The Google Analytics
 * tracker is created lazily from the stored context and reused for every later event.
 */
package com.brisanor.android.cmn.managers;

import android.content.Context;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class AnalyticsManager extends AbstractEntity {
	
    /**
     * Flurry event names; each log method passes exactly one of them to flurryAgentLogEvent.
     */
    public static String EVENT_NAME_ISSUE_VIEW = "IssueView";
    public static String EVENT_NAME_ISSUE_DOWNLOAD = "IssueDownload";
    public static String EVENT_NAME_IMAGE_SEQUENCE_VIEW = "ImageSequenceView";
    public static String EVENT_NAME_IMAGE_GALLERY_VIEW = "ImageGalleryView";
    public static String EVENT_NAME_LINK_INVOKED = "LinkInvoked";
    public static String EVENT_NAME_VIDEO_PLAY = "VideoPlay";
    public static String EVENT_NAME_SOUND_PLAY = "SoundPlay";
    public static String EVENT_NAME_SOCIAL_SHARING = "SocialSharing";
    public static String EVENT_NAME_ISSUE_PURCHASE = "IssuePurchase";
    public static String EVENT_NAME_SUBSCRIPTION_PURCHASE = "SubscriptionPurchase";
    public static String EVENT_NAME_PREVIEW_PAGES_VIEW = "PreviewPagesView";
    public static String EVENT_NAME = "EventName";
    public static String EVENT_NAME_PAGE_VIEW = "PageView";

    /**
     * Keys shared by all Flurry parameter maps; event-specific keys such as "link-title" are
     * written inline in their methods.
     */
    public static String KEY_ID = "id";
    public static String KEY_ISSUE_TITLE = "issue-title";
    public static String KEY_PAGE_INDEX = "page_index";
    public static String KEY_FULLSCREEN = "fullscreen";



	/**
	 * Stays false until a Flurry key is available, so initialization is retried on later activity
	 * starts.
	 */
	private boolean mWasFlurryAgentInitialized;
	private String mFlurryKey;
	/**
	 * Set on every activity start and stop; Google Analytics events are skipped while it is null.
	 */
	private Context mContext;
	/**
	 * The Google Analytics tracker, typed as Object so that only subclasses know the SDK type;
	 * created once by getGoogleAnalyticsTracker.
	 */
	private Object tracker;

	protected Context getContext() {
		return mContext;
	}

	/**
	 * The activity last started, whose screen name is applied to the tracker each time the tracker
	 * is fetched.
	 */
	private Context mCurrentScreen;

	public AnalyticsManager(IAbstractEntityProvider provider) {
		super(provider);
	}

	protected abstract String provideFlurryKey();
	
	protected String getFlurryKey() {
		// Only a non-null key is cached; while provideFlurryKey returns null it is asked again on
		// every call.
		if (mFlurryKey == null) {
			mFlurryKey = provideFlurryKey();
		}
		return mFlurryKey;
	}

	protected abstract String provideGAKey();
	
	private String getScreenName(Context context) {
		String screenName = "Unknown";
		if (context != null) {
			// The reader activity and its subclasses all report as "Reader"; other screens report
			// their simple class name, and a null context reports "Unknown".
			if (context instanceof ReaderActivity) {
				screenName = "Reader";
			}
			else {
				screenName = context.getClass().getSimpleName();
			}
		}
		return screenName;
	}

	private void initFluryAgentIfNeeded(Context context) {
		if (!mWasFlurryAgentInitialized) {
			// Without a key nothing is initialized and every Flurry session call below is skipped
			// too, since each checks the key first.
			if (getFlurryKey() == null) {
				return;
			}
			
			flurryAgentInit(context, getFlurryKey());
			mWasFlurryAgentInitialized = true;
		}
	}

	protected abstract Object provideGoogleAnalytics(Context context);

	protected abstract Object provideNewGoogleAnalyticsTracker(Object googleAnalytics, String trackingId);

	protected abstract void setGoogleAnalyticsTrackerTimeout(Object tracker, int timeout);

	protected abstract void setGoogleAnalyticsExceptionReporting(Object tracker, boolean enabled);

	protected abstract void setGoogleAnalyticsScreenName(Object tracker, String screenName);

	/**
	 * Builds the tracker only on the first call that has a context and a usable key; after that it
	 * returns the cached tracker, so later key changes have no effect.
	 */
	protected Object getGoogleAnalyticsTracker(Context context) {
        if (tracker == null && context != null) {
            String gaKey = null;
            
            // A null or empty key, or an exception from provideGAKey, returns null without
            // caching, so the next event retries the setup.
            try {
                gaKey = provideGAKey();
                if (gaKey == null || gaKey.length() <= 0) {
                    return null;
                }
            }
            catch (Exception e) {
                return null;
            }
            
            Object googleAnalytics = provideGoogleAnalytics(context);
            tracker = provideNewGoogleAnalyticsTracker(googleAnalytics, gaKey);
            // Passes 300 to the subclass timeout hook together with exception reporting on; what
            // the number means depends on that subclass.
            setGoogleAnalyticsTrackerTimeout(tracker, 300);
            setGoogleAnalyticsExceptionReporting(tracker, true);
        }
        
        // Runs on every call, so each event is tagged with the screen of the activity started most
        // recently.
        if (mCurrentScreen != null) {
            setGoogleAnalyticsScreenName(tracker, getScreenName(mCurrentScreen));
        }
        
        return tracker;
    }
    
    /**
     * Must run before any log method can send to Google Analytics, because
     * sendGoogleAnalyticsEvent needs the stored context.
     */
    public void onStartActivity(Context context) {
        mContext = context;
        mCurrentScreen = context;
        initFluryAgentIfNeeded(context);
        if (getFlurryKey() != null) {
            flurryAgentStartSession(context);
        }
        sendGoogleAnalyticsScreenView(context);
    }
    
    public void onStopActivity(Context context) {
        mContext = context;
        if (getFlurryKey() != null) {
            // Ending a session is guarded by isFlurryAgentSessionActive, so a stop without a
            // matching start does nothing.
            if (isFlurryAgentSessionActive()) {
                flurryAgentEndSession(context);
            }
        }
    }

	protected abstract Map<String, String> makeParams(String category, String action, String label, long value);

	protected abstract Map<String, String> makeParams(String category, String action, String label);

	protected abstract Object makeBuilder(String category, String action, String label);
	
	protected abstract void googleAnalyticsTrackerSend(Object tracker, Map<String, String> parameters);

	public abstract void sendGoogleAnalyticsScreenView(Context context);
	
	protected abstract void flurryAgentInit(Context context, String flurryKey);
	
	protected abstract void flurryAgentStartSession(Context context);
	
	protected abstract void flurryAgentEndSession(Context context);
	
	protected abstract boolean isFlurryAgentSessionActive();
	
	protected abstract void flurryAgentLogEvent(String event, Map<String, String> parameters);

	/**
	 * Action strings used as the Google Analytics event action; the category is always the issue
	 * id passed by the caller.
	 */
	private static class GoogleAnalyticsContract {

		public static class Category {
			private static String PURCHASES = "purchases";
		}

		public static class Action {
			public static String READ = "read";
			public static String DOWNLOAD = "download";
			public static String ISSUE_PURCHASE = "issue_purchase";
			public static String SUBSCRIPTIONS = "subsriptions";
			public static String PREVIEW = "preview";
			public static String PAGELINK_TAP = "pagelink_tap";
			public static String HYPERLINK_TAP = "hyperlink_tap";
			public static String VIDEO_PLAY = "video_play";
			public static String SOUND_PLAY = "sound_play";
			public static String GALLERY_VIEW = "gallery_view";
			public static String IMAGE_SEQUENCE_MOVE = "image_sequence_move";
			public static String SOCIAL_SHARING = "social_sharing";
		}
	}

	/**
	 * For example, logPageView(id, "Spring", 3, "portrait") logs IssueView with page_index "3",
	 * then sends action "read" with label "Spring | page 3".
	 */
	public void logPageView(String issueDate, String issueTitle, int pageIndex, String orientation) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("device-orientation", orientation);
        flurryAgentLogEvent(EVENT_NAME_ISSUE_VIEW, flurryParams);
        // Flurry receives the event even when Google Analytics later skips it for lack of a
        // context or tracker.
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.READ,
                issueTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
	}

    public void logImageGalleryView(String issueDate, String issueTitle, int pageIndex, String galleryTitle, boolean isFullscreen) {
        // The boolean is stored as the strings "yes" or "no" under the fullscreen key.
        String fsStringValue = isFullscreen ? "yes" : "no";
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("image-gallery-title", galleryTitle);
        flurryParams.put(KEY_FULLSCREEN, fsStringValue);
        flurryAgentLogEvent(EVENT_NAME_IMAGE_GALLERY_VIEW, flurryParams);
        // The label uses the gallery title rather than the issue title, giving for example "Maps |
        // page 5".
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.GALLERY_VIEW,
                galleryTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }

    public void logImageSequenceView(String issueDate, String issueTitle, int pageIndex, String imageSequenceTitle, boolean isFullscreen) {
        String fsStringValue = isFullscreen ? "yes" : "no";
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("image-sequence-title", imageSequenceTitle);
        flurryParams.put(KEY_FULLSCREEN, fsStringValue);
        flurryAgentLogEvent(EVENT_NAME_IMAGE_SEQUENCE_VIEW, flurryParams);
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.IMAGE_SEQUENCE_MOVE,
                imageSequenceTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }

    public void logLinkInvocation(String issueDate, String issueTitle, int pageIndex, String linkTitle) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("link-title", linkTitle);
        flurryAgentLogEvent(EVENT_NAME_LINK_INVOKED, flurryParams);
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.HYPERLINK_TAP,
                linkTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }

    public void logVideoPlay(String issueDate, String issueTitle, int pageIndex, String videoTitle) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("video-title", videoTitle);
        flurryAgentLogEvent(EVENT_NAME_VIDEO_PLAY, flurryParams);
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.VIDEO_PLAY,
                videoTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }

    public void logSoundPlay(String issueDate, String issueTitle, int pageIndex, String soundTitle) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put(KEY_PAGE_INDEX, String.valueOf(pageIndex));
        flurryParams.put("sound-title", soundTitle);
        flurryAgentLogEvent(EVENT_NAME_SOUND_PLAY, flurryParams);
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.SOUND_PLAY,
                soundTitle + " | page " + pageIndex
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }

    /**
     * Carries no page index; the Google Analytics label is just the sharing service type.
     */
    public void logSocialSharing(String issueDate, String issueTitle, String postType) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put(KEY_ID, issueDate);
        flurryParams.put(KEY_ISSUE_TITLE, issueTitle);
        flurryParams.put("service-type", postType);
        flurryAgentLogEvent(EVENT_NAME_SOCIAL_SHARING, flurryParams);
        Map<String, String> googleAnalyticsParams = makeParams(
                issueDate,
                GoogleAnalyticsContract.Action.SOCIAL_SHARING,
                postType
        );
        sendGoogleAnalyticsEvent(googleAnalyticsParams);
    }
    
    /**
     * Events that arrive before the first activity start are sent to Flurry only.
     */
    private void sendGoogleAnalyticsEvent(Map<String, String> parameters) {
        if (mContext == null) { return; }
        // The second call returns the cached tracker and sets the screen name again.
        if (getGoogleAnalyticsTracker(mContext) != null) {
            googleAnalyticsTrackerSend(getGoogleAnalyticsTracker(mContext), parameters);
        }
    }
}
