/*
 * Reads the application type stored in preferences and passes it to a subclass migration hook at
 * construction time. A missing key is treated as NONE. Subclasses call saveApplicationType to
 * record the new type, committed synchronously.
 */
package com.brisanor.android.cmn.managers;

import android.content.SharedPreferences;

public abstract class ApplicationTypeMigrationManager {

    private SharedPreferences mPrefs;

    public ApplicationTypeMigrationManager(SharedPreferences prefs) {
        mPrefs = prefs;

        if (prefs.contains(ApplicationType.PREFS_KEY)) {
            // performMigration runs inside this constructor, before any subclass field initializer
            // or constructor body has run.
            performMigration(ApplicationType.fromInt(prefs.getInt(ApplicationType.PREFS_KEY, 0)));
        }
        else {
            performMigration(ApplicationType.NONE);
        }

    }

    protected abstract void performMigration(ApplicationType previousAppType);

    protected void saveApplicationType(ApplicationType type) {
        // commit writes to disk before returning; its boolean result is ignored.
        mPrefs.edit().putInt(ApplicationType.PREFS_KEY, type.toInt()).commit();
    }

    public enum ApplicationType {
        NONE(0),
        VIEWER(1),
        LIBRARY(2),
        SINGLE(3);

        public static final String PREFS_KEY = "application_type_shared_preferences_key";

        private int order;

        ApplicationType(int order) {
            this.order = order;
        }

        public int toInt() {
            return order;
        }

        /**
         * Indexes values() by position, which matches each type's order number; fromInt(2) gives
         * LIBRARY, while fromInt(7) or a negative value throws inside the try, prints the trace
         * and returns NONE.
         */
        public static ApplicationType fromInt(int value) {
            ApplicationType result = ApplicationType.NONE;
            try {
                result = values()[value];
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                return result;
            }

        }

    }
}
