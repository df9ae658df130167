// Stand-in for the app maker's Firebase analytics provider (not served by any registry): passes events, user
// properties and the user id on to FirebaseAnalytics (itself a stand-in that logs), with event names and keys
// written by the given NameFormatter.
package tracking.analytics.firebase;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import se.tortenix.analytics.AnalyticsEvent;
import se.tortenix.analytics.AnalyticsProvider;
import se.tortenix.analytics.NameFormatter;

public class FirebaseAnalyticsTracker implements AnalyticsProvider {

    private final FirebaseAnalytics firebaseAnalytics;
    private final NameFormatter nameFormatter;

    public FirebaseAnalyticsTracker(FirebaseAnalytics firebaseAnalytics, NameFormatter nameFormatter) {
        this.firebaseAnalytics = firebaseAnalytics;
        this.nameFormatter = nameFormatter;
    }

    @Override
    public String getProviderName() {
        return "FirebaseAnalyticsProvider";
    }

    @Override
    public void reset() {
        firebaseAnalytics.resetAnalyticsData();
    }

    @Override
    public void removeUserProperty(String property) {
        firebaseAnalytics.setUserProperty(nameFormatter.formatKey(property), null);
    }

    @Override
    public void setUserProperty(String property, Object value) {
        firebaseAnalytics.setUserProperty(nameFormatter.formatKey(property), String.valueOf(value));
    }

    /** Firebase takes text, whole and decimal numbers; other values go as their text, null values not at all. */
    @Override
    public void logEvent(AnalyticsEvent event) {
        Bundle params = new Bundle();
        for (Map.Entry<String, Object> attribute : event.getAttributes().entrySet()) {
            String key = nameFormatter.formatKey(attribute.getKey());
            Object value = attribute.getValue();
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                params.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                params.putDouble(key, ((Number) value).doubleValue());
            } else if (value != null) {
                params.putString(key, value.toString());
            }
        }
        firebaseAnalytics.logEvent(nameFormatter.format(event.getName()), params);
    }

    @Override
    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }
}
