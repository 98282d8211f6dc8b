// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders, which no registry serves.
// The builders put the hit's fields into a map, as the tracker receives them.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            put("&ev", Long.toString(value));
            return this;
        }

        private void put(String key, String value) {
            if (value != null) {
                mParams.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
