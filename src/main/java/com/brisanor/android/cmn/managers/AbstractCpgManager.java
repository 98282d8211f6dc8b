/*
 * Acts as the application-wide provider of entities, preferences and default notification setup.
 * onCreate must run first, because the preferences, the notification channel and the rest all read
 * the stored context. getEntity returns one shared instance per class: it looks in a class-keyed
 * cache, then builds a new instance by reflection, passing this provider to its constructor.
 * Subclasses decide how the application-type migration manager is built, and
 * runApplicationTypeMigration creates it once.
 */
package com.brisanor.android.cmn.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.brisanor.android.cmn.fulltextsearch.TextSearchContentProvider;
import com.brisanor.android.cmn.interfaces.IAbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.RegisterForGCMNotificationsNetworkRequest;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class AbstractCpgManager implements IAbstractEntityProvider {
	
	/**
	 * Opened in mode 0, which is Context.MODE_PRIVATE, so the file belongs to this app only.
	 */
	private static final String PREFERENCES_NAME = "ApplicationPreferences";
	public final static String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_channel_id";

	private Context mContext;

	private SharedPreferences mPrefs;

	private ApplicationTypeMigrationManager mApplicationTypeMigrationManager;

	/**
	 * Holds one instance per requested class; entities found by the subclass fallback are not
	 * added under the requested key.
	 */
	private HashMap<Class<?>, IAbstractEntity> entities = new HashMap<Class<?>, IAbstractEntity>();

	public Context getApplicationContext() {
		return mContext;
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// Opened lazily; calling this before onCreate has stored a context throws a
		// NullPointerException.
		if (mPrefs == null) {
			mPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, 0);
		}
		return mPrefs;
	}

	protected abstract ApplicationTypeMigrationManager instantiateApplicationTypeManager(SharedPreferences prefs);

	/**
	 * The migration runs inside the ApplicationTypeMigrationManager constructor, so it happens
	 * only on the first call; later calls return the cached manager.
	 */
	protected ApplicationTypeMigrationManager runApplicationTypeMigration() {
		if (mApplicationTypeMigrationManager == null) {
			mApplicationTypeMigrationManager = instantiateApplicationTypeManager(getSharedPreferences());
		}
		return mApplicationTypeMigrationManager;
	}

	public void onCreate(Context context) {
		mContext = context;
		// Sets a static field, so the text search provider sees the package name of the most
		// recently created manager.
		TextSearchContentProvider.PACKAGE_NAME = context.getPackageName();
	}

	@SuppressWarnings("unchecked")
	public <T extends IAbstractEntity> T getEntity(Class<T> clazz) {
		T entity = findEntity(clazz);
		
		if (entity == null) {
			// A failed construction returns null and is not cached, so the next call tries
			// reflection again.
			entity = populateEntity(clazz);
			if (entity != null) {
				entities.put(clazz, entity);
			}
		}
		return entity;
	}

	@SuppressWarnings("unchecked")
	private <T extends IAbstractEntity> T findEntity(Class<T> clazz) {
		T entity = (T) entities.get(clazz);
		
		if (entity == null) {
			// fall back to an entity registered under a subclass of the requested type
			for (IAbstractEntity e : entities.values()) {
				// Only a direct superclass counts: asking for AnalyticsManager finds a cached
				// subclass of it, but asking for AbstractEntity does not.
				if (clazz == e.getClass().getSuperclass()) {
					entity = (T) e;
				}
			}
		}
		return entity;
	}

	private <T extends IAbstractEntity> T populateEntity(Class<T> clazz) {
		Class<?>[] paramTypes = {IAbstractEntityProvider.class};
		
		T entity = null;
		
		try {
			// The class must declare a constructor taking exactly IAbstractEntityProvider; an
			// abstract class such as AnalyticsManager throws InstantiationException here and
			// yields null, so it can only be reached through a registered subclass.
			Constructor<T> constructor = clazz.getDeclaredConstructor(paramTypes);
			IAbstractEntityProvider param = this;
			entity = constructor.newInstance(param);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	protected void sendRegistrationTokenToBackend(String registrationFcmToken) {
		final RegisterForGCMNotificationsNetworkRequest registerRequest = new RegisterForGCMNotificationsNetworkRequest(registrationFcmToken);

		// Both callbacks are empty, so whether the token reached the backend does not change
		// anything here.
		registerRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
			@Override
			public void onSuccess(Object o) {
			}

			@Override
			public void onError(Exception e) {
			}
		});
	}

    protected void registerDefaultNotificationChannel() {
        if (mContext == null) {
            Log.w("AbstractCpgManager", "Cannot register default notification channel, because context is null");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions this method does nothing
        // after the null check.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel defaultNotificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID,
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);

            defaultNotificationChannel.enableLights(true);
            // The pattern means: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            defaultNotificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            defaultNotificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(defaultNotificationChannel);
        }
    }
}
