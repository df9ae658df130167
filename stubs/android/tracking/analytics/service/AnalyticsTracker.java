// Stand-in for the app maker's own analytics service provider (not served by any registry; the service it reports
// to can't be reached): keeps the user id and user properties and logs each event with them, with the app's
// package and whether the user has finished logging in.
package tracking.analytics.service;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import se.tortenix.analytics.AnalyticsEvent;
import se.tortenix.analytics.AnalyticsProvider;
import se.tortenix.smspark.util.preferences.AppPreferences;

public class AnalyticsTracker implements AnalyticsProvider {

    private static final String TAG = "AnalyticsTracker";

    private final String appId;
    private final AppPreferences preferences;
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private String userId;

    public AnalyticsTracker(Context context, AppPreferences preferences, String apiKey) {
        this.appId = context.getPackageName();
        this.preferences = preferences;
        Log.i(TAG, "Tracking " + appId + " with key " + apiKey);
    }

    @Override
    public String getProviderName() {
        return "ServiceAnalyticsProvider";
    }

    @Override
    public void reset() {
        userId = null;
        userProperties.clear();
        Log.i(TAG, "Reset");
    }

    @Override
    public void removeUserProperty(String property) {
        userProperties.remove(property);
    }

    @Override
    public void setUserProperty(String property, Object value) {
        userProperties.put(property, value);
    }

    @Override
    public void logEvent(AnalyticsEvent event) {
        Log.i(TAG, event.getName() + " " + event.getAttributes() + " (app " + appId + ", user "
                + (userId != null ? userId : "anonymous") + ", logged in " + preferences.isLoginFlowFinished()
                + ", user properties " + userProperties + ")");
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
